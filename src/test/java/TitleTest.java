import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends EmulatorTest {

	@Test
	public void startShowsLogoThenSoundPrompt() {
		assertSame(canvas.mainScreen, GameCanvas.currentScreen);
		assertEquals(0, canvas.mainScreen.screenId);
		assertEquals(28, GameData.items.length);
		assertEquals(57, GameData.skills.length);
		paint();
		// The game thread may have ticked before the test stopped it.
		canvas.mainScreen.menuOffset = 0;
		for (int i = 0; i < 50; i++) {
			canvas.tick();
		}
		assertEquals(0, canvas.mainScreen.screenId);
		canvas.tick();
		assertEquals(6, canvas.mainScreen.screenId);
		paint();
	}
}
