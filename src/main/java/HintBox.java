/*
 * Text is wrapped in two passes and then drawn: wrap(String, int) breaks at newlines and between
 * words, wrap(Vector, int) splits any line still too wide between characters and appends two
 * Integer entries (widest width, total height), and drawLines skips those two entries by stopping
 * at size() - 2. The passes must run in that order, and layout() must follow setFont() before
 * wrapping, since the word pass adds spaceWidth. Both passes leave padding on each side, so a line
 * may use width - 2 * padding.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// wraps a text to a width and draws its lines a page at a time
final class HintBox {
    Font font;
    int padding;
    boolean clipToBounds;
    private int spaceWidth;

    final void setFont(Font font) {
        this.font = font;
    }

    final void layout() {
        spaceWidth = font.charWidth(' ');
    }

    // breaks the text into lines at "\n" and between words
    final Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int limit = width - 2 * padding;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            StringBuffer line = new StringBuffer();
            int lineWidth = 0;
            int pos = start;
            while (pos < end) {
                int next = text.indexOf(' ', pos);
                if (next < 0 || next > end) {
                    next = end;
                }
                String word = text.substring(pos, next);
                int wordWidth = font.stringWidth(word);
                // A word starts a new line only if the current line already holds something, so a
                // single word wider than the limit stays whole here and is split by the second
                // pass.
                if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > limit) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                if (line.length() > 0) {
                    line.append(' ');
                    lineWidth += spaceWidth;
                }
                line.append(word);
                lineWidth += wordWidth;
                // Skips the space or newline just consumed; consecutive spaces give empty words,
                // which still add a space to the line.
                pos = next + 1;
            }
            lines.addElement(line.toString());
            // The outer loop runs while start <= length, so a text ending in "\n" adds a last
            // empty line: "ab\n" gives "ab" and "". An empty text gives one empty line.
            start = end + 1;
        }
        return lines;
    }

    // breaks the lines still wider than the width (one long word) between
    // characters; then adds two entries: the widest line's width and the
    // text's height
    final Vector wrap(Vector lines, int width) {
        Vector result = new Vector();
        int limit = width - 2 * padding;
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            while (line.length() > 1 && font.stringWidth(line) > limit) {
                int cut = line.length() - 1;
                // cut never drops below 1, so each piece holds at least one character and the loop
                // always advances. With 8-pixel characters and a limit of 20, "abcdef" becomes
                // "ab", "cd", "ef".
                while (cut > 1 && font.substringWidth(line, 0, cut) > limit) {
                    cut--;
                }
                result.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
            result.addElement(line);
        }
        for (int i = 0; i < result.size(); i++) {
            int lineWidth = font.stringWidth((String)result.elementAt(i));
            if (lineWidth > widest) {
                widest = lineWidth;
            }
        }
        // Three lines of a 12-pixel font with padding 2 give 3 * 12 + 4 = 40.
        int textHeight = result.size() * font.getHeight() + 2 * padding;
        result.addElement(new Integer(widest));
        result.addElement(new Integer(textHeight));
        return result;
    }

    // draws the text lines from the given one on, as many as fit the height
    final void drawLines(Vector lines, int first, int x, int y, int w, int h, Graphics g) {
        int lineHeight = font.getHeight();
        int last = lines.size() - 2;
        if (clipToBounds) {
            // The clip is not restored afterwards, so later drawing stays clipped to this box.
            g.setClip(x, y, w, h);
        }
        g.setFont(font);
        // Only whole lines are drawn: with h = 40 and 12-pixel lines, at most three are drawn,
        // since a fourth needs 48.
        for (int i = first; i < last && (i - first + 1) * lineHeight <= h; i++) {
            g.drawString((String)lines.elementAt(i), x + padding, y + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
