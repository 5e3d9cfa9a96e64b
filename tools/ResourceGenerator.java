import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the resource files the game reads into a directory (usage: java tools/ResourceGenerator.java OUTDIR).
 * Files are named by their number in hex, as ResourceReader opens them. Pictures are one-colour placeholders,
 * except the glyph sheet, which is drawn with a JDK font. All numbers are big-endian.
 */
public class ResourceGenerator {
    /** Language records of the index: name, display name; language i is packed file LANG_FILE + i. */
    static final String[][] LANGS = {{"en", "English"}, {"de", "Deutsch"}};
    /**
     * The index in file 0x15 names file 0x16 + i for language i: 0x16 for en and 0x17 for de.
     */
    static final int LANG_FILE = 0x16;
    /** Glyph table: codes below FULL have only an advance; codes FULL..0x7e have a picture in the sheet. */
    static final int FULL = 0x21, CODES = 0x7f;

    static File dir;

    public static void main(String[] args) throws IOException {
        // Headless mode lets the font and image code run without a display.
        System.setProperty("java.awt.headless", "true");
        // With no argument, the files go next to the compiled classes.
        dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        writeIndex();
        for (int i = 0; i < LANGS.length; i++) {
            writeTexts(LANG_FILE + i, i);
        }
        writeCommon();
        writeScreens();
        writeSpriteHeader();
        writeLevelPictures();
        writeLevelData();
    }

    // ---------------------------------------------------------------- files

    /** /15 entry 0x2ac: no indirect ids, then per language its name, display name and text file number. */
    static void writeIndex() throws IOException {
        // The language count is one byte. The display name is written as a u16 length plus raw
        // bytes, not with writeUTF.
        packed(0x15, 0x2ac, List.of(bytes(out -> {
            out.writeInt(0);
            out.writeByte(LANGS.length);
            for (int i = 0; i < LANGS.length; i++) {
                byte[] name = ascii(LANGS[i][1]);
                out.writeUTF(LANGS[i][0]);
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(LANG_FILE + i);
            }
        })));
    }

    /** Language file: texts 0x201..0x2ab in column lang of TEXTS; entries without a text get "-". */
    static void writeTexts(int file, int lang) throws IOException {
        // Every id from 0x201 to 0x2ab gets an entry (171 in all), because entries are found by
        // their position from the base. Gaps get "-", since packed refuses empty entries.
        List<byte[]> entries = new ArrayList<>();
        for (int id = 0x201; id <= 0x2ab; id++) {
            String[] t = TEXTS.get(id);
            String s = t == null ? "-" : t[lang];
            // The number of \6 markers must equal SLOTS (0 if absent): 0x221, for example, needs
            // exactly four. Other characters must be newline or printable codes below CODES, the
            // only ones the glyph table covers.
            long slots = s.chars().filter(c -> c == 6).count();
            if (slots != SLOTS.getOrDefault(id, 0) || !s.chars().allMatch(c -> c == 6 || c == '\n' || c >= 0x20 && c < CODES)) {
                throw new IllegalStateException("bad text " + Integer.toHexString(id) + ": " + s);
            }
            entries.add(ascii(s));
        }
        packed(file, 0x201, entries);
    }

    /** /3: font 0x12a..0x12c, soft-key icons 0x12d..0x12f, scroll arrows 0x130/0x131, sounds 0x132..0x13a. */
    static void writeCommon() throws IOException {
        // Entries are numbered consecutively from 0x12a, so the three font entries must come first
        // and the icons land at 0x12d.
        List<byte[]> e = new ArrayList<>(font());
        e.add(png(12, 12, 0x40c040));
        e.add(png(12, 12, 0xc04040));
        e.add(png(12, 12, 0xc0c040));
        e.add(png(9, 5, 0xc0c0c0));
        e.add(png(9, 5, 0xc0c0c0));
        for (int i = 0; i < 9; i++) {
            // The nine sounds start at MIDI note 60 + i, each playing three rising notes.
            e.add(midi(60 + i, 64 + i, 67 + i));
        }
        packed(3, 0x12a, e);
    }

    /** /4: splash pieces 0x100..0x102, logo 0x103, menu background 0x104 and its replacement palette 0x105. */
    static void writeScreens() throws IOException {
        // The background matches the 240 x 320 screen. Its dictionary is derived from the PNG
        // itself, so the palette lengths agree.
        byte[] background = png(240, 320, 0x283818);
        packed(4, 0x100, List.of(png(48, 32, 0xa02020), png(48, 32, 0x20a020), png(48, 32, 0x2020a0),
                png(128, 64, 0x602020), background, paletteFor(background, 0x182848)));
    }

