/*
 * Drives new game, the hub, the system menu, the save and load screens and the title's load list
 * by key presses, and checks the state each step leaves. The record store persists across tests in
 * one emulator run; no test here saves to slot 0, so slot 0 reads as empty.
 * saveAndLoadRoundTripEveryField sets every saved field through reflection with set() and records
 * the state with snapshot(). It then saves, clears the global fields, loads and compares
 * snapshots.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest extends EmulatorTest {

	// The hero fields that saveGame writes and loadGame reads back.
	static final String[] SAVED = { "growthHp", "growthMp", "growthAttack", "growthDefense", "growthAgility", "level", "skillCount", "weaponType",
			"armorType", "helmType", "bootsType", "hp", "mp", "maxHp", "maxMp", "element", "attack", "defense", "magic", "magicDefense", "agility",
			"luck", "exp", "nextExp", "inParty", "weaponId", "armorId", "helmId", "bootsId", "baseWeaponId", "baseArmorId", "baseHelmId", "baseBootsId" };

	@Test
	public void newGameReadsHeroesAndShowsHub() {
		Game game = newGame();
		assertSame(game, GameCanvas.currentScreen);
		assertEquals(0, game.screenId);
		// Entering the hub loaded map 0 and cleared isNewGame, so later returns to the hub keep
		// the current map.
		assertFalse(game.isNewGame);
		assertEquals(0, Game.currentMap.id);
		assertEquals(2, Game.currentMap.layer.sprites.length);
		assertEquals(0, GameView.playTime);
		assertEquals(1, GameView.heroCount);
		assertTrue(GameView.hasItem((short) 22));
		Hero[] heroes = GameView.heroes;
		// Hero 0 wears its base items (-1 in the file), hero 1 an iron spear and a headband.
		assertEquals(0, heroes[0].weaponId);
		// Attack is the class value 12 from GameData.baseStats row 0 plus the worn items' attack
		// bonuses.
		assertEquals(12 + 5, heroes[0].attack);
		assertEquals(9, heroes[1].weaponId);
		assertEquals(14 + 16, heroes[1].attack);
		assertEquals(140 + 10, heroes[1].maxHp);
		// hp keeps the class value while maxHp gains the item bonus, because setEquipment adds
		// bonuses only to the max.
		assertEquals(140, heroes[1].hp);
		assertEquals(10 + 4 + 3, heroes[1].defense);
		assertEquals(4 + 2, heroes[1].luck);
		assertEquals(1, heroes[2].element);
		assertEquals(4, heroes[2].skillCount);
		assertEquals(50, heroes[0].nextExp);
		assertEquals(100 + 10 + 20 * 3, heroes[2].nextExp);
		assertEquals(GameData.skills[17].gemCost, heroes[2].skills[0][3]);
		assertEquals(1, heroes[0].faceIndex + heroes[1].classIndex);
		assertFalse(Progress.eventFlags[0]);
		assertTrue(Progress.eventFlags[1] && Progress.chestFlags[1]);
		assertEquals(-2, Progress.variables[3][3]);
		// The hub paints a black background.
		assertEquals(0, pixel(paint(), 120, 100));
	}

	@Test
	public void hubMenuWrapsAndOpensEachEntry() {
		Game game = newGame();
		Game.menuIndex = 0;
		press(-3);
		// Left from entry 0 wraps to the last of the seven entries.
		assertEquals(6, Game.menuIndex);
		press(-4);
		int[] screens = { 1, 13, 10, 24, 32, 2, 3 };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(i, Game.menuIndex);
			press(-6);
			assertEquals(screens[i], game.screenId);
			paint();
			// Back from the system screen sets menuIndex to 6, so the final right press wraps it
			// to 0.
			press(-7);
			assertEquals(0, game.screenId);
			paint();
			press(-4);
		}
		assertEquals(0, Game.menuIndex);
	}

	@Test
	public void savedSlotContinuesFromTitle() throws Exception {
		Game game = newGame();
		Game.menuIndex = 6;
		// The first select opens the system menu on entry 0; the second opens the save screen on
		// slot 0.
		press(-6);
		press(-6);
		assertEquals(5, game.screenId);
		// Up from slot 0 wraps to slot 2: (0 + 2) % 3.
		press(-1);
		assertEquals(2, GameView.selectedSlot);
		Hero.gold = 345;
		GameView.playTime = 4321;
		GameView.heroes[1].attack = 77;
		GameView.addItem((short) 23);
		Game.currentMap.layer.sprites[1].x = 96;
		press(-6);
		// Slot 2 now holds level 1 rather than -1, so the load screen accepts it.
		assertEquals(1, GameView.saveSlotLevels[2]);
		press(-7);
		// Back set menuIndex to 0 (screen 5 minus 5); three downs reach entry 3, which hands
		// control to the title.
		press(-2, 3);
		press(-6);
		assertSame(canvas.mainScreen, GameCanvas.currentScreen);
		assertEquals(1, canvas.mainScreen.screenId);
		// The saved values are cleared so that the later checks can pass only through loading.
		Hero.gold = 0;
		GameView.playTime = 0;
		GameView.inventory.removeAllElements();
		Game.currentMap.layer.sprites[1].x = 0;
		press(-4);
		press(-6);
		assertEquals(3, canvas.mainScreen.screenId);
		// Slot 0 was never written, so its level reads -1.
		assertEquals(-1, GameView.saveSlotLevels[0]);
		paint();
		// An empty slot does nothing.
		press(-6);
		assertEquals(3, canvas.mainScreen.screenId);
		press(-7);
		assertEquals(1, canvas.mainScreen.screenId);
		// Backing out of the title's load list leaves the title cursor on entry 1, the one that
		// opened it.
		assertEquals(1, cursor());
		press(-6);
		press(-1);
		press(-6);
		assertSame(game, GameCanvas.currentScreen);
		assertEquals(0, game.screenId);
		assertEquals(345, Hero.gold);
		assertEquals(4321, GameView.playTime);
		assertEquals(77, GameView.heroes[1].attack);
		// Item 22 from the new game and item 23 added before the save both come back.
		assertTrue(GameView.hasItem((short) 23) && GameView.hasItem((short) 22));
		assertEquals(96, Game.currentMap.layer.sprites[1].x);
	}

	@Test
	public void systemMenuSavesLoadsAndSetsSound() {
		Game game = newGame();
		Game.menuIndex = 6;
		press(-6);
		assertEquals(3, game.screenId);
		press(-6);
		press(-2);
		Hero.gold = 99;
		// Saves slot 1 with gold 99; the save screen stays open, so back returns to the system
		// menu.
		press(-6);
		press(-7);
		assertEquals(3, game.screenId);
		Hero.gold = 5;
		press(-2);
		press(-6);
		assertEquals(6, game.screenId);
		// Slot 0 is empty, so select leaves the load screen open.
		press(-6);
		assertEquals(6, game.screenId);
		press(-2);
		press(-6);
		assertEquals(0, game.screenId);
		// Gold 99 from slot 1 replaces the 5 set after the save, and the hub highlights entry 6.
		assertEquals(99, Hero.gold);
		assertEquals(6, Game.menuIndex);
		GameView.soundEnabled = true;
		press(-6);
		press(-2, 2);
		// Entry 2 of the system menu opens the sound screen on entry 0.
		press(-6);
		assertEquals(7, game.screenId);
		paint();
		press(-2);
		press(-6);
		// Entry 1 turns sound off, then falls through to back: the system screen, on its sound
		// entry 2.
		assertFalse(GameView.soundEnabled);
		assertEquals(3, game.screenId);
		assertEquals(2, Game.menuIndex);
	}

	@Test
	public void newStoreIsSeededWithThreeEmptySlots() throws Exception {
		try {
			// Deleting the store makes loadSlotInfo create it again; a store that is already
			// missing just throws, and the exception is ignored.
			RecordStore.deleteRecordStore("RMS");
		} catch (Exception e) {
		}
		GameView.saveSlotLevels[1] = 5;
		canvas.game.loadSlotInfo();
		RecordStore store = RecordStore.openRecordStore("RMS", false);
		assertEquals(3, store.getNumRecords());
		// RMS record ids start at 1, so record 2 is slot 1. Its first byte is -1, and loadSlotInfo
		// copies that over the 5 set above.
		assertEquals(-1, store.getRecord(2)[0]);
		store.closeRecordStore();
		assertEquals(-1, GameView.saveSlotLevels[1]);
	}

	@Test
	public void saveAndLoadRoundTripEveryField() throws Exception {
		Game game = newGame();
		game.loadSlotInfo();
		// seed rises by one per field, so every saved value differs and a value read into the
		// wrong field changes the snapshot.
		int seed = 1;
		for (int h = 0; h < 3; h++) {
			Hero hero = GameView.heroes[h];
			for (int i = 0; i < SAVED.length; i++) {
				set(hero, SAVED[i], seed++);
			}
			set(hero, "weaponId", 8 + h);
			set(hero, "armorId", 11 + h % 2);
			set(hero, "helmId", 13);
			set(hero, "bootsId", 15);
			for (int k = 0; k < 6; k++) {
				for (int j = 0; j < 4; j++) {
					hero.skills[k][j] = (short) seed++;
				}
				// Learn levels at or below the hero's level, so recalcStats keeps the saved count.
				hero.skills[k][1] = (short) (k + 1);
			}
			hero.skillCount = 6;
		}
		GameView.heroes[0].tileIndex = 45;
		GameView.heroes[0].facing = 2;
		Hero.gold = 1234;
		Unit.chapter = 1;
		GameView.playTime = 100000;
		GameView.heroCount = 3;
		GameView.stageNumber = 4;
		GameView.addItem((short) 24);
		Progress.eventFlags[0] = true;
		Progress.chestFlags[0] = true;
		Progress.variables[2][1] = 7;
		Game.currentMap.layer.sprites[0].x = 48;
		Game.currentMap.layer.sprites[0].y = 80;
		String saved = snapshot();
		game.saveGame(1);
		// Zeroing the slot's time and chapter makes loadSlotInfo prove it reads them back from the
		// store.
		GameView.saveSlotTimes[1] = 0;
		GameView.saveSlotChapters[1] = 0;
		game.loadSlotInfo();
		assertEquals(100000, GameView.saveSlotTimes[1]);
		assertEquals(1, GameView.saveSlotChapters[1]);
		paint();

		// The global fields are reset so that matching the snapshot needs the loaded values.
		Hero.gold = 0;
		Unit.chapter = 0;
		GameView.playTime = 0;
		GameView.heroCount = 0;
		GameView.stageNumber = 0;
		GameView.inventory.removeAllElements();
		Progress.eventFlags[0] = Progress.chestFlags[0] = false;
		Progress.variables[2][1] = 0;
		Game.currentMap.layer.sprites[0].x = 0;
		assertTrue(game.loadGame(1));
		assertEquals(saved, snapshot());
		// placeAt puts hero 0 on tile 45 of the 20-column map; sprites get their tile back.
		assertEquals(5 * 16, GameView.heroes[0].x);
		assertEquals(2 * 16, GameView.heroes[0].y);
		assertEquals(3 + 5 * 20, Game.currentMap.layer.sprites[0].tileIndex);
	}

	@Test
	public void setEquipmentAddsBonusesAndCountsLearnedSkills() {
		Hero hero = new Hero();
		hero.level = 5;
		// Learn levels 1, 1, 3, 5, 8 and 12 against level 5: four are at most 5, so skillCount
		// becomes 4.
		hero.skills = new short[][] { { 3, 1, 1, 1 }, { 4, 1, 1, 1 }, { 5, 3, 1, 1 }, { 6, 5, 1, 1 }, { 7, 8, 1, 1 }, { 8, 12, 1, 1 } };
		hero.setEquipment((short) 8, (short) 11, (short) 13, (short) 15);
		// A new Hero starts with every stat at zero, so each stat is just the sum of the four
		// items' bonuses.
		assertEquals(15, hero.attack);
		assertEquals(10 + 5 + 2, hero.defense);
		assertEquals(20, hero.maxHp);
		assertEquals(2 + 2 + 3, hero.magicDefense);
		assertEquals(3, hero.agility);
		assertEquals(1, hero.luck);
		// element comes from whichever of the four items has type 7.
		assertEquals(1, hero.element);
		assertEquals(13, hero.helmId);
		assertEquals(4, hero.skillCount);
	}

	/**
	 * getField also finds public fields inherited from Unit, such as level and hp. Booleans are
	 * set true whatever the value; bytes and shorts are truncated.
	 */
	static void set(Hero hero, String name, int value) throws Exception {
		Field field = Hero.class.getField(name);
		if (field.getType() == boolean.class) {
			field.setBoolean(hero, true);
		} else if (field.getType() == byte.class) {
			field.setByte(hero, (byte) value);
		} else if (field.getType() == short.class) {
			field.setShort(hero, (short) value);
		} else {
			field.setInt(hero, value);
		}
	}

	/**
	 * One string of all saved state: hero fields and skill rows, inventory stacks, progress
	 * arrays, sprite positions and the global fields; equal strings mean equal state.
	 */
	static String snapshot() throws Exception {
		StringBuffer buffer = new StringBuffer();
		for (int h = 0; h < 3; h++) {
			for (int i = 0; i < SAVED.length; i++) {
				buffer.append(Hero.class.getField(SAVED[i]).get(GameView.heroes[h])).append(',');
			}
			for (int k = 0; k < 6; k++) {
				buffer.append(java.util.Arrays.toString(GameView.heroes[h].skills[k]));
			}
		}
		for (int k = 0; k < GameView.inventory.size(); k++) {
			ItemSlot slot = (ItemSlot) GameView.inventory.elementAt(k);
			buffer.append(slot.itemId).append('x').append(slot.count).append(',');
		}
		buffer.append(java.util.Arrays.toString(Progress.eventFlags)).append(java.util.Arrays.toString(Progress.chestFlags))
				.append(java.util.Arrays.deepToString(Progress.variables));
		for (int k = 0; k < Game.currentMap.layer.sprites.length; k++) {
			buffer.append(Game.currentMap.layer.sprites[k].x).append(',').append(Game.currentMap.layer.sprites[k].y).append(',');
		}
		buffer.append(Hero.gold).append(',').append(Unit.chapter).append(',').append(GameView.playTime).append(',').append(GameView.heroCount)
				.append(',').append(GameView.stageNumber).append(',').append(GameView.heroes[0].tileIndex).append(',').append(GameView.heroes[0].facing)
				.append(',').append(Game.currentMap.id);
		return buffer.toString();
	}
}
