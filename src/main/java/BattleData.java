/*
 * Static results of a battle: the enemy portrait plus the experience and gold earned.
 */
import javax.microedition.lcdui.Image;

// 战斗结果
public class BattleData {
	public static Image enemyPortrait;
	public static int expReward, goldReward;
}
