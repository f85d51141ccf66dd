/*
 * Keeps two separate nine-row high-score tables, one per profile, in parallel arrays indexed
 * [profile][row], and saves each to its own record store. It also runs both the table view (state
 * 2) and the name-entry screen (states 0 and 1). The constructor loads or creates both tables.
 * postScore inserts a qualifying score into the table of currentProfileIndex and switches to name
 * entry. handleKey and handlePointer edit the name one character at a time, the left soft key
 * writes it into the new row and saves, and paint draws whichever screen state selects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScorePosting {
    public Font font = null;
    private Screen panel = null;
    private StringBuffer entryText = new StringBuffer();
    private StringBuffer detailText = new StringBuffer();
    /**
     * Frame counter for the text cursor: paint steps it 2, 1, 0, -1, -2 and back to 2, and the
     * cursor shows only while the stepped value is above zero, so it is visible two frames out of
     * five.
     */
    private int cursorBlink = 2;
    private String selectedChar = null;
    /**
     * Which buffer the keys edit: 0 for entryText, 1 for detailText; paint draws only entryText.
     */
    private int currentEditField = 0;
    public int currentProfileIndex = 0;
    /**
     * Tracks the length of the buffer being edited: startEdit sets it to that length, appendChar
     * adds one per appended character up to 8, and a deletion takes one away, so 0 means the field
     * is empty.
     */
    private int cursorPosition = 0;
    /**
     * Row highlighted in the table, and the row that receives the typed name when it is committed.
     */
    private int selectedRow = 0;
    private int rowSpacing = 0;
    private int charTimer = 0;
    private int profileCount = 0;
    private int fieldHeight = 0;
    public int headerY = 0;
    private int headerX = 0;
    private int textColor = 0;
    public int listY = 0;
    private int listX = 0;
    private int columnWidth = 0;
    private int secondHeaderY = 0;
    private int secondListY = 0;
    private int secondListX = 0;
    /**
     * 2 shows the table, 0 and 1 show name entry (keys move between the two fields only in 1); any
     * other value makes paint, handleKey and handlePointer do nothing.
     */
    public int state = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int textPadding = 0;
    private int viewX = 0;
    private int viewY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Index passed to panel.screenTitle for the table screen's message; postScore changes it from
     * 10 to 2.
     */
    private int softKeyLabel = 0;
    /**
     * The same [profile][row] pair indexes one entry across all seven per-profile arrays, so any
     * shift must move every array together, and loadScores and saveScores read and write them in
     * the same order.
     */
    private int[][] scoreRanks = null;
    /**
     * Rank number drawn beside a row, or -1 to draw none; paint also uses a -1 or a jump in the
     * next row's label to place its "..." row.
     */
    private int[][] rankLabels = null;
    /**
     * True for rows filled by postScore; the constructor starts every row false, so the default
     * rows count as free.
     */
    private boolean[][] occupied = null;
    private boolean[][] provisional = null;
    private String[][] names = null;
    private String[][] details = null;
    private int[][] scores = null;
    /**
     * Last committed name, used as the starting text of the next entry; it is one value shared by
     * both profiles and is written into each profile's record.
     */
    private String lastName = "";
    private boolean leftPressed = false;
    private boolean rightPressed = false;
/**
 * Characters that left and right step through on the name-entry screen; charIndex selects one, and
 * key 5 or fire adds it.
 */
