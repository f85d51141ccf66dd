/*
 * Checks that tapping the seventh of seven centred menu rows ends the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        Emulator.start();
        assertEquals(GameHost.midlet, MIDletBridge.getCurrentMIDlet());
        int row = GameHost.game.rowHeight + 3;
        // Seven rows of rowHeight+3 are centred in 320 pixels; with row 23 the tap lands at 79 +
        // 138 + 11 = 228, mid seventh row.
        Emulator.onEventThread(() -> GameHost.game.pointerPressed(120, (320 - 7 * row) / 2 + 6 * row + row / 2));
        assertNotSame(GameHost.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
