import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/** The start as a user sees it: a new phone reaches the main menu, and a restart keeps the language. */
public class StartTest {

    @Test
    public void newPhoneReachesMainMenuAndRestartSkipsLanguage() throws Exception {
        Phone.toMainMenu();
        assertEquals(Phone.string(36), Phone.get("Dialogs", "titleText"));
        // The matchup under the menu shows two real teams, looked up by the names of strings 116 and 117.
        Object saveData = Phone.field(Phone.state(), "saveData");
        Object teams = Phone.field(Phone.state(), "teams");
        int home = ((Integer) Phone.field(saveData, "homeTeam")).intValue();
        int away = ((Integer) Phone.field(saveData, "awayTeam")).intValue();
        assertEquals(Phone.string(116), Phone.field(Array.get(teams, home), "name"));
        assertEquals(Phone.string(117), Phone.field(Array.get(teams, away), "name"));
        // Sound was answered No: setting 3 is 1.
        assertEquals(1, Phone.slot(3));

        // Down moves the cursor; the last row exits, saving the stores and ending the MIDlet.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.cursor());
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        final Object first = Phone.midlet;
        Phone.waitUntil("the MIDlet to end", 10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Thread) Phone.field(first, "gameThread")).isAlive();
            }
        });

        Phone.start();
        // The saved language skips the list: the first state shown is the sound question.
        Phone.soundQuestion();
        assertFalse(first == Phone.midlet);
        assertTrue(((Boolean) Phone.field(Phone.midlet, "hasSaveData")).booleanValue());
        assertNotNull(Phone.get("Dialogs", "titleText"));
    }

    /** Resource streams may hand out fewer bytes than asked for in one read; a block still comes whole. */
    @Test
    public void blockIsReadWholeFromAStreamThatHandsOutParts() throws Exception {
        final File classes = new File("target/classes");
        ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (new File(classes, name + ".class").exists()) {
                    Class c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
                return super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                return in == null ? null : new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        Class resources = loader.loadClass("ResourceManager");
        resources.getMethod("init").invoke(null);
        // The standalone file 106 is 923 bytes long.
        byte[] block = (byte[]) resources.getMethod("loadBlock", int.class).invoke(null, 0x80000000 | 106);
        assertArrayEquals(Files.readAllBytes(new File(classes, "106").toPath()), block);
    }
}
