import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the bitmap font TextManager draws with; there is no font art, so its strip
// is drawn from a system font at start
final class GlyphSet {
    short[] codes;
    byte[] widths;
    short[] offsets;
    int spacing;
    int height;
    int ascent;
    Image image;

    GlyphSet(Font font, String chars, int color) {
        int count = chars.length();
        codes = new short[count];
        widths = new byte[count];
        offsets = new short[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            codes[i] = (short)chars.charAt(i);
            widths[i] = (byte)font.charWidth(chars.charAt(i));
            offsets[i] = (short)x;
            x += widths[i];
        }
        spacing = 1;
        ascent = font.getBaselinePosition();
        height = font.getHeight();
        image = drawStrip(font, chars, offsets, x, height, color);
    }

    static int indexOf(short[] codes, short code) {
        for (int i = codes.length - 1; i >= 0; i--) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    // draws each character at its x into a transparent strip of the given color
    static Image drawStrip(Font font, String chars, short[] xs, int width, int height, int color) {
        Image canvas = Image.createImage(width, height);
        Graphics g = canvas.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(font);
        for (int i = 0; i < chars.length(); i++) {
            g.drawChar(chars.charAt(i), xs[i], 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] argb = new int[width * height];
        canvas.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            // the darker the pixel, the more opaque the glyph
            int alpha = 255 - (argb[i] & 0xFF);
            argb[i] = alpha << 24 | color & 0xFFFFFF;
        }
        return Image.createRGBImage(argb, width, height, true);
    }
}
