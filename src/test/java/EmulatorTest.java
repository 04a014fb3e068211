import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts GameAppBase in MicroEmulator's headless host; the game thread is stopped so a test drives
// keyPressed and tick itself.
public abstract class EmulatorTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameAppBase" });
		for (int i = 0; i < 250 && (GameView.state == null || GameView.state.gameThread == null); i++) {
			Thread.sleep(20);
		}
		canvas = GameView.state;
		canvas.stopGame();
		Thread.sleep(100);
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.tick();
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static Image paint() {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// The title (GameStage) at the given screen, entered as the stage enters it.
	static GameStage stage(int screen) {
		GameCanvas.currentScreen = canvas.mainScreen;
		canvas.mainScreen.changeMode(canvas.mainScreen.screenId, (byte) screen);
		return canvas.mainScreen;
	}

	// The main menu with entry 0 selected, reached through the sound prompt and the title.
	static void toMenu() {
		stage(6);
		press(-6);
		press(-6);
	}

	static int cursor() throws Exception {
		Field field = GameStage.class.getDeclaredField("cursor");
		field.setAccessible(true);
		return field.getByte(canvas.mainScreen);
	}

	// A new game from the main menu: the hub of Game.
	static Game newGame() {
		toMenu();
		press(-6);
		return canvas.game;
	}
}
