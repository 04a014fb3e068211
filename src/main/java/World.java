/*
 * Reads map file /map/<id>.bin into a new GameMap: layer width, then sprite positions. It then
 * makes that map Game.currentMap.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 世界
public class World {
	public Scene[] scenes;
	public int endingIndex;

	// 加载地图: columns, sprite count, then x and y of each sprite
	public void loadMap(short mapId) {
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/map/" + mapId + ".bin"));
		GameMap map = new GameMap();
		map.id = mapId;
		map.layer = new MapLayer();
		try {
			map.layer.columns = inputStream.readShort();
			map.layer.sprites = new Unit[inputStream.readByte()];
			for (int i = 0; i < map.layer.sprites.length; i++) {
				Unit sprite = new Unit();
				sprite.x = inputStream.readShort();
				sprite.y = inputStream.readShort();
				// Pixels to a 16-pixel tile: x 48 and y 80 on 20 columns give 3 + 5 * 20 = 103.
				sprite.tileIndex = (short)(sprite.x / 16 + sprite.y / 16 * map.layer.columns);
				map.layer.sprites[i] = sprite;
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Assigned even after a read error, keeping whatever was read before it.
		Game.currentMap = map;
	}
}
