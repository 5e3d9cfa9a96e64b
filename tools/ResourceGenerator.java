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
    static final int LANG_FILE = 0x16;
    /** Glyph table: codes below FULL have only an advance; codes FULL..0x7e have a picture in the sheet. */
    static final int FULL = 0x21, CODES = 0x7f;

    static File dir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        writeIndex();
        for (int i = 0; i < LANGS.length; i++) {
            writeTexts(LANG_FILE + i, i);
        }
        writeCommon();
        writeScreens();
        writeSpriteHeader();
        // Level files (/2, /5../a, /10.., /2af..) are to be added here with the same helpers.
    }

    // ---------------------------------------------------------------- files

    /** /15 entry 0x2ac: no indirect ids, then per language its name, display name and text file number. */
    static void writeIndex() throws IOException {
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
        List<byte[]> entries = new ArrayList<>();
        for (int id = 0x201; id <= 0x2ab; id++) {
            String[] t = TEXTS.get(id);
            String s = t == null ? "-" : t[lang];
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
        List<byte[]> e = new ArrayList<>(font());
        e.add(png(12, 12, 0x40c040));
        e.add(png(12, 12, 0xc04040));
        e.add(png(12, 12, 0xc0c040));
        e.add(png(9, 5, 0xc0c0c0));
        e.add(png(9, 5, 0xc0c0c0));
        for (int i = 0; i < 9; i++) {
            e.add(midi(60 + i, 64 + i, 67 + i));
        }
        packed(3, 0x12a, e);
    }

    /** /4: splash pieces 0x100..0x102, logo 0x103, menu background 0x104 and its replacement palette 0x105. */
    static void writeScreens() throws IOException {
        byte[] background = png(240, 320, 0x283818);
        packed(4, 0x100, List.of(png(48, 32, 0xa02020), png(48, 32, 0x20a020), png(48, 32, 0x2020a0),
                png(128, 64, 0x602020), background, paletteFor(background, 0x182848)));
    }

    /** /2ae: three sprite palettes, 0x23d sprite records (all the same id), the last sprite, four empty part tables. */
    static void writeSpriteHeader() throws IOException {
        write(0x2ae, bytes(out -> {
            for (int rgb : new int[] {0x808080, 0x806040, 0x406080}) {
                byte[] p = plte(rgb);
                out.writeShort(p.length);
                out.write(p);
            }
            for (int i = 0; i < 0x23d; i++) {
                out.write(new byte[] {0, 0, -1, 0, 0});
            }
            out.writeInt(0x221002be);
            out.writeShort(1);
            out.writeShort(1);
            for (int i = 0; i < 4; i++) {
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
        for (int c = FULL, cx = 0, cy = 0; c < CODES; c++) {
            if (cx + fm.charWidth(c) > sheetW) {
                cx = 0;
                cy += height;
            }
            x[c] = cx;
            y[c] = cy;
            cx += fm.charWidth(c) + 1;
        }
        BufferedImage sheet = new BufferedImage(sheetW, y[CODES - 1] + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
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
            out.writeChar(FULL);
            out.writeChar(CODES - FULL);
            out.writeUTF(table.toString());
        });
        byte[] layout = bytes(out -> {
            out.write(new byte[] {(byte) ascent, (byte) height, 0});
            for (int c = 0; c < CODES; c++) {
                if (c < FULL) {
                    // Code 0 fills the unwritten slot of the progress text: give it, like space, a space's width.
                    out.write(new byte[] {0, (byte) (c == 0 || c == ' ' ? fm.charWidth(' ') : 0)});
                } else {
                    int w = fm.charWidth(c);
                    out.writeShort(x[c]);
                    out.writeShort(y[c]);
                    out.write(new byte[] {(byte) w, (byte) height, 0, 0, (byte) w});
                }
            }
        });
        return List.of(chars, layout, encode(sheet));
    }

    // ---------------------------------------------------------------- helpers

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void write(int file, byte[] data) throws IOException {
        Files.write(new File(dir, Integer.toHexString(file)).toPath(), data);
    }

    /** Packed file: u16 flags, u16 count, u16 number of entry 0, offsets (u16, or s32 with flag 0x4000), final s32, entries. */
    static void packed(int file, int base, List<byte[]> entries) throws IOException {
        int total = entries.stream().mapToInt(e -> e.length).sum();
        boolean wide = total > 0xffff;
        write(file, bytes(out -> {
            out.writeShort(wide ? 0x4000 : 0);
            out.writeShort(entries.size());
            out.writeShort(base);
            int offset = 0;
            for (byte[] e : entries) {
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
        return encode(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, r, g, b)));
    }

    /** Decoder dictionary: PLTE chunk data for the colours, followed by the chunk's CRC-32 over "PLTE" + data. */
    static byte[] plte(int... rgb) {
        ByteBuffer data = ByteBuffer.allocate(rgb.length * 3 + 4);
        for (int c : rgb) {
            data.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        }
        CRC32 crc = new CRC32();
        crc.update(ascii("PLTE"));
        crc.update(data.array(), 0, rgb.length * 3);
        return data.putInt((int) crc.getValue()).array();
    }

    /** Dictionary that replaces every colour of the palette PNG png with rgb (same palette length). */
    static byte[] paletteFor(byte[] png, int rgb) {
        int p = 8;
        while (!new String(png, p + 4, 4, StandardCharsets.ISO_8859_1).equals("PLTE")) {
            p += 12 + ByteBuffer.wrap(png, p, 4).getInt();
        }
        int[] colours = new int[ByteBuffer.wrap(png, p, 4).getInt() / 3];
        Arrays.fill(colours, rgb);
        return plte(colours);
    }

    /** Type-0 Standard MIDI file playing the notes one after another, an eighth note each. */
    static byte[] midi(int... notes) throws IOException {
        byte[] track = bytes(out -> {
            for (int n : notes) {
                out.write(new byte[] {0, (byte) 0x90, (byte) n, 0x60, 0x30, (byte) 0x80, (byte) n, 0});
            }
            out.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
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
