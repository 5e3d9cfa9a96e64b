/*
 * Starts the game through GameHarness with extra JAD properties and checks how each one changes
 * the menus, soft keys, pages, drawing and pause handling. It also checks how the game reacts when
 * the host hides, pauses or resumes it. Each test builds its game with start, drives it with tap,
 * press and await, and reads private state by class and field name with get, getInt and call. A
 * test that calls start a second time runs its second case in a new game. The @After hook stops
 * the harness after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The JAD properties read in GameController.readAppProperties, and the host's events. */
public class PropertiesTest {
    /**
     * JUnit runs this even after a failed assertion, so a game left running by one test is stopped
     * before the next test starts.
     */
    @After
    public void stop() {
        GameHarness.stop();
    }

    /**
     * findPageIndex turns a page number into an index into MapRenderer.pageItems. That row holds
     * one encoded entry per menu slot, and the assertions below treat null as a hidden entry.
     */
    private static byte[][] items(GameHarness game, int page) throws Exception {
        return ((byte[][][]) game.get("MapRenderer", "pageItems"))[(Integer) game.call("MapRenderer", "findPageIndex", page)];
    }

    @Test
    public void demoModeCaptionMenuAndBuyEntry() throws Exception {
        // Demo mode 2 with a limit of two levels and a buy URL, which the harness records in
        // lastUrl when the game opens it.
        GameHarness game = GameHarness.start(null, "ms-demoMode: 2", "ms-demoLevels: 2", "ms-demoUrl: http://localhost/buy");
        game.await(1, 2);
        game.tap("SELECT");
        game.await(2, -1);
        game.tap("SELECT");
        game.await(3, -1);
        game.tap("SELECT");
        game.await(3, -1);
        // The second logo screen draws the demo caption.
        assertNotNull(game.get("OptionsScene", "demoText"));
        game.tap("SELECT");
        game.await(4, 3);
        // In demo mode, slot 0 of main menu page 3 is the buy entry, while the continue slot 1 and
        // the stage select slot 4 are empty.
        byte[][] menu = items(game, 3);
        assertNotNull("buy entry", menu[0]);
        assertNull("no continue", menu[1]);
        assertNull("no stage select", menu[4]);
        // The cursor starts on the buy entry. DOWN and SELECT open page 26, whose text must
        // contain the ms-demoLevels count, 2.
        assertEquals(0, game.selected());
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(26, game.page());
        assertTrue(game.pageText(26).contains("2"));
        // SOFT2 goes back from page 26. UP returns the cursor to the buy entry, and selecting it
        // must open exactly the ms-demoUrl value.
        game.tap("SOFT2");
        game.tap("UP");
        game.tap("SELECT");
        assertEquals("http://localhost/buy", GameHarness.lastUrl);
    }

