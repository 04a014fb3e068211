// 地图
public class GameMap {
	public short id;
	/**
	 * Holds the tile column count and sprites that World.loadMap reads.
	 */
	public MapLayer layer;
}
