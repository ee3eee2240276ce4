import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An exhibition match against the CPU, from the setup menu to the Hall of Fame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    static Object state;
    static Object saveData;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.toMainMenu();
        state = Phone.state();
        saveData = Phone.field(state, "saveData");
    }

    /** Waits for a menu state of the game (listener 1) with its dialog open. */
    static void gameMenu(final int page) throws Exception {
        Phone.waitUntil("game menu state " + page, 10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 1 && Phone.page() == page
                        && Phone.intField(Phone.midlet, "screenMode") == 3;
            }
        });
        Thread.sleep(300);
    }

    static void row(int r) throws Exception {
        for (int i = 0; i < 12 && Phone.cursor() != r; i++) {
            Phone.press(Phone.cursor() > r ? Phone.UP : Phone.DOWN);
        }
        assertEquals("the cursor", r, Phone.cursor());
    }

    static String item(int r) throws Exception {
        return ((String[]) Phone.get("Dialogs", "items"))[r];
    }

    /** Waits for match mode: a match loaded, started or resumed. */
    static void matchRuns() throws Exception {
        Phone.waitUntil("the match to run", 20000, new Phone.Check() {
            public boolean ok() throws Exception {
                return mode() == 0;
            }
        });
    }

    static int mode() throws Exception {
        return Phone.intField(Phone.midlet, "screenMode");
    }

    static Object player(int side) throws Exception {
        return java.lang.reflect.Array.get(Phone.field(state, "players"), side);
    }

    static int score(int side) throws Exception {
        return Phone.intField(player(side), "score");
    }

    @Test
    public void a_setupCyclesTeamsAndCourt() throws Exception {
        MenuTest.choose(0);
        gameMenu(9);
        int home = Phone.intField(saveData, "homeTeam");
        int count = Phone.intField(state, "teamCount");
        row(1);
        String label = item(1);
        Phone.press(Phone.RIGHT);
        assertEquals((home + 1) % count, Phone.intField(saveData, "homeTeam"));
        assertFalse(label.equals(item(1)));
        Phone.press(Phone.LEFT);
        assertEquals(home, Phone.intField(saveData, "homeTeam"));
        int away = Phone.intField(saveData, "awayTeam");
        row(2);
        Phone.press(Phone.FIRE);
        assertEquals((away + 1) % count, Phone.intField(saveData, "awayTeam"));
        row(4);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intField(saveData, "courtType"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.intField(saveData, "courtType"));
        // Back returns to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
    }

    @Test
    public void b_rosterListsAndCards() throws Exception {
        MenuTest.choose(0);
        gameMenu(9);
        row(3);
        Phone.press(Phone.FIRE);
        gameMenu(10);
        row(0);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.cursor());
        Phone.press(Phone.SOFT_RIGHT);
        gameMenu(10);
        row(2);
        Phone.press(Phone.FIRE);
        gameMenu(11);
        Phone.press(Phone.SOFT_RIGHT);
        gameMenu(10);
        // The roster opened from the setup has Play as its last row, and back returns to the setup.
        assertEquals(Phone.string(28), item(4));
        Phone.press(Phone.SOFT_RIGHT);
        gameMenu(9);
    }

    @Test
    public void c_playLoadsThenMatchRunsPausesAndResumes() throws Exception {
        row(0);
        Phone.press(Phone.FIRE);
        matchRuns();
        assertTrue(Phone.intField(state, "loadProgress") > 100);
        final int start = Phone.intField(state, "gameClock");
        Phone.waitUntil("the clock to run", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField(state, "gameClock") < start - 500;
            }
        });
        // The soft key pauses: the pause menu, with the match kept.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        assertEquals(Phone.string(47), Phone.get("Dialogs", "titleText"));
        int left = Phone.intField(state, "gameClock");
        Thread.sleep(1000);
        assertEquals(left, Phone.intField(state, "gameClock"));
        // Help, and back to the pause menu.
        row(2);
        Phone.press(Phone.FIRE);
        gameMenu(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        // Continue: the same match, not loaded again.
        row(0);
        Phone.press(Phone.FIRE);
        matchRuns();
        assertTrue(Phone.intField(state, "loadProgress") > 100);
        assertTrue(Phone.intField(state, "gameClock") <= left);
        // The phone hides the canvas (a call): the match pauses into the pause menu.
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent();
        Phone.invoke(canvas, "hideNotify");
        Phone.invoke(canvas, "showNotify");
        Phone.waitForMenu(3);
        assertEquals(Phone.string(47), Phone.get("Dialogs", "titleText"));
        Phone.press(Phone.FIRE);
        matchRuns();
    }

    @Test
    public void d_userAndCpuPlayUntilTheTimeIsOut() throws Exception {
        // The user's keys: Left passes to the forward, a held fire charges a shot. The CPU plays its side.
        final int total = score(0) + score(1);
        for (int i = 0; i < 20 && score(0) + score(1) == total; i++) {
            Phone.press(Phone.LEFT);
            Phone.down(Phone.FIRE);
            Thread.sleep(900);
            Phone.up(Phone.FIRE);
            Thread.sleep(1500);
        }
        assertTrue("a basket was scored", score(0) + score(1) > total);
        // The time runs out: the result screen with the score, and the career counts the match.
        Phone.set(state, "gameClock", Integer.valueOf(300));
        gameMenu(21);
        String text = (String) Phone.get("Dialogs", "bodyText");
        assertTrue(text, text.indexOf(score(0) + "") >= 0 && text.indexOf(score(1) + "") >= 0);
        assertEquals(1, Phone.intField(Phone.field(state, "bestScore"), "level"));
        // Yes: the Hall of Fame after a match, with the placement line; back to the main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the Hall of Fame", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 2 && Phone.string(274).equals(Phone.get("Dialogs", "titleText"));
            }
        });
        String placed = Phone.string(score(0) > 0 ? 262 : 263);
        String body = (String) Phone.get("Dialogs", "bodyText");
        assertTrue(body, body.startsWith(placed.substring(0, placed.indexOf('%'))));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        assertEquals(Phone.string(36), Phone.get("Dialogs", "titleText"));
        // The match's end leaves no season running: the season row still starts a new one.
        assertEquals(1, Phone.slot(8));
    }

    static int offense(Object view) throws Exception {
        return Phone.intField(view, "offense");
    }

    static boolean active() throws Exception {
        return ((Boolean) Phone.field(state, "active")).booleanValue();
    }

    /**
     * The rules of a play, on a paused match (the game thread then leaves it alone): a basket
     * scores for the side with the ball, the play's end gives the ball to the other side, the
     * clocks run only while the ball is live, an expired shot clock turns the ball over, and the
     * match ends at the time or at the points of option 15.
     */
    @Test
    public void e_rulesOfAPlayAndTheEndOfTheMatch() throws Exception {
        MenuTest.choose(0);
        gameMenu(9);
        row(0);
        Phone.press(Phone.FIRE);
        matchRuns();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        Object view = Phone.field(Phone.midlet, "renderer");
        Object ball = Phone.field(state, "ball");
        Object scheduler = Phone.field(state, "scheduler");
        Integer zero = Integer.valueOf(0);

        int side = offense(view);
        int before = score(side);
        Phone.cls("PlayerSlot").getDeclaredMethod("award", Phone.cls("GameState"), int.class)
                .invoke(null, state, Integer.valueOf(2));
        assertEquals(before + 2, score(side));
        Phone.invoke(view, "onKey", Integer.valueOf(2), zero);
        assertEquals(1 - side, offense(view));
        assertFalse(active());
        Object guard = java.lang.reflect.Array.get(Phone.field(player(1 - side), "pieces"), 0);
        assertTrue(guard == Phone.invoke(ball, "getTarget"));
        assertEquals(24000, Phone.intField(state, "shotClock"));

        // The clocks: both run while the ball is live, neither after a play has ended.
        int z = Phone.intField(state, "gameClock");
        Phone.invoke(view, "tick", Integer.valueOf(100), zero);
        assertEquals(z - 100, Phone.intField(state, "gameClock"));
        assertEquals(24000 - 100, Phone.intField(state, "shotClock"));
        Phone.set(state, "active", Boolean.TRUE);
        Phone.invoke(view, "tick", Integer.valueOf(100), zero);
        assertEquals(z - 100, Phone.intField(state, "gameClock"));
        Phone.set(state, "active", Boolean.FALSE);

        // The shot clock runs out with the ball held: the ball goes over after the delayed event.
        side = offense(view);
        Phone.set(state, "shotClock", Integer.valueOf(50));
        Phone.invoke(view, "tick", Integer.valueOf(100), zero);
        assertTrue(active());
        // (CityHoops passes the scheduler's events to the view in match mode only.)
        Phone.set(Phone.midlet, "screenMode", Byte.valueOf((byte) 0));
        Phone.invoke(scheduler, "tick", Integer.valueOf(800));
        Phone.set(Phone.midlet, "screenMode", Byte.valueOf((byte) -1));
        assertEquals(1 - side, offense(view));
        assertFalse(active());

        // Game to 11: a basket that reaches it ends the match at the end of the play.
        Phone.set(saveData, "gameTo", Byte.valueOf((byte) 1));
        Phone.set(player(0), "score", Integer.valueOf(11));
        int played = Phone.intField(Phone.field(state, "bestScore"), "level");
        Phone.invoke(view, "onKey", Integer.valueOf(1), zero);
        assertFalse(((Boolean) Phone.field(view, "running")).booleanValue());
        assertEquals(played + 1, Phone.intField(Phone.field(state, "bestScore"), "level"));
        assertEquals(played + 1, Phone.intField(Phone.field(state, "bestScore"), "lives") 
                + Phone.intField(Phone.field(state, "bestScore"), "coins"));
        assertEquals(21, Phone.intField(Phone.midlet, "nextScreen"));
    }
}
