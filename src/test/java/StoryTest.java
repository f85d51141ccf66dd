/*
 * These tests drive the story mode through the emulator's keys and menu items and check
 * GameMain.state and the profile after each step. One emulator is started for the whole class, and
 * both it and the stored profile carry over between tests. That is why the tests run in name
 * order: c needs the win from a, and d saves a near-finished story before playing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    // from the menu: STORY MODE, the map's first world, the cursor's level, its intro, play
    static void playLevel() throws Exception {
        Emulator.item(1, 7);
        // After a level has been won, an extra state 32 sits before the map, and FIRE passes it.
        // On a fresh profile it is skipped.
        if (GameMain.state == 32) {
            Emulator.key(Emulator.FIRE);
        }
        assertEquals(11, GameMain.state);
        Emulator.key(Emulator.FIRE);
        assertEquals(12, GameMain.state);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(14, GameMain.state);
        Emulator.key(Emulator.FIRE);
        // Unlike the earlier keys, entering play is not done once FIRE returns, so the test waits
        // for the state.
        Emulator.reach(20);
        assertEquals(20, GameMain.state);
    }

    // pauses, lays two red bubbles at the top middle with a red one loaded, and resumes
    static void pauseAndLayAMatch() throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(9, GameMain.state);
        Profile profile = GameMain.profile;
        // A fresh grid clears every bubble, so the next shot decides the level alone.
        profile.cells = new int[Profile.ROWS][Profile.COLS];
        profile.cells[0][5] = 1;
        // Levels with a positive fishLeft get cell value 9 and a fishLeft of 1, so one shot can
        // also meet that count. Other levels get two 1s and zero.
        profile.cells[0][6] = profile.fishLeft > 0 ? 9 : 1;
        profile.fishLeft = profile.fishLeft > 0 ? 1 : 0;
        profile.loaded = 1;
        // An aim of 90 shoots straight up at columns 5 and 6 in the top row.
        profile.aim = 90;
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(20, GameMain.state);
    }

    static void shoot() throws Exception {
        int shots = GameMain.profile.gameState.shots;
        // FIRE stays pressed until the shot counter moves, so the game's loop sees it. After 100
        // polls of 10 ms it is released anyway, and the following reach or assert reports the
        // failure.
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 100 && GameMain.profile.gameState.shots == shots; i++) {
            Thread.sleep(10);
        }
        Emulator.release(Emulator.FIRE);
    }

    // each trophy won shows on its own, then play resumes
    static void closeTrophies(int state) throws Exception {
        // The loop polls for up to 400 × 10 ms = 4 s and dismisses each trophy screen (state 24)
        // as it appears. It only stops after 20 polls once the target state holds with no
        // countdown left, so a trophy that shows late is not skipped.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(10);
            Emulator.settle();
            if (GameMain.state == 24) {
                Emulator.key(Emulator.LEFT_SOFT);
            } else if (GameMain.state == state && GameHost.game.trophyCountdown == 0 && i > 20) {
                break;
            }
        }
        assertEquals(state, GameMain.state);
    }

    static int statsWidth(String name) throws Exception {
        // The widths are private fields, so they are read by reflection from the running game.
        java.lang.reflect.Field field = GameMain.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(GameHost.game);
    }

    @Test
    public void a_firstLevelIsWonWithResultsTrophyAndNextLevel() throws Exception {
        // The menu's player is fetched before play, because the static field will hold the map's
        // player afterwards.
        java.lang.reflect.Field music = SoundPlayer.class.getDeclaredField("musicPlayer");
        music.setAccessible(true);
        Player menuMusic = (Player)music.get(null);
        playLevel();
        // the menu's music player is closed when the map's music replaces it
        assertEquals(Player.CLOSED, menuMusic.getState());
        assertEquals(0, GameMain.profile.currentLevel);
        pauseAndLayAMatch();
        shoot();
        // the first win unlocks trophy 0: it shows, then play resumes into the results
        Emulator.reach(24);
        assertEquals(0, GameHost.game.trophyIndex);
        Emulator.key(Emulator.LEFT_SOFT);
        closeTrophies(21);
        Profile profile = GameMain.profile;
        assertEquals(1, profile.achievements[5]);
        assertEquals(0, profile.levelMedals[0]);
        assertEquals(1, profile.levelBonus[0]);
        // 30 + 100 + 150 = 280 is the score the win must total.
        assertEquals(30 + 100 + 150, profile.getScore());
        assertTrue(GameHost.game.statsValues.contains("+100"));
        // the results box overflows each side of the screen by less than its frame tile, so its text stays on the screen
        int tile = Assets.buttonSprite.getWidth();
        // With tile 16, widths 100 and 150 and a screen 240 wide, the box is 282. The overflow is
        // (282 − 240) / 2 = 21, which is not under 16, so the check would fail.
        int box = 2 * tile + statsWidth("statsLabelWidth") + statsWidth("statsValueWidth");
        assertTrue("box " + box, (box - Display2.width) / 2 < tile);
        assertEquals(1, profile.cursorCol);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(14, GameMain.state);
        assertEquals(1, GameMain.profile.currentLevel);
        // A new Profile shows what was saved, not the live one.
        Profile stored = new Profile();
        assertEquals(1, stored.getCompleted());
        assertEquals(1, stored.achievements[0]);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(20);
        Emulator.key(Emulator.RIGHT_SOFT);
        // The pause entry below RESTART also asks for confirmation (state 23), then leads to the
        // map and the menu.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(11, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void b_lostLevelRestartsWithItsStartScoreOrGoesToTheMap() throws Exception {
        playLevel();
        Profile profile = GameMain.profile;
        int start = profile.gameState.points;
        Emulator.key(Emulator.RIGHT_SOFT);
        profile.cells = new int[Profile.ROWS][Profile.COLS];
        // A single bubble with boardTop at lineY minus half a diameter puts the board on the line,
        // so the next shot loses the level (state 22).
        profile.cells[0][0] = 2;
        profile.boardTop = profile.lineY() - Profile.diameter() / 2;
        profile.loaded = 1;
        // Adding 500 lets the check at state 14 prove the restart restored the starting score.
        profile.gameState.points = start + 500;
        Emulator.key(Emulator.LEFT_SOFT);
        shoot();
        Emulator.reach(22);
        assertEquals(22, GameMain.state);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(14, GameMain.state);
        assertEquals(start, GameMain.profile.gameState.points);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(20);
        Emulator.key(Emulator.RIGHT_SOFT);
        // pause: RESTART asks, then replays the level
        Emulator.key(Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(14, GameMain.state);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(20);
        // pause: MENU asks, then leaves
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void c_continueOpensTheLevelsWonAndNewGameClearsThem() throws Exception {
        Emulator.item(1, 7);
        // Level 0 was won in test a, so state 32 now appears.
        assertEquals(32, GameMain.state);
        Emulator.key(Emulator.FIRE);
        assertEquals(11, GameMain.state);
        Profile profile = GameMain.profile;
        assertEquals(0, profile.locked[1]);
        assertEquals(1, profile.locked[2]);
        assertEquals(0, profile.levelMedals[0]);
        Emulator.key(Emulator.RIGHT);
        // RIGHT moves to the next world, which stays closed while only level 1 is open.
        assertFalse(profile.isWorldOpen());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.item(1, 7);
        // DOWN then FIRE on this step picks the entry that clears progress after confirmation, as
        // the stored completed count of 0 shows.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(11, GameMain.state);
        assertEquals(0, new Profile().getCompleted());
        Emulator.key(Emulator.LEFT_SOFT);
    }

    @Test
    public void d_finishingTheStoryCountsBonusesAndPostsTheStoryScore() throws Exception {
        Profile stored = new Profile();
        // Forty-nine stored wins with target 100 leave only the last story level, so the cursor
        // opens at row 4, column 9.
        for (int i = 0; i < 49; i++) {
            stored.levelMedals[i] = 0;
            stored.levelTargets[i] = 100;
        }
        stored.saveStory();
        Emulator.item(1, 7);
        Emulator.key(Emulator.FIRE);
        Profile profile = GameMain.profile;
        assertEquals(4, profile.cursorRow);
        assertEquals(9, profile.cursorCol);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.FIRE);
        Emulator.reach(20);
        assertEquals(2, Profile.getLevelType(49));
        // the stored worlds 1 and 3 earn their trophies at the first step of play
        Thread.sleep(100);
        closeTrophies(20);
        assertEquals(1, GameMain.profile.achievements[7]);
        pauseAndLayAMatch();
        shoot();
        Emulator.reach(21);
        assertTrue(GameMain.profile.storyDone);
        // The 49 stored medals plus this win make 50.
        assertEquals(50, GameMain.profile.getMedals(0));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(24, GameMain.state);
        assertEquals(11, GameHost.game.trophyIndex);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.reach(30);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(31, GameMain.state);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(27, GameMain.state);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
        // The finished story is saved, so a fresh Profile reads storyDone as true.
        assertTrue(new Profile().storyDone);
    }
}
