/*
 * Base class for the game's screens. It keeps the state every screen shares in static fields: the
 * graphics target, image sets, text tables, the three heroes, the inventory and one reusable
 * filtered item list. On top of that state it provides inventory and equipment rules, 240 by 320
 * drawing helpers, three record-store save slots and MIDI playback. Subclasses supply the canvas,
 * refresh, mode switch, key, paint and tick handlers, and changeMode calls setMode before storing
 * the new screen id. A list screen first fills filteredItems through a filter or list method, then
 * moves through it with moveCursor (selectedIndex and listTop) and draws it with a list painter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Abstract, so each screen subclass must supply the key, paint, tick and mode hooks that
 * changeMode and the canvas call.
 */
abstract class GameView {
	
	/**
	 * Shared by all views; the painters read its frameCount for animation, and its battle and
	 * world for results and endings.
	 */
	static GameCanvas state;
	/**
	 * Target of every draw helper. It must be set before any painting, and the helpers overwrite
	 * its clip, colour and font as they go.
	 */
	static Graphics graphics;
	/**
	 * changeMode clears this after every screen switch.
	 */
	static boolean redrawNeeded;
	static boolean anyKeyPressed;
	
	/**
	 * Together with mode, this chooses the branches many painters take. changeMode sets it only
	 * after setMode has run, so setMode still sees the old value here.
	 */
	byte screenId;
	byte prevScreenId;
	/**
	 * drawCredits moves its lines up two pixels for each step of this counter.
	 */
	int tickCount;
	/**
	 * Drives the sideways text scrollers through scrollTick % 101, which runs 0 to 100 and is used
	 * as a percentage of the travel distance.
	 */
	int scrollTick;
	static Image[] menuBarImages;
	static Image cursorImage;
	/**
	 * Indexed by the numbers that loadImages turns into file names. The painters read cells up to
	 * index 22, and an entry that failed to load stays null.
	 */
	static Image[] uiImages;
	static Image[] iconImages;
	static Image[] buttonImages;
	static Image[] logoImages;
	static Image[] bannerImages;
	
	/**
	 * Read by row: 0 hero names and 1 other unit names by nameIndex, 2 and 3 by skill id, 4 and 5
	 * by item id, 7 and 8 menu entries, 11 credit lines, and 12 chapter texts in groups of three.
	 */
	static String[][] textTable;
	/**
	 * Set to 14 through 17 by upgradeSkill, alongside the screen it switches to.
	 */
	int tipIndex;
	/**
	 * Counted in frames. saveGame writes it and loadGame restores it; drawSaveSlots shows it at 25
	 * frames a second.
	 */
	static long playTime;
	/**
	 * When false, playMusic returns before stopping or starting anything.
	 */
	public static boolean soundEnabled;
	static byte lastSelected = -1;
	/**
	 * Written only by setSoundCategory.
	 */
	static byte soundCategory;
	/**
	 * Painters test it for the values 0, 1 and 2 together with screenId to decide what a panel
	 * shows.
	 */
	public byte mode;
	/**
	 * Indexed by frameCount / 4 % 4, so cursors and arrows step through -1, 0, 1, 0 pixels, one
	 * step every four frames.
	 */
	public byte[] bobOffsets = { -1, 0, 1, 0 };
	/**
	 * One entry per save slot. loadSlotInfo first sets every level to -1, and a slot whose record
	 * holds only that byte keeps -1, which drawLevel then shows with no digits.
	 */
	public static byte[] saveSlotLevels = new byte[3];
	public static long[] saveSlotTimes = new long[3];
	public static byte[] saveSlotChapters = new byte[3];
	/**
	 * Slot 0 to 2. drawSaveSlots highlights this slot and shows its chapter title.
	 */
	public static byte selectedSlot;
	/**
	 * Absolute index of the selected entry in the current list. The list painters receive it as
	 * their selected argument, and upgradeSkill uses it as the skill row.
	 */
	public short selectedIndex;
	/**
	 * Index of the first visible row. moveCursor keeps it so the selection stays on screen, and
	 * drawEquipPanel adds it to the row to pick the equipment slot.
	 */
	public short listTop;
	/** The selected item tab, 0 to 5. */
	public byte itemTab;
	public byte activeTab = 0;
	public int focusIndex = -1;
	/**
	 * One player per music track, indexed by track number and created on first use by playMusic.
	 */
	public static Player[] musicPlayers = new Player[GameData.musicCount];
	/**
	 * Track of the player that is open now, or -1 when none is open. playMusic closes that player
	 * before starting another.
	 */
	public static int currentMusicSlot = -1;
	public static int currentLoopCount = 0;
	
	/**
	 * Always three heroes. loadGame replaces all three, and the filter methods treat an index
	 * equal to heroes.length as the whole party.
	 */
	public static Hero[] heroes = new Hero[3];
	/**
	 * Number of heroes in the party. Party loops run up to this value, while saving covers all
	 * three heroes.
	 */
	public static int heroCount;
	public static int stageNumber;
	/**
	 * drawItemPanel shows its price and description; when it is null both are skipped.
	 */
	public static EquipmentData selectedItem;
	/**
	 * ItemSlot entries. addItem keeps one entry per item id and caps its count at 99, and
	 * removeItem drops the entry when its count would reach 0.
	 */
	public static Vector inventory = new Vector();
	/**
	 * Rebuilt by the filter and list methods and extended by the add methods. Rows taken from the
	 * inventory are the same ItemSlot objects, so count changes show at once; rows for worn items
	 * are new slots with count 1.
	 */
	public static Vector filteredItems = new Vector();
	/**
	 * Scratch fields shared by the static inventory methods. Each method leaves tempSlot null on
	 * return, and calls that use them must not overlap.
	 */
	public static Enumeration iterator;
	public static ItemSlot tempSlot;
	public static EquipmentData lastItem;
	/** Rows the list area shows. */
	int visibleRows;
	/** x margin of the list in its area. */
	int listX;
	/** y margin of the list in its area. */
	int listY;
	
	public int textScroll = 0;	// sideways scroll of a long title
	
	public GameView() {}
	
	public abstract void setCanvas(GameCanvas canvas);
	
	public abstract void refresh();
	
	public abstract void setMode(byte fromScreen, byte toScreen);
	
