/*
 * Tests game rules by calling static methods of the running MIDlet's classes through
 * GameHarness.call, get and set, all on one game started once for the class by LevelTest.play.
 * Every test shares that one level, so the tests that change unit health, flags, record bytes or
 * event records put those values back in finally blocks before the next test runs. Units are read
 * and written through LevelTest.unit, setUnit and live, which index the BattleWorld units array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules a level rests on, called inside the running MIDlet with the first level loaded; its
 * intro dialog stays open, so the world does not move meanwhile.
 */
public class LevelRulesTest {
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        // Returns with mode 5 on page 20 and the intro dialog still open, which the tests rely on
        // so that units keep their values between calls.
        game = LevelTest.play();
    }

    @AfterClass
    public static void stop() {
        // Runs once after the last test; it destroys the MIDlet and ends its threads so the next
        // test class starts a fresh game.
        GameHarness.stop();
    }

    @Test
    public void navGraphFindsTheNodeUnderAPointAndRoutesAlongLinks() throws Exception {
        // Nodes are handles id * 5 of a 2 x 3 grid: 0 1 / 2 3 / 4 5.
        assertEquals(15, game.call("NavGraph", "findNearest", 300, 300, 0));
        // Outside every node the nearest one is taken, as previous and current node.
        assertEquals(5 << 16 | 5, game.call("NavGraph", "findNearest", 470, 100, 0));
        // Two equal routes lead from node 0 to node 5, three hops each.
        int step = (Integer) game.call("NavGraph", "stepToward", 0, 25);
        // The upper 16 bits hold the node stepped from, here 0, and the lower 16 the next handle;
        // both 5 (node 1) and 10 (node 2) begin a three-hop route to handle 25, so either is
        // accepted.
        assertEquals(0, step >> 16);
        assertTrue(step + "", (step & 0xffff) == 5 || (step & 0xffff) == 10);
        // depth holds the hop count of the route just searched: three for node 0 to node 5 in this
        // grid.
        assertEquals(3, game.getInt("NavGraph", "depth"));
        // A step from a node to itself gives back just its handle, 20, with 0 in the upper half.
        assertEquals(20, game.call("NavGraph", "stepToward", 20, 20));
        // A walk does not turn back to the node it came from.
        assertEquals(10, game.call("NavGraph", "pickNeighbor", 5 << 16));
    }

    @Test
    public void tweenStepsAcrossSegmentsThenClampsOrWraps() {
        // Two segments of 10 and 20, 30 in all; of the arguments after the lengths, only the
        // direction (1 or -1) and the wrap flag change in the cases below.
        int[][] tween = Tween.setup(Tween.newState(), new int[] {10, 20}, 1, 1, false, 0);
        Tween.step(tween, 15);
        // Five into the second segment, of length 20.
        assertEquals(15, tween[0][4]);
        // Slot 9 holds the offset inside the current segment, 15 - 10 = 5, and slot 10 that
        // segment's length, while slot 4 above holds the total 15.
        assertEquals(5, tween[0][9]);
        assertEquals(20, tween[0][10]);
        // 100 more overshoots the end at 30: without wrapping the position stops at 30, and slot 0
        // reads 0 once the end is reached.
        Tween.step(tween, 100);
        assertEquals(30, tween[0][4]);
        assertEquals(0, tween[0][0]);

        tween = Tween.setup(Tween.newState(), new int[] {10, 20}, 1, 1, true, 0);
        // With wrapping on, 35 over a total of 30 comes back to 35 - 30 = 5, and slot 8 reads 0.
        Tween.step(tween, 35);
        assertEquals(5, tween[0][4]);
        assertEquals(0, tween[0][8]);

        tween = Tween.setup(Tween.newState(), new int[] {10, 20}, 1, -1, false, 0);
        // Direction -1 starts from the far end: 5 back from 30 gives 25, which lies 25 - 10 = 15
        // into the second segment.
        Tween.step(tween, 5);
        assertEquals(25, tween[0][4]);
        assertEquals(15, tween[0][9]);
    }

    @Test
    public void aiTakesTheFirstTransitionWhoseFlagsMatch() throws Exception {
        // Built through the MIDlet's class loader so it is the same SpriteObject class the game's
        // methods take; a class of that name from the test's own loader would be a different
        // class.
        Object enemy = Class.forName("SpriteObject", true, game.midlet.getClass().getClassLoader()).getConstructor().newInstance();
        // Borrows the record offset of the first live enemy, so selectFrame reads that enemy's
        // data.
        int record = unitRecord(LevelTest.live(game, 2).get(0));
        enemy.getClass().getField("recordIndex").setInt(enemy, record);
        // Idle, waiting: nothing changes.
        enemy.getClass().getField("waitTime").setInt(enemy, 5000);
        // A step of 10 with no transition taken returns false, and the wait counts down by the
        // step: 5000 - 10 = 4990.
        assertFalse((Boolean) game.call("AnimationData", "selectFrame", enemy, 10));
        assertEquals(4990, enemy.getClass().getField("waitTime").getInt(enemy));
        // The wait running out starts wandering (state 1).
        enemy.getClass().getField("waitTime").setInt(enemy, 5);
        // With 5 left, a step of 10 runs the wait out, so the call returns true and aiState
        // becomes 1.
        assertTrue((Boolean) game.call("AnimationData", "selectFrame", enemy, 10));
        assertEquals(1, enemy.getClass().getField("aiState").getInt(enemy));
        // A target turns the wanderer to chasing (4), which keeps the state it came from.
        enemy.getClass().getField("collisionFlags").setInt(enemy, 0x200);
        assertTrue((Boolean) game.call("AnimationData", "selectFrame", enemy, 10));
        // The state it came from sits in the upper 16 bits and the new one in the lower: 1 << 16 |
        // 4.
        assertEquals(1 << 16 | 4, enemy.getClass().getField("aiState").getInt(enemy));
    }

    /**
     * Offset of a unit's data in BattleWorld.animRecords, taken from the unit's recordIndex field.
     */
    private static int unitRecord(int unit) throws Exception {
        return LevelTest.unit(game, unit, "recordIndex");
    }

    @Test
    public void shotsHurtByDamageAndArmourAndProvokeTheTarget() throws Exception {
        int player = game.getInt("BattleWorld", "playerUnit");
        int enemy = LevelTest.live(game, 2).get(1);
        byte[] records = (byte[]) game.get("BattleWorld", "animRecords");
        // Saved so finally can put back the shooter's byte 4, held at 127 for this test, and the
        // target's byte 1, which is varied below.
        byte chance = records[unitRecord(player) + 4];
        byte armour = records[unitRecord(enemy) + 1];
        records[unitRecord(player) + 4] = 127;
        try {
            // Cleared first so the later check shows that the hit itself set targetUnit to the
            // shooter.
            LevelTest.setUnit(game, enemy, "targetUnit", -1);
            // A third argument of 0 does no damage, so health stays at the full 256.
            game.call("BattleWorld", "attack", player, enemy, 0);
            assertEquals(256, LevelTest.unit(game, enemy, "health"));
            // Damage 64/128 of full health a hit.
            game.call("BattleWorld", "attack", player, enemy, 1);
            // One hit takes 128, half of 256, and turns the target against the shooter.
            assertEquals(128, LevelTest.unit(game, enemy, "health"));
            assertEquals(player, LevelTest.unit(game, enemy, "targetUnit"));
            // Armour below 127 adds to it: 63 makes it one and a half.
            records[unitRecord(enemy) + 1] = 63;
            LevelTest.setUnit(game, enemy, "health", 256);
            game.call("BattleWorld", "attack", player, enemy, 1);
            // Armour 63 makes a hit 128 x 1.5 = 192, leaving 256 - 192 = 64.
            assertEquals(64, LevelTest.unit(game, enemy, "health"));
            game.call("BattleWorld", "attack", player, enemy, 2);
            // A factor of 2 against 64 remaining health ends at 0, not below.
            assertEquals(0, LevelTest.unit(game, enemy, "health"));
            // Armour 191 halves it.
            records[unitRecord(enemy) + 1] = (byte) 191;
            LevelTest.setUnit(game, enemy, "health", 256);
            game.call("BattleWorld", "attack", player, enemy, 1);
            // Armour 191 halves a hit to 64, leaving 256 - 64 = 192.
            assertEquals(192, LevelTest.unit(game, enemy, "health"));
        } finally {
            // Restored even when an assertion fails, because the other tests run on this same
            // level and its records.
            records[unitRecord(player) + 4] = chance;
            records[unitRecord(enemy) + 1] = armour;
            LevelTest.setUnit(game, enemy, "health", 256);
        }
    }

    @Test
    public void aFullPoolFiresNoShell() throws Exception {
        // The loop below sets bit 0 of every unit's statusFlags, the bit live() reads as an
        // occupied slot, so no slot is free for a shell; the old values are kept in flags.
        Object[] units = (Object[]) game.get("BattleWorld", "units");
        int player = game.getInt("BattleWorld", "playerUnit");
        int[] flags = new int[units.length];
        int action = LevelTest.unit(game, player, "action");
        // The player's first frame array, copied first because slot 4 is overwritten below and
        // restored from savedFrame.
        int[] frame = ((int[][]) units[player].getClass().getField("frameData").get(units[player]))[0];
        int[] savedFrame = frame.clone();
        try {
            for (int i = 0; i < units.length; i++) {
                flags[i] = LevelTest.unit(game, i, "statusFlags");
                LevelTest.setUnit(game, i, "statusFlags", flags[i] | 1);
            }
            // The last frame of the firing action (32) fires the shell.
            LevelTest.setUnit(game, player, "action", 32);
            // Slot 4 takes the value of slot 11, which puts action 32 on its last frame.
            frame[4] = frame[11];
            game.call("BattleWorld", "updatePlayer", player, 10);
            // With every slot taken, the update ends in action 12 and no shell appears.
            assertEquals(12, LevelTest.unit(game, player, "action"));
        } finally {
            for (int i = 0; i < units.length; i++) {
                LevelTest.setUnit(game, i, "statusFlags", flags[i]);
            }
            LevelTest.setUnit(game, player, "action", action);
            // frame is the unit's own array, so the copy restores it in place.
            System.arraycopy(savedFrame, 0, frame, 0, frame.length);
        }
    }

    @Test
    public void deadWaveArmsTheCompletionEventWhichRunsAfterItsCountdown() throws Exception {
        // The game's own array, not a copy, so writes to events change the running table. Event n
        // starts at short n * 8: event 3 at 24, event 4 at 32, each with its timer two shorts in.
        short[] events = (short[]) game.get("EventTable", "records");
        short[] saved = events.clone();
        // Event 3 (op 24) checks wave 1, event 4 (op 17) completes the level.
        try {
            game.call("EventTable", "executeEvent", 24);
            // With enemies still alive, bit 15 of event 3 ends clear, its timer stays 0, and event
            // 4 is not armed.
            assertEquals(0, events[24] & 0x8000);
            assertEquals(0, events[24 + 2]);
            assertEquals(0, events[32] & 0x8000);
            for (int enemy : LevelTest.live(game, 2)) {
                LevelTest.setUnit(game, enemy, "health", 0);
            }
            // Bit 15 set again by hand so event 3 runs once more, now with every enemy at 0
            // health.
            events[24] |= 0x8000;
            game.call("EventTable", "executeEvent", 24);
            // This time event 3's timer becomes -1 and event 4 gets bit 15, armed.
            assertEquals(-1, events[24 + 2]);
            assertTrue((events[32] & 0x8000) != 0);
            game.call("EventTable", "tickTimers", 1000);
            // 1000 passes and 500 remain, so event 4's countdown started at 1500; the level is not
            // complete yet.
            assertEquals(500, events[32 + 2]);
            assertFalse((Boolean) game.get("GameEngine", "levelComplete"));
            game.call("EventTable", "tickTimers", 600);
            // 600 more takes the countdown past zero: its timer reads -1 and levelComplete turns
            // true.
            assertEquals(-1, events[32 + 2]);
            assertTrue((Boolean) game.get("GameEngine", "levelComplete"));
        } finally {
            System.arraycopy(saved, 0, events, 0, saved.length);
            // levelComplete and enemy health are reset too, because the events above changed them
            // in the running game.
            game.set("GameEngine", "levelComplete", false);
            for (int i = 0; i < ((Object[]) game.get("BattleWorld", "units")).length; i++) {
                if (LevelTest.unit(game, i, "type") == 2) {
                    LevelTest.setUnit(game, i, "health", 256);
                }
            }
        }
        // Checked after finally to confirm the restore left every short as it was.
        assertArrayEquals(saved, events);
    }
}
