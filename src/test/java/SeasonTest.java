import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A season: pick a team, play a match of the schedule, the season menu, a restart, abandon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    static Object state;
    static Object saveData;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.toMainMenu();
        state = Phone.state();
        saveData = Phone.field(state, "saveData");
    }

    static boolean seasonMode() throws Exception {
        return ((Boolean) Phone.field(Phone.midlet, "seasonMode")).booleanValue();
    }

    static int teamOf(int side) throws Exception {
        return Phone.intField(Array.get(Phone.field(state, "players"), side), "teamIndex");
    }

    @Test
    public void a_newSeasonPicksTeamAndPlaysFirstMatch() throws Exception {
        // A first start has no season running: the season row opens the team choice.
        assertEquals(1, Phone.slot(8));
        MenuTest.choose(1);
        MatchTest.gameMenu(5);
        int team = Phone.intField(saveData, "careerTeam");
        int count = Phone.intField(state, "teamCount");
        Phone.press(Phone.LEFT);
        assertEquals((team + count - 1) % count, Phone.intField(saveData, "careerTeam"));
        team = (team + count - 1) % count;
        MatchTest.row(1);
        Phone.press(Phone.FIRE);
        MatchTest.matchRuns();
        assertEquals(0, Phone.slot(8));
        assertTrue(seasonMode());
        int[] schedule = (int[]) Phone.field(saveData, "schedule");
        assertEquals(team, teamOf(0));
        assertEquals(schedule[0], teamOf(1));
    }

    @Test
    public void b_afterTheMatchRecordResultHallOfFameSeasonMenu() throws Exception {
        // The user leads 7 - 0 when the time runs out: a win of the first round.
        win();
        MatchTest.gameMenu(22);
        assertEquals(1, Phone.intField(saveData, "round"));
        assertEquals(1, Phone.intField(saveData, "wins"));
        String record = (String) Phone.get("Dialogs", "bodyText");
        assertTrue(record, record.indexOf("1") >= 0 && record.indexOf("0") >= 0);
        Phone.press(Phone.SOFT_LEFT);
        MatchTest.gameMenu(21);
        Phone.press(Phone.SOFT_LEFT);
        MenuTest.hallOfFame();
        Phone.press(Phone.SOFT_RIGHT);
        MatchTest.gameMenu(4);
        assertEquals(Phone.string(90), Phone.get("Dialogs", "titleText"));
    }

    @Test
    public void c_seasonMenuRosterAndNextMatch() throws Exception {
        MatchTest.row(1);
        Phone.press(Phone.FIRE);
        MatchTest.gameMenu(10);
        Phone.press(Phone.SOFT_RIGHT);
        MatchTest.gameMenu(4);
        MatchTest.row(0);
        Phone.press(Phone.FIRE);
        MatchTest.matchRuns();
        int[] schedule = (int[]) Phone.field(saveData, "schedule");
        assertEquals(schedule[1], teamOf(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        MatchTest.row(3);
        Phone.press(Phone.FIRE);
        MatchTest.gameMenu(7);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(3);
        assertEquals(Phone.string(36), Phone.get("Dialogs", "titleText"));
    }

    @Test
    public void d_seasonSurvivesRestartAndCanBeAbandoned() throws Exception {
        final int[] schedule = ((int[]) Phone.field(saveData, "schedule")).clone();
        MenuTest.choose(6);
        final Object first = Phone.midlet;
        Phone.waitUntil("the MIDlet to end", 10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Thread) Phone.field(first, "gameThread")).isAlive();
            }
        });
        Phone.start();
        Phone.soundQuestion();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        state = Phone.state();
        saveData = Phone.field(state, "saveData");
        assertEquals(0, Phone.slot(8));
        assertEquals(1, Phone.intField(saveData, "round"));
        for (int i = 0; i < 21; i++) {
            assertEquals(schedule[i], ((int[]) Phone.field(saveData, "schedule"))[i]);
        }
        // The Hall of Fame kept the 7 points of the won match.
        int[][][] points = (int[][][]) Phone.field(Phone.field(Phone.midlet, "hallOfFame"), "points");
        assertEquals(7, points[0][0][0]);
        // The running season opens the season menu; abandon, yes: the team choice of a new season.
        MenuTest.choose(1);
        MatchTest.gameMenu(4);
        MatchTest.row(2);
        Phone.press(Phone.FIRE);
        MatchTest.gameMenu(6);
        Phone.press(Phone.SOFT_LEFT);
        MatchTest.gameMenu(5);
        assertEquals(1, Phone.slot(8));
        assertTrue(((Boolean) Phone.field(saveData, "seasonOver")).booleanValue());
        assertFalse(Phone.intField(saveData, "careerTeam") < 0);
    }

    /** Ends the season's match under way with a 7 - 0 win. */
    static void win() throws Exception {
        Phone.set(Array.get(Phone.field(state, "players"), 0), "score", Integer.valueOf(7));
        Phone.set(Array.get(Phone.field(state, "players"), 1), "score", Integer.valueOf(0));
        Phone.set(state, "gameClock", Integer.valueOf(300));
    }

    @Test
    public void e_playOffsLeadToTheNextRoundAndTheChampion() throws Exception {
        // A new season from the team choice; its match is played as the semi-final.
        MatchTest.row(1);
        Phone.press(Phone.FIRE);
        MatchTest.matchRuns();
        Phone.set(saveData, "round", Byte.valueOf((byte) 17));
        Phone.set(saveData, "wins", Byte.valueOf((byte) 14));
        Phone.set(saveData, "rank", Byte.valueOf((byte) 1));
        win();
        // A won semi-final: the next play-off round, the final.
        MatchTest.gameMenu(23);
        assertTrue(((String) Phone.get("Dialogs", "bodyText")).indexOf(Phone.string(114)) >= 0);
        Phone.press(Phone.SOFT_LEFT);
        MatchTest.gameMenu(21);
        Phone.press(Phone.SOFT_RIGHT);
        MatchTest.gameMenu(4);
        MatchTest.row(0);
        Phone.press(Phone.FIRE);
        MatchTest.matchRuns();
        win();
        // The won final ends the season: its end, then the champion, the user's team, with the trophy.
        MatchTest.gameMenu(28);
        assertTrue(((Boolean) Phone.field(saveData, "seasonOver")).booleanValue());
        Phone.press(Phone.SOFT_LEFT);
        MatchTest.gameMenu(27);
        String team = (String) Phone.field(Array.get(Phone.field(state, "teams"), Phone.intField(saveData, "careerTeam")), "name");
        assertTrue(((String) Phone.get("Dialogs", "bodyText")).indexOf(team) >= 0);
        Phone.press(Phone.SOFT_LEFT);
        MatchTest.gameMenu(21);
        assertEquals(1, Phone.slot(8));
        // The Hall of Fame after the season's end leads to the main menu, and a new season.
        Phone.press(Phone.SOFT_LEFT);
        MenuTest.hallOfFame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(3);
        assertFalse(seasonMode());
        assertEquals(Phone.intField(saveData, "homeTeam"), teamOf(0));
        MenuTest.choose(1);
        MatchTest.gameMenu(5);
    }
}
