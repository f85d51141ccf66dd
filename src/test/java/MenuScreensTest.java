/*
 * Walks the menu screens of the running game with touches and keys, checking state numbers, stored
 * settings and stats. It also tests the score table and the hint box on their own. JUnit does not
 * fix the order of these tests, so each one ends back at the main menu, state 3, for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreensTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void startAnswersTheMusicQuestionAndOpensTheMenu() {
        assertEquals(3, GameMain.state);
        assertTrue(SoundPlayer.musicEnabled);
        assertEquals(75, SoundPlayer.musicVolumeLevel);
        assertNotNull(GameMain.glyphs.image);
        // a text key that the resource lacks comes back as null, each time it is asked for
        assertNull(GameHost.texts.getCachedString("NO_SUCH_KEY"));
        assertNull(GameHost.texts.getCachedString("NO_SUCH_KEY"));
        // a paint that fails does not stop the next one drawing the menu
        Emulator.onEventThread(() -> GameHost.game.paint(null));
        Image shot = Image.createImage(240, 320);
        Emulator.onEventThread(() -> GameHost.game.paint(shot.getGraphics()));
        int[] pixel = new int[1];
        // Reads one pixel near the top centre; pure white there would mean the menu was not drawn.
        shot.getRGB(pixel, 0, 1, 120, 5, 1, 1);
        assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // Item 4 of the seven opens the options (8), and LEFT_SOFT goes back.
        Emulator.item(4, 7);
        assertEquals(8, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void optionsToggleVibrationAndStepTheVolumes() {
        Emulator.item(4, 7);
        assertEquals(8, GameMain.state);
        boolean vibration = GameMain.vibrationOn;
        // The first option is selected on entry, and FIRE toggles vibration.
        Emulator.key(Emulator.FIRE);
        assertEquals(!vibration, GameMain.vibrationOn);
        Emulator.key(Emulator.DOWN);
        int music = SoundPlayer.musicVolumeLevel;
        Emulator.key(Emulator.LEFT);
        // Volumes step by 25.
        assertEquals(music - 25, SoundPlayer.musicVolumeLevel);
        Emulator.key(Emulator.DOWN);
        // Five LEFT steps take the sound volume to where sound is off; one RIGHT then gives 25 and
        // turns it on again.
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.LEFT);
        }
        assertFalse(SoundPlayer.soundEnabled);
        Emulator.key(Emulator.RIGHT);
        assertEquals(25, SoundPlayer.soundVolumeLevel);
        assertTrue(SoundPlayer.soundEnabled);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
        // the settings are stored when the soundPlayer are left
        Settings.init();
        // The volume is zeroed so that prepare must restore it from the reloaded record.
        SoundPlayer.musicVolumeLevel = 0;
        Settings.prepare();
        assertEquals(music - 25, SoundPlayer.musicVolumeLevel);
    }

    @Test
    public void aboutShowsPagedInstructionsAndCredits() {
        // About is item 3 (state 33); its first entry opens page 7, and the second opens page 34.
        Emulator.item(3, 7);
        assertEquals(33, GameMain.state);
        Emulator.key(Emulator.FIRE);
        assertEquals(7, GameMain.state);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(33, GameMain.state);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(34, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void profileShowsStatsAchievementsAndResetsTheStats() throws Exception {
        // The stats are written through a separate Profile before the screen opens, so the screen
        // must read them from storage.
        Profile stored = new Profile();
        stored.totalScore = 900;
        stored.gamesPlayed = 3;
        stored.saveStats();
        Emulator.item(2, 7);
        assertEquals(4, GameMain.state);
        // The profile submenu has four items; item 0 shows the stats.
        Emulator.item(0, 4);
        assertEquals(6, GameMain.state);
        assertTrue(GameHost.game.statsValues.contains("900"));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.item(2, 4);
        assertEquals(5, GameMain.state);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.item(3, 4);
        // Item 3 asks for confirmation (23); LEFT_SOFT accepts, which resets the stored stats and
        // returns to the menu.
        assertEquals(23, GameMain.state);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
        Profile restarted = new Profile();
        assertEquals(0, restarted.totalScore);
        assertEquals(0, restarted.gamesPlayed);
    }

    @Test
    public void highScoreTablesSwitchAndMove() {
        Emulator.item(5, 7);
        assertEquals(10, GameMain.state);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(3, GameMain.state);
    }

    @Test
    public void postScoreInsertsOnlyAQualifyingScoreAndTheNameIsSaved() throws Exception {
        ScorePosting table = new ScorePosting(null, GameHost.game, Font.getDefaultFont(), 0, 0, 2, 8, 8, 224, 200);
        // with fewer than three names entered any score enters the table
        assertTrue(table.isHighScore(50));
        // Fills three places with 500, 400 and 300; FIRE and LEFT_SOFT finish each entry, leaving
        // state 2.
        for (int score = 500; score >= 300; score -= 100) {
            table.postScore(score);
            table.handleKey(Emulator.FIRE);
            table.handleKey(Emulator.LEFT_SOFT);
            assertEquals(2, table.state);
        }
        // With the table full, 50 is below the lowest (300) and is refused, while 350 qualifies
        // and opens name entry (state 0).
        assertFalse(table.isHighScore(50));
        table.postScore(50);
        assertEquals(2, table.state);
        table.postScore(350);
        assertEquals(0, table.state);
        table.handleKey(Emulator.FIRE);
        table.handleKey(Emulator.FIRE);
        table.handleKey(Emulator.RIGHT_SOFT);
        table.handleKey(Emulator.LEFT_SOFT);
        assertEquals(2, table.state);
        // Reads the saved table straight from record store HS0 to see the name as stored.
        RecordStore store = RecordStore.openRecordStore("HS0", false);
        String record = new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()), "UTF-8");
        store.closeRecordStore();
        // the name entry starts from the last name, AAA: two locked in, one out
        assertTrue(record.indexOf("AAAA") > 0);
        assertTrue(record.indexOf("AAAAA") < 0);
    }

    @Test
    public void hintBoxWrapsToTheWidthAndAddsTwoEntries() {
        HintBox box = new HintBox();
        // Small plain system font, so a 60-pixel width forces several lines.
        box.setFont(Font.getFont(0, 0, 8));
        box.layout();
        // wrap takes its own result back in. The result ends with two extra entries, the first of
        // them an Integer.
        Vector lines = box.wrap(box.wrap("one two three four five six seven\nXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", 60), 60);
        int text = lines.size() - 2;
        assertTrue(text > 3);
        for (int i = 0; i < text; i++) {
            assertTrue(box.font.stringWidth((String)lines.elementAt(i)) <= 60);
        }
        assertEquals("one", ((String)lines.elementAt(0)).substring(0, 3));
        // The run of X is too wide for 60 pixels, so it is broken, and its last piece is the last
        // text line.
        assertTrue(((String)lines.elementAt(text - 1)).startsWith("X"));
        assertTrue(lines.elementAt(text) instanceof Integer);
    }
}