private String[] charTable = {
"A", "B", "C", "D", "E", "F", "G", "H", "I",
 "J", "K", "L", "M", "N","O", "P", "Q", "R", "S",
  "T", "U", "V", "X", "Y", "W", "Z", " ", "0",
   "1", "2", "3", "4", "5", "6", "7", "8", "9" };
  private int charIndex;
 /**
  * Record ID of each profile's table inside its store, -1 until loadScores reads it or saveScores
  * adds it.
  */
 private int[] recordIds = null;

    private int countOccupied() {
        int count = 0;
        for (int i = 8; i >= 0; i--) {
            if (occupied[currentProfileIndex][i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * A score qualifies if it is positive and either beats row 8 or fewer than three rows are
     * occupied. Example with profile 0's defaults (row 8 holds 110): 120 qualifies, 50 qualifies
     * only while fewer than three rows are occupied, and 0 never does.
     */
    public final boolean isHighScore(int score) {
        if (scores[currentProfileIndex][8] >= score && countOccupied() >= 3 || score <= 0) {
            return false;
        }
        return true;
    }

    public ScorePosting(Display display, Screen panel, Font font, int leftSoftKey, int rightSoftKey, int mode, int viewX,
            int viewY, int viewWidth, int viewHeight) {
        Log.write("ScorePosting - in");
        this.panel = panel;
        this.font = font;
        this.state = 2;
        this.profileCount = 2;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.softKeyLabel = 10;
        this.selectedChar = "";
        // Integer division comes first: a view 240 wide gives (240/50)*5 = 4*5 = 20.
        this.textPadding = (viewWidth / 50) * 5;
        this.recordIds = new int[2];
        this.scoreRanks = new int[2][9];
        this.rankLabels = new int[2][9];
        this.occupied = new boolean[2][9];
        this.provisional = new boolean[2][9];
        this.names = new String[2][9];
        this.details = new String[2][9];
        this.scores = new int[2][9];
        // Fills both tables with default rows, so a profile whose store cannot be read still has a
        // full table. Row r gets score (9-r)*10 + (profile+1)*100, which is 190 down to 110 for
        // profile 0 and 290 down to 210 for profile 1.
        for (int profile = 0; profile < 2; ++profile) {
            this.recordIds[profile] = -1;
            for (int row = 0; row < 9; ++row) {
                this.scoreRanks[profile][row] = -1;
                this.rankLabels[profile][row] = row + 1;
                this.names[profile][row] = "INLOGIC";
                this.details[profile][row] = "";
                this.scores[profile][row] = (9 - row) * 10 + ((profile + 1) * 100);
                this.occupied[profile][row] = false;
                this.provisional[profile][row] = true;
            }
        }
        // loadScores acts on currentProfileIndex, which is still 0 here. The loop then loads
        // profile 1, and the index is reset to 0 so the table opens on the first profile. Since
        // lastName is a single field, the value left by the last load is kept.
        this.loadScores();

        for (int profile = 1; profile < 2; ++profile) {
            this.currentProfileIndex = profile;
            this.loadScores();
        }
        this.currentProfileIndex = 0;
        this.screenWidth = Display2.width;
        this.screenHeight = Display2.height;
        this.fieldHeight = font.getHeight() + 6;
        this.rowSpacing = font.getHeight() + 6;
        this.listX = 10;
        this.headerX = this.listX;
        // setHeaderY and setSecondHeaderY keep each field's box one font height below its label.
        // Example with a 12-pixel font: headerY 0, listY 12, secondHeaderY 12+6+12+3 = 33,
        // secondListY 45.
        this.setHeaderY(0);
        this.secondListX = 10;
        this.setSecondHeaderY(this.listY + 6 + font.getHeight() + 3);
        // spread the fields out when the screen is tall enough
        if ((this.secondListY + 6 + font.getHeight()) < this.screenHeight - this.rowSpacing) {
            // Continuing the 12-pixel example with rowSpacing 18: if 45+6+12 = 63 is below
            // screenHeight-18, headerY becomes 18, listY 30, secondHeaderY 33+36 = 69 and
            // secondListY 81.
            int spacing = this.rowSpacing;
            this.setHeaderY(spacing);
            this.setSecondHeaderY(this.secondHeaderY + (spacing << 1));
        }
        this.textColor = 77105;
        // Leaves a 10-pixel margin on each side, matching listX.
        this.columnWidth = this.screenWidth - 20;
        TouchRegions.init(viewWidth, font);
        Log.write("ScorePosting - out");
    }

    /**
     * Does nothing unless isHighScore accepts the score. The entry goes in at the first row whose
     * score is lower. When fewer than three rows are occupied, a free row is removed first and row
     * 8 zeroed, so the table keeps nine rows and any positive score finds a place. The name starts
     * as lastName, and the screen switches to name entry on the new row.
     */
    public final void postScore(int score) {
        if (this.isHighScore(score)) {
            this.state = 0;
            String name = this.lastName;
            String detail = "";
            int index = this.findInsertIndex(score);
            if (this.countOccupied() < 3) {
                // drop the first free slot so a new entry can be inserted
                int free;
                // Searches up from row 8 for the lowest unoccupied row; one exists because fewer
                // than three of the nine rows are occupied.
                for (free = 8; this.occupied[this.currentProfileIndex][free]; --free) {
                }
                // Rows below the free one move up by one; their labels become -1 until the
                // relabelling loop below rewrites every label.
                for (int i = free; i < 8; ++i) {
                    this.scoreRanks[this.currentProfileIndex][i] = this.scoreRanks[this.currentProfileIndex][i + 1];
                    this.rankLabels[this.currentProfileIndex][i] = -1;
                    this.names[this.currentProfileIndex][i] = this.names[this.currentProfileIndex][i + 1];
                    this.details[this.currentProfileIndex][i] = this.details[this.currentProfileIndex][i + 1];
                    this.scores[this.currentProfileIndex][i] = this.scores[this.currentProfileIndex][i + 1];
                    this.occupied[this.currentProfileIndex][i] = this.occupied[this.currentProfileIndex][i + 1];
                    this.provisional[this.currentProfileIndex][i] = this.provisional[this.currentProfileIndex][i + 1];
                }
                // A zero in the last row lets findInsertIndex find a row for any positive score.
                // Example: all rows free with profile 0's defaults and a score of 50: the free row
                // is 8, nothing shifts, row 8 becomes 0, and the score is inserted at index 8.
                this.scores[this.currentProfileIndex][8] = 0;
                index = this.findInsertIndex(score);
            }
            // Rows index..7 move down one, so the old row 8 falls off the table.
            if (index != -1) {
                for (int i = 7; i >= index; --i) {
                    this.scoreRanks[this.currentProfileIndex][i + 1] = this.scoreRanks[this.currentProfileIndex][i];
                    this.rankLabels[this.currentProfileIndex][i + 1] = this.rankLabels[this.currentProfileIndex][i];
                    this.names[this.currentProfileIndex][i + 1] = this.names[this.currentProfileIndex][i];
                    this.details[this.currentProfileIndex][i + 1] = this.details[this.currentProfileIndex][i];
                    this.scores[this.currentProfileIndex][i + 1] = this.scores[this.currentProfileIndex][i];
                    this.occupied[this.currentProfileIndex][i + 1] = this.occupied[this.currentProfileIndex][i];
                    this.provisional[this.currentProfileIndex][i + 1] = this.provisional[this.currentProfileIndex][i];
                }
                this.scoreRanks[this.currentProfileIndex][index] = -1;
                this.rankLabels[this.currentProfileIndex][index] = index + 1;
                this.names[this.currentProfileIndex][index] = name;
                this.details[this.currentProfileIndex][index] = detail;
                this.scores[this.currentProfileIndex][index] = score;
                this.occupied[this.currentProfileIndex][index] = true;
                this.provisional[this.currentProfileIndex][index] = false;
                // The new row becomes selected, so committing the name in handleKey writes it
                // here.
                this.selectedRow = index;
                // hide the rank of trailing occupied rows until a free slot is seen
                for (int i = 8, gapSeen = 0; i >= 0; --i) {
                    // Only the bottom three rows can lose their number. Example: rows 7 and 8
                    // occupied and row 6 free gives -1 for rows 8 and 7, while rows 0 to 6 show 1
                    // to 7.
                    if (i >= 6 && gapSeen == 0 && this.occupied[this.currentProfileIndex][i]) {
                        this.rankLabels[this.currentProfileIndex][i] = -1;
                    } else {
                        this.rankLabels[this.currentProfileIndex][i] = i + 1;
                    }
                    if (!this.occupied[this.currentProfileIndex][i]) {
                        gapSeen = 1;
                    }
                }
            }
            // startEdit copies the row's texts into the edit buffers, so the typed name reaches
            // the row only when the left soft key commits it.
            this.startEdit(this.names[this.currentProfileIndex][this.selectedRow],
                    this.details[this.currentProfileIndex][this.selectedRow], 0);
            this.softKeyLabel = 2;
        }
    }

    /**
     * Draws the name-entry screen for states 0 and 1 or the table for state 2, and nothing for
     * other states. The popup background is drawn in each of these states, but the content only
     * once panel.isIdle() reports true.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
            case 1: {
                if (this.cursorBlink > -2) {
                    --this.cursorBlink;
                } else {
                    this.cursorBlink = 2;
                }
                this.panel.drawPopupScreen(graphics);
                if (this.panel.isIdle()) {
                    graphics.setFont(this.font);
                    // The cursor is drawn after the whole text rather than at cursorPosition; the
                    // two agree because the cursor always stays at the end.
                    int showCursor = this.currentEditField == 0 ? 1 : 0;
                    graphics.setColor(this.textColor);
                    graphics.drawString(this.panel.screenTitle(0), this.headerX + 3, this.headerY, Graphics.TOP | Graphics.LEFT);
                    this.panel.drawPanel(graphics, this.listX, this.listY, this.columnWidth, this.fieldHeight);
                    graphics.drawString(this.entryText.toString(), this.listX + 3, this.listY + 3, Graphics.TOP | Graphics.LEFT);
                    if (showCursor != 0 && this.cursorBlink > 0) {
                        graphics.fillRect(this.listX + 3 + this.font.stringWidth(this.entryText.toString()),
                                this.listY + 3, 2, this.font.getHeight());
                    }
                    TouchRegions.setPressed(this.leftPressed, this.rightPressed);
                    TouchRegions.setOffset(Display2.height >> 1);
                    TouchRegions.paint(graphics);
                }

                // Message index 10 when the field is empty and 3 otherwise, matching handleKey,
                // where the right soft key leaves an empty field but deletes from a non-empty one.
                String leftLabel = this.panel.screenTitle(this.cursorPosition == 0 ? 10 : 3);
                this.panel.drawMessageIfAny(graphics, leftLabel);
                this.drawText(graphics, this.panel.screenTitle(2));
                return;
            }

            case 2:
                this.panel.drawPopupScreen(graphics);
                if (this.panel.isIdle()) {
                    int rowWidth = this.viewWidth;
                    int rowHeight = 6 + this.font.getHeight();
                    // Leaves room for a rank of up to three digits, right-aligned at nameX-3, with
                    // names starting at nameX.
                    int nameX = 3 + this.font.stringWidth("999") + 3;
                    int offsetY = 0;
                    // scroll so the selected row stays visible
                    if (rowHeight * (this.selectedRow + 1) > this.viewHeight) {
                        // Negative offset that lines the selected row's bottom up with the view's
                        // bottom. Example: rowHeight 20, viewHeight 100 and selectedRow 6 give 140
                        // > 100, so offsetY = -40 and rows are drawn 40 pixels higher.
                        offsetY = 0 + (this.viewHeight - rowHeight * (this.selectedRow + 1));
                    }
                    graphics.translate(this.viewX, this.viewY + offsetY);
                    graphics.setFont(this.font);
                    // After the translation the view starts at y = -offsetY, so the clip is
                    // shifted by the same amount to cover exactly the view rectangle.
                    graphics.setClip(0, -offsetY, this.viewWidth, this.viewHeight);
                    int gapDrawn = 0;
                    for (int row = 0; row < 9; ++row) {
                        int rowY = rowHeight * row;
                        // At most one row becomes a "..." separator. It is the first row before
                        // the last whose next row has no number, or a number more than one above
                        // its own, and its own entry is not drawn. Example: labels 1 to 7 followed
                        // by -1, -1 turn row 6 into "...".
                        if (gapDrawn == 0 && row < 8 && (this.rankLabels[this.currentProfileIndex][row + 1] == -1
                                || this.rankLabels[this.currentProfileIndex][row + 1] > this.rankLabels[this.currentProfileIndex][row] + 1)) {
                            this.panel.drawButton(graphics, 0, rowY, rowWidth, rowHeight, false, row == this.selectedRow);
                            graphics.drawString("...", nameX, rowY + 3, Graphics.TOP | Graphics.LEFT);
                            gapDrawn = 1;
                        } else {
                            this.panel.drawButton(graphics, 0, rowHeight * row, rowWidth, rowHeight,
                                    this.occupied[this.currentProfileIndex][row], row == this.selectedRow);
                            if (this.rankLabels[this.currentProfileIndex][row] != -1) {
                                graphics.drawString(String.valueOf(this.rankLabels[this.currentProfileIndex][row]),
                                        nameX - 3, rowY + 3, Graphics.TOP | Graphics.RIGHT);
                            }
                            graphics.drawString(this.names[this.currentProfileIndex][row], nameX, rowY + 3, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(String.valueOf(this.scores[this.currentProfileIndex][row]),
                                    this.viewWidth - 3 - 3, rowY + 3, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    // Undoes the translation so the message below is drawn in screen coordinates.
                    graphics.translate(-this.viewX, -this.viewY - offsetY);
                }
                // The clip is reset outside the isIdle check, so the full screen is restored
                // whether or not the table was drawn.
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawText(graphics, this.panel.screenTitle(this.softKeyLabel));
                break;
            default:
                break;
        }
    }

    private void drawText(Graphics graphics, String text) {
        this.panel.drawMessage(graphics, text);
    }

    private void setHeaderY(int y) {
        this.headerY = y;
        this.listY = this.headerY + this.font.getHeight();
    }

    public final void setSecondHeaderY(int y) {
        this.secondHeaderY = y;
        this.secondListY = this.secondHeaderY + this.font.getHeight();
    }

    /**
     * Soft keys skip getGameAction, leaving action at 9999 so no direction matches. Each direction
     * is also accepted from its number key 2, 8, 4 or 6 (codes 50, 56, 52, 54).
     */
    protected final void handleKey(int keyCode) {
        boolean leftSoft = GameMain.isLeftSoftKey(keyCode);
        boolean rightSoft = GameMain.isRightSoftKey(keyCode);
        int action = 9999;
        if (!leftSoft && !rightSoft) {
            action = GameHost.game.getGameAction(keyCode);
        }
        boolean up = action == 1 | keyCode == 50;
        boolean down = action == 6 | keyCode == 56;
        boolean left = action == 2 | keyCode == 52;
        boolean right = action == 5 | keyCode == 54;
        switch (this.state) {
            case 0:
            case 1: {
                System.out.println("a tu sme");
                System.out.println("a tu sme 2");
                boolean charSelected;
                // Key 5 (code 53) or the fire action (8) picks the current character; left and
                // right actions move charIndex and stop at the ends of charTable.
                if (keyCode == 53) {
                    this.selectedChar = this.charTable[this.charIndex];
                    charSelected = true;
                } else if (!GameMain.isLeftSoftKey(keyCode) && !GameMain.isRightSoftKey(keyCode)) {
                    switch (GameHost.game.getGameAction(keyCode)) {
                        case 2:
                            if (this.charIndex > 0) {
                                --this.charIndex;
                            }
                            charSelected = false;
                            break;
                        case 5:
                            if (this.charIndex < this.charTable.length - 1) {
                                ++this.charIndex;
                            }
                            charSelected = false;
                            break;
                        case 8:
                            this.selectedChar = this.charTable[this.charIndex];
                            charSelected = true;
                            break;
                        default:
                            charSelected = false;
                            break;
                    }
                } else {
                    charSelected = false;
                }
                System.out.println("a tu sme 3");
                System.out.println("setCh: " + charSelected);
                if (charSelected) {
                    this.appendChar(this.currentEditField, true);
                } else {
                    System.out.println("a tu sme 4");
                    // With an empty field the right soft key returns to the table without copying
                    // entryText into the row or saving. With text it deletes the last character,
                    // since cursorPosition is at the end.
                    if (this.cursorPosition == 0 && rightSoft) {
                        this.state = 2;
                    } else if (this.cursorPosition == 0 && left || rightSoft) {
                        switch (this.currentEditField) {
                            case 0:
                                if (this.cursorPosition > 0) {
                                    --this.cursorPosition;
                                    this.entryText.deleteCharAt(this.cursorPosition);
                                }
                                break;
                            case 1:
                                if (this.cursorPosition > 0) {
                                    --this.cursorPosition;
                                    this.detailText.deleteCharAt(this.cursorPosition);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (down) {
                        if (this.state == 1 && this.currentEditField == 0) {
                            this.startEdit(this.entryText.toString(), this.detailText.toString(), 1);
                        }
                    } else if (up) {
                        if (this.state == 1 && this.currentEditField == 1) {
                            this.startEdit(this.entryText.toString(), this.detailText.toString(), 0);
                        }
                    } else if (leftSoft) {
                        System.out.println("a tu sme 5");
                        // The typed name goes into the selected row and becomes lastName, then the
                        // current profile's table is saved and the table view shown; state is -1
                        // during the save.
                        this.state = -1;
                        this.names[this.currentProfileIndex][this.selectedRow] = this.entryText.toString();
                        this.lastName = this.names[this.currentProfileIndex][this.selectedRow];
                        this.saveScores();
                        this.state = 2;
                    }
                }
                return;
            }
            case 2:
                // On the table, up and down move selectedRow within 0..8, and left and right
                // switch profile within 0..profileCount-1 while keeping selectedRow.
                if (leftSoft) {
                    this.panel.startExitAnimation();
                    return;
                }
                if (down) {
                    if (this.selectedRow < 8) {
                        ++this.selectedRow;
                        return;
                    }
                    break;
                }
                if (up) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                        return;
                    }
                    break;
                }
                if (left) {
                    if (this.currentProfileIndex > 0) {
                        --this.currentProfileIndex;
                        return;
                    }
                    break;
                }
                if (right && this.currentProfileIndex < this.profileCount - 1) {
                    ++this.currentProfileIndex;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces both edit buffers with new ones holding the given texts and puts the cursor at the
     * end of the chosen field, so later appends and deletions act on its last character.
     */
    private void startEdit(String name, String detail, int fieldIndex) {
        this.entryText = new StringBuffer(name);
        this.detailText = new StringBuffer(detail);
        this.currentEditField = fieldIndex;
        this.charTimer = 0;
        if (this.currentEditField == 0) {
            this.cursorPosition = this.entryText.length();
            return;
        }
        this.cursorPosition = this.detailText.length();
    }

    /**
     * Adds the first character of selectedChar to the chosen field while keeping it to 8
     * characters. Example: with "ABCDEFGH" and "Z", cursorPosition stays 8 and the text becomes
     * "ABCDEFGZ".
     */
    private void appendChar(int fieldIndex, boolean appendMode) {
        // at the length limit the last character is replaced instead
        if (this.cursorPosition < 8) {
            ++this.cursorPosition;
            this.charTimer = 0;
        } else {
            appendMode = false;
        }
        switch (fieldIndex) {
            case 0:
                if (appendMode) {
                    this.entryText.append(this.selectedChar.charAt(0));
                    return;
                }
                this.entryText.setCharAt(this.cursorPosition - 1, this.selectedChar.charAt(0));
                return;
            case 1:
                if (appendMode) {
                    this.detailText.append(this.selectedChar.charAt(0));
                    return;
                }
                this.detailText.setCharAt(this.cursorPosition - 1, this.selectedChar.charAt(0));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first row whose score is strictly lower than newScore, or -1 if there is none,
     * so equal scores stay above the new one. Example with profile 0's defaults: 150 does not beat
     * row 4's 150 but beats row 5's 140, so the result is 5.
     */
    private int findInsertIndex(int newScore) {
         for (int index = 0; index < 9; ++index) {
            if (newScore > this.scores[this.currentProfileIndex][index]) return index;
         }
        return -1 ;
    }

    /**
     * Reads the current profile's table from the store named "HS" plus its index, taking the first
     * record the enumeration yields. The layout, seven fields per row for nine rows and then
     * lastName, must match saveScores exactly. Any failure, such as a missing store or record,
     * writes the table held in memory instead.
     */
    private void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("HS" + this.currentProfileIndex, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Keeping this ID makes later saves overwrite this record rather than add another.
            this.recordIds[this.currentProfileIndex] = enumeration.nextRecordId();
            byte[] record = store.getRecord(this.recordIds[this.currentProfileIndex]);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            for (int row = 0; row < 9; ++row) {
                this.scoreRanks[this.currentProfileIndex][row] = stream.readInt();
                this.rankLabels[this.currentProfileIndex][row] = stream.readInt();
                this.names[this.currentProfileIndex][row] = stream.readUTF();
                this.details[this.currentProfileIndex][row] = stream.readUTF();
                this.scores[this.currentProfileIndex][row] = stream.readInt();
                this.occupied[this.currentProfileIndex][row] = stream.readBoolean();
                this.provisional[this.currentProfileIndex][row] = stream.readBoolean();
            }
            this.lastName = stream.readUTF();
            store.closeRecordStore();
        } catch (Exception e) {
            // no stored table yet: write the defaults
            this.saveScores();
        } finally {
            // The store may already be closed or never opened; the resulting exception is ignored.
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Writes the current profile's nine rows and lastName as one record, creating the store if
     * needed. The first save adds the record and keeps its ID, later saves replace it, and
     * failures are ignored.
     */
    private void saveScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("HS" + this.currentProfileIndex, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int row = 0; row < 9; ++row) {
                stream.writeInt(this.scoreRanks[this.currentProfileIndex][row]);
                stream.writeInt(this.rankLabels[this.currentProfileIndex][row]);
                stream.writeUTF(this.names[this.currentProfileIndex][row]);
                stream.writeUTF(this.details[this.currentProfileIndex][row]);
                stream.writeInt(this.scores[this.currentProfileIndex][row]);
                stream.writeBoolean(this.occupied[this.currentProfileIndex][row]);
                stream.writeBoolean(this.provisional[this.currentProfileIndex][row]);
            }
            stream.writeUTF(this.lastName);
            if (this.recordIds[this.currentProfileIndex] == -1) {
                this.recordIds[this.currentProfileIndex] = store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
                store.setRecord(this.recordIds[this.currentProfileIndex], bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * On the name-entry screens a touch is tested against the soft-key regions, then the character
     * keys, then the field boxes, and a soft-key or character hit ends there. Any other touch in
     * those states, and every touch on the table, is then turned into a number-key press by screen
     * area.
     */
    protected final void handlePointer(int x, int y) {
        switch (this.state) {
            case 0:
            case 1:
                // The pressed flags only reach TouchRegions in paint; each touch clears them
                // before testing again.
                this.leftPressed = false;
                this.rightPressed = false;
                TouchRegions.clearPressed();

                if (TouchRegions.isLeftHit(x, y)) {
                    this.leftPressed = true;
                    return;
                }

                if (TouchRegions.isRightHit(x, y)) {
                    this.rightPressed = true;
                    return;
                }

                if (TouchRegions.isCharHit(x, y)) {
                    this.selectedChar = TouchRegions.getChar();
                    this.charTimer = 0;
                    this.appendChar(this.currentEditField, true);
                    return;
                }

                if (x >= this.listX && x < this.listX + this.columnWidth) {
                    if (y >= this.listY && y < this.listY + this.fieldHeight) {
                        this.startEdit(this.entryText.toString(), this.detailText.toString(), 0);
                    }

                    if (y >= this.secondListY && y < this.secondListY + this.fieldHeight) {
                        this.startEdit(this.entryText.toString(), this.detailText.toString(), 1);
                    }
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        // map screen areas to the equivalent keys
        int third = Display2.height / 3;
        // The top third acts as key 2, the bottom third above the soft-key row as key 8, and the
        // left and right thirds of the middle band as keys 4 and 6. Example with a screen 320
        // high: third is 106, so y < 106 is up and y from 214 to just above 320 minus the row
        // height is down.
        int softKeyHeight = GameHost.game.rowHeight;
        if (y < third) {
            this.handleKey(50);
        }
        if (y >= Display2.height - third && y < Display2.height - softKeyHeight) {
            this.handleKey(56);
        }

        if (y >= third && y < third * 2) {
            int columnThird = Display2.width / 3;
            if (x < columnThird) {
                this.handleKey(52);
            }

            if (x >= columnThird * 2) {
                this.handleKey(54);
            }
        }
    }

    protected static void resetTouch() {
        TouchRegions.reset();
    }
}
