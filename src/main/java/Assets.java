import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// the images, sprites and sizes of the screens; the art is missing, so each
// image is a blank placeholder PNG, and the digit strips are drawn from a font
final class Assets {
    // frame sprites: nine tiles each, drawn by GameMain.drawFrame
    static Sprite arrowSprite;
    static Sprite buttonSprite;
    static Sprite cursorSprite;
    static Sprite panelSprite;
    static Sprite iconSprite;
    static Sprite medalSprite;
    static Sprite loadingSprite;
    static int loadingOffsetX;
    static int loadingOffsetY;

    static Image bigNumberImage;
    static Image smallNumberImage;
    static Image hudFont;
    static int hudCharWidth;
    static int cellWidth = 32;
    static int cellHeight = 32;
    static int optionCellSize = 36;
    static int footerHeight = 16;
    static int minLineHeight = 12;
    static int iconSpacing = 24;

    static Sprite trophySprite;
    static Image emptyCellImage;
    static Image cellHighlightImage;
    static Sprite medalIcons;
    static Sprite scrollHintSprite;
    static Sprite pageArrowSprite;
    static Sprite timeMarkerSprite;
    static Image sparkImage;

    static Image splashImage;
    static Sprite worldSprite;
    static Sprite mascotSprite;
    static Sprite mascotSpriteAlt;

    static Image scoreBanner;
    static Image scoreBannerBottom;
    static Image bgImageTop;
    static Image bgImageLeft;
    static Image bgImageMid;

    private static Sprite sprite(String path, int frameWidth, int frameHeight) {
        Image image = MathUtil.loadImage(path);
        // A missing image gives a null sprite, and the loaders below keep it without a check.
        return image == null ? null : new Sprite(image, frameWidth, frameHeight);
    }

    // the frames of every screen
    static void loadCommon() {
        arrowSprite = sprite("/f.png", 8, 8);
        buttonSprite = sprite("/f.png", 8, 8);
        cursorSprite = sprite("/f.png", 8, 8);
        panelSprite = sprite("/f.png", 8, 8);
        loadingSprite = sprite("/ld.png", 16, 16);
        loadingOffsetX = 16;
        loadingOffsetY = 16;
    }

    // the glyph set and the digit strips of the float texts and the bonus count
    static void loadCore() {
        GameMain.glyphs = new GlyphSet(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]_", 77105);
        bigNumberImage = digits(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x2040C0);
        smallNumberImage = digits(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xC02020);
        hudFont = bigNumberImage;
        // The strip holds 11 equal cells, so a '0' 9 pixels wide gives cells of 10 and a strip 110
        // wide.
        hudCharWidth = bigNumberImage.getWidth() / 11;
    }

    private static Image digits(Font font, int color) {
        String chars = "1234567890x";
        // Cells are one pixel wider than '0' so digits don't touch; 0 comes after 9 and the x
        // comes last.
        int width = font.charWidth('0') + 1;
        short[] xs = new short[chars.length()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = (short)(i * width);
        }
        return GlyphSet.drawStrip(font, chars, xs, width * xs.length, font.getHeight(), color);
    }

    // trophies, medals and the markers of the lists
    static void loadGame() {
        // Trophy frames take the cell size, so cellWidth and cellHeight must be set before this
        // runs.
        trophySprite = sprite("/t.png", cellWidth, cellHeight);
        emptyCellImage = MathUtil.loadImage("/c.png");
        cellHighlightImage = MathUtil.loadImage("/ch.png");
        medalIcons = sprite("/m.png", 12, 12);
        scrollHintSprite = sprite("/a.png", 16, 8);
        pageArrowSprite = sprite("/a.png", 16, 8);
        timeMarkerSprite = sprite("/a.png", 16, 8);
    }

    // the menu's item frames and the sparks
    static void loadMenus() {
        iconSprite = sprite("/f.png", 8, 8);
        medalSprite = sprite("/f.png", 8, 8);
        sparkImage = MathUtil.loadImage("/sp.png");
    }

    static void loadSplash(String path) {
        splashImage = MathUtil.loadImage(path);
    }

    // the menus' background
    static void loadMenu() {
        // The splash is loaded once and then kept.
        if (splashImage == null) {
            loadSplash("/s.png");
        }
    }

    static void releaseMenu() {
        // Drops the images that loadBonus loads.
        scoreBanner = null;
        scoreBannerBottom = null;
        bgImageTop = null;
        bgImageLeft = null;
        bgImageMid = null;
    }

    // the world buttons of the map
    static void loadMap() {
        worldSprite = sprite("/h.png", 40, 40);
    }

    // sizes the level grid's five columns to the screen
    static void loadBoard() {
        // 18 pixels go to the six gaps, plus two frame tiles and 16 pixels of margin: width 240
        // and 8-pixel tiles give (240 - 18 - 16 - 16) / 5 = 38. This needs buttonSprite from
        // loadCommon.
        optionCellSize = (Display2.width - 18 - 2 * buttonSprite.getWidth() - 16) / 5;
    }

    // the mascot beside the hints
    static void loadMascot() {
        mascotSprite = sprite("/k.png", 60, 80);
        mascotSpriteAlt = sprite("/k3.png", 60, 80);
    }

    static void releaseMap() {
        // Drops the sprites of loadMap and loadMascot.
        worldSprite = null;
        mascotSprite = null;
        mascotSpriteAlt = null;
    }

    // the bonus count
    static void loadBonus() {
        scoreBanner = MathUtil.loadImage("/sb.png");
        scoreBannerBottom = MathUtil.loadImage("/sbb.png");
        bgImageTop = MathUtil.loadImage("/e.png");
        bgImageLeft = MathUtil.loadImage("/e.png");
        bgImageMid = MathUtil.loadImage("/e.png");
    }
}
