import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MenuMIDlet in MicroEmulator's MIDP without a window, with a record store
 * in memory, and runs the game's own loop one frame at a time.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final Map<String, String> PROPS = new HashMap<String, String>();
    static MenuMIDlet midlet;
    static HangmanCanvas game;
    static String platformUrl; // the URL of the last platformRequest
    static boolean platformFails; // platformRequest fails, as on a phone that cannot open the URL
    private static boolean ready;
    private static Thread loop;

    /**
     * The emulator is set up once per JVM. Every call then resets the version property and the
     * platform request flags and deletes all record stores, so each test starts with empty
     * storage.
     */
    static HangmanCanvas start() throws Exception {
        if (!ready) {
            ready = true;
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent displayComponent = new NoUiDisplayComponent();
                final InputMethod inputMethod = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) {
                    platformUrl = url;
                    if (platformFails) {
                        throw new IllegalStateException("cannot open " + url);
                    }
                    return false;
                }
            };
            Common common = new Common(context) {
                public String getAppProperty(String key) {
                    return PROPS.containsKey(key) ? PROPS.get(key) : super.getAppProperty(key);
                }
            };
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            // The "--rms memory" argument keeps records in memory instead of on disk.
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
        }
        PROPS.put("MIDlet-Version", "1.0.0");
        platformUrl = null;
        platformFails = false;
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return restart();
    }

    /** Starts the MIDlet again, keeping the record store. */
    static HangmanCanvas restart() throws Exception {
        // The previous engine is stopped and its loop thread joined for up to 5 s, so two loops
        // never wait on the same notify.
        if (game != null) {
            game.stop();
            loop.join(5000);
        }
        midlet = new MenuMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The engine's timer is cancelled next, so frames advance only when frames() notifies the
        // loop.
        game = (HangmanCanvas) GameEngine.instance;
        ((Timer) field(GameEngine.class, "timer").get(game)).cancel();
        loop = (Thread) field(GameEngine.class, "thread").get(game);
        // Waits at most 500 × 10 ms for the canvas to be shown and its loop to wait for a frame.
        for (int i = 0; i < 500 && !(game.isShown() && parked()); i++) {
            Thread.sleep(10);
        }
        return game;
    }

    // Whether the engine's loop waits for its next frame.
    private static boolean parked() {
        // The loop is waiting when the top frames are java.lang.Object (the wait) and the first
        // frame below them is a run method. i > 0 demands at least one such frame.
        StackTraceElement[] stack = loop.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
            i++;
        }
        return i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
    }

    /** Lets the engine's loop run the given number of frames. */
    static void frames(int count) throws InterruptedException {
        // Each frame waits until the loop is parked, notifies it, then waits until frameId changes
        // and the loop parks again. Exactly one frame runs per step, and the test reads state only
        // between frames.
        for (int i = 0; i < count; i++) {
            while (!parked()) {
                Thread.sleep(1);
            }
            byte frame = game.frameId;
            synchronized (game) {
                game.notify();
            }
            while (game.frameId == frame || !parked()) {
                Thread.sleep(1);
            }
        }
    }

    /** Presses and releases a key, as the canvas receives it. */
    static void key(int keyCode) throws InterruptedException {
        // Press and release each get their own frame, so the engine sees both edges.
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    static int state() throws Exception {
        return field(MovieGameScreen.class, "stateCode").getInt(game);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    /**
     * Superclasses are searched too, so fields declared in GameEngine or MovieGameScreen are
     * found. Fails with NoSuchFieldException when no class declares the name.
     */
    static Field field(Class type, String name) throws Exception {
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Draws the layer tree into a screen-sized image. */
    static Image paint() {
        // The image is returned only for callers that want it; calling this runs every layer's
        // draw code.
        Image image = Image.createImage(GameEngine.viewWidth, GameEngine.viewHeight);
        game.getRoot().draw(0, 0, image.getGraphics());
        return image;
    }

    /** Goes from the language menu, in English, past the splash screens to the main menu. */
    static void toMainMenu() throws Exception {
        key(FIRE);
        key(FIRE);
        key(FIRE);
    }

    /** Opens the options menu of the game shown on the main menu and moves to the item. */
    static void select(int item) throws Exception {
        // In states 103 and 110, a FIRE and 30 frames come before currentMenu is read.
        if (state() == 103 || state() == 110) {
            key(FIRE);
            frames(30);
        }
        OptionsMenu menu = (OptionsMenu) get(game, "currentMenu");
        // item is compared with getSelected(), so it must be one of the menu's ids or DOWN is
        // pressed forever.
        while (menu.getSelected() != item) {
            key(DOWN);
        }
    }

    /** Selects the item as select does and chooses it. */
    static void choose(int item) throws Exception {
        select(item);
        key(FIRE);
    }
}
