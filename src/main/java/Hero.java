import javax.microedition.lcdui.Image;

// 角色
public class Hero extends Unit {
	public static int gold;

	public Image portrait;
	public short classIndex;
	public short weaponId, armorId, helmId, bootsId;
	public short baseWeaponId, baseArmorId, baseHelmId, baseBootsId;
	public short growthHp, growthMp, growthAttack, growthDefense, growthAgility;
	public byte weaponType, armorType, helmType, bootsType;
	public int totalExp, counter;
	public byte bonus;
	public boolean leader, locked, inParty, active;

	// Stores the four equipped ids and adds their bonuses.
	public void setEquipment(short weapon, short armor, short helm, short boots) {
		weaponId = weapon;
		armorId = armor;
		helmId = helm;
		bootsId = boots;
		short[] ids = { weapon, armor, helm, boots };
		for (int i = 0; i < ids.length; i++) {
			EquipmentData item = GameData.items[ids[i]];
			maxHp += item.hp;
			maxMp += item.mp;
			attack += item.attack;
			defense += item.defense;
			magic += item.magic;
			magicDefense += item.magicDefense;
			agility += item.agility;
			luck += item.luck;
			if (item.type == 7) {
				element = item.element;
			}
		}
		recalcStats();
	}

	// The skills learned so far: the rows whose learn level is at most the hero's level.
	public void recalcStats() {
		skillCount = 0;
		for (int i = 0; i < skills.length; i++) {
			if (skills[i][1] <= level) {
				skillCount++;
			}
		}
	}
}
