/*
 * Checks the board rules of Profile directly, without keys: matching and popping, bubbles falling
 * once cut off, wall bounces, misses lowering the board, fish levels, and medals with their
 * bonuses. Each test gets a fresh Profile with levels reset, a level started and three colours. It
 * is set as GameMain.profile so that code reading that field sees this board. The emulator is
 * started once for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {
    private Profile board;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Before
    public void emptyBoard() {
        board = new Profile();
        GameMain.profile = board;
        board.resetLevels();
        board.startLevel();
        board.colors = 3;
    }

    @Test
    public void aMatchOfThreePopsAndAMatchOfTwoDoesNot() {
        board.cells[0][0] = 1;
        board.cells[0][1] = 2;
        board.cells[0][2] = 2;
        board.loaded = 1;
        // Colour 1 lands in row 1, column 0, touching no colour 1, so it stays and counts one
        // miss; & 7 keeps the colour bits, since bit 8 marks a fish.
        board.stick(board.cellX(0, 0), board.cellY(1));
        assertEquals(1, board.cells[1][0] & 7);
        assertEquals(4, board.countBubbles());
        assertEquals(1, board.gameState.misses);
        board.loaded = 2;
        // Colour 2 in row 1, column 1 touches the two 2s in row 0: three pop for 3 × 10 = 30, and
        // the miss count goes back to zero.
        board.stick(board.cellX(1, 1), board.cellY(1));
        // the two of colour 2 and the new one pop: 10 each
        assertEquals(0, board.cells[0][1]);
        assertEquals(30, board.gameState.points);
        assertEquals(0, board.gameState.misses);
    }

    @Test
    public void bubblesNoLongerJoinedToTheTopFall() {
        board.cells[0][3] = 1;
        board.cells[1][3] = 2;
        board.cells[2][3] = 3;
        board.cells[3][3] = 3;
        board.cells[0][4] = 1;
        board.cells[0][10] = 4;
        board.loaded = 1;
        // Colour 1 at column 5 completes three 1s in row 0, which pop (30). The 2 and 3s hanging
        // in column 3 lose their hold and fall at 20 each (60), leaving only the 4 at column 10.
        board.stick(board.cellX(0, 5), board.cellY(0));
        assertEquals(1, board.countBubbles());
        assertEquals(3 * 10 + 3 * 20, board.gameState.points);
    }

    @Test
    public void theShotBouncesOffTheSideWall() {
        board.cells[0][0] = 1;
        board.aim = 160;
        board.fire();
        int speedX = board.speedX;
        // Steps the shot up to 200 times and stops at the first change of speedX, which must be a
        // pure sign flip.
        for (int i = 0; i < 200 && board.shooting; i++) {
            board.moveShot();
            if (board.speedX != speedX) {
                break;
            }
        }
        assertTrue(speedX < 0);
        assertEquals(-speedX, board.speedX);
    }

    @Test
    public void sixMissesLowerTheBoardAndTheLineLosesTheLevel() {
        int top = board.boardTop;
        // Six sticks at even columns of row 0 in alternating colours never make three of one
        // colour, so all six count as misses and the board comes down.
        for (int i = 0; i < 6; i++) {
            board.loaded = 1 + i % 2;
            board.stick(board.cellX(0, i * 2), board.cellY(0));
        }
        assertTrue(board.boardTop > top);
        assertEquals(0, board.endState);
        // Moves the top onto the line, so the next stuck bubble ends the level with endState 22.
        board.boardTop = board.lineY() - Profile.diameter() / 2;
        board.loaded = 3;
        board.stick(board.cellX(0, 11), board.cellY(0));
        assertEquals(22, board.endState);
    }

    @Test
    public void aFishLevelIsWonOnlyWhenEveryFishIsFree() {
        board.currentLevel = 5;
        assertEquals(2, Profile.getLevelType(5));
        // | 8 marks a fish. Each colour pair made up to three frees one fish, and only the last
        // one makes endState 21.
        board.cells[0][0] = 1 | 8;
        board.cells[0][1] = 1;
        board.cells[0][6] = 2 | 8;
        board.cells[0][7] = 2;
        board.fishLeft = 2;
        board.loaded = 1;
        board.stick(board.cellX(0, 2), board.cellY(0));
        assertEquals(1, board.fishLeft);
        assertEquals(0, board.endState);
        board.loaded = 2;
        board.stick(board.cellX(0, 8), board.cellY(0));
        assertEquals(21, board.endState);
    }

    @Test
    public void medalsAndBonusesFollowShotsTimeAndRetries() {
        int par = Profile.parShots(0);
        board.gameState.shots = par + 1;
        board.gameState.timer = Profile.parTime(0) + 1;
        // Clears the stored progress first, so this level's results are compared from empty.
        board.resetProgress(true);
        board.resetLevelState();
        board.gameState.shots = par + 1;
        board.gameState.timer = Profile.parTime(0) + 1;
        board.win();
        assertEquals(1, board.levelMedals[0]);
        assertEquals(0, board.levelBonus[0]);
        assertEquals(0, board.getTimeBonus(0));
        board.resetLevelState();
        board.gameState.shots = par * 2;
        board.gameState.timer = 1000;
        board.win();
        // the better score is kept, with its bonuses; the best medal stays
        assertEquals(1, board.levelBonus[0]);
        assertEquals(150, board.getTimeBonus(0));
        assertEquals(250, board.getScore());
        assertEquals(1, board.levelMedals[0]);
        // A new Profile reads back what win saved: the kept score, one medal, that result's time,
        // and the story not done.
        Profile stored = new Profile();
        assertEquals(250, stored.getScore());
        assertEquals(1, stored.getMedals(1));
        assertEquals(1000, stored.getTotalTime());
        assertFalse(stored.storyDone);
    }
}