    /**
     * /2ae: three sprite palettes; 0x23d sprite records whose B markers alternate over the level sprites, so sprite i
     * is /10 entry 0x2be + i (the records after them repeat the last one); the last sprite; four part tables, of
     * which table 0 (the enemy's state) swaps part 0, the player, for part 1, the enemy.
     */
    static void writeSpriteHeader() throws IOException {
        write(0x2ae, bytes(out -> {
            for (int rgb : new int[] {0x808080, 0x806040, 0x406080}) {
                byte[] p = plte(rgb);
                out.writeShort(p.length);
                out.write(p);
            }
            for (int i = 0; i < 0x23d; i++) {
                // The second byte is min(i, 6) & 1: records 0..6 give 0,1,0,1,0,1,0, and every
                // later record repeats 0.
                out.write(new byte[] {0, (byte) (Math.min(i, SPRITES.length - 1) & 1), -1, 0, 0});
            }
            out.writeInt(0x221002be);
            out.writeShort(1);
            out.writeShort(1);
            // Table row: sorted key part, replacement part, an unused byte, x and y offset.
            out.writeShort(1);
            // This is table 0's one row: key part u16 0, replacement part u16 1, an unused byte,
            // and x and y as u16 0.
            out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0});
            // Tables 1..3 have no rows.
            for (int i = 1; i < 4; i++) {
                out.writeShort(0);
            }
        }));
    }

    /** Char table 0x12a (identity), glyph layout 0x12b and white-on-transparent glyph sheet 0x12c. */
    static List<byte[]> font() throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int ascent = fm.getAscent(), height = fm.getAscent() + fm.getDescent(), sheetW = 160;
        int[] x = new int[CODES], y = new int[CODES];
        // Glyphs are placed left to right with a one-pixel gap. A new row of height `height`
        // starts when the next glyph would pass the 160-pixel sheet width.
        for (int c = FULL, cx = 0, cy = 0; c < CODES; c++) {
            if (cx + fm.charWidth(c) > sheetW) {
                cx = 0;
                cy += height;
            }
            x[c] = cx;
            y[c] = cy;
            cx += fm.charWidth(c) + 1;
        }
        // Rows only grow downward, so the last code, 0x7e, sits on the lowest row and sets the
        // sheet height.
        BufferedImage sheet = new BufferedImage(sheetW, y[CODES - 1] + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        // Without antialiasing, every glyph pixel is either fully white or transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        StringBuilder table = new StringBuilder();
        for (int c = 0; c < CODES; c++) {
            table.append((char) c);
            if (c >= FULL) {
                g.drawString(String.valueOf((char) c), x[c], y[c] + ascent);
            }
        }
        byte[] chars = bytes(out -> {
            // The table gives the first drawn code and the count of drawn codes (0x5e). The
            // identity table goes through writeUTF, which writes code 0 as two bytes; readUTF
            // restores it.
            out.writeChar(FULL);
            out.writeChar(CODES - FULL);
            out.writeUTF(table.toString());
        });
        byte[] layout = bytes(out -> {
            // The header bytes are ascent, line height and 0.
            out.write(new byte[] {(byte) ascent, (byte) height, 0});
            for (int c = 0; c < CODES; c++) {
                if (c < FULL) {
                    // Code 0 fills the unwritten slot of the progress text: give it, like space, a space's width.
                    out.write(new byte[] {0, (byte) (c == 0 || c == ' ' ? fm.charWidth(' ') : 0)});
                } else {
                    int w = fm.charWidth(c);
                    // Each drawn glyph takes 9 bytes: u16 x, u16 y, width, height, two zeros, and
                    // the advance (equal to the width). Codes below FULL take 2 bytes.
                    out.writeShort(x[c]);
                    out.writeShort(y[c]);
                    out.write(new byte[] {(byte) w, (byte) height, 0, 0, (byte) w});
                }
            }
        });
        return List.of(chars, layout, encode(sheet));
    }

    // ---------------------------------------------------------------- level (mode 5)

    /** Level sprites {w, h, rgb}, /10 entries 0x2be..: player, enemy, health bar, HUD icon, effect, helper, corpse. */
    static final int[][] SPRITES = {{16, 16, 0x3060e0}, {16, 16, 0xd03030}, {16, 3, 0x40ff40}, {12, 12, 0xe0e040},
        {6, 6, 0xffa020}, {10, 10, 0xffffff}, {16, 6, 0x303030}};
    /** Map size in 16-pixel tiles (480 x 640 pixels, more than the 240 x 320 screen); half size of the nav nodes. */
    static final int MAP_W = 30, MAP_H = 40, NODE_HW = 112, NODE_HH = 101;
    /** AI frames, one per used AI state: random wait lo..hi ms (-1 none), then the transitions (AI_PARTS) to try. */
    static final int[][] AI_FRAMES = {{1000, 3000, 0, 4}, {2000, 4000, 0, 5}, {-1, -1, 1, 2}, {-1, -1, 1, 3}};
    /**
     * AI transitions: new state, then collisionFlags bits that must be set (+0x80: clear): bit 0 wait over, 9 has a
     * target, 11 target within the timing's reach. States: 0 idle, 1 wander, 4 chase, 8 fire (after 12, the aim wait).
     */
    static final int[][] AI_PARTS = {{4, 9}, {0, 0x89}, {8, 11}, {4, 0x8b}, {1, 0}, {0, 0}};

    /** Level sprites, animation sets, /2 scope quarter and flyover frames, and the tiles of the three stage files. */
    static void writeLevelPictures() throws IOException {
        List<byte[]> sprites = new ArrayList<>();
        for (int[] s : SPRITES) {
            sprites.add(png(s[0], s[1], s[2]));
        }
        // Sprite number i is entry 0x2be + i, in SPRITES order.
        packed(0x10, 0x2be, sprites);
        // Set 0, soldiers: frame 0 stands, frame 1 lies. Sequence action + facing (0..63; units use facing rows 0..3,
        // events up to 7), death 64 + facing plays both frames and ends. States 0..3 are record byte 0: state 0 as
        // drawn (player), 1..3 through part table 0 (enemy).
        write(0x2af, animSet(new int[][] {{0, -8, -8}, {6, -8, -3}},
                seqs(72, s -> s < 64 ? new int[] {0} : new int[] {0, 1}), new int[] {-1, 0, 0, 0}, 0, 1, 6));
        // Set 1, the HUD units of spawnWave(0) (their sprite set argument is 1): health bar over the player 0..14,
        // gauge 15..25, target marker and helper cursor 26..29, weapon icons 30, 33, 34 and ammo icon 31, 32.
        write(0x2b0, animSet(new int[][] {{2, -8, -14}, {3, -16, -32}, {5, -5, -5}, {3, -16, -16}, {3, -32, -16}},
                seqs(35, s -> new int[] {s < 15 ? 0 : s < 26 ? 1 : s < 30 ? 2 : s == 31 || s == 32 ? 4 : 3}),
                new int[] {-1}, 2, 3, 5));
        // Set 2, effects 0..14 (impacts, explosions) and 15 (1 + facing 14, a dying object).
        write(0x2b1, animSet(new int[][] {{4, -3, -3}}, seqs(16, s -> new int[] {0}), new int[] {-1}, 4));
        // Sets 3 and 11, loaded by requestObjectSprites for the class-3 records with those codes (an object placed with one of
        // them draws sequence facing, or 1 + facing when destroyed).
        for (int k : new int[] {3, 11}) {
            // These go to files 0x2b2 and 0x2ba.
            write(0x2af + k, animSet(new int[][] {{3, -6, -6}}, seqs(2, s -> new int[] {0}), new int[] {-1}, 3));
        }
        List<byte[]> pictures = new ArrayList<>(List.of(png(40, 40, 0x203020)));
        for (int i = 0; i < 6; i++) {
            // i >> 1 gives pairs in grey 0x707070, 0x909090 and 0xb0b0b0, as entries 0x11b..0x120
            // after the 40 x 40 entry 0x11a.
            pictures.add(png(24, 10, 0x707070 + 0x202020 * (i >> 1)));
        }
        packed(2, 0x11a, pictures);
        // Stage files {file, first entry, ground, wall}, as GameData.stageIds name them: tile 0 ground, tile 1 wall.
        for (int[] s : new int[][] {{5, 0x15b, 0x9a8a5a, 0x5a4a2a}, {0xa, 0x1c0, 0x4a7a3a, 0x2a3a1a},
            {9, 0x13b, 0xc8c8d0, 0x686878}}) {
            packed(s[0], s[1], List.of(png(16, 16, s[2]), png(16, 16, s[3])));
        }
    }

    /** Map /6 (bg 0), level list and unit tables /7, levels /8: level 0 without and level 1 with a 2-minute timer. */
    static void writeLevelData() throws IOException {
        packed(6, 0x108, List.of(bytes(out -> {
            // 16-pixel tiles (shift 4); cell value 0 draws tile 0 (ground), value 1 tile 1 (wall), no second layer.
            out.write(new byte[] {16, 4, 0, 2, 1, 0, 2, 0});
            out.writeShort(MAP_W);
            out.writeShort(MAP_H);
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    // Border cells are walls, the same border that level() lines with wall edges.
                    out.writeByte(x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1 ? 1 : 0);
                }
            }
        })));
        byte[] list = bytes(out -> {
            // 9 entries [bg, unused, stage, level, maxUnits]: stages 0, 1, 2 three entries each, levels 0, 1 in turn.
            out.writeByte(9);
            for (int i = 0; i < 9; i++) {
                // Entry i has stage i / 3 and level i & 1: stages 0,0,0,1,1,1,2,2,2 and levels
                // 0,1,0,1,0,1,0,1,0, with up to 32 units each.
                out.write(new byte[] {0, 0, (byte) (i / 3), (byte) (i & 1), 32});
            }
        });
        packed(7, 0x106, List.of(list, unitTables()));
        // Level 0 puts the player at (120, 560) with enemies at (200, 560) and (380, 150). Level 1
        // has a two-minute timer and three enemies.
        packed(8, 0x121, List.of(level(0, 120, 560, 200, 560, 380, 150),
                level(2, 240, 580, 320, 580, 80, 120, 400, 300)));
    }

    /** Unit tables /7 entry 0x107 (see BattleWorld.loadTables): speeds and ranges, unit records, timings, AI. */
    static byte[] unitTables() throws IOException {
        return bytes(out -> {
            // Actor box: half width and height (3/4 used for collision), paint bounds left, top, right, bottom.
            out.write(new byte[] {8, 8, 8, 8, 8, 8});
            // baseSpeed (wandering), walkSpeed: pixels a frame at the base rate.
            out.write(new byte[] {2, 4});
            // targetRange /256 screen (120 x 160 px), meleeRange /128 (15 x 20 px), meleeDamage /128 health,
            // formationSpacing /128 (11 px: chasers stop 22, 33.. px from the target, within the firing reach).
            out.write(new byte[] {127, 8, 32, 6});
            out.writeShort(1000);                         // grabTime ms
            out.writeByte(0);
            out.writeShort(250);                          // tickLength: ms between shots
            out.writeShort(1000);                         // regenInterval ms, regenAmount /128 health
            out.writeByte(2);
            out.writeShort(256);                          // blast half side /128 tile
            out.writeByte(0);                             // hudMargin (at least the soft-key arrow height)
            // Class 0, one 5-byte record: state, armour (127 leaves damage as is), timing, unused, hit chance /128.
            out.write(new byte[] {1, 5, 0, 127, 0, 0, 96});
            out.writeByte(0);                             // class 1 (allies): none
            // Class 2, one 22-byte record: the same five, aim wait min < max ms, initial AI state (idle), AI frame
            // per AI state 0..11 (AI_FRAMES: 0 idle, 1 wander, 2 chase, 3 fire).
            out.write(new byte[] {1, 22, 1, 127, 1, 0, 80});
            out.writeShort(400);
            out.writeShort(1200);
            out.write(new byte[] {0, 0, 1, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0});
            // Class 3, two 8-byte records [code, facing, w, h, L, T, R, B]: requestObjectSprites loads the sets of codes 3, 11.
            out.write(new byte[] {2, 8, 3, 0, 8, 8, 4, 4, 4, 4, 11, 0, 8, 8, 4, 4, 4, 4});
            // Timings (0 player, 1 enemy): burst shots, reload ticks, reach /128 screen (90 x 120 px), damage /128
            // health, two unused.
            out.writeByte(2);
            // Each timing is six u16 values. Player: 3 shots, 1 tick, reach 48, damage 64. Enemy:
            // 2, 4, 48, 8.
            for (int v : new int[] {3, 1, 48, 64, 0, 0, 2, 4, 48, 8, 0, 0}) {
                out.writeShort(v);
            }
            // AnimationData: counts and lengths of the frame and part records, then the records.
            List<byte[]> frames = new ArrayList<>(), parts = new ArrayList<>();
            for (int[] f : AI_FRAMES) {
                frames.add(bytes(o -> {
                    // Flag 0x80 means a u16 wait range follows. A frame without a wait is the flag
                    // byte 0 followed by its transitions.
                    o.writeByte(f[0] < 0 ? 0 : 0x80);
                    if (f[0] >= 0) {
                        o.writeShort(f[0]);
                        o.writeShort(f[1]);
                    }
                    for (int i = 2; i < f.length; i++) {
                        o.writeByte(f[i]);
                    }
                }));
            }
            for (int[] p : AI_PARTS) {
                parts.add(bytes(o -> {
                    for (int v : p) {
                        o.writeByte(v);
                    }
                }));
            }
            // All counts and lengths precede the first record byte.
            for (List<byte[]> records : List.of(frames, parts)) {
                out.writeByte(records.size());
                for (byte[] r : records) {
                    out.writeByte(r.length);
                }
            }
            for (List<byte[]> records : List.of(frames, parts)) {
                for (byte[] r : records) {
                    out.write(r);
                }
            }
        });
    }

    /**
     * Level /8 entry 0x121 + n: the player at the first position, enemies (wave 1) at the others, in pixels (1/16
     * tile); wall edges along the map border; a 2 x 3 nav grid; events; minutes > 0 adds a timer (op 13).
     */
    static byte[] level(int minutes, int... pos) throws IOException {
        return bytes(out -> {
            // Class lists (record numbers of the unit tables): 0 {0}, 1 {}, 2 {0}, 3 {0, 1}.
            out.write(new byte[] {1, 0, 0, 1, 0, 2, 0, 1});
            out.writeByte(pos.length / 2);
            for (int i = 0; i < pos.length; i += 2) {
                // The first position is the player with both bytes 0. Every other position is 2 <<
                // 6 = 0x80 and wave 1.
                out.write(new byte[] {(byte) (i == 0 ? 0 : 2 << 6), (byte) (i == 0 ? 0 : 1)});
                out.writeShort(pos[i]);
                out.writeShort(pos[i + 1]);
            }
            out.writeByte(0);                             // no obstacles
            // Walls: the four inner corners of the border, each linked to the next (4 edges).
            int[] corners = {16, 16, MAP_W * 16 - 16, 16, MAP_W * 16 - 16, MAP_H * 16 - 16, 16, MAP_H * 16 - 16};
            out.writeShort(4);
            out.writeShort(4);
            for (int i = 0; i < 4; i++) {
                out.writeShort(corners[2 * i]);
                out.writeShort(corners[2 * i + 1]);
                // Corner i links to corner (i + 1) & 3, so the last one closes the loop back to
                // corner 0.
                out.write(new byte[] {1, (byte) ((i + 1) & 3)});
            }
            // NavGraph: node n = 2 * row + column covers [16 + 224 * column, +224) x [16 + 202 * row, +202); flag 1
            // (0x100) lets wandering pick it; links to the nodes beside, above and below.
            out.writeShort(6);
            out.writeShort(14);
            for (int n = 0; n < 6; n++) {
                // Centres are x 128 and 352, and y 117, 319 and 521.
                out.writeShort(16 + NODE_HW * (2 * (n & 1) + 1));
                out.writeShort(16 + NODE_HH * (2 * (n >> 1) + 1));
                int[] links = n < 2 ? new int[] {n ^ 1, n + 2} : n < 4 ? new int[] {n ^ 1, n - 2, n + 2}
                        : new int[] {n ^ 1, n - 2};
                out.write(new byte[] {NODE_HW, NODE_HH, 1, (byte) links.length});
                for (int l : links) {
                    out.writeShort(l);
                }
            }
            // Events [op, value, mask (0x80 armed), countdown ms, pLo, pHi] over area 0: intro dialog (text 0, after
            // 1 ms, as startLevel drops a dialog opened at once); kill progress over waves 1..1, title text 1;
            // message; when all of wave 1 are dead (armed by each death) arm op 17 value 0: dialog text 3, level
            // complete; three grenades for the player (wave 0); timer.
            int[][] events = {{2, 0, 0x80, 1, 0, 0}, {15, 1, 0x80, 0, 1, 1}, {4, 0, 0x80, 4000, minutes > 0 ? 4 : 2, 0},
                {24, 1, 0, 0, 0, 17}, {17, 0, 0, 1500, 3, 0}, {11, 0, 0x80, 0, 0, 3}, {13, 0, 0x80, 0, minutes, 0}};
            // The timer event is listed last, so a count of 6 leaves it out.
            int count = minutes > 0 ? 7 : 6;
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                int[] e = events[i];
                out.write(new byte[] {(byte) e[0], (byte) e[1], (byte) e[2]});
                out.writeShort(e[3]);
                // Each event takes 13 bytes: op, value, mask, u16 countdown, pLo, pHi and six
                // zeros.
                out.write(new byte[] {(byte) e[4], (byte) e[5], 0, 0, 0, 0, 0, 0});
            }
            // Event texts (language entry 0x248 + payload): Move out!, Enemies, Enemy spotted, Area secured,
            // Time is running out.
            out.write(new byte[] {5, 3, 0, 4, 6, 16});
        });
    }

    /**
     * Animation set /2af + k: frames of one part {sprite, x, y}; sequence s plays the frames seqs[s], 100 ms each;
     * one state per palette entry (part table, -1 none), every state loading the sprites listed in mask.
     */
    static byte[] animSet(int[][] frames, int[][] seqs, int[] palettes, int... mask) throws IOException {
        return bytes(out -> {
            out.writeShort(frames.length);
            for (int[] f : frames) {
                // Each frame has one part, written as count, x, y, sprite.
                out.writeByte(1);
                out.writeShort(f[1]);
                out.writeShort(f[2]);
                out.writeShort(f[0]);
            }
            out.writeShort(seqs.length);
            for (int[] s : seqs) {
                out.writeByte(s.length);
                for (int f : s) {
                    out.writeShort(f);
                    // Durations are in 10 ms units, so 10 is 100 ms.
                    out.writeShort(10);
                }
            }
            // 18 ints hold 576 bits, and sprite m sets bit m & 31 of int m >> 5. Mask 6, for
            // example, sets 0x40 in bits[0].
            int[] bits = new int[18];
            for (int m : mask) {
                bits[m >> 5] |= 1 << (m & 31);
            }
            out.writeByte(palettes.length);
            for (int p : palettes) {
                for (int b : bits) {
                    out.writeInt(b);
                }
                // Every state repeats the same mask before its palette byte; -1 is written as
                // 0xff.
                out.writeByte(p);
            }
        });
    }

    /** Sequences 0..n-1, sequence s playing the frames frames(s). */
    static int[][] seqs(int n, IntFunction<int[]> frames) {
        return IntStream.range(0, n).mapToObj(frames).toArray(int[][]::new);
    }

    // ---------------------------------------------------------------- helpers

    interface Body {
        /**
         * This writer may throw IOException, which the standard functional interfaces do not
         * allow.
         */
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static byte[] ascii(String s) {
        // UTF-8 is identical to ASCII for the characters writeTexts admits.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void write(int file, byte[] data) throws IOException {
        // The file name is the number in lower-case hex without padding: 3 gives "3" and 0x2ae
        // gives "2ae".
        Files.write(new File(dir, Integer.toHexString(file)).toPath(), data);
    }

    /** Packed file: u16 flags, u16 count, u16 number of entry 0, offsets (u16, or s32 with flag 0x4000), final s32, entries. */
    static void packed(int file, int base, List<byte[]> entries) throws IOException {
        int total = entries.stream().mapToInt(e -> e.length).sum();
        // u16 offsets cannot reach past 0xffff, so larger files switch to s32 offsets.
        boolean wide = total > 0xffff;
        write(file, bytes(out -> {
            out.writeShort(wide ? 0x4000 : 0);
            out.writeShort(entries.size());
            out.writeShort(base);
            int offset = 0;
            for (byte[] e : entries) {
                // An empty entry would share its offset with the next entry.
                if (e.length == 0) {
                    throw new IllegalStateException("empty entry in file " + Integer.toHexString(file));
                }
                if (wide) {
                    out.writeInt(offset);
                } else {
                    out.writeShort(offset);
                }
                offset += e.length;
            }
            // The closing offset equals the total, so each entry's length is the next offset minus
            // its own. Entries of 3 and 5 bytes, for example, give 0, 3 and then 8.
            out.writeInt(offset);
            for (byte[] e : entries) {
                out.write(e);
            }
        }));
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** One-colour w x h PNG with a one-entry palette (indexed colour), so a PLTE dictionary can recolour it. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] r = {(byte) (rgb >> 16)}, g = {(byte) (rgb >> 8)}, b = {(byte) rgb};
        // A one-bit image with a one-entry palette makes every pixel index 0, that single colour.
        return encode(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, r, g, b)));
    }

    /** Decoder dictionary: PLTE chunk data for the colours, followed by the chunk's CRC-32 over "PLTE" + data. */
    static byte[] plte(int... rgb) {
        // This holds 3 bytes per colour plus 4 for the CRC, so one colour takes 7 bytes.
        ByteBuffer data = ByteBuffer.allocate(rgb.length * 3 + 4);
        for (int c : rgb) {
            data.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        }
        CRC32 crc = new CRC32();
        crc.update(ascii("PLTE"));
        // As in PNG, the CRC covers the chunk type and the data, but not the length.
        crc.update(data.array(), 0, rgb.length * 3);
        return data.putInt((int) crc.getValue()).array();
    }

    /** Dictionary that replaces every colour of the palette PNG png with rgb (same palette length). */
    static byte[] paletteFor(byte[] png, int rgb) {
        // The 8-byte PNG signature is skipped. Each chunk is a length, a type, the data and a CRC,
        // so the next chunk starts 12 + length further on.
        int p = 8;
        while (!new String(png, p + 4, 4, StandardCharsets.ISO_8859_1).equals("PLTE")) {
            p += 12 + ByteBuffer.wrap(png, p, 4).getInt();
        }
        // The colour count is the PLTE length divided by 3, which is one colour for png() output.
        int[] colours = new int[ByteBuffer.wrap(png, p, 4).getInt() / 3];
        Arrays.fill(colours, rgb);
        return plte(colours);
    }

    /** Type-0 Standard MIDI file playing the notes one after another, an eighth note each. */
    static byte[] midi(int... notes) throws IOException {
        byte[] track = bytes(out -> {
            for (int n : notes) {
                // Each note is delta 0, note-on at velocity 0x60, then delta 0x30 and note-off. 48
                // ticks at 96 ticks per quarter note make an eighth.
                out.write(new byte[] {0, (byte) 0x90, (byte) n, 0x60, 0x30, (byte) 0x80, (byte) n, 0});
            }
            // This is the end-of-track meta event.
            out.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            // Format 0, one track, 96 ticks per quarter note.
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }

    // ---------------------------------------------------------------- texts

    /** Number of "\6" slots the code fills into each template text; other texts have none. */
    static final Map<Integer, Integer> SLOTS = Map.of(0x20f, 2, 0x210, 2, 0x211, 2, 0x221, 4, 0x222, 4, 0x23e, 3, 0x2a6, 1);

    /**
     * Texts are keyed by id. Column i is language i of LANGS.
     */
    static final Map<Integer, String[]> TEXTS = new HashMap<>();

    static void t(int id, String en, String de) {
        TEXTS.put(id, new String[] {en, de});
    }

    static {
        t(0x201, ":", ":");                                  // timer: minutes, this, seconds; progress: title, this
        t(0x202, "/", "/");                                  // progress: done, this, total
        t(0x203, "x", "x");                                  // ammo label, a digit follows
        t(0x204, "Loading...", "Laden...");
        t(0x205, "unused", "unbenutzt");
        t(0x206, "No", "Nein");                              // list item 1
        t(0x207, "Yes", "Ja");                               // list item 0
        t(0x20c, ">", ">");                                  // selection markers
        t(0x20d, "<", "<");
        t(0x20e, "Enable sound?", "Ton einschalten?");
        t(0x20f, "Stage \6\n\6", "Stufe \6\n\6");            // stage intro per difficulty: number, name
        t(0x210, "Stage \6 - harder\n\6", "Stufe \6 - schwerer\n\6");
        t(0x211, "Stage \6 - hardest\n\6", "Stufe \6 - am schwersten\n\6");
        t(0x212, "Sound: on", "Ton: an");
        t(0x213, "Sound: off", "Ton: aus");
        t(0x214, "Vibration: on", "Vibration: an");
        t(0x215, "Vibration: off", "Vibration: aus");
        t(0x216, "Reset records", "Rekorde loeschen");
        t(0x217, "Reset all records?", "Alle Rekorde loeschen?");
        t(0x218, "Options", "Optionen");
        t(0x219, "Controls", "Steuerung");                   // help topics
        t(0x21a, "Goals", "Ziele");
        t(0x21b, "Tips", "Tipps");
        t(0x21c, "Help", "Hilfe");
        t(0x21d, "Move: 2 4 6 8\nFire: 5\nGrenade: *\nScope: 0\nNext target: #",
                "Gehen: 2 4 6 8\nFeuer: 5\nGranate: *\nZielfernrohr: 0\nNaechstes Ziel: #");
        t(0x21e, "Complete the objectives of each stage in time.", "Erfuelle die Ziele jeder Stufe rechtzeitig.");
        t(0x21f, "Use cover and watch your ammo.", "Nutze Deckung und achte auf Munition.");
        t(0x220, "Main menu", "Hauptmenue");
        t(0x221, "Stage complete\nTime \6:\6\6\nScore \6", "Stufe geschafft\nZeit \6:\6\6\nPunkte \6");
        t(0x222, "Best time \6:\6\6\nScore \6", "Bestzeit \6:\6\6\nPunkte \6");
        t(0x223, "No record yet", "Noch kein Rekord");
        // Stage names take 0x224..0x22c and stage titles 0x233..0x23b. Neither range touches
        // 0x22d..0x232, which are set next.
        for (int i = 0; i < 9; i++) {
            t(0x224 + i, "Stage " + (i + 1) + " name", "Name Stufe " + (i + 1));
            t(0x233 + i, "Stage " + (i + 1), "Stufe " + (i + 1));
        }
        t(0x22d, "Continue", "Weiter");
        t(0x22e, "New game", "Neues Spiel");
        t(0x22f, "Select stage", "Stufe waehlen");
        t(0x230, "Records", "Rekorde");
        t(0x231, "About", "Info");
        t(0x232, "Exit", "Beenden");
        t(0x23c, "Exit the game?", "Spiel beenden?");
        t(0x23d, "Overwrite saved progress?", "Spielstand ueberschreiben?");
        t(0x23e, "\6\nVersion \6\nBuild \6", "\6\nVersion \6\nStand \6"); // title, version, build
        t(0x23f, "Thanks for playing!", "Danke fuers Spielen!");
        t(0x240, "Press 5 to start", "Mit 5 starten");
        t(0x241, "Get ready", "Bereit machen");
        t(0x242, "Resume", "Fortsetzen");
        t(0x243, "Paused", "Pause");
        t(0x244, "Quit to main menu?", "Zurueck zum Hauptmenue?");
        t(0x245, "Mission failed. Retry?", "Mission gescheitert. Nochmal?");
        t(0x246, "All stages complete!", "Alle Stufen geschafft!");
        String[] en = {"Enemies", "Targets", "Hostages", "Move out!", "Enemy spotted", "Take cover!", "Area secured",
            "Destroy the target", "Reach the exit", "Reinforcements coming", "Objective complete", "Grenade!",
            "Hold this position", "Sniper ahead", "Clear the building", "Protect the convoy", "Time is running out"};
        String[] de = {"Feinde", "Ziele", "Geiseln", "Vorwaerts!", "Feind gesichtet", "In Deckung!", "Gebiet gesichert",
            "Ziel zerstoeren", "Zum Ausgang", "Verstaerkung kommt", "Ziel erreicht", "Granate!",
            "Position halten", "Scharfschuetze voraus", "Gebaeude raeumen", "Konvoi schuetzen", "Die Zeit laeuft ab"};
        // The 17 in-level texts take 0x248..0x258.
        for (int i = 0; i < en.length; i++) {
            t(0x248 + i, en[i], de[i]);                      // in-level texts, chosen by level event payloads
        }
        t(0x2a2, "More games", "Mehr Spiele");               // upsell
        t(0x2a3, "Visit the games page?", "Spieleseite besuchen?");
        t(0x2a4, "More games are waiting online.", "Weitere Spiele warten online.");
        t(0x2a5, "Demo version", "Demoversion");             // demo
        t(0x2a6, "This demo has \6 stages. Start?", "Diese Demo hat \6 Stufen. Starten?");
        t(0x2a7, "Buy full game", "Vollversion kaufen");
        t(0x2a8, "Play demo", "Demo spielen");
        t(0x2a9, "Demo over. Get the full game?", "Demo vorbei. Vollversion holen?");
        t(0x2aa, "Demo over", "Demo vorbei");
        t(0x2ab, "Demo over. Thanks for playing!", "Demo vorbei. Danke fuers Spielen!");
    }
}
