/*
 * Runs the game's whole screen flow on one full-screen canvas. A worker thread started by start()
 * ticks about every 30 ms: it loads assets in state 25, advances the splash and gameplay timers,
 * and asks for repaints, while paint() draws whichever screen the static state number selects. Key
 * and pointer callbacks turn input into boolean flags and a GameCanvas-style keyState bitmask.
 * Screens change either at once through changeState, or by setting nextState so that
 * stepTransition finishes a slide-out driven by scrollTable. changeState frees and loads assets,
 * rebuilds the statistics and hint tables, and starts the slide-in. Screens share scratch state
 * (stats vectors, hint lines and paging, timeText, hintText, selectedIndex), so a screen's entry
 * code must refill it before paint reads it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable for the frame loop in run() and Screen for the popup callbacks. openPopup
 * passes this object into each ScorePosting it creates.
 */
final class GameMain extends GameCanvas implements Runnable, Screen {
    /**
     * Player progress and level logic used by most non-menu screens. Several menu paths replace it
     * with a fresh Profile, and releaseResources nulls it on every entry to the main menu, so
     * screens past the menu assume it has been created again.
     */
    static Profile profile = null;
    /**
     * Particle effect created during the state-25 load. The splash reveal and the bonus tally
     * screen add to it and draw it.
     */
    static Sparks sparks = null;

    /**
     * Score-posting popup built by openPopup. It is set to null when leaving state 10 and when a
     * finished score does not qualify, so it is valid only in states 10, 26 and 27 and right after
     * openPopup.
     */
    private static ScorePosting popup = null;
    /**
     * Text wrapper replaced on every prepareHint call. Its font height sets the line pitch that
     * every paging calculation in this class uses.
     */
    private static HintBox hintBox = null;

    static SoundPlayer soundPlayer = null;
    /**
     * Current screen number, read by run, paint and both switches in keyPressed. changeState parks
     * it at 0 while it prepares the next screen. No case handles 0, so other threads see an inert
     * screen meanwhile.
     */
    static int state;

    /**
     * Milliseconds left to hold the fully revealed splash. It is set to 2000 by the loader and
     * lowered by 30 per frame, so it lasts about 67 frames.
     */
    private static int splashCountdown;

    /**
     * Time at which the last frame's work ended. run starts a new frame only when at least 30 ms
     * have passed since then.
     */
    private static long lastFrameTime = 0;

    /**
     * Counts frames handled by run. It drives the splash wobble, the bonus orbit angle and the
     * bobbing image on the bonus screen.
     */
    static long frameCount = 0;

    static boolean vibrationOn;

    private Thread gameThread;
    /**
     * Wrapped hint text from prepareHint. Throughout this class, size() minus two is treated as
     * the number of displayable lines.
     */
    private Vector hintLines;
    /**
     * Number of hint lines shown per page. prepareHint sets it, and paint in states 5 and 24
     * recomputes it when the text box would overflow the screen.
     */
    private int hintLinesPerPage;
    /**
     * Parallel vectors, one label and one value per statistics row. Both must stay the same
     * length, because drawStats and measureStatsColumns index them together.
     */
    Vector statsLabels, statsValues;
    /**
     * Left edge and top of the hint box. Each screen sets them before calling prepareHint, and the
     * pointer code hit-tests against them.
     */
    private int hintLeft, hintTop;
    private int hintWidth, hintHeight;
    /**
     * Zero-based page of hint text now shown. The first line drawn is hintPage times
     * hintLinesPerPage.
     */
    private int hintPage;
    private int hintPageCount;

    /**
     * When set to 5 on the level-start transition, drawMascot switches to the alternate mascot
     * sprite if it exists. The gameplay and hint screens put it back to 0.
     */
    private int blinkPhase;

    /**
     * Bobbing counter for the mascot. It steps from -9 to 9 and wraps back, once per draw.
     */
    private int flashPhase;

    /**
     * Highlighted row or cell for whichever list screen is active; on the achievements screen it
     * is also the trophy number. It is static and outlives screens, so entry code resets it, and
     * back actions set it to the menu row being returned to.
     */
    private static int selectedIndex;
    /**
     * Main menu labels. Their order must match the selectedIndex cases in keyPressed state 3 and
     * the icon choice in paint state 3.
     */
    private Vector menuItems = null;
    /**
     * Profile submenu labels, in the order keyPressed state 4 expects: arcade stats, story stats,
     * achievements, reset.
     */
    private Vector statsItems = null;
    private int menuCount, statsCount;

    /**
     * Shared scratch buffer. The code reads it right after Profile.formatTime, and the float-text
     * builders and the bonus screen also overwrite it, so a formatted time must be copied out
     * before any of those run.
     */
    static final StringBuffer timeText = new StringBuffer();
    /**
     * Source text for the hint box. It is filled by the texts loader under a key and then wrapped
     * by prepareHint, so loading must come before prepareHint.
     */
    private static StringBuffer hintText = new StringBuffer();

    // a slot whose x is -1979 is free
    private int[] floatTextX = new int[5];
    /**
     * Stores y times four; drawFloatTexts subtracts 2 per frame, which is a rise of half a pixel
     * without fractions.
     */
    private int[] floatTextY = new int[5];
    /**
     * Frames each float text has left. New entries start at 30, so a text rises 15 pixels before
     * its slot is freed.
     */
    private int[] floatTextLife = new int[5];
    private String[] floatTextValue = new String[5];
    /**
     * Chooses the big number strip when true and the small one when false; it also sets the glyph
     * width used in layoutFloatText.
     */
    private boolean[] floatTextIsBlue = new boolean[5];
    /**
     * Number of occupied float-text slots. The add methods raise it and expiry lowers it.
     */
    int floatTextCount;

    /**
     * Despite its name, only the sprite banner uses it: 40 frames of life, and the range that the
     * banner's wave angle is mapped from.
     */
    private static int floatTextDuration = 40;

    /**
     * Single-slot banner that shows a multi-frame sprite as a row of tiles. It uses the same free
     * marker as the float texts.
     */
    private int[] spriteX = new int[1];
    private int[] spriteY = new int[1];
    private int[] spriteLife = new int[1];
    private Sprite[] sprites = new Sprite[1];

    /**
     * Cleared while a frame is drawn and set again on every normal exit and on caught exceptions.
     * paint draws nothing when it finds the flag clear.
     */
    private static boolean needsRepaint = true;

    /**
     * While true, paint only advances the four-frame loading spinner in the bottom-right corner
     * and skips the screen.
     */
    static boolean loading = false;

    private int loadFrame = 0;

    private int gridColumns, gridRows;
    private int gridWidth;

    /**
     * Milliseconds until the trophy screen opens during play. run lowers it by 30 per gameplay
     * frame and switches to state 24 when it reaches zero.
     */
    int trophyCountdown = 0;
    /**
     * Frame of the trophy sprite and suffix of the TR text key that the trophy screen shows.
     */
    int trophyIndex;

    String trophyTitle;

    /**
     * The layout fields below stay zero until initLayout first runs from paint, so pointer hit
     * tests that use rowHeight only work once a screen calling initLayout has been drawn.
     */
    private int lineHeight = 0;
    private int bottomLineHeight = 0;
    /**
     * Height of a menu row: main font height plus the top and bottom border of the panel sprite.
     * Rows are stacked with a 3-pixel gap.
     */
    int rowHeight = 0;
    private int bottomBarHeight = 0;
    private int listMargin = 0;
    private int listWidth = 0;
    private int textOffset = 0;
    private int bottomTextY = 0;

    /**
     * Position in scrollTable of the running slide. It rises from 0 while a screen enters and
     * falls to 0 while it leaves.
     */
    int scrollIndex = 0;
    /**
     * 0 means no slide is running, 1 a slide-in and 2 a slide-out that ends in
     * changeState(nextState). It starts at 1, so the first screen after loading slides in.
     */
    int scrollDirection = 1;
    /**
     * Screen to open once the slide-out reaches index 0.
     */
    private int nextState = 0;
    /**
     * Pulse counter for the highlighted row, from -10 to 10. Its absolute value widens the
     * selected frame by up to 10 pixels.
     */
    private int blinkOffset = 0;
    /**
     * What confirmation screen 23 does on yes. 0 restarts a story level, 1 starts a new arcade
     * game, 2 resets story levels, 3 opens the map, 4 deletes stats, 5 returns to the menu.
     */
    private int pendingAction;
    /**
     * Screen that the confirmation returns to when the player answers no.
     */
    private int returnState;
    /**
     * Slide curve out of 100, 17 steps long: it starts below zero, passes 100 up to 120 and ends
     * at 100. Each slide therefore takes 17 frames, roughly half a second at the 30 ms frame pace.
     */
    final int[] scrollTable = {-20,-10,0,10,30,50,80,105,110,120,115,95,80,95,105,100,100};

    /**
     * Glyph metrics; only its ascent is used, for vertical text centring in initLayout.
     */
    static GlyphSet glyphs = null;

    /**
     * Pixels of splash width revealed so far. Each splash frame adds 5 until it reaches the image
     * width.
     */
    private int splashProgress = 0;

    /**
     * Largest canvas height seen; the constructor and paint grow it.
     */
    private static int bannerHeight;
    private static boolean bannerMeasured = false;

    /**
     * Per-trophy countdown on the bonus screen. While positive it is the orbit radius (capped at
     * 75); when it reaches zero that trophy's bonus is added.
     */
    int[] bubbleScores = new int[12];
    /**
     * Running score shown on the bonus screen. It starts at profile.getScore() and grows as each
     * trophy lands.
     */
    private int bonusScore;

    /**
     * Last MIDP game action, or the sentinel 9999, which matches none of the actions compared
     * against (1, 2, 5, 6, 8).
     */
    private static int lastGameAction = 9999;
    /**
     * Direction bitmask in GameCanvas key-state form: 2 up, 4 left, 0x20 right, 0x40 down, 0x100
     * fire. Keys 1, 3, 7 and 9 set two bits as diagonals.
     */
    static int keyState = 0;
    /**
     * True from a press until the next release; while false, updateKeyFlags reports no key.
     */
    private static boolean anyKeyDown = false;
    private static int lastKeyCode = 0;

    /**
     * Device soft-key codes. The constructor overwrites both, making -6 the left soft key and -7
     * the right one.
     */
    private static int leftSoftKeyCode = -7;
    private static int rightSoftKeyCode = -6;

    /**
     * Per-event flags derived by updateKeyFlags, true only for the key that raised the current
     * event. They persist until the next event or clearKeyFlags.
     */
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean firePressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;

    /**
     * Column widths for the stats table, set by measureStatsColumns and padded there.
     */
    private int statsLabelWidth = 0;
    private int statsValueWidth = 0;

    /**
     * Compares absolute values, so a device reporting 6 or -6 is treated the same.
     */
    static boolean isLeftSoftKey(int keyCode) {
        if (Math.abs(keyCode) != Math.abs(leftSoftKeyCode)) {
            return false;
        }
        return true;
    }

    static boolean isRightSoftKey(int keyCode) {
        if (Math.abs(keyCode) != Math.abs(rightSoftKeyCode)) {
            return false;
        }
        return true;
    }

    /**
     * Recomputes all direction flags from a key code and lastGameAction. Numeric keys 2, 4, 5, 6
     * and 8 (codes 50 to 56) act as up, left, fire, right and down, alongside the matching game
     * actions. Every flag is false while no key is down.
     */
    private static void updateKeyFlags(int keyCode) {
        softLeftPressed  = anyKeyDown && isLeftSoftKey(keyCode);
        softRightPressed = anyKeyDown && isRightSoftKey(keyCode);
        firePressed      = anyKeyDown && (keyCode == 53 || lastGameAction == 8);
        leftPressed      = anyKeyDown && (keyCode == 52 || lastGameAction == 2);
        rightPressed     = anyKeyDown && (keyCode == 54 || lastGameAction == 5);
        upPressed        = anyKeyDown && (keyCode == 50 || lastGameAction == 1);
        downPressed      = anyKeyDown && (keyCode == 56 || lastGameAction == 6);
    }

    /**
     * Uses 9999 for both code and action because it matches no soft key, digit or game action, so
     * every flag ends up false.
     */
    static final void clearKeyFlags() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Builds the score popup to fill the width between two cursor-sprite borders, with its box
     * above the bottom bar. Afterwards it moves the header and list down 10 pixels and puts the
     * second header one font line plus 6 below the list.
     */
    private void openPopup() {
        int margin = TextManager.fontHeight + 2;
        int width = Assets.cursorSprite.getWidth();
        int height = Assets.cursorSprite.getHeight() + margin + 2;
        // Snaps the popup top down to a multiple of the font height. For example, height 320, bar
        // 30, box 40 and font 14 give 246 / 14 = 17, times 14 = 238.
        int y = (Display2.height - bottomBarHeight - height - 4) / TextManager.fontHeight * TextManager.fontHeight;
        ScorePosting posting = new ScorePosting(
            Display2.display, this, TextManager.currentFont,
            leftSoftKeyCode, rightSoftKeyCode, 2,
            width, height, Display2.width - width * 2, y
        );

        popup = posting;
        posting.headerY += 10;
        popup.listY += 10;
        popup.setSecondHeaderY(popup.listY + 6 + TextManager.currentFont.getHeight());
    }

    /**
     * Draws the popup backdrop. While a slide runs, the frame is shifted up by the part of the
     * area not yet uncovered; once settled, it adds a title strip reading arcade or story mode
     * according to popup.currentProfileIndex (0 means arcade).
     */
    public final void drawPopupScreen(Graphics graphics) {
        drawBackground(graphics);
        int areaHeight = Display2.height - rowHeight;
        int offsetY = 0;
        if (scrollDirection != 0) {
            // At scroll entry 100 the offset is zero; smaller entries hide part of the frame above
            // the screen top.
            offsetY = 0 - (areaHeight - Display2.mapRange(scrollTable[scrollIndex], 100, areaHeight));
        }

        graphics.setColor(15262930);
        drawFrame(graphics, Assets.cursorSprite, 0, offsetY, Display2.width, areaHeight, 1);
        graphics.setColor(77105);

        if (scrollDirection == 0) {
            TextManager.setFont(Display2.fontTitle);
            int margin = TextManager.fontHeight + 2;
            int textY = Assets.cursorSprite.getHeight() + margin;

            graphics.setColor(15262930);
            int width = Assets.cursorSprite.getWidth();
            graphics.fillRect(width, Assets.cursorSprite.getHeight(), Display2.width - width * 2, margin);
            graphics.setColor(77105);

            TextManager.drawCentered(
                popup.currentProfileIndex == 0 ? GameHost.texts.getCachedString("ARCADE_MODE") : GameHost.texts.getCachedString("STORY_MODE"),
                textY, graphics, 0
            );
        }

        TextManager.setFont(Display2.fontMain);
        // The popup is handed the main font after each backdrop draw, because the title step
        // switched TextManager to the title font.
        popup.font = TextManager.currentFont;
    }

    /**
     * Fills the inset area and outlines it one pixel inside, then leaves the text colour selected
     * for the caller.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(15653834);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);

        graphics.setColor(5261894);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(77105);
    }

    /**
     * Resets the clip first because earlier frame drawing leaves it narrowed, then shows the
     * message in the left bottom-bar box and restores the main font.
     */
    public final void drawMessage(Graphics graphics, String message) {
        graphics.setClip(0, 0, Display2.width, Display2.height);
        drawTitledBox(graphics, Assets.cursorSprite, message, 1);
        TextManager.setFont(Display2.fontMain);
    }

    /**
     * An empty message draws nothing, leaving the right bottom-bar box empty.
     */
    public final void drawMessageIfAny(Graphics graphics, String message) {
        if (message.length() > 0) {
            drawRightBox(graphics, Assets.cursorSprite, message, 1);
            TextManager.setFont(Display2.fontMain);
        }
    }

    /**
     * True once no slide is running, i.e. scrollDirection is 0.
     */
    public final boolean isIdle() {
        if (scrollDirection == 0) {
            return true;
        }
        return false;
    }

