/*
 * Drives the game: the constructor loads equipment, skill and text tables from resources into
 * shared static arrays and sets up the first screen, and a thread started from showNotify calls
 * tick about every 40 ms. Each tick hands at most one recorded key to the current screen, runs its
 * logic and repaints synchronously. Key events arrive on the UI thread and only set fields that
 * tick reads later. Setting quitRequested makes the next tick stop the thread and end the
 * application.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	/********************************************************************
	 * 属性
	 */
	
	GameAppBase app;
	
	final boolean running = false;
	/**
	 * Set by the menu's quit entry and checked at the end of each tick.
	 */
	boolean quitRequested = false;
	
	// 游戏暂停用
	boolean paused = false;
	
	// 当前画面
	public static GameView currentScreen = null;
	
	/**
	 * run keeps looping only while this still refers to its own thread, so stopGame ends the loop
	 * by clearing it.
	 */
	Thread gameThread = null;

	// 计时
	private long pauseStartTime = 0;
	private long elapsedTime = 0;
	/**
	 * Counts ticks; GameStage derives its scrolling, blinking and bobbing positions from it.
	 */
	public int frameCount = 0;
	
	Game game = null;
	ItemManager items = null;
	World world = null;
	BattleEngine battle = null;
	
	// 游戏
	GameStage mainScreen = null;
	
	// 状态切换
	Navigator navigator = null;
	
	private static Random random = new Random();

	// 是否可用
	private boolean visible;
	
	// 键盘响应
	int pendingKey;
	/**
	 * Both hold raw key codes, with 0 meaning none; a second event of the same kind before the
	 * next tick overwrites the first.
	 */
	int releasedKey;
	
	/********************************************************************
	 * 初始化
	 */
	protected GameCanvas(GameAppBase app) {
		setFullScreenMode(true);
		this.app = app; 
		mainScreen = new GameStage();
		navigator = new Navigator();
		game = new Game();
		items = new ItemManager();
		world = new World();
		battle = new BattleEngine();
		// Skills must load before any new game, because hero setup reads skill gem costs.
		loadEquipment();
		loadSkills();
		
		// The image arrays and text tables must exist before the first screen is set up below,
		// since screen 0 loads into logoImages and uiImages.
		GameView.uiImages = new Image[24];
		GameView.menuBarImages = new Image[1];
		GameView.iconImages = new Image[8];
		GameView.buttonImages = new Image[8];
		GameView.logoImages = new Image[1];
		GameView.bannerImages = new Image[2];
		GameView.textTable = new String[13][]; // 文本数据
		loadTextTables();
		
		mainScreen.setCanvas(this);
		mainScreen.changeMode((byte)0x80, (byte) 0);
		currentScreen = mainScreen;
	}
	
	/**
	 * Gives a value in min..max inclusive: a non-negative random int modulo max - min + 1, plus
	 * min. For min 2 and max 5 the remainders 0..3 map to 2..5.
	 */
	public static int randomRange(int min, int max) {
		int randomNumber = random.nextInt();
		if (randomNumber < 0)
			randomNumber = -randomNumber;

		return (randomNumber % ((max + (1 - min)))) + min;
	}
	
	// 得到一个顺序
	public static int[] shuffledIndices(int length) {
		// Returns the values 1..length, not 0-based, and only the first length / 2 positions are
		// each swapped with a random position. Length 4 swaps positions 0 and 1 with picks from
		// 0..3, and length 0 gives an empty array.
		int[] arrIndices = new int[length];
		
		for (int i = 0; i < arrIndices.length; i++) {
			arrIndices[i] = i + 1;
		}
		
		for (int i = 0; i < arrIndices.length / 2; i++) {
			int temp = arrIndices[i];
			// 互换位置
			int ii = GameCanvas.randomRange(0, arrIndices.length - 1);
			arrIndices[i] = arrIndices[ii];
			arrIndices[ii] = temp;
		}
		
		return arrIndices;
	}
	
	// 加载装备数据
	private void loadEquipment() {
		// Header: a short count and a skipped short. Each 23-byte record is a skipped short, three
		// bytes and nine shorts, and its id is its position in the file. An IOException is printed
		// and leaves later entries null.
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
		try {
			short count = inputStream.readShort();
			inputStream.readShort();
			GameData.items = new EquipmentData[count];
			
			for (int i = 0; i < count; i++) {
				GameData.items[i] = new EquipmentData();
				
				GameData.items[i].id = (short)i;
				inputStream.readShort();
				GameData.items[i].type = inputStream.readByte();
				GameData.items[i].element = inputStream.readByte();
				GameData.items[i].iconIndex = inputStream.readByte();
				GameData.items[i].price = inputStream.readShort();
				GameData.items[i].attack = inputStream.readShort();
				GameData.items[i].defense = inputStream.readShort();
				GameData.items[i].magic = inputStream.readShort();
				GameData.items[i].agility = inputStream.readShort();
				GameData.items[i].luck = inputStream.readShort();
				GameData.items[i].hp = inputStream.readShort();
				GameData.items[i].mp = inputStream.readShort();
				GameData.items[i].magicDefense = inputStream.readShort();
			}
			
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 加载技能数据
	private void loadSkills() {
		// The second short is the record length. Each record is read whole into one reused buffer,
		// so bytes past the 22 that parseSkill reads are skipped, and a shorter record throws into
		// the catch below.
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin")); 
		
		try {
			short count = inputStream.readShort();
			GameData.skills = new SkillData[count];
			byte[] record = new byte[inputStream.readShort()];
			
			for (int i = 0; i < count; i++) {
				inputStream.readFully(record);
				GameData.skills[i] = new SkillData();
				GameData.skills[i].id = (short)i;
				parseSkill(record, GameData.skills[i]);
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseSkill(byte[] buffer, SkillData skill) throws IOException {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buffer);
		DataInputStream inputStream = new DataInputStream(byteInputStream);
		inputStream.readShort(); // id
		skill.kind = skill.iconIndex = inputStream.readByte();
		skill.target = inputStream.readByte();
		skill.requiredGem = inputStream.readByte();
		skill.mpCost = inputStream.readShort();
		skill.power = inputStream.readShort();
		skill.hits = inputStream.readByte();
		skill.range = inputStream.readShort();
		skill.priority = inputStream.readByte();
		skill.cooldown = inputStream.readByte();
		skill.accuracy = inputStream.readShort();
		skill.gemCost = inputStream.readByte();
		skill.level = inputStream.readByte();
		skill.count = inputStream.readByte();
		skill.effects = new byte[3];
		for (int i = 0; i < skill.effects.length; i++) {
			skill.effects[i] = inputStream.readByte();
		}
		inputStream.close();
		byteInputStream.close();
	}
	
	// 加载文本
	private void loadTextTables() {
		GameView.textTable[0] = readTextTable("/bin/generalName");
		GameView.textTable[1] = readTextTable("/bin/monsterName");
		GameView.textTable[2] = readTextTable("/bin/skillName");
		GameView.textTable[3] = readTextTable("/bin/skillDiscription");
		GameView.textTable[4] = readTextTable("/bin/equipmentName");
		GameView.textTable[5] = readTextTable("/bin/equipmentDiscription");
		GameView.textTable[6] = readTextTable("/bin/tip");
		GameView.textTable[7] = readTextTable("/bin/systemMenu");
		GameView.textTable[8] = readTextTable("/bin/music");
		GameView.textTable[9] = readTextTable("/bin/about");
		GameView.textTable[10] = readTextTable("/bin/help");
		GameView.textTable[11] = readTextTable("/bin/over");
		GameView.textTable[12] = readTextTable("/bin/task");
	}
	
	private String[] readTextTable(String fileName) {
		DataInputStream inputStream = null;
		inputStream = new DataInputStream(getClass().getResourceAsStream(fileName));
		byte[] dataBuffer;
		String[] table = null;
		ByteArrayInputStream byteInputStream;
		DataInputStream tempInputStream;
		
		try {
			short headerBufferLength = inputStream.readShort();
			int dataBufferLength = inputStream.readInt();
			dataBuffer = new byte[dataBufferLength];
			// After the short and the int (6 bytes) it skips headerLength - 4 more, so the data
			// starts at byte headerLength + 2; a header length of 10 puts it at byte 12.
			inputStream.skipBytes(headerBufferLength - 4);
			inputStream.readFully(dataBuffer, 0, dataBufferLength);
			inputStream.close();
			
			byteInputStream = new ByteArrayInputStream(dataBuffer);
			tempInputStream = new DataInputStream(byteInputStream);
			tempInputStream.readByte();
			tempInputStream.readByte();
			tempInputStream.readByte();
			// The fourth data byte, read signed, gives the string count, so at most 127; each
			// string is one readUTF record.
			table = new String[tempInputStream.readByte()];
			
			for (int i = 0; i < table.length; i++) {
				table[i] = tempInputStream.readUTF();
			}
			
			tempInputStream.close();
		} catch (Exception e) {
		}
		finally {
			byteInputStream = null;
			tempInputStream = null;
		}
		
		// Exceptions are swallowed: this is null if the count was never read, otherwise any unread
		// entries stay null.
		return table;
	}

	/********************************************************************
	 * 线程循环
	 */
	
	protected void showNotify() {
		visible = true;
		
		elapsedTime = (System.currentTimeMillis() - pauseStartTime);
		if (gameThread == null)
			startGame();
	}
	
	protected void hideNotify() {
		paused = true;
		visible = false;
		
		currentScreen.stopAllMusic();
	}

	public void startGame() {
		elapsedTime = (System.currentTimeMillis() - pauseStartTime);
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void stopGame() {
		pauseStartTime = (System.currentTimeMillis() - elapsedTime);
		gameThread = null;
	}

	// 逻辑刷新
	public void tick() {
		if (currentScreen == null) {
			return;

		} else {
			// 尝试放入键盘响应状态
			dispatchKey();
			
			// Set before onTick so the screen can clear it to skip this tick's repaint.
			GameView.redrawNeeded = true;
			
			// 逻辑刷新
			currentScreen.onTick();
			
			// 重绘所有东西
			if (GameView.redrawNeeded) {
				repaint();

				// serviceRepaints blocks until paint has run, so drawing ends before the next tick
				// changes state.
				serviceRepaints();
			}

			// 退出游戏
			if (quitRequested) {
				stopGame();
				app.notifyDestroyed();
			}
			
			frameCount ++;
			// Wraps from 10000 to 0, so frame-based animations jump once per wrap.
			if (frameCount > 10000) {
				frameCount = 0;
			}
		}

	}

	protected void keyPressed(int keyCode) {
		// When paused, a press only resumes play and restarts the saved music slot if sound is on;
		// the key itself is not queued.
		if (paused) {
			if(GameView.soundEnabled) {
				currentScreen.playMusic(GameView.currentMusicSlot, -1);
			}
			paused = false;
		} 
		else {
			pendingKey = keyCode;
		}
	}

	protected void keyReleased(int keyCode) {
		releasedKey = keyCode;
	}
	
	// 键盘响应
	private void dispatchKey() {
		// One key per tick: a press takes precedence and a release waits for a tick with no press.
		// Each key is cleared before its screen runs, so a key that arrives meanwhile waits.
		int key = pendingKey;
		if (key != 0) {
			GameView.anyKeyPressed = true;
			
			pendingKey = 0;
			
			currentScreen.onKeyPressed(mapKey(key));
			
		} else if (releasedKey != 0) {
			key = releasedKey;
			releasedKey = 0;
			
			currentScreen.onKeyReleased(mapKey(key));
		}
	}
	
	// 数字键映射为对应的方向键和确认键
	private int mapKey(int n) {
		// Keypad 5 becomes -6, 6 becomes -4, 4 becomes -3, 8 becomes -2 and 2 becomes -1, and -5
		// also becomes -6; -7, 3 and any other code pass through unchanged.
		switch (n) {
		// 硬键
		case -7:
			return -7;
			
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			return -6;
			
		case -4:
		case Canvas.KEY_NUM6:
			return -4;
			
		case -3:
		case Canvas.KEY_NUM4:
			return -3;
			
		case -2:
		case Canvas.KEY_NUM8:
			return -2;

		case -1:
		case Canvas.KEY_NUM2:
			return -1;
			
		case Canvas.KEY_NUM3:
			return Canvas.KEY_NUM3;
		}
		
		return n;
	}
	
	// 渲染
	protected void paint(Graphics g) {
		// Drawing helpers read GameView.graphics, so it holds a valid context only during this
		// call.
		GameView.graphics = g;
		
		if (paused) {
			// The notice assumes a 240 x 320 screen and centres GameData.messages[0] horizontally.
			g.setClip(0, 0, 240, 320);
			g.setColor(0x00000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0x00ffffff);
			g.drawString(GameData.messages[0], 240 / 2, 320 / 2, Graphics.TOP | Graphics.HCENTER);	
		} else {
			currentScreen.onPaint();
		}
		
		GameView.graphics = null;
	}
	
	// 循环
	public void run() {
		Thread me = Thread.currentThread();
		try {
			// Each visible pass counts playTime and aims at 40 ms per frame: a 15 ms tick sleeps
			// 25 ms, and one of 40 ms or more still sleeps 10 ms.
			while (me == gameThread) {
				
				if(visible) {
					GameView.playTime++;
					long t = System.currentTimeMillis();
					tick();
					t = System.currentTimeMillis() - t;
					if(t < 40){
						Thread.sleep(40 - t);
					}
					else {
						Thread.sleep(10);
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}
	
}
