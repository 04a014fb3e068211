// 背包格
public class ItemSlot {
	public short itemId;
	/**
	 * A byte, so one stack holds at most 127.
	 */
	public byte count;
}
