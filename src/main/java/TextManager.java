/*
 * Measures and draws text, either with the bitmap glyph set in GameMain.glyphs or with a system
 * font, and loads strings from resources. initFonts must run before setFont, because setFont reads
 * the fonts it creates and then refreshes fontHeight. The layout helpers work out an x position
 * from the clip rectangle and measureText, then pass it to drawText. Keyed strings come from the
 * /text.csr resource through getString, and getCachedString keeps each value it finds in a
 * per-instance table.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextManager {
   private static Font mediumFont = null;
   private static Font smallFont = null;
   static Font currentFont = null;
   static int fontHeight;
   /**
    * Gives the order of the equal-width cells in the image strip that drawImageText uses.
    */
   static String digitChars = "0123456789:O";
   /**
    * Maps a key to the trimmed string found in /text.csr; it holds only keys that were found.
    */
   private Hashtable cache;

   TextManager() {
      this.cache = new Hashtable();
   }
   static final void initFonts() {
      mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      setFont(Display2.fontTitle);
   }

   /**
    * fontMain selects the medium font and fontTitle the small one; any other value keeps the
    * current font but still refreshes fontHeight.
    */
   static final void setFont(int size) {
      switch(size) {
      case Display2.fontMain:
         currentFont = mediumFont;
         break;
      case Display2.fontTitle:
         currentFont = smallFont;
         break;
      default:
         break;
      }
      fontHeight = currentFont.getHeight();
   }

   /**
    * Adds each known glyph's width plus spacing, then removes one trailing spacing; widths 5 and 6
    * with spacing 1 give 5+1+6+1-1 = 12. Characters with no glyph add nothing.
    */
   static final int measureText(String text, int mode) {
      if (mode == 1) {
         return currentFont.stringWidth(text);
      }

      GlyphSet glyphs = GameMain.glyphs;
      // Upper-casing the text means glyph lookups only need upper-case codes.
      String upper = text.toUpperCase();
      int remaining = upper.length();
      int pos = 0;
      int width = 0;

      while (remaining-- > 0) {
         short ch = (short)upper.charAt(pos++);
         if (ch != 92) {
            int index = GlyphSet.indexOf(glyphs.codes, ch);
            if (index >= 0) {
               width += glyphs.widths[index] + glyphs.spacing;
            }
            continue;
         }

         // a backslash escapes the character that follows it
         ++pos;
         --remaining;
      }

      return width - glyphs.spacing;
   }

   // mode 0 draws with the bitmap glyph set, mode 1 with the current system font
   private static void drawText(String text, int x, int y, Graphics g, int mode) {
      if (mode == 0) {
         GlyphSet glyphs = GameMain.glyphs;
         // y is the bottom edge of the glyph row, which matches the BOTTOM anchor used in mode 1.
         int top = y - glyphs.height;
         String upper = text.toUpperCase();
         int remaining = upper.length();
         int pos = 0;
         int clipY = g.getClipY();
         int clipHeight = g.getClipHeight();
         int clipX = g.getClipX();
         int clipWidth = g.getClipWidth();
         int penX = x;

         while (remaining-- > 0) {
            short ch = (short)upper.charAt(pos++);
            if (ch != 92) {
               int index = GlyphSet.indexOf(glyphs.codes, ch);
               if (index >= 0) {
                  byte glyphWidth = glyphs.widths[index];
                  if (ch != 32) {
                     Image image = glyphs.image;
                     short offset = glyphs.offsets[index];
                     // Clipping to one glyph cell and shifting the shared image left by that
                     // glyph's offset shows only that glyph.
                     g.setClip(penX, top, glyphWidth, glyphs.height);
                     g.drawImage(image, penX - offset, top, Graphics.TOP | Graphics.LEFT);
                  }

                  penX += glyphWidth + glyphs.spacing;
               }
               continue;
            }

            // a backslash escapes the character that follows it
            ++pos;
            --remaining;
         }

         // Restores the caller's clip, which the per-glyph clipping replaced.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if (mode == 1) {
         g.setFont(currentFont);
         g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   static final void drawCentered(String text, int y, Graphics g, int mode) {
      // With a clip 176 wide at x 0 and text 40 wide, this draws at x = (176-40)/2 = 68.
      drawText(text, g.getClipX() + (g.getClipWidth() - measureText(text, mode)) / 2, y, g, mode);
   }

   static final void drawLeft(String text, int y, Graphics g, int mode) {
      drawText(text, g.getClipX() + 3, y, g, mode);
   }

   static final void drawRight(String text, int y, Graphics g, int mode) {
      // Leaves a 3-pixel right margin, matching the left margin that drawLeft uses.
      drawText(text, g.getClipX() + (g.getClipWidth() - measureText(text, mode) - 3), y, g, mode);
   }

   static final void drawImageText(Graphics g, Image image, String text, int x, int y) {
      int charCount = digitChars.length();
      int charWidth = image.getWidth() / charCount;
      int charHeight = image.getHeight();

      for(int i = 0; i < text.length(); ++i) {
         int index = digitChars.indexOf(text.charAt(i));
         g.setClip(x, y, charWidth, charHeight);
         // Shifts the strip left by index cells so the clip shows only that cell; with 12 cells in
         // a 120-wide image, '2' draws the image at x-20.
         g.drawImage(image, x - charWidth * index, y, Graphics.TOP | Graphics.LEFT);
         x += charWidth + 1;
      }

   }

   // decodes UTF-8 bytes, dropping the byte order mark
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int count = 0;

      int high;
      for(int i = 0; i < length; ++i) {
         int c = bytes[i] & 255;
         if (c >= 128) {
            // Lead bytes below 224 start a two-byte sequence; for example, 0xC3 0xA9 gives
            // (3<<6)|41 = 233.
            if (c < 224) {
               ++i;
               c = (c & 31) << 6 | bytes[i] & 63;
            } else {
               ++i;
               high = (c & 15) << 12 | (bytes[i] & 63) << 6;
               ++i;
               if ((c = high | bytes[i] & 63) == 65279) {
                  continue;
               }
            }
         }

         chars[count++] = (char)c;
      }

      return new String(chars, 0, count);
   }

   final void loadText(String key, StringBuffer out) {
      String text = this.getCachedString(key);
      out.setLength(0);
      out.append(text);
      // If the key is missing, StringBuffer.append writes the text "null".
      System.gc();
   }

   final boolean loadTextResource(String resName, StringBuffer out) {
      Log.write("loadTextResource() - in");
      System.out.println("resName: " + resName);
      boolean loaded = false;
      out.setLength(0);
      InputStreamReader reader = null;

      try {
         InputStream stream = MathUtil.resourceClass.getResourceAsStream(resName);
         // A null stream makes this constructor throw, and the catch below then leaves loaded
         // false.
         reader = new InputStreamReader(stream);

         for(int read = reader.read(); read != -1; read = reader.read()) {
            out.append((char)read);
         }

         loaded = true;
         MathUtil.clear();
      } catch (Throwable e) {
         Log.write("loadTextResource exception : " + e.toString());
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (Throwable e) {
            }
         }
      }

      // Decoding runs even after a failed read, on whatever characters were already collected.
      String decoded = decodeUtf8(out.toString().getBytes());
      out.setLength(0);
      out.append(decoded);
      MathUtil.clear();
      Log.write("loadTextResource() - out");
      return loaded;
   }

   final String getString(String key) {
      InputStream stream = null;

      try {
         // Reads the resource again on every call, as an int count followed by pairs of key and
         // value strings, and scans until the first key that matches.
         stream = this.getClass().getResourceAsStream("/text.csr");
         DataInputStream data = new DataInputStream(stream);
         int count = data.readInt();

         while (count > 0) {
            String entryKey = data.readUTF();
            String entryValue = data.readUTF();
            if (!entryKey.equals(key)) {
               --count;
               continue;
            }

            return entryValue.trim();
         }
      } catch (Throwable e) {
         System.out.println("ERROR executing getString: " + e.toString());
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Throwable e) {
            }
         }
      }

      // Reached when the key is absent or any read error occurs.
      System.out.println("WARNING getString(" + key + ") returns null!");
      return null;
   }

   final String getCachedString(String key) {
      if (this.cache.containsKey(key)) {
         return (String)this.cache.get(key);
      } else {
         String value = this.getString(key);
         // Null results are not cached, so a missing key is searched for again on each call.
         if (value != null) {
            this.cache.put(key, value);
         }
         return value;
      }
   }
}
