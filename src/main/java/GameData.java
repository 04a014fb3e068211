import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 游戏数据
public class GameData {
	public static EquipmentData[] items;
	public static SkillData[] skills;

	// 游戏暂停，按任意键继续
	public static String[] messages = { "\u6e38\u620f\u6682\u505c\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed" };

	// Tracks in /sound.
	public static final int musicCount = 1;

	// 字体与排版
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	public static byte lineHeight = (byte)(fontHeight + 2);
	public static int lineOffset = (lineHeight - fontHeight) / 2;
	public static int charWidth = font.charWidth('\u4e00');
	public static byte rowHeight = 17;
	public static int rowTextOffset = (rowHeight - fontHeight) / 2;
	public static int dialogX = 10;
	public static int dialogY = 320 - (2 * lineHeight + 22) + 8;
	public static int charsPerLine = (240 - 2 * dialogX) / charWidth;

	// Class values at level 1: hp, mp, attack, defense, magic, magicDefense, agility, luck.
	public static short[][] baseStats = {
		{ 120, 30, 12, 8, 4, 4, 6, 5 },
		{ 140, 20, 14, 10, 2, 3, 5, 4 },
		{ 90, 60, 6, 5, 12, 9, 7, 6 }
	};

	// Portraits of the speakers that have one: the three heroes.
	public static Image[] portraits = new Image[3];
}
