/*
 * Checks that left then select, from the main menu's first entry, quits: the quit flag is set, the
 * game thread is gone and the MIDlet context is released.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends EmulatorTest {

	@Test
	public void exitEntryDestroysMidlet() {
		assertNotNull(MIDletBridge.getMIDletContext(canvas.app));
		toMenu();
		press(-3);
		press(-6);
		assertTrue(canvas.quitRequested);
		assertNull(canvas.gameThread);
		assertNull(MIDletBridge.getMIDletContext(canvas.app));
	}
}
