/*
 * Runs the in-game menus, each one a value of screenId: the hub, party status, items, equipment,
 * skills, system, save and load slots, and sound. onKeyPressed and onPaint both switch on
 * screenId: keys go to one handler per screen, which moves a cursor or calls changeMode to enter
 * another screen, and painting draws that screen's panel. Cursor fields such as menuIndex are
 * shared statics that several screens reuse, so a handler sets them to the row the next screen
 * should highlight before it leaves. setMode loads images and lays out lists when a screen is
 * entered, and refresh frees the same images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 游戏内画面
public class Game extends GameView {

	public static Hero selectedHero;
	public static int currentHeroIndex, targetHeroIndex, menuIndex, equipSlot, choiceIndex;
	public static int messageIndex, dialogProgress, speakerIndex, sceneBase, sceneOffset;
	public static String[][] messages;
	public static Image speakerImage;
	public static GameMap currentMap;

	public boolean isNewGame;

	// uiImages that Game loads and frees; 3 and 8 are loaded with the logo and kept for every screen.
	private static final int[] uiIds = { 0, 1, 2, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };

	public Game() {
		mode = 0;
	}

	/**
	 * The canvas kept here is how handlers reach the world (setMode) and the navigator
	 * (handleSystemKey).
	 */
	public void setCanvas(GameCanvas canvas) {
		state = canvas;
	}

	// 清理不必要内存
	public void refresh() {
		// Frees exactly the ids that setMode loads, so every screen entry reloads them.
		clearImages(uiImages, uiIds);
		clearImages(menuBarImages, new int[]{0});
	}

	// 加载数据
	public void setMode(byte fromScreen, byte toScreen) {
		// Loaded on every screen change because refresh may have freed them while another view was
		// current.
		loadImages(uiImages, uiIds, "normalUI");
		loadImages(menuBarImages, new int[]{0}, "worldUI");
		switch (toScreen) {
		case 0:
			// isNewGame makes only the first hub entry load map 0; later returns to the hub keep
			// the current map and its sprites.
			if (isNewGame) {
				state.world.loadMap((short) 0);
				isNewGame = false;
			}
			break;
		case 11:
		case 13:
			// Screens 11 and 13 share one list layout, and screens 24, 25 and 32 share another.
			layoutList(156, 93, 156, GameData.rowHeight);
			break;
		case 24:
		case 25:
		case 32:
			layoutList(156, 112, 156, GameData.rowHeight);
			break;
		}
	}

	public void onTick() {
		scrollTick++;
	}

	public void onKeyReleased(int n) {
	}

	public void onKeyPressed(int n) {
		// Screens without a case ignore keys.
		switch (screenId) {
		case 0:
			handleHubKey(n);
			break;
		case 1:
			if (n == -7) {
				changeMode(screenId, (byte) 0);
			} else {
				// Every other key goes to stepIndex, which changes the hero only for left and
				// right.
				currentHeroIndex = stepIndex(n, currentHeroIndex, heroCount);
			}
			break;
		case 2:
			if (n == -7 || n == -6) {
				changeMode(screenId, (byte) 0);
			}
			break;
		case 3:
			handleSystemKey(n);
			break;
		case 5:
		case 6:
			handleSlotKey(n);
			break;
		case 7:
			handleSoundKey(n);
			break;
		case 10:
			handleEquipKey(n);
			break;
		case 11:
			handleEquipListKey(n);
			break;
		case 13:
			handleItemKey(n);
			break;
		case 24:
			handleSkillKey(n);
			break;
		case 25:
			handleTargetKey(n);
			break;
		case 32:
			if (n == -7) {
				changeMode(screenId, (byte) 0);
			} else if (n == -6) {
				upgradeSkill();
			} else {
				// Other keys move the cursor over the current hero's learned skills.
				selectedIndex = moveCursor(n, selectedSkillCount(), visibleRows, selectedIndex);
			}
			break;
		case 34:
		case 35:
		case 36:
		case 37:
			// Screens 34 to 37 show a tip over the upgrade panel, and any key closes it.
			changeMode(screenId, (byte) 32);
			break;
		}
	}

	// 绘制当前画面
	public void onPaint() {
		switch (screenId) {
		case 0:
			// Black fill over the whole 240 by 320 screen before the menu bar is drawn.
			fillRectColor(0, 0, 0, 240, 320, 0);
			drawMenuBar(320, 40);
			break;
		case 1:
			drawStatusPanel(32, 36);
			break;
		case 2:
			drawChapterPanel(32, 36);
			break;
		case 3:
			drawSystemMenu(32, 36);
			break;
		case 5:
		case 6:
			drawSaveSlots(32, 36);
			break;
		case 7:
			drawConfirmPanel(32, 36);
			break;
		case 10:
			// Set on every paint so the panel follows hero changes made with left and right.
			selectedHero = heroes[currentHeroIndex];
			drawEquipPanel(32, 36);
			break;
		case 11:
			// The highlighted row's item, or null when the filter left the list empty.
			selectedItem = filteredItems.isEmpty() ? null : GameData.items[((ItemSlot)filteredItems.elementAt(selectedIndex)).itemId];
			drawItemPanel(32, 36);
			break;
		case 13:
			drawItemPanel(32, 36);
			break;
		case 24:
		case 25:
			drawSkillPanel(heroes[currentHeroIndex], 32, 36);
			break;
		case 32:
			drawSkillUpgradePanel(heroes[currentHeroIndex], 32, 36);
			break;
		case 34:
		case 35:
		case 36:
		case 37:
			drawSkillUpgradePanel(heroes[currentHeroIndex], 32, 36);
			// The tip text is row 6 of textTable, chosen by tipIndex.
			drawMessageBox(textTable[6][tipIndex]);
			break;
		}
	}

	// Left and right step through count entries, wrapping both ways.
	private int stepIndex(int n, int index, int count) {
		if (n == -4) {
			return (index + 1) % count;
		} else if (n == -3) {
			// Adding count before subtracting keeps the result non-negative: index 0 with count 7
			// gives 6. count must be at least 1.
			return (index + count - 1) % count;
		}
		return index;
	}

	private int selectedSkillCount() {
		// Set by Hero.recalcStats to the number of rows whose learn level the hero has reached.
		return heroes[currentHeroIndex].skillCount;
	}

	private void handleHubKey(int n) {
		// Keys other than select only step through the seven hub entries.
		if (n != -6) {
			menuIndex = stepIndex(n, menuIndex, 7);
			return;
		}
		// Every entry opens its list at the top.
		selectedIndex = 0;
		listTop = 0;
		switch (menuIndex) {
		case 0:
			changeMode(screenId, (byte) 1);
			break;
		case 1:
			itemTab = 0;
			// The item screen starts on tab 0; heroes.length is passed here where the equipment
			// screen passes a hero index.
			filterWeaponsFor(heroes.length);
			changeMode(screenId, (byte) 13);
			break;
		case 2:
			equipSlot = 0;
			changeMode(screenId, (byte) 10);
			break;
		case 3:
			changeMode(screenId, (byte) 24);
			break;
		case 4:
			listSpecialItems();
			changeMode(screenId, (byte) 32);
			break;
		case 5:
			changeMode(screenId, (byte) 2);
			break;
		case 6:
			// menuIndex is shared with the system screen, so it is reset to that screen's first
			// entry.
			menuIndex = 0;
			changeMode(screenId, (byte) 3);
			break;
		}
	}

	private void handleSystemKey(int n) {
		switch (n) {
		case -7:
			// Back highlights the hub's system entry, 6, which opened this screen.
			menuIndex = 6;
			changeMode(screenId, (byte) 0);
			break;
		case -1:
			// Adding 3 mod 4 steps back one with wrap: 0 goes to 3.
			menuIndex = (menuIndex + 3) % 4;
			break;
		case -2:
			menuIndex = (menuIndex + 1) % 4;
			break;
		case -6:
			switch (menuIndex) {
			case 0:
			case 1:
				loadSlotInfo();
				selectedSlot = 0;
				// Entry 0 opens screen 5 (save) and entry 1 opens screen 6 (load); slot info is
				// read first so the slots show what the store holds.
				changeMode(screenId, (byte)(5 + menuIndex));
				break;
			case 2:
				menuIndex = 0;
				changeMode(screenId, (byte) 7);
				break;
			case 3:
				menuIndex = 0;
				// navigate frees this view's images and enters the title view at screen 1.
				state.navigator.navigate(this, state.mainScreen, (byte) 1);
				break;
			}
			break;
		}
	}

	private void handleSlotKey(int n) {
		switch (n) {
		case -7:
			// Back highlights the entry that opened this screen: 0 from save, 1 from load.
			menuIndex = screenId - 5;
			changeMode(screenId, (byte) 3);
			break;
		case -1:
			selectedSlot = (byte)((selectedSlot + 2) % 3);
			break;
		case -2:
			selectedSlot = (byte)((selectedSlot + 1) % 3);
			break;
		case -6:
			if (screenId == 5) {
				// Saving leaves this screen open; only back leaves it.
				saveGame(selectedSlot);
			} else if (saveSlotLevels[selectedSlot] > -1) {
				loadGame(selectedSlot);
				menuIndex = 6;
				changeMode(screenId, (byte) 0);
			}
			break;
		}
	}

	private void handleSoundKey(int n) {
		switch (n) {
		case -1:
		case -2:
			menuIndex = (menuIndex + 1) % 2;
			break;
		case -6:
			if (menuIndex == 0) {
				// Music starts only when sound was off, so a track that is already playing is not
				// restarted.
				if (!soundEnabled) {
					soundEnabled = true;
					playMusic(0, -1);
				}
			} else {
				soundEnabled = false;
				stopAllMusic();
			}
			// then back, as the back key does
		case -7:
			// Highlights the system screen's sound entry, 2, on the way back.
			menuIndex = 2;
			changeMode(screenId, (byte) 3);
			break;
		}
	}

	private void handleEquipKey(int n) {
		switch (n) {
		case -7:
			changeMode(screenId, (byte) 0);
			break;
		case -1:
			// Four slots with wrap, in the same order as the equipped array in handleEquipListKey:
			// weapon, armor, helm, boots.
			equipSlot = (equipSlot + 3) % 4;
			break;
		case -2:
			equipSlot = (equipSlot + 1) % 4;
			break;
		case -3:
		case -4:
			currentHeroIndex = stepIndex(n, currentHeroIndex, heroCount);
			break;
		case -6:
			selectedHero = heroes[currentHeroIndex];
			switch (equipSlot) {
			case 0:
				filterWeaponsFor(currentHeroIndex);
				break;
			case 1:
				filterArmorFor(currentHeroIndex);
				break;
			case 2:
				filterHelmFor(currentHeroIndex);
				break;
			case 3:
				filterBootsFor(currentHeroIndex);
				break;
			}
			// itemTab follows the slot, so the list screen draws the matching category.
			itemTab = (byte) equipSlot;
			selectedIndex = 0;
			changeMode(screenId, (byte) 11);
			break;
		}
	}

	private void handleEquipListKey(int n) {
		switch (n) {
		case -6:
			short itemId = ((ItemSlot)filteredItems.elementAt(selectedIndex)).itemId;
			// Built in equipSlot order, so equipped[equipSlot] is what the hero already wears in
			// the chosen slot.
			short[] equipped = { selectedHero.weaponId, selectedHero.armorId, selectedHero.helmId, selectedHero.bootsId };
			// Choosing the item already worn changes nothing.
			if (itemId != equipped[equipSlot]) {
				equipItem(itemId);
			}
			// then back, as the back key does
		case -7:
			selectedIndex = 0;
			listTop = 0;
			changeMode(screenId, (byte) 10);
			break;
		default:
			selectedIndex = moveCursor(n, filteredItems.size(), visibleRows, selectedIndex);
			break;
		}
	}

	private void handleItemKey(int n) {
		switch (n) {
		case -7:
			changeMode(screenId, (byte) 0);
			break;
		case -3:
		case -4:
			itemTab = (byte) stepIndex(n, itemTab, 6);
			selectedIndex = 0;
			listTop = 0;
			listItemTab();
			break;
		case -1:
		case -2:
			selectedIndex = moveCursor(n, filteredItems.size(), visibleRows, selectedIndex);
			break;
		case -6:
			// Only tab 4 (consumables) acts on select, and only when there is a row to pick.
			if (itemTab == 4 && !filteredItems.isEmpty()) {
				// applyItemEffect takes a list of targets; here the list holds just the current
				// hero.
				Vector units = new Vector();
				units.addElement(heroes[currentHeroIndex]);
				applyItemEffect(units, GameData.items[((ItemSlot)filteredItems.elementAt(selectedIndex)).itemId]);
				// Relisted because using an item can empty its slot. If the cursor then lies past
				// the end, it returns to the top: 3 rows with the cursor on 2 and the last one
				// used gives 2 rows and cursor 0.
				listItemTab();
				if (selectedIndex >= filteredItems.size()) {
					selectedIndex = 0;
					listTop = 0;
				}
			}
			break;
		}
	}

	// 物品分类
	private void listItemTab() {
		switch (itemTab) {
		case 0:
			filterWeaponsFor(heroes.length);
			break;
		case 1:
			filterArmorFor(heroes.length);
			break;
		case 2:
			filterHelmFor(heroes.length);
			break;
		case 3:
			filterBootsFor(heroes.length);
			break;
		case 4:
			listConsumables();
			break;
		case 5:
			listSpecialItems();
			break;
		}
	}

	private void handleSkillKey(int n) {
		switch (n) {
		case -7:
			changeMode(screenId, (byte) 0);
			break;
		case -6:
			// Only kind 1 skills open target selection. The skillCount check keeps an empty list
			// from being indexed.
			if (selectedSkillCount() > 0 && GameData.skills[heroes[currentHeroIndex].skills[selectedIndex][0]].kind == 1) {
				// The target cursor starts on the caster.
				targetHeroIndex = currentHeroIndex;
				changeMode(screenId, (byte) 25);
			}
			break;
		default:
			selectedIndex = moveCursor(n, selectedSkillCount(), visibleRows, selectedIndex);
			break;
		}
	}

	private void handleTargetKey(int n) {
		switch (n) {
		case -6:
			Hero caster = heroes[currentHeroIndex];
			// Column 0 of a skill row is the skill id; column 2 is passed as applySkill's last
			// argument.
			applySkill(caster, heroes[targetHeroIndex], caster.skills[selectedIndex][0], caster.skills[selectedIndex][2]);
			// then back, as the back key does
		case -7:
			changeMode(screenId, (byte) 24);
			break;
		default:
			// Left and right pick the target among heroCount heroes; other keys leave it
			// unchanged.
			targetHeroIndex = stepIndex(n, targetHeroIndex, heroCount);
			break;
		}
	}
}
