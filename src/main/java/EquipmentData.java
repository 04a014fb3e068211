// 装备数据
public class EquipmentData {
	/**
	 * Stat bonuses that Hero.setEquipment adds to the wearer's stats.
	 */
	public short id, price, hp, mp, attack, defense, magic, magicDefense, agility, luck;
	/**
	 * An item of type 7 also sets the wearer's element.
	 */
	public byte type, element, iconIndex, count;
}
