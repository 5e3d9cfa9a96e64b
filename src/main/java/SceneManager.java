/*
 * Runs one scene at a time, chosen by mode values 0 to 5, and moves between scenes in stages.
 * setMode only queues nextMode; at the end of a normal update the old scene is stopped and mode
 * switched; later updates call the new scene's loader once per frame until it returns a value
 * outside 0 to 127, then start it and resume normal updates. nextMode of -1 means no change is
 * pending, so with the initial field values the first update begins loading mode 0.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneManager {

	public static byte mode = 0x0;

	public static byte nextMode = 0x0;

	public static int step;

	public static int progress;

	public static boolean busy = false;

	public static void update(int delta) {

		if (KeyInput.pressed && !KeyInput.released)
			KeyInput.released = true;

		if (nextMode != -1) {
			if (progress >= 0 && progress < 128) {
				if (step == 0) {
					// The first loading call defines the loading page (page 0) and clears the arrow keys.
					MapRenderer.defineLoadingPage();

					KeyInput.setArrowIndices(-1, -1);
				}

				// The loader's return becomes progress: 0 to 127 keeps loading, while -1 or 128
				// and above ends it on the next call.
				progress = loadCurrent(step++);

				busy = true;

				GameController.canvas.repaint();
				// Returning here skips KeyInput.releaseIfDone on every loading frame.
				return;
			} else {
				nextMode = -1;

				startCurrent();

				KeyInput.releaseKeys(-1);
			}
		} else {
			updateCurrent(delta);

			GameController.tickCount++;

			GameController.canvas.repaint();

			if (nextMode != -1) {
				// stopCurrent runs before mode changes, so it unloads the scene that is ending.
				stopCurrent();
				mode = nextMode;
			}
		}
		KeyInput.releaseIfDone();
	}

	private static int loadCurrent(int step) {
		if (mode == 0x0)
			return GameScreen.initialize();
		if (mode == 0x1)
			return MenuScreen.load();
		if (mode == 0x2)
			return SplashScreen.loadImages();
		if (mode == 0x3)
			return OptionsScene.load();
		if (mode == 0x4)
			return HelpScene.load(step);
		if (mode == 0x5)
			return GameEngine.loadStep(step);

		return -1;
	}

	private static void startCurrent() {
		if (mode == 0x2)
			SplashScreen.begin();
		else if (mode == 0x4)
			HelpScene.start();
		else if (mode == 0x5)
			GameEngine.startLevel();
	}

	private static void updateCurrent(int delta) {
		if (mode == 0x0)
			GameScreen.update(delta);
		else if (mode == 0x1)
			MenuScreen.update(delta);
		else if (mode == 0x2)
			SplashScreen.tick(delta);
		else if (mode == 0x3)
			OptionsScene.update(delta);
		else if (mode == 0x4)
			HelpScene.update(delta);
		else if (mode == 0x5)
			GameEngine.updateGame(delta);
	}

	public static void paintCurrent(Graphics graphics) {
		if (mode == 0x0)
			GameScreen.render(graphics);
		else if (mode == 0x1)
			MenuScreen.paintMenu(graphics);
		else if (mode == 0x2)
			SplashScreen.paint(graphics);
		else if (mode == 0x3)
			OptionsScene.paint(graphics);
		else if (mode == 0x4)
			HelpScene.paint(graphics);
		else if (mode == 0x5)
			GameEngine.paintGame(graphics);
	}

	private static void stopCurrent() {
		if (mode == 0x0)
			GameScreen.unload();
		else if (mode == 0x1)
			MenuScreen.unload();
		else if (mode == 0x2)
			SplashScreen.unload();
		else if (mode == 0x3)
			OptionsScene.unload();
		else if (mode == 0x4)
			HelpScene.destroy();
		else if (mode == 0x5)
			GameEngine.releaseAssets();
	}

	public static void setMode(byte mode) {

		nextMode = mode;
		// step and progress restart so the next loading pass begins at loader step 0.
		SceneManager.step = 0;
		progress = 0;

		GameController.skipFirstPaint = true;
		GameEngine.needsRedraw = true;

	}

	public static void paintTransition(Graphics g, int progress) {
		// The bar spans 75/128 of screen width; progress is out of 128, e.g. 64 fills half of
		// it.
		final int barWidth = 75 * GameController.screenWidth >> 7;
		final int barHeight = BitmapFont.heights[0] / 2;
		final int fillWidth = progress * barWidth >> 7;
		int x = (GameController.screenWidth - barWidth) >> 1;

		int y = (GameController.screenHeight - barHeight) >> 1;

		g.setColor(0);
		g.fillRect(0, 0, GameController.screenWidth,
				GameController.screenHeight);

		int i;
		if ((i = MapRenderer.findPageIndex(0)) != -1) {
			MapRenderer.paintPage(g, i);
			// With loading page 0 defined, the bar is placed below it using that page's stored
			// layout values; otherwise the loading text is centred above the bar.
			y = MapRenderer.pageParams[i][3] + MapRenderer.pageParams[i][5]
					+ BitmapFont.heights[MapRenderer.pageParams[i][7]];
		} else
			BitmapFont.drawText(g, GameData.loadingText, 0, GameData.loadingText.length,
					0,
					(GameController.screenWidth - BitmapFont.measureText(
							GameData.loadingText, 0, GameData.loadingText.length, 0)) / 2,
					y - BitmapFont.heights[0] * 3 / 2, 0, 0,
					GameController.screenWidth, GameController.screenHeight);

		for (i = 0; i < barHeight; i++) {
			// Brightness peaks in the middle rows: for a 4-row bar c is 32, 96, 96, 32, giving red
			// and blue c and green 127 + c.
			int c = (barHeight - Math.abs(barHeight - ((i << 1) + 1))) << 7;
			g.setColor(c /= barHeight, 127 + c, c);
			g.fillRect(x, y + i, fillWidth, 1);
		}

		g.setColor(0xFFFFFF);
		// The outline sits two pixels out from the bar's edges, leaving a one-pixel gap on every
		// side.
		g.drawRect(x - 2, y - 2, barWidth + 3, barHeight + 3);
	}
}