	/**
	 * Returns null instead of throwing when the resource cannot be read, so image arrays can hold
	 * null entries.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Negative ids are skipped. A cleared entry is loaded again by the next loadImages call,
	 * because loadImages fills only null entries.
	 */
	public void clearImages(Image[] array, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] >= 0) {
				array[ids[i]] = null;
			}
		}
	}
	
	/**
	 * Loads only ids that are not negative and not yet loaded. The path is /folder/id.png, so
	 * folder f with id 5 reads /f/5.png.
	 */
	public void loadImages(Image[] array, int[] ids, String folder) {
		for (int i = 0; i < ids.length; i++) {
			if ((ids[i] >= 0) && (array[ids[i]] == null)) {
				array[ids[i]] = loadImage(new StringBuffer().append("/").append(folder).append("/").append(ids[i]).append(".png").toString());
			}
		}
	}
	
	public abstract void onKeyPressed(int keyCode);
	
	public abstract void onKeyReleased(int keyCode);
	
	public abstract void onPaint();
	
	public abstract void onTick();
	
	/**
	 * setMode runs while screenId still holds the old screen. Only then is the new id stored and
	 * the redraw flag cleared.
	 */
	public void changeMode(byte currentScreen, byte newScreen) {
		setMode(currentScreen, newScreen);
		screenId = newScreen;
		redrawNeeded = false;
	}
	
	/**
	 * Moves the selection one step through a wrapping list and keeps the visible window start in
	 * listTop. Keys -1 and -3 step back, keys -2 and -4 step forward, and any other code
	 * returns curPos unchanged. Nothing moves when itemCount is 0.
	 */
	public short moveCursor(int keyCode, int itemCount, int rowsPerList, short curPos) {
		switch (keyCode) {
			case -1:
			case -3:
				if (itemCount > 0) {
					--curPos;
					// Adding itemCount before the remainder keeps the result non-negative, since
					// Java's % keeps the sign. With 5 items, moving back from 0 gives (-1 + 5) % 5
					// = 4, the last row.
					curPos = (short)(curPos + itemCount);
					curPos = (short)(curPos % itemCount);
					// Wrapping to the first row resets the window. Wrapping to the last row shows
					// the final page: with 10 items and 4 rows, listTop becomes 6 so rows 6 to 9
					// are visible.
					if (curPos == 0) {
						listTop = 0;
					} else if (curPos == itemCount - 1) {
						// With fewer items than rows the difference is negative, so the window is
						// pinned to 0.
						listTop = (short)(itemCount - rowsPerList);
						if (itemCount < rowsPerList) {
							listTop = 0;
						}
					} else if (curPos == (rowsPerList < 3 ? listTop - 1 : listTop) && listTop > 0) {
						--listTop;
					}
				}
				break;
			case -2:
			case -4:
				if (itemCount > 0) {
					++curPos;
					// Stepping forward from the last row wraps to 0.
					curPos = (short)(curPos % itemCount);
					if (curPos == itemCount - 1) {
						listTop = (short)(itemCount - rowsPerList);
						if (itemCount < rowsPerList) {
							listTop = 0;
						}
					} else if (curPos == 0) {
						listTop = 0;
					} else if (curPos - listTop > rowsPerList - 2 && listTop < itemCount - rowsPerList) {
						++listTop;
					}
				}
		}
		return curPos;
	}
	
	/**
	 * Adds one copy of an item: it increments an existing entry or appends a new entry with count
	 * 1.
	 */
	public static void addItem(short itemId) {
		boolean newSlot = true;
		if (inventory.size() != 0) {
			for (iterator = inventory.elements(); iterator.hasMoreElements();) {
				tempSlot = (ItemSlot)iterator.nextElement();
				if (itemId == tempSlot.itemId) {
					newSlot = false;
					// At 99 the extra copy is dropped silently, which keeps the count within the
					// byte that saveGame writes.
					if (tempSlot.count < 99) {
						++tempSlot.count;
					}
					break;
				}
			}
			// No entry matched, so a new one goes at the end of the list.
			if (newSlot) {
				tempSlot = new ItemSlot();
				tempSlot.itemId = itemId;
				tempSlot.count = 1;
				inventory.addElement(tempSlot);
			}
		} else {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemId;
			tempSlot.count = 1;
			inventory.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Takes one copy from the first entry with this id. An entry at count 1 is removed from the
	 * vector; an id that is not held changes nothing.
	 */
	public static void removeItem(short itemId) {
		for (iterator = inventory.elements(); iterator.hasMoreElements();) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (itemId == tempSlot.itemId) {
				if (tempSlot.count > 1) {
					--tempSlot.count;
				} else if (tempSlot.count <= 1) {
					inventory.removeElement(tempSlot);
				}
				break;
			}
		}
		tempSlot = null;
	}
	
	/**
	 * True when any entry has this id, whatever its count.
	 */
	public static boolean hasItem(short itemId) {
		for (iterator = inventory.elements(); iterator.hasMoreElements();) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (itemId == tempSlot.itemId) {
				tempSlot = null;
				return true;
			}
		}
		tempSlot = null;
		return false;
	}
	
	/**
	 * Builds the weapon list. For a hero index below 3 it lists the hero's base weapon first (only
	 * when something else is worn), then the worn weapon, then inventory items of the hero's
	 * weapon type. The base weapon id is left out of that inventory part. Index 3 lists every
	 * party member's non-base weapon, then inventory items of types 0 to 2 that are no hero's base
	 * weapon. Index 4 lists only those inventory items, and a higher index gives an empty list.
	 */
	public static void filterWeaponsFor(int heroIndex) {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		// The enumeration is taken from the inventory, not from filteredItems, so the worn-item
		// rows added next are not walked again.
		iterator = inventory.elements();
		// Row order matters to drawInventoryList. The worn weapon sits at row 0 when the base
		// weapon is worn and at row 1 otherwise, which is the markedIndex it passes to
		// drawEquipMarker.
		if (heroIndex < heroes.length) {
			if (heroes[heroIndex].weaponId != heroes[heroIndex].baseWeaponId) {
				tempSlot = new ItemSlot();
				tempSlot.itemId = heroes[heroIndex].baseWeaponId;
				tempSlot.count = 1;
				filteredItems.addElement(tempSlot);
			}
			tempSlot = new ItemSlot();
			tempSlot.itemId = heroes[heroIndex].weaponId;
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		} else if (heroIndex == heroes.length) {
			for (int h = 0; h < heroCount; ++h) {
				if (heroes[h].weaponId != heroes[h].baseWeaponId) {
					tempSlot = new ItemSlot();
					tempSlot.itemId = heroes[h].weaponId;
					tempSlot.count = 1;
					filteredItems.addElement(tempSlot);
				}
			}
		}
		
		// Inventory rows keep inventory order and share their ItemSlot objects with the inventory.
		while (iterator.hasMoreElements()) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (heroIndex < heroes.length) {
				if (GameData.items[tempSlot.itemId].type == heroes[heroIndex].weaponType && tempSlot.itemId != heroes[heroIndex].baseWeaponId) {
					filteredItems.addElement(tempSlot);
				}
			} else if (heroIndex <= heroes.length + 1) {
				if (GameData.items[tempSlot.itemId].type == 0 || GameData.items[tempSlot.itemId].type == 1 || GameData.items[tempSlot.itemId].type == 2) {
					boolean passed = false;
					for (int k = 0; k < heroes.length; ++k) {
						if (tempSlot.itemId == heroes[k].baseWeaponId) {
							passed = true;
							break;
						}
					}
					if (!passed) {
						filteredItems.addElement(tempSlot);
					}
				}
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Same layout as filterWeaponsFor, using the armour slot fields and types 3 and 4 for the
	 * party lists.
	 */
	public static void filterArmorFor(int heroIndex) {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		iterator = inventory.elements();
		if (heroIndex < heroes.length) {
			if (heroes[heroIndex].armorId != heroes[heroIndex].baseArmorId) {
				tempSlot = new ItemSlot();
				tempSlot.itemId = heroes[heroIndex].baseArmorId;
				tempSlot.count = 1;
				filteredItems.addElement(tempSlot);
			}
			tempSlot = new ItemSlot();
			tempSlot.itemId = heroes[heroIndex].armorId;
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		} else if (heroIndex == heroes.length) {
			for (int h = 0; h < heroCount; ++h) {
				if (heroes[h].armorId != heroes[h].baseArmorId) {
					tempSlot = new ItemSlot();
					tempSlot.itemId = heroes[h].armorId;
					tempSlot.count = 1;
					filteredItems.addElement(tempSlot);
				}
			}
		}
		
		while (iterator.hasMoreElements()) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (heroIndex < heroes.length) {
				if (GameData.items[tempSlot.itemId].type == heroes[heroIndex].armorType && tempSlot.itemId != heroes[heroIndex].baseArmorId) {
					filteredItems.addElement(tempSlot);
				}
			} else if (heroIndex <= heroes.length + 1) {
				if (GameData.items[tempSlot.itemId].type == 3 || GameData.items[tempSlot.itemId].type == 4) {
					boolean passed = false;
					for (int k = 0; k < heroes.length; ++k) {
						if (tempSlot.itemId == heroes[k].baseArmorId) {
							passed = true;
							break;
						}
					}
					if (!passed) {
						filteredItems.addElement(tempSlot);
					}
				}
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Same layout as filterWeaponsFor, using the helm slot fields and types 5 and 6 for the party
	 * lists.
	 */
	public static void filterHelmFor(int heroIndex) {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		iterator = inventory.elements();
		if (heroIndex < heroes.length) {
			if (heroes[heroIndex].helmId != heroes[heroIndex].baseHelmId) {
				tempSlot = new ItemSlot();
				tempSlot.itemId = heroes[heroIndex].baseHelmId;
				tempSlot.count = 1;
				filteredItems.addElement(tempSlot);
			}
			tempSlot = new ItemSlot();
			tempSlot.itemId = heroes[heroIndex].helmId;
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		} else if (heroIndex == heroes.length) {
			for (int h = 0; h < heroCount; ++h) {
				if (heroes[h].helmId != heroes[h].baseHelmId) {
					tempSlot = new ItemSlot();
					tempSlot.itemId = heroes[h].helmId;
					tempSlot.count = 1;
					filteredItems.addElement(tempSlot);
				}
			}
		}
		
		while (iterator.hasMoreElements()) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (heroIndex < heroes.length) {
				if (GameData.items[tempSlot.itemId].type == heroes[heroIndex].helmType && tempSlot.itemId != heroes[heroIndex].baseHelmId) {
					filteredItems.addElement(tempSlot);
				}
			} else if (heroIndex <= heroes.length + 1) {
				if (GameData.items[tempSlot.itemId].type == 5 || GameData.items[tempSlot.itemId].type == 6) {
					boolean passed = false;
					for (int k = 0; k < heroes.length; ++k) {
						if (tempSlot.itemId == heroes[k].baseHelmId) {
							passed = true;
							break;
						}
					}
					if (!passed) {
						filteredItems.addElement(tempSlot);
					}
				}
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Same layout as filterWeaponsFor, using the boots slot fields and type 7 for the party lists.
	 */
	public static void filterBootsFor(int heroIndex) {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		iterator = inventory.elements();
		if (heroIndex < heroes.length) {
			if (heroes[heroIndex].bootsId != heroes[heroIndex].baseBootsId) {
				tempSlot = new ItemSlot();
				tempSlot.itemId = heroes[heroIndex].baseBootsId;
				tempSlot.count = 1;
				filteredItems.addElement(tempSlot);
			}
			tempSlot = new ItemSlot();
			tempSlot.itemId = heroes[heroIndex].bootsId;
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		} else if (heroIndex == heroes.length) {
			for (int h = 0; h < heroCount; ++h) {
				if (heroes[h].bootsId != heroes[h].baseBootsId) {
					tempSlot = new ItemSlot();
					tempSlot.itemId = heroes[h].bootsId;
					tempSlot.count = 1;
					filteredItems.addElement(tempSlot);
				}
			}
		}
		
		while (iterator.hasMoreElements()) {
			tempSlot = (ItemSlot)iterator.nextElement();
			if (heroIndex < heroes.length) {
				if (GameData.items[tempSlot.itemId].type == heroes[heroIndex].bootsType && tempSlot.itemId != heroes[heroIndex].baseBootsId) {
					filteredItems.addElement(tempSlot);
				}
			} else if (heroIndex <= heroes.length + 1) {
				if (GameData.items[tempSlot.itemId].type == 7) {
					boolean passed = false;
					for (int k = 0; k < heroes.length; ++k) {
						if (tempSlot.itemId == heroes[k].baseBootsId) {
							passed = true;
							break;
						}
					}
					if (!passed) {
						filteredItems.addElement(tempSlot);
					}
				}
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Lists the inventory entries of type 11 in inventory order. upgradeSkill and
	 * drawSkillUpgradePanel read this list as the gems the player holds.
	 */
	public static void listSpecialItems() {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		for (int i = 0; i < inventory.size(); i++) {
			tempSlot = (ItemSlot)inventory.elementAt(i);
			if (GameData.items[tempSlot.itemId].type == 11) {
				filteredItems.addElement(tempSlot);
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Lists the inventory entries of types 8, 9 and 10, which applyItemEffect handles.
	 */
	public static void listConsumables() {
		if (!filteredItems.isEmpty()) {
			filteredItems.removeAllElements();
		}
		for (int i = 0; i < inventory.size(); i++) {
			tempSlot = (ItemSlot)inventory.elementAt(i);
			switch (GameData.items[tempSlot.itemId].type) {
				case 8:
				case 9:
				case 10:
					filteredItems.addElement(tempSlot);
					break;
			}
		}
		tempSlot = null;
	}
	
	/**
	 * Appends without clearing. itemData[0] is the item id and itemData[1] its type, so a caller
	 * can build a list one data row at a time and keep only weapon types 0 to 2.
	 */
	public static void addWeapons(short[] itemData) {
		if (itemData[1] == 0 || itemData[1] == 1 || itemData[1] == 2) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Same as addWeapons for types 3 and 4.
	 */
	public static void addArmor(short[] itemData) {
		if (itemData[1] == 3 || itemData[1] == 4) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Same as addWeapons for types 5 and 6.
	 */
	public static void addHelm(short[] itemData) {
		if (itemData[1] == 5 || itemData[1] == 6) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Same as addWeapons for type 7.
	 */
	public static void addBoots(short[] itemData) {
		if (itemData[1] == 7) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Same as addWeapons for types 8 to 10.
	 */
	public static void addConsumables(short[] itemData) {
		if (itemData[1] == 8 || itemData[1] == 9 || itemData[1] == 10) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Same as addWeapons for type 11.
	 */
	public static void addSpecial(short[] itemData) {
		if (itemData[1] == 11) {
			tempSlot = new ItemSlot();
			tempSlot.itemId = itemData[0];
			tempSlot.count = 1;
			filteredItems.addElement(tempSlot);
		}
		tempSlot = null;
	}
	
	/**
	 * Equips an inventory item on Game.selectedHero. It swaps out the old item in the matching
	 * slot, moves stat bonuses from the old item to the new one, then clamps hp and mp.
	 */
	public static void equipItem(short itemId) {
		short previousItemId = -1;
		// The slot is the first whose type matches, checked as weapon, armour, helm, boots. When
		// no slot matches, previousItemId stays -1 and nothing is returned to the inventory, but
		// the item is still removed and its bonuses added.
		if (GameData.items[itemId].type == Game.selectedHero.weaponType) {
			previousItemId = Game.selectedHero.weaponId;
			Game.selectedHero.weaponId = itemId;
		} else if (GameData.items[itemId].type == Game.selectedHero.armorType) {
			previousItemId = Game.selectedHero.armorId;
			Game.selectedHero.armorId = itemId;
		} else if (GameData.items[itemId].type == Game.selectedHero.helmType) {
			previousItemId = Game.selectedHero.helmId;
			Game.selectedHero.helmId = itemId;
		} else if (GameData.items[itemId].type == Game.selectedHero.bootsType) {
			previousItemId = Game.selectedHero.bootsId;
			Game.selectedHero.bootsId = itemId;
		}
		// The old item goes back into the inventory, and each of its bonuses is subtracted. A type
		// 7 item also takes its element with it, resetting element to 0.
		if (previousItemId >= 0) {
			addItem(previousItemId);
			Game.selectedHero.maxHp -= GameData.items[previousItemId].hp;
			Game.selectedHero.maxMp -= GameData.items[previousItemId].mp;
			Game.selectedHero.attack -= GameData.items[previousItemId].attack;
			Game.selectedHero.defense -= GameData.items[previousItemId].defense;
			Game.selectedHero.magic -= GameData.items[previousItemId].magic;
			Game.selectedHero.magicDefense -= GameData.items[previousItemId].magicDefense;
			Game.selectedHero.agility -= GameData.items[previousItemId].agility;
			Game.selectedHero.luck -= GameData.items[previousItemId].luck;
			// Only type 7 items carry an element, so only they set or clear the hero's element.
			if (GameData.items[previousItemId].type == 7) {
				Game.selectedHero.element = 0;
			}
		}
		// One copy is taken from the inventory, and the new item's bonuses are added field by
		// field.
		removeItem(itemId);
		Game.selectedHero.maxHp += GameData.items[itemId].hp;
		Game.selectedHero.maxMp += GameData.items[itemId].mp;
		Game.selectedHero.attack += GameData.items[itemId].attack;
		Game.selectedHero.defense += GameData.items[itemId].defense;
		Game.selectedHero.magic += GameData.items[itemId].magic;
		Game.selectedHero.magicDefense += GameData.items[itemId].magicDefense;
		Game.selectedHero.agility += GameData.items[itemId].agility;
		Game.selectedHero.luck += GameData.items[itemId].luck;
		if (GameData.items[itemId].type == 7) {
			Game.selectedHero.element = GameData.items[itemId].element;
		}
		// After recalcStats, hp and mp are clamped into 0 to the new maximum. If maxHp falls from
		// 150 to 110 while hp is 120, hp becomes 110.
		Game.selectedHero.recalcStats();
		Game.selectedHero.hp = Math.max(0, Math.min(Game.selectedHero.hp, Game.selectedHero.maxHp));
		Game.selectedHero.mp = (short)Math.max(0, Math.min(Game.selectedHero.mp, Game.selectedHero.maxMp));
	}
	
	/**
	 * Uses one consumable on every unit in the vector, then removes a single copy from the
	 * inventory, however many units were affected.
	 */
	public static void applyItemEffect(Vector units, EquipmentData consumable) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit)units.elementAt(i);
			// Type 10 only sets the shield flag. Like every type, it still adds its hp and mp
			// below.
			if (consumable.type == 10) {
				unit.shielded = true;
			}
			// Type 9 raises the maxima and base stats for good, so an item with hp 20 lifts both
			// maxHp and hp by 20.
			if (consumable.type == 9) {
				if (consumable.hp != 0) {
					unit.maxHp += consumable.hp;
				}
				if (consumable.mp != 0) {
					unit.maxMp += consumable.mp;
				}
				if (consumable.attack != 0) {
					unit.attack += consumable.attack;
				}
				if (consumable.defense != 0) {
					unit.defense += consumable.defense;
				}
				if (consumable.magic != 0) {
					unit.magic += consumable.magic;
				}
				if (consumable.magicDefense != 0) {
					unit.magicDefense += consumable.magicDefense;
				}
				if (consumable.agility != 0) {
					unit.agility += consumable.agility;
				}
				if (consumable.luck != 0) {
					unit.luck += consumable.luck;
				}
				if (unit.unitType == 0) {
					((Hero)unit).recalcStats();
				}
			}
			// The restore applies to every type and is clamped to 0 through max, so hp 90 of 100
			// plus 30 gives 100.
			unit.hp += consumable.hp;
			unit.mp += consumable.mp;
			unit.hp = Math.max(0, Math.min(unit.hp, unit.maxHp));
			unit.mp = (short)Math.max(0, Math.min(unit.mp, unit.maxMp));
		}
		removeItem(consumable.id);
	}
	
	/**
	 * Only skills of kind 1 restore hp, by Combat.calcSkillPower. Any other kind leaves the target
	 * unchanged but still charges the caster's mp.
	 */
	public void applySkill(Unit caster, Unit target, int skillId, int skillLevel) {
		int heal = 0;
		if (GameData.skills[skillId].kind == 1) {
			heal += Combat.calcSkillPower(caster, GameData.skills[skillId], skillLevel);
		}
		// The heal is capped at maxHp, and mp never drops below 0 even when the cost exceeds what
		// the caster has.
		target.hp = Math.min(target.maxHp, target.hp + heal);
		caster.mp = (short)Math.max(0, caster.mp - GameData.skills[skillId].mpCost);
	}
	
	/**
	 * Spends gems to level up the selected skill, which is row selectedIndex of the current hero's
	 * skills. As used here, [0] is the skill id, [2] the skill level and [3] the gem cost.
	 * filteredItems is expected to hold the special items from listSpecialItems. The outcomes are
	 * screens 34 (no higher level), 35 (no matching gem or too few), 36 (new tier) and 37 (level
	 * up), each paired with tipIndex 14 to 17.
	 */
	public void upgradeSkill() {
		byte skipped = 0;
		int index = 0;
		// A skill counts as fully upgraded when its id is 39 or more and its level is 10 or more.
		if (heroes[Game.currentHeroIndex].skills[selectedIndex][0] >= 39 && heroes[Game.currentHeroIndex].skills[selectedIndex][2] >= 10) {
			tipIndex = 14;
			changeMode(screenId, (byte)34);
		} else if (filteredItems.isEmpty()) {
			tipIndex = 15;
			changeMode(screenId, (byte)35);
		} else {
			// Walks the special items looking for the gem whose element equals the skill's
			// requiredGem. The first entry with that element settles the outcome.
			while (index < filteredItems.size()) {
				ItemSlot slot = (ItemSlot)filteredItems.elementAt(index);
				if (GameData.items[slot.itemId].element != GameData.skills[heroes[Game.currentHeroIndex].skills[selectedIndex][0]].requiredGem) {
					skipped++;
					// Every entry had the wrong element, so the hero holds none of the needed gem.
					if (skipped == filteredItems.size()) {
						tipIndex = 15;
						changeMode(screenId, (byte)35);
						break;
					}
					index++;
				} else if (slot.count < heroes[Game.currentHeroIndex].skills[selectedIndex][3]) {
					tipIndex = 15;
					changeMode(screenId, (byte)35);
					break;
				} else if (heroes[Game.currentHeroIndex].skills[selectedIndex][2] == 10) {
					for (int e = 0; e < heroes[Game.currentHeroIndex].skills[selectedIndex][3]; ++e) {
						removeItem(slot.itemId);
					}
					// removeItem may have deleted the gem's slot, and filteredItems still holds
					// it, so the special list is rebuilt before anything reads it again.
					listSpecialItems();
					heroes[Game.currentHeroIndex].skills[selectedIndex][0] += 18;
					heroes[Game.currentHeroIndex].skills[selectedIndex][2] = 1;
					heroes[Game.currentHeroIndex].skills[selectedIndex][3] = (short)GameData.skills[heroes[Game.currentHeroIndex].skills[selectedIndex][0]].gemCost;
					tipIndex = 16;
					changeMode(screenId, (byte)36);
					break;
				} else {
					// Normal level-up: spends the cost, then raises both level and cost by one. At
					// level 3 with cost 4 and 6 gems held, 2 gems remain, the level becomes 4 and
					// the cost 5.
					for (int e = 0; e < heroes[Game.currentHeroIndex].skills[selectedIndex][3]; ++e) {
						removeItem(slot.itemId);
					}
					listSpecialItems();
					++heroes[Game.currentHeroIndex].skills[selectedIndex][2];
					++heroes[Game.currentHeroIndex].skills[selectedIndex][3];
					tipIndex = 17;
					changeMode(screenId, (byte)37);
					break;
				}
			}
		}
	}
	
	/**
	 * Draws one cell of a sprite sheet. The clip is set to the destination rectangle, and the
	 * sheet is shifted so its point (srcX, srcY) lands at (x, y). The clip stays set
	 * afterwards, which is why the helpers that draw without their own clip reset it to the full
	 * 240 by 320 screen first.
	 */
	public static void drawImageClipped(Image image, int x, int y, int width, int height, int srcX, int srcY) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
	}
	
	/** Draws one line of text with the clip set to the whole screen. */
	public static void drawText(String text, int color, Font font, int x, int y, int align, int type, int shadowColor) {
		// The clip is reset to the whole screen first, because drawImageClipped leaves its last
		// clip set.
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(font);
		// Align 0 anchors the text at its top-left corner. Any other value centres it horizontally
		// on x.
		if (align == 0) {
			// Type 0 is plain text, type 1 adds one shadow copy up and to the left, and type 2
			// draws four diagonal shadow copies as an outline. Other types draw nothing.
			switch (type) {
				case 0:
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
					break;
				case 1:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, 0);
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
					break;
				case 2:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, 0);
					graphics.drawString(text, x + 1, y - 1, 0);
					graphics.drawString(text, x - 1, y + 1, 0);
					graphics.drawString(text, x + 1, y + 1, 0);
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
			}
		} else {
			switch (type) {
				case 0:
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	/** Draws one line of text inside the given clip. */
	public static void drawTextLine(String text, int color, Font font, int x, int y, int align, int type, int shadowColor, int clipX, int clipY, int clipW, int clipH) {
		// Same three styles as drawText, but limited to the caller's rectangle, so a title moved
		// past the panel edge is cut off.
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setFont(font);
		if (align == 0) {
			switch (type) {
				case 0:
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
					break;
				case 1:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, 0);
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
					break;
				case 2:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, 0);
					graphics.drawString(text, x + 1, y - 1, 0);
					graphics.drawString(text, x - 1, y + 1, 0);
					graphics.drawString(text, x + 1, y + 1, 0);
					graphics.setColor(color);
					graphics.drawString(text, x, y, 0);
			}
		} else {
			switch (type) {
				case 0:
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					graphics.setColor(shadowColor);
					graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(color);
					graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	/** Draws text inside a clip rectangle, for long strings that scroll sideways. */
	public static void drawText(String text, int color, Font font, int textX, int textY, int clipX, int clipY, int clipW, int clipH) {
		// Plain style only. The caller moves textX from frame to frame, and the clip hides
		// whatever lies outside the box.
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawString(text, textX, textY, 0);
	}
	
	/**
	 * Splits the text into fixed runs of charsPerRow characters, which assumes every character is
	 * charWidth wide. When the text has more lines than fit, it scrolls the lines up through the
	 * box. The align argument is not read.
	 */
	public void drawWrappedText(String text, int color, int align, int x, int y, int width, int height) {
		// The box is widened by 6 before the row width is worked out.
		width += 6;
		graphics.setFont(GameData.font);
		graphics.setColor(color);
		// Half of the height left over after whole lines fit is used as the top margin. With
		// height 124 and lineHeight 16, (119 % 16) / 2 = 3.
		int marginY = (height - 5) % GameData.lineHeight / 2;
		// With width 156 (162 after widening) and charWidth 12, each row holds (162 - 10) / 12 =
		// 12 characters.
		int charsPerRow = (width - 10) / GameData.charWidth;
		int length = text.length();
		// Always one more than the full rows, so 30 characters at 12 a row give 3 lines, the last
		// holding 6. An exact multiple ends with an empty line.
		int lineCount = length / charsPerRow + 1;
		int visibleLines = (height - 5) / GameData.lineHeight;
		// Each call advances the shared frame counter by 2, so the scroll speed follows how often
		// this is drawn.
		state.frameCount += 2;
		// Text taller than the box scrolls up with frameCount.
		int scrollY = height - state.frameCount % (height + lineCount * GameData.lineHeight);
		// The clip trims the margins, so scrolled lines vanish at the box edges.
		graphics.setClip(x, y + marginY - 3, width, height - 2 * marginY - 6);
		
		int line = 0;
		while (line < lineCount) {
			// Scrolling lines share one offset that runs from height down to minus the text height
			// and then repeats. With height 124 and 10 lines of 16, it repeats every 284 counts.
			graphics.drawSubstring(text, charsPerRow * line, line < lineCount - 1 ? charsPerRow : length - charsPerRow * line, x + 5, y + ((lineCount > visibleLines) ? scrollY : marginY) + line * GameData.lineHeight, 0);
			++line;
		}
	}
	
	/**
	 * A non-zero align centres the rectangle on x. The clip is reset to the full screen first.
	 */
	public static void fillRectColor(int color, int x, int y, int width, int height, int align) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		if (align == 0) {
			graphics.fillRect(x, y, width, height);
		} else {
			graphics.fillRect(x - width / 2, y, width, height);
		}
	}
	
	/**
	 * Draws a 58-pixel bar: the empty bar comes from source row 9, then a filled part whose width
	 * is value * 58 / max, taken from row 3 * type. hp 30 of 120 fills 14 pixels.
	 */
	public void drawStats(int x, int y, Unit unit, int type) {
		drawImageClipped(uiImages[0], x, y, 58, 3, 0, 9);
		switch (type) {
			case 0:
				drawImageClipped(uiImages[0], x, y, 58 * unit.hp / unit.maxHp, 3, 0, 3 * type);
				break;
			case 1:
				drawImageClipped(uiImages[0], x, y, 58 * unit.mp / unit.maxMp, 3, 0, 3 * type);
				break;
			case 2:
				drawImageClipped(uiImages[0], x, y, 58 * unit.exp / unit.nextExp, 3, 0, 3 * type);
		}
	}
	
	/**
	 * Draws a separator cell at x, the current value right-aligned to its left, and the maximum
	 * left-aligned from x + 7, like 30/120.
	 */
	public void drawStatNumbers(int x, int y, Unit unit, int type) {
		drawImageClipped(uiImages[5], x, y, 7, 7, 0, 0);
		switch (type) {
			case 0:
				drawNumber(unit.hp, x, y, 0, uiImages[19]);
				drawNumberLeft(unit.maxHp, x + 7, y, 0, uiImages[19]);
				break;
			case 1:
				drawNumber(unit.mp, x, y, 0, uiImages[19]);
				drawNumberLeft(unit.maxMp, x + 7, y, 0, uiImages[19]);
				break;
			case 2:
				drawNumber(unit.exp, x, y, 0, uiImages[19]);
				drawNumberLeft(unit.nextExp, x + 7, y, 0, uiImages[19]);
		}
	}
	
	/**
	 * Fills nested rectangles, each inset from the last, then puts the four 18 by 19 corner cells
	 * of uiImages[8] on the corners. The height must be at least 30 for the inner bands to be
	 * drawn.
	 */
	public void drawFrame(int x, int y, int width, int height) {
		fillRectColor(0, x, y, width, height, 0);
		fillRectColor(16773376, x + 1, y + 1, width - 2, height - 2, 0);
		fillRectColor(3429888, x + 2, y + 2, width - 4, height - 4, 0);
		fillRectColor(859136, x + 3, y + 3, width - 6, height - 6, 0);
		fillRectColor(1650176, x + 3, y + 7, width - 6, height - 14, 0);
		fillRectColor(2704640, x + 3, y + 11, width - 6, height - 22, 0);
		fillRectColor(3429888, x + 3, y + 15, width - 6, height - 30, 0);
		drawImageClipped(uiImages[8], x, y, 18, 19, 0, 0);
		drawImageClipped(uiImages[8], x + width - 18, y, 18, 19, 18, 0);
		drawImageClipped(uiImages[8], x, y + height - 19, 18, 19, 0, 19);
		drawImageClipped(uiImages[8], x + width - 18, y + height - 19, 18, 19, 18, 19);
	}
	
	/**
	 * Centres a one-row frame and its text on the screen.
	 */
	public void drawMessageBox(String text) {
		drawFrame(0, (320 - GameData.rowHeight - 20) / 2, 240, GameData.rowHeight + 20);
		drawText(text, 16773376, GameData.font, 120, 160 - GameData.lineHeight / 2, 1, 0, 0);
		// Screens 21 and 22 in mode 0 add the two soft key icons. Screen 33 adds the gem needed by
		// the selected skill and its cost.
		if (mode == 0 && (screenId == 21 || screenId == 22)) {
			drawSoftKey(0, 154, (byte)0);
			drawSoftKey(228, 154, (byte)1);
		} else if (mode == 0 && screenId == 33) {
			drawImageClipped(uiImages[6], 165, 152, 17, 16, 17, 0);
			// Gem icons sit in uiImages[9] from cell 11 on, one cell per element, so requiredGem 1
			// uses cell 11.
			drawImageClipped(uiImages[9], 168, 155, 11, 10, (11 + (GameData.skills[heroes[Game.currentHeroIndex].skills[selectedIndex][0]].requiredGem - 1)) * 11, 0);
			drawNumber(heroes[Game.currentHeroIndex].skills[selectedIndex][3], 182, 161, 0, uiImages[19]);
		}
	}
	
	/**
	 * Draws the coin icon, then the party gold left-aligned to its right.
	 */
	public void drawGold(int x, int y) {
		drawImageClipped(uiImages[17], x, y, 12, 12, 0, 0);
		drawNumberLeft(Hero.gold, x + 15, y + 5, 0, uiImages[19]);
	}
	
	/**
	 * Heroes (unitType 0) take their name from row 0 and other units from row 1, both outlined in
	 * style 2.
	 */
	public void drawUnitName(int x, int y, Unit unit, int align) {
		if (unit.unitType == 0) {
			drawText(textTable[0][unit.nameIndex], 16773376, GameData.font, x, y, align, 2, 0);
		} else {
			drawText(textTable[1][unit.nameIndex], 16773376, GameData.font, x, y, align, 2, 0);
		}
	}
	
	/**
	 * Small portraits are 65 by 25 rows of uiImages[1], picked by faceIndex. Large hero portraits
	 * use Sprite.TRANS_MIRROR and are flipped horizontally; enemies use
	 * BattleData.enemyPortrait unflipped.
	 */
	public void drawPortrait(int x, int y, Unit unit, boolean large) {
		if (!large) {
			drawImageClipped(uiImages[1], x, y, 65, 25, 0, 25 * unit.faceIndex);
		} else if (unit.unitType == 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRegion(((Hero)unit).portrait, 0, 0, 86, 130, Sprite.TRANS_MIRROR, x, y, 0);
		} else {
			drawImageClipped(BattleData.enemyPortrait, x, y, 86, 130, 0, 0);
		}
	}
	
	/**
	 * The frame is drawn first and the icon centred inside it. The label begins gap pixels right
	 * of the frame, even when the frame is null.
	 */
	public void drawIconLabel(int x, int y, Image frame, int frameW, int frameH, int frameSrcX, int frameSrcY, Image icon, int iconW, int iconH, int iconSrcX,
			int iconSrcY, String label, byte labelHeight, int gap, int color) {
		if (frame != null) {
			drawImageClipped(frame, x, y, frameW, frameH, frameSrcX, frameSrcY);
		}
		if (icon != null) {
			drawImageClipped(icon, x + (frameW - iconW) / 2, y + (frameH - iconH) / 2, iconW, iconH, iconSrcX, iconSrcY);
		}
		// The label is raised by half the height difference, so labelHeight 16 against a 14-pixel
		// frame moves it up 1 pixel.
		drawText(label, color, GameData.font, x + frameW + gap, y - (labelHeight - frameH) / 2, 0, 0, 0);
	}
	
	/**
	 * Fits whole rows into the area and centres the leftover space. With height 120 and rows of 16
	 * this gives 7 rows and listY (120 % 16) / 2 = 4. listX centres the content but never goes
	 * below 0.
	 */
	public void layoutList(int areaWidth, int areaHeight, int contentWidth, int rowHeight) {
		visibleRows = areaHeight / rowHeight;
		listX = (areaWidth - contentWidth) / 2 < 0 ? 0 : (areaWidth - contentWidth) / 2;
		listY = areaHeight % rowHeight / 2;
	}
	
	/**
	 * Draws rows from index top on, shading the row equal to selected - top, and stops after
	 * visibleRows rows. Each row shows the item name and its count.
	 */
	public void drawItemCountList(int x, int y, int count, int selected, int top, EquipmentData[] items) {
		for (int row = 0; row < count; row++) {
			// Only the selected row gets the shaded bar and white text; the others are drawn in
			// colour 0.
			if (row == selected - top) {
				fillRectColor(1650176, x + listX, y + listY + row * GameData.rowHeight, 156, GameData.rowHeight, 0);
			}
			drawText(textTable[4][items[row + top].id], row == selected - top ? 16777215 : 0, GameData.font, x + listX + 10, y + listY + row * GameData.rowHeight + GameData.rowTextOffset, 0, 0, 0);
			drawImageClipped(uiImages[5], x + listX + 176 - 20 - 30, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 7) / 2, 7, 7, 7, 0);
			drawNumberLeft(items[row + top].count, x + listX + 176 - 20 - 22, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 7) / 2, 0, uiImages[19]);
			if (row == visibleRows - 1) {
				break;
			}
		}
	}
	
	/**
	 * Each row shows the skill icon and name. The selected row also gets the cursor, which moves
	 * one pixel every three frames.
	 */
	public void drawSkillList(int x, int y, int count, int selected, int top, short[][] skills) {
		for (int row = 0; row < count; row++) {
			if (row == selected - top) {
				fillRectColor(1650176, x + listX, y + listY + row * GameData.rowHeight, 156, GameData.rowHeight, 0);
				drawIconLabel(x + listX + 10, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 14) / 2, uiImages[2], 14, 14,
						GameData.skills[skills[row + top][0]].iconIndex * 14, 0, null, 0, 0, 0, 0, textTable[2][skills[row + top][0]], GameData.lineHeight, 4,
						16777215);
				drawImageClipped(uiImages[11], x - 7 - state.frameCount / 3 % 2, y + listY + row * GameData.rowHeight, 16, 12, 0, 0);
			} else {
				drawIconLabel(x + listX + 10, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 14) / 2, uiImages[2], 14, 14,
						GameData.skills[skills[row + top][0]].iconIndex * 14, 0, null, 0, 0, 0, 0, textTable[2][skills[row + top][0]], GameData.lineHeight, 4, 0);
			}
			// Screens 32 to 37 show each skill's gem icon and upgrade cost from skills[row][3].
			// All other screens show the skill's mp cost.
			if (mode == 0 && (screenId == 32 || screenId == 33 || screenId == 34 || screenId == 35 || screenId == 36 || screenId == 37)) {
				drawImageClipped(uiImages[6], x + listX + 176 - 20 - 20, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 16) / 2, 17, 16, 17, 0);
				drawImageClipped(uiImages[9], x + listX + 176 - 20 - 17, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 10) / 2, 11, 10,
						(11 + (GameData.skills[skills[row + top][0]].requiredGem - 1)) * 11, 0);
				drawNumber(skills[row + top][3], x + listX + 176 - 20 - 3, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 16) / 2 + 9, 0, uiImages[19]);
			} else {
				drawNumber(GameData.skills[skills[row + top][0]].mpCost, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
			}
			if (row == visibleRows - 1) {
				break;
			}
		}
	}
	
	/**
	 * Draws rows of ItemSlot entries from the vector, starting at top. The right column shows a
	 * worn marker or a count, depending on the screen and the tab.
	 */
	public void drawInventoryList(int x, int y, int count, int selected, int top, Vector items) {
		for (int row = 0; row < count; row++) {
			ItemSlot slot = (ItemSlot)items.elementAt(top + row);
			EquipmentData item = GameData.items[slot.itemId];
			if (row == selected - top) {
				fillRectColor(1650176, x + listX, y + listY + row * GameData.rowHeight, 156, GameData.rowHeight, 0);
				// The selected row uses the frame cell at srcX 17, the others the cell at 0.
				drawIconLabel(x + listX + 10, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 16) / 2, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
						item.iconIndex * 11, 0, textTable[4][item.id], GameData.lineHeight, 2, 16777215);
				drawImageClipped(uiImages[11], x - 7 - state.frameCount / 3 % 2, y + listY + row * GameData.rowHeight, 16, 12, 0, 0);
			} else {
				drawIconLabel(x + listX + 10, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 16) / 2, uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10,
						item.iconIndex * 11, 0, textTable[4][item.id], GameData.lineHeight, 2, 0);
			}
			// Screens 11 and 46 list one hero's gear for Game.equipSlot. They mark row 0 when the
			// base item is worn and row 1 otherwise, which matches the row order built by the
			// filter methods.
			if (mode == 0 && (screenId == 11 || screenId == 46)) {
				switch (Game.equipSlot) {
					case 0:
						if (Game.selectedHero.weaponId == Game.selectedHero.baseWeaponId) {
							drawEquipMarker(row, top, x, y, slot.count, 0);
							break;
						}
						drawEquipMarker(row, top, x, y, slot.count, 1);
						break;
					case 1:
						if (Game.selectedHero.armorId == Game.selectedHero.baseArmorId) {
							drawEquipMarker(row, top, x, y, slot.count, 0);
							break;
						}
						drawEquipMarker(row, top, x, y, slot.count, 1);
						break;
					case 2:
						if (Game.selectedHero.helmId == Game.selectedHero.baseHelmId) {
							drawEquipMarker(row, top, x, y, slot.count, 0);
							break;
						}
						drawEquipMarker(row, top, x, y, slot.count, 1);
						break;
					case 3:
						if (Game.selectedHero.bootsId == Game.selectedHero.baseBootsId) {
							drawEquipMarker(row, top, x, y, slot.count, 0);
							break;
						}
						drawEquipMarker(row, top, x, y, slot.count, 1);
						break;
					default:
						break;
				}
			} else if (mode == 0 && (screenId == 12 || screenId == 13 || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 17
					|| screenId == 20 || screenId == 22 || screenId == 19 || screenId == 23 || screenId == 21 || screenId == 44 || screenId == 47
					|| screenId == 48)) {
				// For gear tabs 0 to 3 outside the shop-style screens, the number of party members
				// wearing non-base gear equals the number of worn-item rows at the head of the
				// list.
				switch (itemTab) {
					case 0:
						// The listed screens skip the worn markers. Of those, 19, 21, 23 and 47
						// also hide the count.
						if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
							int equipped = 0;
							for (int k = 0; k < heroCount; k++) {
								if (heroes[k].weaponId != heroes[k].baseWeaponId) {
									equipped++;
								}
							}
							drawPartyEquipMarker(row, top, x, y, slot.count, equipped);
							break;
						}
						if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
							drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
						}
						break;
					case 1:
						if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
							int equipped = 0;
							for (int k = 0; k < heroCount; k++) {
								if (heroes[k].armorId != heroes[k].baseArmorId) {
									equipped++;
								}
							}
							drawPartyEquipMarker(row, top, x, y, slot.count, equipped);
							break;
						}
						if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
							drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
						}
						break;
					case 2:
						if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
							int equipped = 0;
							for (int k = 0; k < heroCount; k++) {
								if (heroes[k].helmId != heroes[k].baseHelmId) {
									equipped++;
								}
							}
							drawPartyEquipMarker(row, top, x, y, slot.count, equipped);
							break;
						}
						if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
							drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
						}
						break;
					case 3:
						if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
							int equipped = 0;
							for (int k = 0; k < heroCount; k++) {
								if (heroes[k].bootsId != heroes[k].baseBootsId) {
									equipped++;
								}
							}
							drawPartyEquipMarker(row, top, x, y, slot.count, equipped);
							break;
						}
						if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
							drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
						}
						break;
					case 4:
					case 5:
						// Tabs 4 and 5 never mark worn items, so they show only counts.
						if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
							drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
						}
						break;
					default:
						break;
				}
			} else {
				// On any other screen every row shows its count.
				drawNumber(slot.count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
			}
			if (row == visibleRows - 1) {
				break;
			}
		}
	}
	
	/** Marks the current hero's equipped item; the rows after it show counts. */
	private void drawEquipMarker(int row, int top, int x, int y, byte count, int markedIndex) {
		// Rows before markedIndex, which hold only the base item, get neither a marker nor a
		// count.
		if (row + top == markedIndex) {
			drawImageClipped(uiImages[15], x + listX + 176 - 20 - 14, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 9) / 2, 9, 9, 0, 0);
		} else if (row + top > markedIndex) {
			drawNumber(count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
		}
	}
	
	/** Marks the items the party wears, which head the list. */
	private void drawPartyEquipMarker(int row, int top, int x, int y, byte count, int equippedCount) {
		// Worn-item rows come first, so every row index below the count of worn items gets the
		// marker.
		if (row + top < equippedCount) {
			drawImageClipped(uiImages[15], x + listX + 176 - 20 - 14, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 9) / 2, 9, 9, 0, 0);
		} else {
			drawNumber(count, x + listX + 176 - 20 - 5, y + listY + row * GameData.rowHeight + (GameData.rowHeight - 8) / 2, 0, uiImages[16]);
		}
	}
	
	/**
	 * On these screens the text description scrolls sideways. On any other screen a grid of the
	 * item's stat bonuses is drawn.
	 */
	public void drawItemDescription(int x, int y, int width, int height, EquipmentData item) {
		if (mode == 2 && screenId == 17 || mode == 0 && (screenId == 44 || screenId == 45 || screenId == 46 || screenId == 47 || screenId == 48)) {
			// As scrollTick % 101 runs from 0 to 100, the text moves from the right edge to past
			// the left edge. With width 156 and text 240 wide, step 50 puts it at x + 156 - 406 *
			// 50 / 100, which is x - 47.
			drawText(textTable[5][item.id], 0, GameData.font, x + width - (width + textTable[5][item.id].length() * GameData.charWidth + 10) * (scrollTick % 101) / 100,
					y + (height - GameData.lineHeight) / 2, x, y, width, height);
		} else {
			drawItemStats(item, x + 14, y + 4);
		}
	}
	
	/**
	 * Shows only positive bonuses, two to a row, 70 pixels apart and 15 pixels per row. An item
	 * with attack and luck shows attack at (x, y) and luck at (x + 70, y). A null item draws
	 * nothing.
	 */
	public void drawItemStats(EquipmentData item, int x, int y) {
		if (item != null) {
			int shown = 0;
			if (item.hp > 0) {
				// Each stat has a 13-pixel icon row in uiImages[4], in the order hp, mp, attack,
				// defense, magic, magicDefense, agility, luck.
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 0);
				drawNumberLeft(item.hp, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.mp > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 13);
				drawNumberLeft(item.mp, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.attack > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 26);
				drawNumberLeft(item.attack, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.defense > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 39);
				drawNumberLeft(item.defense, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.magic > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 52);
				drawNumberLeft(item.magic, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.magicDefense > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 65);
				drawNumberLeft(item.magicDefense, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.agility > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 78);
				drawNumberLeft(item.agility, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
			if (item.luck > 0) {
				drawImageClipped(uiImages[4], x + 70 * (shown % 2), y + 15 * (shown / 2), 26, 13, 0, 91);
				drawNumberLeft(item.luck, x + 30 + 70 * (shown % 2), y + 5 + 15 * (shown / 2), 0, uiImages[19]);
				shown++;
			}
		}
	}
	
	public void drawTitleBanner(int x, int y) {
		drawImageClipped(uiImages[14], x, y, 71, 13, 0, 0);
	}
	
	/**
	 * Side 0 draws the left soft key cell and side 1 the right.
	 */
	public void drawSoftKey(int x, int y, byte side) {
		drawImageClipped(uiImages[3], x, y, 12, 12, side * 12, 0);
	}
	
	/**
	 * Direction 0 uses the second cell of uiImages[12], and any other value uses the first.
	 */
	public void drawArrow(int x, int y, int direction) {
		if (direction == 0) {
			drawImageClipped(uiImages[12], x, y, 5, 7, 5, 0);
		} else {
			drawImageClipped(uiImages[12], x, y, 5, 7, 0, 0);
		}
	}
	
	/**
	 * Cell 6 (srcX 150 = 6 * 25) is drawn at the seventh icon position on the resting row at y
	 * 284.
	 */
	public void drawLastMenuIcon() {
		int gap = 8;
		drawImageClipped(menuBarImages[0], gap + 6 * (gap + 25), 284, 25, 26, 150, 0);
	}
	
	/**
	 * Seven 25-pixel icons are spaced 33 pixels apart. The icon at Game.menuIndex is drawn 9
	 * pixels higher than the rest, and the cursor bobs over it.
	 */
	public void drawMenuBar(int baseY, int offset) {
		drawFrame(0, baseY - offset, 240, 40);
		int gap = 8;
		for (int k = 0; k < 7; k++) {
			if (k == Game.menuIndex) {
				drawImageClipped(menuBarImages[0], gap + k * (gap + 25), baseY - (offset + 5), 25, 26, k * 25, 0);
			} else {
				drawImageClipped(menuBarImages[0], gap + k * (gap + 25), baseY - (offset - 4), 25, 26, k * 25, 0);
			}
		}
		drawImageClipped(uiImages[11], gap - 8 + Game.menuIndex * (gap + 25) + bobOffsets[state.frameCount / 4 % 4], baseY - offset, 16, 12, 0, 0);
	}
	
	/**
	 * Draws the 176 by 204 frame with header, list and footer areas, and the soft keys in the
	 * bottom corners. Screen 39 merges the list and footer into one 153-pixel area.
	 */
	public void drawPanel(int x, int y) {
		drawFrame(x, y, 176, 204);
		if (screenId == 39) {
			fillRectColor(11785317, x + 10, y + 12, 156, 27, 0);
			fillRectColor(11785317, x + 10, y + 43, 156, 153, 0);
		} else {
			fillRectColor(11785317, x + 10, y + 12, 156, 27, 0);
			fillRectColor(11785317, x + 10, y + 43, 156, 112, 0);
			fillRectColor(11785317, x + 10, y + 159, 156, 37, 0);
		}
		drawSoftKey(x, y + 204 - 12, (byte)0);
		drawSoftKey(x + 176 - 12, y + 204 - 12, (byte)1);
	}
	
	/**
	 * Screens 25, 26, 27 and 29 in mode 0 show the target hero's portrait, hp and mp, name and
	 * level. Other screens show the unit's portrait and the selected skill's text with its level
	 * in the footer.
	 */
	public void drawSkillPanel(Unit unit, int x, int y) {
		drawPanel(x, y);
		if (mode == 0 && (screenId == 26 || screenId == 29 || screenId == 27 || screenId == 25)) {
			drawPortrait(x + 25, y + 13, heroes[Game.targetHeroIndex], false);
			drawStatNumbers(x + 88 + 42, y + 15, heroes[Game.targetHeroIndex], 0);
			drawStats(x + 88 + 17, y + 22, heroes[Game.targetHeroIndex], 0);
			drawStatNumbers(x + 88 + 42, y + 25, heroes[Game.targetHeroIndex], 1);
			drawStats(x + 88 + 17, y + 32, heroes[Game.targetHeroIndex], 1);
			drawUnitName(x + 40, y + 204 - 44 + (37 - GameData.lineHeight) / 2, heroes[Game.targetHeroIndex], 0);
			drawLevel(heroes[Game.targetHeroIndex].level, x + 88 + 10, y + 204 - 28);
		} else {
			drawImageClipped(uiImages[10], x + 176 - 60, y + 19, 48, 13, 0, 13);
			drawPortrait(x + 25, y + 13, unit, false);
			// The marquee travel counts 4 extra characters beyond the skill text, for the appended
			// suffix and the level digits.
			drawText(new StringBuffer().append(textTable[3][unit.skills[selectedIndex][0]]).append(" \u7b49\u7d1a").append(unit.skills[selectedIndex][2])
					.toString(), 0, GameData.font,
					x + 10 + 156 - (156 + (textTable[3][unit.skills[selectedIndex][0]].length() + 4) * GameData.charWidth + 10) * (scrollTick % 101) / 100,
					y + 204 - 44 + (37 - GameData.lineHeight) / 2, x + 10, y + 204 - 44, 156, 37);
		}
		// The hero-switch arrows are hidden in mode 2.
		if (mode != 2) {
			drawArrow(x + 15 + bobOffsets[state.frameCount / 4 % 4], y + 23, 0);
			drawArrow(x + 95 - bobOffsets[state.frameCount / 4 % 4], y + 23, 1);
		}
		drawSkillList(x + 10, y + 43, unit.skillCount, selectedIndex, listTop, unit.skills);
	}
	
	/**
	 * Shows the five gem kinds with how many of each the player holds, then the skill list and the
	 * selected skill's text and level.
	 */
	public void drawSkillUpgradePanel(Unit unit, int x, int y) {
		drawPanel(x, y);
		for (int gem = 0; gem < 5; gem++) {
			drawImageClipped(uiImages[6], x + 41 + 20 * gem, y + 18, 17, 16, 17, 0);
			drawImageClipped(uiImages[9], x + 44 + 20 * gem, y + 21, 11, 10, (11 + gem) * 11, 0);
			boolean found = false;
			ItemSlot slot = null;
			// The count shown is that of the first special item with element gem + 1, or 0 when
			// there is none. filteredItems must therefore hold the special items.
			for (int k = 0; k < filteredItems.size(); k++) {
				slot = (ItemSlot)filteredItems.elementAt(k);
				if (GameData.items[slot.itemId].element == gem + 1) {
					found = true;
					break;
				}
			}
			if (!found) {
				drawNumber(0, x + 41 + 20 * gem + 17, y + 18 + 9, 0, uiImages[19]);
			} else {
				drawNumber(slot.count, x + 41 + 20 * gem + 17, y + 18 + 9, 0, uiImages[19]);
			}
		}
		drawSkillList(x + 10, y + 43, unit.skillCount, selectedIndex, listTop, unit.skills);
		drawText(new StringBuffer().append(textTable[3][unit.skills[selectedIndex][0]]).append(" \u7b49\u7d1a").append(unit.skills[selectedIndex][2]).toString(),
				0, GameData.font, x + 10 + 156 - (156 + (textTable[3][unit.skills[selectedIndex][0]].length() + 4) * GameData.charWidth + 10) * (scrollTick % 101) / 100,
				y + 204 - 44 + (37 - GameData.lineHeight) / 2, x + 10, y + 204 - 44, 156, 37);
	}
	
	/**
	 * Draws min(112 / rowHeight, 4) slot rows starting at listTop. listTop plus that row
	 * count must stay within the four slots.
	 */
	public void drawEquipPanel(int x, int y) {
		drawPanel(x, y);
		drawTitleBanner(x + 88 - 36, y + 204 - 54);
		drawPortrait(x + 25, y + 13, Game.selectedHero, false);
		drawArrow(x + 15 + bobOffsets[state.frameCount / 4 % 4], y + 23, 0);
		drawArrow(x + 95 - bobOffsets[state.frameCount / 4 % 4], y + 23, 1);
		drawImageClipped(uiImages[10], x + 176 - 60, y + 19, 48, 13, 0, 0);
		short[] equipped = { Game.selectedHero.weaponId, Game.selectedHero.armorId, Game.selectedHero.helmId, Game.selectedHero.bootsId };
		// As many slots as fit in 112 pixels, at most 4. With rowHeight 16 that is 4 rows and
		// listTop stays 0.
		int min = Math.min(112 / GameData.rowHeight, 4);
		for (int row = 0; row < min; row++) {
			// The four slots are read by index, so listTop + row picks weapon, armour, helm or
			// boots in that order.
			drawEquipRow(x, y, row, GameData.items[equipped[listTop + row]]);
		}
	}
	
	/**
	 * Slot icons come from cell listTop + row of uiImages[18]. The highlighted slot also fills
	 * the footer with its item description.
	 */
	private void drawEquipRow(int x, int y, int row, EquipmentData item) {
		if (listTop + row == Game.equipSlot) {
			fillRectColor(1650176, x + 10, y + 43 + row * GameData.rowHeight, 156, GameData.rowHeight, 0);
			drawImageClipped(uiImages[11], x + 3 - state.frameCount / 3 % 2, y + 43 + row * GameData.rowHeight, 16, 12, 0, 0);
			drawItemDescription(x + 10, y + 204 - 44, 156, 37, item);
		}
		drawImageClipped(uiImages[18], x + 20, y + 43 + (GameData.rowHeight - 13) / 2 + row * GameData.rowHeight, 13, 13, (listTop + row) * 13, 0);
		drawText(textTable[4][item.id], listTop + row == Game.equipSlot ? 16777215 : 0, GameData.font, x + 43, y + 43 + row * GameData.rowHeight + GameData.rowTextOffset, 0, 0, 0);
		drawImageClipped(uiImages[15], x + 176 - 33, y + 43 + (GameData.rowHeight - 9) / 2 + row * GameData.rowHeight, 9, 9, 0, 0);
	}
	
	/**
	 * Hero screens 13 to 17 in mode 0 show the hero's portrait, hp, mp, name and level. Every
	 * other screen shows the banner, gold and, on trade screens, a price. Both forms then draw the
	 * six tabs and the filtered list.
	 */
	public void drawItemPanel(int x, int y) {
		drawPanel(x, y);
		if (mode == 0 && (screenId == 13 || screenId == 14 || screenId == 17 || screenId == 15 || screenId == 16)) {
			drawPortrait(x + 25, y + 13, heroes[Game.currentHeroIndex], false);
			drawArrow(x + 15 + bobOffsets[state.frameCount / 4 % 4], y + 23, 0);
			drawArrow(x + 95 - bobOffsets[state.frameCount / 4 % 4], y + 23, 1);
			drawStatNumbers(x + 88 + 42, y + 15, heroes[Game.currentHeroIndex], 0);
			drawStats(x + 88 + 17, y + 22, heroes[Game.currentHeroIndex], 0);
			drawStatNumbers(x + 88 + 42, y + 25, heroes[Game.currentHeroIndex], 1);
			drawStats(x + 88 + 17, y + 32, heroes[Game.currentHeroIndex], 1);
			fillRectColor(1650176, x + 10, y + 44, 156, 17, 0);
			for (int tab = 0; tab < 6; tab++) {
				// The selected tab uses the icon six cells further on.
				drawImageClipped(uiImages[18], x + 17 + tab * 26, y + 46, 13, 13, (tab + (tab == itemTab ? 6 : 0)) * 13, 0);
			}
			drawInventoryList(x + 10, y + 62, filteredItems.size(), selectedIndex, listTop, filteredItems);
			drawUnitName(x + 40, y + 204 - 44 + (37 - GameData.lineHeight) / 2, heroes[Game.currentHeroIndex], 0);
			drawLevel(heroes[Game.currentHeroIndex].level, x + 88 + 10, y + 204 - 28);
		} else {
			drawTitleBanner(x + 88 - 36, y + 204 - 54);
			// The price box appears only on screens 19, 20, 21, 22, 23, 47 and 48.
			if (mode == 0 && (screenId == 20 || screenId == 22 || screenId == 48 || screenId == 19 || screenId == 47 || screenId == 23 || screenId == 21)) {
				drawImageClipped(uiImages[13], x + 20, y + 20, 29, 13, 0, 0);
				if (selectedItem != null) {
					if (screenId != 20 && screenId != 22 && screenId != 48) {
						if (screenId == 19 || screenId == 47 || screenId == 23 || screenId == 21) {
							drawNumberLeft(selectedItem.price, x + 51, y + 25, 0, uiImages[19]);
						}
					} else {
						// Screens 20, 22 and 48 show a quarter of the price, so price 100 shows
						// 25.
						drawNumberLeft(selectedItem.price / 4, x + 51, y + 25, 0, uiImages[19]);
					}
				}
			}
			drawGold(x + 176 - 73, y + 20);
			fillRectColor(1650176, x + 10, y + 44, 156, 17, 0);
			for (int tab = 0; tab < 6; tab++) {
				drawImageClipped(uiImages[18], x + 17 + tab * 26, y + 46, 13, 13, (tab + (tab == itemTab ? 6 : 0)) * 13, 0);
			}
			drawInventoryList(x + 10, y + 62, filteredItems.size(), selectedIndex, listTop, filteredItems);
			if (selectedItem != null) {
				drawItemDescription(x + 10, y + 204 - 44, 156, 37, selectedItem);
			}
		}
	}
	
	/**
	 * Shows one portrait per party unit 46 pixels apart, the experience reward, the dropped items
	 * when there are any, and the gold reward.
	 */
	public void drawBattleResult() {
		drawPanel(32, 36);
		for (int k = 0; k < state.battle.partyUnits.length; k++) {
			drawPortrait(42 + 46 * k, 49, state.battle.partyUnits[k], false);
		}
		drawImageClipped(buttonImages[0], 48, 80, 54, 13, 0, 0);
		drawNumberLeft(BattleData.expReward, 107, 83, 0, uiImages[16]);
		drawImageClipped(buttonImages[0], 48, 95, 54, 13, 0, 13);
		if (BattleEngine.dropItems != null) {
			drawItemCountList(42, 110, BattleEngine.dropItems.length, selectedIndex, listTop, BattleEngine.dropItems);
		}
		drawImageClipped(buttonImages[0], 48, 208, 54, 13, 0, 26);
		drawNumber(BattleData.goldReward, 145, 211, 0, uiImages[16]);
		drawImageClipped(buttonImages[0], 148, 208, 54, 13, 0, 39);
	}
	
	/**
	 * Shows the previous level, an arrow and the new level, the eight stat gains beside the
	 * 104-pixel icon column, and a skill line when one was learned at this level.
	 */
	public void drawLevelUp(Hero hero) {
		drawPanel(32, 36);
		drawPortrait(57, 49, hero, false);
		drawLevel(hero.level - 1, 127, 61);
		drawArrow(158 + bobOffsets[state.frameCount / 4 % 4], 60, 1);
		drawNumberLeft(hero.level, 167, 60, 0, uiImages[19]);
		drawImageClipped(uiImages[4], 48, 82, 26, 104, 0, 0);
		for (int k = 0; k < 8; k++) {
			drawArrow(125 + bobOffsets[state.frameCount / 4 % 4], 86 + k * 13, 1);
		}
		drawStatGains(hero, 118, 85);
		// For each skill whose level entry [1] equals the hero's new level, the last skill row
		// (skillCount - 1) is drawn in the same place.
		for (int k = 0; k < hero.skills.length; k++) {
			if (hero.level == hero.skills[k][1]) {
				drawLearnedSkill(hero, 82, 206);
			}
		}
	}
	
	/**
	 * Each gain is the current value minus the class's base from baseStats[classIndex][0..7]. Rows
	 * are 13 pixels apart to line up with the stat icons.
	 */
	public void drawStatGains(Hero hero, int x, int y) {
		drawNumber(hero.hp - GameData.baseStats[hero.classIndex][0], x, y + 0, 0, uiImages[16]);
		drawNumber(hero.mp - GameData.baseStats[hero.classIndex][1], x, y + 13, 0, uiImages[16]);
		drawNumber(hero.attack - GameData.baseStats[hero.classIndex][2], x, y + 26, 0, uiImages[16]);
		drawNumber(hero.defense - GameData.baseStats[hero.classIndex][3], x, y + 39, 0, uiImages[16]);
		drawNumber(hero.magic - GameData.baseStats[hero.classIndex][4], x, y + 52, 0, uiImages[16]);
		drawNumber(hero.magicDefense - GameData.baseStats[hero.classIndex][5], x, y + 65, 0, uiImages[16]);
		drawNumber(hero.agility - GameData.baseStats[hero.classIndex][6], x, y + 78, 0, uiImages[16]);
		drawNumber(hero.luck - GameData.baseStats[hero.classIndex][7], x, y + 91, 0, uiImages[16]);
		// The current totals are left-aligned 20 pixels to the right of the gains.
		drawNumberLeft(hero.hp, x + 20, y + 0, 0, uiImages[16]);
		drawNumberLeft(hero.mp, x + 20, y + 13, 0, uiImages[16]);
		drawNumberLeft(hero.attack, x + 20, y + 26, 0, uiImages[16]);
		drawNumberLeft(hero.defense, x + 20, y + 39, 0, uiImages[16]);
		drawNumberLeft(hero.magic, x + 20, y + 52, 0, uiImages[16]);
		drawNumberLeft(hero.magicDefense, x + 20, y + 65, 0, uiImages[16]);
		drawNumberLeft(hero.agility, x + 20, y + 78, 0, uiImages[16]);
		drawNumberLeft(hero.luck, x + 20, y + 91, 0, uiImages[16]);
	}
	
	private void drawLearnedSkill(Hero hero, int x, int y) {
		drawIconLabel(x, y, uiImages[2], 14, 14, GameData.skills[hero.skills[hero.skillCount - 1][0]].iconIndex * 14, 0, null, 0, 0, 0, 0,
				textTable[2][hero.skills[hero.skillCount - 1][0]], GameData.lineHeight, 4, 0);
	}
	
	/**
	 * Shows the current hero's name, portrait and level, hp and mp, the six other stats down the
	 * icon column, and experience against the next level in the footer.
	 */
	public void drawStatusPanel(int x, int y) {
		drawPanel(x, y);
		drawUnitName(x + 110, y + 12 + 13 - GameData.lineHeight / 2, heroes[Game.currentHeroIndex], 0);
		drawPortrait(x + 25, y + 13, heroes[Game.currentHeroIndex], false);
		drawLevel(heroes[Game.currentHeroIndex].level, x + 62, y + 15);
		drawArrow(x + 15 + bobOffsets[state.frameCount / 4 % 4], y + 23, 0);
		drawArrow(x + 95 - bobOffsets[state.frameCount / 4 % 4], y + 23, 1);
		drawImageClipped(uiImages[4], x + 20, y + 46, 26, 104, 0, 0);
		drawStatNumbers(x + 88 - 6, y + 49, heroes[Game.currentHeroIndex], 0);
		drawStats(x + 88 - 31, y + 56, heroes[Game.currentHeroIndex], 0);
		drawStatNumbers(x + 88 - 6, y + 60, heroes[Game.currentHeroIndex], 1);
		drawStats(x + 88 - 31, y + 67, heroes[Game.currentHeroIndex], 1);
		drawNumberLeft(heroes[Game.currentHeroIndex].attack, x + 88 - 18, y + 75, 0, uiImages[16]);
		drawNumberLeft(heroes[Game.currentHeroIndex].defense, x + 88 - 18, y + 88, 0, uiImages[16]);
		drawNumberLeft(heroes[Game.currentHeroIndex].magic, x + 88 - 18, y + 101, 0, uiImages[16]);
		drawNumberLeft(heroes[Game.currentHeroIndex].magicDefense, x + 88 - 18, y + 114, 0, uiImages[16]);
		drawNumberLeft(heroes[Game.currentHeroIndex].agility, x + 88 - 18, y + 127, 0, uiImages[16]);
		drawNumberLeft(heroes[Game.currentHeroIndex].luck, x + 88 - 18, y + 140, 0, uiImages[16]);
		drawImageClipped(uiImages[10], x + 25, y + 204 - 34, 48, 13, 0, 39);
		drawStatNumbers(x + 176 - 65, y + 204 - 32, heroes[Game.currentHeroIndex], 2);
		drawStats(x + 176 - 89, y + 204 - 25, heroes[Game.currentHeroIndex], 2);
	}
	
	/**
	 * Chapter texts come in groups of three in row 12: entry chapter * 3 is the title and the next
	 * two are joined as the body.
	 */
	public void drawChapterPanel(int x, int y) {
		drawPanel(x, y);
		// A title wider than the 156-pixel header scrolls 6 pixels per draw from the right edge.
		if (textTable[12][Unit.chapter * 3].length() * GameData.charWidth > 156) {
			textScroll += 6;
			drawTextLine(textTable[12][Unit.chapter * 3], 16773376, GameData.font, x + 176 - textScroll, y + 12 + 13 - GameData.lineHeight / 2, 0, 2, 0, x + 10, y + 12,
					156, 27);
			// The scroll restarts once the title has moved its full width past the box. A
			// 240-pixel title resets at 396, after 66 draws.
			if (textScroll >= 156 + textTable[12][Unit.chapter * 3].length() * GameData.charWidth) {
				textScroll = 0;
			}
		} else {
			drawText(textTable[12][Unit.chapter * 3], 16773376, GameData.font, x + 88, y + 12 + 13 - GameData.lineHeight / 2, 1, 2, 0);
		}
		// The two body parts are joined with no separator, then wrapped and scrolled by
		// drawWrappedText.
		String body = "";
		for (int k = 1; k < 3; k++) {
			body = new StringBuffer().append(body).append(textTable[12][Unit.chapter * 3 + k]).toString();
		}
		drawWrappedText(body, 0, 0, x + 10, y + 40, 156, 124);
	}
	
	/**
	 * Draws four entries from textTable[7], centred, with the selected one shaded and pointed at
	 * by the cursor.
	 */
	public void drawSystemMenu(int x, int y) {
		drawPanel(x, y);
		drawImageClipped(uiImages[10], x + 88 - 24, y + 18, 48, 13, 0, 26);
		for (int k = 0; k < 4; k++) {
			if (Game.menuIndex == k) {
				// The rows are raised by three fifths of a line height so the text sits inside
				// each shaded bar.
				fillRectColor(1650176, x + 10, y + 60 + k * GameData.rowHeight - GameData.lineHeight * 3 / 5, 156, GameData.rowHeight, 0);
				drawText(textTable[7][k], 16777215, GameData.font, x + 88, y + 60 + k * GameData.rowHeight + GameData.rowTextOffset - GameData.lineHeight * 3 / 5, 1, 0, 0);
				drawImageClipped(uiImages[11], x + 3 - state.frameCount / 3 % 2, y + 60 + k * GameData.rowHeight - GameData.lineHeight * 3 / 5, 16, 12, 0, 0);
			} else {
				drawText(textTable[7][k], 0, GameData.font, x + 88, y + 60 + k * GameData.rowHeight + GameData.rowTextOffset - GameData.lineHeight * 3 / 5, 1, 0, 0);
			}
		}
	}
	
	/**
	 * Takes its title from textTable[7][2] and its two options from textTable[8]; Game.menuIndex
	 * picks the shaded option.
	 */
	public void drawConfirmPanel(int x, int y) {
		drawPanel(x, y);
		drawText(textTable[7][2], 0, GameData.font, x + 88, y + 12 + 13 - GameData.lineHeight / 2, 1, 0, 0);
		for (int k = 0; k < 2; k++) {
			if (Game.menuIndex == k) {
				fillRectColor(1650176, x + 10, y + 74 + k * GameData.rowHeight, 156, GameData.rowHeight, 0);
				drawText(textTable[8][k], 16777215, GameData.font, x + 88, y + 74 + k * GameData.rowHeight + GameData.rowTextOffset, 1, 0, 0);
				drawImageClipped(uiImages[11], x + 3 - state.frameCount / 3 % 2, y + 74 + k * GameData.rowHeight, 16, 12, 0, 0);
			} else {
				drawText(textTable[8][k], 0, GameData.font, x + 88, y + 74 + k * GameData.rowHeight + GameData.rowTextOffset, 1, 0, 0);
			}
		}
	}
	
	/**
	 * Draws the three slots with level, play time and a highlight on selectedSlot. The footer
	 * shows the chapter title of the selected slot.
	 */
	public void drawSaveSlots(int x, int y) {
		drawPanel(x, y);
		// Mode 0 on screen 6 and mode 1 on screen 3 take the title from entry 1, and every other
		// case takes entry 0.
		if (mode == 0 && screenId == 6 || mode == 1 && screenId == 3) {
			drawText(textTable[7][1], 0, GameData.font, x + 88, y + 12 + 13 - GameData.lineHeight / 2, 1, 0, 0);
		} else {
			drawText(textTable[7][0], 0, GameData.font, x + 88, y + 12 + 13 - GameData.lineHeight / 2, 1, 0, 0);
		}
		for (int k = 0; k < 3; k++) {
			graphics.setClip(0, 0, 240, 320);
			fillRectColor(0, x + 16, y + 49 + 34 * k, 144, 31, 0);
			fillRectColor(3429888, x + 17, y + 50 + 34 * k, 142, 29, 0);
			fillRectColor(8889158, x + 18, y + 51 + 34 * k, 140, 27, 0);
			if (k == selectedSlot) {
				fillRectColor(1650176, x + 18, y + 51 + 34 * k, 140, 27, 0);
			}
			drawImageClipped(uiImages[1], x + 20, y + 52 + k * 34, 65, 25, 0, 0);
			drawImageClipped(uiImages[20], x + 20, y + 59 + k * 34, 11, 13, 11 * k, 0);
			// An empty slot has level -1, for which drawNumberLeft draws no digits.
			drawLevel(saveSlotLevels[k], x + 88 + 1, y + 55 + k * 34);
			drawImageClipped(uiImages[21], x + 88 - 1, y + 63 + k * 34, 9, 11, 0, 0);
			drawImageClipped(uiImages[22], x + 88 + 26, y + 67 + k * 34, 3, 5, 0, 0);
			drawImageClipped(uiImages[22], x + 88 + 46, y + 67 + k * 34, 3, 5, 0, 0);
			// Play time is counted in frames, 25 a second.
			drawNumberPadded((int)(saveSlotTimes[k] / 25L % 60L), x + 88 + 65, y + 66 + k * 34, 1, uiImages[19]);
			// 100000 frames show as 1 hour (100000 / 90000), 6 minutes (66 % 60) and 40 seconds
			// (4000 % 60).
			drawNumberPadded((int)(saveSlotTimes[k] / 1500L % 60L), x + 88 + 45, y + 66 + k * 34, 1, uiImages[19]);
			drawNumberPadded((int)(saveSlotTimes[k] / 90000L), x + 88 + 25, y + 66 + k * 34, 1, uiImages[19]);
		}
		drawImageClipped(uiImages[11], x + 9 - state.frameCount / 3 % 2, y + 51 + 34 * selectedSlot, 16, 12, 0, 0);
		// Chapter 0 shows no footer title. Longer titles scroll the same way as in
		// drawChapterPanel.
		if (saveSlotChapters[selectedSlot] > 0) {
			if (textTable[12][saveSlotChapters[selectedSlot] * 3].length() * GameData.charWidth > 156) {
				textScroll += 6;
				drawTextLine(textTable[12][saveSlotChapters[selectedSlot] * 3], 16773376, GameData.font, x + 176 - textScroll, y + 204 - 44 + (37 - GameData.lineHeight) / 2, 0, 2, 0, x + 10,
						y + 159, 156, 37);
				if (textScroll >= 156 + textTable[12][saveSlotChapters[selectedSlot] * 3].length() * GameData.charWidth) {
					textScroll = 0;
				}
			} else {
				drawText(textTable[12][saveSlotChapters[selectedSlot] * 3], 16773376, GameData.font, x + 88, y + 204 - 44 + (37 - GameData.lineHeight) / 2, 1, 2, 0);
			}
		}
	}
	
	/** Draws a number right-aligned at x, with at least two digits. */
	public void drawNumberPadded(int value, int x, int y, int spacing, Image digits) {
		// The digit sheet has ten cells: digits 1 to 9 in cells 0 to 8, and 0 in cell 9.
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		// A value below 10 gets a leading zero two cells left of x, so 7 shows as 07 and 0 as 00.
		if (value / 10 == 0) {
			drawImageClipped(digits, x - digitWidth - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		}
		if (value == 0) {
			drawImageClipped(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		} else {
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				// Each digit moves left by its width plus the spacing, from the lowest digit up.
				x -= digitWidth + spacing;
				if (digit != 0) {
					drawImageClipped(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
				} else {
					drawImageClipped(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
				}
			}
		}
	}
	
	/** Draws a number right-aligned at x. */
	public void drawNumber(int value, int x, int y, int spacing, Image digits) {
		// Right-aligned, with the lowest digit ending at x. With spacing 0 and cell width w, 305
		// puts 5 at x - w, 0 at x - 2w and 3 at x - 3w. Negative values draw nothing.
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		if (value == 0) {
			drawImageClipped(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		} else {
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				x -= digitWidth + spacing;
				if (digit != 0) {
					drawImageClipped(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
				} else {
					drawImageClipped(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
				}
			}
		}
	}
	
	/** Draws a number left-aligned at x. */
	public void drawNumberLeft(int value, int x, int y, int spacing, Image digits) {
		// Left-aligned starting at x. Zero is one cell at x, and negative values draw nothing.
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		int count = digitCount(value);
		if (value == 0) {
			drawImageClipped(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
		} else {
			// The cursor starts just past the last digit and works leftward. With width 6 and
			// spacing 0, 42 starts at x + 12, so 2 lands at x + 6 and 4 at x.
			int cursorX = x + (count + spacing) * digitWidth;
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				cursorX -= digitWidth + spacing;
				if (digit != 0) {
					drawImageClipped(digits, cursorX, y, digitWidth, height, (digit - 1) * digitWidth, 0);
					continue;
				}
				drawImageClipped(digits, cursorX, y, digitWidth, height, 9 * digitWidth, 0);
			}
		}
	}
	
	/**
	 * Counts decimal digits, and returns 1 for zero or any negative value.
	 */
	public int digitCount(int value) {
		int count = 0;
		while (value > 0) {
			value /= 10;
			count++;
		}
		if (count == 0) {
			count++;
		}
		return count;
	}
	
	/**
	 * Draws the level label, then the number 13 pixels to its right and one pixel higher.
	 */
	public void drawLevel(int level, int x, int y) {
		drawImageClipped(uiImages[7], x, y, 10, 6, 0, 0);
		drawNumberLeft(level, x + 13, y - 1, 0, uiImages[19]);
	}
	
	/**
	 * Lines start below the screen at 320 and rise two pixels per tickCount step.
	 */
	public void drawCredits() {
		// Clears the screen, then draws each credit line centred. At tickCount 100, line k sits at
		// y 120 + k * lineHeight + 4.
		fillRectColor(0, 0, 0, 240, 320, 0);
		for (int k = 0; k < textTable[11].length; k++) {
			drawText(textTable[11][k], 16777215, GameData.font, 120, 320 - tickCount * 2 + k * GameData.lineHeight + 4, 1, 0, 0);
		}
	}
	
	public void drawEnding() {
		fillRectColor(0, 0, 0, 240, 320, 0);
		// Chapter 0, when the previous scene's kind is 0, gets an animated banner with the ending
		// lines below it. Every other ending centres its lines on the screen.
		if (Unit.chapter == 0 && state.world.scenes[Game.sceneBase + Game.sceneOffset - 1].kind == 0) {
			// Endings 0 and 1 use the first banner and later endings the second. Each banner holds
			// three frames stacked vertically.
			if (state.world.endingIndex < 2) {
				// frameCount / 8 % 4 gives a phase from 0 to 3. Odd phases show frame 1 and phases
				// 0 and 2 show frames 0 and 2, so the banner cycles 0, 1, 2, 1, eight frames per
				// step.
				if (state.frameCount / 8 % 4 % 2 == 1) {
					drawImageClipped(bannerImages[0], (240 - bannerImages[0].getWidth()) / 2, 20, bannerImages[0].getWidth(), bannerImages[0].getHeight() / 3, 0,
							state.frameCount / 8 % 4 % 2 * bannerImages[0].getHeight() / 3);
				} else {
					drawImageClipped(bannerImages[0], (240 - bannerImages[0].getWidth()) / 2, 20, bannerImages[0].getWidth(), bannerImages[0].getHeight() / 3, 0,
							state.frameCount / 8 % 4 * bannerImages[0].getHeight() / 3);
				}
			} else if (state.frameCount / 8 % 4 % 2 == 1) {
				drawImageClipped(bannerImages[1], (240 - bannerImages[1].getWidth()) / 2, 20, bannerImages[1].getWidth(), bannerImages[1].getHeight() / 3, 0,
						state.frameCount / 8 % 4 % 2 * bannerImages[1].getHeight() / 3);
			} else {
				drawImageClipped(bannerImages[1], (240 - bannerImages[1].getWidth()) / 2, 20, bannerImages[1].getWidth(), bannerImages[1].getHeight() / 3, 0,
						state.frameCount / 8 % 4 * bannerImages[1].getHeight() / 3);
			}
			// The ending's lines are centred as a block around y 190, under the banner.
			for (int k = 0; k < Game.messages[state.world.endingIndex].length; k++) {
				drawText(Game.messages[state.world.endingIndex][k], 16777215, GameData.font, 120, 190 - GameData.rowHeight * Game.messages[state.world.endingIndex].length / 2 + k * GameData.rowHeight, 1,
						0, 0);
			}
		} else {
			// Without the banner the block is centred around y 160, mid-screen.
			for (int k = 0; k < Game.messages[state.world.endingIndex].length; k++) {
				drawText(Game.messages[state.world.endingIndex][k], 16777215, GameData.font, 120, 160 - GameData.rowHeight * Game.messages[state.world.endingIndex].length / 2 + k * GameData.rowHeight, 1,
						0, 0);
			}
		}
	}
	
	/**
	 * Draws two choice buttons. Game.choiceIndex picks the highlighted one, which uses the button
	 * image row two further on.
	 */
	public void drawChoicePanel(int x, int y) {
		drawPanel(x, y);
		for (int k = 0; k < 2; k++) {
			if (Game.choiceIndex == k) {
				fillRectColor(1650176, x + 10, y + 72 + k * 17, 156, 17, 0);
				drawImageClipped(uiImages[11], x + 3 - state.frameCount / 3 % 2, y + 72 + k * 17, 16, 12, 0, 0);
				drawImageClipped(uiImages[13], x + 88 - 15, y + 74 + k * 17, 29, 13, 0, (k + 3) * 13);
			} else {
				drawImageClipped(uiImages[13], x + 88 - 15, y + 74 + k * 17, 29, 13, 0, (k + 1) * 13);
			}
		}
	}
	
	/**
	 * x is 0 for a left speaker and 240 for a right one. The name frame goes on the side opposite
	 * the portrait, and both sit just above the dialog box, which is 2 * lineHeight + 22 tall.
	 */
	private void drawSpeaker(boolean showPortrait, int x, boolean portraitOnLeft, int nameWidth, int nameHeight, int portraitWidth, int portraitHeight) {
		if (showPortrait) {
			if (portraitOnLeft) {
				// A left portrait starts at x, which is 0.
				drawImageClipped(Game.speakerImage, x + (portraitOnLeft ? 0 : -portraitWidth), 320 - portraitHeight - (2 * GameData.lineHeight + 22), portraitWidth, portraitHeight, 0, 0);
			} else {
				// A portrait on the right is flipped horizontally.
				graphics.setClip(0, 0, 240, 320);
				// A right portrait ends at the right screen edge, since x is 240 and the width is
				// subtracted.
				graphics.drawRegion(Game.speakerImage, 0, 0, portraitWidth, portraitHeight, Sprite.TRANS_MIRROR, x + (portraitOnLeft ? 0 : -portraitWidth), 320 - portraitHeight - (2 * GameData.lineHeight + 22), 0);
			}
		}
		// For a left speaker the name frame is flush with the right edge; for a right speaker, 240
		// - 240 puts it at the left edge.
		drawNameFrame(x + (portraitOnLeft ? 240 - nameWidth : -240), 320 - nameHeight - (2 * GameData.lineHeight + 22), nameWidth, nameHeight);
		drawText(Game.messages[Game.messageIndex][0], 16773376, GameData.font, x + (portraitOnLeft ? 240 - nameWidth / 2 : -240 + nameWidth / 2),
				320 - nameHeight - (2 * GameData.lineHeight + 22) + (nameHeight - GameData.lineHeight) / 2, 1, 2, 0);
	}
	
	/**
	 * Four nested fills, each inset one pixel, giving a three-pixel border around the name.
	 */
	private void drawNameFrame(int x, int y, int width, int height) {
		fillRectColor(0, x, y, width, height, 0);
		fillRectColor(16773376, x + 1, y + 1, width - 2, height - 2, 0);
		fillRectColor(1650176, x + 2, y + 2, width - 4, height - 4, 0);
		fillRectColor(3429888, x + 3, y + 3, width - 6, height - 6, 0);
	}
	
	/**
	 * Speakers 0 to 2 sit on the left and later ones on the right. A portrait is drawn only when
	 * speakerIndex is within GameData.portraits, and the name frame is four characters wide plus
	 * 20.
	 */
	public void drawDialog() {
		drawSpeaker(Game.speakerIndex < GameData.portraits.length, (Game.speakerIndex < 3 ? 0 : 1) * 240, Game.speakerIndex < 3, GameData.charWidth * 4 + 20, GameData.lineHeight + 8,
				Game.speakerImage != null ? Game.speakerImage.getWidth() : 0, Game.speakerImage != null ? Game.speakerImage.getHeight() : 0);
		drawFrame(0, 320 - (GameData.lineHeight * 2 + 22), 240, GameData.lineHeight * 2 + 22);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		// Characters appear one by one, two lines a page.
		if ((Game.dialogProgress - 1) % (2 * GameData.charsPerLine) < GameData.charsPerLine) {
			// dialogProgress counts shown characters from 1, and each page holds 2 * charsPerLine.
			// With 10 per line and progress 15, the first line shows all 10 characters and the
			// second shows 5 from index 10.
			graphics.drawSubstring(Game.messages[Game.messageIndex][1], (Game.dialogProgress - 1) / (2 * GameData.charsPerLine) * (2 * GameData.charsPerLine), (Game.dialogProgress - 1) % (2 * GameData.charsPerLine) + 1,
					GameData.dialogX, GameData.dialogY, 0);
		} else {
			// Once the second line has started, the first line is drawn in full.
			graphics.drawSubstring(Game.messages[Game.messageIndex][1], (Game.dialogProgress - 1) / (2 * GameData.charsPerLine) * (2 * GameData.charsPerLine), GameData.charsPerLine, GameData.dialogX, GameData.dialogY, 0);
		}
		// At progress 25 a new page starts at index 20 and shows 5 characters on the first line
		// only, because 24 % 20 is below 10.
		if ((Game.dialogProgress - 1) % (2 * GameData.charsPerLine) >= GameData.charsPerLine) {
			graphics.drawSubstring(Game.messages[Game.messageIndex][1], (Game.dialogProgress - 1) / (2 * GameData.charsPerLine) * (2 * GameData.charsPerLine) + GameData.charsPerLine,
					(Game.dialogProgress - 1) % (2 * GameData.charsPerLine) + 1 - GameData.charsPerLine, GameData.dialogX, GameData.dialogY + GameData.lineHeight + 3, 0);
		}
	}
	
	/**
	 * Reads the level, play time and chapter of each save slot for drawSaveSlots. On first run it
	 * creates the store with three placeholder records.
	 */
	public void loadSlotInfo() {
		// Every level starts at -1, so a slot that cannot be read shows as empty.
		for (int k = 0; k < saveSlotLevels.length; k++) {
			saveSlotLevels[k] = -1;
		}
		RecordStore store = null;
		try {
			// Passing true creates the store when it does not exist.
			store = RecordStore.openRecordStore("RMS", true);
			// A new store gets records 1 to 3, each holding the single byte -1, so that saveGame
			// can always call setRecord on slot + 1.
			if (store.getNumRecords() == 0) {
				for (int k = 0; k < 3; k++) {
					byte[] data = new byte[1];
					data[0] = -1;
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(store);
			return;
		}
		try {
			for (int k = 0; k < 3; k++) {
				// Record ids start at 1, so slot k is record k + 1.
				byte[] record = store.getRecord(k + 1);
				saveSlotLevels[k] = record[0];
				// A one-byte record is an empty slot. A longer one continues with the long play
				// time and the chapter byte, in the order saveGame writes them.
				if (record.length != 1) {
					ByteArrayInputStream stream = new ByteArrayInputStream(record);
					DataInputStream in = new DataInputStream(stream);
					in.skipBytes(1);
					saveSlotTimes[k] = in.readLong();
					saveSlotChapters[k] = in.readByte();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}
	
	/**
	 * Closes the store when it is not null, and prints any error instead of passing it on.
	 */
	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the whole game state into record slot + 1. The field order must match loadGame
	 * exactly, and loadSlotInfo reads the first ten bytes.
	 */
	public void saveGame(int slot) {
		byte[] data = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		// The slot arrays are updated first, so the save list already shows the new data; if
		// storing fails, loadSlotInfo reads the list back from the store.
		try {
			saveSlotLevels[slot] = heroes[0].level;
			saveSlotTimes[slot] = playTime;
			saveSlotChapters[slot] = Unit.chapter;
			out.writeByte(saveSlotLevels[slot]);
			out.writeLong(saveSlotTimes[slot]);
			out.writeByte(saveSlotChapters[slot]);
			// Only the first hero's map position and facing are saved.
			out.writeShort(heroes[0].tileIndex);
			out.writeByte(heroes[0].facing);
			out.writeInt(Hero.gold);
			out.writeShort(Game.currentMap.id);
			out.writeByte(heroCount);
			out.writeByte(stageNumber);
			// All three heroes are written whatever heroCount is, because loadGame always reads
			// three.
			for (int h = 0; h < heroes.length; h++) {
				out.writeShort(heroes[h].growthHp);
				out.writeShort(heroes[h].growthMp);
				out.writeShort(heroes[h].growthAttack);
				out.writeShort(heroes[h].growthDefense);
				out.writeShort(heroes[h].growthAgility);
				out.writeByte(heroes[h].level);
				// loadGame reads exactly 6 rows of 4 shorts back, so each hero's skill grid must
				// have that shape.
				for (int k = 0; k < heroes[h].skills.length; k++) {
					for (int j = 0; j < heroes[h].skills[k].length; j++) {
						out.writeShort(heroes[h].skills[k][j]);
					}
				}
				out.writeByte(heroes[h].skillCount);
				out.writeShort(heroes[h].weaponId);
				out.writeShort(heroes[h].armorId);
				out.writeShort(heroes[h].helmId);
				out.writeShort(heroes[h].bootsId);
				out.writeByte(heroes[h].weaponType);
				out.writeByte(heroes[h].armorType);
				out.writeByte(heroes[h].helmType);
				out.writeByte(heroes[h].bootsType);
				out.writeShort(heroes[h].baseWeaponId);
				out.writeShort(heroes[h].baseArmorId);
				out.writeShort(heroes[h].baseHelmId);
				out.writeShort(heroes[h].baseBootsId);
				out.writeInt(heroes[h].hp);
				out.writeShort(heroes[h].mp);
				out.writeInt(heroes[h].maxHp);
				out.writeShort(heroes[h].maxMp);
				out.writeByte(heroes[h].element);
				out.writeShort(heroes[h].attack);
				out.writeShort(heroes[h].defense);
				out.writeShort(heroes[h].magic);
				out.writeShort(heroes[h].magicDefense);
				out.writeShort(heroes[h].agility);
				out.writeShort(heroes[h].luck);
				out.writeInt(heroes[h].exp);
				out.writeInt(heroes[h].nextExp);
				out.writeBoolean(heroes[h].inParty);
			}
			// The entry count comes first. Each entry is an id and a count byte, which the cap of
			// 99 keeps in range.
			short itemCount = (short)inventory.size();
			out.writeShort(itemCount);
			for (int k = 0; k < itemCount; k++) {
				ItemSlot entry = (ItemSlot)inventory.elementAt(k);
				out.writeShort(entry.itemId);
				out.writeByte(entry.count);
			}
			for (int k = 0; k < Progress.eventFlags.length; k++) {
				out.writeBoolean(Progress.eventFlags[k]);
			}
			for (int k = 0; k < Progress.chestFlags.length; k++) {
				out.writeBoolean(Progress.chestFlags[k]);
			}
			for (int k = 0; k < Progress.variables.length; k++) {
				for (int j = 0; j < Progress.variables[k].length; j++) {
					out.writeShort(Progress.variables[k][j]);
				}
			}
			// No sprite count is written. loadGame reads as many positions as the loaded map's
			// layer has, so the sprite count must match.
			for (int k = 0; k < Game.currentMap.layer.sprites.length; k++) {
				out.writeShort(Game.currentMap.layer.sprites[k].x);
				out.writeShort(Game.currentMap.layer.sprites[k].y);
			}
			// The byte array is taken before the streams are closed. If any write fails, data
			// stays null and storing fails below.
			data = stream.toByteArray();
			out.close();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore store = null;
		try {
			// Passing true creates the store if needed. setRecord requires record slot + 1 to
			// exist already.
			store = RecordStore.openRecordStore("RMS", true);
			store.setRecord(slot + 1, data, 0, data.length);
		} catch (Exception e) {
			// The slot list is read back from the store, so a failed save does not show as saved.
			loadSlotInfo();
		} finally {
			closeStore(store);
		}
	}
	
	/**
	 * Restores the game from slot + 1. It returns false only when the store or record cannot be
	 * read; a parse error part way is printed and still returns true, with the fields not yet read
	 * left as a new Hero has them.
	 */
	public boolean loadGame(int slot) {
		RecordStore store = null;
		byte[] record;
		try {
			// Passing false makes a missing store throw, which is caught and returns false.
			store = RecordStore.openRecordStore("RMS", false);
			if (store.getNumRecords() == 0) {
				return false;
			}
			// The store is closed in the finally block before parsing, so only the byte array is
			// used from here on.
			record = store.getRecord(slot + 1);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		// All three heroes are replaced before reading, so nothing from the current game carries
		// over.
		ByteArrayInputStream stream = new ByteArrayInputStream(record);
		DataInputStream in = new DataInputStream(stream);
		for (int h = 0; h < heroes.length; h++) {
			heroes[h] = new Hero();
		}
		try {
			// The level byte is skipped; time and chapter are restored into the shared fields.
			in.readByte();
			playTime = in.readLong();
			Unit.chapter = in.readByte();
			heroes[0].tileIndex = in.readShort();
			heroes[0].facing = in.readByte();
			Hero.gold = in.readInt();
			short mapId = in.readShort();
			heroCount = in.readByte();
			stageNumber = in.readByte();
			for (int h = 0; h < 3; h++) {
				// Face, name and class indexes are not stored; each is set to the hero's position
				// 0 to 2.
				short index = (short)h;
				heroes[h].faceIndex = index;
				heroes[h].nameIndex = index;
				heroes[h].classIndex = index;
				heroes[h].growthHp = in.readShort();
				heroes[h].growthMp = in.readShort();
				heroes[h].growthAttack = in.readShort();
				heroes[h].growthDefense = in.readShort();
				heroes[h].growthAgility = in.readShort();
				heroes[h].level = in.readByte();
				// Always a new 6 by 4 grid, matching what saveGame writes.
				heroes[h].skills = new short[6][4];
				for (int k = 0; k < heroes[h].skills.length; k++) {
					for (int j = 0; j < heroes[h].skills[k].length; j++) {
						heroes[h].skills[k][j] = in.readShort();
					}
				}
				heroes[h].skillCount = in.readByte();
				heroes[h].weaponId = in.readShort();
				heroes[h].armorId = in.readShort();
				heroes[h].helmId = in.readShort();
				heroes[h].bootsId = in.readShort();
				heroes[h].weaponType = in.readByte();
				heroes[h].armorType = in.readByte();
				heroes[h].helmType = in.readByte();
				heroes[h].bootsType = in.readByte();
				heroes[h].baseWeaponId = in.readShort();
				heroes[h].baseArmorId = in.readShort();
				heroes[h].baseHelmId = in.readShort();
				heroes[h].baseBootsId = in.readShort();
				// setEquipment runs before the stored hp and stats are read, so those stored
				// values are assigned afterwards and take precedence over anything it sets.
				heroes[h].setEquipment(heroes[h].weaponId, heroes[h].armorId, heroes[h].helmId, heroes[h].bootsId);
				heroes[h].hp = in.readInt();
				heroes[h].mp = in.readShort();
				heroes[h].maxHp = in.readInt();
				heroes[h].maxMp = in.readShort();
				heroes[h].element = in.readByte();
				heroes[h].attack = in.readShort();
				heroes[h].defense = in.readShort();
				heroes[h].magic = in.readShort();
				heroes[h].magicDefense = in.readShort();
				heroes[h].agility = in.readShort();
				heroes[h].luck = in.readShort();
				heroes[h].exp = in.readInt();
				heroes[h].nextExp = in.readInt();
				heroes[h].inParty = in.readBoolean();
			}
			// The inventory is cleared and refilled from the record in saved order.
			inventory.removeAllElements();
			short itemCount = in.readShort();
			for (int k = 0; k < itemCount; k++) {
				ItemSlot entry = new ItemSlot();
				entry.itemId = in.readShort();
				entry.count = in.readByte();
				inventory.addElement(entry);
			}
			for (int k = 0; k < Progress.eventFlags.length; k++) {
				Progress.eventFlags[k] = in.readBoolean();
			}
			for (int k = 0; k < Progress.chestFlags.length; k++) {
				Progress.chestFlags[k] = in.readBoolean();
			}
			for (int k = 0; k < Progress.variables.length; k++) {
				for (int j = 0; j < Progress.variables[k].length; j++) {
					Progress.variables[k][j] = in.readShort();
				}
			}
			// The map must be loaded before the sprite loop, because that loop walks the new map's
			// sprites and reads one saved position for each.
			state.world.loadMap(mapId);
			heroes[0].active = true;
			heroes[0].placeAt(heroes[0].tileIndex, heroes[0].facing);
			for (int k = 0; k < Game.currentMap.layer.sprites.length; k++) {
				// x 40 and y 70 on a map 20 tiles wide give tile 40 / 16 + 70 / 16 * 20 = 2 + 80 =
				// 82.
				Game.currentMap.layer.sprites[k].x = in.readShort();
				Game.currentMap.layer.sprites[k].y = in.readShort();
				// the 16x16 tile the sprite stands on
				Game.currentMap.layer.sprites[k].tileIndex = (short)(Game.currentMap.layer.sprites[k].x / 16
						+ Game.currentMap.layer.sprites[k].y / 16 * Game.currentMap.layer.columns);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Only started players are stopped. Errors are ignored.
	 */
	public void stopAllMusic() {
		try {
			for (int k = 0; k < musicPlayers.length; k++) {
				if (musicPlayers[k] != null && musicPlayers[k].getState() == Player.STARTED) {
					musicPlayers[k].stop();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Stops every playing track, closes the player of the previous track and drops it, then starts
	 * this track with the given loop count. Any error ends the call without raising anything.
	 */
	public void playMusic(int musicId, int loopCount) {
		if (!soundEnabled) {
			return;
		}
		stopAllMusic();
		// Closing and dropping the previous player means at most one player is kept open at a
		// time, apart from any not yet closed.
		if (currentMusicSlot >= 0) {
			if (musicPlayers[currentMusicSlot] != null) {
				musicPlayers[currentMusicSlot].close();
			}
			musicPlayers[currentMusicSlot] = null;
			currentMusicSlot = -1;
		}
		try {
			// Players are created on first use from /sound/id.mid.
			if (musicPlayers[musicId] == null) {
				createMusicPlayer(musicId);
			}
			// realize and prefetch come before setLoopCount and start, as the media API requires
			// the player to be at least realized for setLoopCount. A loop count of -1 repeats
			// without end.
			musicPlayers[musicId].realize();
			musicPlayers[musicId].prefetch();
			currentMusicSlot = musicId;
			currentLoopCount = loopCount;
			if (musicPlayers[musicId] != null) {
				musicPlayers[musicId].setLoopCount(loopCount);
				musicPlayers[musicId].start();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Stores a MIDI player for track musicId, or null when it cannot be created.
	 */
	private void createMusicPlayer(int musicId) {
		musicPlayers[musicId] = createPlayer(new StringBuffer().append("/sound/").append(musicId).append(".mid").toString(), "audio/midi");
	}
	
	/**
	 * Returns null when the resource cannot be turned into a player, and prints the reason.
	 */
	private Player createPlayer(String path, String contentType) {
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		try {
			return Manager.createPlayer(resourceAsStream, contentType);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps a sound id from 0 to 22 onto a category from 1 to 8; id 16, for example, gives 4. Any
	 * other id leaves soundCategory as it was.
	 */
	public void setSoundCategory(int soundId) {
		switch (soundId) {
			case 0:
				soundCategory = 1;
				break;
			case 1:
			case 3:
			case 6:
			case 7:
			case 16:
				soundCategory = 4;
				break;
			case 2:
				soundCategory = 8;
				break;
			case 4:
			case 5:
			case 10:
			case 12:
			case 19:
			case 20:
			case 21:
				soundCategory = 5;
				break;
			case 8:
			case 11:
			case 14:
				soundCategory = 3;
				break;
			case 9:
			case 15:
				soundCategory = 2;
				break;
			case 13:
			case 22:
				soundCategory = 7;
				break;
			case 17:
			case 18:
				soundCategory = 6;
				break;
			default:
				break;
		}
	}
	
}
