/*
 * Drives the game through the Player helper and checks the title menu, each screen it opens, and
 * the hiscore calls against a server that Player switches up and down. All tests share the static
 * state in GameCanvas and Board. Each test starts from the title menu, so each one finishes by
 * returning to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title menu and the screens it opens.
 */
public class MenuTest {

    /**
     * Runs once before every test, so the game keeps running and carries its state from one test
     * to the next.
     */
    @BeforeClass
    public static void start() throws Exception {
        Player.start();
    }

    /**
     * Gives on-screen line i as a String, so it can be compared with names.
     */
    private static String line(int i) {
        return new String(GameCanvas.lines[i]);
    }

    @Test
    public void titleMenuWrapsAndOpensEachScreen() throws Exception {
        assertEquals(0, GameCanvas.selectedLine);
        Player.press(Player.UP);
        assertEquals(5, GameCanvas.selectedLine);
        Player.press(Player.DOWN);
        assertEquals(0, GameCanvas.selectedLine);

        int[] opens = { Player.LEVEL_SELECT, Player.HELP, Player.DETAIL, Player.HISCORES, Player.CREDITS };
        // For each screen, the line whose choice goes back to the title, lined up with opens.
        int[] back = { 9, 0, 0, 2, 0 };
        for (int i = 0; i < opens.length; ++i) {
            Player.choose(i);
            assertEquals(opens[i], Board.state);
            Player.choose(back[i]);
            assertEquals(Player.TITLE, Board.state);
        }
    }

    @Test
    public void levelSelectStartsTheChosenLevelOrCancels() throws Exception {
        Player.choose(0);
        Player.choose(9);
        assertEquals(Player.TITLE, Board.state);

        Player.choose(0);
        Player.choose(2);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        assertEquals(3, Board.level);
        assertEquals(0, Board.score);
        assertEquals(3, Board.level_route);
        assertEquals(6, Board.level_heartBarTimer);
        Player.quitToTitle();
    }

    @Test
    public void instructionsWrapScrollAndReturn() throws Exception {
        Player.choose(1);
        assertEquals(Player.HELP, Board.state);
        // The help text is wrapped to at most 20 characters per line.
        for (char[] text : GameCanvas.lines) {
            assertTrue(text.length <= 20);
        }
        int top = GameCanvas.scrollPos.y;
        Player.hold(Player.DOWN);
        Player.frames(60);
        Player.release(Player.DOWN);
        // Holding DOWN lowers scrollPos.y, and holding UP raises it again.
        assertTrue(GameCanvas.scrollPos.y < top);
        int scrolled = GameCanvas.scrollPos.y;
        Player.hold(Player.UP);
        Player.frames(10);
        Player.release(Player.UP);
        assertTrue(GameCanvas.scrollPos.y > scrolled);
        Player.press(Player.FIRE);
        assertEquals(Player.TITLE, Board.state);
    }

    @Test
    public void lowDetailDropsTheImages() throws Exception {
        Player.choose(2);
        Player.choose(1);
        assertEquals(Player.TITLE, Board.state);
        assertEquals(1, Board.detailLevel);
        assertNull(Board.sprPipe);
        assertNull(Board.sprBannerOverlay);
        Player.choose(0);
        Player.choose(0);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        assertNull(Board.board_actors);
        Player.quitToTitle();

        Player.choose(2);
        Player.choose(0);
        assertEquals(0, Board.detailLevel);
        assertNotNull(Board.sprPipe);
    }

    @Test
    public void hiscoresShowTheLocalTableAndSubmitToTheGlobalOne() throws Exception {
        Player.serverUp();
        Player.choose(3);
        Player.choose(0);
        assertEquals(Player.LOCAL, Board.state);
        assertEquals(Board.hiscoreNms[2], line(4));
        assertEquals(Board.hiscoreNms[0], line(10));
        Player.press(Player.FIRE);

        GameUtil.submitScore(GameUtil.gameId, 0, "ZED", 900, "900", "");
        GameUtil.submitScore(GameUtil.gameId, 0, "AMY", 50, "50", "");
        // Clearing the flag makes opening the global table submit the local best, after which the
        // flag reads 1.
        Board.hiscoreSubmitted[2] = 0;
        Player.choose(3);
        Player.choose(1);
        Player.waitFor("the global table", () -> Board.state == Player.GLOBAL, 5000);
        assertEquals(1, Board.hiscoreSubmitted[2]);
        String best = Board.hiscoreNms[2];
        // ZED (900) ranks above the local best and AMY (50) below it.
        assertArrayEquals(new String[] { "ZED", best, "AMY" }, new String[] { line(4), line(7), line(10) });
        Player.press(Player.FIRE);

        Player.serverDown();
        Board.hiscoreSubmitted[1] = 0;
        Player.choose(3);
        Player.choose(1);
        Player.waitFor("the global table", () -> Board.state == Player.GLOBAL, 5000);
        assertEquals(0, Board.hiscoreSubmitted[1]);
        assertEquals("ZED", line(4));
        Player.press(Player.FIRE);
    }

    @Test
    public void hiscoreCallsFillTheGivenSlotsOrFailWithoutServer() throws Exception {
        Player.serverUp();
        assertEquals("KIM", GameUtil.submitScore(GameUtil.gameId, 1, "KIM", 70, "70", "|1.0|"));
        assertEquals("LEE", GameUtil.submitScore(GameUtil.gameId, 1, "LEE", 80, "80", "|1.0|"));
        String[] names = { "A", "B", "C", "D" };
        int[] scores = { 1, 2, 3, 4 };
        assertTrue(GameUtil.fetchScores(GameUtil.gameId, 1, names, scores, 1, 3, 5000L));
        // Slots 1 and 2 receive the two best scores, LEE 80 then KIM 70, while slots 0 and 3 keep
        // their values.
        assertArrayEquals(new String[] { "A", "LEE", "KIM", "D" }, names);
        assertArrayEquals(new int[] { 1, 80, 70, 4 }, scores);

        Player.serverDown();
        assertNull(GameUtil.submitScore(GameUtil.gameId, 1, "MAY", 90, "90", ""));
        assertFalse(GameUtil.fetchScores(GameUtil.gameId, 1, names, scores, 1, 3, 5000L));
        // A failed fetch leaves the arrays as they were.
        assertEquals("LEE", names[1]);
    }

    @Test
    public void creditsShowAndReturn() throws Exception {
        Player.choose(4);
        assertEquals("CREDITS", line(0));
        Player.press(Player.FIRE);
        assertEquals(Player.TITLE, Board.state);
    }
}
