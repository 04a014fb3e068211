// 状态切换
public class Navigator {

	public void navigate(GameView from, GameView to, byte screenId) {
		// Frees the old view's images before the new view takes over.
		from.refresh();
		GameCanvas.currentScreen = to;
		to.changeMode(to.screenId, screenId);
	}
}
