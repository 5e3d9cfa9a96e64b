/*
 * Full-screen canvas that passes platform callbacks to static game code: visibility changes pause
 * or resume the game, key events reach KeyInput as bit masks, paint goes to
 * GameController.paintFrame, and run hosts the game loop on the thread that GameController starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static boolean softkeyReverse;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!GameController.paused) {
            GameController.pauseGame();
        }
    }

    public final void showNotify() {
        if (!GameController.paused) {
            GameController.resumeGame();
        }
    }

    public final void keyPressed(int keyCode) {
        if (KeyInput.handleSoftKey(keyCode)) {
            return;
        }
        int mask;
        // Soft keys are handled and consumed first; any other key is both marked as held and
        // recorded as a fresh press.
        KeyInput.holdKeys(mask = KeyInput.keyCodeToMask(keyCode));
        KeyInput.pressKeys(mask);
    }

    public final void keyReleased(int keyCode) {
        KeyInput.releaseKeys(KeyInput.keyCodeToMask(keyCode));
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public final void sizeChanged(int w, int h) {
        // A smaller height than the current screen asks for full screen again instead of
        // shrinking; otherwise the new size is adopted and may recreate the back buffer.
        if (h < GameController.screenHeight) {
            setFullScreenMode(true);
        } else {
            GameController.setScreenSize(w, h);
        }
    }

    public final void run() {
        GameController.runLoop();
    }

    public final void paint(Graphics g) {
        try {
            GameController.paintFrame(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setSoftkeyReverse(boolean reverse) {
        softkeyReverse = reverse;
    }

    public static void openUrl(MIDlet midlet, String url) {
        try {
            // The app exits only if the platform request does not throw; a failure is ignored and
            // the app keeps running.
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }
}
