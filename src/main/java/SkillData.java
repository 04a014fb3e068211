// 技能数据
public class SkillData {
	public short id, mpCost, power, range, accuracy;
	/**
	 * gemCost is copied into column 3 of a hero's skill row.
	 */
	public byte kind, iconIndex, target, requiredGem, hits, priority, cooldown, gemCost, level, count;
	public byte[] effects;
}
