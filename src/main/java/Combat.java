// 战斗计算
public class Combat {

	public static int calcSkillPower(Unit caster, SkillData skill, int level) {
		// Power grows linearly with level, plus caster magic: power 10, level 3 and magic 4 give
		// 34.
		return skill.power * level + caster.magic;
	}
}
