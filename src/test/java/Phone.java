import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as a phone user starts it, and presses
 * its keys. The MIDlet's classes live in the emulator's class loader, so they are read by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;

    /** A new phone: the record stores are deleted first. */
    static void startNew() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Starts the MIDlet, keeping the record stores of an earlier run. */
    static void start() throws Exception {
        midlet = null;
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "CityHoops"});
        long end = System.currentTimeMillis() + 10000;
        while (midlet == null && System.currentTimeMillis() < end) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        if (midlet == null) {
            throw new AssertionError("the MIDlet did not start");
        }
    }

    /** From a new phone to the main menu: language OK, sound No, the intro. */
    static void toMainMenu() throws Exception {
        startNew();
        waitFor("the language list", "GameMIDlet", "stateId", 1);
        Thread.sleep(300);
        press(FIRE);
        soundQuestion();
        press(SOFT_RIGHT);
        waitForMenu(3);
    }

    /** Waits for the sound question with its soft keys installed. */
    static void soundQuestion() throws Exception {
        waitUntil("the sound question", 30000, new Check() {
            public boolean ok() throws Exception {
                return ((Number) field(midlet, "GameMIDlet", "stateId")).intValue() == 2
                        && ((Boolean) field(midlet, "GameMIDlet", "menuBuilt")).booleanValue();
            }
        });
        Thread.sleep(300);
    }

    static void waitForMenu(int page) throws Exception {
        waitUntil("menu state " + page, 30000, new Check() {
            public boolean ok() throws Exception {
                return screen() == 0 && page() == page
                        && ((Boolean) get("Dialogs", "visible")).booleanValue();
            }
        });
        Thread.sleep(300);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitFor(String what, String cls, String field, final int value) throws Exception {
        final Object owner = cls.equals("GameMIDlet") ? midlet : null;
        final String c = cls, f = field;
        waitUntil(what, 30000, new Check() {
            public boolean ok() throws Exception {
                return ((Number) field(owner, c, f)).intValue() == value;
            }
        });
    }

    /** Presses and releases a key on the MIDlet's canvas. */
    static void press(int key) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        canvasCall(canvas, "keyPressed", key);
        Thread.sleep(60);
        canvasCall(canvas, "keyReleased", key);
        Thread.sleep(200);
    }

    static void down(int key) throws Exception {
        canvasCall(Display.getDisplay(midlet).getCurrent(), "keyPressed", key);
    }

    static void up(int key) throws Exception {
        canvasCall(Display.getDisplay(midlet).getCurrent(), "keyReleased", key);
    }

    private static void canvasCall(Object canvas, String name, int key) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, Integer.valueOf(key));
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a class of the MIDlet. */
    static Object get(String cls, String field) throws Exception {
        return field(null, cls, field);
    }

    /** A field of an object of the MIDlet (or a static one when owner is null), private or not. */
    static Object field(Object owner, String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object field(Object owner, String field) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** Calls a method of an object of the MIDlet, private or not, found by name and argument count. */
    static Object invoke(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int intField(Object owner, String field) throws Exception {
        return ((Number) field(owner, field)).intValue();
    }

    /** A setting of the running MIDlet (Settings.getSlot). */
    static int slot(int idx) throws Exception {
        return ((int[]) get("Settings", "slots"))[idx];
    }

    /** The listener of the running MIDlet (Settings.getScreen). */
    static int screen() throws Exception {
        return ((Integer) get("Settings", "screen")).intValue();
    }

    /** The menu state of the running MIDlet (Settings.getPage). */
    static int page() throws Exception {
        return ((Integer) get("Settings", "currentPage")).intValue();
    }

    static int cursor() throws Exception {
        return ((Integer) get("Settings", "lastResult")).intValue();
    }

    /**
     * A string of the locale file, read by the program's ResourceManager in this class loader:
     * the MIDlet's own classes run code only on the emulator's threads.
     */
    static String string(int id) {
        ResourceManager.init();
        return ResourceManager.getString(id);
    }

    /** The game state of the running MIDlet. */
    static Object state() throws Exception {
        return field(midlet, "state");
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }
}