    @Test
    public void upsellEntryOpensPageOrUrl() throws Exception {
        // With ms-upSell 1, the entry reached by one DOWN is slot 3, and selecting it opens page
        // 17. SOFT2 then returns to page 3. With ms-upSell 2, the same entry opens ms-upSellUrl
        // instead.
        GameHarness game = GameHarness.start(null, "ms-upSell: 1");
        game.toMainMenu(false);
        game.tap("DOWN");
        assertEquals(3, game.selected());
        game.tap("SELECT");
        assertEquals(17, game.page());
        game.tap("SOFT2");
        assertEquals(3, game.page());

        game = GameHarness.start(null, "ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
        game.toMainMenu(false);
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals("http://localhost/more", GameHarness.lastUrl);
    }

    @Test
    public void cheatsUnlockEveryStageWithStar() throws Exception {
        // With Glu-Cheats-Enable, * on the main menu raises RecordTable.level to 9, and page 9
        // then lists 9 entries. Without the property, * leaves the level at 1.
        GameHarness game = GameHarness.start(null, "Glu-Cheats-Enable: true");
        game.toMainMenu(false);
        game.tap("ASTERISK");
        assertEquals(9, game.getInt("RecordTable", "level"));
        assertEquals(9, items(game, 9).length);

        game = GameHarness.start(null);
        game.toMainMenu(false);
        game.tap("ASTERISK");
        assertEquals(1, game.getInt("RecordTable", "level"));
    }

    @Test
    public void reversedSoftKeysSwap() throws Exception {
        GameHarness game = GameHarness.start(null, "Glu-Softkey-Reverse: true");
        game.toMainMenu(false);
        // The left soft key now goes back: leaving the main menu asks to exit.
        game.tap("SOFT1");
        assertEquals(8, game.page());
        // The right soft key confirms the selected entry, "no".
        game.tap("SOFT2");
        assertEquals(3, game.page());
    }

    @Test
    public void noVibrationHidesItsOption() throws Exception {
        // Glu-No-Vibration leaves slot 1 of page 4 empty. The second game, started without the
        // property, fills that slot.
        GameHarness game = GameHarness.start(null, "Glu-No-Vibration: true");
        game.toMainMenu(false);
        assertNull(items(game, 4)[1]);
        game = GameHarness.start(null);
        game.toMainMenu(false);
        assertNotNull(items(game, 4)[1]);
    }

    @Test
    public void hiddenOutroEndsAtOnce() throws Exception {
        // With ms-hideOutroScreen, confirming exit from the main menu (SOFT2, UP, SELECT) must end
        // the MIDlet at once, with no further page first.
        GameHarness game = GameHarness.start(null, "ms-hideOutroScreen: true");
        game.toMainMenu(false);
        game.tap("SOFT2");
        game.tap("UP");
        game.tap("SELECT");
        assertTrue(game.exited());
    }

    @Test
    public void doubleBufferAndCanvasVariance() throws Exception {
        // A plain start makes no back buffer. Glu-Use-Double-Buffer creates one, and
        // Glu-Canvas-Variance -20 lowers screenHeight by 20, so a 320-pixel screen becomes 300 and
        // the buffer is 300 high too.
        GameHarness game = GameHarness.start(null);
        int height = game.getInt("GameController", "screenHeight");
        assertNull(game.get("GameController", "backBuffer"));
        game = GameHarness.start(null, "Glu-Use-Double-Buffer: true", "Glu-Canvas-Variance: -20");
        assertEquals(height - 20, game.getInt("GameController", "screenHeight"));
        javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) game.get("GameController", "backBuffer");
        assertEquals(height - 20, buffer.getHeight());
        game.await(1, 2);
        // The sleep lets frames render into the buffer before it is read. Masking with 0xffffff
        // ignores alpha, and more than 50 pure white pixels counts as the question text having
        // been drawn.
        Thread.sleep(500);
        int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        int white = 0;
        for (int pixel : rgb) {
            white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue("the sound question is drawn into the back buffer", white > 50);
        // A transition frame is copied to the screen as well.
        Image screen = Image.createImage(buffer.getWidth(), buffer.getHeight());
        // Setting SceneManager.busy makes paintFrame draw the transition frame. Painting onto a
        // separate image and finding more than half of its pixels black shows that this frame
        // reaches the target Graphics, not only the back buffer.
        game.set("SceneManager", "busy", true);
        game.call("GameController", "paintFrame", screen.getGraphics());
        screen.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        int black = 0;
        for (int pixel : rgb) {
            black += (pixel & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue("the loading screen reaches the screen", black > rgb.length / 2);
    }

    @Test
    public void idleThresholdPausesAfterALongFrame() throws Exception {
        // With a 150 ms threshold, some frame in the first second runs longer and gameState drops
        // to 0. With 5000 ms, no frame is that long and gameState stays 1.
        GameHarness game = GameHarness.start(null, "Glu-Idle-Threshold: 150");
        Thread.sleep(1000);
        assertEquals(0, game.getInt("GameController", "gameState"));
        game = GameHarness.start(null, "Glu-Idle-Threshold: 5000");
        Thread.sleep(1000);
        assertEquals(1, game.getInt("GameController", "gameState"));
    }

    @Test
    public void hidingPausesAndReleasesKeysShowingResumes() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.toMainMenu(false);
        // Holding DOWN sets a bit in keysHeld. Showing another Form hides the canvas, which must
        // pause the game and clear the held keys so that no key stays stuck after resuming.
        game.press("DOWN");
        assertTrue(game.getInt("KeyInput", "keysHeld") != 0);
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("other"));
        Thread.sleep(300);
        assertEquals(0, game.getInt("GameController", "gameState"));
        assertEquals(0, game.getInt("KeyInput", "keysHeld"));
        // Showing the canvas again resumes the game. The pauseApp and startApp calls are checked
        // without a sleep, so their effect must already be in place when they return, and neither
        // call may end the MIDlet.
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals(1, game.getInt("GameController", "gameState"));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0, game.getInt("GameController", "gameState"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, game.getInt("GameController", "gameState"));
        assertFalse(game.exited());
    }

    @Test
    public void cheatsInPlayMakeInvulnerableThenPoundWinsPastTheLastStage() throws Exception {
        // The cheat unlocks every stage, so the continue entry in slot 1 starts the ninth stage,
        // which GameData reports as level 40.
        GameHarness game = GameHarness.start(null, "Glu-Cheats-Enable: true");
        game.toMainMenu(false);
        game.tap("ASTERISK");
        // Continue starts the ninth stage, the last entry of the level list.
        while (game.selected() != 1) {
            game.tap("UP");
        }
        game.tap("SELECT");
        game.tap("SELECT");
        game.await(5, 20);
        assertEquals(40, game.getInt("GameData", "level"));
        LevelTest.closeDialog(game);
        // The first # opens no page (page -1), and SOFT1 then makes BattleWorld invulnerable. The
        // second # wins the level, and because it was the last stage the result leads to page 25
        // and back to the main menu state, the same one the demo test waits for.
        game.tap("POUND");
        assertEquals(-1, game.page());
        game.tap("SOFT1");
        assertTrue((Boolean) game.get("BattleWorld", "invulnerable"));
        game.tap("POUND");
        game.await(5, 24);
        game.tap("SELECT");
        assertEquals(25, game.page());
        game.tap("SELECT");
        game.await(4, 3);
    }

    @Test
    public void demoEndsAfterItsLevelCount() throws Exception {
        // With one demo level, SELECT on the demo entry opens page 26, and two more SELECTs start
        // the level. Forcing GameEngine.levelComplete wins it, and since the level count is used
        // up, the result leads to page 27. SOFT2 then returns to the main menu.
        GameHarness game = GameHarness.start(null, "ms-demoMode: 1", "ms-demoLevels: 1");
        game.toMainMenu(false);
        game.tap("SELECT");
        assertEquals(26, game.page());
        game.tap("SELECT");
        game.tap("SELECT");
        game.await(5, 20);
        LevelTest.closeDialog(game);
        game.set("GameEngine", "levelComplete", true);
        game.await(5, 24);
        game.tap("SELECT");
        assertEquals(27, game.page());
        game.tap("SOFT2");
        game.await(4, 3);
    }

    @Test
    public void resumingALevelOpensThePausePage() throws Exception {
        // Pausing and resuming the host in a running level whose opening dialog is closed must
        // land on page 21 rather than drop straight back into play.
        GameHarness game = LevelTest.play();
        LevelTest.closeDialog(game);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals(21, game.page());
    }
}
