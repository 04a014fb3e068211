/*
 * Walks the startup and title flow through the emulator: the tables loaded at start, the logo, the
 * sound prompt on screen 6, the title on screen 7, and the six-entry menu on screen 1 with its
 * help, about and options screens, then pausing and music. Tests reach a screen with stage or
 * toMenu and steer it with press, checking screen ids, cursor values, GameView flags and sample
 * pixels. One test also builds a second canvas through a class loader whose resource streams
 * return short reads, to show the tables load the same way.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class TitleTest extends EmulatorTest {

	// Loaded by a class loader whose resource streams hand out at most five bytes a read, as a
	// compressed jar's stream may.
	public static class ShortReadCanvas extends GameCanvas {
		public ShortReadCanvas(GameAppBase app) {
			super(app);
		}
	}

	@Test
	public void startLoadsTablesAndShowsLogoThenSoundPrompt() throws Exception {
		assertEquals(28, GameData.items.length);
		assertEquals(57, GameData.skills.length);
		assertEquals(30, GameView.textTable[10].length);
		assertEquals(4, GameView.textTable[7].length);
		assertEquals(2, GameView.textTable[8].length);
		assertTrue(GameView.textTable[6].length >= 18);
		// The header skip and the UTF strings are read in order.
		assertEquals("\u83dc\u5355\u8bf4\u660e", GameView.textTable[10][5]);
		// From tick 0 the first frame is grey at the centre; the first 50 ticks stay on screen 0,
		// and the 51st moves to the sound prompt, screen 6, drawn black.
		stage(0).tickCount = 0;
		assertEquals(0x808080, pixel(paint(), 120, 160));
		for (int i = 0; i < 50; i++) {
			canvas.tick();
		}
		assertEquals(0, canvas.mainScreen.screenId);
		canvas.tick();
		assertEquals(6, canvas.mainScreen.screenId);
		assertEquals(0, pixel(paint(), 5, 5));

		// The same tables come out of streams that return fewer bytes than asked for.
		new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(ShortReadCanvas.class.getName())) {
					return super.loadClass(name, resolve);
				}
				try {
					// Paths.get on the resource URI needs the test classes as files on disk, not
					// inside a jar.
					byte[] code = Files.readAllBytes(Paths.get(ShortReadCanvas.class.getResource("TitleTest$ShortReadCanvas.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			// Resource lookups made through the new class reach this method, and
			// FilterInputStream's read(byte[]) routes through the three-argument read, so bulk
			// reads are also capped at five bytes.
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] buffer, int offset, int length) throws IOException {
						return super.read(buffer, offset, Math.min(length, 5));
					}
				};
			}
		}.loadClass(ShortReadCanvas.class.getName()).getConstructor(GameAppBase.class).newInstance(canvas.app);
		// Points the shared state back at the test's canvas after the copy is built.
		GameView.state = canvas;
		assertEquals(30, GameView.textTable[10].length);
		assertEquals("\u83dc\u5355\u8bf4\u660e", GameView.textTable[10][5]);
	}

	@Test
	public void soundPromptChoosesSoundThenShowsTitle() {
		GameView.soundEnabled = false;
		stage(6);
		// Key -4 then -6 picks sound off and moves on to the title, screen 7.
		press(-4);
		press(-6);
		assertFalse(GameView.soundEnabled);
		assertEquals(7, canvas.mainScreen.screenId);
		stage(6);
		// Two -3 presses then -6 turn sound on, and the title starts music slot 0.
		press(-3);
		press(-3);
		press(-6);
		assertTrue(GameView.soundEnabled);
		assertEquals(0, GameView.currentMusicSlot);
		assertEquals(7, canvas.mainScreen.screenId);
		assertEquals(0x283c5a, pixel(paint(), 5, 5));
	}

	@Test
	public void anyKeyOnTitleOpensMenu() {
		stage(7);
		// Any key, here keypad 1, leaves the title for the menu.
		press(Canvas.KEY_NUM1);
		assertEquals(1, canvas.mainScreen.screenId);
	}

	@Test
	public void menuCyclesSixEntriesWithWrap() throws Exception {
		toMenu();
		assertEquals(1, canvas.mainScreen.screenId);
		// Key -3 from entry 0 wraps to 5; one more step back reaches 4, and confirming opens
		// screen 4.
		press(-3);
		assertEquals(5, cursor());
		press(-3);
		press(-6);
		assertEquals(4, canvas.mainScreen.screenId);
		press(-7);
		// Two -4 presses go 4, 5, 0.
		press(-4, 2);
		assertEquals(0, cursor());
		// Keypad 6 moves right and keypad 5 confirms, as the direction keys do.
		press(Canvas.KEY_NUM6, 2);
		press(Canvas.KEY_NUM5);
		assertEquals(5, canvas.mainScreen.screenId);
	}

	@Test
	public void optionsTurnSoundOffAndBack() throws Exception {
		toMenu();
		press(-4, 2);
		// Two -4 steps reach entry 2, and -5 confirms it like -6, opening options, screen 5.
		press(-5);
		assertEquals(5, canvas.mainScreen.screenId);
		assertTrue(GameView.soundEnabled);
		paint();
		// Key -4 then -6 chooses off and returns to the menu with the cursor still on entry 2.
		press(-4);
		press(-6);
		assertFalse(GameView.soundEnabled);
		assertEquals(1, canvas.mainScreen.screenId);
		assertEquals(2, cursor());
		// Reopening options and leaving with -7 changes nothing.
		press(-6);
		press(-7);
		assertEquals(1, canvas.mainScreen.screenId);
		assertFalse(GameView.soundEnabled);
	}

	@Test
	public void helpHasSixPagesThatWrap() throws Exception {
		toMenu();
		press(-4, 3);
		press(-6);
		assertEquals(2, canvas.mainScreen.screenId);
		assertEquals(0, cursor());
		// Page 0 steps back to 5 with wrap; seven -4 steps go from 5 to 0 and round once more to
		// 0, since 12 is a multiple of 6.
		press(-3);
		assertEquals(5, cursor());
		paint();
		press(-4, 7);
		assertEquals(0, cursor());
		// Key -7 returns to the menu on the help entry, 3.
		press(-7);
		assertEquals(1, canvas.mainScreen.screenId);
		assertEquals(3, cursor());
	}

	@Test
	public void aboutShowsLinesAndReturns() {
		toMenu();
		press(-4, 4);
		press(-6);
		assertEquals(4, canvas.mainScreen.screenId);
		assertEquals(0xb3d465, pixel(paint(), 34, 50));
		press(-6);
		assertEquals(1, canvas.mainScreen.screenId);
	}

	@Test
	public void pauseShowsMessageAndFirstKeyOnlyResumes() {
		stage(7);
		GameView.soundEnabled = true;
		canvas.mainScreen.playMusic(0, -1);
		// hideNotify sets paused and stops the playing player; the paused frame is black at the
		// corner, with non-black pixels in the band from y 160 to 179.
		canvas.hideNotify();
		assertTrue(canvas.paused);
		assertNotEquals(Player.STARTED, GameView.musicPlayers[0].getState());
		Image image = paint();
		assertEquals(0, pixel(image, 5, 5));
		boolean text = false;
		for (int x = 0; x < 240; x++) {
			for (int y = 160; y < 180; y++) {
				text |= pixel(image, x, y) != 0;
			}
		}
		assertTrue(text);
		// The first key only resumes and restarts the music, while the next key opens the menu as
		// any key on screen 7 does.
		press(-4);
		assertFalse(canvas.paused);
		assertEquals(7, canvas.mainScreen.screenId);
		assertEquals(Player.STARTED, GameView.musicPlayers[0].getState());
		press(-4);
		assertEquals(1, canvas.mainScreen.screenId);
	}

	@Test
	public void musicPlaysAndStopsAndFailureIsSilent() {
		GameView.soundEnabled = true;
		canvas.mainScreen.playMusic(0, -1);
		assertEquals(Player.STARTED, GameView.musicPlayers[0].getState());
		canvas.mainScreen.stopAllMusic();
		assertNotEquals(Player.STARTED, GameView.musicPlayers[0].getState());
		// No track 1 ships: the previous player is closed and nothing plays.
		canvas.mainScreen.playMusic(1, -1);
		assertEquals(-1, GameView.currentMusicSlot);
		assertNull(GameView.musicPlayers[0]);
	}
}
