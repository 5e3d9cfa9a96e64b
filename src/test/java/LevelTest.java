/*
 * Plays the first levels through GameHarness: every test starts a fresh MIDlet, taps buttons and
 * reads or writes game fields by reflection, and @After stops it. play runs the menus up to the
 * intro dialog of a new game; timerOrDeathFailsTheLevel alone starts the harness itself to record
 * progress first. The static helpers unit, setUnit, live and play are shared with LevelRulesTest.
 * The game runs on its own threads, so changes after a tap are polled for with waitFor or await
 * rather than checked at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Mode 5: a level from its start to its result, failure and the next level. */
public class LevelTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /**
     * setAccessible is not called, so getDeclaredField and getInt need a field the unit's own
     * class declares and that is accessible from here.
     */
    static int unit(GameHarness game, int index, String field) throws Exception {
        // The units array is fetched again on every call, so the current array is read after a
        // level reload.
        Object unit = ((Object[]) game.get("BattleWorld", "units"))[index];
        return unit.getClass().getDeclaredField(field).getInt(unit);
    }

    static void setUnit(GameHarness game, int index, String field, int value) throws Exception {
        Object unit = ((Object[]) game.get("BattleWorld", "units"))[index];
        unit.getClass().getDeclaredField(field).setInt(unit, value);
    }

    /** Live units of a class: 0 player, 2 enemies. */
    static List<Integer> live(GameHarness game, int type) throws Exception {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < ((Object[]) game.get("BattleWorld", "units")).length; i++) {
            // A unit counts only if bit 0 of statusFlags is set, its type matches and its health
            // is above 0.
            if ((unit(game, i, "statusFlags") & 1) != 0 && unit(game, i, "type") == type && unit(game, i, "health") > 0) {
                found.add(i);
            }
        }
        return found;
    }

    /** New game from the main menu, through the start text, to the intro dialog. */
    static GameHarness play(String... properties) throws Exception {
        // A null home gives an in-memory record store, so nothing carries over from an earlier
        // test.
        GameHarness game = GameHarness.start(null, properties);
        // false picks the first item of the sound question; without progress the first SELECT
        // chooses New game and the second passes the start text, page 16.
        game.toMainMenu(false);
        game.tap("SELECT");
        game.tap("SELECT");
        game.await(5, 20);
        return game;
    }

    static void closeDialog(GameHarness game) throws Exception {
        game.tap("SELECT");
        // -1 lets await accept any page, including none on screen.
        game.await(5, -1);
    }

    /** Moves the selection of the page on screen down to an item. */
    static void select(GameHarness game, int item) throws Exception {
        // At most nine DOWN taps so an item never reached ends the loop; SELECT is then pressed on
        // whatever is selected.
        for (int i = 0; i < 9 && game.selected() != item; i++) {
            game.tap("DOWN");
        }
        game.tap("SELECT");
    }

    /** Waits up to ten seconds for a condition on the running game. */
    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 100 polls 100 ms apart make the ten seconds; the message names the condition that
        // failed.
        for (int i = 0; i < 100; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(what);
    }

    /** Holds FIRE until every enemy is dead. */
    static void killAll(GameHarness game) throws Exception {
        // Up to ten rounds of holding SELECT 2.5 s and pausing 1.5 s, about 40 s, before the final
        // assertion.
        for (int i = 0; i < 10 && !live(game, 2).isEmpty(); i++) {
            game.press("SELECT");
            Thread.sleep(2500);
            game.release("SELECT");
            Thread.sleep(1500);
        }
        assertTrue(live(game, 2).isEmpty());
    }

    @Test
    public void levelStartsWithStageIntroMapUnitsAndHud() throws Exception {
        GameHarness game = play();
        // Item 0 of page 0 must contain 1, the stage number.
        assertTrue(game.pageText(0), game.pageText(0).contains("1"));
        assertTrue(game.getInt("Camera", "worldWidth") > game.getInt("GameController", "screenWidth"));
        assertEquals(1, live(game, 0).size());
        assertEquals(2, live(game, 2).size());
        int healthBar = game.getInt("BattleWorld", "healthBarUnit");
        // The health bar unit stands at the player's x.
        assertEquals(unit(game, game.getInt("BattleWorld", "playerUnit"), "posX"), unit(game, healthBar, "posX"));
        // The ammo icon and digit: three grenades.
        assertEquals(0, unit(game, game.getInt("BattleWorld", "ammoIconUnit"), "statusFlags") & 2);
        byte[] hint = (byte[]) game.get("GameEngine", "hintText");
        // The last byte of the hint is the font index of the digit '3'.
        assertEquals(game.call("BitmapFont", "indexOfChar", '3'), hint[hint.length - 1]);
        // The top bar counts the kills of wave 1.
        assertEquals(2, game.getInt("GameEngine", "totalItems"));
        // Leaves mode 5 running with no dialog, the state the tests here expect afterwards.
        closeDialog(game);
    }

    @Test
    public void playerMovesEnemiesApproachShootAndDie() throws Exception {
        GameHarness game = play();
        int player = game.getInt("BattleWorld", "playerUnit");
        int enemy = live(game, 2).get(0);
        int enemyX = unit(game, enemy, "posX");
        // Indexes and the enemy's x are read before the dialog closes, while nothing moves.
        closeDialog(game);
        waitFor("enemies aim at the player", () -> unit(game, enemy, "targetUnit") == player);
        waitFor("enemy shots hurt", () -> unit(game, player, "health") < 240);
        // The enemy has moved to a smaller x while approaching.
        assertTrue(unit(game, enemy, "posX") < enemyX);
        waitFor("a scrolling message", () -> game.getInt("GameEngine", "activeMessageIndex") >= 0);
        int y = unit(game, player, "posY");
        // Key 2 held for 600 ms must move the player to a smaller posY.
        game.press("2");
        Thread.sleep(600);
        game.release("2");
        assertTrue(unit(game, player, "posY") < y);
        // Key 5 stays pressed through both waits, firing until the enemy's health reaches 0.
        game.press("5");
        waitFor("player shots hurt", () -> unit(game, enemy, "health") < 256);
        waitFor("the enemy dies", () -> unit(game, enemy, "health") == 0);
        game.release("5");
        // One kill counts as one done item of the two in totalItems.
        assertEquals(1, game.getInt("GameEngine", "doneItems"));
    }

    @Test
    public void pauseOffersResumeOptionsHelpAndMainMenu() throws Exception {
        GameHarness game = play();
        closeDialog(game);
        // SOFT2 in play opens page 21; SELECT on its first item closes it with no page left on
        // screen.
        game.tap("SOFT2");
        assertEquals(21, game.page());
        game.tap("SELECT");
        assertEquals(-1, game.page());
        game.tap("SOFT2");
        // Items 1, 2 and 3 open pages 4, 6 and 22; SOFT2 from there leads back to 21, as checked
        // after page 22.
        select(game, 1);
        assertEquals(4, game.page());
        game.tap("SOFT2");
        select(game, 2);
        assertEquals(6, game.page());
        game.tap("SOFT2");
        select(game, 3);
        assertEquals(22, game.page());
        game.tap("SOFT2");
        assertEquals(21, game.page());
        // Item 3 again, then UP and SELECT on page 22, leaves the level for the main menu, mode 4
        // page 3.
        select(game, 3);
        game.tap("UP");
        game.tap("SELECT");
        game.await(4, 3);
    }

    @Test
    public void clearedLevelRecordsItsResultAndLoadsTheNext() throws Exception {
        GameHarness game = play();
        closeDialog(game);
        killAll(game);
        // The completion dialog, then the result.
        waitFor("completion dialog", () -> game.page() == 20);
        game.tap("SELECT");
        // Page 24 shows the result: RecordTable.level becomes 2 and stage 1 gets a best score
        // above 0.
        game.await(5, 24);
        assertEquals(2, game.getInt("RecordTable", "level"));
        assertTrue(((int[]) game.get("RecordTable", "bestScores"))[0] > 0);
        game.tap("SELECT");
        // SELECT loads the next level, where GameData.level reads 5 while RecordTable.level reads
        // 2.
        game.await(5, 20);
        assertEquals(5, game.getInt("GameData", "level"));
        // The second level runs a two-minute timer over three enemies.
        assertEquals(120000, game.getInt("GameEngine", "totalTime"));
        assertEquals(3, live(game, 2).size());
    }

    @Test
    public void timerOrDeathFailsTheLevel() throws Exception {
        GameHarness game = GameHarness.start(null);
        game.await(1, 2);
        // Recorded while the sound question is up, before the main menu is built, so it offers
        // Select stage.
        game.call("RecordTable", "recordResult", 0, 75, 1234);
        game.toMainMenu(false);
        // Select stage 2, the level with the timer.
        game.tap("DOWN");
        game.tap("DOWN");
        game.tap("SELECT");
        game.tap("RIGHT");
        game.tap("SELECT");
        game.tap("SELECT");
        game.await(5, 20);
        closeDialog(game);
        // The level's timer has just started: more than 100000 of 120000 remain.
        assertTrue(game.getInt("GameEngine", "remainingTime") > 100000);
        // Cutting totalTime to 2000 makes time run out within the wait, giving page 23 with 0
        // remaining.
        game.set("GameEngine", "totalTime", 2000);
        waitFor("time is up", () -> game.page() == 23);
        assertEquals(0, game.getInt("GameEngine", "remainingTime"));
        // Retry reloads the level.
        game.tap("SELECT");
        game.await(5, 20);
        closeDialog(game);
        // Zero player health leads to the same page 23; DOWN and SELECT take its second item back
        // to the main menu.
        setUnit(game, game.getInt("BattleWorld", "playerUnit"), "health", 0);
        waitFor("the player's death", () -> game.page() == 23);
        game.tap("DOWN");
        game.tap("SELECT");
        game.await(4, 3);
    }
}
