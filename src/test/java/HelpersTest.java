/*
 * Calls Game's drawing helpers and GameCanvas's random helpers directly, on state the test sets
 * itself. Each drawing test starts a new game and sets the static fields the helper reads. It
 * points GameView.graphics at a blank 240 by 320 image through screen(), draws, and checks single
 * pixels. It looks either for the GREY of images made by grey() or for HIGHLIGHT under a selected
 * row. The canvas is shared by all tests, so a test that changes screenId sets it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The helpers whose callers (battle, shop, dialog, story) are not in this program, with the state a
// caller would set.
public class HelpersTest extends EmulatorTest {

	/**
	 * GREY is the fill of grey() images; HIGHLIGHT is the colour expected under a selected list
	 * row.
	 */
	static final int GREY = 0x808080, HIGHLIGHT = 0x192e00;

	// A blank screen for the helpers to draw on.
	static Image screen() {
		Image image = Image.createImage(240, 320);
		// Helpers draw through the static GameView.graphics, so pointing it at a fresh image
		// captures only their output.
		GameView.graphics = image.getGraphics();
		return image;
	}

	static Image grey(int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(GREY);
		graphics.fillRect(0, 0, width, height);
		return image;
	}

	@Test
	public void battleResultListsDropsWithSelectedRow() {
		Game game = newGame();
		canvas.battle.partyUnits = new Unit[] { GameView.heroes[0], GameView.heroes[1] };
		GameView.buttonImages[0] = grey(54, 52);
		BattleData.expReward = 120;
		BattleData.goldReward = 35;
		BattleEngine.dropItems = new EquipmentData[] { GameData.items[22], GameData.items[16], GameData.items[23] };
		game.layoutList(156, 93, 156, GameData.rowHeight);
		game.selectedIndex = 1;
		game.listTop = 0;
		Image image = screen();
		game.drawBattleResult();
		// With selectedIndex 1 and listTop 0, the highlight is on the second row, one rowHeight
		// below the first; 2 pixels down keeps the probe inside the row.
		assertEquals(HIGHLIGHT, pixel(image, 44, 110 + game.listY + GameData.rowHeight + 2));
		assertNotEquals(HIGHLIGHT, pixel(image, 44, 110 + game.listY + 2));
	}

	@Test
	public void levelUpShowsGainsOverClassValues() {
		Game game = newGame();
		Hero hero = GameView.heroes[0];
		hero.level = 3;
		hero.hp = 145;
		Image image = screen();
		game.drawLevelUp(hero);
		// hp 145 over the class value 120 is 25: two digits end at x 118.
		assertEquals(GREY, pixel(image, 118 - 9, 86));
		// At hp 125 the gain over 120 is 5, a single digit, so only the column nearest x 118 is
		// drawn.
		hero.hp = 125;
		image = screen();
		game.drawStatGains(hero, 118, 85);
		assertEquals(GREY, pixel(image, 118 - 3, 86));
		assertNotEquals(GREY, pixel(image, 118 - 9, 86));
	}

	@Test
	public void dialogShowsLeftPortraitForHeroSpeakers() {
		Game game = newGame();
		Game.messages = new String[][] { { "\u674e", "\u6751\u5916\u51fa\u73b0\u4e86\u5996\u602a" } };
		Game.messageIndex = 0;
		Game.dialogProgress = 3;
		Game.speakerImage = grey(40, 60);
		Game.speakerIndex = 0;
		// Top edge of a 60-pixel portrait that sits on a dialog box 2 lines plus 22 pixels tall at
		// the bottom of the 320-pixel screen.
		int top = 320 - 60 - (2 * GameData.lineHeight + 22);
		Image image = screen();
		game.drawDialog();
		assertEquals(GREY, pixel(image, 5, top + 5));
		// Speaker 4 is beyond the three hero portraits, so nothing is drawn on the left.
		Game.speakerIndex = 4;
		image = screen();
		game.drawDialog();
		assertNotEquals(GREY, pixel(image, 5, top + 5));
	}

	@Test
	public void endingShowsBannerOnlyAfterFirstKindScene() {
		Game game = newGame();
		Unit.chapter = 0;
		GameView.bannerImages[0] = grey(60, 30);
		canvas.world.scenes = new Scene[] { new Scene() };
		canvas.world.endingIndex = 0;
		Game.sceneBase = 1;
		Game.sceneOffset = 0;
		Game.messages = new String[][] { { "\u5168\u5267\u7ec8" } };
		Image image = screen();
		game.drawEnding();
		assertEquals(GREY, pixel(image, 120, 25));
		// A new Scene has kind 0 and the banner shows; kind 1 leaves the top of the screen black.
		canvas.world.scenes[0].kind = 1;
		image = screen();
		game.drawEnding();
		assertEquals(0, pixel(image, 120, 25));
	}

	@Test
	public void creditsRiseWithTickCount() {
		Game game = newGame();
		game.tickCount = 0;
		Image image = screen();
		game.drawCredits();
		assertFalse(textIn(image, 120, 160));
		// After 100 ticks the credit text has risen into rows 120 to 159.
		game.tickCount = 100;
		image = screen();
		game.drawCredits();
		assertTrue(textIn(image, 120, 160));
	}

	/**
	 * Any non-black pixel in rows top to bottom - 1, across the full 240-pixel width, counts as
	 * text.
	 */
	static boolean textIn(Image image, int top, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 240; x++) {
				if (pixel(image, x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void choicePanelHighlightsChoice() {
		Game game = newGame();
		Game.choiceIndex = 1;
		Image image = screen();
		game.drawChoicePanel(32, 36);
		// Choice 1 is the second row, one 17-pixel row below choice 0.
		assertEquals(HIGHLIGHT, pixel(image, 60, 36 + 72 + 17 + 2));
		assertNotEquals(HIGHLIGHT, pixel(image, 60, 36 + 72 + 2));
	}

	@Test
	public void shopListsTakeTheirTypesAndSellShowsQuarterPrice() {
		Game game = newGame();
		GameView.filteredItems.removeAllElements();
		GameView.addWeapons(new short[] { 8, 0 });
		GameView.addWeapons(new short[] { 11, 3 });
		GameView.addArmor(new short[] { 11, 3 });
		GameView.addHelm(new short[] { 14, 6 });
		GameView.addBoots(new short[] { 15, 7 });
		GameView.addConsumables(new short[] { 18, 10 });
		GameView.addSpecial(new short[] { 23, 11 });
		GameView.addSpecial(new short[] { 22, 8 });
		// 8 calls leave 6 entries, in call order, because each add method keeps only ids of its
		// own type: the weapon call with 11 and the second special call add nothing.
		assertEquals(6, GameView.filteredItems.size());
		assertEquals(11, ((ItemSlot) GameView.filteredItems.elementAt(1)).itemId);
		assertEquals(23, ((ItemSlot) GameView.filteredItems.elementAt(5)).itemId);
		game.layoutList(156, 93, 156, GameData.rowHeight);
		GameView.selectedItem = GameData.items[8];
		game.screenId = 19;
		Image image = screen();
		game.drawItemPanel(32, 36);
		// 300 has three 5-pixel digits from x 83; a quarter, 75, has two.
		assertEquals(GREY, pixel(image, 95, 62));
		// Screen 20 shows a quarter of the price, 75: its two digits end before x 95, so only x 90
		// is grey.
		game.screenId = 20;
		image = screen();
		game.drawItemPanel(32, 36);
		assertNotEquals(GREY, pixel(image, 95, 62));
		assertEquals(GREY, pixel(image, 90, 62));
		// Puts the shared canvas back on the hub screen id for the other tests.
		game.screenId = 0;
	}

	@Test
	public void soundCategoryMapsIdsAndKeepsUnknown() {
		Game game = canvas.game;
		// Known ids map to categories (0 to 1, 2 to 8, 22 to 7); an unknown id such as 99 leaves
		// the last category in place.
		game.setSoundCategory(0);
		assertEquals(1, GameView.soundCategory);
		game.setSoundCategory(2);
		assertEquals(8, GameView.soundCategory);
		game.setSoundCategory(22);
		assertEquals(7, GameView.soundCategory);
		game.setSoundCategory(99);
		assertEquals(7, GameView.soundCategory);
	}

	@Test
	public void randomRangeIsInclusiveAndShuffleIsPermutation() {
		boolean[] seen = new boolean[3];
		// 300 draws from 0..2 must all stay in range and hit every value, which shows both ends
		// are included.
		for (int i = 0; i < 300; i++) {
			int value = GameCanvas.randomRange(0, 2);
			assertTrue(value >= 0 && value <= 2);
			seen[value] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		int[] order = GameCanvas.shuffledIndices(10);
		boolean[] found = new boolean[11];
		for (int i = 0; i < order.length; i++) {
			found[order[i]] = true;
		}
		// Every value from 1 to 10 must appear in the shuffled order.
		for (int i = 1; i <= 10; i++) {
			assertTrue(found[i]);
		}
	}
}
