import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of equal size cut from one image.
 */
public class Sprite {

    public Image[] frames;
    // The size of one frame.
    public final Rect size = new Rect();

    public Sprite(Image image) {
        setImage(image);
    } // end constructor

    /**
     * Cuts sheet into cols x rows frames, row by row, each with the given transform.
     */
    public Sprite(Image sheet, int cols, int rows, int transform) {
        size.set(sheet.getWidth() / cols, sheet.getHeight() / rows);
        frames = new Image[cols * rows];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = Image.createImage(sheet, (i % cols) * size.x, (i / cols) * size.y, size.x, size.y, transform);
        } // end for
    } // end constructor

    /**
     * An empty sprite of count frames, filled by setImage.
     */
    public Sprite(int count) {
        frames = new Image[count];
    } // end constructor

    public void setImage(Image image) {
        frames = new Image[] { image };
        size.set(image.getWidth(), image.getHeight());
    } // end setImage

    /**
     * Draws frame at (x, y) from the GameUtil drawing origin, anchored as in Graphics.
     */
    public void draw(Graphics g, int x, int y, int frame, int anchor, int transform) {
        g.drawRegion(frames[frame], 0, 0, size.x, size.y, transform, GameUtil.offsetX + x, GameUtil.offsetY + y, anchor);
    } // end draw

} // end class
