/*
 * All state is static: init() sizes a 10-column key grid from a width and font, setOffset() places
 * its top, and both must come before paint() or any hit test. paint() draws the 37 keys in four
 * rows, highlighting the last key isCharHit() recorded, and fills the left or right half of the
 * bottom bar while setPressed() marks it. The bar's height comes from GameHost.game.rowHeight,
 * shared by paint() and the soft-key tests.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the on-screen keyboard under the high-score name field, and the two
// soft-key areas of the bottom bar
final class TouchRegions {
    // the letters of ScorePosting's charTable
    private static final String keys = "ABCDEFGHIJKLMNOPQRSTUVXYWZ 0123456789";
    private static final int columns = 10;
    private static int left;
    private static int top;
    private static int keyWidth;
    private static int keyHeight;
    private static Font font;
    private static int pressedKey = -1;
    private static boolean leftPressed;
    private static boolean rightPressed;

    static void init(int width, Font keyFont) {
        font = keyFont;
        // A width of 176 gives 17-pixel keys, and init() then centres the 170-pixel grid 3 pixels
        // from the left when Display2.width is also 176.
        keyWidth = width / columns;
        keyHeight = keyFont.getHeight() + 4;
        left = (Display2.width - keyWidth * columns) / 2;
        pressedKey = -1;
    }

    static void setOffset(int y) {
        top = y;
    }

    static void setPressed(boolean left, boolean right) {
        leftPressed = left;
        rightPressed = right;
    }

    static void paint(Graphics g) {
        int barTop = Display2.height - GameHost.game.rowHeight;
        g.setFont(font);
        for (int i = 0; i < keys.length(); i++) {
            int x = left + i % columns * keyWidth;
            int y = top + i / columns * keyHeight;
            g.setColor(i == pressedKey ? 13495416 : 16710636);
            g.fillRect(x + 1, y + 1, keyWidth - 2, keyHeight - 2);
            g.setColor(5261894);
            g.drawRect(x + 1, y + 1, keyWidth - 2, keyHeight - 2);
            g.setColor(77105);
            g.drawChar(keys.charAt(i), x + keyWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(13495416);
        if (leftPressed) {
            g.fillRect(0, barTop, Display2.width / 2, Display2.height - barTop);
        }
        if (rightPressed) {
            g.fillRect(Display2.width / 2, barTop, Display2.width / 2, Display2.height - barTop);
        }
    }

    static boolean isLeftHit(int x, int y) {
        // x exactly at the middle counts as left; the top edge of the bar counts for neither.
        return y > Display2.height - GameHost.game.rowHeight && x <= Display2.width / 2;
    }

    static boolean isRightHit(int x, int y) {
        return y > Display2.height - GameHost.game.rowHeight && x > Display2.width / 2;
    }

    // remembers the key under the pointer
    static boolean isCharHit(int x, int y) {
        // There is no lower bound on y; touches below the grid are rejected only because their
        // index passes the last key.
        if (x < left || y < top || x >= left + keyWidth * columns) {
            return false;
        }
        // With 24-pixel keys and 16-pixel rows, a touch 50 right of left and 30 below top falls in
        // column 2, row 1, giving key 12 ('M').
        int key = (y - top) / keyHeight * columns + (x - left) / keyWidth;
        if (key >= keys.length()) {
            return false;
        }
        pressedKey = key;
        return true;
    }

    static String getChar() {
        // Needs a prior successful isCharHit(); after init() or reset() pressedKey is -1 and
        // substring throws.
        return keys.substring(pressedKey, pressedKey + 1);
    }

    static void clearPressed() {
        leftPressed = false;
        rightPressed = false;
    }

    static void reset() {
        pressedKey = -1;
    }
}
