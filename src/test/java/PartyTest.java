/*
 * Drives the party hub menu through the emulator: each test opens one hub entry with a chosen
 * inventory, presses key codes and checks the screen id, hero stats and inventory that result.
 * Entry 0 reaches screen 1, entry 1 screen 13, entry 2 screen 10, entry 3 screen 24, entry 4
 * screen 32 and entry 5 screen 2, and key -7 leaves them back to screen 0. The later tests call
 * the inventory, filtering, equip, item-effect and skill methods of GameView and Game directly.
 * Heroes and the inventory are static, so tests rebuild them through open or clear the inventory
 * themselves.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PartyTest extends EmulatorTest {

	/**
	 * Set from GameView.heroes on each open, so assertions read the same hero objects the game
	 * changes.
	 */
	static Hero[] heroes;

	// A new game with an empty inventory and all three heroes in the party, opened on a hub entry.
	static Game open(int entry, int[] items) {
		Game game = newGame();
		heroes = GameView.heroes;
		GameView.inventory.removeAllElements();
		for (int i = 0; i < items.length; i++) {
			GameView.addItem((short) items[i]);
		}
		// Forces three heroes; the status test's wrap from hero 0 back to hero 2 depends on this
		// count.
		GameView.heroCount = 3;
		Game.currentHeroIndex = 0;
		Game.menuIndex = entry;
		// Key -6 confirms the hub entry set in menuIndex, so the game is already on that entry's
		// screen when open returns.
		press(-6);
		return game;
	}

	/**
	 * Row must be below the filtered list's size, or elementAt throws.
	 */
	static short id(int row) {
		return ((ItemSlot) GameView.filteredItems.elementAt(row)).itemId;
	}

	@Test
	public void statusStepsThroughParty() {
		Game game = open(0, new int[0]);
		assertEquals(1, game.screenId);
		// Key -3 steps back with wrap, so 0 goes to 2; two -4 presses then go 2 to 0 to 1.
		press(-3);
		assertEquals(2, Game.currentHeroIndex);
		press(-4, 2);
		assertEquals(1, Game.currentHeroIndex);
		paint();
		press(-7);
		assertEquals(0, game.screenId);
	}

	@Test
	public void consumableRestoresCurrentHero() {
		Game game = open(1, new int[] { 8, 22, 22, 25 });
		assertEquals(13, game.screenId);
		// Hero 1's iron spear heads the party's weapons.
		assertEquals(9, id(0));
		assertEquals(8, id(1));
		// Key -3 cycles the item tabs backwards: tab 5 lists item 25 first, and tab 4 holds the
		// two 22s as a single row.
		press(-3);
		assertEquals(5, game.itemTab);
		assertEquals(25, id(0));
		press(-3);
		assertEquals(4, game.itemTab);
		assertEquals(1, GameView.filteredItems.size());
		heroes[0].hp = 50;
		// The first use lifts hp from 50 to 100; the second would give 150 but stops at 120, and
		// with both 22s spent the tab empties.
		press(-6);
		assertEquals(100, heroes[0].hp);
		press(-6);
		assertEquals(120, heroes[0].hp);
		assertFalse(GameView.hasItem((short) 22));
		assertTrue(GameView.filteredItems.isEmpty());
		paint();
		press(-7);
		assertEquals(0, game.screenId);
	}

	@Test
	public void equipSwapsItemAndBonuses() {
		Game game = open(2, new int[] { 8, 11 });
		assertEquals(10, game.screenId);
		paint();
		// Screen 11 lists candidates for the slot, with the worn weapon, item 0, on row 0.
		press(-6);
		assertEquals(11, game.screenId);
		assertEquals(0, id(0));
		// The equipped row only returns.
		press(-6);
		assertEquals(10, game.screenId);
		// Attack stays 17 because choosing the worn weapon again changes nothing.
		assertEquals(17, heroes[0].attack);
		press(-6);
		// Key -2 moves down to item 8; equipping it gives 27, so the old weapon's bonus comes off
		// before the new one is added, and item 0 returns to the inventory.
		press(-2);
		paint();
		press(-6);
		assertEquals(8, heroes[0].weaponId);
		assertEquals(12 + 15, heroes[0].attack);
		assertFalse(GameView.hasItem((short) 8));
		assertTrue(GameView.hasItem((short) 0));
		// Key -2 on screen 10 moves to slot 1, whose list holds the worn armor and item 11.
		press(-2);
		assertEquals(1, Game.equipSlot);
		press(-6);
		assertEquals(2, GameView.filteredItems.size());
		press(-2);
		press(-6);
		assertEquals(11, heroes[0].armorId);
		assertEquals(140, heroes[0].maxHp);
		press(-7);
		assertEquals(0, game.screenId);
	}

	@Test
	public void healingSkillHealsChosenHero() {
		Game game = open(3, new int[0]);
		assertEquals(24, game.screenId);
		// Hero 0's first skill does not heal.
		press(-6);
		assertEquals(24, game.screenId);
		// Switches to hero 2 with enough mana, while hero 0 at 10 hp is the one to heal.
		Game.currentHeroIndex = 2;
		heroes[0].hp = 10;
		heroes[2].mp = 60;
		paint();
		// Key -6 on a healing skill opens target choice, screen 25, and -4 moves the target to
		// hero 0.
		press(-6);
		assertEquals(25, game.screenId);
		press(-4);
		assertEquals(0, Game.targetHeroIndex);
		paint();
		press(-6);
		// The heal is 10 plus the caster's magic, and the skill costs 5 mana, 60 to 55, before the
		// skill list returns.
		assertEquals(10 + 10 + heroes[2].magic, heroes[0].hp);
		assertEquals(55, heroes[2].mp);
		assertEquals(24, game.screenId);
		press(-7);
		assertEquals(0, game.screenId);
	}

	@Test
	public void gemUpgradeRaisesSkillLevel() {
		Game game = open(4, new int[] { 26, 26 });
		assertEquals(32, game.screenId);
		assertEquals(4, GameData.skills[3].requiredGem);
		// With two 26 gems, -6 upgrades skill slot 0: level (index 2) and gem cost (index 3) are
		// both 2, and one gem is spent.
		press(-6);
		assertEquals(37, game.screenId);
		assertEquals(2, heroes[0].skills[0][2]);
		assertEquals(2, heroes[0].skills[0][3]);
		assertEquals(1, ((ItemSlot) GameView.inventory.elementAt(0)).count);
		paint();
		press(-4);
		assertEquals(32, game.screenId);
		// A second try with one gem against a cost of 2 lands on screen 35, the same tip screen
		// the wrong-gem case in upgradeSkillOutcomes reaches.
		press(-6);
		assertEquals(35, game.screenId);
		press(-6);
		press(-7);
		assertEquals(0, game.screenId);
	}

	@Test
	public void taskShowsChapter() {
		Unit.chapter = 1;
		Game game = open(5, new int[0]);
		assertEquals(2, game.screenId);
		assertEquals(0xb3d465, pixel(paint(), 44, 60));
		press(-6);
		assertEquals(0, game.screenId);
		// Chapter is static, so it is reset to keep other tests on chapter 0.
		Unit.chapter = 0;
	}

	@Test
	public void inventoryStacksToNinetyNineAndDropsEmptySlots() {
		GameView.inventory.removeAllElements();
		// 120 adds of item 16 fill one slot to 99, and the other 21 open no second slot, so adding
		// 22 gives only two slots.
		for (int i = 0; i < 120; i++) {
			GameView.addItem((short) 16);
		}
		GameView.addItem((short) 22);
		assertEquals(2, GameView.inventory.size());
		assertEquals(99, ((ItemSlot) GameView.inventory.elementAt(0)).count);
		// Removing the only 22 deletes its slot, while removing one 16 just lowers 99 to 98.
		GameView.removeItem((short) 22);
		GameView.removeItem((short) 16);
		assertEquals(1, GameView.inventory.size());
		assertEquals(98, ((ItemSlot) GameView.inventory.elementAt(0)).count);
		assertFalse(GameView.hasItem((short) 22));
		assertTrue(GameView.hasItem((short) 16));
	}

	@Test
	public void moveCursorWrapsAndKeepsWindow() {
		Game game = canvas.game;
		// A 93-pixel-high area fits 5 rows, with the list starting at y 4.
		game.layoutList(156, 93, 156, GameData.rowHeight);
		assertEquals(5, game.visibleRows);
		assertEquals(4, game.listY);
		game.listTop = 0;
		// Direction -1 from 0 wraps to the last row, 7, and listTop becomes 3 = 8 - 5 so that rows
		// 3 to 7 are shown.
		short pos = game.moveCursor(-1, 8, 5, (short) 0);
		assertEquals(7, pos);
		assertEquals(3, game.listTop);
		// Direction -2 from 7 wraps to 0 and the window returns to the top.
		pos = game.moveCursor(-2, 8, 5, pos);
		assertEquals(0, pos);
		assertEquals(0, game.listTop);
		// Four -2 steps down from row 0 scroll the window to listTop 1.
		for (int i = 0; i < 4; i++) {
			pos = game.moveCursor(-2, 8, 5, pos);
		}
		assertEquals(1, game.listTop);
		// With an empty list the cursor stays at 0.
		assertEquals(0, game.moveCursor(-2, 0, 5, (short) 0));
	}

	@Test
	public void filtersListBaseThenEquippedThenInventory() {
		open(0, new int[] { 8, 9, 10, 1 });
		// For hero 1 only three rows come out, 1, 9 and 9, in the base, worn, inventory order the
		// test name gives; items 8 and 10 are not among them.
		GameView.filterWeaponsFor(1);
		assertEquals(3, GameView.filteredItems.size());
		assertEquals(1, id(0));
		assertEquals(9, id(1));
		assertEquals(9, id(2));
		// Hero 0 gets two rows, headed by its worn item 0.
		GameView.filterWeaponsFor(0);
		assertEquals(2, GameView.filteredItems.size());
		assertEquals(0, id(0));
		// An index past the last hero lists all four inventory weapons, 9 first and 10 last.
		GameView.filterWeaponsFor(GameView.heroes.length);
		assertEquals(4, GameView.filteredItems.size());
		assertEquals(9, id(0));
		assertEquals(10, id(3));
	}

	@Test
	public void equipItemSwapsBonusesElementAndClamps() {
		open(0, new int[] { 7, 3 });
		// equipItem acts on selectedHero, so it must be set first.
		Game.selectedHero = heroes[2];
		assertEquals(1, heroes[2].element);
		heroes[2].hp = 110;
		int agility = heroes[2].agility;
		// Item 7 replaces worn item 15: element becomes 0, the old +3 agility comes off and +1 is
		// added, and 15 goes back to the inventory.
		GameView.equipItem((short) 7);
		assertEquals(0, heroes[2].element);
		assertEquals(agility - 3 + 1, heroes[2].agility);
		assertTrue(GameView.hasItem((short) 15));
		// Armor 3 cuts max hp to 90, and hp 110 is clamped to it.
		GameView.equipItem((short) 3);
		assertEquals(90, heroes[2].maxHp);
		assertEquals(90, heroes[2].hp);
	}

	@Test
	public void itemEffectsRaiseShieldAndClamp() {
		open(0, new int[] { 17, 18 });
		Unit enemy = new Unit();
		enemy.unitType = 1;
		enemy.maxHp = 40;
		enemy.hp = 30;
		heroes[0].hp = 120;
		Vector units = new Vector();
		units.addElement(heroes[0]);
		units.addElement(enemy);
		// Item 17 adds 10 max hp and 10 hp to every unit in the list, enemy included, and sets
		// hero attack to 19; hero hp 120 reaches 130 only because max hp rose with it, and the
		// item is used up.
		GameView.applyItemEffect(units, GameData.items[17]);
		assertEquals(130, heroes[0].maxHp);
		assertEquals(130, heroes[0].hp);
		assertEquals(19, heroes[0].attack);
		assertEquals(50, enemy.maxHp);
		assertEquals(40, enemy.hp);
		assertFalse(GameView.hasItem((short) 17));
		// Item 18 shields both units and leaves hp alone.
		GameView.applyItemEffect(units, GameData.items[18]);
		assertTrue(heroes[0].shielded && enemy.shielded);
		assertEquals(130, heroes[0].hp);
		assertEquals(50, enemy.hp);
	}

	@Test
	public void healIsCappedAndManaFloored() {
		open(0, new int[0]);
		heroes[0].hp = 115;
		heroes[2].mp = 2;
		// Skill 17 heals 115 only up to 120, and mana 2 stops at 0 instead of going below.
		canvas.game.applySkill(heroes[2], heroes[0], 17, 1);
		assertEquals(120, heroes[0].hp);
		assertEquals(0, heroes[2].mp);
		// Skill 3 does not heal, so hp stays 120.
		canvas.game.applySkill(heroes[0], heroes[0], 3, 1);
		assertEquals(120, heroes[0].hp);
	}

	@Test
	public void upgradeSkillOutcomes() {
		Game game = open(4, new int[] { 23 });
		// A gem of another element does not count.
		press(-6);
		assertEquals(35, game.screenId);
		assertEquals(15, game.tipIndex);
		press(-6);
		GameView.addItem((short) 26);
		GameView.addItem((short) 26);
		GameView.listSpecialItems();
		// At level 10 with cost 2 and two gems, the upgrade evolves the skill to id 21 at level 1
		// on screen 36, takes the new skill's gem cost and spends both gems.
		heroes[0].skills[0][2] = 10;
		heroes[0].skills[0][3] = 2;
		press(-6);
		assertEquals(36, game.screenId);
		assertEquals(21, heroes[0].skills[0][0]);
		assertEquals(1, heroes[0].skills[0][2]);
		assertEquals(GameData.skills[21].gemCost, heroes[0].skills[0][3]);
		assertFalse(GameView.hasItem((short) 26));
		press(-6);
		// Skill 39 at level 10 gives screen 34 and tip 14 instead.
		heroes[0].skills[0][0] = 39;
		heroes[0].skills[0][2] = 10;
		press(-6);
		assertEquals(34, game.screenId);
		assertEquals(14, game.tipIndex);
		paint();
	}
}
