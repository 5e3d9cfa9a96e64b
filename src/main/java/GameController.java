/*
 * Static controller for the whole app. startGame builds the canvas, reads application properties,
 * sizes the screen, then loads resources, record stores and settings, in that order. runLoop runs
 * on the canvas thread: gameState 0 means paused and waiting, 1 running, and 2 ends the loop. Each
 * tick updates SceneManager with the elapsed milliseconds and plays any pending sound command.
 * Sound requests pass through requestCommand's priority rules and are used up by the loop.
 * Settings are stored as one fixed 512-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {

    public static GameCanvas canvas;
    public static Game_COD4 midlet;
    public static int gameState;
    public static int idleLimit = 0;
    public static Thread[] threads = new Thread[3];
    public static int busyCount;
    public static int taskIndex;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static Image backBuffer = null;
    private static String exitUrl = null;

    public static long frameStart;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int tickCount = 0;
    public static int pauseCount = 0;
    public static Thread gameThread;

    public static String demoUrl;
    public static int demoMode;
    public static int demoLevels;
    public static int demoLevelLimit;
    public static String upSellUrl;
    public static int upSellMode;

    public static boolean cheatsEnabled = false;
    public static boolean noVibration = false;
    public static boolean doubleBuffer = false;
    public static boolean useBackBuffer = false;
    public static boolean hideOutro = false;

    public static int canvasVariance;
    public static String versionString;

    public static int pendingFrames;
    public static Random random = new Random(System.currentTimeMillis());
    public static int pendingCommand;
    public static int pendingPriority;
    public static int elapsedSinceCommand;
    public static boolean commandApplied;
    public static boolean commandLoops;
    public static boolean paused = false;
    public static boolean skipFirstPaint = true;

    public static GameCanvas startGame() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        readAppProperties();
        // Set before setScreenSize so that call creates the back-buffer image when double
        // buffering is on.
        useBackBuffer = doubleBuffer;
        // The configured variance is added to the reported canvas height.
        setScreenSize(canvas.getWidth(), canvas.getHeight() + canvasVariance);
        ResourcePool.loadHeader();
        RecordStorage.openStores(1);
        loadSettings();
        KeyInput.loadArrows();
        return canvas;
    }

    public static void setScreenSize(int newWidth, int newHeight) {
        // The image is rebuilt only when a dimension changes; the first call always changes from
        // 0.
        if (useBackBuffer && (newHeight != screenHeight || newWidth != screenWidth)) {
            backBuffer = Image.createImage(newWidth, newHeight);
        }
        screenWidth = newWidth;
        screenHeight = newHeight;
    }

    private static void startThread() {
        // Resetting lastFrameTime keeps the paused time out of the first delta after a resume;
        // only one game thread is ever created.
        lastFrameTime = System.currentTimeMillis();
        if (gameThread == null) {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    private static void readAppProperties() {
        String demoModeValue;
        String demoLevelsValue;
        String canvasVarianceValue;
        String upSellValue;
        String idleValue;
        String langValue;

        versionString = midlet.readProperty("MIDlet-Version");
        if (versionString == null) {
            versionString = "0.0.0";
        }

        GameCanvas.setSoftkeyReverse(FlagParser.parseFlag(midlet.readProperty("Glu-Softkey-Reverse")));

        // Demo mode 2 needs a URL and falls back to mode 1 without one; the level count defaults
        // to 1.
        if ((demoModeValue = midlet.readProperty("ms-demoMode")) == null) {
            demoMode = 0;
        } else {
            demoMode = Integer.parseInt(demoModeValue);
            if (demoMode == 2) {
                demoUrl = midlet.readProperty("ms-demoUrl");
                if (demoUrl == null) {
                    demoMode = 1;
                }
            }
            if ((demoLevelsValue = midlet.readProperty("ms-demoLevels")) == null) {
                demoLevelsValue = "1";
            }
            demoLevels = Integer.parseInt(demoLevelsValue);
            demoLevelLimit = demoLevels;
        }

        canvasVariance = (canvasVarianceValue = midlet.readProperty("Glu-Canvas-Variance")) == null ? 0 : Integer.parseInt(canvasVarianceValue);

        if ((upSellValue = midlet.readProperty("ms-upSell")) != null) {
            upSellMode = Integer.parseInt(upSellValue);
            if (upSellMode == 2) {
                upSellUrl = midlet.readProperty("ms-upSellUrl");
            }
        } else {
            upSellMode = 0;
        }

        noVibration = FlagParser.parseFlag(midlet.readProperty("Glu-No-Vibration"));
        FlagParser.parseFlag(midlet.readProperty("Glu-No-Settings"));
        doubleBuffer = FlagParser.parseFlag(midlet.readProperty("Glu-Use-Double-Buffer"));
        cheatsEnabled = FlagParser.parseFlag(midlet.readProperty("Glu-Cheats-Enable"));
        hideOutro = FlagParser.parseFlag(midlet.readProperty("ms-hideOutroScreen"));

        if ((idleValue = midlet.readProperty("Glu-Idle-Threshold")) != null) {
            idleLimit = Integer.parseInt(idleValue);
        }

        midlet.readProperty("Glu-Sound-Type");

        // A missing value gives "en", the value "1" gives "multi" and enables GameScreen, and any
        // other value is passed on as it is.
        if ((langValue = midlet.readProperty("ms-multiLang")) == null) {
            langValue = "en";
        } else if (langValue.equals("1")) {
            langValue = "multi";
            GameScreen.enabled = true;
        }

        ResourceReader.loadIndex(langValue);
    }

    private static void loadSettings() {
        int loaded = 0;
        // Any read failure resets store 0 and leaves loaded at 0, so the defaults below apply.
        if (RecordStorage.hasRecords(0)) {
            try {
                byte[] bytes = RecordStorage.readRecord(0, 1);
                DataInputStream stream;
                if ((stream = new DataInputStream(new ByteArrayInputStream(bytes))).readByte() == 0) {
                    SoundManager.vibrationEnabled = stream.readBoolean();
                    RecordTable.load(stream);
                }
                stream.close();
                loaded = 1;
            } catch (IOException ex) {
                RecordStorage.resetStore(0);
            }
        }
        if (loaded == 0) {
            RecordTable.reset();
            SoundManager.vibrationEnabled = true;
        }
    }

    public static void saveSettings() {
        writeSettingsRecord();
    }

    private static void writeSettingsRecord() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeByte(0);
            out.writeBoolean(SoundManager.vibrationEnabled);
            RecordTable.save(out);
            // Pad the record to a fixed 512 bytes
            int remaining = 512 - stream.size();
            while (remaining-- > 0) {
                stream.write(0);
            }
            RecordStorage.writeRecord(0, 1, stream.toByteArray());
            stream.close();
        } catch (IOException iOException) {
            throw new RuntimeException();
        }
    }

    public static void runLoop() {
        while (gameState != 2) {
            while (gameState == 0) {
                Thread.yield();
            }

            frameStart = System.currentTimeMillis();
            // Time since the previous tick began, plus 1, so the delta is never zero.
            frameDelta = frameStart - lastFrameTime + 1;

            SceneManager.update((int) frameDelta);

            // A pending command plays once, or loops when commandLoops is set (-1). commandApplied
            // then blocks the plain request path in requestCommand.
            if (pendingCommand != 0) {
                SoundManager.play(pendingCommand, commandLoops ? -1 : 1);
                pendingCommand = 0;
                commandApplied = true;
            } else {
                // Time counts only on ticks without a pending command, and feeds the 2000 ms rule
                // in requestCommand.
                elapsedSinceCommand += (int) frameDelta;
            }

            long sleep;
            // Example: a tick starting 120 ms after the previous one gives a delta of 121, sleeps
            // 79, and the delta then reads 200.
            if ((sleep = 200L - frameDelta) < 0L) {
                sleep = 0L;
            }
            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                }
                frameDelta += sleep;
            }

            // A gap longer than the configured threshold, such as after the thread was held up,
            // pauses the game.
            if (idleLimit > 0 && frameDelta > idleLimit) {
                pauseGame();
            }

            lastFrameTime = frameStart;
        }
    }

    public static void exitApp() {
        if (exitUrl != null) {
            GameCanvas.openUrl(midlet, exitUrl);
        }
        midlet.notifyDestroyed();
    }

    public static void paintFrame(Graphics graphics) {
        // Draws into the back buffer when there is one and copies it to the screen at the end.
        Graphics target = backBuffer != null ? backBuffer.getGraphics() : graphics;

        // The very first paint after startup draws nothing.
        if (skipFirstPaint) {
            skipFirstPaint = false;
            return;
        }
        if (SceneManager.busy) {
            SceneManager.paintTransition(target, SceneManager.progress);
            // A transition frame clears busy, so the next paint draws the current scene and
            // arrows.
            SceneManager.busy = false;
        } else {
            SceneManager.paintCurrent(target);
            KeyInput.drawArrows(target);
        }

        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    public static void pauseGame() {
        if (gameState != 0) {
            // A mask of -1 has every bit set, releasing all held keys.
            KeyInput.releaseKeys(-1);
            gameState = 0;
            resetCommand();
        }
    }

    public static void resumeGame() {
        if (gameState == 0) {
            gameState = 1;
            startThread();
            // Returning into mode 5 forces a redraw, opens page 21 if none is loaded, and resets
            // the engine tick counters.
            if (SceneManager.mode == 5) {
                GameEngine.needsRedraw = true;
                resetCommand();
                if (MapRenderer.currentPage == -1) {
                    MapRenderer.setPendingPage(21);
                }
                GameEngine.tickAccum = 0;
                GameEngine.tickCounter = 0;
            }
        }
    }

    public static void openUrl(String url) {
        GameCanvas.openUrl(midlet, url);
    }

    public static void requestCommand(int command, boolean loop, int priority) {
        // Accepted when there is a command and none is pending or applied, or 2000 ms have passed,
        // or the priority is higher, or the pending priority is 3. Example: pending priority 1 and
        // a request at priority 2 replaces it.
        if (command != 0 && !commandApplied && pendingCommand == 0
                || elapsedSinceCommand >= 2000
                || priority > pendingPriority
                || pendingPriority == 3) {
            pendingCommand = command;
            pendingPriority = priority;
            commandLoops = loop;
            elapsedSinceCommand = 0;
        }
    }

    public static void resetCommand() {
        commandApplied = false;
        pendingCommand = 0;
        SoundManager.stopPlayer();
    }
}
