/*
 * Keeps the player's stored figures, the story's map and levels, and the bubble board that both
 * modes play on. The constructor reads the STATS and STORY record stores, and init lays out the
 * map from them. A game needs startLevel first, because it allocates cells; then resetLevelState
 * (story) or loadLevelState (arcade) fills the board. tick runs each 30 ms step: it turns the aim,
 * fires, and moves the shot, and stick and resolve place it, pop and drop bubbles, and end the
 * game through lose or win. Both lose and win write STORY and set endState, and tick then waits
 * for the trophies to be shown before calling changeState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// the stored figures, the story's map and levels, and the board of both modes
final class Profile {
    /**
     * Board size in cells; rows whose offset is 1 hold only COLS - 1 bubbles.
     */
    static final int COLS = 12;
    static final int ROWS = 16;
    /**
     * Five worlds of ten levels; cursorRow picks the world and cursorCol the level in it.
     */
    static final int LEVELS = 50;

    GameState gameState = new GameState();
    /**
     * Either flag makes tick write the arcade record on its next step; both are cleared before
     * saving.
     */
    boolean dirty;
    boolean pendingSave;
    /**
     * Set false by startLevel, so an arcade caller must set it after startLevel.
     */
    boolean arcadeMode;
    boolean storyDone;

    // arcade stats, record store "STATS"
    int totalBubbles;
    long totalTime;
    int gamesPlayed;
    int totalScore;
    int lastBubbles;
    int lastTime;

    // the story, record store "STORY"; a level not won has the medal -1
    int[] levelStarts = new int[LEVELS];
    int[] levelTargets = new int[LEVELS];
    int[] levelBubbles = new int[LEVELS];
    int[] levelTimes = new int[LEVELS];
    /**
     * Medal 0 is the best, 2 the worst; win only ever lowers a stored medal.
     */
    int[] levelMedals = new int[LEVELS];
    int[] levelBonus = new int[LEVELS];
    /**
     * One byte per trophy, 0 while not won; written as a raw block in STORY.
     */
    byte[] achievements = new byte[12];
    int popped;
    int freed;

    // the map and the level grid
    int cursorRow;
    int cursorCol;
    int currentLevel;
    /**
     * 0 for an open level, 1 for a locked one; rebuilt by refreshLocks from the medals.
     */
    int[] locked = new int[LEVELS];
    /**
     * Five points per world: the world's button at index w * 5, then four dots on the path to the
     * next world.
     */
    int[] buttonX = new int[25];
    int[] buttonY = new int[25];

    // the board: 0 empty, else the colour 1-6, plus 8 for a fish
    int[][] cells;
    /**
     * Flips in pushRow so that bubbles keep their half-cell shift when their row index moves down
     * by one.
     */
    int parity;
    /**
     * Pixel y of the top of row 0; in a story level it moves down one row height after six misses
     * in a row.
     */
    int boardTop;
    int colors;
    /**
     * Launch angle in degrees, 90 straight up; tick keeps it between 15 and 165 in steps of 3.
     */
    int aim = 90;
    int loaded;
    int next;
    boolean shooting;
    /**
     * Shot position in 1/256 pixel units; >> 8 gives the pixel.
     */
    int shotX;
    int shotY;
    int speedX;
    int speedY;
    /**
     * Fish still on the board; a fish level is won when it reaches 0.
     */
    int fishLeft;
    private int levelStartScore;
    /**
     * Set by resetProgress(true); resetLevelState turns it into firstTry = false for the next
     * board, then clears it.
     */
    private boolean retried;
    private boolean firstTry;
    // the state to go to once the trophies won are shown; 0 while playing
    int endState;

    /**
     * Index 0 is unused because 0 is an empty cell; colours 1 to 6 map to indices 1 to 6.
     */
    private static final int[] palette = {0, 0xE02020, 0x20A020, 0x2050E0, 0xE0C020, 0xA030C0, 0x20C0C0};
    private static final Random random = new Random();

    /**
     * Every level starts as not won; a STORY record that reads in full replaces these values.
     */
    Profile() {
        for (int i = 0; i < LEVELS; i++) {
            levelMedals[i] = -1;
        }
        try {
            DataInputStream stream = readRecord("STATS");
            totalBubbles = stream.readInt();
            totalTime = stream.readLong();
            gamesPlayed = stream.readInt();
            totalScore = stream.readInt();
        } catch (Exception e) {
            // A missing or short STATS record starts the stats from zero.
            clearStats();
        }
        try {
            DataInputStream stream = readRecord("STORY");
            for (int i = 0; i < LEVELS; i++) {
                levelStarts[i] = stream.readInt();
                levelTargets[i] = stream.readInt();
                levelBubbles[i] = stream.readInt();
                levelTimes[i] = stream.readInt();
                levelMedals[i] = stream.readInt();
                levelBonus[i] = stream.readInt();
            }
            storyDone = stream.readBoolean();
            stream.readFully(achievements);
            popped = stream.readInt();
            freed = stream.readInt();
        } catch (Exception e) {
            // Without a stored story the levels stay not won; the fields must be read in the same
            // order saveStory writes them.
            Log.write("no stored story");
        }
    }

    // lays the map out and puts the cursor on the first level not won
    final void init() {
        // Reference positions on a 240 by 320 layout, scaled to the screen by mapRange.
        int[] worldX = {20, 150, 30, 160, 80};
        int[] worldY = {250, 200, 150, 100, 50};
        for (int w = 0; w < 5; w++) {
            // The last world has no next world, so its four dots sit on its own button.
            int next = w < 4 ? w + 1 : w;
            for (int i = 0; i < 5; i++) {
                // Example for world 0, dot 2: 20 + (150 - 20) * 2 / 5 = 72, then scaled by width /
                // 240.
                buttonX[w * 5 + i] = Display2.mapRange(worldX[w] + (worldX[next] - worldX[w]) * i / 5, 240, Display2.width);
                buttonY[w * 5 + i] = Display2.mapRange(worldY[w] + (worldY[next] - worldY[w]) * i / 5, 320, Display2.height);
            }
        }
        int level = 0;
        // Stops at the last level, so when all 50 are won the cursor rests on level 49, row 4,
        // column 9.
        while (level < LEVELS - 1 && levelMedals[level] >= 0) {
            level++;
        }
        cursorRow = level / 10;
        cursorCol = level % 10;
        refreshLocks();
    }

    /**
     * Goal kind from the last digit: 3 and 7 are timed (1), 5 and 9 are fish levels (2), any other
     * digit clears the top row (0); level 13 gives 1, 15 gives 2, 12 gives 0.
     */
    static int getLevelType(int level) {
        int kind = level % 10;
        return kind == 3 || kind == 7 ? 1 : kind == 5 || kind == 9 ? 2 : 0;
    }

    static int getBonus(int trophy) {
        return (trophy + 1) * 100;
    }

    /**
     * Writes minutes and zero-padded seconds into the shared timeText; 65000 ms gives "1:05".
     */
    static void formatTime(long ms) {
        long seconds = ms / 1000L;
        GameMain.timeText.setLength(0);
        GameMain.timeText.append(seconds / 60L);
        GameMain.timeText.append(seconds % 60L < 10L ? ":0" : ":");
        GameMain.timeText.append(seconds % 60L);
    }

    /**
     * Three rows at first and one more every eight levels; level 20 has 5 rows.
     */
    private static int levelRows(int level) {
        return 3 + level / 8;
    }

    /**
     * Level 20: 8 + 5 * 3 = 23 shots.
     */
    static int parShots(int level) {
        return 8 + levelRows(level) * 3;
    }

    /**
     * Level 20: (20 + 5 * 8) * 1000 = 60000 ms.
     */
    static int parTime(int level) {
        return (20 + levelRows(level) * 8) * 1000;
    }

    /**
     * A level opens when the one before it is won; level 0 is always open.
     */
    final boolean isOpen(int level) {
        return level == 0 || levelMedals[level - 1] >= 0;
    }

    final boolean isWorldOpen() {
        return isOpen(cursorRow * 10);
    }

    final void refreshLocks() {
        for (int i = 0; i < LEVELS; i++) {
            locked[i] = isOpen(i) ? 0 : 1;
        }
        currentLevel = cursorRow * 10 + cursorCol;
    }

    final int getCompleted() {
        int count = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (levelMedals[i] >= 0) {
                count++;
            }
        }
        return count;
    }

    final int getPercent() {
        return getCompleted() * 100 / LEVELS;
    }

    final int getMedals(int medal) {
        int count = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (levelMedals[i] == medal) {
                count++;
            }
        }
        return count;
    }

    // the sum of the values of the levels won
    private int sumWon(int[] values) {
        int sum = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (levelMedals[i] >= 0) {
                sum += values[i];
            }
        }
        return sum;
    }

    /**
     * Sum over the won levels of the points each one added over the score it started with.
     */
    final int getScore() {
        return sumWon(levelTargets) - sumWon(levelStarts);
    }

    final int getTotalBubbles() {
        return sumWon(levelBubbles);
    }

    final int getTotalTime() {
        return sumWon(levelTimes);
    }

    /**
     * Same 150 that win adds when the level was finished under par time.
     */
    final int getTimeBonus(int level) {
        return levelMedals[level] >= 0 && levelTimes[level] < parTime(level) ? 150 : 0;
    }

    final boolean hasTrophy(int trophy) {
        return achievements[trophy] > 0;
    }

    final void clearStats() {
        totalBubbles = 0;
        totalTime = 0L;
        gamesPlayed = 0;
        totalScore = 0;
    }

    /**
     * Saves the cleared story, then init moves the cursor back to level 0 and relocks every level
     * after it.
     */
    final void resetLevels() {
        for (int i = 0; i < LEVELS; i++) {
            levelMedals[i] = -1;
            levelStarts[i] = 0;
            levelTargets[i] = 0;
            levelBubbles[i] = 0;
            levelTimes[i] = 0;
            levelBonus[i] = 0;
        }
        storyDone = false;
        saveStory();
        init();
    }

    final void releaseResources() {
        cells = null;
    }

    // the flag and its saved game are one: dropping the flag drops the game
    final void storeFlag(String name, boolean value) {
        Settings.store(name, value);
    }

    // drops the saved arcade game
    final void dropArcadeGame() {
        // The flag is cleared before the store is deleted, so loadLevelState never sees the flag
        // without trying the read.
        storeFlag("ARCADE", false);
        deleteStore("ARCADE");
    }

    /**
     * A store that does not exist throws, which is only logged.
     */
    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            Log.write("deleteStore " + name + ": " + e.toString());
        }
    }

    static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static DataInputStream readRecord(String name) throws Exception {
        // Opens without creating, so a missing store throws to the caller; record 1 is the only
        // one used.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // getRecord returns the bytes before the finally block closes the store.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            close(store);
        }
    }

    /**
     * An empty store gets its first record, which is record 1; otherwise record 1 is overwritten,
     * so each store holds one record.
     */
    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            close(store);
        }
    }

    final void saveStats() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // STATS layout: int, long, int, int; the constructor reads it in the same order.
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(totalBubbles);
            stream.writeLong(totalTime);
            stream.writeInt(gamesPlayed);
            stream.writeInt(totalScore);
            writeRecord("STATS", bytes.toByteArray());
        } catch (Exception e) {
            Log.write("saveStats: " + e.toString());
        }
    }

    final void saveStory() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // STORY layout: six ints per level for all 50 levels, the finished flag, the 12 trophy
            // bytes, then popped and freed.
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int i = 0; i < LEVELS; i++) {
                stream.writeInt(levelStarts[i]);
                stream.writeInt(levelTargets[i]);
                stream.writeInt(levelBubbles[i]);
                stream.writeInt(levelTimes[i]);
                stream.writeInt(levelMedals[i]);
                stream.writeInt(levelBonus[i]);
            }
            stream.writeBoolean(storyDone);
            stream.write(achievements);
            stream.writeInt(popped);
            stream.writeInt(freed);
            writeRecord("STORY", bytes.toByteArray());
        } catch (Exception e) {
            Log.write("saveStory: " + e.toString());
        }
    }

    // a fresh game of the cursor's level
    final void startLevel() {
        arcadeMode = false;
        currentLevel = cursorRow * 10 + cursorCol;
        // A fresh board; resetLevelState and loadLevelState fill it and must come after this.
        cells = new int[ROWS][COLS];
        parity = 0;
        boardTop = 16;
        aim = 90;
        shooting = false;
        endState = 0;
        dirty = false;
        pendingSave = false;
        // presses counted by the menus' touches are not shots
        GameMain.keyState = 0;
        GameHost.game.clearFloatingTexts();
        GameHost.game.trophyCountdown = 0;
    }

    // the story level's board, made from its number
    final void resetLevelState() {
        // Seeded by the level number, so the same level always gets the same board.
        Random level = new Random(currentLevel * 7919L + 11L);
        // Three colours at level 0 up to six at level 42 and later, within the palette's six.
        colors = 3 + currentLevel / 14;
        int rows = levelRows(currentLevel);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < COLS - offset(r); c++) {
                cells[r][c] = 1 + level.nextInt(colors);
            }
        }
        fishLeft = 0;
        if (getLevelType(currentLevel) == 2) {
            // Tries 3 + level / 10 cells; a cell already holding a fish is skipped, so fishLeft
            // can end below that count. Level 15 tries 4 times.
            for (int i = 0; i < 3 + currentLevel / 10; i++) {
                int r = level.nextInt(rows);
                int c = level.nextInt(COLS - offset(r));
                if (cells[r][c] < 8) {
                    cells[r][c] |= 8;
                    fishLeft++;
                }
            }
        }
        // Must run before newGame so that win sees whether this board came from a restart.
        firstTry = !retried;
        retried = false;
        // The story's summed score before this level; this level's points build on it.
        levelStartScore = getScore();
        newGame(levelStartScore);
    }

    // the restart of the level under way: its score goes back to the level's start
    final void resetProgress(boolean restart) {
        retried = restart;
        // Only the points are reset here; the board is rebuilt by the next resetLevelState.
        gameState.points = levelStartScore;
    }

    private void newGame(int points) {
        // pickColor reads cells, so the board must be filled before this call.
        gameState = new GameState();
        gameState.points = points;
        gameState.level = currentLevel;
        loaded = pickColor();
        next = pickColor();
    }

    // the arcade game: the saved one when there is one, else a fresh board
    final void loadLevelState() {
        if (Settings.isSet("ARCADE")) {
            try {
                DataInputStream stream = readRecord("ARCADE");
                parity = stream.readInt();
                boardTop = stream.readInt();
                colors = stream.readInt();
                for (int r = 0; r < ROWS; r++) {
                    for (int c = 0; c < COLS; c++) {
                        cells[r][c] = stream.readInt();
                    }
                }
                // newGame sets the points and picks colours from the loaded board; the stored
                // loaded and next then replace those picks.
                newGame(stream.readInt());
                loaded = stream.readInt();
                next = stream.readInt();
                gameState.timer = stream.readInt();
                gameState.misses = stream.readInt();
                gameState.shots = stream.readInt();
                gameState.bubbles = stream.readInt();
                return;
            } catch (Exception e) {
                // A failed read falls through to a fresh board below.
                Log.write("no saved arcade game");
            }
        }
        colors = 4;
        // A fresh arcade board: five rows of four colours and zero points.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < COLS - offset(r); c++) {
                cells[r][c] = 1 + MathUtil.random(colors);
            }
        }
        newGame(0);
    }

    final void saveArcade() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // Field order must match the reads in loadLevelState.
            stream.writeInt(parity);
            stream.writeInt(boardTop);
            stream.writeInt(colors);
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    stream.writeInt(cells[r][c]);
                }
            }
            stream.writeInt(gameState.points);
            stream.writeInt(loaded);
            stream.writeInt(next);
            stream.writeInt(gameState.timer);
            stream.writeInt(gameState.misses);
            stream.writeInt(gameState.shots);
            stream.writeInt(gameState.bubbles);
            writeRecord("ARCADE", bytes.toByteArray());
            storeFlag("ARCADE", true);
        } catch (Exception e) {
            Log.write("saveArcade: " + e.toString());
        }
    }

    // 1 for the rows shifted right by half a bubble
    final int offset(int row) {
        // Row 1 with parity 0 gives 1, so that row is shifted and holds one bubble fewer.
        return (row + parity) & 1;
    }

    static int diameter() {
        // With a 240 pixel wide screen d is 20.
        return Display2.width / COLS;
    }

    final int cellX(int row, int col) {
        int d = diameter();
        // With d = 20, row 1, col 0, parity 0: 0 + 10 + 10 = 20, the centre half a bubble right of
        // row 0's first centre at 10.
        return col * d + offset(row) * d / 2 + d / 2;
    }

    final int cellY(int row) {
        // Rows are 7/8 of a diameter apart so they nest; with d = 20 and boardTop 16, row 1's
        // centre is 16 + 17 + 10 = 43.
        return boardTop + row * diameter() * 7 / 8 + diameter() / 2;
    }

    final int launcherY() {
        // With a 320 pixel high screen and d = 20 the launcher sits at y 290 and the line at 270.
        return Display2.height - diameter() * 3 / 2;
    }

    // the line that a bubble must not reach
    final int lineY() {
        return launcherY() - diameter();
    }

    /**
     * Picks uniformly among the colours still on the board so the player is not handed a colour
     * that cannot match; an empty board falls back to any colour in range.
     */
    private int pickColor() {
        boolean[] present = new boolean[7];
        int count = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int color = cells[r][c] & 7;
                if (color > 0 && !present[color]) {
                    present[color] = true;
                    count++;
                }
            }
        }
        if (count == 0) {
            return 1 + MathUtil.random(colors);
        }
        int pick = MathUtil.random(count);
        for (int color = 1; color < 7; color++) {
            // The post-decrement counts down the present colours; with 2 and 5 present and pick 1,
            // colour 2 takes pick to 0 and colour 5 is returned.
            if (present[color] && pick-- == 0) {
                return color;
            }
        }
        return 1;
    }

    // one step of play, every 30 ms
    final void tick() {
        // After a game ends, play stops; the screen changes only once the trophy countdown has run
        // out and no further trophy is left to show.
        if (endState != 0) {
            if (GameHost.game.trophyCountdown <= 0 && !unlockNext()) {
                GameHost.game.changeState(endState);
            }
            return;
        }
        // Arcade progress is written at the start of the step that follows a change.
        if (arcadeMode && (dirty || pendingSave)) {
            dirty = false;
            pendingSave = false;
            saveArcade();
        }
        gameState.timer += 30;
        int keys = GameMain.keyState;
        // Bit 4 turns the aim left and bit 0x20 right; from 90 in steps of 3 the aim lands exactly
        // on 165 or 15 and stops.
        if ((keys & 4) != 0 && aim < 165) {
            aim += 3;
        }
        if ((keys & 0x20) != 0 && aim > 15) {
            aim -= 3;
        }
        if (keys >= 256 && !shooting) {
            // Clears the fire bits so one press gives one shot.
            GameMain.keyState &= 0xFF;
            fire();
        }
        if (shooting) {
            moveShot();
        }
        // A timed level is lost at twice its par time, so level 13 (par 44000 ms) is lost after
        // 88000 ms.
        if (endState == 0 && !arcadeMode && getLevelType(currentLevel) == 1 && gameState.timer > parTime(currentLevel) * 2) {
            lose();
        }
        // Checked on every step so trophies such as the popped count appear during play.
        if (endState == 0) {
            unlockNext();
        }
    }

    final void fire() {
        int d = diameter();
        shooting = true;
        // The shot starts at the launcher's centre, in 1/256 pixel units.
        shotX = Display2.width / 2 << 8;
        shotY = launcherY() << 8;
        speedX = MathUtil.cos(aim) * d / 2;
        // Negated because screen y grows downward while the aim measures upward.
        speedY = -MathUtil.sin(aim) * d / 2;
        gameState.shots++;
    }

    // moves the shot in small steps; it bounces off the walls and sticks
    // where it touches a bubble or the top
    final void moveShot() {
        int d = diameter();
        int radius = d / 2;
        // Four quarter steps per tick, so the shot cannot pass between bubbles in one move; the
        // loop ends early once the shot sticks.
        for (int step = 0; step < 4 && shooting; step++) {
            shotX += speedX / 4;
            shotY += speedY / 4;
            int x = shotX >> 8;
            int y = shotY >> 8;
            // The shot is clamped back inside the wall before its x speed is reversed.
            if (x < radius) {
                shotX = radius << 8;
                speedX = -speedX;
            } else if (x > Display2.width - radius) {
                shotX = Display2.width - radius << 8;
                speedX = -speedX;
            }
            // Touching the ceiling sticks the shot into row 0.
            if (y - radius <= boardTop) {
                stick(x, y);
                return;
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (cells[r][c] != 0) {
                        int dx = cellX(r, c) - x;
                        int dy = cellY(r) - y;
                        // Sticks when centres are closer than the square root of 3/4 of d; with d
                        // = 20 that is under about 17.3 pixels.
                        if (dx * dx + dy * dy < d * d * 3 / 4) {
                            stick(x, y);
                            return;
                        }
                    }
                }
            }
        }
    }

    // snaps the shot into the nearest free cell and resolves the board
    final void stick(int x, int y) {
        shooting = false;
        int bestRow = -1;
        int bestCol = 0;
        int best = Integer.MAX_VALUE;
        for (int r = 0; r < ROWS; r++) {
            // Only valid columns of each row are candidates; the nearest empty cell wins, ties
            // going to the first found.
            for (int c = 0; c < COLS - offset(r); c++) {
                if (cells[r][c] == 0) {
                    int dx = cellX(r, c) - x;
                    int dy = cellY(r) - y;
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        bestRow = r;
                        bestCol = c;
                    }
                }
            }
        }
        // No free cell means the board is full, which ends the game.
        if (bestRow < 0) {
            lose();
            return;
        }
        cells[bestRow][bestCol] = loaded;
        // next moves up before resolve, and the new next is picked after the pops so it comes from
        // the colours that remain.
        loaded = next;
        resolve(bestRow, bestCol);
        next = pickColor();
        // If the colour just moved up was cleared from the board, it is replaced with one still
        // present.
        if ((loaded & 7) != 0 && !colorOnBoard(loaded)) {
            loaded = pickColor();
        }
    }

    private boolean colorOnBoard(int color) {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if ((cells[r][c] & 7) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    // pops the match of three or more, drops what no longer hangs from the top,
    // then checks the miss count, the line and the goal
    final void resolve(int row, int col) {
        boolean[][] marked = new boolean[ROWS][COLS];
        // The shot's own cell counts in matched, so two touching bubbles of its colour make three.
        int matched = flood(row, col, cells[row][col] & 7, marked);
        int poppedNow = 0;
        int dropped = 0;
        if (matched >= 3) {
            // Each popped bubble is worth 10 points, and each dropped one below is worth 20.
            poppedNow = clear(marked, 10);
            boolean[][] held = new boolean[ROWS][COLS];
            // Marks everything joined to row 0, of any colour; the loop below turns this into the
            // set of cells left hanging.
            for (int c = 0; c < COLS; c++) {
                if (cells[0][c] != 0) {
                    flood(0, c, 0, held);
                }
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    held[r][c] = cells[r][c] != 0 && !held[r][c];
                }
            }
            dropped = clear(held, 20);
            // A match resets the miss run; six shots in a row without a match lower the board.
            gameState.misses = 0;
            GameMain.soundPlayer.playSound(0, dropped > 0 ? 7 : 0, 1);
            if (dropped >= 10) {
                gameState.bigDrop = dropped;
            }
        } else {
            GameMain.soundPlayer.playSound(0, 4, 0);
            // After six misses arcade pushes a new row in, while a story level moves the whole
            // board down one row height.
            if (++gameState.misses >= 6) {
                gameState.misses = 0;
                if (arcadeMode) {
                    pushRow();
                } else {
                    boardTop += diameter() * 7 / 8;
                }
            }
        }
        gameState.bubbles += poppedNow + dropped;
        popped += poppedNow + dropped;
        if (arcadeMode) {
            // Arcade adds a colour per 1000 points up to six: at 2500 points colours is min(6, 6)
            // = 6.
            colors = Math.min(6, 4 + gameState.points / 1000);
        }
        // The line is checked first, so a shot that both clears the goal and crosses the line
        // loses.
        if (reachesLine()) {
            lose();
        } else if (!arcadeMode && isWon()) {
            win();
        }
    }

    // counts and marks the joined bubbles of the colour (0: of any colour)
    private int flood(int row, int col, int color, boolean[][] marked) {
        // Stops at the board's edges, the short row's last column, cells already marked and empty
        // cells.
        if (row < 0 || row >= ROWS || col < 0 || col >= COLS - offset(row) || marked[row][col] || cells[row][col] == 0) {
            return 0;
        }
        if (color != 0 && (cells[row][col] & 7) != color) {
            return 0;
        }
        marked[row][col] = true;
        // Neighbours above and below are at col - 1 and col in an unshifted row, and at col and
        // col + 1 in a shifted one, matching the half-cell offset of cellX.
        int shift = offset(row);
        return 1 + flood(row, col - 1, color, marked) + flood(row, col + 1, color, marked)
            + flood(row - 1, col - 1 + shift, color, marked) + flood(row - 1, col + shift, color, marked)
            + flood(row + 1, col - 1 + shift, color, marked) + flood(row + 1, col + shift, color, marked);
    }

    private int clear(boolean[][] marked, int points) {
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (marked[r][c]) {
                    // Cells with the fish bit are counted as freed before they are cleared.
                    if (cells[r][c] >= 8) {
                        fishLeft--;
                        freed++;
                        gameState.fishes++;
                    }
                    cells[r][c] = 0;
                    sumX += cellX(r, c);
                    sumY += cellY(r);
                    count++;
                }
            }
        }
        if (count > 0) {
            // Four popped bubbles at 10 give 40 points, shown as one floating number at their
            // average position.
            gameState.addPoints(count * points);
            GameHost.game.addFloatNumber(sumX / count, sumY / count, count * points);
        }
        return count;
    }

    // arcade: a new random row comes in at the top
    final void pushRow() {
        // Each row moves down one; the bottom row's array is dropped and row 0 gets a new one.
        for (int r = ROWS - 1; r > 0; r--) {
            cells[r] = cells[r - 1];
        }
        cells[0] = new int[COLS];
        // Flipping parity keeps every moved bubble's shift: row r + 1 with the new parity gives
        // the same offset as row r with the old one.
        parity ^= 1;
        for (int c = 0; c < COLS - offset(0); c++) {
            cells[0][c] = 1 + MathUtil.random(colors);
        }
    }

    final boolean reachesLine() {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Loses once any bubble's lower edge is below the red line.
                if (cells[r][c] != 0 && cellY(r) + diameter() / 2 > lineY()) {
                    return true;
                }
            }
        }
        return false;
    }

    final boolean isWon() {
        if (getLevelType(currentLevel) == 2) {
            return fishLeft <= 0;
        }
        // A bubble-clearing or timed level is won when row 0 is empty, since anything left below
        // it has nothing to hang from.
        for (int c = 0; c < COLS; c++) {
            if (cells[0][c] != 0) {
                return false;
            }
        }
        return true;
    }

    final void lose() {
        shooting = false;
        GameMain.vibrate(300);
        if (arcadeMode) {
            // Arcade totals are added to the stats and the saved game is dropped, so the next
            // arcade game starts fresh.
            lastBubbles = gameState.bubbles;
            lastTime = gameState.timer;
            totalBubbles += lastBubbles;
            totalTime += lastTime;
            gamesPlayed++;
            totalScore += gameState.points;
            saveStats();
            dropArcadeGame();
            endState = 19;
        } else {
            endState = 22;
        }
        saveStory();
    }

    final void win() {
        int level = currentLevel;
        int shots = gameState.shots;
        int par = parShots(level);
        // With par 23: up to 23 shots gives medal 0, up to 34 gives 1, more gives 2.
        int medal = shots <= par ? 0 : shots <= par * 3 / 2 ? 1 : 2;
        int points = gameState.points;
        // 100 for a board not reached through a restart, plus 150 for beating par time.
        if (firstTry) {
            points += 100;
        }
        if (gameState.timer < parTime(level)) {
            points += 150;
        }
        gameState.points = points;
        // The level's record is replaced on the first win or when this run gained more than the
        // stored gain of target minus start.
        if (levelMedals[level] < 0 || points - levelStartScore > levelTargets[level] - levelStarts[level]) {
            levelStarts[level] = levelStartScore;
            levelTargets[level] = points;
            // Fish levels record fish freed instead of bubbles.
            levelBubbles[level] = getLevelType(level) == 2 ? gameState.fishes : gameState.bubbles;
            levelTimes[level] = gameState.timer;
            levelBonus[level] = firstTry ? 1 : 0;
        }
        if (levelMedals[level] < 0 || medal < levelMedals[level]) {
            levelMedals[level] = medal;
        }
        if (level == LEVELS - 1) {
            storyDone = true;
        } else {
            // The cursor moves on to the next level, so the map opens there.
            cursorRow = (level + 1) / 10;
            cursorCol = (level + 1) % 10;
        }
        GameMain.soundPlayer.playSound(0, 10, 2);
        saveStory();
        endState = 21;
    }

    // unlocks the first trophy won and not yet shown; false when there is none.
    // When the story is finished they unlock at once: the results show the last
    final boolean unlockNext() {
        // Twelve trophy conditions in the order of the achievements bytes and the TR text keys.
        boolean[] won = {
            getCompleted() > 0, popped >= 100, popped >= 1000, freed >= 10, gameState.bigDrop >= 10,
            getMedals(0) > 0, worldDone(0), worldDone(2),
            arcadeMode && gameState.points >= 5000, gamesPlayed >= 10, storyDone, getMedals(0) == LEVELS
        };
        for (int i = 0; i < 12; i++) {
            if (won[i] && achievements[i] == 0) {
                achievements[i] = 1;
                saveStory();
                String text = GameHost.texts.getCachedString("TR" + i);
                // The title is the text up to its first line break.
                GameHost.game.trophyTitle = text.indexOf('\n') < 0 ? text : text.substring(0, text.indexOf('\n'));
                GameHost.game.trophyIndex = i;
                // During the story one trophy is shown at a time with a countdown of 600; once the
                // story is done the loop goes on and unlocks every remaining one, so the last
                // title found is the one shown.
                if (!storyDone) {
                    GameHost.game.trophyCountdown = 600;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean worldDone(int world) {
        for (int i = world * 10; i < world * 10 + 10; i++) {
            if (levelMedals[i] < 0) {
                return false;
            }
        }
        return true;
    }

    final void draw(Graphics g) {
        g.setClip(0, 0, Display2.width, Display2.height);
        // States 11 to 13 draw the map (11) or the level grid (12 and 13); any other state draws
        // the board.
        if (GameMain.state >= 11 && GameMain.state <= 13) {
            g.setColor(0x5C8FC4);
            g.fillRect(0, 0, Display2.width, Display2.height);
            if (GameMain.state == 11) {
                drawMap(g);
            } else {
                drawGrid(g);
            }
            // Frame drawing can leave a smaller clip, so the full screen is restored before the
            // boxes.
            g.setClip(0, 0, Display2.width, Display2.height);
            if (GameMain.state == 13) {
                GameHost.game.drawHintFrame(g, Assets.panelSprite);
            } else {
                GameHost.game.drawTitledBox(g, Assets.buttonSprite, GameHost.texts.getCachedString("BACK"), 4);
            }
            GameHost.game.stepTransition();
            return;
        }
        drawBoard(g);
    }

    private void drawMap(Graphics g) {
        int size = Assets.worldSprite.getWidth();
        g.setFont(TextManager.currentFont);
        for (int w = 0; w < 5; w++) {
            boolean open = isOpen(w * 10);
            if (w < 4) {
                // The dots toward a world are white once that world is open and dark while it is
                // still locked.
                g.setColor(isOpen(w * 10 + 10) ? 0xFFFFFF : 0x30507A);
                for (int i = 1; i < 5; i++) {
                    g.fillArc(buttonX[w * 5 + i] + size / 2 - 3, buttonY[w * 5 + i] + size / 2 - 3, 6, 6, 0, 360);
                }
            }
            g.setColor(open ? 0xE8C040 : 0x808080);
            g.fillRoundRect(buttonX[w * 5], buttonY[w * 5], size, size, 10, 10);
            // Two outlines make a two pixel border; red marks the world under the cursor.
            g.setColor(w == cursorRow ? 0xFF0000 : 0x000000);
            g.drawRoundRect(buttonX[w * 5], buttonY[w * 5], size - 1, size - 1, 10, 10);
            g.drawRoundRect(buttonX[w * 5] + 1, buttonY[w * 5] + 1, size - 3, size - 3, 10, 10);
            g.setColor(0);
            g.drawString("" + (w + 1), buttonX[w * 5] + size / 2, buttonY[w * 5] + (size - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawGrid(Graphics g) {
        int tile = Assets.buttonSprite.getWidth();
        int cell = Assets.optionCellSize;
        // Five cells with 3 pixel gaps and the frame's tiles on both sides; left is used as both
        // the x and the y margin.
        int width = 5 * cell + 18 + tile * 2;
        int left = (Display2.width - width) / 2;
        g.setColor(15262930);
        GameMain.drawFrame(g, Assets.buttonSprite, left, left, width, 2 * cell + 9 + tile * 2, 4);
        g.setClip(0, 0, Display2.width, Display2.height);
        g.setFont(TextManager.currentFont);
        for (int i = 0; i < 10; i++) {
            int level = cursorRow * 10 + i;
            // Ten levels in a grid of five columns and two rows.
            int x = left + tile + 3 + i % 5 * (cell + 3);
            int y = left + tile + 3 + i / 5 * (cell + 3);
            g.setColor(locked[level] == 0 ? 16710636 : 0x909090);
            g.fillRect(x, y, cell, cell);
            g.setColor(i == cursorCol ? 0xFF0000 : 5261894);
            g.drawRect(x, y, cell - 1, cell - 1);
            g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
            g.setColor(0);
            g.drawString("" + (i + 1), x + cell / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
            // A won level shows its medal frame; a locked one shows an X.
            if (levelMedals[level] >= 0) {
                Assets.medalIcons.setFrame(levelMedals[level]);
                Assets.medalIcons.setPosition(x + (cell - Assets.medalIcons.getWidth()) / 2, y + cell - Assets.medalIcons.getHeight() - 3);
                Assets.medalIcons.paint(g);
            } else if (locked[level] != 0) {
                g.drawString("X", x + cell / 2, y + cell - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int level = cursorRow * 10 + cursorCol;
        String[] goals = {"LBUBBLES", "LTIME", "LFISHES"};
        g.setColor(0xFFFFFF);
        // Shows world-level like "2-4" with the goal name picked by getLevelType.
        g.drawString((cursorRow + 1) + "-" + (cursorCol + 1) + "  " + GameHost.texts.getCachedString(goals[getLevelType(level)]), Display2.width / 2, left + 2 * cell + 9 + tile * 2 + 6, Graphics.TOP | Graphics.HCENTER);
        if (locked[level] == 0) {
            GameHost.game.drawRightBox(g, Assets.buttonSprite, GameHost.texts.getCachedString("CONTINUE"), 4);
        }
    }

    private void drawBubble(Graphics g, int x, int y, int cell) {
        int d = diameter();
        g.setColor(palette[cell & 7]);
        g.fillArc(x - d / 2 + 1, y - d / 2 + 1, d - 2, d - 2, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(x - d / 4, y - d / 4, d / 5, d / 5, 0, 360);
        // The fish bit draws a shape over the colour, while the colour comes from the low three
        // bits.
        if (cell >= 8) {
            // a fish: a body and a tail
            g.fillArc(x - d / 4, y - d / 8, d / 2, d / 4, 0, 360);
            g.fillTriangle(x + d / 4, y, x + d / 2 - 2, y - d / 6, x + d / 2 - 2, y + d / 6);
        }
    }

    private void drawBoard(Graphics g) {
        int d = diameter();
        g.setColor(0x203050);
        g.fillRect(0, 0, Display2.width, Display2.height);
        g.setColor(0x506080);
        g.fillRect(0, 0, Display2.width, boardTop);
        g.setColor(0xFF4040);
        g.drawLine(0, lineY(), Display2.width, lineY());
        if (cells != null) {
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (cells[r][c] != 0) {
                        drawBubble(g, cellX(r, c), cellY(r), cells[r][c]);
                    }
                }
            }
        }
        int x = Display2.width / 2;
        int y = launcherY();
        g.setColor(0xFFFFFF);
        // The aim line is three diameters long; the >> 8 treats cos and sin as scaled by 256.
        g.drawLine(x, y, x + (MathUtil.cos(aim) * d * 3 >> 8), y - (MathUtil.sin(aim) * d * 3 >> 8));
        if (shooting) {
            // A moving shot is drawn at its pixel position; otherwise the loaded bubble waits on
            // the launcher, and next sits two diameters to its right.
            drawBubble(g, shotX >> 8, shotY >> 8, loaded);
        } else {
            drawBubble(g, x, y, loaded);
        }
        drawBubble(g, x + d * 2, y + d / 2, next);
        g.setColor(0xFFFFFF);
        g.setFont(TextManager.currentFont);
        g.drawString("" + gameState.points, 3, 1, Graphics.TOP | Graphics.LEFT);
        String goal;
        if (arcadeMode) {
            Profile.formatTime(gameState.timer);
            goal = GameMain.timeText.toString();
        } else if (getLevelType(currentLevel) == 2) {
            goal = "FISH " + fishLeft;
        } else if (getLevelType(currentLevel) == 1) {
            // A timed level counts down from twice par time and stops at zero.
            Profile.formatTime(Math.max(0, parTime(currentLevel) * 2 - gameState.timer));
            goal = "TIME " + GameMain.timeText.toString();
        } else {
            goal = "LEFT " + countBubbles();
        }
        g.drawString(goal, Display2.width - 3, 1, Graphics.TOP | Graphics.RIGHT);
        GameHost.game.drawFloatTexts(g);
    }

    final int countBubbles() {
        int count = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (cells[r][c] != 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
