/*
 * Drives the start-up and main menu through button taps on a fresh MIDlet per test, checking the
 * page id on screen, the selected item and static fields read by reflection, and @After stops each
 * game. The start-up runs in mode order: 0 is the language page when ms-multiLang is set, 1 the
 * sound question on page 2, 2 the splash, 3 the logos, 4 the main menu on page 3. Tests that need
 * progress write it through RecordTable while the sound question is up, so the main menu is built
 * with it. Only settingsAndRecordsSurviveARestart keeps its record store in a directory across
 * starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The start-up and main-menu jobs, through the MIDlet in MicroEmulator. */
public class MenuTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void loadingScreenDrawsCaptionAndProgressBar() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.await(1, 2);
        // An off-screen image the size of the game screen, so the transition can be painted and
        // its pixels counted without the display.
        Image image = Image.createImage(game.getInt("GameController", "screenWidth"), game.getInt("GameController", "screenHeight"));
        // 64 is the progress passed to paintTransition; the test only expects part of the bar
        // filled.
        game.call("SceneManager", "paintTransition", image.getGraphics(), 64);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int white = 0, green = 0;
        for (int pixel : rgb) {
            white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
            // Green counts pixels whose green byte is above 0x7f and red byte below 0x80; white
            // counts pure white, alpha ignored.
            green += (pixel & 0xff00) > 0x7f00 && (pixel & 0xff0000) < 0x800000 ? 1 : 0;
        }
        // The thresholds 100 and 50 only ask that caption, frame and bar were drawn at all.
        assertTrue("caption and frame", white > 100);
        assertTrue("half-filled bar", green > 50);
    }

    @Test
    public void languagePageReloadsTexts() throws Exception {
        // ms-multiLang: 1 starts at mode 0 on page 1, the language choice, where DOWN and SELECT
        // pick the second language.
        GameHarness game = GameHarness.start(null, "ms-multiLang: 1");
        game.await(0, 1);
        byte[] english = (byte[]) game.get("GameData", "loadingText");
        game.tap("DOWN");
        game.tap("SELECT");
        game.await(1, 2);
        // namedIndex 1 and a changed loadingText show that the texts were read again.
        assertEquals(1, game.getInt("ResourceReader", "namedIndex"));
        assertFalse(java.util.Arrays.equals(english, (byte[]) game.get("GameData", "loadingText")));
    }

    @Test
    public void soundQuestionSetsSound() throws Exception {
        GameHarness game = GameHarness.start(null);
        // true taps UP before SELECT, choosing the other item; the second start calls stop first,
        // so it runs in a fresh MIDlet.
        game.toMainMenu(true);
        assertTrue((Boolean) game.get("SoundManager", "soundEnabled"));
        game = GameHarness.start(null);
        game.toMainMenu(false);
        assertFalse((Boolean) game.get("SoundManager", "soundEnabled"));
    }

    @Test
    public void splashEndsOnFiveAndLogosEndByTimeOrKey() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.await(1, 2);
        // SELECT answers the sound question and the key 5 ends the splash.
        game.tap("SELECT");
        game.await(2, -1);
        game.tap("5");
        game.await(3, -1);
        // introStep 0 is the first logo; after 3.5 s it moves to 1 on its own, and SELECT then
        // ends the logos.
        assertEquals(0, game.getInt("GameData", "introStep"));
        Thread.sleep(3500);
        game.await(3, -1);
        assertEquals(1, game.getInt("GameData", "introStep"));
        game.tap("SELECT");
        game.await(4, 3);
    }

    @Test
    public void mainMenuPagesAndBack() throws Exception {
        // A MIDlet-Version of its own in the JAD, to be found on the About page.
        GameHarness game = GameHarness.start(null, "MIDlet-Version: 4.5.6");
        game.toMainMenu(false);
        // Without progress the menu starts on New game (2) and has no Continue or Select stage.
        assertEquals(2, game.selected());
        // DOWN goes from item 2 straight to 5, which opens page 18.
        game.tap("DOWN");
        assertEquals(5, game.selected());
        game.tap("SELECT");
        assertEquals(18, game.page());
        game.tap("SOFT2");
        assertEquals(3, game.page());
        // Back on page 3 the selection is still 5: UP reaches 2, a second UP wraps round to 9, and
        // DOWN from 9 wraps to 2.
        game.tap("UP");
        game.tap("UP");
        assertEquals(9, game.selected());
        game.tap("DOWN");
        assertEquals(2, game.selected());
        // About shows the JAD's MIDlet-Version.
        game.tap("UP");
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(7, game.page());
        // Item 0 of page 7 carries the version string from the JAD.
        assertTrue(game.pageText(7).contains("4.5.6"));
        game.tap("SOFT2");
        // Help: topic 2 and back twice.
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(6, game.page());
        // DOWN and SELECT on help open page 14; each SOFT2 goes back one page.
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(14, game.page());
        game.tap("SOFT2");
        assertEquals(6, game.page());
        game.tap("SOFT2");
        assertEquals(3, game.page());
        // New game without progress: the start text, page 16.
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("DOWN");
        assertEquals(2, game.selected());
        game.tap("SELECT");
        assertEquals(16, game.page());
        game.tap("SOFT2");
        assertEquals(3, game.page());
        // Left and entered again, the menu asks for its tune again (the loop paused meanwhile).
        game.set("GameController", "gameState", 0);
        Thread.sleep(300);
        game.call("HelpScene", "destroy");
        game.call("HelpScene", "start");
        assertEquals(0x2b030138, game.getInt("GameController", "pendingCommand"));
    }

    @Test
    public void progressOffersContinueStagesRecordsAndConfirm() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.await(1, 2);
        game.call("RecordTable", "recordResult", 0, 75, 1234);
        game.toMainMenu(false);
        // With a result for stage 1 the main menu opens on item 1 instead of 2.
        assertEquals(1, game.selected());
        // Select stage: two stages listed, the detail page follows the selection.
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(9, game.page());
        assertEquals(2, ((byte[][][]) game.get("MapRenderer", "pageItems"))[game.getInt("MapRenderer", "currentPage")].length);
        // Page 10 is read before and after RIGHT, which must change its text along with the
        // selection.
        String first = game.pageText(10);
        game.tap("RIGHT");
        assertEquals(1, game.selected());
        assertNotEquals(first, game.pageText(10));
        game.tap("SOFT2");
        // Records: stage 1 shows its best time and score on page 19.
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(18, game.page());
        String text = game.pageText(19);
        // The record text of stage 1 must contain its number, 15 and the score 1234.
        assertTrue(text, text.contains("1") && text.contains("15") && text.contains("1234"));
        game.tap("SOFT2");
        // New game with progress asks first (page 12); yes starts over.
        game.tap("UP");
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(12, game.page());
        // UP then SELECT answers yes on page 12, which resets RecordTable.level to 1 and shows the
        // start text, page 16.
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(16, game.page());
        assertEquals(1, game.getInt("RecordTable", "level"));
    }

    @Test
    public void optionsToggleAndResetRecords() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.await(1, 2);
        // A level above 1 set before the menu, so the reset below has something to undo.
        game.set("RecordTable", "level", 3);
        game.toMainMenu(false);
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(4, game.page());
        // Item 0 turns sound on from the off chosen at start-up, item 1 turns vibration off, item
        // 2 opens the reset question, page 5, and yes returns to page 4 with level back at 1.
        game.tap("SELECT");
        assertTrue((Boolean) game.get("SoundManager", "soundEnabled"));
        game.tap("DOWN");
        game.tap("SELECT");
        assertFalse((Boolean) game.get("SoundManager", "vibrationEnabled"));
        game.tap("DOWN");
        game.tap("SELECT");
        assertEquals(5, game.page());
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(4, game.page());
        assertEquals(1, game.getInt("RecordTable", "level"));
        game.tap("SOFT2");
        assertEquals(3, game.page());
    }

    @Test
    public void exitConfirmsShowsOutroAndEnds() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.toMainMenu(false);
        // SOFT2 asks to exit on page 8 and SOFT2 there cancels; UP wraps from item 2 to the last
        // item, which reaches the same page.
        game.tap("SOFT2");
        assertEquals(8, game.page());
        game.tap("SOFT2");
        assertEquals(3, game.page());
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(8, game.page());
        // Yes leads to the outro, page 11; SELECT then ends the MIDlet, so the bridge's current
        // MIDlet is no longer this one.
        game.tap("UP");
        game.tap("SELECT");
        assertEquals(11, game.page());
        game.tap("SELECT");
        assertTrue(game.exited());
    }

    @Test
    public void settingsAndRecordsSurviveARestart() throws Exception {
        // A file-based record store in a temp directory, so data written by one start is read by
        // the next.
        File home = Files.createTempDirectory("rms").toFile();
        GameHarness game = GameHarness.start(home);
        game.await(1, 2);
        game.set("SoundManager", "vibrationEnabled", false);
        game.call("RecordTable", "recordResult", 1, 30, 500);
        // recordResult for stage index 1 raises level to 3 and stores time 30 in slot 1, with
        // unplayed slots at -1; saveSettings writes vibration off.
        game.call("GameController", "saveSettings");
        game = GameHarness.start(home);
        assertFalse((Boolean) game.get("SoundManager", "vibrationEnabled"));
        assertEquals(3, game.getInt("RecordTable", "level"));
        assertArrayEquals(new int[] {-1, 30, -1, -1, -1, -1, -1, -1, -1}, (int[]) game.get("RecordTable", "bestTimes"));
        assertNotEquals(0, ((int[]) game.get("RecordTable", "bestScores"))[1]);
        // A record cut short is dropped at the next start, which goes on with the defaults.
        game.call("RecordStorage", "writeRecord", 0, 1, new byte[] {0, 0});
        game = GameHarness.start(home);
        game.await(1, 2);
        // Vibration back on and level back to 1 show that the third start used its defaults.
        assertTrue((Boolean) game.get("SoundManager", "vibrationEnabled"));
        assertEquals(1, game.getInt("RecordTable", "level"));
    }
}
