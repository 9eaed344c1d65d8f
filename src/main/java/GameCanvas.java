/*
 * Runs a fixed-step game loop on a MIDP canvas. start fills an entity pool by reflection,
 * registers the base overlay and starts the thread. Each pass of run hands over key taps, runs the
 * logic steps chosen by stateFlags, paints the layers chosen by pendingFlags into an optional
 * offscreen buffer, repaints and then waits for the next frame. All state is static and shared
 * between the loop thread, the UI thread's key and visibility callbacks, and subclasses. Actors
 * move between pool, active, pendingRemove and the three collision layers through pollEntity,
 * destroyEntity, setLayer, clearList and the list pass in updateLists. Subclasses supply the
 * overlay, extras, game update, liveness check and quit hook.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {

    public static final Random random = new Random();
    public static int logicFps = 10;
    public static int renderFps = 100;
    public static int selectedLineFont = 0;
    public static int listFont = 0;
    public static int frameCounter = 0;
    public static boolean keyboardMode = false;
    /**
     * Volatile because showNotify and hideNotify write it on the UI thread while run reads it. It
     * starts true, so entity updates wait until resume is called.
     */
    public static volatile boolean paused = true;
    public static final EntityList entities = new EntityList();
    public static final Overlay overlay = new Overlay();
    /**
     * One bit per game action, set to 1 << action on press and cleared on release, so it shows
     * keys that are held right now.
     */
    public static int keysDown = 0;
    /**
     * Taps that the current frame's logic sees; run replaces it from keysTapped at the start of
     * every frame.
     */
    public static int keysPressed = 0;
    public static boolean selectPressed = false;
    public static boolean anyKeyPressed = false;
    // Taps since the last frame took them over; run hands them to the next frame's logic.
    private static int keysTapped = 0;
    private static boolean selectTapped = false;
    private static boolean anyKeyTapped = false;
    public static final Rect screenSize = new Rect();
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Set once checkAlive returns false; the loop finishes the current pass and then exits.
     */
    private static volatile boolean stopped = false;
    public static final Hashtable cache = new Hashtable();
    public static Class entityClass;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Actor player;
    /**
     * Bits choosing the logic steps in run: 4 updates entities, 2 checks liveness, 512 calls
     * updateGame and 32 moves the selection. In setFlags, 256 quits.
     */
    public static short stateFlags = 0;
    /**
     * Bits choosing what paintLayers draws; bit 64 also enables key scrolling in run.
     */
    public static short pendingFlags = 0;
    public static int canvasWidth;
    public static Sprite backdrop = null;
    public static final Rect cameraPos = new Rect();
    public static final Rect scrollPos = new Rect();
    public static int canvasHeight;
    public static int fillColor = 0;
    public static int backdropAnchor = 0;
    public static int textAnchor;
    public static char[][] lines;
    public static int selectedLine = 0;
    /**
     * When non-null, flush paints every frame into this image and paint only copies it to the
     * screen.
     */
    public static Image buffer;

    /**
     * pool holds the free entity instances. active holds updated entities.
     * pendingRemove holds entities parked outside the overlay until they come back inside.
     * layers[0..2] are the groups used for collision.
     */
    public static final EntityList pool = new EntityList();
    public static final EntityList active = new EntityList();
    public static final EntityList pendingRemove = new EntityList();
    public static final EntityList[] layers = new EntityList[3];

    static {
        for (int i = 0; i < 3; ++i) {
            layers[i] = new EntityList();
        }
    }

    /**
     * Synchronized on the canvas, the same lock keyPressed and the tap handover in run use.
     */
    public final synchronized void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        paintLayers(g);
    } // end paint


    public final void paintLayers(Graphics g) {
        if (1 == (GameCanvas.pendingFlags & 1)) {
            GameUtil.setOrigin(0, 0, false);
            GameUtil.setClip(g, 0, 0, getWidth(), getHeight());
            GameUtil.fillRect(g, 0, 0, getWidth(), getHeight(), fillColor);
        }

        if (8 == (GameCanvas.pendingFlags & 8)) {
            drawOverlay(g);
        }

        if (4 == (GameCanvas.pendingFlags & 4)) {
            drawEntities(g);
        }

        // The backdrop needs both bit 128 and a sprite. It is drawn at cameraPos after the origin
        // is reset.
        if (128 == (GameCanvas.pendingFlags & 128) && backdrop != null) {
            GameUtil.setOrigin(0, 0, false);
            GameUtil.drawSprite(g, backdrop, cameraPos.x, cameraPos.y, backdropAnchor, 0);
        }

        if (16 == (GameCanvas.pendingFlags & 16)) {
            drawOverlay(g);
        }

        if (64 == (GameCanvas.pendingFlags & 64)) {
            drawScrollList(g);
        }

        if (32 == (GameCanvas.pendingFlags & 32)) {
            drawSelectedLine(g);
        }

        if (512 == (GameCanvas.pendingFlags & 512)) {
            drawExtras(g);
        }
    } // end paintLayers

    /**
     * The one-second sleep runs after full-screen mode is requested and before getWidth and
     * getHeight size the buffer. The buffer is made when the platform does not double buffer or
     * when the caller asks for one.
     */
    public GameCanvas(boolean useOffscreen) {

        instance = this;
        setFullScreenMode(true);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        if (!isDoubleBuffered() || useOffscreen) {
            buffer = Image.createImage(getWidth(), getHeight());
        }

    } // end constructor

    /**
     * Throws if entityClass has no accessible no-argument constructor, and throws a
     * ClassCastException if it is not an Actor. The maxEntities instances made here are the only
     * ones pollEntity can hand out.
     */
    public static final void start(MIDlet midlet, GameCanvas canvas, Class entityClass, int maxEntities) throws Exception {
        GameCanvas.midlet = midlet;
        GameCanvas.entityClass = entityClass;
        instance = canvas;
        gameThread = new Thread(canvas);
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        screenSize.x = canvasWidth;
        screenSize.y = canvasHeight;

        viewWidth = canvasWidth;
        viewHeight = canvasHeight;

        for (int i = 0; i < maxEntities; ++i) {
            Actor entity = (Actor) entityClass.newInstance();

            pool.append(entity.poolNode);

        } // end for

        addOverlay(overlay, 1);
        gameThread.start();
    } // end start


    public void scrollByKeys(int elapsed) {

        int lineHeight = GameUtil.fonts[listFont].size.y;

        int a = GameUtil.toScreen(scrollPos.y);
        int b = a + lines.length * (lineHeight * 3) / 2;

        if (64 == (64 & keysDown)) {
            if (b >= canvasHeight - lineHeight * 3 / 2) {
                scrollPos.y -= elapsed * 5;
            }
        } else if (2 == (2 & keysDown)) {
            if (lineHeight > GameUtil.toScreen(scrollPos.y)) {
                scrollPos.y += elapsed * 5;
            }
        }
    } // end scrollByKeys(int )

    public void drawScrollList(Graphics g) {

        GameUtil.setOrigin(0, 0, true);

        // gap is the row pitch, 1.5 font heights.
        int gap = GameUtil.fonts[listFont].size.y * 3 / 2;
        int y = GameUtil.toScreen(scrollPos.y);
        int x = GameUtil.toScreen(scrollPos.x);
        int[] saved = GameUtil.saveClip(g);
        int a = GameUtil.toScreen(scrollPos.y);
        int b = a + lines.length * (GameUtil.fonts[listFont].size.y * 3) / 2;

        // Only a list taller than the canvas gets arrows. Its first row is kept for the "u"
        // marker, which shows while the top is not yet reached, and the clip leaves that row out.
        if (lines.length * (GameUtil.fonts[listFont].size.y * 3) / 2 > canvasHeight) {
            y += gap;
            if (GameUtil.fonts[listFont].size.y > GameUtil.toScreen(scrollPos.y)) {
                // 0x11 is HCENTER | TOP, and 0x21 below is HCENTER | BOTTOM.
                GameUtil.drawChars(g, "u".toCharArray(), 0, canvasWidth / 2, 0, 0x11);
            }
            GameUtil.setClip(g, 0, gap, canvasWidth, canvasHeight - gap);
        } // end if

        // The probe tests each row's y against a band that reaches one gap past the screen edges.
        // Rows scrolled off above are skipped, and the loop stops at the first row that would pass
        // the bottom.
        Rect.clipArea.x = 0;
        Rect.clipArea.y = -gap;
        Rect.bounds.x = canvasWidth;
        Rect.bounds.y = canvasHeight + gap;

        for (int i = 0; i < lines.length; ++i) {
            Rect.probe.x = canvasWidth / 2;
            Rect.probe.y = y;
            if (Rect.contains(Rect.probe, Rect.clipArea, Rect.bounds)) {
                GameUtil.drawChars(g, lines[i], 0, x, y, textAnchor);
            } // end if
            y += gap;
            if (y + gap > canvasHeight) {
                break;
            } // end if
        } // end for

        // Restores the clip saved before the marker row was cut off.
        GameUtil.setClip(g, saved[0], saved[1], saved[2], saved[3]);

        // The "d" marker shows at bottom centre while the list still runs past the bottom edge.
        if (b > canvasHeight) {
            if (b >= canvasHeight - GameUtil.fonts[listFont].size.y * 3 / 2) {
                GameUtil.drawChars(g, "d".toCharArray(), 0, canvasWidth / 2, canvasHeight, 0x21);
            } // end if
        } // end if
    } // end drawScrollList

    /**
     * Draws only the chosen line, in selectedLineFont, at the scroll position.
     */
    public void drawSelectedLine(Graphics g) {
        GameUtil.drawChars(g, lines[selectedLine], selectedLineFont, GameUtil.toScreen(scrollPos.x), GameUtil.toScreen(scrollPos.y), textAnchor);
    } // end drawSelectedLine

    /**
     * entities holds Overlay entries, each drawn in list order, so an entry appended later paints
     * over earlier ones.
     */
    public void drawEntities(Graphics g) {

        ListNode node = entities.head;
        while (null != node) {
            ((Overlay) node.item).draw(g);
            node = node.next;
        } // end while
    } // end drawEntities

    public abstract void drawOverlay(Graphics g);

    public abstract void drawExtras(Graphics g);

    public final void run() {

        try {
            // This short delay runs once, before the first frame.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        int maxStep;
        // Example: logicFps 10 gives maxStep 100 ms, and renderFps 100 gives targetDelay 10 ms.
        int elapsed = maxStep = 1000 / logicFps;
        int targetDelay = 1000 / renderFps;
        long lastTick = System.currentTimeMillis();

        while (false == stopped) {
            // Wraps to 1 rather than overflowing to a negative value.
            if (frameCounter == Integer.MAX_VALUE) {
                frameCounter = 1;
            } else {
                ++frameCounter;
            }

            // The taps are handed over before the logic runs and not cleared after it, so a key
            // pressed while it runs is seen in the next frame, and each tap in exactly one.
            synchronized (this) {
                keysPressed = keysTapped;
                selectPressed = selectTapped;
                anyKeyPressed = anyKeyTapped;
                keysTapped = 0;
                selectTapped = anyKeyTapped = false;
            }

            if (64 == (pendingFlags & 64)) {
                scrollByKeys(elapsed);
            }

            if (4 == (4 & stateFlags)) {
                // While paused the loop still paints and runs the other steps; only entity updates
                // are held.
                if (paused) {
                    Thread.yield();
                } else {
                    updateEntities(elapsed);
                }
            }

            // With a buffer, the image that repaint shows is painted here, before updateGame and
            // moveSelection run, so their changes appear one frame later.
            flush(elapsed);

            if (2 == (2 & stateFlags)) {
                if (!checkAlive()) {
                    stopped = true;
                }
                GameUtil.refresh();
            }

            if (512 == (512 & stateFlags)) {
                updateGame(elapsed);
            }

            if (32 == (stateFlags & 32)) {
                moveSelection(elapsed);
            }

            // serviceRepaints blocks until paint has finished, so painting does not overlap the
            // next logic step.
            repaint();
            serviceRepaints();

            long now;
            do {
                now = System.currentTimeMillis();

                // lastTick is set when the previous wait ends, so elapsed includes the logic and
                // paint time. The loop yields until at least targetDelay has passed, and logic
                // never sees more than maxStep: a 300 ms stall is reported as 100 ms.
                if ((elapsed = (int) (now - lastTick)) > maxStep) {
                    elapsed = maxStep;
                }
                Thread.yield();

            } while (elapsed < targetDelay);
            lastTick = now;

        } // end while

    } // end run

    public abstract void updateGame(int elapsed);

    /**
     * Updates every overlay first, then runs collisions and list moves.
     */
    public void updateEntities(int elapsed) {

        ListNode item = entities.head;
        while (null != item) {
            ((Overlay) item.item).update(elapsed);
            item = item.next;
        }

        updateLists(elapsed);
    } // end updateEntities


    /**
     * Both damage values are read before either hit is applied, so one side's hit cannot change
     * what the other takes. Returns true on any overlap, even when neither side takes damage.
     */
    public static boolean resolveCollision(Actor a, Actor b) {
        if (Rect.overlaps(a.pixelPos, a.size, b.pixelPos, b.size)) {

            int a1 = a.damageFrom(b);
            int b1 = b.damageFrom(a);

            if (a1 > 0) {
                a.applyHit(a1);
            }
            if (b1 > 0) {
                b.applyHit(b1);
            }

            return true;
        }

        return false;
    } // end resolveCollision


    private static void updateLists(int elapsed) {
        // The player is tested against layer 1, and the pass stops at the first overlap, so the
        // player takes at most one collision per frame. player must be set whenever layer 1 is not
        // empty.
        ListNode record = layers[1].head;
        while (null != record) {
            // Each next link is read before the collision call, so the walk still goes on if the
            // current node is unlinked during it.
            ListNode next = record.next;
            Actor activeActor = (Actor) record.item;

            if (resolveCollision(player, activeActor)) {
                break;
            } // end if

            record = next;

        }
        // Each layer-0 actor resolves at most one overlap: the first layer-2 actor it meets.
        record = layers[0].head;
        while (null != record) {
            ListNode next = record.next;
            Actor a = (Actor) record.item;
            ListNode inner;

            inner = layers[2].head;
            while (null != inner) {
                ListNode inext = inner.next;
                Actor b = (Actor) inner.item;

                if (resolveCollision(a, b)) {
                    break;
                } // end if

                inner = inext;

            } // end while

            record = next;
        } // end while

        // Every filter on the base overlay is tested against every layer-0 actor's pixel position.
        // A nonzero result deals damageFrom(null) to that actor.
        for (ListNode va = overlay.filters.head; null != va; va = va.next) {
            record = layers[0].head;

            while (null != record) {
                ListNode next = record.next;
                Actor activeActor = (Actor) record.item;

                if (0 != ((Filter) va.item).apply(activeActor.pixelPos)) {
                    int damage = activeActor.damageFrom(null);

                    if (damage > 0) {
                        activeActor.applyHit(damage);
                    }
                }

                record = next;
            } // end while

        } // end for

        // Actors inside the overlay are updated. One that leaves is unlinked from the overlay and
        // from active; it is parked in pendingRemove when Actor.isDead() is true, and otherwise
        // returned to the pool only if it is an entityClass instance.
        for (record = active.head; null != record; ) {
            Actor actor = ((Actor) record.item);
            ListNode nextItem = record.next;

            if (actor.isInside(overlay)) {
                actor.update(elapsed);
            } else {
                overlay.entityList.remove(actor.node);
                active.remove(record);

                if (Actor.isDead()) {
                    pendingRemove.append(record);
                } else if (entityClass.isInstance(actor)) {
                    destroyEntity(actor);
                }
            }

            record = nextItem;
        }

        // A parked actor that is back inside is revived into active and the overlay and updated in
        // the same frame, or destroyed when Actor.isRevivable() is false. Actors still outside
        // stay parked.
        for (ListNode candidate = pendingRemove.head; null != candidate; ) {
            Actor entity = (Actor) candidate.item;

            ListNode nextCandidate = candidate.next;
            if (entity.isInside(overlay)) {
                pendingRemove.remove(candidate);

                if (Actor.isRevivable()) {
                    active.append(candidate);
                    overlay.entityList.append(entity.node);
                    entity.update(elapsed);
                } else {
                    destroyEntity(entity);
                }
            }
            candidate = nextCandidate;
        }
    }

    /**
     * Uses taps, not held keys, so each press moves one line. It wraps at both ends: with 5 lines,
     * UP from 0 gives 4.
     */
    public void moveSelection(int elapsed) {
        if (2 == (keysPressed & 2)) {
            if (--selectedLine < 0) {
                selectedLine = lines.length - 1;
            }
        } else if (64 == (keysPressed & 64)) {
            if (++selectedLine >= lines.length) {
                selectedLine = 0;
            }
        }
    } // end moveSelection


    /**
     * Runs on the UI thread under the canvas lock, so run's handover sees the three tap fields
     * change together. A key with no game action, or one whose lookup throws, counts as select.
     */
    public final synchronized void keyPressed(int keyCode) {
        anyKeyTapped = true;
        try {
            int act = getGameAction(keyCode);
            if (0 != act) {
                keysDown |= 1 << act;
                keysTapped |= 1 << act;
                super.keyPressed(keyCode);
                // FIRE (action 8) counts as select unless keyboardMode is on, in which case it
                // does so only while selection mode (stateFlags bit 32) is active.
                if (!keyboardMode || (stateFlags & 32) == 32) {
                    if (8 == act) {
                        selectTapped = true;
                    } // end if
                } // end if
                return;
            } // end if
        } catch (Exception e) {
        }

        selectTapped = true;
        super.keyPressed(keyCode);
    } // end keyPressed


    public final void keyReleased(int keyCode) {
        try {
            int act = getGameAction(keyCode);
            if (0 != act) {
                // Shift binds tighter than ^, so this is keysDown & ~(1 << act), which clears only
                // that action's bit.
                keysDown &= (1 << act ^ -1);
            }
        } catch (Exception e) {
        }
        super.keyReleased(keyCode);
    } // end keyReleased


    /**
     * True only during the frame after the tap; FIRE (8), for example, tests bit 256.
     */
    public static boolean isKeyTapped(int act) {
        if (1 << act == (keysPressed & 1 << act)) {
            return true;
        }
        return false;
    } // end isKeyTapped


    public static boolean isKeyHeld(int act) {
        if (1 << act == (keysDown & 1 << act)) {
            return true;
        }
        return false;
    } // end isKeyHeld


    public static boolean hasPointer() {
        return false;
    }

    public void pause() {
        paused = true;
        GameUtil.refresh();
    } // end pause

    public void resume() {
        paused = false;
    } // end resume

    /**
     * Does nothing to the lists before start has made the thread. The entityClass actors in active
     * and pendingRemove go back to the pool before onDestroy runs over the whole pool, so they are
     * included.
     */
    public void clearAll() {
        if (null != gameThread) {
            clearList(active);
            clearList(pendingRemove);

            for (ListNode item = pool.head; null != item; item = item.next) {
                ((Actor) item.item).onDestroy();
            }

            // These clears drop any other actors still left in the lists.
            active.clear();
            pendingRemove.clear();
            for (ListNode item = entities.head; null != item; ) {
                ((Overlay) item.item).dispose(true);
                item = item.next;
            } // end for

            entities.clear();
            // Re-registers the base overlay after the entity list is emptied, so drawing and the
            // filter pass still have it.
            addOverlay(overlay, 1);
            cache.clear();
        }

        GameUtil.refresh();
    } // end clearAll


    /**
     * Priority 1 appends the overlay, so it is drawn and updated last. Any other value goes
     * through append.
     */
    public static void addOverlay(Overlay overlay, int priority) {
        overlay.size.x = GameCanvas.viewWidth;
        overlay.size.y = GameCanvas.viewHeight;

        if (1 == priority) {
            entities.append(overlay.entry);
        } else {
            entities.append(overlay.entry);
        }
    }

    /**
     * Bit 256 quits the application before the new flags are stored. The switch below compares the
     * whole value, so clearing and resuming happen only when flags is exactly 2 or 4.
     */
    public static final void setFlags(short flags, short newFlags) {
        if (256 == (256 & flags)) {
            instance.onQuit();
            midlet.notifyDestroyed();
        } // end if

        // Both flag sets are stored even when bit 256 has just quit the application.
        stateFlags = flags;
        pendingFlags = newFlags;

        switch (flags) {
            case 2:
                instance.clearAll();
                break;
            case 4:
                instance.resume();
                break;
        } // end switch
        GameUtil.refresh();
    } // end setFlags

    /**
     * Takes from the tail, so the most recently destroyed actor is reused first. Returns null when
     * the pool is empty; the caller must set the actor up again.
     */
    public static final Actor pollEntity() {
        Actor item = null;
        try {
            if (!pool.isEmpty()) {
                item = (Actor) pool.tail.item;
                pool.remove(item.poolNode);
            } // end if
        } catch (Exception ex) {
        }
        return item;

    }


    /**
     * Leaves active and the overlay untouched; callers unlink those first, as updateLists does.
     */
    public static final void destroyEntity(Actor actor) {
        actor.onDestroy();
        setLayer(actor, -1);
        pool.append(actor.poolNode);
    }

    /**
     * Layer -1 means none. The old layer is left before the new one is joined, so an actor is in
     * at most one layer. Any other value must be 0 to 2.
     */
    public static final void setLayer(Actor target, int layer) {
        if (target.layer != -1) {
            layers[target.layer].remove(target.layerEntry);
        }

        target.layer = layer;

        if (target.layer != -1) {
            layers[target.layer].append(target.layerEntry);
        }

    }

    /**
     * The camera scales with the canvas: x 40 at width 240 becomes 53 at width 320. The check for
     * positive sizes skips scaling when there is no earlier size.
     */
    public void sizeChanged(int w, int h) {
        if (buffer != null && (w != buffer.getWidth() || h != buffer.getHeight())) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        if (canvasWidth > 0 && canvasHeight > 0) {
            cameraPos.x = cameraPos.x * w / canvasWidth;
            cameraPos.y = cameraPos.y * h / canvasHeight;
        }
        canvasWidth = w;
        canvasHeight = h;

        screenSize.x = w;
        screenSize.y = h;

        viewWidth = w;
        viewHeight = h;

    } // end sizeChanged


    /**
     * Only entityClass instances are detached from their layer and moved, node and all, into the
     * pool; other items stay in the list.
     */
    public static final void clearList(EntityList list) {
        ListNode item = list.head;
        while (null != item) {
            ListNode nextItem = item.next;

            if (entityClass.isInstance(item.item)) {
                setLayer((Actor) item.item, -1);
                list.remove(item);
                pool.append(item);
            } // end if

            item = nextItem;
        } // end while
    } // end clearList


    /**
     * Visibility drives pausing: showing resumes and hiding pauses.
     */
    public final void showNotify() {
        resume();
    }


    public final void hideNotify() {
        pause();
    }

    /**
     * On the loop thread, paints the chosen layers into the buffer, if there is one, before
     * GameUtil.flushScreen.
     */
    public void flush(int elapsed) {
        if (buffer != null) {
            paintLayers(buffer.getGraphics());
        }
        GameUtil.flushScreen(false);
    }

    public abstract boolean checkAlive();

    public abstract void onQuit();

} // end class
