/*
 * Boots the MIDlet without skipping the splash and runs its tests in name order, each resting on
 * the one before. The splash leads to the title, an EXIT writes settings and hiscores to the
 * record stores, and a new Board then reads them back or resets them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, EXIT and the data saved between starts, in that order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * The boot time is kept to check that the title comes more than 2.5 seconds later.
     */
    private static long booted;

    @BeforeClass
    public static void boot() throws Exception {
        Player.boot();
        booted = System.currentTimeMillis();
    }

    @Test
    public void a_startShowsTheSplashThenTheTitle() throws Exception {
        assertEquals(Player.BOOT, Board.state);
        assertNotNull(GameCanvas.backdrop);
        assertEquals(102, Board.states[0]);
        // Once the timer falls below 1900, the pixel at the camera position matches the backdrop's
        // top-left pixel.
        Player.waitFor("the fade to clear", () -> Board.timer < 1900, 3000);
        assertEquals(Player.pixel(GameCanvas.backdrop.frames[0], 0, 0),
                Player.screenPixel(GameCanvas.cameraPos.x, GameCanvas.cameraPos.y));
        Player.waitFor("title", () -> Board.state == Player.TITLE, 5000);
        assertTrue(System.currentTimeMillis() - booted > 2500);
    }

    @Test
    public void b_exitSavesSettingsAndTablesAndCloses() throws Exception {
        Player.choose(2);
        Player.choose(1);
        Board.hiscoreNms[0] = "ZOE";
        Board.currHiscoreNm[0] = "ZOEe......";
        Player.press(Player.UP);
        // FIRE is held rather than pressed, because press would wait for frames that stop once the
        // MIDlet closes.
        GameCanvas.instance.keyPressed(Player.FIRE);
        Player.waitFor("the MIDlet to close", () -> GameCanvas.midlet != MIDletBridge.getCurrentMIDlet(), 3000);

        int[] settings = new int[2];
        GameUtil.loadRecord("CADRESET", null, settings);
        // The saved settings read back as 36 and 1.
        assertArrayEquals(new int[] { 36, 1 }, settings);
        String[] names = new String[6];
        GameUtil.loadRecord("CADREHISCR", names, new int[6]);
        assertEquals("ZOE", names[0]);
    }

    @Test
    public void c_nextStartReadsSavedDataBackOrResetsAnotherVersion() throws Exception {
        Board.hiscoreNms[0] = "TOM";
        Board.currHiscoreNm[0] = "A.........";
        // A new Board loads the saved tables, overwriting the names that were just changed.
        new Board();
        assertEquals("ZOE", Board.hiscoreNms[0]);
        assertEquals("ZOEe......", Board.currHiscoreNm[0]);
        assertEquals(1, Board.detailLevel);

        // With 101 as the first value of CADREEXTD, the next Board keeps TOM and sets states[0]
        // back to 102.
        GameUtil.saveRecord("CADREEXTD", null, new int[] { 101, 0, 0, 0, 0, 0, 0, 0 });
        Board.hiscoreNms[0] = "TOM";
        new Board();
        assertEquals("TOM", Board.hiscoreNms[0]);
        assertEquals(102, Board.states[0]);
    }
}
