import javax.microedition.lcdui.Graphics;

/**
 * A view onto the world: the area from position of the given size. It draws the actors of
 * entityList, each through its own node.
 */
public class Overlay {

    public final Rect position = new Rect();
    public final Rect size = new Rect();
    // This view's node in GameCanvas.entities.
    public final ListNode entry = new ListNode(this);
    public final EntityList entityList = new EntityList();
    public final EntityList filters = new EntityList();

    /**
     * Draws the actors from last to first, so that the front entries are drawn on top.
     */
    public void draw(Graphics g) {
        for (ListNode node = entityList.tail; null != node; node = node.prev) {
            ((Actor) node.item).draw(g, this);
        } // end for
    } // end draw

    /**
     * A view has nothing of its own to move: GameCanvas.updateLists moves its actors.
     */
    public void update(int elapsed) {
    } // end update

    public void dispose(boolean all) {
        entityList.clear();
        filters.clear();
    } // end dispose

} // end class
