// GameCanvas creates it; nothing else uses it.
public class ItemManager {
}
