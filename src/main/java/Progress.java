// 进度标记
public class Progress {
	/**
	 * All three arrays are written into a save slot and restored on load.
	 */
	public static boolean[] eventFlags = new boolean[16];
	public static boolean[] chestFlags = new boolean[16];
	public static short[][] variables = new short[4][4];
}
