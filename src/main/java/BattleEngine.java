// 战斗
public class BattleEngine {
	public Unit[] partyUnits;
	/**
	 * Static, so one drop list is shared by every engine instance.
	 */
	public static EquipmentData[] dropItems;
}
