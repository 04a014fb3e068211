/*
 * MIDlet entry: startApp builds the GameCanvas only once, so starting again after pauseApp shows
 * the same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口
public class GameAppBase extends MIDlet {

	GameCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
