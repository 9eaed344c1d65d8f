/**
 * A point or a size in pixels. The scratch statics are reused by drawing code to avoid garbage.
 */
public class Rect {

    public static final Rect clipArea = new Rect();
    public static final Rect bounds = new Rect();
    public static final Rect probe = new Rect();

    public int x;
    public int y;

    public Rect() {
    }

    public Rect(int x, int y) {
        set(x, y);
    } // end constructor

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    } // end set

    public void set(Rect other) {
        set(other.x, other.y);
    } // end set(Rect )

    /**
     * True when point lies in the box from topLeft (inclusive) to bottomRight (exclusive).
     */
    public static boolean contains(Rect point, Rect topLeft, Rect bottomRight) {
        return point.x >= topLeft.x && point.x < bottomRight.x
                && point.y >= topLeft.y && point.y < bottomRight.y;
    } // end contains

    /**
     * True when the box at pos1 of size1 and the box at pos2 of size2 share at least one pixel.
     */
    public static boolean overlaps(Rect pos1, Rect size1, Rect pos2, Rect size2) {
        return pos1.x < pos2.x + size2.x && pos2.x < pos1.x + size1.x
                && pos1.y < pos2.y + size2.y && pos2.y < pos1.y + size1.y;
    } // end overlaps

} // end class
