/*
 * Drives the running game through Player's key presses and checks the static state of Board and
 * GameCanvas as a player would see it. The tests cover a piece entering, moving, turning and
 * landing, a route being scored and removed, rogue pieces from an empty heart bar, game over with
 * name entry and hiscore filing, and the pause menu. Each test begins at the title that
 * Player.start reaches once for the class. backToTitle returns any game left in play or pause to
 * the title, so the next test's menu choices land on the same lines. Tests wait on conditions with
 * time limits, because the game loop runs on its own thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing the game by its keys.
 */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet boots once for the whole class, so its static game state carries over from
        // one test to the next.
        Player.start();
    }

    @After
    public void backToTitle() throws InterruptedException {
        // DOWN is released first because a test that fails while holding it never reaches its own
        // release, and the held key would steer the next test's menus.
        Player.release(Player.DOWN);
        // Tests that end in the hiscore tables leave by FIRE themselves, so only a game in play or
        // paused is quit here.
        if (Board.state == Player.PLAY || Board.state == Player.PAUSE) {
            Player.quitToTitle();
        }
    }

    @Test
    public void pieceEntersFallsIsSteeredAndLands() throws Exception {
        Player.choose(0);
        Player.choose(0);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        // The coming kind and rotation are read before the piece appears, so the spawned piece can
        // be checked to take both.
        int kind = Board.nextKind;
        int rotation = Board.nextRot;
        Player.waitFor("a piece", () -> null != Board.player, 2000);
        Walker piece = Board.player;
        assertEquals(kind, piece.kind);
        assertEquals(rotation, piece.frame);
        // A new piece enters at column 3.
        assertEquals(3, piece.position.x);

        Player.press(Player.LEFT);
        // The move left is awaited over frames, while the turns below are expected to be done
        // within the three frames that press waits.
        Player.waitFor("the move left", () -> piece.position.x == 2, 1000);
        Player.press(Player.GAME_B);
        // GAME_B turns one frame on and GAME_A one back, modulo 4: from rotation 3, GAME_B gives
        // 0.
        assertEquals((rotation + 1) % 4, piece.frame);
        Player.press(Player.GAME_A);
        assertEquals(rotation, piece.frame);

        Player.hold(Player.DOWN);
        // Holding DOWN drops the piece to the bottom row, row 9, in column 2 where it was steered;
        // state 1 is the landed state.
        Player.waitFor("the landing", () -> Board.grid[2][9] == piece, 8000);
        assertEquals(1, piece.state);
        // The next piece must be a different Walker, so the wait also proves the landed one is not
        // reused.
        Player.waitFor("the next piece", () -> null != Board.player && piece != Board.player, 3000);
        Player.release(Player.DOWN);

        // The landed piece stays drawn on the board; the empty cell beside it shows none.
        Player.press(Player.SELECT);
        // Sampling happens while paused, so no falling piece moves over the cells being read.
        Player.waitFor("pause", () -> Board.state == Player.PAUSE, 2000);
        assertEquals(pieceColour(), screenPixel(2, 9));
        assertNotEquals(pieceColour(), screenPixel(1, 9));
    }

    @Test
    public void pieceSteeredAsItReachesTheFloorStillMoves() throws Exception {
        Player.choose(0);
        Player.choose(0);
        Player.waitFor("a piece", () -> null != Board.player, 3000);
        Walker piece = Board.player;
        Player.hold(Player.DOWN);
        // The wait ends once the piece is less than 5 pixels above row 9, so RIGHT comes at the
        // last moment before landing.
        Player.waitFor("the piece near the floor", () -> piece.pixelPos.y >= 9 * Walker.cellSize - 5, 8000);
        Player.press(Player.RIGHT);
        // Steered from column 3, it must still land one column right, in column 4.
        Player.waitFor("the landing a column right", () -> Board.grid[4][9] == piece, 1000);
        Player.release(Player.DOWN);
    }

    private static int pieceColour() {
        // The top-left pixel of the sprite sheet's first frame serves as the colour a piece
        // paints.
        return Player.pixel(Walker.spriteSheet.frames[0], 0, 0);
    }

    /** The colour painted near the top left of a board cell. */
    private static int screenPixel(int col, int row) {
        Canvas canvas = GameCanvas.instance;
        // Centres the game area on the device canvas, then adds the board origin and col cells,
        // and steps 2 pixels in to avoid the cell edge; e.g. width 240, canvasWidth 176, origin x
        // 8, cellSize 16, col 2 give 32 + 8 + 32 + 2 = 74.
        int x = (canvas.getWidth() - GameCanvas.canvasWidth) / 2 + Board.boardOrigin.x + col * Walker.cellSize + 2;
        int y = (canvas.getHeight() - GameCanvas.canvasHeight) / 2 + Board.boardOrigin.y + row * Walker.cellSize + 2;
        return Player.screenPixel(x, y);
    }

    @Test
    public void routeIsScoredReleasedAndEndsTheLevel() throws Exception {
        // The game is paused before its first piece, so cells can be placed without a falling
        // piece in the way.
        Player.playPaused(1);
        for (int col = 0; col < 6; ++col) {
            // Kind-1 pieces across all six columns of row 9 form a route from the left edge to the
            // goal.
            Player.spawn(col, 9, 1);
        }
        // The kind-0 piece above column 0 should drop into row 9 once the route leaves.
        Walker above = Player.spawn(0, 8, 0);
        // One route left to finish the level.
        Board.level_route = 1;
        // Continuing from the pause lets the game find and score the route.
        Player.choose(0);

        Player.waitFor("the score", () -> Board.score > 0, 2000);
        // The score is the multiplier times 6 * 5 + 7 + 7, which is 44 at a multiplier of 1.
        assertEquals(Board.comboMultiplier * (6 * 5 + 7 + 7), Board.score);
        Player.waitFor("the route to leave", () -> Board.grid[0][9] == above, 5000);
        for (int col = 1; col < 6; ++col) {
            // Columns 1 to 5 have nothing above them, so their bottom cells stay empty.
            assertEquals(null, Board.grid[col][9]);
        }
        Player.waitFor("well done", () -> Board.state == Player.LEVEL_END, 3000);
        // Finishing the last route moves the game to level 2, which asks for 3 routes.
        assertEquals(2, Board.level);
        Player.press(Player.FIRE);
        Player.waitFor("level 2", () -> Board.state == Player.PLAY, 2000);
        assertEquals(3, Board.level_route);
    }

    @Test
    public void emptyHeartBarDropsRoguePieces() throws Exception {
        Player.choose(0);
        Player.choose(8);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        // At this level the heart bar timer starts at 3, and one landing takes it to 2.
        assertEquals(3, Board.level_heartBarTimer);
        Player.hold(Player.DOWN);
        Player.waitFor("a landing", () -> Board.level_heartBarTimer == 2, 8000);
        // DOWN stays held so that further landings empty the bar until the warning text shows.
        Player.waitFor("the warning", () -> GameCanvas.lines == Board.STRINGS_WARN, 15000);
        Player.release(Player.DOWN);
        Player.press(Player.SELECT);
        Player.waitFor("pause", () -> Board.state == Player.PAUSE, 2000);

        // Once the rogue pieces come, the timer is back at 3.
        assertEquals(3, Board.level_heartBarTimer);
        Set<Integer> columns = new HashSet<>();
        // Counts the distinct columns of active pieces still in state 0, not landed; there must be
        // ROGUE_CELLS[8] of them for this level.
        for (ListNode node = GameCanvas.active.head; null != node; node = node.next) {
            Walker piece = (Walker) node.item;
            if (0 == piece.state) {
                columns.add(piece.position.x);
            }
        }
        assertEquals(Board.ROGUE_CELLS[8], columns.size());
    }

    @Test
    public void pieceAtRestInTheTopRowEndsTheGame() throws Exception {
        Player.playPaused(1);
        // Blocked kind-0 pieces stack in column 3, the entry column, from row 9 up to row 1, so
        // the next piece comes to rest in the top row.
        for (int row = 9; row > 0; --row) {
            Player.spawn(3, row, 0);
        }
        Player.choose(0);
        Player.waitFor("game over", () -> Board.state == Player.GAME_OVER, 5000);
        // The third line of the game-over text holds the score of 0.
        assertEquals("SCORE:s0", new String(GameCanvas.lines[2]));
        // With a score of 0 no name entry comes: FIRE leads straight to the local table, and FIRE
        // again leaves it.
        Player.press(Player.FIRE);
        Player.waitFor("the local table", () -> Board.state == Player.LOCAL, 2000);
        Player.press(Player.FIRE);
    }

    @Test
    public void newHiscoreNameIsEnteredFiledSavedAndSubmitted() throws Exception {
        Player.playPaused(1);
        for (int row = 9; row > 0; --row) {
            Player.spawn(3, row, 0);
        }
        // A score of 300 places among the three local slots, so game over leads to name entry.
        Board.score = 300;
        Player.choose(0);
        Player.waitFor("game over", () -> Board.state == Player.GAME_OVER, 5000);
        Player.press(Player.FIRE);
        Player.waitFor("name entry", () -> Board.state == Player.NAME_ENTRY, 2000);

        // FIRE moves to the next slot and starts it with the previous character. So UP gives B,
        // FIRE and DOWN turn the copied B to A, and FIRE and DOWN turn the copied A one step down.
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.press(Player.DOWN);
        assertEquals("BAe.......", new String(GameCanvas.lines[GameCanvas.lines.length - 2]));
        // FIRE on that last character ends entry, and the name is filed without it, as BA.
        Player.press(Player.FIRE);
        Player.waitFor("the local table", () -> Board.state == Player.LOCAL, 3000);

        // The local slots keep rising order, so 300 sits in the middle.
        assertArrayEquals(new int[] { 200, 300, 500 }, new int[] { Board.hiscoreScr[0], Board.hiscoreScr[1],
                Board.hiscoreScr[2] });
        assertEquals("BA", Board.hiscoreNms[1]);
        String[] names = new String[6];
        int[] scores = new int[6];
        // The table is also written to the CADREHISCR record store and reads back the same.
        GameUtil.loadRecord("CADREHISCR", names, scores);
        assertEquals("BA", names[1]);
        assertEquals(300, scores[1]);
        // Slot 1 is marked as sent, and the server that Player started answers BA as the best
        // score for this game.
        assertEquals(1, Board.hiscoreSubmitted[1]);
        assertTrue(GameUtil.fetchScores(GameUtil.gameId, 0, names, scores, 0, 1, 5000L));
        assertEquals("BA", names[0]);
        Player.press(Player.FIRE);
    }

    @Test
    public void pauseContinuesTheSameBoardOrQuits() throws Exception {
        Player.playPaused(1);
        Walker piece = Player.spawn(0, 9, 0);
        Player.choose(0);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        // '#' pauses just as SELECT does.
        Player.press('#');
        Player.waitFor("pause", () -> Board.state == Player.PAUSE, 2000);
        // The placed piece is the same Walker in the same cell after pausing and continuing, so
        // continuing does not rebuild the board.
        assertSame(piece, Board.grid[0][9]);
        Player.choose(0);
        Player.waitFor("play", () -> Board.state == Player.PLAY, 2000);
        assertSame(piece, Board.grid[0][9]);

        Display display = Display.getDisplay(GameCanvas.midlet);
        display.setCurrent(new Form("elsewhere"));
        // Showing another Displayable hides the canvas, and the game pauses by itself.
        Player.waitFor("pause on hiding", () -> Board.state == Player.PAUSE, 2000);
        display.setCurrent(GameCanvas.instance);
        Player.choose(1);
        assertEquals(Player.QUIT, Board.state);
        Player.choose(0);
        assertEquals(Player.PAUSE, Board.state);
        Player.choose(1);
        Player.choose(1);
        assertEquals(Player.TITLE, Board.state);
    }

    @Test
    public void quitWhileARouteLeavesStartsTheNextGameClean() throws Exception {
        // Two games on the same board: the first is quit while its route is still leaving, and the
        // second must score and clear its own route.
        for (int game = 0; game < 2; ++game) {
            Player.playPaused(1);
            for (int col = 0; col < 6; ++col) {
                Player.spawn(col, 9, 1);
            }
            Player.choose(0);
            Player.waitFor("the route", () -> Board.score > 0, 2000);
            if (0 == game) {
                Player.press(Player.SELECT);
                Player.waitFor("pause", () -> Board.state == Player.PAUSE, 2000);
                // Board.incoming holds the route's cells while they leave, so it is not empty at
                // this pause.
                assertTrue("the route still leaving", Board.incoming.size > 0);
                Player.quitToTitle();
            }
        }
        for (int col = 0; col < 6; ++col) {
            final int c = col;
            // Each bottom cell must empty within 3 seconds during the second game.
            Player.waitFor("cell " + col + " to leave", () -> null == Board.grid[c][9], 3000);
        }
    }
}
