import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: shows the Board, starts the game loop with a pool of Walkers and enters the
 * boot screen.
 */
public class GameMIDlet extends MIDlet {

    // Enough pieces for a full 6 x 10 grid plus falling and dying ones.
    private static final int POOL_SIZE = 80;

    private Board board;

    protected void startApp() throws MIDletStateChangeException {
        if (null != board) {
            return;
        }
        board = new Board();
        Display.getDisplay(this).setCurrent(board);
        try {
            GameCanvas.start(this, board, Walker.class, POOL_SIZE);
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
        Board.setState(0);
    } // end startApp

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

} // end class
