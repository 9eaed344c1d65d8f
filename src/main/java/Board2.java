import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board background, cached in horizontal bands: one image per band, filled with the band's
 * colour and holding every actor of nodeList drawn into it. Board redraws a band when something in
 * it changes and copies all of them to the screen every frame.
 */
public class Board2 {

    // The size of one band.
    public Rect cellSize;
    // The y of each band's top, and the bottom edge last.
    public int[] rowY;
    // The colour of each band, as cells[column][row].
    public int[][] cells;
    // Actors drawn into the bands: the level background and the landed pieces.
    public EntityList nodeList = new EntityList();

    private Image[] bands;
    // The view through which actors are drawn into one band.
    private final Overlay bandView = new Overlay();

    /**
     * A board of size pixels in tiles.x by tiles.y bands, the first band's top at origin.y. The
     * flags are not used by this background.
     */
    public Board2(Rect size, Rect tiles, Rect origin, int[][] cells, int flags) {
        this.cells = cells;
        cellSize = new Rect(size.x / tiles.x, size.y / tiles.y);
        rowY = new int[tiles.y + 1];
        for (int i = 0; i < rowY.length; ++i) {
            rowY[i] = origin.y + i * cellSize.y;
        }
        bandView.size.set(cellSize);
    } // end constructor

    /**
     * Makes the band images and draws them all.
     */
    public void build() {
        if (null == bands) {
            bands = new Image[rowY.length - 1];
            for (int i = 0; i < bands.length; ++i) {
                bands[i] = Image.createImage(cellSize.x, cellSize.y);
            }
        }
        for (int i = 0; i < bands.length; ++i) {
            redrawRow(i);
        }
    } // end build

    /**
     * Fills band i with its colour and draws every actor of nodeList into it, from last to first
     * so that the front entries, the landed pieces, cover the background.
     */
    public void redrawRow(int i) {
        Graphics g = bands[i].getGraphics();
        g.setColor(cells[0][i]);
        g.fillRect(0, 0, cellSize.x, cellSize.y);
        bandView.position.set(0, rowY[i]);
        for (ListNode node = nodeList.tail; null != node; node = node.prev) {
            ((Actor) node.item).draw(g, bandView);
        }
    } // end redrawRow

    /**
     * Copies the bands to the screen at the drawing origin, less view.position.
     */
    public void draw(Graphics g, Overlay view) {
        for (int i = 0; i < bands.length; ++i) {
            g.drawImage(bands[i], GameUtil.offsetX - view.position.x, GameUtil.offsetY + rowY[i] - view.position.y,
                    Graphics.TOP | Graphics.LEFT);
        }
    } // end draw

} // end class
