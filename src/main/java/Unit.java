// 单位
public class Unit {
	public static byte chapter;

	public byte unitType, level, element, skillCount, facing;
	public short faceIndex, nameIndex, tileIndex, mp, maxMp, attack, defense, magic, magicDefense, agility, luck;
	public int hp, maxHp, exp, nextExp, x, y;
	public short[][] skills;
	public boolean shielded;

	// Puts the unit on a 16-pixel tile of the current map's layer.
	public void placeAt(short tileIndex, byte facing) {
		this.tileIndex = tileIndex;
		this.facing = facing;
		x = tileIndex % Game.currentMap.layer.columns * 16;
		y = tileIndex / Game.currentMap.layer.columns * 16;
	}
}
