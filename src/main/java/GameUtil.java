import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by the game: the drawing origin and clips, bitmap text, fixed point,
 * random numbers, images, record stores and the hiscore server.
 */
public final class GameUtil {

    /**
     * Where logical (0, 0) is drawn on the real screen. Sprites, text and fills add it.
     */
    public static int offsetX;
    public static int offsetY;

    // World units are pixels in 24.8 fixed point.
    private static final int FIXED_SHIFT = 8;
    // Walker's base fall acceleration, in world units.
    public static int speedBase = toWorld(1);

    public static int gameId = 36;

    /**
     * The characters of the bitmap fonts, one frame each in this order. The lower-case letters are
     * glyphs of their own: s a space that never wraps, u and d the up and down arrows, e the end
     * mark of a name.
     */
    private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,!?:-*()'sude";
    public static Sprite[] fonts;

    static {
        try {
            fonts = new Sprite[] { createSprite(loadImage("/font.png"), 0) };
        } catch (IOException e) {
            logError(e, "font", 8);
        }
    }

    /**
     * Puts the drawing origin at (x, y), on the real screen or, with inCanvas, in the logical
     * canvas centred on it.
     */
    public static void setOrigin(int x, int y, boolean inCanvas) {
        offsetX = x;
        offsetY = y;
        if (inCanvas) {
            offsetX += (GameCanvas.instance.getWidth() - GameCanvas.canvasWidth) / 2;
            offsetY += (GameCanvas.instance.getHeight() - GameCanvas.canvasHeight) / 2;
        }
    } // end setOrigin

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(offsetX + x, offsetY + y, w, h);
    } // end setClip

    /**
     * Narrows the clip to the box between the corners (x1, y1) and (x2, y2).
     */
    public static void clipTo(Graphics g, int x1, int y1, int x2, int y2) {
        g.clipRect(offsetX + x1, offsetY + y1, x2 - x1, y2 - y1);
    } // end clipTo

    public static int[] saveClip(Graphics g) {
        return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
    } // end saveClip

    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb);
        g.fillRect(offsetX + x, offsetY + y, w, h);
    } // end fillRect

    public static void drawSprite(Graphics g, Sprite sprite, int x, int y, int anchor, int frame) {
        sprite.draw(g, x, y, frame, anchor, 0);
    } // end drawSprite

    /**
     * Draws text with fonts[font], the whole line placed by anchor as in Graphics. Characters the
     * font lacks leave a gap.
     */
    public static void drawChars(Graphics g, char[] text, int font, int x, int y, int anchor) {
        Sprite glyphs = fonts[font];
        int w = glyphs.size.x;
        if (Graphics.HCENTER == (anchor & Graphics.HCENTER)) {
            x -= text.length * w / 2;
        } else if (Graphics.RIGHT == (anchor & Graphics.RIGHT)) {
            x -= text.length * w;
        }
        if (Graphics.VCENTER == (anchor & Graphics.VCENTER)) {
            y -= glyphs.size.y / 2;
        } else if (Graphics.BOTTOM == (anchor & Graphics.BOTTOM)) {
            y -= glyphs.size.y;
        }
        for (int i = 0; i < text.length; ++i) {
            int frame = GLYPHS.indexOf(text[i]);
            if (frame >= 0) {
                glyphs.draw(g, x + i * w, y, frame, 0, 0);
            }
        } // end for
    } // end drawChars

    /**
     * The splash fade: argb covers the area fully at 0 ms, clears over fadeIn ms, stays clear for
     * hold ms and covers it again over fadeOut ms.
     */
    public static void drawBackdrop(Graphics g, int elapsed, int fadeIn, int hold, int fadeOut, int x, int y, int w,
            int h, int argb) {
        int alpha = 255;
        if (elapsed < fadeIn) {
            alpha = 255 - 255 * elapsed / fadeIn;
        } else if (elapsed < fadeIn + hold) {
            alpha = 0;
        } else if (elapsed < fadeIn + hold + fadeOut) {
            alpha = 255 * (elapsed - fadeIn - hold) / fadeOut;
        }
        // Nothing covers the area while it is clear (drawRGB writes alpha 0 as it is on some hosts).
        if (0 == alpha) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = alpha << 24 | (argb & 0xFFFFFF);
        }
        for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, offsetX + x, offsetY + y + j, w, 1, true);
        }
    } // end drawBackdrop

    /**
     * Splits text into lines at '\n'. With width > 0 a longer line is wrapped at its last space
     * that fits, or cut at width when it has none; with trim the space at a wrap is dropped.
     */
    public static char[][] wrapLines(String text, boolean trim, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (width > 0 && line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                int rest = trim ? cut + 1 : cut;
                if (cut <= 0) {
                    cut = rest = width;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(rest);
            } // end while
            lines.addElement(line);
            start = end + 1;
        } // end while

        char[][] result = new char[lines.size()][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((String) lines.elementAt(i)).toCharArray();
        }
        return result;
    } // end wrapLines

    public static int toWorld(int pixels) {
        return pixels << FIXED_SHIFT;
    } // end toWorld

    public static int toScreen(int world) {
        return world >> FIXED_SHIFT;
    } // end toScreen

    /**
     * A random value in [min, max).
     */
    public static int randomInt(int min, int max, Random random) {
        return min + random.nextInt(max - min);
    } // end randomInt

    /**
     * A random value from the lower to the higher of a and b, both included.
     */
    public static int randomInRange(int a, int b) {
        return Math.min(a, b) + GameCanvas.random.nextInt(Math.abs(a - b) + 1);
    } // end randomInRange

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    } // end loadImage

    /**
     * Loads base + index + ".png", such as /b1.png.
     */
    public static Image loadImage(String base, int index) throws IOException {
        return loadImage(base + index + ".png");
    } // end loadImage(String, int)

    /**
     * Cuts a strip of square frames whose side is the strip's height. Every mode the callers pass
     * cuts the same way.
     */
    public static Sprite createSprite(Image strip, int mode) {
        return new Sprite(strip, strip.getWidth() / strip.getHeight(), 1, 0);
    } // end createSprite

    public static void releaseTemp() {
        System.gc();
    } // end releaseTemp

    /**
     * Writes texts and then values, either of which may be null, as the only record of store.
     */
    public static void saveRecord(String store, String[] texts, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; null != texts && i < texts.length; ++i) {
                out.writeUTF(texts[i]);
            }
            for (int i = 0; null != values && i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (0 == rs.getNumRecords()) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            logError(e, store, 6);
        }
    } // end saveRecord

    /**
     * Reads what saveRecord wrote back into texts and values in place. Where the store does not
     * exist they keep what they hold.
     */
    public static void loadRecord(String store, String[] texts, int[] values) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            for (int i = 0; null != texts && i < texts.length; ++i) {
                texts[i] = in.readUTF();
            }
            for (int i = 0; null != values && i < values.length; ++i) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
            // No such store: the defaults stay.
        }
    } // end loadRecord

    public static void logError(Throwable e, String message, int code) {
        System.out.println("error " + code + ": " + message + (null == e ? "" : " " + e));
    } // end logError

    public static void refresh() {
        GameCanvas.instance.repaint();
    } // end refresh

    /**
     * Asks for a repaint; with now it is serviced before returning.
     */
    public static void flushScreen(boolean now) {
        refresh();
        if (now) {
            GameCanvas.instance.serviceRepaints();
        }
    } // end flushScreen

    public static String platformId() {
        return System.getProperty("microedition.platform");
    } // end platformId

    /**
     * Sends one score to the hiscore server. Returns the name the server filed it under, or null
     * when it could not be sent.
     */
    public static String submitScore(int game, int table, String name, int score, String scoreText, String data) {
        String reply = request("submit", game + "\n" + table + "\n" + name + "\n" + score + "\n" + scoreText + "\n"
                + data);
        return null == reply ? null : reply.trim();
    } // end submitScore

    /**
     * Fetches the best to - from entries of a table from the hiscore server into slots from to
     * to - 1, best first, waiting at most ms. Returns false when they could not be had.
     */
    public static boolean fetchScores(int game, int table, String[] names, int[] scores, int from, int to,
            long ms) {
        final String path = "scores?game=" + game + "&table=" + table + "&count=" + (to - from);
        final String[] reply = new String[1];
        Thread fetch = new Thread() {
            public void run() {
                reply[0] = request(path, null);
            }
        };
        fetch.start();
        try {
            fetch.join(ms);
        } catch (InterruptedException e) {
        }
        if (null == reply[0]) {
            return false;
        }
        // The reply holds a name line and a score line per entry.
        char[][] lines = wrapLines(reply[0], false, 0);
        for (int i = 0; from + i < to && 2 * i + 1 < lines.length; ++i) {
            names[from + i] = new String(lines[2 * i]);
            scores[from + i] = Integer.parseInt(new String(lines[2 * i + 1]));
        }
        return true;
    } // end fetchScores

    /**
     * Sends a request to the server named by the JAD property Hiscore-URL: a POST of body, or a
     * GET when body is null. Returns the reply, or null with no server or on any failure.
     */
    private static String request(String path, String body) {
        String url = GameCanvas.midlet.getAppProperty("Hiscore-URL");
        if (null == url) {
            return null;
        }
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(url + path);
            if (null != body) {
                c.setRequestMethod(HttpConnection.POST);
                OutputStream out = c.openOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (HttpConnection.HTTP_OK != c.getResponseCode()) {
                return null;
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                reply.write(b);
            }
            in.close();
            return new String(reply.toByteArray(), "UTF-8");
        } catch (Exception e) {
            logError(e, url + path, 7);
            return null;
        } finally {
            try {
                if (null != c) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    } // end request

} // end class
