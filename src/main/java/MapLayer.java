// 地图层
public class MapLayer {
	/**
	 * Tiles per row: tile index is row times columns plus column.
	 */
	public int columns;
	public Unit[] sprites;
}
