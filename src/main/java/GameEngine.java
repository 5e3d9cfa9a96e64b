/*
 * Runs a level from loading through play to teardown, with all state in static fields shared with
 * EventTable, BattleWorld, Camera and MapRenderer. loadStep handles steps 0 to 14, and steps 1 to
 * 3 read the level table loaded in step 0; it returns progress out of 128. startLevel resets the
 * per-level state and fires the start events. Each frame, updateGame rescales speeds and advances
 * the timer, units, events, scrolling message and curtain while no page is open. paintGame draws
 * the view, and the top bar is repainted only when its content changes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

	public static int loadStep(int step) {
		switch (step) {
		case 0:
			// Loaded once; later levels reuse the same table.
			if(GameData.levelTable == null)
				loadLevelTable();
			break;

		case 1:
			// Each level uses five bytes of levelTable, in order background, unused here, stage,
			// level resource, level argument.
			Camera.load(587596040 + (GameData.levelTable[GameData.level + 0] << 1));
			break;

		case 2:
		{
			// The stage byte indexes stageIds to get the tile map id.
			int mapID = GameData.stageIds[GameData.levelTable[GameData.level + 2]];
			Camera.loadTiles(mapID);
			break;
		}
		case 3:
			// The level argument byte is read as unsigned.
			BattleWorld.loadLevel(587727137 + GameData.levelTable[GameData.level + 3], GameData.levelTable[GameData.level + 4] & 0xff);
			break;

		case 4:
			BattleWorld.loadTables();
			break;

		case 5:
		case 6:
		case 7:
		case 8:
			// Steps 5 to 8 request actor sprites 0 to 3, and steps 9 and 10 request object sprites
			// 0 and 1.
			BattleWorld.requestActorSprite(step - 5);
			break;

		case 9:
		case 10:
			BattleWorld.requestObjectSprites(step - 9, 2);
			break;

		case 11:
			BattleWorld.initHud();
			break;

		case 12:
			BattleWorld.loadSprites();
			break;
			
		case 13:
			// Each payload byte selects one text entry; eventTexts index matches the payload index
			// used in events.
			eventTexts = new byte[EventTable.payloads.length][];

			for (int i = 0; i < eventTexts.length; i++)
				eventTexts[i] = ResourceReader.readBytes(570360392 + EventTable.payloads[i]);

			MapRenderer.defineAllPages();
			ResourceReader.closeStream();
			break;

		case 14:
			SoundManager.preload(721617207);
			SoundManager.preload(721617203);
			SoundManager.preload(721617204);
			SoundManager.preload(721617205);
			SoundManager.preload(721617206);
			SoundManager.preload(721617209);
			SoundManager.preload(721617210);
			ResourceReader.closeStream();
			break;
		}

		System.gc();
		// Progress out of 128: step 0 gives 8 and step 14 gives 128.
		return ((step + 1) << 7) /*prog*/ / 15/*total*/;
	}

	/*
	 * StartGame level, challenge task
	 */
	public static void startLevel() {
		activeMessageIndex = -1;
		levelComplete  = false;
		// -1 means no timer until op 13 starts one.
		remainingTime  = -1;
		doneItems      = totalItems = 0; // progress
		curtainHeight  = 0;
		// -1 means no fail wave until op 14 sets one.
		failWave       = -1;

		// Font height plus 2 pixels of padding plus one row for the separator line paintGame draws
		// at the bar's bottom.
		topBarHeight  = BitmapFont.heights[0] + 2 + /*back*/1;
		Camera.setViewport(0, topBarHeight,  GameController.screenWidth, GameController.screenHeight - topBarHeight);

		BattleWorld.spawnWave(0);
		BattleWorld.spawnWave(1);

		SpriteObject player = BattleWorld.units[BattleWorld.playerUnit];
		// A point rectangle at the player arms every event with trigger bit 1 whose area contains
		// the player; tickTimers(0) then runs at once those with a delay of 0.
		EventTable.activateInArea(1, 0, player.posX, player.posY, player.posX, player.posY);
		EventTable.tickTimers(0);
		BattleWorld.scrollX = BattleWorld.scrollY = 0;
		BattleWorld.setCameraFocus(BattleWorld.playerUnit, 1);
		BattleWorld.setCameraFocus(BattleWorld.playerUnit, 0);

		tickAccum      = tickCounter  = 0;
		MapRenderer.openPage(-1);
		GameController.requestCommand(721617207, false, 2);
	}

	/*
	 * Hint text ending in a digit
	 */
	public static void setHintDigit(int digit) {
		if(hintText == null) {
			byte[] hint = ResourceReader.readBytes(570360323);
			hintText = new byte[hint.length + 1];
			System.arraycopy(hint, 0, hintText, 0, hint.length);
		}

		// The extra last slot holds the digit glyph and is overwritten on each call; digits above
		// 9 give other characters.
		hintText[hintText.length - 1] = BitmapFont.indexOfChar((char)('0' + digit));
	}

	/*
	 * Start the level timer, game time left
	 */
	public static void initTimer(int remaining) {
		// Slot 0 holds the minutes digit, then comes the prefix, then two seconds digits that
		// paintGame fills in.
		byte[] prefix = ResourceReader.readBytes(570360321);
		timerText = new byte[1 + prefix.length + 2/*00*/];
		System.arraycopy(prefix, 0, timerText, 1, prefix.length);
		remainingTime = totalTime = remaining;
		// The countdown is measured against frame start times from here on.
		lastStamp = GameController.frameStart;
		needsRedraw = true;
	}

	public static final void setFailWave(int wave) {
		failWave = wave;
	}
	
	public static void setupProgress(int start, int end, int titleIndex) {
		doneItems = totalItems = 0;
		rangeStart = start;
		rangeEnd = end;

		// Counts every unit in groups start through end inclusive.
		for (int gid = start; gid <= end; gid++) {
			for (int i = 0; (i = BattleWorld.findUnit(gid, i)) >= 0; i++)
				totalItems++;
		}

		byte[] prefix = ResourceReader.readBytes(570360321);
		byte[] suffix = ResourceReader.readBytes(570360322);
		byte[] title  = eventTexts[titleIndex];
		// Layout: title, prefix, a slot left as glyph 0, done digit, suffix, total digit; only
		// single digits show, so counts above 9 print other glyphs.
		progressText = new byte[title.length + prefix.length + 2 + suffix.length + 1];
		System.arraycopy(title,  0, progressText, 0, title.length);
		System.arraycopy(prefix, 0, progressText, title.length, prefix.length);
		System.arraycopy(suffix, 0, progressText, progressText.length - 1 - suffix.length, suffix.length);
		// Example: title 3, prefix 2 and suffix 1 give length 9, with the suffix at 7, the done
		// digit at 6 and the total digit at 8.
		progressDigitPos = progressText.length - 1 - suffix.length - 1;
		progressText[progressText.length - 1] = BitmapFont.indexOfChar((char)('0' + totalItems));//end
		needsRedraw = true;
	}

	/*
	 * update Game Frame logic
	 */
	public static void updateGame(int advance) {
		// Every tenth call recomputes speeds from tickAccum, the sum of advance over the nine
		// calls before it; the tenth call's own advance is dropped.
		if (++tickCounter  >= 10) {
			// A floor of 1024 keeps every speed at or above its base value.
			if (tickAccum < 1024) {
				tickAccum = 1024;
			}
			// >> 10 divides by 1024, so tickAccum 1536 scales walkSpeed by 1.5.
			BattleWorld.moveSpeed = BattleWorld.walkSpeed * tickAccum >> 10;
			BattleWorld.wanderSpeed = BattleWorld.baseSpeed * tickAccum >> 10;

			BattleWorld.diagonalSpeed = BattleWorld.moveSpeed * 90 >> 7;// rotate speed

			scrollSpeed = 4 * tickAccum >> 10;

			tickAccum = tickCounter = 0;
		} else {
			tickAccum += advance;
		}

		// Play advances only when no page is shown or pending; otherwise only the page updates.
		if (MapRenderer.currentPage == -1 && MapRenderer.pendingPage == -1) {
			if (levelComplete) {
				// Seconds used: the milliseconds spent, totalTime minus remainingTime, divided by
				// 1000.
				int result = (totalTime - remainingTime) / 1000;
				score += BattleWorld.countAllies() * 100;
				// level / 5 turns the levelTable byte offset into the level's index for
				// RecordTable.
				RecordTable.recordResult(GameData.level / 5, result, score);
				// Moves to the next five-byte level entry in levelTable.
				GameData.level += 5;//next level
				GameController.saveSettings();
				MapRenderer.showTimeMessage(score, result);
				MapRenderer.setPendingPage(24);
				score = 0;
			} else {
				if (remainingTime >= 0) { //Total time
				    if (curtainHeight == 0){
					// While no curtain bars show, the clock runs from lastStamp; otherwise
					// lastStamp is moved forward so curtain time is not counted.
					remainingTime = Math.max(0, (int)(totalTime - (GameController.frameStart - lastStamp)));
					// Running out of time opens page 23.
					if (remainingTime == 0)
					    MapRenderer.setPendingPage(23);
				    } else {
					lastStamp = GameController.frameStart - (totalTime - remainingTime);
				    }
				}

				Camera.update(advance);
				BattleWorld.updateAll(advance);//units
				// Events run after units have moved in the same frame.
				EventTable.tickTimers(advance);//records

				if (activeMessageIndex >= 0) {
					messageScroll -= scrollSpeed;
					// The message scrolls left until its whole width has passed the left edge;
					// clearing it lets showMessage take a new one.
					if (messageScroll <= -messageWidth)
						activeMessageIndex = -1;
				}

				if (curtainDir != 0) {
					if (curtainDir == 1) {
						// Height is in 1/1024 pixel units and moves 2000, just under 2 pixels, per
						// frame, stopping at an eighth of the screen height; e.g. screenHeight 320
						// caps it at 40 pixels, 40960.
						curtainHeight += 2000;
						if (curtainHeight >= (GameController.screenHeight >> 3) << 10) {
							curtainHeight = (GameController.screenHeight >> 3) << 10;
							curtainDir = 0;//done
						}
					} else {
						curtainHeight -= 2000;
						if (curtainHeight <= 0) {
							curtainHeight = 0;
							curtainDir = 0;
						}
					}
				}

				// Either of the 0x2200000 key flags resets the command and opens page 21.
				if ((KeyInput.pendingFlags & 0x2200000) != 0) {
					GameController.resetCommand();
					MapRenderer.setPendingPage(21);
				}

				if (BattleWorld.focusUnit >= 0)
					KeyInput.setArrowIndices(-1, 2);
			}
		} else {
			MapRenderer.update(advance);//tipDialog
			KeyInput.releaseKeys(-1);

			// While a page is open, the timer is paused by rebasing lastStamp on the time already
			// used.
			if (remainingTime >= 0) //timer
				lastStamp = GameController.frameStart - (totalTime - remainingTime);
		}
	}
	/*
	 * DrawGame Frame
	 */
	public static void paintGame(Graphics g) {
		// Map and units draw in viewport coordinates, clipped to the camera area; the translation
		// and clip are undone before the overlay.
		g.translate(Camera.originX, Camera.originY);
		g.setClip(0, 0, Camera.clipW, Camera.clipH);

		Camera.paint(g);
		BattleWorld.paint(g);

		g.translate(-Camera.originX, -Camera.originY);
		g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);

		if (curtainHeight != 0) {
			g.setColor(0);

			// Bars of equal height cover the top and bottom edges.
			int edgeHeight = curtainHeight >> 10;
			g.fillRect(0, 0, GameController.screenWidth, edgeHeight);
			g.fillRect(0, GameController.screenHeight - edgeHeight, GameController.screenWidth, edgeHeight);//drawCurtain
		}

		if (activeMessageIndex >= 0) {
			// The message bar sits 25/128 of the screen height above the bottom, plus 2; e.g.
			// height 320 gives y 260.
			int messageY = GameController.screenHeight  - (GameController.screenHeight * 25 >> 7) + 2;
			int messageHeight = BitmapFont.heights[0] + 4;

			g.setColor(0);
			g.fillRect(0, messageY, GameController.screenWidth, messageHeight);
			BitmapFont.drawText(g, eventTexts[activeMessageIndex], 0, eventTexts[activeMessageIndex].length, 0,
					messageScroll, messageY + 2, 0, messageY, GameController.screenWidth, messageHeight);
		}
		
		// Milliseconds are rounded up to whole seconds, so 1500 shows 2; a remainingTime of -1
		// shows 0.
		int remainingSeconds = Math.max(0, (remainingTime + 999) / 1000);
		// Repaints only when forced or when the shown second or done count changed.
		if (needsRedraw
				|| totalTime > 0 && remainingSeconds != lastShownSeconds
				|| totalItems > 0 && doneItems != lastShownProgress) {
			needsRedraw = false;
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, topBarHeight - 1);
			g.setColor(0x8bec9b);
			g.fillRect(0, topBarHeight - 1, GameController.screenWidth, 1);

			lastShownSeconds = remainingSeconds;
			lastShownProgress = doneItems;

			if (totalTime > 0 && timerText != null) {
				// Minutes take one digit in slot 0; e.g. 125 seconds fills 2, 0 and 5, and the
				// text is right-aligned.
				timerText[0] = BitmapFont.indexOfChar((char) ('0' + (remainingSeconds / 60)));
				timerText[timerText.length - 2] = BitmapFont.indexOfChar((char) ('0' + (remainingSeconds / 10 % 6)));
				timerText[timerText.length - 1] = BitmapFont.indexOfChar((char) ('0' + (remainingSeconds % 10)));
				BitmapFont.drawText(g, timerText, 0, timerText.length, 0, GameController.screenWidth - 0
						- BitmapFont.measureText(timerText, 0, timerText.length, 0), 0, 0, 0,
						GameController.screenWidth, GameController.screenHeight);
			}

			if (totalItems > 0 && progressText != null) {
				progressText[progressDigitPos] = BitmapFont
						.indexOfChar((char) ('0' + doneItems));
				BitmapFont.drawText(g, progressText, 0, progressText.length, 0, 0,
						0, 0, 0, GameController.screenWidth,
						GameController.screenHeight);
			}
		}

		// The hint is drawn every frame, 30 pixels from the right edge, above the HUD margin.
		if (hintText != null)
			BitmapFont.drawText(g, hintText, 0, hintText.length, 0, GameController.screenWidth - 30, GameController.screenHeight
							- BattleWorld.hudMargin
							- (BitmapFont.heights[0])
							- 25, 0, 0, GameController.screenWidth,
					GameController.screenHeight);

		if (MapRenderer.currentPage != -1)
			MapRenderer.paint(g);
	}

	public static void releaseAssets() {
		eventTexts = null;

		timerText = progressText = hintText = null;
		/*
		 * Release game map lists
		 */
		EventTable.records = null;
		EventTable.payloads = null;
		Camera.mapCells = Camera.tileIndices = null;
		Camera.tiles = null;
		Camera.buffer = null;
		Camera.bufferGraphics = null;

		BattleWorld.classRecordIds = null;
		BattleWorld.tableOffsets = null;
		BattleWorld.units = null;
		BattleWorld.unitOrder = null;
		BattleWorld.cellRecords = null;
		BattleWorld.unitBounds = null;
		BattleWorld.nodeCoords = BattleWorld.edgeLinks = null;
		BattleWorld.animRecords = null;
		BattleWorld.spawnRecords = null;
		BattleWorld.obstacleRects = null;
		BattleWorld.attackTimings = null;
		BattleWorld.waveSprites = null;

		ResourcePool.releaseAll();

		MapRenderer.clearPages();
		SoundManager.releaseAll();
		System.gc();
	}

	private static void loadLevelTable() {
		try {
			DataInputStream io = ResourceReader.openAsStream(587661574);
			// Unsigned count of levels, five bytes each.
			int count = io.readUnsignedByte();
			GameData.levelTable = new byte[count * 5];
			io.read(GameData.levelTable);
			ResourceReader.closeStream();
		} catch (Exception e) {
		}
	}
	/**
	 * A headerIndex of 0 or less shows no header; textIndex and headerIndex index eventTexts.
	 */
	public static void showDialog(int type, int textIndex, int headerIndex) {
		byte[] header  = headerIndex > 0 ? eventTexts[headerIndex] : null;
		byte[][] items = new byte[][]{eventTexts[textIndex]};
		// space is a sixth of the height above the arrow area; the box is inset 8 pixels on each
		// side and starts space + 10 pixels from the top.
		int space = (GameController.screenHeight - KeyInput.getArrowHeight()) / 6;
		MapRenderer.definePage(20, 2, type, items, 0, -1, header, 0, 8,
				8, 8 + 2 + space, GameController.screenWidth - 16, GameController.screenHeight - KeyInput.getArrowHeight() - 4 - 16 - space * 2, 0);

		MapRenderer.setPendingPage(20);
	}

	public static void showMessage(int textIndex) {
		// Ignored while another message is scrolling; a new one starts at the right edge.
		if(activeMessageIndex < 0) {
			activeMessageIndex = textIndex;
			messageScroll = GameController.screenWidth;
			messageWidth  = BitmapFont.measureText(eventTexts[activeMessageIndex], 0, eventTexts[activeMessageIndex].length, 0);
		}
	}

	public static boolean levelComplete;

	/**
	 * Frame advance summed since the last speed update, and the number of calls since then.
	 */
	public static int tickAccum, tickCounter;

	public static byte[][] eventTexts;

	public static int score;

	public static int totalTime;
	public static int remainingTime;
	/**
	 * Frame start time the countdown runs from; totalTime minus the time since it gives
	 * remainingTime.
	 */
	public static long lastStamp;
	public static byte[] timerText;

	/**
	 * Progress shown in the top bar; setupProgress sets totalItems to the number of units in the
	 * tracked groups.
	 */
	public static int doneItems, totalItems;
	public static int rangeStart, rangeEnd;
	public static byte[] progressText;

	/**
	 * Index in progressText of the done-count digit.
	 */
	public static int progressDigitPos;
	/**
	 * Values last painted, compared each frame so the top bar can skip a repaint.
	 */
	public static int lastShownSeconds;
	public static int lastShownProgress;
	public static int topBarHeight;
	public static boolean needsRedraw;

	public static byte[] hintText;

	public static int failWave;

	public static int activeMessageIndex;
	public static int messageScroll;
	public static int messageWidth;

	/**
	 * 1 grows the curtain bars, 2 shrinks them, and 0 leaves them as they are.
	 */
	public static int curtainDir = 0;
	/**
	 * Bar height in 1/1024 pixel units.
	 */
	public static int curtainHeight = 0;

	public static int scrollSpeed;
}
