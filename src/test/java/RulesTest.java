/*
 * Checks game rules directly on Board, Walker, GameUtil and EntityList, with the MIDlet booted
 * once so the static game data is set up. Route tests place landed pieces in Board.grid by hand
 * and run one search pass from column 0 the way Board does. They count the cells queued in
 * Board.incoming and the hits on the goal and the left edge. clearGrid empties the grid and
 * incoming after each test. Other tests call private Board methods by reflection, drive name entry
 * by keys, wrap text, walk a list while removing from it, and round-trip the record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play and the menus rest on: route search, piece kinds, the hiscore table,
 * name entry, text wrapping, the entity lists and the record stores.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Player.start();
    }

    @After
    public void clearGrid() {
        // Empties every cell and the incoming queue, so pieces placed by one test never join
        // another test's routes.
        for (Walker[] column : Board.grid) {
            java.util.Arrays.fill(column, null);
        }
        Board.incoming.clear();
    }

    /** Puts a landed piece of kind and rotation at (col, row). */
    private static Walker piece(int col, int row, int kind, int rotation) {
        Walker piece = new Walker();
        piece.state = 1;
        piece.kind = kind;
        piece.frame = rotation;
        piece.position.set(col, row);
        // The piece is written straight into the grid, so it replaces any piece already in that
        // cell.
        Board.grid[col][row] = piece;
        return piece;
    }

    /** Runs one route search pass from the piece at column 0 of row, as Board does. */
    private static boolean search(int row) {
        // A new pass number lets each piece tell whether it was already reached in this pass. The
        // counters and queue are reset so the asserts count this pass alone.
        ++Board.routePass;
        Board.incoming.clear();
        Walker.goalHits = 0;
        Walker.leftEdgeHits = 0;
        // The result is true when the search reaches the goal, as the goalHits checks below
        // confirm.
        return Board.grid[0][row].propagateMove(null, 0);
    }

    @Test
    public void routeFollowsOpeningsByKindAndRotation() {
        // Kind 4 rotation 0 is a straight pipe from left to right.
        for (int col = 0; col < 6; ++col) {
            piece(col, 9, 4, 0);
        }
        assertTrue(search(9));
        // All six pipes are queued, and the route touches the left edge once and the goal once.
        assertEquals(6, Board.incoming.size);
        assertEquals(1, Walker.goalHits);
        assertEquals(1, Walker.leftEdgeHits);

        // Turned upright it blocks the way; a blocked piece (kind 0) does too.
        piece(2, 9, 4, 1);
        // The upright pipe in column 2 cuts the route, so the goal is never reached.
        assertFalse(search(9));
        assertEquals(0, Walker.goalHits);
        piece(2, 9, 0, 0);
        assertFalse(search(9));

        // Corners: in from the left and down, then along the bottom row.
        piece(0, 8, 3, 1);
        piece(0, 9, 3, 3);
        piece(2, 9, 4, 0);
        assertTrue(search(8));
        // Seven cells are queued: the corner at (0, 8) and all six cells of row 9. There are two
        // left-edge hits, one for each corner in column 0.
        assertEquals(7, Board.incoming.size);
        assertEquals(2, Walker.leftEdgeHits);

        // A piece in the last column needs its right opening to reach the goal.
        piece(5, 9, 2, 2);
        assertFalse(search(8));
        assertEquals(0, Walker.goalHits);
    }

    @Test
    public void routeSearchVisitsEachPieceOncePerPass() {
        for (int col = 0; col < 6; ++col) {
            // Six kind-1 pieces fill row 9, and two more sit on row 8 above columns 0 and 1.
            piece(col, 9, 1, 0);
        }
        piece(0, 8, 1, 0);
        piece(1, 8, 1, 0);
        assertTrue(search(9));
        // All eight cells are queued once each, with a left-edge hit for each of the two pieces in
        // column 0.
        assertEquals(8, Board.incoming.size);
        assertEquals(2, Walker.leftEdgeHits);
        assertEquals(1, Walker.goalHits);
        // Within the same pass nothing is reached twice.
        assertFalse(Board.grid[0][8].propagateMove(null, 0));
        // The repeat call adds nothing, so the queue stays at 8.
        assertEquals(8, Board.incoming.size);
    }

    @Test
    public void pickKindKeepsEachKindNearItsLevelWeight() {
        // Weights come from the first and fifteenth rows of KIND_WEIGHTS for levels 1 and 40, and
        // they act as counts per 100 picks.
        int[][] weights = { Board.KIND_WEIGHTS[0], Board.KIND_WEIGHTS[14] };
        int[] levels = { 1, 40 };
        for (int l = 0; l < levels.length; ++l) {
            // Both counters are zeroed for each level and bumped after every pick, the way a spawn
            // bumps them.
            Walker.totalSpawns = 0;
            java.util.Arrays.fill(Walker.spawnCounts, 0);
            for (int i = 0; i < 100; ++i) {
                ++Walker.spawnCounts[Walker.pickKind(levels[l])];
                ++Walker.totalSpawns;
            }
            for (int kind = 0; kind < 5; ++kind) {
                // Each of the five kinds must land within 2 of its weight over the 100 picks.
                assertTrue(Math.abs(Walker.spawnCounts[kind] - weights[l][kind]) <= 2);
            }
        }
        // At level 1, kind 0, the blocked piece, has no weight.
        assertEquals(0, Board.KIND_WEIGHTS[0][0]);
    }

    @Test
    public void addHiscoreKeepsTheLocalSlotsInRisingOrder() throws Exception {
        Method addHiscore = Board.class.getDeclaredMethod("addHiscore", String.class, int.class, int.class);
        addHiscore.setAccessible(true);
        System.arraycopy(new String[] { "TOM", "DICK", "HARRY" }, 0, Board.hiscoreNms, 0, 3);
        // Slots hold scores in rising order, so index 0 is the lowest.
        System.arraycopy(new int[] { 100, 200, 500 }, 0, Board.hiscoreScr, 0, 3);
        System.arraycopy(new int[] { 1, 2, 3 }, 0, Board.hiscoreLvl, 0, 3);
        try {
            addHiscore.invoke(null, "LOW", 100, 9);
            // LOW's 100 does not beat the lowest 100, so it is dropped. MID's 300 pushes out TOM
            // and settles between 200 and 500, with levels moving along with the names.
            addHiscore.invoke(null, "MID", 300, 4);
            assertArrayEquals(new String[] { "DICK", "MID", "HARRY" }, java.util.Arrays.copyOf(Board.hiscoreNms, 3));
            assertArrayEquals(new int[] { 2, 4, 3 }, java.util.Arrays.copyOf(Board.hiscoreLvl, 3));
            // TOP's 900 goes to the top, shifting the rest down and dropping DICK. BOT's 301 then
            // beats MID's 300, giving 301, 500, 900.
            addHiscore.invoke(null, "TOP", 900, 5);
            assertArrayEquals(new String[] { "MID", "HARRY", "TOP" }, java.util.Arrays.copyOf(Board.hiscoreNms, 3));
            addHiscore.invoke(null, "BOT", 301, 6);
            assertArrayEquals(new int[] { 301, 500, 900 }, java.util.Arrays.copyOf(Board.hiscoreScr, 3));
        } finally {
            // The state goes back to the title whatever happens, so later tests start their menus
            // from there.
            Board.setState(Player.TITLE);
        }
    }

    @Test
    public void nameCharactersCycleAndErase() throws Exception {
        Player.playPaused(1);
        // One point above the lowest local score is enough to qualify for name entry.
        Board.score = Board.hiscoreScr[0] + 1;
        Board.currHiscoreNm[0] = "A.........";
        Board.setState(Player.NAME_ENTRY);
        // The second-last text line is the live name buffer, so it changes as keys are pressed.
        char[] name = GameCanvas.lines[GameCanvas.lines.length - 2];
        int[] keys = { Player.UP, Player.DOWN, Player.DOWN, Player.DOWN, Player.UP, Player.UP };
        // From A, UP gives B and DOWN brings it back to A; the further DOWNs and UPs step through
        // the characters listed in cycle.
        String cycle = "BAe9eA";
        for (int i = 0; i < keys.length; ++i) {
            Player.press(keys[i]);
            assertEquals(cycle.charAt(i), name[0]);
        }
        for (int i = 0; i < 12; ++i) {
            Player.press(Player.DOWN);
        }
        // Twelve DOWNs from A end on Z, and one UP from Z gives 0.
        assertEquals('Z', name[0]);
        Player.press(Player.UP);
        assertEquals('0', name[0]);

        Player.press(Player.FIRE);
        // FIRE moves to the next slot and starts it with the same character.
        assertEquals("00........", new String(name));
        Player.press(Player.LEFT);
        Player.press(Player.LEFT);
        // The two LEFT presses take the name back from two characters to one.
        assertEquals("0.........", new String(name));
        Player.press(Player.FIRE);
        for (int i = 0; i < 10; ++i) {
            Player.press(Player.UP);
        }
        // After FIRE copies the 0, ten UPs reach the character shown as e. FIRE on it ends entry,
        // and the name is filed as 0 alone.
        assertEquals("0e........", new String(name));
        Player.press(Player.FIRE);
        Player.waitFor("the local table", () -> Board.state == Player.LOCAL, 3000);
        assertEquals("0", Board.hiscoreNms[0]);
        Player.press(Player.FIRE);
    }

    @Test
    public void wrapLinesSplitsWrapsAndCuts() {
        char[][] lines = GameUtil.wrapLines("AB CD EF\n\nLONGWORD", true, 5);
        // At width 5, spaces break words and a blank line stays as an empty line. A word longer
        // than the width is cut after 5 characters.
        String[] expected = { "AB CD", "EF", "", "LONGW", "ORD" };
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < lines.length; ++i) {
            assertEquals(expected[i], new String(lines[i]));
        }
        // With false, the break keeps the leading space on the next line: AB CD at width 3 gives "
        // CD".
        assertEquals(" CD", new String(GameUtil.wrapLines("AB CD", false, 3)[1]));
        // At width 0 the text stays on a single line.
        assertEquals("NEWsHI CORE! X", new String(GameUtil.wrapLines("NEWsHI CORE! X", true, 0)[0]));
        // A line of only spaces is kept as it is, not trimmed.
        assertEquals("          ", new String(GameUtil.wrapLines("A\n          \nB", true, 20)[1]));
    }

    @Test
    public void entityListRemovalWhileWalkingKeepsTheWalkGoing() {
        EntityList list = new EntityList();
        ListNode[] nodes = new ListNode[5];
        for (int i = 0; i < nodes.length; ++i) {
            nodes[i] = new ListNode(Integer.valueOf(i));
            list.append(nodes[i]);
        }
        int visited = 0;
        // Removing the current node keeps its next link, so the walk still visits all five. Nodes
        // 0, 2 and 4 go, and 1 and 3 stay linked from head to tail.
        for (ListNode node = list.head; null != node; node = node.next) {
            ++visited;
            if (((Integer) node.item).intValue() % 2 == 0) {
                list.remove(node);
            }
        }
        assertEquals(5, visited);
        assertEquals(2, list.size);
        assertSame(nodes[1], list.head);
        assertSame(nodes[3], list.tail);
        assertSame(nodes[3], list.head.next);
        assertNull(list.tail.next);

        // addFirst puts 4 before 1. Removing the tail, 3, then makes 1 the tail with 4 before it.
        list.addFirst(nodes[4]);
        list.remove(nodes[3]);
        assertSame(nodes[1], list.tail);
        assertSame(nodes[4], list.tail.prev);
        list.clear();
        assertTrue(list.isEmpty());
    }

    @Test
    public void recordsRoundTripAndMissingStoresKeepDefaults() {
        GameUtil.saveRecord("TESTREC", new String[] { "ONE", "TWO" }, new int[] { 7, -8 });
        // A second save to the same store replaces the first.
        GameUtil.saveRecord("TESTREC", new String[] { "UNO", "DOS" }, new int[] { 9, 10 });
        String[] texts = new String[2];
        int[] values = new int[2];
        GameUtil.loadRecord("TESTREC", texts, values);
        assertArrayEquals(new String[] { "UNO", "DOS" }, texts);
        assertArrayEquals(new int[] { 9, 10 }, values);

        // A null text array saves numbers only.
        GameUtil.saveRecord("TESTNUM", null, new int[] { 3 });
        GameUtil.loadRecord("TESTNUM", null, values);
        assertEquals(3, values[0]);

        // Loading a missing store leaves both arrays as they were: values keeps 3 from TESTNUM and
        // 10 from TESTREC.
        GameUtil.loadRecord("NOSUCHSTORE", texts, values);
        assertArrayEquals(new String[] { "UNO", "DOS" }, texts);
        assertArrayEquals(new int[] { 3, 10 }, values);
    }
}
