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

	static int paint() {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
		return pixel[0];
	}
}
