/*
 * Checks the season rules by calling the MIDlet's own methods through reflection, on one emulated
 * phone taken to the main menu once for the class. setupTeam builds a fresh season and schedule
 * for a team. at puts that season at a chosen round and win count, and result sets the final
 * scores and calls seasonTick. The tests then read round, wins, rank, seasonOver and setting 8
 * back from the shared saveData object. Each test sets up its own season, so none relies on the
 * run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the season rests on, through CityHoops's own methods on the running MIDlet. */
public class SeasonRulesTest {
    static Object game;
    static Object state;
    /**
     * Read only once, after start-up. Every later check reads this same object, so the values set
     * by setupTeam must land in it.
     */
    static Object saveData;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.toMainMenu();
        game = Phone.midlet;
        state = Phone.state();
        saveData = Phone.field(state, "saveData");
    }

    static int[] schedule() throws Exception {
        return (int[]) Phone.field(saveData, "schedule");
    }

    static Object team(int i) throws Exception {
        return Array.get(Phone.field(state, "teams"), i);
    }

    static int conference(int i) throws Exception {
        return ((Byte) Phone.field(team(i), "conference")).intValue();
    }

    static int statSum(int i) throws Exception {
        // Sums the 12 stats; with each from 0 to 9, the sum ranges from 0 to 108.
        byte[] stats = (byte[]) Phone.field(team(i), "stats");
        int sum = 0;
        for (int s = 0; s < 12; s++) {
            sum += stats[s];
        }
        return sum;
    }

    @Test
    public void scheduleOfEveryTeam() throws Exception {
        int count = Phone.intField(state, "teamCount");
        for (int t = 0; t < count; t++) {
            Phone.invoke(game, "setupTeam", Integer.valueOf(t));
            int[] s = schedule();
            // A fresh season sets setting 8 to 0, seasonOver to false and rank to -1, whatever the
            // previous team's season left behind.
            assertEquals(0, Phone.slot(8));
            assertFalse(((Boolean) Phone.field(saveData, "seasonOver")).booleanValue());
            assertEquals(-1, Phone.intField(saveData, "rank"));
            // Rounds 0-14: fifteen different opponents; the own conference's teams come last.
            int own = 0;
            for (int i = 0; i < 15; i++) {
                assertTrue(s[i] >= 0 && s[i] != t);
                for (int j = 0; j < i; j++) {
                    assertTrue(s[i] != s[j]);
                }
                // own counts the own-conference opponents seen so far. Any other-conference
                // opponent after the first own one fails, so with A as the team's conference, the
                // order B, B, A passes but A, B fails.
                if (conference(s[i]) == conference(t)) {
                    own++;
                } else {
                    assertEquals("own-conference teams end the regular season", 0, own);
                }
            }
            // Play-offs: 17-20 four strong teams, 18 the strongest pick; 15 and 16 from two other conferences.
            for (int i = 17; i <= 20; i++) {
                // Opponents 17 to 20 must each have a stat sum above 58, out of at most 108.
                assertTrue(s[i] != t && statSum(s[i]) > 58);
                for (int j = 17; j < i; j++) {
                    assertTrue(s[i] != s[j]);
                }
            }
            assertTrue(conference(s[15]) != conference(t) && conference(s[16]) != conference(t));
            assertTrue(conference(s[15]) != conference(s[16]));
            // By stat sum, round 16's opponent is at least as strong as round 15's.
            assertTrue(statSum(s[16]) >= statSum(s[15]));
        }
    }

    @Test
    public void opponentOfEachRound() throws Exception {
        Phone.invoke(game, "setupTeam", Integer.valueOf(3));
        int[] s = schedule();
        for (int round = 0; round <= 18; round++) {
            Phone.set(saveData, "round", Byte.valueOf((byte) round));
            // Both branches pick s[round], so round 16 expects s[16] and round 3 expects s[3].
            int expected = round < 15 ? s[round] : s[round == 15 ? 15 : round];
            assertEquals("round " + round, expected,
                    ((Integer) Phone.invoke(game, "getPlayerSlot", Integer.valueOf(round))).intValue());
        }
    }

    /** Plays the result of one season match into seasonTick. */
    static void result(boolean win) throws Exception {
        Object user = Phone.invoke(state, "getUserPlayer");
        Object cpu = Phone.invoke(state, "getCpuPlayer");
        // The score is 21 to 10 either way, so the winner is never tied.
        Phone.set(user, "score", Integer.valueOf(win ? 21 : 10));
        Phone.set(cpu, "score", Integer.valueOf(win ? 10 : 21));
        Phone.invoke(game, "seasonTick");
    }

    static void at(int round, int wins) throws Exception {
        // Each call uses team 0 with a fresh season, so an earlier case's rank or season end does
        // not carry over.
        Phone.invoke(game, "setupTeam", Integer.valueOf(0));
        Phone.set(saveData, "round", Byte.valueOf((byte) round));
        Phone.set(saveData, "wins", Byte.valueOf((byte) wins));
    }

    static boolean over() throws Exception {
        return ((Boolean) Phone.field(saveData, "seasonOver")).booleanValue();
    }

    @Test
    public void rankAfterRoundsTenToFifteen() throws Exception {
        // {round before the match, wins before, win?, expected rank}
        int[][] cases = {
            {8, 6, 1, -1}, {9, 7, 1, 8}, {9, 6, 0, 16}, {10, 8, 1, 1}, {11, 7, 1, 8}, {12, 5, 1, 16},
            {13, 10, 0, 8}, {13, 3, 1, -1}, {14, 10, 1, 1}
        };
        for (int i = 0; i < cases.length; i++) {
            // Trace of {9, 7, 1, 8}: at round 9 with 7 wins, a win gives 8 wins after round 10 and
            // rank 8. In {13, 3, 1, -1}, 4 wins after 14 rounds stay unranked.
            at(cases[i][0], cases[i][1]);
            result(cases[i][2] == 1);
            assertEquals("case " + i, cases[i][3], Phone.intField(saveData, "rank"));
            // Every match also moves the round on by exactly one.
            assertEquals(cases[i][0] + 1, Phone.intField(saveData, "round"));
        }
    }

    @Test
    public void endOfTheSeason() throws Exception {
        // The 15th match without a rank ends the season; with rank 1 it goes on.
        at(14, 5);
        // At round 14 with 5 wins, a loss ends the season and sets setting 8 to 1. At round 14
        // with 11 wins, a win lets the season go on and setting 8 stays 0.
        result(false);
        assertTrue(over());
        assertEquals(1, Phone.slot(8));
        at(14, 11);
        result(true);
        assertFalse(over());
        assertEquals(0, Phone.slot(8));
        // A play-off loss ends it; a won play-off goes on until the final.
        at(16, 13);
        result(false);
        assertTrue(over());
        // After the lost match of round 16, schedule entry 20 holds the same team as entry 16.
        assertEquals(s(16), s(20));
        at(16, 13);
        result(true);
        assertFalse(over());
        // A win at round 18 ends the season as well.
        at(18, 15);
        result(true);
        assertTrue(over());
    }

    static int s(int i) throws Exception {
        // Reads the schedule again on each call, so it reflects the latest setupTeam.
        return schedule()[i];
    }
}
