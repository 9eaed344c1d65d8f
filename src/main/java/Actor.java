import javax.microedition.lcdui.Graphics;

/**
 * A game object with a sprite. Positions are in pixels (pixelPos) and in fixed point world units
 * (worldPos); velocity is in world units per second.
 */
public class Actor {

    // The same node moves between GameCanvas.pool and GameCanvas.active.
    public ListNode poolNode = new ListNode(this);
    public ListNode layerEntry = new ListNode(this);
    // The node in the entity list of the overlay that draws this actor.
    public ListNode node = new ListNode(this);

    // Collision layer, -1 for none.
    public int layer = -1;

    public Rect pixelPos = new Rect();
    public Rect worldPos = new Rect();
    public Rect size = new Rect();
    public Rect velocity = new Rect();

    public Sprite sprite;
    public int spriteFrame;
    public int spriteTimer;
    // Milliseconds per animation frame; 0 stops the animation.
    public int spriteTimerMax;

    public boolean alive;

    /**
     * Shows frame of s and takes its size. Any animation stops.
     */
    public void setSprite(Sprite s, int frame) {
        sprite = s;
        spriteFrame = frame;
        size.set(s.size);
        spriteTimer = 0;
        spriteTimerMax = 0;
    } // end setSprite

    /**
     * Puts the actor at (px, py). An axis already on its pixel keeps its sub-pixel part, so a snap
     * of one axis doesn't stop a slow move along the other.
     */
    public void moveTo(int px, int py) {
        if (px != pixelPos.x) {
            worldPos.x = GameUtil.toWorld(px);
        }
        if (py != pixelPos.y) {
            worldPos.y = GameUtil.toWorld(py);
        }
        pixelPos.set(px, py);
    } // end moveTo

    /**
     * Moves by velocity over elapsed ms and steps the animation. After the sheet's last frame the
     * animation wraps to frame 0.
     */
    public void update(int elapsed) {
        worldPos.x += velocity.x * elapsed / 1000;
        worldPos.y += velocity.y * elapsed / 1000;
        pixelPos.set(GameUtil.toScreen(worldPos.x), GameUtil.toScreen(worldPos.y));

        if (spriteTimerMax > 0) {
            spriteTimer -= elapsed;
            if (spriteTimer <= 0) {
                spriteTimer += spriteTimerMax;
                if (++spriteFrame >= sprite.frames.length) {
                    spriteFrame = 0;
                }
            }
        }
    } // end update

    /**
     * Draws the current frame centred on pixelPos, relative to the view.
     */
    public boolean draw(Graphics g, Overlay view) {
        sprite.draw(g, pixelPos.x - view.position.x, pixelPos.y - view.position.y, spriteFrame,
                Graphics.HCENTER | Graphics.VCENTER, 0);
        return true;
    } // end draw

    public boolean isInside(Overlay view) {
        return alive && Rect.overlaps(view.position, view.size, pixelPos, size);
    } // end isInside

    /**
     * Damage that other does to this actor on contact; null stands for a filter.
     */
    public int damageFrom(Actor other) {
        return 0;
    } // end damageFrom

    public void applyHit(int damage) {
        alive = false;
    } // end applyHit

    public void onDestroy() {
        alive = false;
    } // end onDestroy

    /**
     * Whether actors that leave the overlay are parked in GameCanvas.pendingRemove. None are: they
     * go back to the pool.
     */
    public static boolean isDead() {
        return false;
    } // end isDead

    /**
     * Whether a parked actor that comes back into the overlay is made active again.
     */
    public static boolean isRevivable() {
        return false;
    } // end isRevivable

} // end class
