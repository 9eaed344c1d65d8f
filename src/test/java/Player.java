import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, with the hiscore stand-in of stubs/ beside it,
 * and plays it by its keys as a player would.
 */
final class Player {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = '1', GAME_B = '3', SELECT = '*';
    static final int BOOT = 0, TITLE = 1, LEVEL_SELECT = 2, PLAY = 3, PAUSE = 5, QUIT = 6, HELP = 7, DETAIL = 8,
            NAME_ENTRY = 9, HISCORES = 10, LOCAL = 11, GLOBAL = 13, CREDITS = 14, LEVEL_END = 18, GAME_OVER = 20;

    private static int port;
    private static Process server;

    private Player() {
    }

    /** Starts the hiscore stand-in and the MIDlet, pointing its Hiscore-URL at the stand-in. */
    static void boot() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        serverUp();
        File jad = new File("target/test.jad");
        String text = new String(Files.readAllBytes(new File("program.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("Hiscore-URL: .*", "Hiscore-URL: http://localhost:" + port + "/")
                .getBytes("UTF-8"));
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad",
                jad.getPath() });
    }

    /** Boots and skips the splash with select, as soon as the game takes keys. */
    static void start() throws Exception {
        boot();
        Thread.sleep(600);
        press(SELECT);
        waitFor("title", () -> Board.state == TITLE, 3000);
    }

    static void serverUp() throws Exception {
        if (null != server && server.isAlive()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HiscoreServer.java",
                Integer.toString(port)).redirectErrorStream(true).redirectOutput(new File("target/hiscore-server.log")).start();
        waitFor("hiscore stand-in", () -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    static void serverDown() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.frameCounter + n;
        waitFor(n + " frames", () -> GameCanvas.frameCounter >= end, 5000);
    }

    static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        frames(3);
    }

    static void hold(int key) {
        GameCanvas.instance.keyPressed(key);
    }

    static void release(int key) {
        GameCanvas.instance.keyReleased(key);
    }

    /** Moves the menu selection down to line and selects it. */
    static void choose(int line) throws InterruptedException {
        for (int i = 0; GameCanvas.selectedLine != line; ++i) {
            assertTrue("no line " + line + " in state " + Board.state, i < 12);
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /** The colour at (x, y) of the screen as the game paints it now. */
    static int screenPixel(int x, int y) {
        Image screen = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        synchronized (GameCanvas.instance) {
            GameCanvas.instance.paintLayers(screen.getGraphics());
        }
        return pixel(screen, x, y);
    }

    /** From the title, starts a game at level and pauses it before its first piece comes. */
    static void playPaused(int level) throws InterruptedException {
        choose(0);
        choose(level - 1);
        waitFor("play", () -> Board.state == PLAY, 2000);
        press(SELECT);
        waitFor("pause", () -> Board.state == PAUSE, 2000);
    }

    /** Puts a piece of kind into the grid at (col, row) through the game's own spawn, while paused. */
    static Walker spawn(int col, int row, int kind) throws Exception {
        Method spawnCell = Board.class.getDeclaredMethod("spawnCell", boolean.class, int.class, int.class);
        spawnCell.setAccessible(true);
        Walker piece = (Walker) spawnCell.invoke(null, false, col, row);
        piece.kind = kind;
        piece.frame = 0;
        return piece;
    }

    /** Leaves a game for the title through the pause menu. */
    static void quitToTitle() throws InterruptedException {
        if (Board.state != PAUSE) {
            press(SELECT);
        }
        choose(1);
        choose(1);
        waitFor("title", () -> Board.state == TITLE, 2000);
    }
}
