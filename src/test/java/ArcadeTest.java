/*
 * Drives the running game through the emulator to check arcade play. A game left in mid-play is
 * stored and resumed with its points and board. A new game over a stored one asks first and starts
 * at zero. A lost game grows the stats and sets trophies, and a sixth miss pushes in a row. The
 * methods run in name order because each test starts where the previous one left the shared static
 * game state and the stored settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /**
     * Touches the first of the seven menu items, confirms state 16 with FIRE, and lets the play
     * loop run until state 18 with arcade mode on.
     */
    static void startArcade() throws Exception {
        Emulator.item(0, 7);
        assertEquals(16, GameMain.state);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(18);
        assertEquals(18, GameMain.state);
        assertTrue(GameMain.profile.arcadeMode);
    }

    @Test
    public void a_aScoredGameIsSavedAndContinuedAfterARestart() throws Exception {
        startArcade();
        Emulator.key(Emulator.RIGHT_SOFT);
        Profile profile = GameMain.profile;
        profile.gameState.addPoints(70);
        // The top row is copied before leaving, so the test can check that the board itself comes
        // back, not only the points.
        int[] top = (int[])profile.cells[0].clone();
        Emulator.key(Emulator.LEFT_SOFT);
        // Polls the ARCADE flag for up to 100 × 10 ms instead of asserting it at once.
        for (int i = 0; i < 100 && !Settings.isSet("ARCADE"); i++) {
            Thread.sleep(10);
        }
        // the program is closed in mid-game and started again
        Settings.init();
        assertTrue(Settings.isSet("ARCADE"));
        Emulator.key(Emulator.RIGHT_SOFT);
        // Runs on the event thread like real input, to go back to the menu without the pause
        // screen.
        Emulator.onEventThread(() -> GameHost.game.changeState(3));
        Emulator.item(0, 7);
        // While a game is stored, the same menu item leads to state 28 instead of 16.
        assertEquals(28, GameMain.state);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(18);
        assertEquals(70, GameMain.profile.gameState.points);
        assertEquals(top[3], GameMain.profile.cells[0][3]);
        // Resuming uses up the stored game, so the flag is cleared.
        assertFalse(Settings.isSet("ARCADE"));
        // pause > MENU leaves without a saved game
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(3, GameMain.state);
        assertFalse(Settings.isSet("ARCADE"));
    }

    @Test
    public void b_newGameOverASavedOneAsksAndStartsFresh() throws Exception {
        startArcade();
        GameMain.profile.gameState.addPoints(40);
        for (int i = 0; i < 100 && !Settings.isSet("ARCADE"); i++) {
            Thread.sleep(10);
        }
        Emulator.key(Emulator.RIGHT_SOFT);
        // pause: RESTART asks CNF1, then a fresh game
        Emulator.key(Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(16, GameMain.state);
        assertEquals(0, GameMain.profile.gameState.points);
        assertFalse(Settings.isSet("ARCADE"));
        Emulator.key(Emulator.FIRE);
        Emulator.reach(18);
        GameMain.profile.gameState.addPoints(40);
        for (int i = 0; i < 100 && !Settings.isSet("ARCADE"); i++) {
            Thread.sleep(10);
        }
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.onEventThread(() -> GameHost.game.changeState(3));
        Emulator.item(0, 7);
        assertEquals(28, GameMain.state);
        // From state 28 the second choice also asks for confirmation (23), and LEFT_SOFT then
        // starts a game from zero.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(16, GameMain.state);
        assertEquals(0, GameMain.profile.gameState.points);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(18);
    }

    @Test
    public void c_gameOverGrowsTheStatsUnlocksTrophiesAndPostsTheScore() throws Exception {
        Profile profile = GameMain.profile;
        // A new Profile reads the stored stats, giving the games count from before this test.
        int played = new Profile().gamesPlayed;
        Emulator.key(Emulator.RIGHT_SOFT);
        profile.gamesPlayed = 9;
        profile.gameState.points = 5000;
        profile.gameState.bubbles = 12;
        // The board is emptied but for one bubble, and its top is put on the line, so the next
        // shot loses the game.
        profile.cells = new int[Profile.ROWS][Profile.COLS];
        profile.cells[0][0] = 1;
        profile.boardTop = profile.lineY() - Profile.diameter() / 2;
        profile.loaded = 2;
        Emulator.key(Emulator.LEFT_SOFT);
        // FIRE is held for 100 ms so that the play loop, running on its own, sees the key down and
        // fires.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(100);
        Emulator.release(Emulator.FIRE);
        // Waits up to 400 steps for state 19 and dismisses state 24 with LEFT_SOFT each time it
        // appears.
        for (int i = 0; i < 400 && GameMain.state != 19; i++) {
            Thread.sleep(10);
            Emulator.settle();
            if (GameMain.state == 24) {
                Emulator.key(Emulator.LEFT_SOFT);
            }
        }
        assertEquals(19, GameMain.state);
        assertTrue(profile.hasTrophy(8));
        assertTrue(profile.hasTrophy(9));
        Profile stored = new Profile();
        // The count went from 9 to 10 and was saved, as a freshly read Profile shows.
        assertEquals(10, stored.gamesPlayed);
        assertTrue(played < stored.gamesPlayed);
        assertEquals(12, profile.lastBubbles);
        assertTrue(stored.totalScore >= 5000);
        assertFalse(Settings.isSet("ARCADE"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(26, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void d_sixMissesPushANewRowInAtTheTop() throws Exception {
        Profile board = new Profile();
        GameMain.profile = board;
        board.startLevel();
        board.arcadeMode = true;
        board.loadLevelState();
        int[] top = board.cells[0];
        int parity = board.parity;
        int boardTop = board.boardTop;
        // Five misses plus this stick make six. The old row-0 array moves down to row 1 as the
        // same object, row 0 fills, the parity flips, and boardTop does not move.
        board.gameState.misses = 5;
        board.loaded = 5;
        board.stick(board.cellX(8, 0), board.cellY(8));
        assertTrue(top == board.cells[1]);
        assertTrue(board.cells[0][0] != 0);
        assertEquals(1 - parity, board.parity);
        assertEquals(boardTop, board.boardTop);
    }
}