    /**
     * Pressed takes precedence over focused in the fill colour. The border colour (red when
     * focused) is only selected here, not drawn, so the caller's next outline uses it.
     */
    public final void drawButton(Graphics graphics, int x, int y, int w, int h, boolean focused, boolean pressed) {
        if (pressed) {
            graphics.setColor(13495416);
        } else if (focused) {
            graphics.setColor(15653834);
        } else {
            graphics.setColor(16710636);
        }

        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        if (focused) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(5261894);
        }
    }

    /**
     * Maps popup message numbers 0 to 13 to localized strings; any other number gives null.
     */
    public final String screenTitle(int index) {
        switch (index) {
            case 0: return GameHost.texts.getCachedString("SC_ENTERNAME");
            case 1: return GameHost.texts.getCachedString("SC_ENTERPASS");
            case 2: return GameHost.texts.getCachedString("SC_OK");
            case 3: return GameHost.texts.getCachedString("SC_CLEAR");
            case 4: return GameHost.texts.getCachedString("SC_SEND");
            case 5: return GameHost.texts.getCachedString("SC_ENTER_PASS_FOR_USERNAME");
            case 6: return GameHost.texts.getCachedString("SC_VERIFYING_USER_PASS");
            case 7: return GameHost.texts.getCachedString("SC_CANNOT_CONNECT_TO_SRV");
            case 8: return GameHost.texts.getCachedString("SC_WRONG_PASSWORD");
            case 9: return GameHost.texts.getCachedString("SC_SENDING_SCORE");
            case 10: return GameHost.texts.getCachedString("BACK");
            case 11: return GameHost.texts.getCachedString("SC_SYNCHRONIZE");
            case 12: return GameHost.texts.getCachedString("SC_SYNCHRONIZING");
            case 13: return GameHost.texts.getCachedString("BUY_GAME_TEXT");
            default: return null;
        }
    }

    /**
     * Starts the slide-out that ends on the main menu (state 3).
     */
    public final void startExitAnimation() {
        scrollDirection = 2;
        scrollIndex = scrollTable.length - 1;
        nextState = 3;
    }

    /**
     * Records the key, updates keyState and the flags, then runs two switches on state: the first
     * covers menus, options, confirmation and the about screens, the second covers the map, level
     * flow and gameplay screens. Most navigation sets nextState and starts a slide-out instead of
     * calling changeState, so the current screen animates away first.
     */
    protected final void keyPressed(int keyCode) {
        anyKeyDown = true;
        lastKeyCode = keyCode;
        // Soft keys are kept out of getGameAction; for them lastGameAction stays at the sentinel.
        lastGameAction = 9999;

        if (!isLeftSoftKey(lastKeyCode) && !isRightSoftKey(lastKeyCode)) {
            lastGameAction = getGameAction(lastKeyCode);
        }

        // Keys 9, 3, 7 and 1 are diagonals: each sets two direction bits and clears the opposite
        // ones, for example 9 sets down and right and clears up and left.
        if (keyCode == 57) {
            keyState = (keyState = keyState | 0x40 | 0x20) & ~6;
        } else if (keyCode == 51) {
            keyState = (keyState = keyState | 2 | 0x20) & ~0x44;
        } else if (keyCode == 55) {
            keyState = (keyState = keyState | 0x40 | 4) & ~0x22;
        } else if (keyCode == 49) {
            keyState = (keyState = keyState | 2 | 4) & ~0x60;
        } else if (keyCode == 56 || lastGameAction == 6) {
            keyState |= 0x40;
        } else if (keyCode == 50 || lastGameAction == 1) {
            keyState |= 2;
        } else if (keyCode == 52 || lastGameAction == 2) {
            keyState = (keyState |= 4) & ~0x20;
        } else if (keyCode == 54 || lastGameAction == 5) {
            keyState = (keyState |= 0x20) & ~4;
        } else if (keyCode == 53 || lastGameAction == 8) {
            // Fire is added rather than or-ed into the mask; keyReleased clears it with a mask.
            keyState += 256;
        }

        GameMain game = this;
        // Flags must be computed before the switches below, which read them only.
        updateKeyFlags(keyCode);

        switch (state) {
        // Sound question screen: the left soft key turns music and sounds on (defaulting to 75 and
        // 50 if zero), the right turns both off. Either choice leaves for the main menu.
        case 2:
            if (softLeftPressed) {
                SoundPlayer.musicEnabled = true;
                if (SoundPlayer.musicVolumeLevel <= 0) SoundPlayer.musicVolumeLevel = 75;
                SoundPlayer.soundEnabled = true;
                if (SoundPlayer.soundVolumeLevel <= 0) SoundPlayer.soundVolumeLevel = 50;
            }
            if (softRightPressed) {
                SoundPlayer.musicEnabled = false;
                SoundPlayer.musicVolumeLevel = 0;
                SoundPlayer.soundEnabled = false;
                SoundPlayer.soundVolumeLevel = 0;
            }
            // Runs on every key in this screen, so the current sound settings are saved even when
            // neither soft key was pressed.
            Settings.storeSound();
            if (softLeftPressed || softRightPressed) {
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 3;
                // Frees the current background before loading /s.png, which drawBackground then
                // shows behind the menus.
                Assets.splashImage = null;
                System.gc();
                Assets.loadSplash("/s.png");
            }
            break;
        // Main menu: up and down wrap, e.g. up from row 0 selects row menuCount - 1 (6). The fire
        // cases below follow the order built in the constructor.
        case 3:
            if (upPressed) {
                if (selectedIndex > 0) selectedIndex--; else selectedIndex = game.menuCount - 1;
            }
            if (downPressed) {
                if (selectedIndex < game.menuCount - 1) selectedIndex++; else selectedIndex = 0;
            }
            if (firePressed) {
                if (selectedIndex == 0) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    // Arcade goes to the continue-or-new choice (28) when the ARCADE setting is
                    // present, otherwise straight to the arcade intro (16).
                    game.nextState = Settings.isSet("ARCADE") ? 28 : 16;
                }
                if (selectedIndex == 1) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    // Story loads a new profile and offers continue-or-new (32) when some level is
                    // completed, otherwise opens the map (11).
                    profile = new Profile();
                    profile.init();
                    game.nextState = profile.getCompleted() > 0 ? 32 : 11;
                }
                if (selectedIndex == 2) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 4;
                }
                if (selectedIndex == 3) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 33;
                }
                if (selectedIndex == 4) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 8;
                }
                if (selectedIndex == 5) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 10;
                }
                if (selectedIndex == 6) {
                    // Quit exits without a slide-out.
                    GameHost.exit();
                }
            }
            break;
        // Profile submenu. Left soft key returns to the menu with row 2 (PROFILE) highlighted;
        // fire opens the row selected.
        case 4:
            if (upPressed) {
                if (selectedIndex > 0) selectedIndex--; else selectedIndex = game.statsCount - 1;
            }
            if (downPressed) {
                if (selectedIndex < game.statsCount - 1) selectedIndex++; else selectedIndex = 0;
            }
            if (softLeftPressed) {
                selectedIndex = 2;
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 3;
                break;
            }
            if (firePressed) {
                switch (selectedIndex) {
                // Arcade totals: four rows built in the stats vectors, then column widths measured
                // before the stats screen (6) draws them.
                case 0:
                    selectedIndex = 2;
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 6;
                    game.statsLabels.removeAllElements();
                    game.statsValues.removeAllElements();
                    game.statsLabels.addElement(GameHost.texts.getCachedString("TBUBBLES"));
                    game.statsValues.addElement("" + profile.totalBubbles);
                    // formatTime leaves its text in timeText, which is copied out on the next
                    // line.
                    Profile.formatTime(profile.totalTime);
                    game.statsLabels.addElement(GameHost.texts.getCachedString("TTIME"));
                    game.statsValues.addElement(GameMain.timeText.toString());
                    game.statsLabels.addElement(GameHost.texts.getCachedString("GAMES_PLAYED"));
                    game.statsValues.addElement("" + profile.gamesPlayed);
                    game.statsLabels.addElement(GameHost.texts.getCachedString("TSCORE"));
                    game.statsValues.addElement("" + profile.totalScore);
                    game.measureStatsColumns();
                    break;
                // Story totals. The #m0, #m1 and #m2 labels are markers that drawStatsRow replaces
                // with medal icons, and completion shows 100% once storyDone is set.
                case 1:
                    selectedIndex = 2;
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 6;
                    game.statsLabels.removeAllElements();
                    game.statsValues.removeAllElements();
                    game.statsLabels.addElement(GameHost.texts.getCachedString("TBUBBLES"));
                    game.statsValues.addElement("" + profile.getTotalBubbles());
                    Profile.formatTime(profile.getTotalTime());
                    game.statsLabels.addElement(GameHost.texts.getCachedString("TTIME"));
                    game.statsValues.addElement(GameMain.timeText.toString());
                    game.statsLabels.addElement("#m0");
                    game.statsValues.addElement("x" + profile.getMedals(0));
                    game.statsLabels.addElement("#m1");
                    game.statsValues.addElement("x" + profile.getMedals(1));
                    game.statsLabels.addElement("#m2");
                    game.statsValues.addElement("x" + profile.getMedals(2));
                    game.statsLabels.addElement(GameHost.texts.getCachedString("ASCORE"));
                    game.statsValues.addElement("" + profile.getScore());
                    if (profile.storyDone) {
                        game.statsLabels.addElement(GameHost.texts.getCachedString("COMPLETED_AT"));
                        game.statsValues.addElement("100%");
                    } else {
                        game.statsLabels.addElement(GameHost.texts.getCachedString("COMPLETED_AT"));
                        game.statsValues.addElement(profile.getPercent() + "%");
                    }
                    game.measureStatsColumns();
                    break;
                // Achievements: loads trophy 0's text and wraps it to the grid width minus two
                // arrow borders, with height -1 so all lines form one page; then centres the hint
                // box vertically.
                case 2:
                    game.hintLeft = 0;
                    game.hintWidth = Display2.width - 2 * (Assets.arrowSprite.getWidth() + game.hintLeft);
                    GameHost.texts.loadText("TR0", hintText);
                    game.prepareHint(
                        game.gridWidth - 2 * Assets.arrowSprite.getWidth(), -1);
                    game.hintTop = (Display2.height - (game.hintHeight + 2 * Assets.arrowSprite.getHeight())) / 2;
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 5;
                    break;
                // Reset asks for confirmation first; the yes answer later runs pendingAction 4.
                case 3:
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 23;
                    game.pendingAction = 4;
                    game.returnState = state;
                    GameHost.texts.loadText("CNF3", hintText);
                    break;
                }
            }
            break;
        // Achievements screen: up and down page the description, left and right step through the
        // 12 trophies with wraparound (11 to 0) and rewrap that trophy's text.
        case 5:
            if (upPressed && game.hintPage > 0) {
                game.hintPage--;
                game.repaintCanvas();
            }
            if (downPressed && game.hintPage < game.hintPageCount - 1) {
                game.hintPage++;
                game.repaintCanvas();
            }
            if (leftPressed) {
                if (selectedIndex > 0) selectedIndex--;
                else selectedIndex = 11;
                GameHost.texts.loadText("TR" + selectedIndex, hintText);
                game.prepareHint(
                    game.gridWidth - 2 * Assets.arrowSprite.getWidth(), -1);
            }
            if (rightPressed) {
                if (selectedIndex < 11) selectedIndex++;
                else selectedIndex = 0;
                GameHost.texts.loadText("TR" + selectedIndex, hintText);
                game.prepareHint(
                    game.gridWidth - 2 * Assets.arrowSprite.getWidth(), -1);
            }
        case 6:
            if (softLeftPressed) {
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 4;
            }
            break;
        // Instructions: down and up page within bounds; the left soft key returns to the about
        // submenu.
        case 7:
            if (downPressed) {
                if (game.hintPage < game.hintPageCount - 1) {
                    game.hintPage++;
                }
            } else if (upPressed && game.hintPage > 0) {
                game.hintPage--;
            }
            if (softLeftPressed) {
                selectedIndex = 0;
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 33;
            }
            break;
        case 8:
        // Options rows are numbered at run time. From the menu (8): vibration 0, music 1, sounds
        // 2. In game (9) the list starts with restart, and with map only outside arcade: arcade
        // gives restart 0, menu 1, then vibration 2, music 3, sounds 4. Indexes left at -1 never
        // match because selectedIndex is never negative.
        case 9:
            {
                int count = 0;
                int restartIndex = -1;
                int mapIndex = -1;
                int menuIndex = -1;
                if (state == 9) {
                    count++;
                    restartIndex = 0;
                    if (!profile.arcadeMode) {
                        count++;
                        mapIndex = 1;
                    }
                    menuIndex = count++;
                }
                int vibrationIndex = count++;
                int musicIndex = count++;
                int soundsIndex = count++;
                if (upPressed) {
                    if (selectedIndex > 0) selectedIndex--;
                    else selectedIndex = count - 1;
                }
                if (downPressed) {
                    if (selectedIndex < count - 1) selectedIndex++;
                    else selectedIndex = 0;
                }
                // Right acts like fire on value rows, so it also steps volumes up; restart, map
                // and menu need fire itself.
                if (firePressed || rightPressed) {
                    if (selectedIndex == restartIndex && firePressed) {
                        game.scrollDirection = 2;
                        game.scrollIndex = game.scrollTable.length - 1;
                        game.nextState = 23;
                        // Restart asks for confirmation; the pending action depends on the mode, 1
                        // for arcade and 0 for story.
                        game.pendingAction = profile.arcadeMode ? 1 : 0;
                        game.returnState = state;
                        GameHost.texts.loadText("CNF1", hintText);
                        break;
                    }
                    if (selectedIndex == mapIndex && firePressed) {
                        // Saves sound settings before the map confirmation, since this exit does
                        // not pass through the soft-key save below.
                        Settings.storeSound();
                        game.scrollDirection = 2;
                        game.scrollIndex = game.scrollTable.length - 1;
                        game.nextState = 23;
                        game.pendingAction = 3;
                        game.returnState = state;
                        GameHost.texts.loadText("CNF2", hintText);
                        break;
                    }
                    if (selectedIndex == menuIndex && firePressed) {
                        game.scrollDirection = 2;
                        game.scrollIndex = game.scrollTable.length - 1;
                        // Arcade returns to the menu at once and clears the ARCADE flag; story
                        // asks for confirmation with pendingAction 5.
                        if (profile.arcadeMode) {
                            selectedIndex = 0;
                            profile.storeFlag("ARCADE", false);
                            game.nextState = 3;
                            break;
                        }
                        game.nextState = 23;
                        game.pendingAction = 5;
                        game.returnState = state;
                        GameHost.texts.loadText("CNF2", hintText);
                        break;
                    }
                    if (selectedIndex == vibrationIndex) {
                        // Toggles first, so the 50 ms buzz (gated on vibrationOn) is only felt
                        // when vibration has just been turned on.
                        vibrationOn = !vibrationOn;
                        vibrate(50);
                    }
                    if (selectedIndex == musicIndex) {
                        // Fire or right steps music through 0, 25, 50, 75, 100 and then back to 0
                        // (off), applying the level at once.
                        if (SoundPlayer.musicVolumeLevel == 0) {
                            SoundPlayer.musicVolumeLevel = 25;
                            SoundPlayer.musicEnabled = true;
                        } else if (SoundPlayer.musicVolumeLevel < 100) {
                            SoundPlayer.musicVolumeLevel += 25;
                        } else if (SoundPlayer.musicVolumeLevel == 100) {
                            SoundPlayer.musicVolumeLevel = 0;
                            SoundPlayer.musicEnabled = false;
                        }
                        SoundPlayer.setMusicVolume(SoundPlayer.musicVolumeLevel);
                    }
                    if (selectedIndex == soundsIndex) {
                        if (SoundPlayer.soundVolumeLevel == 0) {
                            SoundPlayer.soundVolumeLevel = 25;
                            SoundPlayer.soundEnabled = true;
                        } else if (SoundPlayer.soundVolumeLevel < 100) {
                            SoundPlayer.soundVolumeLevel += 25;
                        } else if (SoundPlayer.soundVolumeLevel == 100) {
                            SoundPlayer.soundVolumeLevel = 0;
                            SoundPlayer.soundEnabled = false;
                        }
                        // Plays a sample sound so the new sound level can be heard.
                        if (SoundPlayer.soundEnabled) soundPlayer.playDefaultSound();
                    }
                }
                // Back saves sound. In game it resets the input flags, marks the profile for
                // saving and resumes play (20); from the menu it returns with OPTIONS (row 4)
                // highlighted.
                if (softLeftPressed) {
                    Settings.storeSound();
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    if (state == 9) {
                        profile.gameState.resetFlags();
                        game.nextState = 20;
                        profile.pendingSave = true;
                    } else {
                        selectedIndex = 4;
                        game.nextState = 3;
                    }
                }
                // Left steps down by 25; at 25 or below it turns the channel off at 0 and does not
                // wrap upward.
                if (leftPressed) {
                    if (selectedIndex == vibrationIndex) {
                        vibrationOn = !vibrationOn;
                        vibrate(50);
                    }
                    if (selectedIndex == musicIndex) {
                        if (SoundPlayer.musicVolumeLevel > 25) SoundPlayer.musicVolumeLevel -= 25;
                        else {
                            SoundPlayer.musicEnabled = false;
                            SoundPlayer.musicVolumeLevel = 0;
                        }
                        SoundPlayer.setMusicVolume(SoundPlayer.musicVolumeLevel);
                    }
                    if (selectedIndex == soundsIndex) {
                        if (SoundPlayer.soundVolumeLevel > 25) SoundPlayer.soundVolumeLevel -= 25;
                        else {
                            SoundPlayer.soundEnabled = false;
                            SoundPlayer.soundVolumeLevel = 0;
                        }
                        if (SoundPlayer.soundEnabled) soundPlayer.playDefaultSound();
                    }
                }
                break;
            }
        // Score popup screens pass the raw key code to the popup, which applies its own key
        // handling.
        case 10:
        case 26:
        case 27:
            popup.handleKey(keyCode);
            break;
        // Confirmation: the right soft key (NO) returns to returnState; the left soft key (YES)
        // performs pendingAction, each branch sliding out to its target.
        case 23:
            if (softRightPressed) {
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = game.returnState;
                break;
            }
            if (softLeftPressed) {
                GameMain game1 = game;
                if (game.pendingAction == 0) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 14;
                    // Restart of a story level: progress is reset and the level intro (14)
                    // reopens.
                    profile.resetProgress(true);
                    break;
                }
                if (game1.pendingAction == 1) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 16;
                    // A new arcade game may start here with no profile loaded, so one is created
                    // before the saved arcade game is dropped.
                    if (profile == null) {
                        profile = new Profile();
                        profile.init();
                    }
                    profile.dropArcadeGame();
                    break;
                }
                if (game1.pendingAction == 2) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 11;
                    profile.resetLevels();
                    break;
                }
                if (game1.pendingAction == 3) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 11;
                    break;
                }
                if (game1.pendingAction == 5) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 3;
                    break;
                }
                if (game1.pendingAction == 4) {
                    // Deletes the STATS record store and clears the in-memory counters before
                    // returning to the menu.
                    Profile.deleteStore("STATS");
                    profile.clearStats();
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 3;
                    break;
                }
            }
            break;
        // Continue-or-new screens for arcade (28) and story (32): up or down toggles between the
        // two rows.
        case 28:
        case 32:
            if (upPressed || downPressed) {
                if (selectedIndex == 0) selectedIndex = 1; else selectedIndex = 0;
            }
            if (firePressed) {
                if (selectedIndex == 0) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    // Continue resumes arcade through state 29 (which goes straight into play) or
                    // opens the story map.
                    if (state == 28) game.nextState = 29; else game.nextState = 11;
                    break;
                }
                if (selectedIndex == 1) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 23;
                    // New game asks for confirmation: arcade with action 1 and text CNF1, story
                    // with action 2 and text CNF2.
                    if (state == 28) {
                        game.pendingAction = 1;
                        GameHost.texts.loadText("CNF1", hintText);
                    } else {
                        game.pendingAction = 2;
                        GameHost.texts.loadText("CNF2", hintText);
                    }
                    game.returnState = state;
                    break;
                }
            }
            if (softLeftPressed) {
                selectedIndex = 0;
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 3;
            }
            break;
        // About submenu: row 0 opens instructions (7) and row 1 opens state 34, which shows
        // /about.d; back returns to the menu with ABOUT (row 3) highlighted.
        case 33:
            if (upPressed || downPressed) {
                System.out.println("testujem toto tu ");
                if (selectedIndex == 0) selectedIndex = 1; else selectedIndex = 0;
            }
            if (firePressed) {
                if (selectedIndex == 0) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 7;
                }
                if (selectedIndex == 1) {
                    game.scrollDirection = 2;
                    game.scrollIndex = game.scrollTable.length - 1;
                    game.nextState = 34;
                }
            }
            if (softLeftPressed) {
                selectedIndex = 3;
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 3;
            }
            break;
        case 34:
            if (softLeftPressed) {
                selectedIndex = 1;
                game.scrollDirection = 2;
                game.scrollIndex = game.scrollTable.length - 1;
                game.nextState = 33;
            }
            break;
        default:
            break;
        }

        GameMain game1 = this;
        // Second dispatch, for map, level and gameplay screens. Several of these switch with
        // changeState directly, skipping the slide-out.
        switch (state) {
        // World map: left or down moves to the previous world and right or up to the next,
        // wrapping across 0 to 4 and resetting the level column. Fire enters level selection only
        // if the world is open.
        case 11:
            if (softLeftPressed) {
                game1.changeState(3);
            }
            if (leftPressed || downPressed) {
                if (profile.cursorRow > 0) profile.cursorRow--; else profile.cursorRow = 4;
                profile.cursorCol = 0;
            }
            if (rightPressed || upPressed) {
                if (profile.cursorRow < 4) profile.cursorRow++; else profile.cursorRow = 0;
                profile.cursorCol = 0;
            }
            if (firePressed && profile.isWorldOpen()) {
                game1.changeState(12);
                profile.refreshLocks();
            }
            break;
        // Level selection: the cursor picks entry cursorRow * 10 + cursorCol of profile.locked,
        // where 0 means playable.
        case 12:
            if (softLeftPressed) {
                game1.scrollDirection = 2;
                game1.scrollIndex = game1.scrollTable.length - 1;
                game1.nextState = 11;
                return;
            }

            // The right soft key works like fire but checks the lock first even when storyDone is
            // set.
            if (softRightPressed) {
                if (profile.locked[profile.cursorRow * 10 + profile.cursorCol] == 0) {
                    if (profile.storyDone) {
                        game1.scrollDirection = 2;
                        game1.scrollIndex = game1.scrollTable.length - 1;
                        game1.nextState = 13;
                    } else if (profile.locked[profile.cursorRow * 10 + profile.cursorCol] == 0) {
                        game1.changeState(14);
                    }
                }
                return;
            }

            // Columns wrap across 0 to 9, and refreshLocks runs after each move.
            if (leftPressed || downPressed) {
                if (profile.cursorCol > 0) {
                    profile.cursorCol--;
                } else {
                    profile.cursorCol = 9;
                }
                profile.refreshLocks();
                return;
            }

            if (rightPressed || upPressed) {
                if (profile.cursorCol < 9) {
                    profile.cursorCol++;
                } else {
                    profile.cursorCol = 0;
                }
                profile.refreshLocks();
                return;
            }

            if (firePressed) {
                // Once the story is done, selecting a level opens the text screen (13) instead of
                // playing.
                if (profile.storyDone) {
                    game1.scrollDirection = 2;
                    game1.scrollIndex = game1.scrollTable.length - 1;
                    game1.nextState = 13;
                } else if (profile.locked[profile.cursorRow * 10 + profile.cursorCol] == 0) {
                    game1.changeState(14);
                }
                return;
            }
            break;
        case 13:
            if (softLeftPressed || firePressed) {
                game1.scrollDirection = 2;
                game1.scrollIndex = game1.scrollTable.length - 1;
                game1.nextState = 12;
                return;
            }
            break;
        // Level and arcade intros: fire slides out to state 15 or 17. Up and down page the hint
        // text and return only when the page actually changed.
        case 14:
        case 16:
            if (firePressed) {
                game1.scrollDirection = 2;
                game1.scrollIndex = game1.scrollTable.length - 1;
                game1.nextState = state == 14 ? 15 : 17;
                return;
            }
            if (downPressed) {
                if (game1.hintPage < game1.hintPageCount - 1) {
                    game1.hintPage++;
                    return;
                }
            } else if (upPressed && game1.hintPage > 0) {
                game1.hintPage--;
                return;
            }
            break;
        // Transition screens ignore input until their own slide finishes.
        case 15:
        case 17:
            return;
        // During play either soft key opens the in-game options (9) at once.
        case 18:
        case 20:
            if (softLeftPressed || softRightPressed) {
                game1.changeState(9);
                return;
            }
            break;
        // Arcade game over: the right soft key opens the popup and, if the score qualifies, posts
        // it (26); otherwise the popup is dropped and play returns to the menu.
        case 19:
            if (softRightPressed) {
                game1.openPopup();
                if (popup.isHighScore(profile.gameState.points)) {
                    popup.postScore(profile.gameState.points);
                    game1.changeState(26);
                    return;
                }
                popup = null;
                MathUtil.clear();
                game1.changeState(3);
                return;
            }
            break;
        // Level won (21) or failed (22). The right soft key replays or continues into the level
        // intro, and a failed level resets progress first. Once the story is done, a win leads to
        // the trophy screen or the bonus tally instead.
        case 21:
        case 22:
            if (softRightPressed) {
                if (state == 21 && profile.storyDone) {
                    // The trophy screen opens here only with 50 medals of kind 0 and trophy 11
                    // held; otherwise the bonus tally (30) follows.
                    if (profile.getMedals(0) == 50 && profile.hasTrophy(11)) {
                        game1.changeState(24);
                        return;
                    } else {
                        game1.changeState(30);
                    }
                } else {
                    if (state == 22) profile.resetProgress(true);
                    game1.changeState(14);
                }
            }
            // The map choice is not offered after the final story win, matching paint state 21,
            // which hides the MAP box then.
            if (softLeftPressed && (state != 21 || !profile.storyDone)) {
                game1.changeState(11);
                return;
            }
            break;
        // Trophy screen: pages its text; back goes to the bonus tally once the story is done,
        // otherwise resumes play with flags reset and a save pending.
        case 24:
            if (upPressed && game1.hintPage > 0) {
                game1.hintPage--;
                game1.repaintCanvas();
            }
            if (downPressed && game1.hintPage < game1.hintPageCount - 1) {
                game1.hintPage++;
                game1.repaintCanvas();
            }
            if (softLeftPressed) {
                game1.scrollDirection = 2;
                game1.scrollIndex = game1.scrollTable.length - 1;
                if (profile.storyDone) {
                    game1.nextState = 30;
                    return;
                } else {
                    profile.gameState.resetFlags();
                    game1.nextState = 20;
                    profile.pendingSave = true;
                }
            }
            break;
        case 30:
            if (softRightPressed) {
                // Goes through GameHost.game, the host's reference to the game canvas.
                GameHost.game.changeState(31);
                return;
            }
            break;
        case 31:
            // Final story score: uses popup slot 1 (story) and opens the posting screen (27) only
            // for a high score.
            if (softRightPressed) {
                game1.openPopup();
                popup.currentProfileIndex = 1;
                int score = profile.getScore();
                if (popup.isHighScore(score)) {
                    popup.postScore(score);
                    game1.changeState(27);
                    break;
                } else {
                    popup = null;
                    MathUtil.clear();
                    game1.changeState(3);
                    return;
                }
            }
            break;
        default:
            return;
        }
    }

    /**
     * Clears the direction bits the released key set, including both bits of a diagonal, and marks
     * no key down. The boolean flags are not recomputed here; they keep their values until the
     * next press or clearKeyFlags.
     */
    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;

        if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
            lastGameAction = getGameAction(keyCode);
        }

        if (keyCode == 57) keyState &= ~0x60;
        else if (keyCode == 51) keyState &= ~0x22;
        else if (keyCode == 55) keyState &= ~0x44;
        else if (keyCode == 49) keyState &= ~6;
        else if (keyCode == 56 || lastGameAction == 6) keyState &= ~0x40;
        else if (keyCode == 50 || lastGameAction == 1) keyState &= ~2;
        else if (keyCode == 52 || lastGameAction == 2) keyState &= ~4;
        else if (keyCode == 54 || lastGameAction == 5) keyState &= ~0x20;
        else if (keyCode == 53 || lastGameAction == 8) keyState &= ~0x100;

        anyKeyDown = false;
    }

    /**
     * Turns taps into synthetic keyPressed calls (53 fire, 50 up, 56 down, 52 left, 54 right,
     * soft-key codes), so the navigation rules live only in keyPressed. Row geometry repeats what
     * paint uses for each screen.
     */
    protected final void pointerPressed(int x, int y) {
        repaintCanvas();

        if (state == 3) {
            int itemCount = menuCount;
            // Menu rows are centred. For example, height 320, rowHeight 30 and 7 rows give startY
            // (320 - 231) / 2 = 44, rows at 44, 77, 110, …; a tap at y 80 selects row 1.
            int startY = (Display2.height - itemCount * (rowHeight + 3)) / 2;
            for (int i = 0; i < itemCount; i++) {
                int itemY = startY + i * (rowHeight + 3);
                if (y >= itemY && y <= itemY + rowHeight && x >= listMargin && x <= Display2.width - listMargin) {
                    selectedIndex = i;
                    keyPressed(53);
                    return;
                }
            }
            return;
        }

        // The three hint screens are handled by the else branch further down; every other screen
        // is hit-tested here.
        if (state != 14 && state != 16 && state != 29) {
            if (state == 8 || state == 9) {
                // Rebuilds the same variable row count as keyPressed and drawOptionsMenu, so a
                // tapped row maps to the same index.
                int count = 0;
                if (state == 9) {
                    count = 2;
                    if (!profile.arcadeMode) {
                        count++;
                    }
                }
                count++; count++; count++;
                int startY = (Display2.height - count * (rowHeight + 3)) / 2;
                int rowY = startY;
                if (y < startY) return;
                if (x < listMargin) return;
                if (x > Display2.width - listMargin) return;

                int index = 0;
                if (state == 9) {
                    if (y >= rowY && y < rowY + rowHeight) { selectedIndex = 0; keyPressed(53); return; }
                    int nextY = rowY + (rowHeight + 3);
                    index++;
                    if (!profile.arcadeMode) {
                        if (y >= nextY && y < nextY + rowHeight) { selectedIndex = 1; keyPressed(53); return; }
                        nextY += rowHeight + 3;
                        index++;
                    }
                    if (y >= nextY && y < nextY + rowHeight) { selectedIndex = index; keyPressed(53); return; }
                    rowY = nextY + (rowHeight + 3);
                    index++;
                }
                if (y >= rowY && y < rowY + rowHeight) { selectedIndex = index; keyPressed(53); return; }
                int nextY = rowY + (rowHeight + 3);
                index++;
                if (y >= nextY && y < nextY + rowHeight) { selectedIndex = index; keyPressed(53); return; }
                int lastY = nextY + (rowHeight + 3);
                index++;
                if (y >= lastY && y < lastY + rowHeight) { selectedIndex = index; keyPressed(53); return; }
            } else if (state == 4) {
                // Every row under the tap is selected and fired; rows do not overlap, so at most
                // one fires.
                int itemCount = statsCount;
                int startY = (Display2.height - itemCount * (rowHeight + 3)) / 2;
                if (y < startY) return;
                if (x < listMargin) return;
                if (x > Display2.width - listMargin) return;
                for (int i = 0; i < itemCount; i++) {
                    int itemY = startY + i * (rowHeight + 3);
                    if (y >= itemY && y < itemY + rowHeight) {
                        selectedIndex = i;
                        keyPressed(53);
                    }
                }
            } else if (state == 5) {
                // Uses the same box placement as paint state 5, with the grid's bottom edge at
                // mid-screen.
                int cellHeight = Assets.cellHeight;
                int boxHeight = 2 * Assets.buttonSprite.getHeight() + gridRows * cellHeight;
                int boxX = (Display2.width - gridWidth) / 2;
                int boxY = Display2.height / 2 - boxHeight;
                if (y < boxY) return;
                if (x < boxX) return;
                if (x > Display2.width - boxX) return;

                int cellX = boxX + Assets.buttonSprite.getWidth();
                int cellY = boxY + Assets.buttonSprite.getHeight();
                // Stops after 12 cells, so the unused cells of the last row never respond.
                int remaining = 12;
                for (int row = 0; row < gridRows && remaining > 0; row++) {
                    int col = 0;
                    while (col < gridColumns && remaining > 0) {
                        int cell = row * gridColumns + col;
                        if (y >= cellY && y < cellY + cellHeight && x >= cellX && x < cellX + Assets.cellWidth) {
                            selectedIndex = cell;
                            GameHost.texts.loadText("TR" + selectedIndex, hintText);
                            prepareHint(
                                gridWidth - 2 * Assets.buttonSprite.getWidth(), -1);
                        }
                        remaining--; col++; cellX += Assets.cellWidth;
                    }
                    cellX = boxX + Assets.buttonSprite.getWidth();
                    cellY += cellHeight;
                }
            } else if (state == 7) {
                // Top row taps page up; the band just above the bottom bar pages down.
                if (y < rowHeight) keyPressed(50);
                if (y >= Display2.height - 2 * rowHeight && y < Display2.height - rowHeight) keyPressed(56);
            } else if (state == 28 || state == 32) {
                int startY, startX, secondY;
                startX = startY = (Display2.height - 2 * (rowHeight + 3)) / 2;
                if (y < startY) return;
                if (x < listMargin) return;
                if (x > Display2.width - listMargin) return;
                if (y >= startX && y < startX + rowHeight) { selectedIndex = 0; keyPressed(53); }
                secondY = startX + (rowHeight + 3);
                if (y >= secondY && y < secondY + rowHeight) { selectedIndex = 1; keyPressed(53); }
            } else if (state == 12) {
                // Level buttons form two bands of five, stepped by optionCellSize + 3; the first
                // band selects columns 0 to 4 and the second columns 5 to 9, without firing.
                int width = Assets.buttonSprite.getWidth();
                int cellSize = 5 * Assets.optionCellSize + 18 + width * 2;
                int startX = (Display2.width - cellSize) / 2;
                int startY = (Display2.width - cellSize) / 2;
                if (y < startX) return;
                if (x < startY) return;
                if (x > Display2.width - startY) return;
                int firstColX = startX + width + 3;
                int firstRowY = startY + width + 3;
                if (y >= firstColX && y < firstColX + Assets.optionCellSize) {
                    for (int i = 0; i < 5; i++) {
                        if (x >= firstRowY && x < firstRowY + Assets.optionCellSize) {
                            profile.cursorCol = i;
                            profile.refreshLocks();
                        }
                        firstRowY += Assets.optionCellSize + 3;
                    }
                }
                int secondColX = firstColX + (Assets.optionCellSize + 3);
                int secondRowY = startY + width + 3;
                if (y >= secondColX && y < secondColX + Assets.optionCellSize) {
                    for (int i = 0; i < 5; i++) {
                        if (x >= secondRowY && x < secondRowY + Assets.optionCellSize) {
                            profile.cursorCol = i + 5;
                            profile.refreshLocks();
                        }
                        secondRowY += Assets.optionCellSize + 3;
                    }
                }
            } else if (state == 11) {
                // World buttons are the profile button positions at 0, 5, 10, 15 and 20, one per
                // world row; a hit selects that world and fires.
                int width = Assets.worldSprite.getWidth();
                int height = Assets.worldSprite.getHeight();
                if (x >= profile.buttonX[0] && x < profile.buttonX[0] + width && y >= profile.buttonY[0] && y < profile.buttonY[0] + height) { profile.cursorRow = 0; keyPressed(53); }
                if (x >= profile.buttonX[5] && x < profile.buttonX[5] + width && y >= profile.buttonY[5] && y < profile.buttonY[5] + height) { profile.cursorRow = 1; keyPressed(53); }
                if (x >= profile.buttonX[10] && x < profile.buttonX[10] + width && y >= profile.buttonY[10] && y < profile.buttonY[10] + height) { profile.cursorRow = 2; keyPressed(53); }
                if (x >= profile.buttonX[15] && x < profile.buttonX[15] + width && y >= profile.buttonY[15] && y < profile.buttonY[15] + height) { profile.cursorRow = 3; keyPressed(53); }
                if (x >= profile.buttonX[20] && x < profile.buttonX[20] + width && y >= profile.buttonY[20] && y < profile.buttonY[20] + height) { profile.cursorRow = 4; keyPressed(53); }
            } else if (state == 20 || state == 18) {
                // During play the screen splits into thirds: left third is key 4, middle is 5
                // (fire), right third is 6; pointerReleased releases the same key.
                int third = Display2.width / 3;
                if (x >= 0 && x < third) keyPressed(52);
                if (x >= third && x < third * 2) keyPressed(53);
                if (x >= Display2.width - third && x < Display2.width) keyPressed(54);
            } else if (state == 10 || state == 26 || state == 27) {
                popup.handlePointer(x, y);
            }
        } else {
            // Hint screens: inside the box's horizontal span, the upper half of the text area
            // pages up and the lower half pages down while pages remain; anywhere else fires,
            // which continues.
            if (x >= hintLeft && x < Display2.width - hintLeft) {
                if (y >= Display2.height - hintHeight && y < Display2.height - hintHeight / 2) {
                    keyPressed(50);
                } else if (y >= Display2.height - hintHeight / 2 && y < Display2.height) {
                    if (hintPage < hintPageCount - 1) keyPressed(56);
                } else {
                    keyPressed(53);
                }
            } else {
                keyPressed(53);
            }
        }

        // Bottom-bar taps act as soft keys by screen half. State 3 returned earlier, so taps on
        // the menu never get here.
        int halfWidth = Display2.width / 2;
        if (y > Display2.height - rowHeight) {
            if (x <= halfWidth) {
                keyPressed(leftSoftKeyCode);
                return;
            }
            if (x >= Display2.width - halfWidth) {
                keyPressed(rightSoftKeyCode);
                return;
            }
        } else if (state == 33) {
            // Rows are found by division, so gap pixels count toward the row above. For example,
            // startY 100 and rowStep 33: y 140 gives (40 / 33) = 1.
            int startY = (Display2.height - 2 * (rowHeight + 3)) / 2;
            int rowStep = rowHeight + 3;
            if (y > startY && y < Display2.height - rowHeight) {
                int index;
                if ((index = (y - startY) / rowStep) < 2 && index >= 0) {
                    selectedIndex = index;
                    keyPressed(53);
                }
                return;
            }
            if (y >= Display2.height - rowHeight) {
                if (x <= halfWidth) {
                    keyPressed(leftSoftKeyCode);
                    return;
                }
                if (x >= Display2.width - halfWidth) {
                    keyPressed(rightSoftKeyCode);
                    return;
                }
            }
        }
    }

    /**
     * Releases whatever pointerPressed simulated, then clears all flags so the next event starts
     * clean.
     */
    public final void pointerReleased(int x, int y) {
        if (state == 20 || state == 18) {
            int third = Display2.width / 3;
            if (x >= 0 && x < third) keyReleased(52);
            if (x >= third && x < third * 2) keyReleased(53);
            if (x >= Display2.width - third && x < Display2.width) keyReleased(54);
            // Drops in-game input state so nothing stays held after the finger lifts.
            profile.gameState.resetFlags();
        }

        int halfWidth = Display2.width / 2;
        if (y > Display2.height - rowHeight) {
            if (x <= halfWidth) {
                keyReleased(leftSoftKeyCode);
            } else if (x >= Display2.width - halfWidth) {
                keyReleased(rightSoftKeyCode);
            }
        }

        if (state == 14 || state == 16 || state == 29) {
            if (x >= hintLeft && x < Display2.width - hintLeft) {
                if (y >= Display2.height - hintHeight && y < Display2.height - hintHeight / 2) {
                    keyReleased(50);
                } else if (y >= Display2.height - hintHeight / 2 && y < Display2.height) {
                    if (hintPage < hintPageCount - 1) keyReleased(56);
                } else {
                    keyReleased(53);
                }
            } else {
                keyReleased(53);
            }
        }

        if (state == 10 || state == 26 || state == 27) {
            ScorePosting.resetTouch();
        }

        clearKeyFlags();
    }

    /**
     * Frame loop. It sleeps 10 ms per pass and does a frame only when 30 ms have passed since the
     * last frame ended and this canvas is the current display.
     */
    public final void run() {
        try {
            // Continues while gameThread refers to this thread; assigning another thread to
            // gameThread makes this loop exit.
            for (; gameThread == Thread.currentThread(); ) {
                Thread.yield();
                try {
                    Thread.sleep(10L);
                } catch (Throwable t) {}

                if (System.currentTimeMillis() - lastFrameTime >= 30L && Display.getDisplay(GameHost.midlet).getCurrent() == this) {
                    switch (state) {
                    case 1:
                        // The splash stays until fully revealed, then waits for splashCountdown,
                        // then sets state 2 directly; the initial slide-in values make that screen
                        // animate in.
                        if (splashProgress >= Assets.splashImage.getWidth()) {
                            if (splashCountdown > 0) {
                                splashCountdown -= 30;
                            } else {
                                state = 2;
                            }
                        }
                        repaint();
                        break;
                    case 18:
                    case 20:
                        // Gameplay advances one tick per frame; a pending trophy fires when the
                        // countdown passes zero.
                        profile.tick();
                        if (trophyCountdown > 0) {
                            trophyCountdown -= 30;
                            if (trophyCountdown <= 0) {
                                changeState(24);
                                trophyCountdown = 0;
                            }
                        }
                        repaint();
                        break;
                    case 25:
                        // One-time load: background, game and menu assets, a profile and sparks.
                        // If the splash image is missing, the splash is skipped.
                        Assets.splashImage = MathUtil.loadImage("/l.png");
                        Assets.loadGame();
                        Assets.loadMenus();
                        profile = new Profile();
                        sparks = new Sparks();
                        sparks.init();
                        if (Assets.splashImage == null) {
                            state = 2;
                        } else {
                            state = 1;
                            splashCountdown = 2000;
                        }
                        repaintCanvas();
                        break;
                    default:
                        repaint();
                        break;
                    }
                    // Stamped after the frame's work, so a slow frame pushes the next one back
                    // instead of bunching frames up.
                    lastFrameTime = System.currentTimeMillis();
                    frameCount++;
                }
            }
        } catch (Exception ex) {
            System.out.println("vynimka je v rune");
        }
    }

    /**
     * Marks every float-text slot free through ArrayUtil.clear and zeroes the count; the add
     * methods look for that free marker.
     */
    final void clearFloatingTexts() {
        ArrayUtil.clear(floatTextX);
        floatTextCount = 0;
    }

    /**
     * Adds text such as "3x50" for value 3 and unit 50 in the big strip, placed in the highest
     * free slot. When all five slots are busy, nothing is added.
     */
    final void addFloatText(int x, int y, int value, int unit) {
        for (int i = floatTextX.length - 1; i >= 0; i--) {
            if (floatTextX[i] == -1979) {
                floatTextX[i] = x;
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextIsBlue[i] = true;

                timeText.setLength(0);
                timeText.append(value);
                timeText.append("x");
                timeText.append(unit);
                floatTextValue[i] = timeText.toString();

                layoutFloatText(i);
                floatTextCount++;
                return;
            }
        }
    }

    /**
     * Non-negative values use the big strip; negative ones use the small strip and are prefixed
     * with x.
     */
    final void addFloatNumber(int x, int y, int value) {
        for (int i = floatTextX.length - 1; i >= 0; i--) {
            if (floatTextX[i] == -1979) {
                floatTextX[i] = x;
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextIsBlue[i] = value >= 0;

                timeText.setLength(0);
                if (value < 0) timeText.append("x");
                timeText.append(value);
                floatTextValue[i] = timeText.toString();

                layoutFloatText(i);
                floatTextCount++;
                return;
            }
        }
    }

    /**
     * Shows an x before the value, for example "x12", in the big strip.
     */
    final void addFloatTextBlue(int x, int y, int value) {
        for (int i = floatTextX.length - 1; i >= 0; i--) {
            if (floatTextX[i] == -1979) {
                floatTextX[i] = x;
                floatTextY[i] = y << 2;
                floatTextLife[i] = 30;
                floatTextIsBlue[i] = true;

                timeText.setLength(0);
                timeText.append("x");
                timeText.append(value);
                floatTextValue[i] = timeText.toString();

                layoutFloatText(i);
                floatTextCount++;
                return;
            }
        }
    }

    /**
     * Pulls a text back from the right edge using the length still in timeText, so it must run
     * right after the text was built. Glyph width is strip width / 11. For example, a 110-pixel
     * strip gives 10 per glyph; "x25" at x 220 on a 240 screen has 250 > 237, so x becomes 207.
     */
    private void layoutFloatText(int index) {
        int charWidth = (floatTextIsBlue[index] ? Assets.bigNumberImage.getWidth() : Assets.smallNumberImage.getWidth()) / 11;
        int textWidth = timeText.length() * charWidth;
        int maxX = Display2.width - 3;
        if (textWidth + floatTextX[index] > maxX) {
            floatTextX[index] = maxX - textWidth;
        }
    }

    /**
     * Draws, lifts and ages every live text; a slot frees itself when its life reaches 0.
     */
    final void drawFloatTexts(Graphics graphics) {
        // Eleven characters, matching the eleven glyph cells the width in layoutFloatText is based
        // on.
        TextManager.digitChars = "1234567890x";
        for (int i = floatTextX.length - 1; i >= 0; i--) {
            if (floatTextX[i] != -1979) {
                int x = floatTextX[i];
                int y = floatTextY[i];
                TextManager.drawImageText(graphics, floatTextIsBlue[i] ? Assets.bigNumberImage : Assets.smallNumberImage, floatTextValue[i], x, y >> 2);
                floatTextY[i] -= 2;
                floatTextLife[i]--;
                if (floatTextLife[i] <= 0) {
                    floatTextX[i] = -1979;
                    floatTextCount--;
                }
            }
        }
    }

    /**
     * Marks the single sprite slot free.
     */
    final void clearSprites() {
        ArrayUtil.clear(spriteX);
    }

    /**
     * Clears the slot first, so a new banner replaces any running one. The position comes from
     * centring the whole frame strip, not from the x and y arguments.
     */
    final void addSprite(int x, int y, Sprite sprite) {
        ArrayUtil.clear(spriteX);
        int startX = (Display2.width - sprite.getRawFrameCount() * sprite.getWidth()) / 2;
        int startY = (Display2.height - sprite.getHeight()) / 2;
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] == -1979) {
                spriteX[i] = startX;
                spriteY[i] = startY;
                spriteLife[i] = floatTextDuration;
                sprites[i] = sprite;
                return;
            }
        }
    }

    /**
     * Lays the sprite's frames side by side. Each tile gets a sine offset whose angle starts from
     * the remaining life scaled over 360 and advances a fixed step per tile, so the row waves as
     * it ages.
     */
    final void drawSprites(Graphics graphics) {
        graphics.setClip(0, 0, Display2.width, Display2.height);
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] != -1979) {
                int x = spriteX[i];
                int y = spriteY[i];
                Sprite sprite;
                int rawFrameCount = (sprite = sprites[i]).getRawFrameCount();
                int step = Display2.mapRange(1, 7, 360);
                int angle = Display2.mapRange(spriteLife[i], floatTextDuration, 360);
                int frame = 0;
                while (frame < rawFrameCount) {
                    sprite.setFrame(frame);
                    sprite.setPosition(x, y + MathUtil.sin(angle) / 80);
                    sprite.paint(graphics);
                    x += sprite.getWidth();
                    angle += step;
                    frame++;
                }
                spriteLife[i]--;
                if (spriteLife[i] <= 0) {
                    spriteX[i] = -1979;
                }
            }
        }
    }

    /**
     * Forces the repaint to finish before returning, unlike a bare repaint().
     */
    public final void repaintCanvas() {
        repaint();
        serviceRepaints();
    }

    /**
     * Synchronized so a repaint from the frame thread and one from an input callback cannot draw
     * at the same time.
     */
    public final synchronized void paint(Graphics graphics) {
        try {
            int canvasHeight;
            if ((canvasHeight = getHeight()) > bannerHeight) {
                bannerHeight = canvasHeight;
            }

            if (state == 25) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.width, Display2.height);
            }

            // While loading, only the spinner advances one frame per paint; needsRepaint is set so
            // the next full paint still draws.
            if (loading) {
                Sprite sprite;
                if ((sprite = Assets.loadingSprite) == null) {
                    needsRepaint = true;
                    return;
                }
                if (loadFrame < 3) {
                    loadFrame++;
                } else {
                    loadFrame = 0;
                }
                sprite.setFrame(loadFrame);
                sprite.setPosition(Display2.width - 5 - Assets.loadingOffsetX, Display2.height - 5 - Assets.loadingOffsetY);
                graphics.setClip(0, 0, Display2.width, Display2.height);
                sprite.paint(graphics);
                needsRepaint = true;
                Log.write("paint() - out [loading]");
                return;
            }
            if (!needsRepaint) {
                return;
            }

            needsRepaint = false;
            int slideOffset = 0;

            switch (state) {
            // Splash reveal: the clip widens with splashProgress, and each image row is drawn one
            // pixel tall and shifted by a sine of its row and the frame count, so the picture
            // wobbles.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.width, Display2.height);

                if (Assets.splashImage != null) {
                    int splashX = (Display2.width - Assets.splashImage.getWidth()) / 2;
                    int splashY = (Display2.height - Assets.splashImage.getHeight()) / 2;
                    graphics.setClip(splashX - 5, splashY, splashProgress + 10, Display2.height);

                    for (int row = 0; row < Assets.splashImage.getHeight(); row++) {
                        graphics.drawRegion(Assets.splashImage, 0, row, Assets.splashImage.getWidth(), 1, 0,
                            splashX + Display2.mapRange(MathUtil.sin((row << 1) + 4L * frameCount), 255, 3),
                            splashY + row, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setClip(0, 0, Display2.width, Display2.height);

                    // Every 10 pixels of progress (every second frame at +5) a column of sparks,
                    // one per 13 rows, is added at the reveal edge.
                    if (splashProgress % 10 == 0 && splashProgress < Assets.splashImage.getWidth()) {
                        for (int row = 0; row < Assets.splashImage.getHeight(); row += 13) {
                            sparks.add(splashX + splashProgress, splashY + row + MathUtil.random(2), 5);
                        }
                    }

                    if (splashProgress < Assets.splashImage.getWidth()) splashProgress += 5;
                    sparks.draw(graphics);
                }
                break;
            case 2:
                {
                    // The first screen to run initLayout; the row and bar sizes used by later
                    // screens come from here.
                    initLayout();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.width, Display2.height);
                    graphics.setColor(15262930);
                    drawCenteredBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("ASKMUSIC"), 5);
                    graphics.setColor(15262930);
                    drawTitledBox(graphics, Assets.cursorSprite, GameHost.texts.getCachedString("YES"), 1);
                    drawRightBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("NO"), 4);
                    stepTransition();
                    break;
                }
            case 3:
                {
                    drawBackground(graphics);
                    initLayout();
                    graphics.setColor(16711680);
                    int count = menuCount;
                    Sprite itemSprite = Assets.panelSprite;
                    int startY = (Display2.height - count * (rowHeight + 3)) / 2;
                    int itemFrame = 0;
                    // Each menu row uses a different sprite and frame for its border; rows 0 and 6
                    // share the same style.
                    for (int i = 0; i < count; ++i) {
                        switch (i) {
                        case 0:
                            itemSprite = Assets.iconSprite;
                            itemFrame = 3;
                            break;
                        case 1:
                            itemSprite = Assets.medalSprite;
                            itemFrame = 2;
                            break;
                        case 2:
                            itemSprite = Assets.panelSprite;
                            itemFrame = 5;
                            break;
                        case 3:
                            itemSprite = Assets.arrowSprite;
                            itemFrame = 0;
                            break;
                        case 4:
                            itemSprite = Assets.buttonSprite;
                            itemFrame = 4;
                            break;
                        case 5:
                            itemSprite = Assets.cursorSprite;
                            itemFrame = 1;
                            break;
                        case 6:
                            itemSprite = Assets.iconSprite;
                            itemFrame = 3;
                            break;
                        default:
                            break;
                        }
                        int itemY = startY + i * (rowHeight + 3);
                        drawMenuItem(graphics, listMargin, itemY, itemSprite, menuItems.elementAt(i).toString(), i, itemFrame);
                    }
                    stepTransition();
                    break;
                }
            case 4:
                {
                    drawBackground(graphics);
                    graphics.setColor(16711680);
                    int count3 = statsCount;
                    Sprite itemSprite3 = Assets.panelSprite;
                    int startY3 = (Display2.height - count3 * (rowHeight + 3)) / 2;
                    for (int i = 0; i < count3; i++) {
                        int itemY = startY3 + i * (rowHeight + 3);
                        drawMenuItem(graphics, listMargin, itemY, itemSprite3, statsItems.elementAt(i).toString(), i, 5);
                    }
                    drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                    stepTransition();
                    break;
                }
            case 5:
                {
                    Graphics graphics5 = graphics;
                    GameMain game5 = this;
                    drawBackground(graphics5);
                    int cellHeight = Assets.cellHeight;
                    // The grid box has one cell height per row plus two borders and ends at
                    // mid-screen; during a slide it drops in from above.
                    int boxHeight = 2 * Assets.buttonSprite.getHeight() + game5.gridRows * cellHeight;
                    int boxX = (Display2.width - game5.gridWidth) / 2;
                    int boxY = Display2.height / 2 - boxHeight;
                    graphics5.setColor(15262930);
                    int scrollOffset = 0;
                    if (game5.scrollDirection != 0) {
                        scrollOffset = -(boxY + boxHeight) + Display2.mapRange(game5.scrollTable[game5.scrollIndex], 100, boxY + boxHeight);
                    }
                    drawFrame(graphics5, Assets.buttonSprite, boxX, boxY + scrollOffset, game5.gridWidth, boxHeight, 4);
                    if (game5.scrollDirection == 0) {
                        int cellX = boxX + Assets.buttonSprite.getWidth();
                        int cellY = boxY + Assets.buttonSprite.getHeight();
                        Sprite trophySprite = Assets.trophySprite;
                        int remaining = 12;
                        for (int row = 0; row < game5.gridRows && remaining > 0; row++) {
                            int col = 0;
                            while (col < game5.gridColumns && remaining > 0) {
                                int cell = row * game5.gridColumns + col;
                                if (profile.achievements[cell] > 0) {
                                    trophySprite.setFrame(cell);
                                    trophySprite.setPosition(cellX, cellY);
                                    trophySprite.paint(graphics5);
                                } else {
                                    graphics5.drawImage(Assets.emptyCellImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                                }
                                if (selectedIndex == cell) {
                                    graphics5.drawImage(Assets.cellHighlightImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                                }
                                remaining--; col++; cellX += Assets.cellWidth;
                            }
                            cellX = boxX + Assets.buttonSprite.getWidth();
                            cellY += cellHeight;
                        }
                    }
                    // The trophy description box sits 5 pixels below the grid.
                    int listTop = boxY + (boxHeight + 5);
                    int listHeight = 0;
                    int listScroll = 0;
                    int lineCount = hintLines.size() - 2;
                    int bottomHeight = Assets.buttonSprite.getHeight() << 1;
                    int lineH = hintBox.font.getHeight();
                    int listTotal = lineH * (hintLines.size() - 2);
                    int listStartY = listTop;
                    // When the text would overflow above the bottom bar, lines are removed until
                    // it fits. For example, 10 lines of 12 with 16 of border and 100 free: 136,
                    // 124, 112, then 100 fits; the loop has already decremented, so 7 lines per
                    // page and 2 pages.
                    if (bottomHeight + listTotal > Display2.height - game5.bottomBarHeight - listTop) {
                        int total;
                        do {
                            total = bottomHeight + lineH * lineCount;
                            lineCount--;
                        } while (total > Display2.height - game5.bottomBarHeight - listTop);
                        listHeight = total;
                        game5.hintLinesPerPage = lineCount + 1;
                        game5.hintPageCount = (hintLines.size() - 2) / game5.hintLinesPerPage;
                        game5.hintPageCount += (hintLines.size() - 2) % game5.hintLinesPerPage > 0 ? 1 : 0;
                    } else {
                        listHeight = bottomHeight + lineH * (hintLines.size() - 2);
                    }
                    if (game5.scrollDirection != 0) {
                        listScroll = -(listTop + game5.hintHeight) + Display2.mapRange(game5.scrollTable[game5.scrollIndex], 100, listTop + game5.hintHeight);
                    }
                    graphics5.setColor(15262930);
                    // An unearned trophy shows a one-row box with the locked text instead of its
                    // description.
                    if (profile.achievements[selectedIndex] == 0) {
                        drawFrame(graphics5, Assets.buttonSprite, boxX, listTop - listScroll, game5.gridWidth, game5.rowHeight, 4);
                        if (game5.scrollDirection == 0) {
                            graphics5.setColor(77105);
                            int clipX = boxX + Assets.buttonSprite.getWidth();
                            graphics5.setClip(clipX, 0, Display2.width - clipX * 2, Display2.height);
                            TextManager.setFont(Display2.fontMain);
                            TextManager.drawCentered(GameHost.texts.getCachedString("AC_LOCKED"), listTop - listScroll + game5.textOffset, graphics5, 0);
                        }
                    } else {
                        drawFrame(graphics5, Assets.buttonSprite, boxX, listTop - listScroll, game5.gridWidth, listHeight, 4);
                    }
                    if (game5.scrollDirection == 0 && profile.achievements[selectedIndex] > 0) {
                        int width = Assets.arrowSprite.getWidth();
                        int height = Assets.arrowSprite.getHeight();
                        graphics5.setColor(5261894);
                        int clipStart = game5.hintPage * game5.hintLinesPerPage;
                        hintBox.drawLines(hintLines, clipStart, boxX + width, listTop + height, game5.gridWidth - width * 2, lineH * game5.hintLinesPerPage, graphics5);
                        if (game5.hintPageCount > 1) {
                            int arrowWidth = Assets.buttonSprite.getWidth();
                            Sprite scrollSprite = Assets.scrollHintSprite;
                            if (game5.hintPage > 0) {
                                scrollSprite.setFrame(0);
                                scrollSprite.setPosition(boxX + arrowWidth + (game5.hintWidth - scrollSprite.getWidth()) / 2, listStartY);
                                scrollSprite.paint(graphics5);
                            }
                            if (game5.hintPage < game5.hintPageCount - 1) {
                                scrollSprite.setFrame(1);
                                scrollSprite.setPosition(boxX + arrowWidth + (game5.hintWidth - scrollSprite.getWidth()) / 2, listStartY + listHeight - scrollSprite.getHeight());
                                scrollSprite.paint(graphics5);
                            }
                        }
                    }
                    game5.drawTitledBox(graphics5, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                    stepTransition();
                    break;
                }
            // The stats box draws before the slide step and the BACK box after it, so the back box
            // uses the updated slide position.
            case 6:
                drawStats(graphics);
                stepTransition();
                drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                break;
            case 7:
                {
                    Graphics graphics7 = graphics;
                    GameMain game7 = this;
                    drawBackground(graphics7);
                    game7.initLayout();
                    int bottomY = Display2.height - game7.rowHeight;
                    int offsetY = 0;
                    if (game7.scrollDirection != 0) {
                        // The instruction frame drops from above until the slide settles, and text
                        // appears only once it is idle.
                        offsetY = 0 - (bottomY - Display2.mapRange(game7.scrollTable[game7.scrollIndex], 100, bottomY));
                    }
                    graphics7.setColor(15262930);
                    drawFrame(graphics7, Assets.arrowSprite, 0, offsetY, Display2.width, bottomY, 0);
                    game7.drawTitledBox(graphics7, Assets.arrowSprite, GameHost.texts.getCachedString("BACK"), 0);
                    graphics7.setClip(0, 0, Display2.width, Display2.height);
                    if (game7.scrollDirection == 0) {
                        int width = Assets.arrowSprite.getWidth();
                        int height = Assets.arrowSprite.getHeight();
                        int clipStart = game7.hintPage * game7.hintLinesPerPage;
                        hintBox.drawLines(hintLines, clipStart, width, height, game7.hintWidth, game7.hintHeight, graphics7);
                        if (game7.hintPageCount > 1) {
                            Sprite pageSprite = Assets.pageArrowSprite;
                            if (game7.hintPage > 0) {
                                pageSprite.setFrame(0);
                                pageSprite.setPosition((Display2.width - pageSprite.getWidth()) / 2, 0);
                                pageSprite.paint(graphics7);
                            }
                            if (game7.hintPage < game7.hintPageCount - 1) {
                                pageSprite.setFrame(1);
                                pageSprite.setPosition((Display2.width - pageSprite.getWidth()) / 2, bottomY - pageSprite.getHeight());
                                pageSprite.paint(graphics7);
                            }
                        }
                    }
                    stepTransition();
                    break;
                }
            case 8:
            case 9:
                drawOptionsMenu(graphics);
                stepTransition();
                break;
            case 10:
            case 26:
            case 27:
                {
                    popup.paint(graphics);
                    // Once the slide is done and the popup is in its state 2, a marker shows the
                    // mode: frame 1 at the right edge for arcade, frame 0 at the left for story.
                    if (scrollDirection == 0 && popup.state == 2) {
                        graphics.setClip(0, 0, Display2.width, Display2.height);
                        Sprite timeSprite = Assets.timeMarkerSprite;
                        int markerY = (Display2.height - rowHeight - timeSprite.getHeight()) / 2;
                        if (popup.currentProfileIndex == 0) {
                            timeSprite.setFrame(1);
                            timeSprite.setPosition(Display2.width - timeSprite.getWidth(), markerY);
                            timeSprite.paint(graphics);
                        } else {
                            timeSprite.setFrame(0);
                            timeSprite.setPosition(0, markerY);
                            timeSprite.paint(graphics);
                        }
                    }
                    stepTransition();
                    break;
                }
            case 11:
            case 12:
            case 13:
                profile.draw(graphics);
                break;
            case 14:
            case 16:
            case 29:
                {
                    profile.draw(graphics);
                    graphics.setClip(0, 0, Display2.width, Display2.height);
                    drawMascot(graphics, 0);
                    int height1 = Assets.arrowSprite.getHeight();
                    if (scrollDirection != 0) {
                        // The hint box slides in from the right by the share of its width not yet
                        // uncovered.
                        slideOffset = Display2.width - hintLeft - Display2.mapRange(scrollTable[scrollIndex], 100, Display2.width - hintLeft);
                    }
                    graphics.setColor(15262930);
                    drawFrame(graphics, Assets.panelSprite, hintLeft + slideOffset, Display2.height - hintHeight - height1 * 2, Display2.width - hintLeft, hintHeight + height1 * 2, 5);
                    if (scrollDirection == 0) {
                        int width = Assets.arrowSprite.getWidth();
                        if (hintPageCount > 1) {
                            Sprite scrollSprite = Assets.scrollHintSprite;
                            if (hintPage > 0) {
                                scrollSprite.setFrame(0);
                                scrollSprite.setPosition(hintLeft + width + (hintWidth - scrollSprite.getWidth()) / 2, Display2.height - hintHeight - height1 * 2);
                                scrollSprite.paint(graphics);
                            }
                            if (hintPage < hintPageCount - 1) {
                                scrollSprite.setFrame(1);
                                scrollSprite.setPosition(hintLeft + width + (hintWidth - scrollSprite.getWidth()) / 2, Display2.height - scrollSprite.getHeight());
                                scrollSprite.paint(graphics);
                            }
                        }
                        graphics.setColor(5261894);
                        int clipStart = hintPage * hintLinesPerPage;
                        hintBox.drawLines(hintLines, clipStart, hintLeft + width, Display2.height - hintHeight - height1, hintWidth, hintHeight, graphics);
                    }
                    stepTransition();
                    break;
                }
            case 15:
            case 17:
                {
                    profile.draw(graphics);
                    // Level-start transition: step is 17 / 4 = 4, so over the last six indices of
                    // the slide-out (5 down to 0) the alternate mascot is used, with a frame from
                    // 0 to 2.
                    int step = scrollTable.length / 4;
                    graphics.setClip(0, 0, Display2.width, Display2.height);
                    int offset = 0;
                    if (scrollIndex <= scrollTable.length - step * 3) {
                        blinkPhase = 5;
                        if ((offset = Math.abs(Display2.mapRange(scrollIndex, scrollTable.length - step * 3, 5) - 3)) > 2) {
                            offset = 2;
                        }
                    }
                    drawMascot(graphics, offset);
                    stepTransition();
                    break;
                }
            case 18:
            case 20:
                profile.draw(graphics);
                // Gameplay keeps the normal mascot by resetting blinkPhase each frame.
                blinkPhase = 0;
                graphics.setClip(0, 0, Display2.width, Display2.height);
                drawMascot(graphics, 0);
                break;
            case 19:
                drawBackground(graphics);
                drawStats(graphics);
                drawRightBox(graphics, Assets.panelSprite, GameHost.texts.getString("CONTINUE"), 5);
                stepTransition();
                break;
            case 21:
                drawBackground(graphics);
                drawStats(graphics);
                stepTransition();
                if (!profile.storyDone) {
                    drawTitledBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("MAP"), 5);
                }
                drawRightBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("CONTINUE"), 5);
                break;
            case 22:
                drawBackground(graphics);
                drawCenteredBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("LEVELFAILED"), 5);
                drawTitledBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("MAP"), 5);
                drawRightBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("RESTART"), 5);
                stepTransition();
                break;
            case 23:
                drawBackground(graphics);
                drawHintFrame(graphics, Assets.panelSprite);
                drawTitledBox(graphics, Assets.cursorSprite, GameHost.texts.getCachedString("YES"), 1);
                drawRightBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("NO"), 4);
                stepTransition();
                break;
            case 24:
                {
                    Graphics graphics8 = graphics;
                    GameMain game8 = this;
                    drawBackground(graphics8);
                    // Trophy box height covers the header strip, the trophy icon row and the text,
                    // with text lines trimmed like state 5 to fit above the bottom bar.
                    int bottomHeight = Assets.buttonSprite.getHeight() << 1;
                    int margin = TextManager.fontHeight + 2;
                    int listTop;
                    int sumTop = listTop = bottomHeight + margin;
                    int listTotal2 = sumTop + (Assets.cellHeight + 4);
                    int lineH = hintBox.font.getHeight();
                    int listTotal = lineH * (game8.hintLines.size() - 2);
                    int lineCount = game8.hintLines.size() - 2;
                    int listHeight;
                    if (listTotal2 + listTotal > Display2.height - game8.bottomBarHeight) {
                        int total;
                        do {
                            total = listTotal2 + lineH * lineCount;
                            lineCount--;
                        } while (total > Display2.height - game8.bottomBarHeight);
                        listHeight = total;
                        game8.hintLinesPerPage = lineCount + 1;
                        game8.hintPageCount = (game8.hintLines.size() - 2) / game8.hintLinesPerPage;
                        game8.hintPageCount += (game8.hintLines.size() - 2) % game8.hintLinesPerPage > 0 ? 1 : 0;
                    } else {
                        listHeight = listTotal2 + lineH * (game8.hintLines.size() - 2);
                    }
                    int boxY = (Display2.height - game8.bottomBarHeight - listHeight) / 2;
                    int boxWidth = Display2.width - 20;
                    int scrollOffset = 0;
                    if (game8.scrollDirection != 0) {
                        scrollOffset = -(boxY + listHeight) + Display2.mapRange(game8.scrollTable[game8.scrollIndex], 100, boxY + listHeight);
                    }
                    graphics8.setColor(15128735);
                    drawFrame(graphics8, Assets.buttonSprite, 10, boxY + scrollOffset, boxWidth, listHeight, 4);
                    if (game8.scrollDirection == 0) {
                        int topY = boxY;
                        int width = Assets.buttonSprite.getWidth();
                        int height = Assets.buttonSprite.getHeight();
                        graphics8.setColor(15331240);
                        graphics8.fillRect(width + 10, boxY + height, boxWidth - width * 2, margin);
                        graphics8.setColor(16777215);
                        graphics8.drawRect(width + 10, boxY + height, boxWidth - width * 2, margin);
                        graphics8.setColor(0);
                        TextManager.drawCentered(game8.trophyTitle, boxY + height + margin - 1, graphics8, 0);
                        int iconTop = boxY + (height + margin);
                        graphics8.setColor(16774863);
                        // A rounded plate three quarters of a cell tall sits behind the trophy
                        // icon, starting a quarter cell down.
                        int iconGap = Assets.cellHeight / 4;
                        graphics8.fillRoundRect((Display2.width - Assets.cellWidth) / 2, iconTop + iconGap + 2, Assets.cellWidth, iconGap * 3, 4, 4);
                        Sprite trophySprite;
                        (trophySprite = Assets.trophySprite).setFrame(game8.trophyIndex);
                        trophySprite.setPosition((Display2.width - Assets.cellWidth) / 2, iconTop + 2);
                        trophySprite.paint(graphics8);
                        int listY = iconTop + (Assets.cellHeight + 4);
                        graphics8.setColor(5261894);
                        hintBox.drawLines(game8.hintLines, game8.hintPage * game8.hintLinesPerPage, width + 10, listY, game8.hintWidth, lineH * game8.hintLinesPerPage, graphics8);
                        if (game8.hintPageCount > 1) {
                            Sprite scrollSprite = Assets.scrollHintSprite;
                            if (game8.hintPage > 0) {
                                scrollSprite.setFrame(0);
                                scrollSprite.setPosition(width + 10 + (game8.hintWidth - scrollSprite.getWidth()) / 2, topY + scrollOffset);
                                scrollSprite.paint(graphics8);
                            }
                            if (game8.hintPage < game8.hintPageCount - 1) {
                                scrollSprite.setFrame(1);
                                scrollSprite.setPosition(width + 10 + (game8.hintWidth - scrollSprite.getWidth()) / 2, topY + listHeight + scrollOffset - scrollSprite.getHeight());
                                scrollSprite.paint(graphics8);
                            }
                        }
                    }
                    stepTransition();
                    drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                    break;
                }
            case 28:
            case 32:
                {
                    drawBackground(graphics);
                    graphics.setColor(16711680);
                    Sprite itemSprite = Assets.panelSprite;
                    int firstY, secondY;
                    firstY = secondY = (Display2.height - 2 * (rowHeight + 3)) / 2;
                    if (state == 32 && profile.storyDone) {
                        drawMenuItem(graphics, listMargin, firstY, itemSprite, GameHost.texts.getCachedString("STATS_STORY"), 0, 5);
                    } else {
                        drawMenuItem(graphics, listMargin, firstY, itemSprite, GameHost.texts.getCachedString("CONTINUE"), 0, 5);
                    }
                    firstY += rowHeight + 3;
                    drawMenuItem(graphics, listMargin, firstY, itemSprite, GameHost.texts.getCachedString("NEW_GAME"), 1, 5);
                    drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                    stepTransition();
                    break;
                }
            case 30:
                {
                    int midX = Display2.width / 2;
                    drawBackground(graphics);
                    if (Assets.bgImageTop != null)
                        graphics.drawImage(Assets.bgImageTop, 118, 199, Graphics.TOP | Graphics.LEFT);
                    if (Assets.bgImageLeft != null)
                        graphics.drawImage(Assets.bgImageLeft, 30, 228, Graphics.TOP | Graphics.LEFT);
                    if (Assets.bgImageMid != null)
                        graphics.drawImage(Assets.bgImageMid, 78, 134 + Math.abs((-12 + (int)(frameCount % 24L)) / 6), Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.scoreBanner, midX, 75, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.drawImage(Assets.scoreBannerBottom, midX, 75 + Assets.scoreBanner.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    timeText.setLength(0);
                    timeText.append(bonusScore);
                    TextManager.drawImageText(graphics, Assets.hudFont, timeText.toString(),
                        midX - timeText.length() * Assets.hudCharWidth / 2, 75 + Assets.scoreBanner.getHeight() / 2);
                    graphics.setClip(0, 0, Display2.width, Display2.height);
                    // The orbit turns 4 degrees per frame (0 to 356); the 12 trophies sit 30
                    // degrees apart, which fills the circle.
                    int angle = (int)(frameCount % 90L) << 2;
                    Sprite trophySprite = Assets.trophySprite;
                    int activeCount = 0;
                    for (int i = 0; i < 12; i++) {
                        // Unearned or landed trophies still advance the angle, so each trophy
                        // keeps its own 30-degree slot.
                        if (bubbleScores[i] <= 0) { angle += 30; continue; }
                        int radius;
                        if ((radius = bubbleScores[i]) > 75) radius = 75;
                        int bx = midX + (MathUtil.cos(angle) * radius >> 8);
                        int by = 75 + (MathUtil.sin(angle) * radius >> 8);
                        trophySprite.setPosition(bx - Assets.cellWidth / 2, by - Assets.cellHeight / 2);
                        trophySprite.setFrame(i);
                        trophySprite.paint(graphics);
                        angle += 30;
                        // Each trophy moves inward 2 pixels per frame. A countdown of 75 lands
                        // after 38 frames and one of 115 after 58, so trophies land one at a time.
                        bubbleScores[i] -= 2;
                        if (bubbleScores[i] <= 0) {
                            int bonus = Profile.getBonus(i);
                            bonusScore += bonus;
                            addFloatNumber(midX + 10 * MathUtil.random(2), 75, bonus);
                            sparks.add(midX + MathUtil.random(2), 75 + MathUtil.random(2), Assets.sparkImage);
                            sparks.add(midX + MathUtil.random(2), 75 + MathUtil.random(2), Assets.sparkImage);
                        }
                        activeCount++;
                    }
                    sparks.draw(graphics);
                    drawFloatTexts(graphics);
                    // The CONTINUE box only starts sliding in once at most one trophy is still
                    // orbiting.
                    if (activeCount <= 1) stepTransition();
                    drawRightBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("CONTINUE"), 5);
                    break;
                }
            case 31:
                drawBackground(graphics);
                drawStats(graphics);
                stepTransition();
                drawRightBox(graphics, Assets.panelSprite, GameHost.texts.getCachedString("CONTINUE"), 5);
                break;
            case 33:
                {
                    drawBackground(graphics);
                    graphics.setColor(16711680);
                    Sprite itemSprite33 = Assets.panelSprite;
                    int firstY33, secondY33;
                    firstY33 = secondY33 = (Display2.height - 2 * (rowHeight + 3)) / 2;
                    drawMenuItem(graphics, listMargin, firstY33, itemSprite33, GameHost.texts.getCachedString("INSTRUCTIONS"), 0, 5);
                    secondY33 += rowHeight + 3;
                    drawMenuItem(graphics, listMargin, secondY33, itemSprite33, GameHost.texts.getCachedString("CREDITS"), 1, 5);
                    drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
                    stepTransition();
                    break;
                }
            case 34:
                {
                    Graphics graphics34 = graphics;
                    GameMain game34 = this;
                    drawBackground(graphics34);
                    game34.initLayout();
                    int bottomY34 = Display2.height - game34.rowHeight;
                    int offsetY34 = 0;
                    if (game34.scrollDirection != 0) {
                        offsetY34 = 0 - (bottomY34 - Display2.mapRange(game34.scrollTable[game34.scrollIndex], 100, bottomY34));
                    }
                    graphics34.setColor(15262930);
                    drawFrame(graphics34, Assets.arrowSprite, 0, offsetY34, Display2.width, bottomY34, 0);
                    game34.drawTitledBox(graphics34, Assets.arrowSprite, GameHost.texts.getCachedString("BACK"), 0);
                    graphics34.setClip(0, 0, Display2.width, Display2.height);
                    if (game34.scrollDirection == 0) {
                        int width34 = Assets.arrowSprite.getWidth();
                        int height34 = Assets.arrowSprite.getHeight();
                        int clipStart34 = game34.hintPage * game34.hintLinesPerPage;
                        // The shift applies to the whole difference, centring the credits in the
                        // frame. For example, bottomY 290 with 10 lines of 14 gives (290 - 140) >>
                        // 1 = 75.
                        int listOffset34 = bottomY34 - (game34.hintLines.size() - 2) * TextManager.fontHeight >> 1;
                        // Clipping is turned on only for this draw and off again right after, so
                        // other screens drawing with hintBox are unaffected.
                        hintBox.clipToBounds = true;
                        hintBox.drawLines(game34.hintLines, clipStart34, width34, height34 + listOffset34, game34.hintWidth, game34.hintHeight, graphics34);
                        hintBox.clipToBounds = false;
                    }
                    stepTransition();
                    break;
                }
            default:
                break;
            }

            needsRepaint = true;
            return;
        } catch (Exception ex) {
            // Errors inside a screen are printed with the state number, and the flag is set again
            // so the next paint retries.
            System.out.println("vyninmka je v painte: " + ex.toString() + " " + state);
            needsRepaint = true;
        }
    }

    /**
     * The frame comes from flashPhase: values -9 to -5 and 5 to 9 give frame 1, -4 to 4 give frame
     * 0, and the y bob is |flashPhase / 4| (0 to 2). With blinkPhase 5 and the alternate sprite
     * present, the caller's index picks the frame instead.
     */
    private void drawMascot(Graphics graphics, int index) {
        graphics.setColor(16711680);
        Sprite sprite = Assets.mascotSprite;

        if (blinkPhase == 5 && Assets.mascotSpriteAlt != null) {
            sprite = Assets.mascotSpriteAlt;
            sprite.setFrame(index);
        } else {
            if (flashPhase < 9) {
                flashPhase++;
            } else {
                flashPhase = -9;
            }
            sprite.setFrame(Math.abs(flashPhase / 5));
        }

        sprite.setPosition(-6, 233 + Math.abs(flashPhase / 4));
        sprite.paint(graphics);
    }

    private void initLayout() {
        // Runs its body once, on the first call, since lineHeight is then non-zero; later font or
        // screen-size changes are not picked up.
        if (lineHeight == 0) {
            TextManager.setFont(Display2.fontMain);
            lineHeight = TextManager.fontHeight;
            rowHeight = lineHeight + 2 * Assets.panelSprite.getHeight();
            listMargin = Display2.width / 8;
            listWidth = Display2.width - 2 * listMargin;
            // Shift binds looser than minus: text baseline sits rowHeight minus half of (rowHeight
            // - ascent) from the row top.
            textOffset = rowHeight - (rowHeight - glyphs.ascent >> 1);
            // Trophy grid columns that fit between two border widths, and the rows needed for 12
            // cells. For example, width 240, border 8, cell 40: 224 / 40 = 5 columns, 12 / 5 = 2
            // plus 1 for the remainder, so 3 rows and a grid 216 wide. At least one cell must fit
            // or the row division fails.
            gridColumns = (Display2.width - 2 * Assets.buttonSprite.getWidth()) / Assets.cellWidth;
            gridRows = 12 / gridColumns + (12 % gridColumns > 0 ? 1 : 0);
            gridWidth = gridColumns * Assets.cellWidth + 2 * Assets.buttonSprite.getWidth();

            TextManager.setFont(Display2.fontTitle);
            bottomLineHeight = TextManager.fontHeight;
            bottomBarHeight = bottomLineHeight + 2 * Assets.panelSprite.getHeight();
            bottomTextY = glyphs.ascent + (bottomBarHeight - glyphs.ascent >> 1);
        }
    }

    /**
     * Draws a nine-slice frame: frames 0, 2, 6 and 8 are corners, 1 and 7 the top and bottom
     * edges, 3 and 5 the sides. Colour indexes 0 to 6 choose the fill; other values keep the
     * caller's colour. The clip is left at the frame rectangle, so callers reset it before drawing
     * elsewhere.
     */
    static void drawFrame(Graphics graphics, Sprite sprite, int x, int y, int w, int h, int colorIndex) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();

        if (colorIndex == 0) graphics.setColor(3587533);
        if (colorIndex == 1) graphics.setColor(10011392);
        if (colorIndex == 2) graphics.setColor(15631261);
        if (colorIndex == 3) graphics.setColor(11022276);
        if (colorIndex == 4) graphics.setColor(13576704);
        if (colorIndex == 5) graphics.setColor(14727195);
        if (colorIndex == 6) graphics.setColor(16777215);

        // The fill is clipped to the span between the side borders (plus a few pixels) so the
        // corner art is not covered.
        graphics.setClip(x + width - 3, y, w - width * 2 + 7, h);
        graphics.fillRect(x, y, w, h);

        for (int cx = x + width; cx <= x + w - width; cx += width) {
            sprite.setFrame(1);
            sprite.setPosition(cx, y);
            sprite.paint(graphics);
            sprite.setFrame(7);
            sprite.setPosition(cx, y + h - height);
            sprite.paint(graphics);
        }

        // Side tiles are clipped to exclude the top and bottom edge rows.
        graphics.setClip(x, y + height, w, h - height * 2);

        for (int cy = y + height; cy <= y + h - height; cy += height) {
            sprite.setFrame(3);
            sprite.setPosition(x, cy);
            sprite.paint(graphics);
            sprite.setFrame(5);
            sprite.setPosition(x + w - width, cy);
            sprite.paint(graphics);
        }

        graphics.setClip(x, y, w, h);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(2);
        sprite.setPosition(x + w - width, y);
        sprite.paint(graphics);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(6);
        sprite.setPosition(x, y + h - height);
        sprite.paint(graphics);
        sprite.setFrame(8);
        sprite.setPosition(x + w - width, y + h - height);
        sprite.paint(graphics);
    }

    /**
     * Left half of the bottom bar, used as the left soft-key label; during a slide it enters from
     * the left edge.
     */
    final void drawTitledBox(Graphics graphics, Sprite sprite, String text, int colorIndex) {
        int halfWidth = Display2.width / 2;
        int offsetX = 0;
        int y = Display2.height - rowHeight;
        if (scrollDirection != 0) {
            offsetX = 0 - (halfWidth - Display2.mapRange(scrollTable[scrollIndex], 100, halfWidth));
        }
        graphics.setColor(15262930);
        drawFrame(graphics, sprite, offsetX, y, halfWidth, bottomBarHeight, colorIndex);
        if (scrollDirection == 0) {
            int width = sprite.getWidth();
            graphics.setClip(width, 0, halfWidth - 2 * width, Display2.height);
            graphics.setColor(77105);
            TextManager.setFont(Display2.fontTitle);
            TextManager.drawCentered(text, y + bottomTextY, graphics, 0);
        }
    }

    /**
     * Box width is the text width plus four sprite widths. During a slide, the y value becomes the
     * mapped scroll entry, so the box drops in from the top.
     */
    private void drawCenteredBox(Graphics graphics, Sprite sprite, String text, int colorIndex) {
        int width = TextManager.measureText(text, 0) + 4 * sprite.getWidth();
        int x = (Display2.width - width) / 2;
        int y = (Display2.height - rowHeight) / 2;
        if (scrollDirection != 0) {
            y -= y - Display2.mapRange(scrollTable[scrollIndex], 100, y);
        }
        graphics.setColor(15262930);
        drawFrame(graphics, sprite, x, y, width, rowHeight, 5);
        if (scrollDirection == 0) {
            graphics.setClip(0, 0, Display2.width, Display2.height);
            graphics.setColor(77105);
            TextManager.setFont(Display2.fontMain);
            TextManager.drawCentered(text, y + textOffset, graphics, 0);
        }
    }

    /**
     * Right half of the bottom bar, the right soft-key label; during a slide it enters from beyond
     * the right edge.
     */
    final void drawRightBox(Graphics graphics, Sprite sprite, String text, int colorIndex) {
        int x, halfWidth;
        x = halfWidth = Display2.width / 2;
        int y = Display2.height - rowHeight;
        if (scrollDirection != 0) {
            x += halfWidth - Display2.mapRange(scrollTable[scrollIndex], 100, halfWidth);
        }
        graphics.setColor(15262930);
        drawFrame(graphics, sprite, x, y, halfWidth, bottomBarHeight, colorIndex);
        if (scrollDirection == 0) {
            int width = sprite.getWidth();
            graphics.setClip(halfWidth + width, 0, halfWidth - 2 * width, Display2.height);
            graphics.setColor(77105);
            TextManager.setFont(Display2.fontTitle);
            TextManager.drawCentered(text, y + bottomTextY, graphics, 0);
        }
    }

    /**
     * Falls back to black when no background image is loaded.
     */
    private static void drawBackground(Graphics graphics) {
        if (Assets.splashImage != null) {
            graphics.drawImage(Assets.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
        }
    }

    private void stepBlink() {
        if (blinkOffset < 10) {
            blinkOffset++;
        } else {
            blinkOffset = -10;
        }
    }

    /**
     * During a slide, even rows enter from the right and odd rows from the left. When settled, the
     * selected row pulses wider by up to 10 pixels, and its text is clipped inside the list
     * margins.
     */
    private void drawMenuItem(Graphics graphics, int x, int y, Sprite sprite, String text, int itemIndex, int colorIndex) {
        int itemWidth = listWidth;
        graphics.setColor(15262930);
        if (scrollDirection != 0) {
            if (itemIndex % 2 == 0) {
                x += itemWidth - Display2.mapRange(scrollTable[scrollIndex], 100, listWidth);
            } else {
                x -= itemWidth - Display2.mapRange(scrollTable[scrollIndex], 100, listWidth);
            }
        } else if (itemIndex == selectedIndex) {
            stepBlink();
            x -= Math.abs(blinkOffset / 2);
            itemWidth += Math.abs(blinkOffset);
            graphics.setColor(16710636);
        }
        drawFrame(graphics, sprite, x, y, itemWidth, rowHeight, colorIndex);
        if (scrollDirection != 0) return;

        graphics.setColor(77105);
        int textX = listMargin + Assets.panelSprite.getWidth();
        graphics.setClip(textX, 0, Display2.width - textX * 2, Display2.height);
        TextManager.setFont(Display2.fontMain);
        TextManager.drawCentered(text, y + textOffset, graphics, 0);
    }

    /**
     * The hint box slides in from the right; text is drawn only when idle, starting at the current
     * page's first line.
     */
    final void drawHintFrame(Graphics graphics, Sprite sprite) {
        int offsetX = 0;
        if (scrollDirection != 0) {
            offsetX = Display2.width - hintLeft - Display2.mapRange(scrollTable[scrollIndex], 100, Display2.width - hintLeft);
        }
        graphics.setColor(15262930);
        drawFrame(graphics, sprite, hintLeft + offsetX, hintTop, Display2.width - hintLeft, hintHeight, 5);
        graphics.setColor(0);
        graphics.setClip(0, 0, Display2.width, Display2.height);
        if (scrollDirection == 0) {
            int width = sprite.getWidth();
            // Shift binds looser than minus, so the text is inset by half of (footerHeight minus
            // font height).
            int textY = Assets.footerHeight - graphics.getFont().getHeight() >> 1;
            graphics.setColor(5261894);
            int clipStart = hintPage * hintLinesPerPage;
            hintBox.drawLines(hintLines, clipStart, hintLeft + width, hintTop + textY, hintWidth, hintHeight, graphics);
        }
    }

    /**
     * Total stats box height: two borders plus one row per entry with a 2-pixel gap; rows with a
     * #m marker use at least the medal icon height. It must match the heights drawStatsRow
     * returns.
     */
    final int measureMenuHeight() {
        TextManager.setFont(Display2.fontMain);
        int count = statsLabels.size();
        int total = 2 * Assets.buttonSprite.getHeight();
        int plainHeight = TextManager.fontHeight + 2;
        int iconHeight;
        int rowMin = (iconHeight = Assets.minLineHeight + 2) < plainHeight ? plainHeight : iconHeight;
        for (int i = 0; i < count; i++) {
            if (statsLabels.elementAt(i).toString().indexOf("#m") > -1 || statsValues.elementAt(i).toString().indexOf("#m") > -1) {
                total += rowMin + 2;
            } else {
                total += plainHeight + 2;
            }
        }
        return total;
    }

    /**
     * Widest label and widest value, padded by the width of "Game" (and by half again for values),
     * so the box has margins around both columns.
     */
    final void measureStatsColumns() {
        TextManager.setFont(Display2.fontMain);
        statsLabelWidth = 0;
        statsValueWidth = 0;
        int count = statsLabels.size();
        for (int i = 0; i < count; i++) {
            int labelWidth = TextManager.measureText(statsLabels.elementAt(i).toString(), 0);
            int valueWidth = TextManager.measureText(statsValues.elementAt(i).toString(), 0);
            if (statsLabelWidth < labelWidth) statsLabelWidth = labelWidth;
            if (statsValueWidth < valueWidth) statsValueWidth = valueWidth;
        }
        int gameWidth = TextManager.measureText("Game", 0);
        statsLabelWidth += gameWidth;
        statsValueWidth += gameWidth + gameWidth / 2;
    }

    /**
     * Draws one stats row and returns its height, raised to the icon height when label or value is
     * a #m marker. #m0 to #m2 pick medal frames 0 to 2; a label marker is drawn three times,
     * overlapping, and a value marker centred in the value column.
     */
    final int drawStatsRow(Graphics graphics, String label, String value, int x, int y, int w, int h) {
        Sprite iconSprite = Assets.medalIcons;
        int labelIcon = 0;
        int valueIcon = 0;
        int minHeight = Assets.minLineHeight + 2;
        if (label.indexOf("#m") > -1) { h = minHeight > h ? minHeight : h; labelIcon = 1; }
        if (value.indexOf("#m") > -1) { h = minHeight > h ? minHeight : h; valueIcon = 1; }

        int valueColumn = statsValueWidth;
        // The lighter inner fill spans only the label side when the row has a value, leaving the
        // value column on the darker base.
        int hasValue = value.length() > 0 ? 1 : 0;
        int valueColWidth = valueColumn;
        int fillH = h;
        graphics.setColor(14142358);
        graphics.fillRect(x, y, w, fillH);
        if (hasValue != 0) {
            graphics.setColor(16050880);
            graphics.fillRect(x + 2, y + 2, w - valueColWidth, fillH - 3);
        }
        graphics.setColor(16777215);
        graphics.drawRect(x, y, w, fillH);
        graphics.setColor(0);
        if (labelIcon != 0) {
            if (label.compareTo("#m0") == 0) iconSprite.setFrame(0);
            else if (label.compareTo("#m1") == 0) iconSprite.setFrame(1);
            else if (label.compareTo("#m2") == 0) iconSprite.setFrame(2);
            int iconX = x + iconSprite.getWidth() / 2;
            for (int k = 0; k < 3; k++) {
                iconSprite.setPosition(iconX, y + (h - iconSprite.getHeight()) / 2);
                iconSprite.paint(graphics);
                iconX += Assets.iconSpacing / 2;
            }
        }
        if (valueIcon != 0) {
            iconSprite.setFrame(0);
            if (value.compareTo("#m0") == 0) iconSprite.setFrame(0);
            else if (value.compareTo("#m1") == 0) iconSprite.setFrame(1);
            else if (value.compareTo("#m2") == 0) iconSprite.setFrame(2);
            int width = Assets.buttonSprite.getWidth();
            iconSprite.setPosition(x + w - statsValueWidth + (statsValueWidth - iconSprite.getWidth()) / 2, y + (h - iconSprite.getHeight()) / 2);
            iconSprite.paint(graphics);
        }
        TextManager.setFont(Display2.fontMain);
        graphics.setClip(x, y, w, h);
        int textY = y + (TextManager.fontHeight + 2);
        if (labelIcon == 0) {
            if (value.length() > 0) TextManager.drawLeft(label, textY, graphics, 1);
            else TextManager.drawCentered(label, textY, graphics, 1);
        }
        if (valueIcon == 0) TextManager.drawRight(value, textY, graphics, 1);
        graphics.setClip(0, 0, Display2.width, Display2.height);
        return h;
    }

    /**
     * Centres a box sized from the measured columns and measureMenuHeight, drops it in during a
     * slide, then stacks rows using the heights drawStatsRow returns plus 2.
     */
    private void drawStats(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(15128735);
        TextManager.setFont(Display2.fontMain);
        int lineH = TextManager.fontHeight + 2;
        int boxWidth = 2 * Assets.buttonSprite.getWidth() + statsLabelWidth + statsValueWidth;
        int boxX = (Display2.width - boxWidth) / 2;
        int boxHeight = measureMenuHeight();
        int boxY = (Display2.height - boxHeight) / 2;
        int offsetY = 0;
        if (scrollDirection != 0) {
            offsetY = -(boxY + boxHeight) + Display2.mapRange(scrollTable[scrollIndex], 100, boxY + boxHeight);
        }
        drawFrame(graphics, Assets.buttonSprite, boxX, boxY + offsetY, boxWidth, boxHeight, 4);
        if (scrollDirection == 0) {
            int width = Assets.buttonSprite.getWidth();
            int rowY = boxY + Assets.buttonSprite.getHeight();
            int count = statsLabels.size();
            for (int i = 0; i < count; i++) {
                rowY += drawStatsRow(graphics, statsLabels.elementAt(i).toString(), statsValues.elementAt(i).toString(), boxX + width, rowY, boxWidth - width * 2, lineH) + 2;
            }
        }
    }

    /**
     * Advances the slide by one step per paint. A slide-in ends after 17 calls with the index
     * reset to 0 and direction 0; a slide-out counts down from 16 and, on the call that finds 0,
     * performs changeState(nextState).
     */
    final void stepTransition() {
        if (scrollDirection == 1) {
            if (scrollIndex < scrollTable.length - 1) {
                scrollIndex++;
            } else {
                scrollIndex = 0;
                scrollDirection = 0;
            }
        } else if (scrollDirection == 2) {
            if (scrollIndex > 0) {
                scrollIndex--;
            } else {
                changeState(nextState);
            }
        }
    }

    /**
     * Options row with a label on the left and a value on the right. The selected row also widens
     * by a further width / 50 split on both sides.
     */
    private void drawMenuItemValue(Graphics graphics, int x, int y, Sprite sprite, String label, String value, int itemIndex, int colorIndex) {
        int itemWidth = listWidth;
        graphics.setColor(15262930);
        if (scrollDirection != 0) {
            if (itemIndex % 2 == 0) {
                x += itemWidth - Display2.mapRange(scrollTable[scrollIndex], 100, listWidth);
            } else {
                x -= itemWidth - Display2.mapRange(scrollTable[scrollIndex], 100, listWidth);
            }
        } else if (itemIndex == selectedIndex) {
            stepBlink();
            int shiftedX = x - Math.abs(blinkOffset / 2);
            int grownW = itemWidth + Math.abs(blinkOffset);
            int gap = Display2.width / 50;
            x = shiftedX - gap / 2;
            itemWidth = grownW + gap;
            graphics.setColor(16710636);
        }
        drawFrame(graphics, sprite, x, y, itemWidth, rowHeight, 4);
        if (scrollDirection != 0) return;

        graphics.setColor(77105);
        int textX = listMargin + Assets.buttonSprite.getWidth();
        graphics.setClip(textX, 0, Display2.width - textX * 2, Display2.height);
        TextManager.drawLeft(label, y + textOffset, graphics, 0);
        TextManager.drawRight(value, y + textOffset, graphics, 0);
    }

    /**
     * Lays out the same variable rows as keyPressed states 8 and 9: restart, map (story only) and
     * menu in game, then vibration, music and sounds, whose values read on/off or a percentage.
     */
    private void drawOptionsMenu(Graphics graphics) {
        drawBackground(graphics);
        initLayout();
        int count = 0;
        if (state == 9) {
            count = 2;
            if (!profile.arcadeMode) {
                count++;
            }
        }
        count++; count++; count++;
        int startY = (Display2.height - count * (rowHeight + 3)) / 2;
        int textX = listMargin;
        int itemY = startY;
        Sprite itemSprite = Assets.buttonSprite;
        int index = 0;
        if (state == 9) {
            drawMenuItem(graphics, textX, itemY, itemSprite, GameHost.texts.getCachedString("RESTART"), 0, 4);
            int nextY = itemY + (rowHeight + 3);
            index++;
            if (!profile.arcadeMode) {
                drawMenuItem(graphics, textX, nextY, itemSprite, GameHost.texts.getCachedString("MAP"), 1, 4);
                nextY += rowHeight + 3;
                index++;
            }
            drawMenuItem(graphics, textX, nextY, itemSprite, GameHost.texts.getCachedString("MENU"), index, 4);
            itemY = nextY + (rowHeight + 3);
            index++;
        }
        drawMenuItemValue(graphics, textX, itemY, itemSprite, GameHost.texts.getCachedString("VIBRATION"), vibrationOn ? GameHost.texts.getCachedString("OPT_ON") : GameHost.texts.getCachedString("OPT_OFF"), index, 4);
        int musicY = itemY + (rowHeight + 3);
        index++;
        drawMenuItemValue(graphics, textX, musicY, itemSprite, GameHost.texts.getCachedString("MUSIC"), SoundPlayer.musicEnabled ? SoundPlayer.musicVolumeLevel + "%" : GameHost.texts.getCachedString("OPT_OFF"), index, 4);
        int soundsY = musicY + (rowHeight + 3);
        index++;
        drawMenuItemValue(graphics, textX, soundsY, itemSprite, GameHost.texts.getCachedString("SOUNDS"), SoundPlayer.soundEnabled ? SoundPlayer.soundVolumeLevel + "%" : GameHost.texts.getCachedString("OPT_OFF"), index, 4);
        drawTitledBox(graphics, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
    }

    /**
     * Buzzes only when vibration is enabled; any failure from the display call is ignored.
     */
    static void vibrate(int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(GameHost.midlet).vibrate(duration);
            } catch (Throwable t) {}
        }
    }

    /**
     * Builds the canvas with key events passed to the key callbacks, switches to full screen,
     * loads the core assets and fonts, sets the soft-key codes, and fills the two menu label lists
     * whose order keyPressed depends on.
     */
    public GameMain() {
        super(false);
        setFullScreenMode(true);
        Assets.loadCommon();
        Assets.loadCore();
        Log.write("WholeGame() - in");

        leftSoftKeyCode = -6;
        rightSoftKeyCode = -7;

        bannerHeight = getHeight();
        TextManager.initFonts();
        soundPlayer = new SoundPlayer();
        MathUtil.resourceClass = getClass();
        GameMain game = this;

        selectedIndex = 0;
        game.statsLabels = new Vector();
        game.statsValues = new Vector();
        game.menuItems = new Vector<String>();
        game.menuItems.addElement(GameHost.texts.getCachedString("ARCADE_MODE"));
        game.menuItems.addElement(GameHost.texts.getCachedString("STORY_MODE"));
        game.menuItems.addElement(GameHost.texts.getCachedString("PROFILE"));
        game.menuItems.addElement(GameHost.texts.getCachedString("ABOUT"));
        game.menuItems.addElement(GameHost.texts.getCachedString("OPTIONS"));
        game.menuItems.addElement(GameHost.texts.getCachedString("HIGHSCORE"));
        game.menuItems.addElement(GameHost.texts.getCachedString("QUIT"));
        game.menuCount = game.menuItems.size();

        game.statsItems = new Vector<String>();
        game.statsItems.addElement(GameHost.texts.getCachedString("STATS_ARCADE"));
        game.statsItems.addElement(GameHost.texts.getCachedString("STATS_STORY"));
        game.statsItems.addElement(GameHost.texts.getCachedString("ACHIEVEMENTS"));
        game.statsItems.addElement(GameHost.texts.getCachedString("RESET"));
        game.statsCount = game.statsItems.size();
        Log.write("WholeGame() - out");
    }

    /**
     * Prepares settings, puts the canvas in the loading state 25, and starts the frame thread,
     * whose first frame loads the rest of the assets.
     */
    public final void start() {
        Settings.init();
        Settings.prepare();
        state = 25;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Releases the profile's resources and drops it, so the next screen that needs one creates a
     * fresh Profile.
     */
    private static void releaseResources() {
        if (profile != null) {
            profile.releaseResources();
            profile = null;
        }
        MathUtil.clear();
    }

    /**
     * Switches screens. A negative value only stops a running slide. The same screen does nothing.
     * Otherwise it releases assets tied to the old screen, prepares data for the new one while
     * state is 0, and assigns the new state last.
     */
    final void changeState(int newState) {
        if (newState < 0) {
            scrollIndex = 0;
            scrollDirection = 0;
            return;
        }
        if (newState != state) {
            if (state == 10) {
                popup = null;
                MathUtil.clear();
            }
            // Entering the main menu stops music, frees menu and profile resources, and then loads
            // the menu again in the switch below.
            if (newState == 3) {
                SoundPlayer.stopMusic();
                Assets.releaseMenu();
                releaseResources();
            }
            if ((state == 19 || state == 23 || state == 9) && newState == 3) {
                Assets.releaseMap();
                releaseResources();
            }
            if ((state == 21 || state == 23) && newState == 11) {
                Assets.releaseMap();
            }
            int needsHint = 0;
            // Marks arrivals from gameplay-related screens, where the mascot is already loaded;
            // only other arrivals call loadMascot on the level intro screens.
            if (state == 14 || state == 15 || state == 16 || state == 17 || state == 20 || state == 18 || state == 21 || state == 22 || state == 9 || (state == 23 && pendingAction == 0)) {
                needsHint = 1;
            }
            int oldState = state;
            state = 0;

            switch (newState) {
            case 2:
                Assets.splashImage = null;
                MathUtil.clear();
                break;
            case 3:
                scrollIndex = 0;
                scrollDirection = 1;
                Assets.loadMenu();
                soundPlayer.playMainMusic();
                break;
            case 4:
                if (profile == null) {
                    profile = new Profile();
                }
            case 21:
                {
                    // Builds the per-level result table for profile.currentLevel: score gained,
                    // bubbles, fish or time depending on the level type, the medal marker, any
                    // bonuses and the total.
                    int levelIndex = profile.currentLevel;
                    statsLabels.removeAllElements();
                    statsValues.removeAllElements();
                    statsLabels.addElement(GameHost.texts.getCachedString("LCOMPLETED"));
                    statsValues.addElement("");
                    statsLabels.addElement(GameHost.texts.getCachedString("LSCORE"));
                    statsValues.addElement("" + (profile.levelTargets[levelIndex] - profile.levelStarts[levelIndex]));
                    int levelType;
                    if ((levelType = Profile.getLevelType(levelIndex)) == 0) {
                        statsLabels.addElement(GameHost.texts.getCachedString("LBUBBLES"));
                        statsValues.addElement("" + profile.levelBubbles[levelIndex]);
                    } else if (levelType == 2) {
                        statsLabels.addElement(GameHost.texts.getCachedString("LFISHES"));
                        statsValues.addElement("" + profile.levelBubbles[levelIndex]);
                    } else {
                        Profile.formatTime(profile.levelTimes[levelIndex]);
                        statsLabels.addElement(GameHost.texts.getCachedString("LTIME"));
                        statsValues.addElement(GameMain.timeText.toString());
                    }
                    statsLabels.addElement(GameHost.texts.getCachedString("LMEDAL"));
                    statsValues.addElement("#m" + profile.levelMedals[levelIndex]);
                    if (profile.levelBonus[levelIndex] == 1) {
                        statsLabels.addElement(GameHost.texts.getCachedString("BONUS_FT"));
                        statsValues.addElement("+100");
                    }
                    if (profile.getTimeBonus(levelIndex) > 0) {
                        statsLabels.addElement(GameHost.texts.getCachedString("BONUS_TIME"));
                        statsValues.addElement("+150");
                    }
                    statsLabels.addElement(GameHost.texts.getCachedString("TOTAL_SCORE"));
                    statsValues.addElement("" + profile.getScore());
                    measureStatsColumns();
                    selectedIndex = 0;
                    scrollIndex = 0;
                    scrollDirection = 1;
                    break;
                }
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 22:
            case 26:
            case 27:
            case 28:
            case 32:
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                break;
            case 7:
                scrollIndex = 0;
                scrollDirection = 1;
                GameHost.texts.loadText("INS", hintText);
                prepareHint(Display2.width - 2 * Assets.arrowSprite.getWidth(), Display2.height - rowHeight - 2 * Assets.arrowSprite.getHeight());
                break;
            case 10:
                scrollIndex = 0;
                scrollDirection = 1;
                openPopup();
                break;
            case 11:
                Assets.loadMap();
                scrollIndex = 0;
                scrollDirection = 1;
                if (profile == null) {
                    profile = new Profile();
                    profile.init();
                }
                Assets.loadBoard();
                profile.refreshLocks();
                soundPlayer.playMenuMusic();
                break;
            case 13:
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                GameHost.texts.loadText("TO", hintText);
                hintLeft = 0;
                hintWidth = Display2.width - 2 * Assets.arrowSprite.getWidth();
                prepareHint(hintWidth, -1);
                hintTop = (Display2.height - (hintHeight + 2 * Assets.arrowSprite.getHeight())) / 2;
                break;
            case 14:
                // Level intro: stops music, starts the level and loads the level's text under its
                // number as the key (levels 50 and up use "1"), sized beside the mascot.
                SoundPlayer.stopMusic();
                if (needsHint == 0) Assets.loadMascot();
                profile.startLevel();
                profile.resetLevelState();
                hintTop = Display2.height / 3;
                hintLeft = -6 + Assets.mascotSprite.getWidth() + 5;
                if (profile.currentLevel < 50) {
                    GameHost.texts.loadText("" + profile.currentLevel, hintText);
                    prepareHint(Display2.width - 2 * Assets.arrowSprite.getWidth() - hintLeft, Display2.height - hintTop - 2 * Assets.arrowSprite.getHeight());
                } else {
                    GameHost.texts.loadText("1", hintText);
                    prepareHint(Display2.width - 2 * Assets.arrowSprite.getWidth() - hintLeft, Display2.height - hintTop - 2 * Assets.arrowSprite.getHeight());
                }
                // Single-page text shrinks the box to exactly its lines.
                if (hintPageCount == 1) {
                    int lineHeightLocal = hintBox.font.getHeight();
                    hintLinesPerPage = hintLines.size() - 2;
                    hintHeight = lineHeightLocal * hintLinesPerPage;
                }
                scrollDirection = 1;
                blinkPhase = 0;
                break;
            case 15:
            case 17:
                // Transition screens start leaving at once, ending in story play (20) from 15 or
                // arcade play (18) from 17.
                scrollDirection = 2;
                scrollIndex = scrollTable.length - 1;
                nextState = newState == 15 ? 20 : 18;
                soundPlayer.playLevelMusic();
                break;
            case 16:
                SoundPlayer.stopMusic();
                if (needsHint == 0) Assets.loadMascot();
                if (profile == null) {
                    profile = new Profile();
                    profile.init();
                }
                profile.startLevel();
                profile.arcadeMode = true;
                profile.loadLevelState();
                hintTop = Display2.height / 3;
                hintLeft = -6 + Assets.mascotSprite.getWidth() + 5;
                GameHost.texts.loadText("ARC", hintText);
                prepareHint(Display2.width - 2 * Assets.arrowSprite.getWidth() - hintLeft, Display2.height - hintTop - 2 * Assets.arrowSprite.getHeight());
                if (hintPageCount == 1) {
                    int lineHeightLocal = hintBox.font.getHeight();
                    hintLinesPerPage = hintLines.size() - 2;
                    hintHeight = lineHeightLocal * hintLinesPerPage;
                }
                scrollDirection = 1;
                blinkPhase = 0;
                break;
            case 19:
                statsLabels.removeAllElements();
                statsValues.removeAllElements();
                statsLabels.addElement(GameHost.texts.getCachedString("GAMEOVER"));
                statsValues.addElement("");
                statsLabels.addElement(GameHost.texts.getCachedString("PSCORE"));
                statsValues.addElement("" + profile.gameState.points);
                statsLabels.addElement(GameHost.texts.getCachedString("BUBBLES"));
                statsValues.addElement("" + profile.lastBubbles);
                Profile.formatTime(profile.lastTime);
                statsLabels.addElement(GameHost.texts.getCachedString("PTIME"));
                statsValues.addElement(GameMain.timeText.toString());
                measureStatsColumns();
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                break;
            case 20:
                // Music restarts only for a fresh start, not when resuming from the in-game
                // options or the trophy screen.
                if (oldState != 9 && oldState != 24) soundPlayer.playLevelMusic();
                break;
            case 23:
                hintLeft = 0;
                hintWidth = Display2.width - 2 * Assets.arrowSprite.getWidth();
                prepareHint(hintWidth, -1);
                hintTop = (Display2.height - (hintHeight + 2 * Assets.arrowSprite.getHeight())) / 2;
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                break;
            case 24:
                soundPlayer.playThemeMusic();
                GameHost.texts.loadText("TR" + trophyIndex, hintText);
                hintLeft = 10;
                hintWidth = Display2.width - 2 * (Assets.arrowSprite.getWidth() + hintLeft);
                prepareHint(hintWidth, -1);
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                break;
            case 29:
                SoundPlayer.stopMusic();
                if (needsHint == 0) Assets.loadMascot();
                if (profile == null) {
                    profile = new Profile();
                    profile.init();
                }
                profile.startLevel();
                profile.arcadeMode = true;
                profile.loadLevelState();
                profile.storeFlag("ARCADE", false);
                // Arcade resume skips the intro: after loading the saved game the screen switches
                // straight to 18.
                newState = 18;
                break;
            case 30:
                {
                    scrollIndex = 0;
                    scrollDirection = 1;
                    Assets.loadBonus();
                    int bonusCount = 0;
                    int length = bubbleScores.length;
                    int i = 0;
                    while (i < length) {
                        bubbleScores[i] = 0;
                        // Each earned trophy gets a countdown 40 larger than the previous one: 75,
                        // 115, 155, …, so they land in turn.
                        if (profile.achievements[i] == 1) {
                            bubbleScores[i] = 75 + bonusCount * 40;
                            ++bonusCount;
                        }
                        i++;
                    }
                    bonusScore = profile.getScore();
                    break;
                }
            case 31:
                statsLabels.removeAllElements();
                statsValues.removeAllElements();
                statsLabels.addElement(GameHost.texts.getCachedString("TBUBBLES"));
                statsValues.addElement("" + profile.getTotalBubbles());
                Profile.formatTime(profile.getTotalTime());
                statsLabels.addElement(GameHost.texts.getCachedString("TTIME"));
                statsValues.addElement(GameMain.timeText.toString());
                statsLabels.addElement("#m0");
                statsValues.addElement("x" + profile.getMedals(0));
                statsLabels.addElement("#m1");
                statsValues.addElement("x" + profile.getMedals(1));
                statsLabels.addElement("#m2");
                statsValues.addElement("x" + profile.getMedals(2));
                statsLabels.addElement(GameHost.texts.getCachedString("TSCORE"));
                statsValues.addElement("" + profile.getScore());
                measureStatsColumns();
                selectedIndex = 0;
                scrollIndex = 0;
                scrollDirection = 1;
                break;
            case 33:
                scrollIndex = 0;
                selectedIndex = 0;
                scrollDirection = 1;
                break;
            case 34:
                scrollIndex = 0;
                scrollDirection = 1;
                GameHost.texts.loadTextResource("/about.d", hintText);
                prepareHint(Display2.width - 2 * Assets.arrowSprite.getWidth(), Display2.height - rowHeight - 2 * Assets.arrowSprite.getHeight());
                break;
            default:
                break;
            }

            state = newState;
        }
    }

    private void prepareHint(int width, int height) {
        Log.write("prepareHint() - in");
        hintLines = null;
        MathUtil.clear();
        hintBox = new HintBox();
        hintBox.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        hintBox.padding = 2;
        hintBox.layout();
        // Empty text stops here, leaving hintLines null and the paging fields unchanged.
        if (hintText.length() == 0) {
            return;
        }
        int lineH = hintBox.font.getHeight();
        hintWidth = width;
        hintLines = hintBox.wrap(hintText.toString(), width);
        hintLines = hintBox.wrap(hintLines, width);
        if (height < 0) {
            hintHeight = lineH * (hintLines.size() - 1);
            hintLinesPerPage = hintHeight / lineH;
        } else {
            hintLinesPerPage = height / lineH;
            hintHeight = hintLinesPerPage * lineH;
        }
        Log.write("hintLinesOnPage = " + hintLinesPerPage);
        // Ceiling division of the line count by lines per page; the page is reset to the first.
        hintPageCount = (hintLines.size() - 2) / hintLinesPerPage + ((hintLines.size() - 2) % hintLinesPerPage > 0 ? 1 : 0);
        hintPage = 0;
        Log.write("prepareHint() - out");
    }

    /**
     * Resumes menu music when the menu regains the screen and forces a full repaint.
     */
    protected final void showNotify() {
        if (state == 3) {
            soundPlayer.playMainMusic();
        }
        repaintCanvas();
    }

    /**
     * Losing the screen stops music and, during play, switches to the in-game options so the game
     * waits.
     */
    protected final void hideNotify() {
        SoundPlayer.stopMusic();
        if (state == 18 || state == 20) {
            changeState(9);
        }
    }

    /**
     * Layout sizes are not recomputed on resize; initLayout computes them once.
     */
    protected final void sizeChanged(int width, int height) {
    }
}
