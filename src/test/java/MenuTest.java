/*
 * Drives the main menu of one emulated phone, started once for the class, through the Hall of
 * Fame, career stats, help and options screens and back, and checks what the running MIDlet
 * loaded. The tests run in name order and share that MIDlet; each one leaves the phone on menu
 * page 3, and the next test starts from there. d_ ends the MIDlet and starts it again on the same
 * record stores. choose, hallOfFame and careerStats hold the key sequences and waits that the
 * tests reuse. A screen counts as reached when its page or screen value and its dialog title,
 * compared with the locale string of a given id, both match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's own screens, the data they show, and the stores that keep the settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void mainMenu() throws Exception {
        // Runs once for the class. The record stores are deleted first, so every setting checked
        // later starts from its first-run value.
        Phone.toMainMenu();
    }

    /** Moves the main menu cursor to a row and selects it. */
    static void choose(int row) throws Exception {
        MatchTest.row(row);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_teamsAndStringsLoad() throws Exception {
        Object state = Phone.state();
        int count = ((Integer) Phone.field(state, "teamCount")).intValue();
        Object teams = Phone.field(state, "teams");
        // The team table holds 16 to 32 teams, and the array length must equal teamCount exactly.
        assertTrue(count >= 16 && count <= 32);
        assertEquals(count, Array.getLength(teams));
        for (int i = 0; i < count; i++) {
            Object team = Array.get(teams, i);
            // Team i takes its name from locale string 230 + i, so team 0 reads string 230 and
            // team 5 reads string 235.
            assertEquals(Phone.string(230 + i), Phone.field(team, "name"));
            assertTrue(((String) Phone.field(team, "shortName")).length() > 0);
            byte[] stats = (byte[]) Phone.field(team, "stats");
            // Only the first 12 stats are checked, and each must be a single digit from 0 to 9.
            for (int s = 0; s < 12; s++) {
                assertTrue(stats[s] >= 0 && stats[s] <= 9);
            }
        }
    }

    /** Waits for the Hall of Fame table and checks its five rows. */
    static void hallOfFame() throws Exception {
        Phone.waitUntil("the Hall of Fame", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                // Screen 2 together with the title of string 274 marks the table, polled every 50
                // ms for up to 5 s.
                return Phone.screen() == 2 && Phone.string(274).equals(Phone.get("Dialogs", "titleText"));
            }
        });
        String body = (String) Phone.get("Dialogs", "bodyText");
        // Using > 0 rather than >= 0 also rejects a body that begins with the fifth row. On
        // failure, the body itself is the assertion message.
        assertTrue(body, body.indexOf("1.") >= 0 && body.indexOf("5.") > 0);
    }

    @Test
    public void b_hallOfFameShowsTableAndReturns() throws Exception {
        choose(4);
        hallOfFame();
        // Leaving the table returns to page 3 with the cursor still on row 4, the row chosen
        // above.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        assertEquals(4, Phone.cursor());
    }

    /** Career stats: No returns to the main menu, Yes opens the Hall of Fame. */
    static void careerStats(int answer) throws Exception {
        choose(3);
        Phone.waitUntil("career stats", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.page() == 29 && Phone.string(64).equals(Phone.get("Dialogs", "titleText"));
            }
        });
        // The body must contain at least one 0; its text is not checked any further.
        assertTrue(((String) Phone.get("Dialogs", "bodyText")).indexOf("0") >= 0);
        Phone.press(answer);
    }

    @Test
    public void c_careerStatsAndHelpShowTheirTexts() throws Exception {
        // Both answers are checked in turn: SOFT_RIGHT goes back to page 3, then SOFT_LEFT goes on
        // to the Hall of Fame, which is closed the same way as in b_.
        careerStats(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        careerStats(Phone.SOFT_LEFT);
        hallOfFame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        choose(5);
        Phone.waitUntil("help", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.page() == 8 && Phone.string(199).equals(Phone.get("Dialogs", "titleText"));
            }
        });
        // Help counts as shown once its body is longer than 20 characters.
        assertTrue(((String) Phone.get("Dialogs", "bodyText")).length() > 20);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
    }

    @Test
    public void d_optionsLastAfterRestart() throws Exception {
        choose(2);
        Phone.waitForMenu(15);
        // Sound on (setting 3 was answered No at the start), then the preset: the street rules
        // force settings 19 and 20 off.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.slot(3));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // RIGHT on the second row sets setting 18 to 1. Settings 19 and 20 are polled for up to 2
        // s instead of being asserted at once.
        assertEquals(1, Phone.slot(18));
        Phone.waitUntil("the preset applied", 2000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.slot(19) == 1 && Phone.slot(20) == 1;
            }
        });
        // CPU level: two steps to Hard.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.slot(12));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        // Row 6 ends the MIDlet. The store below is only touched after the game thread has died,
        // so it is not changed while the MIDlet can still write to it.
        MenuTest.choose(6);
        Phone.waitUntil("the MIDlet to end", 10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Thread) Phone.field(Phone.midlet, "gameThread")).isAlive();
            }
        });

        // "game_scores" cannot be read now: it is deleted and written again with the current values.
        RecordStore rs = RecordStore.openRecordStore("game_scores", false);
        // Record 1 is overwritten with a single byte. The check after the restart that it is
        // longer than one byte shows the MIDlet wrote it again.
        rs.setRecord(1, new byte[] {1}, 0, 1);
        rs.closeRecordStore();

        // start, not startNew, keeps the record stores, so the options set above must come back
        // from storage.
        Phone.start();
        Phone.soundQuestion();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(3);
        assertEquals(2, Phone.slot(12));
        assertEquals(1, Phone.slot(18));
        // The stored CPU level shows up both in setting 12 and in saveData.level, and both are 2.
        assertEquals(2, ((Number) Phone.field(Phone.field(Phone.state(), "saveData"), "level")).intValue());
        rs = RecordStore.openRecordStore("game_scores", false);
        assertTrue(rs.getRecord(1).length > 1);
        rs.closeRecordStore();
    }
}
