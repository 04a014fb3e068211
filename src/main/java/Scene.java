// 剧情场景
public class Scene {
	public byte kind;
}
