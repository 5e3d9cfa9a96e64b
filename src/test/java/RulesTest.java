/*
 * Checks the rules the menus and loaders rely on by calling game internals inside one running
 * MIDlet: record keeping and its save format, text templates and wrapping, reading resources whole
 * from streams that give short reads, and caching of sound players. The game is started once for
 * the whole class and waited to the sound question, so the fonts and texts that text needs are
 * loaded. Because all tests share this one game and change its static state, such as RecordTable,
 * each test resets or rebuilds what it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the menus rest on, called inside the running MIDlet (fonts and texts loaded). */
public class RulesTest {
    /**
     * Created once in start and stopped only in stop, so no test may stop it.
     */
    static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start(null);
        game.await(1, 2);
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    /**
     * Builds expected values in the game's own byte encoding through BitmapFont.encodeString.
     */
    private static byte[] text(String s) throws Exception {
        return (byte[]) game.call("BitmapFont", "encodeString", s);
    }

    @Test
    public void recordTableKeepsBestTimeAndScoreAndUnlocksTheNextStage() throws Exception {
        // recordResult takes stage, time and score. For stage 2, the results 100/50 and then
        // 120/70 keep the lower time, 100, and the higher score, 70. Stage 0 stores 90. The
        // unlocked level becomes 4, one past stage index 2 when counting from 1, and unplayed
        // stages keep -1.
        game.call("RecordTable", "reset");
        game.call("RecordTable", "recordResult", 2, 100, 50);
        game.call("RecordTable", "recordResult", 2, 120, 70);
        game.call("RecordTable", "recordResult", 0, 90, 10);
        assertEquals(4, game.getInt("RecordTable", "level"));
        assertArrayEquals(new int[] {90, -1, 100, -1, -1, -1, -1, -1, -1}, (int[]) game.get("RecordTable", "bestTimes"));
        assertEquals(70, ((int[]) game.get("RecordTable", "bestScores"))[2]);

        // The reset sets level back to 1 between save and load, so the restored 4, 100 and 70 can
        // only come from the saved bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.call("RecordTable", "save", new DataOutputStream(bytes));
        game.call("RecordTable", "reset");
        assertEquals(1, game.getInt("RecordTable", "level"));
        game.call("RecordTable", "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(4, game.getInt("RecordTable", "level"));
        assertEquals(100, ((int[]) game.get("RecordTable", "bestTimes"))[2]);
        assertEquals(70, ((int[]) game.get("RecordTable", "bestScores"))[2]);
    }

    @Test
    public void templatesTakeOneArrayPerMarkerInOrder() throws Exception {
        // Each byte 6 takes the next array in order, so "a", 6, "b", 6 with "12" and "x" expands
        // to "a12bx".
        byte[] template = {'a', 6, 'b', 6};
        byte[] expanded = (byte[]) game.call("BitmapFont", "expandTemplate", template, new byte[][] {text("12"), text("x")});
        assertArrayEquals(text("a12bx"), expanded);
    }

    @Test
    public void wrapBreaksAtSpacesAndInsideTooLongWords() throws Exception {
        // The width is the measured width of "abc def", so "abc def ghi" wraps into two lines.
        // lines holds two shorts per line, and its first value, 8, is the length of "abc def "
        // including the space where the line broke.
        int width = (Integer) game.call("BitmapFont", "measureText", text("abc def"), 0, 7, 0);
        short[] lines = (short[]) game.call("BitmapFont", "wrapText", text("abc def ghi"), 0, width);
        assertEquals(2, lines.length / 2);
        assertEquals(8, lines[0]);
        // At a width of three letters, a nine-letter word with no spaces must be split inside the
        // word, giving at least three lines.
        int narrow = (Integer) game.call("BitmapFont", "measureText", text("abc"), 0, 3, 0);
        lines = (short[]) game.call("BitmapFont", "wrapText", text("abcdefghi"), 0, narrow);
        assertTrue(lines.length / 2 >= 3);
        // The shared wrapping state is reset after each call.
        assertEquals(0, game.getInt("BitmapFont", "cursorIndex"));
    }

    @Test
    public void entriesReadTheSameForwardBackwardAndAcrossFiles() throws Exception {
        // A later entry, then an entry from another file, then the first two again: each must come
        // back byte for byte the same, whatever was read before it.
        byte[] yes = (byte[]) game.call("ResourceReader", "readBytes", 0x21ff0207);
        byte[] later = (byte[]) game.call("ResourceReader", "readBytes", 0x21ff0232);
        game.call("ResourceReader", "readBytes", 0x2203012d);
        assertArrayEquals(later, (byte[]) game.call("ResourceReader", "readBytes", 0x21ff0232));
        assertArrayEquals(yes, (byte[]) game.call("ResourceReader", "readBytes", 0x21ff0207));
        // The entry next to yes must equal the second of the yes/no texts loaded at start, and yes
        // must be non-empty and different from it.
        byte[] no = (byte[]) game.call("ResourceReader", "readBytes", 0x21ff0206);
        assertArrayEquals(((byte[][]) game.get("GameData", "yesNoTexts"))[1], no);
        assertTrue(yes.length > 0 && !java.util.Arrays.equals(yes, no));

        // A stream may return fewer bytes than asked: entries, the index and the map still read
        // whole.
        byte[] picture = (byte[]) game.call("ResourceReader", "readBytes", 0x22040104);
        // The same entry read through a stream that gives one byte per read must still come back
        // whole.
        trickle(4);
        assertArrayEquals(picture, (byte[]) game.call("ResourceReader", "readBytes", 0x22040104));
        trickle(4);
        // The buffer is one byte larger than the entry, so a count equal to picture.length shows
        // that the stream ends exactly at the entry's end.
        DataInputStream copy = (DataInputStream) game.call("ResourceReader", "openAsStream", 0x22040104);
        byte[] copied = new byte[picture.length + 1];
        assertEquals(picture.length, copy.read(copied));
        assertArrayEquals(picture, java.util.Arrays.copyOf(copied, picture.length));
        int[] sizes = (int[]) game.get("ResourceReader", "sizes");
        byte[][] data = (byte[][]) game.get("ResourceReader", "data");
        // Reloading the index file 0x15 through a trickling stream must rebuild the same sizes and
        // data tables.
        trickle(0x15);
        game.call("ResourceReader", "loadIndex", "en");
        assertArrayEquals(sizes, (int[]) game.get("ResourceReader", "sizes"));
        assertArrayEquals(data, (byte[][]) game.get("ResourceReader", "data"));
        game.call("Camera", "load", 0x23060108);
        byte[] cells = (byte[]) game.get("Camera", "mapCells");
        trickle(6);
        game.call("Camera", "load", 0x23060108);
        assertArrayEquals(cells, (byte[]) game.get("Camera", "mapCells"));
    }

    /** Opens a resource file with a stream that hands out one byte a read. */
    private static void trickle(int file) throws Exception {
        // openStream(file, true) leaves the open stream in ResourceReader.stream. Wrapping it
        // means each later block read returns at most one byte, so any code that reads a block
        // once and trusts its count would get less than it asked for.
        game.call("ResourceReader", "openStream", file, true);
        game.set("ResourceReader", "stream", new DataInputStream(new FilterInputStream((InputStream) game.get("ResourceReader", "stream")) {
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return super.read(bytes, offset, Math.min(length, 1));
            }
        }));
    }

