import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet the way MicroEmulator's Headless runner does (device/phone.xml, classes and
 * resources from target/classes through the MIDlet class loader, properties from a JAD) and drives it
 * through the device's buttons. Statics are read through the MIDlet's own class loader.
 */
public final class GameHarness {
    public final MIDlet midlet;
    private final Display display;
    static String lastUrl;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    /** Starts the game with the given JAD property lines; rmsHome null gives an empty in-memory record store. */
    public static GameHarness start(File rmsHome, String... properties) throws Exception {
        // Ends any MIDlet left by an earlier start, so each start runs one fresh instance.
        stop();
        if (rmsHome != null) {
            // Config.meHome is private, so it is set by reflection; the "file" record store below
            // then lives under rmsHome.
            Field home = Config.class.getDeclaredField("meHome");
            home.setAccessible(true);
            home.set(null, rmsHome);
        }
        // MIDlet-1 names the class Game_COD4, the same class passed on the command line below.
        List<String> jad = new ArrayList<>(Arrays.asList("MIDlet-1: Game,,Game_COD4", "MIDlet-Name: Game",
                "MIDlet-Vendor: Game", "MIDlet-Version: 1.0.0"));
        // Caller lines follow the defaults, so a test can repeat a key such as MIDlet-Version.
        jad.addAll(Arrays.asList(properties));
        File jadFile = File.createTempFile("game", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad);

        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class and its loader, so from
                // target/classes.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Records the URL for tests; false tells the MIDlet it need not exit before the
            // request is served.
            public boolean platformRequest(String url) { lastUrl = url; return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<>(Arrays.asList("--device", "device/phone.xml", "--rms",
                rmsHome != null ? "file" : "memory", "--appclasspath", "target/classes", "Game_COD4",
                "--propertiesjad", jadFile.getAbsolutePath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Stops here if another device descriptor was loaded, because button names and the screen
        // size come from phone.xml.
        if (!"device/phone.xml".equals(((DeviceImpl) DeviceFactory.getDevice()).getDescriptorLocation())) {
            throw new IllegalStateException("device/phone.xml not loaded");
        }
        // Cleared before the MIDlet starts, so a URL from an earlier run cannot remain.
        lastUrl = null;
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // A class under org.microemu. is the emulator's own MIDlet, which means the game did not
        // start.
        if (midlet == null || midlet.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("MIDlet did not start");
        }
        return new GameHarness(midlet);
    }

    /** Destroys the running MIDlet and ends its threads, which MicroEmulator leaves running. */
    public static void stop() {
        // Null when nothing was started, as on the first call.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null) {
            return;
        }
        try {
            // Errors from destroyApp are ignored, so the context and threads are still torn down.
            access.destroyApp(true);
        } catch (Throwable ignored) {
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        // Each MIDlet thread is interrupted and given 200 ms to end, and is stopped by force if it
        // is still alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MIDletThread) {
                thread.interrupt();
                try {
                    thread.join(200);
                } catch (InterruptedException ignored) {
                }
                if (thread.isAlive()) {
                    thread.stop();
                }
            }
        }
        DeviceFactory.getDevice().getInputMethod().dispose();
    }

    public boolean exited() {
        // True as soon as the current MIDlet is a different one or none.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Waits until the events queued so far were dispatched. */
    void sync() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        if (exited()) {
            return;
        }
        // Runs after the events queued before it, so the countdown marks that they were
        // dispatched.
        display.callSerially(latch::countDown);
        // Waits at most 100 × 50 ms = 5 s, then returns without an error; it returns early once
        // the MIDlet exits.
        for (int i = 0; i < 100 && !latch.await(50, TimeUnit.MILLISECONDS); i++) {
            if (exited()) {
                return;
            }
        }
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            // Names are the button names defined in device/phone.xml.
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public void press(String name) throws InterruptedException {
        // '\0' passes no character; the key comes from the button.
        input().buttonPressed(button(name), '\0');
        sync();
    }

    public void release(String name) throws InterruptedException {
        // Skipped after exit, when there may be no MIDlet to receive the release.
        if (!exited()) {
            input().buttonReleased(button(name), '\0');
            Thread.sleep(80);
            sync();
        }
    }

    /** Presses and releases a button (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0..9, ASTERISK, POUND), then lets a few frames run. */
    public void tap(String name) throws InterruptedException {
        press(name);
        // Keeps the key down for 250 ms and then lets about 450 ms of frames run: roughly 0.7 s
        // per tap.
        Thread.sleep(250);
        release(name);
        Thread.sleep(450);
    }

    private Field field(String className, String name) throws Exception {
        // Loads the class through the MIDlet's loader. A copy from the test class path would be a
        // separate class with its own statics.
        Field field = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    public void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** Calls the static method of that name and argument count in a MIDlet class. */
    public Object call(String className, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
            // Matches by name and argument count only; primitive parameters take boxed arguments,
            // which invoke unboxes.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Text of item 0 of a menu page (any page defined, not only the one on screen). */
    public String pageText(int page) throws Exception {
        // Converts a page id to its index in pageItems.
        int index = (Integer) call("MapRenderer", "findPageIndex", page);
        return new String(((byte[][][]) get("MapRenderer", "pageItems"))[index][0], "US-ASCII");
    }

    /** Index of the selected item on the page on screen. */
    public int selected() throws Exception {
        // Column 12 of the page's parameters holds its selected item.
        return ((short[][]) get("MapRenderer", "pageParams"))[getInt("MapRenderer", "currentPage")][12];
    }

    /** Id of the menu page on screen, or -1. */
    public int page() throws Exception {
        int current = getInt("MapRenderer", "currentPage");
        // A negative currentPage means no page is on screen.
        return current < 0 ? -1 : ((int[]) get("MapRenderer", "pageIds"))[current];
    }

    public int mode() throws Exception {
        return getInt("SceneManager", "mode");
    }

    /** Waits up to ten seconds until the scene mode has finished loading and shows page (any page when -1). */
    public void await(int mode, int page) throws Exception {
        for (int i = 0; i < 200; i++) {
            // nextMode stays -1 only while no mode change is pending. Polls 200 × 50 ms = 10 s.
            if (mode() == mode && getInt("SceneManager", "nextMode") == -1 && (page == -1 || page() == page)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("mode " + mode() + " page " + page() + ", expected mode " + mode + " page " + page);
    }

    /** Runs the start-up to the main menu: sound question answered with the given item, splash and logos skipped. */
    public void toMainMenu(boolean sound) throws Exception {
        // Mode 1 page 2 asks about sound; UP moves to the item that turns it on.
        await(1, 2);
        if (sound) {
            tap("UP");
        }
        tap("SELECT");
        // Mode 2 is the splash, mode 3 shows two logos, each ended by a key, and mode 4 page 3 is
        // the main menu.
        await(2, -1);
        tap("SELECT");
        await(3, -1);
        tap("SELECT");
        await(3, -1);
        tap("SELECT");
        await(4, 3);
    }
}
