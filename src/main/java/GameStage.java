/*
 * Runs the front-end screens chosen by screenId: the logo (0) moves after 50 ticks to the sound
 * prompt (6), then to the blinking title (7), where any key opens the main menu (1). The menu
 * branches to help (2), continue (3), about (4) and options (5), starts a new game or quits.
 * GameCanvas feeds it mapped keys, ticks and paints. Screen changes load images into the shared
 * GameView arrays and free ones no longer needed, and a new or loaded game passes control to the
 * canvas's game through its navigator.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// 游戏
public class GameStage extends GameView {

	/**
	 * One selection serves every screen: 0..5 on the menu and help pages, 0..1 for the sound
	 * choices. A screen returning to the menu sets it to its own entry, so options sets 2.
	 */
	private byte cursor;							// 菜单坐标
	
	/**
	 * Shared by screens 1, 6 and 7; loaded once and freed by refresh.
	 */
	public static Image background;
	
	public GameStage() {
		mode = 1;
	}
	
	public void onKeyPressed(int n) {
		// Screen 0, the logo, ignores keys.
		switch (screenId) {
		case 1:
			handleMenuKey(n);
			break;
		case 2:
			handleHelpKey(n);
			break;
		case 3:
			handleContinueKey(n);
			break;
		case 4:
			handleAboutKey(n);
			break;
		case 5:
			handleOptionsKey(n);
			break;		
		case 6:
			handleSoundPromptKey(n);
			break;
		case 7:
			handleTitleKey(n);
			break;
		}
	}
	
	// 绘制当前画面
	public void onPaint() {
		switch (screenId) {
		case 0:
			drawLogo((240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2);
			break;
		case 1:
			renderMenu();
			break;
		case 2:
			renderHelpPanel(32, 36);
			break;
		case 3:
			renderContinue();
			break;
		case 4:
			renderAboutPanel(32, 36);
			break;
		case 5:
			renderOptions();
			break;
		case 6:
			renderSoundPrompt();
			break;
		case 7:
			renderTitle();
			break;
		}
	}

	public void onTick() {
		switch (screenId) {
		case 0:
			// At the canvas's 40 ms pace, 50 ticks is about two seconds; cursor is reset because
			// screen 6 uses it as its choice.
			if(++tickCount > 50) {
				tickCount = 0;
				cursor = 0;
				state.navigator.navigate(this, state.mainScreen, (byte) 6);
			}
			break;
		}
	}

	public void onKeyReleased(int n) {
	}

	// 设置画布
	public void setCanvas(GameCanvas state) {
		this.state = state;
	}
	
	// 清理不必要内存
	public void refresh() {
		// Frees the image sets that loadStageResources loads for screens 1, 6, 7 and 3.
		background = null;
		
		clearImages(iconImages, new int[]{0, 2, 3, 4, 5, 6, 7});
		clearImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22});
	}
	
	// 加载数据
	public void setMode(byte fromScreen, byte toScreen) {
		// Screens 1 and 7 first drop the images of the screen being left, then the new screen's
		// images load.
		switch (toScreen) {
		case 1:
		case 7:
			clearStageResources(fromScreen);
			break;
		}
		
		loadStageResources(toScreen);
	}
	
	// 清理不需要的数据
	public void clearStageResources(byte fromScreen) {
		switch (fromScreen) {
		case 3:
			clearImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22});
			break;
		// The logo stays loaded from screen 0 through the sound prompt and is dropped only when
		// leaving screen 6.
		case 6:
			clearImages(logoImages, new int[]{0});
			break;
		}
	}
	
	// 加载必要数据
	public void loadStageResources(byte screenId) {
		switch (screenId) {
		case 0:
			// uiImages[8], loaded here, holds the corner pieces of the about panel.
			loadImages(logoImages, new int[]{0}, "logo");
			loadImages(uiImages, new int[]{3, 8}, "normalUI");
			
			if(cursorImage == null) {
				cursorImage = loadImage("/worldUI/1.png");
			}
			break;
		case 3:
			loadImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22}, "normalUI");
			break;
		case 1:
		case 6:
		case 7:
			loadImages(iconImages, new int[]{0, 2, 3, 4, 5, 6, 7}, "menuUI");
			if(background == null) {
				background = loadImage("/menuUI/background.png");
			}
			break;
		}
	}

	private void handleMenuKey(int n) {
		switch (n) {
		case -6:
		case -5:
			// Entries: 0 new game, 1 continue, 2 options, 3 help, 4 about, 5 quit.
			switch (cursor) {
			case 0:
				loadGeneralData();
				
				playTime = 0;
				state.game.isNewGame = true;
				state.game.addItem((short)22);
				
				state.navigator.navigate(this, state.game, (byte) 0);
				break;
			case 1:
				// Slot summaries are read first so the continue screen can draw them and check
				// slot levels.
				loadSlotInfo();
				selectedSlot = 0;
				changeMode(screenId, (byte) 3);
				break;
			case 2:
				cursor = 0;
				changeMode(screenId, (byte) 5);
				break;
			case 3:
				cursor = 0;
				changeMode(screenId, (byte) 2);
				break;
			case 4:
				changeMode(screenId, (byte) 4);
				break;
			case 5:
				// The canvas acts on this after the current tick's repaint.
				state.quitRequested = true;
				break;
			}
			break;
		case -4:
			// The six entries wrap both ways: 5 steps to 0, and 0 steps back to 5.
			if(++cursor >= 6) {
				cursor = 0;
			}
			break;
		case -3:
			if(--cursor < 0) {
				cursor = 5;
			}
			break;
		}
	}
	
	private void handleContinueKey(int n) {
		switch (n) {
		case -7:
			cursor = 1;
			changeMode(screenId, (byte) 1);
			break;
		case -6:
		case -5:
			// Only a slot whose level is above -1 loads; confirming any other slot does nothing.
			if(saveSlotLevels[selectedSlot] > -1) {
				cursor = 0;
				loadGame(selectedSlot);
				// 恢复游戏位置
				state.navigator.navigate(this, state.game, (byte) 0);
			}
			break;
		case -2:
			if(++selectedSlot > 2) {
				selectedSlot = 0;
			}
			break;
		case -1:
			if(--selectedSlot < 0) {
				selectedSlot = 2;
			}
			break;
		}
	}
	
	private void handleOptionsKey(int n) {
		switch (n) {
		case -7:
			cursor = 2;
			changeMode(screenId, (byte) 1);
			break;
		case -6:
		case -5:
			// Choice 0 turns sound on, starting music 0 only if it was off; choice 1 turns it off.
			// Either way the menu returns with options highlighted.
			if(cursor == 0) {
				if(!GameView.soundEnabled) {
					GameView.soundEnabled = true;
					playMusic(0, -1);
				}
			}
			else {
				GameView.soundEnabled = false;
				stopAllMusic();
			}
			cursor = 2;
			changeMode(screenId, (byte) 1);
			break;
		case -4:
		case -3:
			cursor ++;
			cursor %= 2;
			break;
		}
	}
	
	private void handleHelpKey(int n) {
		switch (n) {
		case -7:
		case -6:
		case -5:
			cursor = 3;
			changeMode(screenId, (byte) 1);
			break;
		case -4:
			// (cursor + 5) % 6 steps back without going negative, so page 0 goes to page 5.
			cursor = (byte)(++cursor % 6);
			break;
		case -3:
			cursor = (byte)((cursor + 5) % 6);
			break;
		}
	}
	
	private void handleAboutKey(int n) {
		switch (n) {
		case -7:
		case -6:
		case -5:
			// cursor is left at 4, so the menu still highlights about.
			changeMode(screenId, (byte) 1);
			break;
		}
	}
	
	private void handleSoundPromptKey(int n) {
		switch (n) {
		case -6:
		case -5:
			// Handles sound the same way as options, but the title screen follows with cursor back
			// at 0.
			if(cursor == 0) {
				if(!soundEnabled) {
					soundEnabled = true;
					playMusic(0, -1);
				}
			}
			else {
				soundEnabled = false;
				stopAllMusic();
			}
			cursor = 0;
			changeMode(screenId, (byte) 7);
			break;
		case -4:
		case -3:
			cursor ++;
			cursor %= 2;
			break;
		}
	}
	
	private void handleTitleKey(int n) {
		changeMode(screenId, (byte) 1);
	}

	/********************************************************************
	 * 渲染函数
	 */

	private void drawLogo(int x, int y) {
		fillRectColor(0x00ffffff, 0, 0, 240, 320, 0);
		drawImageClipped(logoImages[0],
				x,
				y,
				logoImages[0].getWidth(), 
				logoImages[0].getHeight(), 
				0, 
				0);
	}
	
	private void drawMenuEntry(int x, int y) {
		// The image is a column of 17-pixel rows, so entry 3 draws from source y 51.
		drawImageClipped(iconImages[4], 
				x, 
				y,
				96,
				17, 
				0,
				cursor * 17);
	}
	
	private void drawSoundChoice(int x, int y) {
		drawImageClipped(iconImages[3],
				x,
				y, 
				94,
				17, 
				0,
				cursor * 17);
	}
	
	public void drawArrow(int x, int y, int flip) {
		// The sheet holds two 10 x 11 frames side by side; flip 0 takes the left one and any other
		// value the right one.
		if(flip == 0) {
			drawImageClipped(iconImages[0],
					x,
					y, 
					10,
					11,
					0, 
					0);
		}
		else {
			drawImageClipped(iconImages[0],
					x,
					y, 
					10,
					11,
					10, 
					0);
		}
	}
	
	private void drawBackdrop() {
		drawImageClipped(background, 
				0,
				0, 
				background.getWidth(),
				background.getHeight(), 
				0,
				0);
		
		// iconImages[5] scrolls left at half the frame rate and iconImages[6] at full rate. Each
		// is drawn twice, 240 pixels apart, so one copy enters as the other leaves; at frameCount
		// 100 the slow layer sits at x -50 and 190.
		drawImageClipped(iconImages[5], 
				-(state.frameCount / 2) % 240,
				273, 
				229,
				47, 
				0,
				0);
		
		drawImageClipped(iconImages[5],
				240 - (state.frameCount / 2) % 240,
				273, 
				229,
				47, 
				0,
				0);
		
		drawImageClipped(iconImages[6], 
				-state.frameCount % 240,
				273, 
				229,
				47, 
				0,
				0);
		
		drawImageClipped(iconImages[6],
				240 - state.frameCount % 240,
				273, 
				229,
				47, 
				0,
				0);
		
		// Three 48 x 27 sprites cross leftward from x 240 every 336 frames, the rear two 30 pixels
		// to either side. Each steps through four 48-pixel frames, changing every 4 ticks, one
		// frame ahead of the sprite before it.
		drawImageClipped(iconImages[7], 
				240 - state.frameCount % 336,
				160, 
				48,
				27, 
				(state.frameCount / 4) % 4 * 48,
				0);
		
		drawImageClipped(iconImages[7], 
				240 - state.frameCount % 336 - 30,
				180, 
				48,
				27, 
				(state.frameCount / 4 + 1) % 4 * 48,
				0);
		
		drawImageClipped(iconImages[7], 
				240 - state.frameCount % 336 + 30,
				180, 
				48,
				27, 
				(state.frameCount / 4 + 2) % 4 * 48,
				0);
	}
	
	private void drawTitle(int x, int y) {
		drawImageClipped(iconImages[2],
				x,
				y, 
				120,
				17, 
				0,
				0);
	}
	
	private void renderTitle() {
		drawBackdrop();
		
		// True for remainders 0..12, so the title shows for 13 of every 25 frames.
		if(state.frameCount % 25 / 13 == 0) {
			drawTitle(60, 227);
		}
	}

	private void renderMenu() {
		drawBackdrop();
		drawMenuEntry(72, 227);
		
		// The offset changes every three frames; the left arrow adds it and the right one
		// subtracts it, so the two bob in mirror image.
		drawArrow(51 + bobOffsets[state.frameCount / 3 % 4],
				230, 
				0);
		
		drawArrow(180 - bobOffsets[state.frameCount / 3 % 4],
				230, 
				1);	
	}
	
	private void renderContinue() {
		drawBackdrop();
		drawSaveSlots(32, 36);
	}
	
	private void renderOptions() {
		drawBackdrop();
		drawSoundChoice(73, 227);
		
		drawArrow(51 + bobOffsets[state.frameCount / 3 % 4],
				230, 
				0);
		
		drawArrow(180 - bobOffsets[state.frameCount / 3 % 4],
				230, 
				1);
		
	}
	
	private void renderSoundPrompt() {
		fillRectColor(0, 0, 0, 240, 320, 0);
		drawSoundChoice(73, 151);
		
		drawArrow(51 + bobOffsets[state.frameCount / 3 % 4],
				155, 
				0);
		
		drawArrow(180 - bobOffsets[state.frameCount / 3 % 4],
				155, 
				1);
	}
	
	private void renderHelpPanel(int x, int y) {
		drawBackdrop();
		drawPanel(x, y);
		
		// textTable[10] holds five strings per page: the title at cursor * 5, then four body
		// strings that are joined and wrapped into 156 x 124. Page 2 uses entries 10 to 14, so six
		// pages need 30 entries.
		drawText(textTable[10][cursor * 5], 0x00fff100, GameData.font, x + 88, y + 12 + 13 - GameData.fontHeight / 2, 1, 2, 0);
		drawArrow(x + 88 - 79 + 10 + bobOffsets[state.frameCount / 3 % 4], 
				y + 21,
				0);
		
		drawArrow(x + 88 + 60 - bobOffsets[state.frameCount / 3 % 4],
				y + 21,
				1);
		
		String msg = "";
		for (int i = 1; i < 5; i++) {
			msg += textTable[10][cursor * 5 + i];
		}
		
		drawWrappedText(msg, 0, 0, x + 10, y + 40, 156, 124);
	}
	
	private void renderAboutPanel(int x, int y) {
		drawBackdrop();
		
		// Nested fills build the frame and darker bands, with the uiImages[8] corners laid over
		// them; these use fixed coordinates, and only the text follows x and y.
		fillRectColor(0x00000000, 
				22, 
				36,
				196,
				204,
				0);
		
		fillRectColor(0x00fff100, 
				23, 
				37,
				194,
				202,
				0);
		
		fillRectColor(0x00345600, 
				24, 
				38,
				192,
				200,
				0);
		
		fillRectColor(0x000d1c00, 
				25, 
				39,
				190,
				198,
				0);
		
		fillRectColor(0x00192e00, 
				25, 
				43,
				190,
				190,
				0);
		
		fillRectColor(0x00294500, 
				25, 
				47,
				190,
				182,
				0);
		
		fillRectColor(0x00345600, 
				25, 
				51,
				190,
				174,
				0);
		
		drawImageClipped(uiImages[8], 
				22,
				36, 
				18,
				19, 
				0,
				0);
		
		drawImageClipped(uiImages[8], 
				200,
				36, 
				18,
				19, 
				18,
				0);
		
		drawImageClipped(uiImages[8], 
				22,
				221, 
				18,
				19, 
				0,
				19);
		
		drawImageClipped(uiImages[8], 
				200,
				221, 
				18,
				19, 
				18,
				19);
		
		fillRectColor(0x00b3d465, 
				32, 
				48,
				176,
				180,
				0);
		
		// Lines are centred in 110 pixels: five lines of height 16 leave (110 - 80) / 2 = 15
		// pixels above.
		for (int i = 0; i < textTable[9].length; i++) {
			drawText(textTable[9][i], 
					0, 
					GameData.font,
					x + 88,
					y + 43 + (110 - textTable[9].length * GameData.lineHeight) / 2 + GameData.lineOffset + i * GameData.lineHeight, 
					1,
					0, 
					0);
		}
	}
	
	/***************************************************************** 
	 * 游戏数据加载
	 */
	
	// 加载游戏基本数据
	private void loadGeneralData() {		
		// init
		for (int i = 0; i < heroes.length; i++) {
			// Heroes are created fresh first, so slots past the file's count stay unread.
			heroes[i] = new Hero();
		}
		
		// read
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
		try {
			// Header: the count and a skipped short; each record opens with another skipped short.
			// The count must not exceed heroes.length.
			short count = inputStream.readShort();	// general
			inputStream.readShort();
			
			for (int i = 0; i < count; i++) {
				inputStream.readShort();
				
				heroes[i].classIndex = heroes[i].nameIndex = heroes[i].faceIndex = (short)i;
				heroes[i].growthHp = inputStream.readShort();
				heroes[i].growthMp = inputStream.readShort();
				heroes[i].growthAttack = inputStream.readShort();
				heroes[i].growthDefense = inputStream.readShort();
				heroes[i].growthAgility = inputStream.readShort();
				heroes[i].level = inputStream.readByte();
				heroes[i].exp = heroes[i].totalExp = inputStream.readInt();
				heroes[i].maxHp = heroes[i].hp = inputStream.readShort();
				heroes[i].mp = inputStream.readShort();
				heroes[i].maxMp = inputStream.readShort();
				heroes[i].attack = inputStream.readShort();
				heroes[i].defense = inputStream.readShort();
				heroes[i].agility = inputStream.readShort();
				heroes[i].luck = inputStream.readShort();
				heroes[i].weaponType = inputStream.readByte();
				heroes[i].armorType = inputStream.readByte();
				heroes[i].helmType = inputStream.readByte();
				heroes[i].bootsType = inputStream.readByte();
				
				heroes[i].baseWeaponId = inputStream.readShort();
				heroes[i].baseArmorId = inputStream.readShort();
				heroes[i].baseHelmId = inputStream.readShort();
				heroes[i].baseBootsId = inputStream.readShort();
				heroes[i].weaponId = inputStream.readShort();
				heroes[i].armorId = inputStream.readShort();
				heroes[i].helmId = inputStream.readShort();
				heroes[i].bootsId = inputStream.readShort();
				
				// A negative equipped id falls back to the matching base id.
				if(heroes[i].weaponId < 0) {
					heroes[i].weaponId = heroes[i].baseWeaponId;
				}
				if(heroes[i].armorId < 0) {
					heroes[i].armorId = heroes[i].baseArmorId;
				}
				if(heroes[i].helmId < 0) {
					heroes[i].helmId = heroes[i].baseHelmId;
				}
				if(heroes[i].bootsId < 0) {
					heroes[i].bootsId = heroes[i].baseBootsId;
				}
				
				heroes[i].bonus = inputStream.readByte();		
				
				heroes[i].skills = new short[6][4];
				for (int j = 0; j < heroes[i].skills.length; j++) {
					// Only the first three shorts of each skill row come from the file; slot 3 is
					// derived as the skill's gemCost plus slot 2 minus 1. For example, gemCost 3
					// and slot 2 = 5 give 7. Slot 0 must index GameData.skills, which the canvas
					// loads first.
					for (int k = 0; k < heroes[i].skills[j].length - 1; k++) {
						heroes[i].skills[j][k] = inputStream.readShort();
						heroes[i].skills[j][3] = (short)(GameData.skills[heroes[i].skills[j][0]].gemCost + heroes[i].skills[j][2] - 1);
					}
				}
			}
			
			inputStream.close();
			inputStream = null;
		}
		catch (Exception e) {
			// A failed read is swallowed; heroes keep what was read, and the setup below still
			// runs.
			inputStream = null;
		}
		finally {
			inputStream = null;
		}
		
		// init dynamic attributes
		initGeneralStats();
		
		onGameStart();
		
		// progress
		resetFlags();
	}
	
	// 初始化角色
	private void initGeneralStats() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].setEquipment(heroes[i].weaponId, heroes[i].armorId, heroes[i].helmId, heroes[i].bootsId);
			heroes[i].counter = 0;
			if(heroes[i].faceIndex == 0) {
				// The hero with faceIndex 0 needs 100 + 20 * level and the others 10 more, so
				// level 3 needs 160 or 170; level 1 or below needs 50 for all.
				heroes[i].nextExp = heroes[i].level > 1 ? 100 + 20 * heroes[i].level : 50;
			}
			else {
				heroes[i].nextExp = heroes[i].level > 1 ? 100 + 10 + 20 * heroes[i].level : 50;
			}
		}
		
		// Hero 0 leads and is alone in the party, and the stage starts at 1.
		heroes[0].leader = true;
		heroCount = 1;
		stageNumber = 1;
	}
	
	private void onGameStart() {
	}
	
	private void resetFlags() {
		// hero flag
		heroes[0].locked = false;
		
		// general unlocked
		for (int i = 0; i < Progress.eventFlags.length; i++) {
			// Every event flag except index 0 starts true, and the chest flags below likewise.
			if(i != 0) {
				Progress.eventFlags[i] = true;
			}
		}
		
		// general visited
		for (int i = 0; i < Progress.chestFlags.length; i++) {
			if(i != 0) {
				Progress.chestFlags[i] = true;
			}
		}
		
		// general state flag
		for (int i = 0; i < Progress.variables.length; i++) {
			for (int j = 0; j < Progress.variables[i].length; j++) {
				// Every progress variable starts at -2.
				Progress.variables[i][j] = -2;
			}
		}
	}
}