    @Test
    public void soundsKeepCachedPlayersWithTheirLastLoopCountAndCloseTheOthers() throws Exception {
        // A sound that gives no player (no such entry) is not cached.
        game.call("SoundManager", "preload", 0x2b0301f0);
        // The first preload asks for an id that gives no player, and the second caches a real one.
        // Sound is switched on before play is called.
        game.call("SoundManager", "preload", 0x2b030134);
        game.set("SoundManager", "soundEnabled", true);
        game.call("SoundManager", "play", 0x2b030134, 0);
        Player cached = (Player) game.get("SoundManager", "currentPlayer");
        // Play with a loop argument of 0 sets the cached player's loop count to -1, which in MMAPI
        // means loop indefinitely. Playing it again with 1 reuses the same player and sets the
        // count to 1.
        assertEquals(-1, loopCount(cached));
        game.call("SoundManager", "play", 0x2b030134, 1);
        assertSame(cached, game.get("SoundManager", "currentPlayer"));
        assertEquals(1, loopCount(cached));
        // A sound that was not preloaded gets its own player. Switching back to the cached sound
        // closes that player but leaves the cached one open.
        game.call("SoundManager", "play", 0x2b030136, 1);
        Player once = (Player) game.get("SoundManager", "currentPlayer");
        game.call("SoundManager", "play", 0x2b030134, 1);
        assertEquals(Player.CLOSED, once.getState());
        assertNotEquals(Player.CLOSED, cached.getState());
    }

    /** The loop count MicroEmulator's MIDI player holds. */
    private static int loopCount(Player player) throws Exception {
        // MMAPI's Player has a setLoopCount but no getter for the loop count, so the MicroEmulator
        // player's private iLoopCount is read by reflection.
        Field count = player.getClass().getDeclaredField("iLoopCount");
        count.setAccessible(true);
        return count.getInt(player);
    }
}
