import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// runs the real MIDlet in MicroEmulator's headless mode and drives its canvas
final class Emulator {
    /**
     * MIDP soft-key codes and the keypad digits 5, 2, 8, 4 and 6 as key codes.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    private static Graphics graphics;

    /**
     * Starts the MIDlet once per JVM; later calls return the running game, so test classes share
     * its state.
     */
    static GameMain start() throws Exception {
        if (GameHost.game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameHost"});
            graphics = Image.createImage(240, 320).getGraphics();
            // Waits for state 2; LEFT_SOFT answers it, leaving the menu with music on.
            waitFor(2);
            key(LEFT_SOFT);
            settle();
        }
        return GameHost.game;
    }

    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 500 && GameMain.state != state; i++) {
            Thread.sleep(20);
        }
    }

    // runs the call on the event thread, as MicroEmulator delivers keys and paints
    static void onEventThread(Runnable call) {
        final boolean[] done = new boolean[1];
        // The done flag lets the caller wait for the call's end, even when it throws.
        Display2.display.callSerially(() -> {
            try {
                call.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            try {
                // Tested under the lock, so a notify sent before the wait is not missed; after 5 s
                // or an interrupt the caller goes on regardless.
                if (!done[0]) {
                    done.wait(5000);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void key(int code) {
        onEventThread(() -> {
            GameHost.game.keyPressed(code);
            GameHost.game.keyReleased(code);
        });
        settle();
    }

    // holds the key down until release, so that the play loop sees it
    static void press(int code) {
        onEventThread(() -> GameHost.game.keyPressed(code));
    }

    static void release(int code) {
        onEventThread(() -> GameHost.game.keyReleased(code));
    }

    // paints until the state is reached, as the play loop runs on its own
    static void reach(int state) throws InterruptedException {
        for (int i = 0; i < 300 && GameMain.state != state; i++) {
            settle();
            Thread.sleep(10);
        }
        settle();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void touch(int x, int y) {
        onEventThread(() -> {
            GameHost.game.pointerPressed(x, y);
            GameHost.game.pointerReleased(x, y);
        });
        settle();
    }

    // paints until the screen's slide in or out has ended
    static void settle() {
        onEventThread(() -> {
            // At most 200 paints, so a slide that never ends cannot hang the test.
            for (int i = 0; i < 200; i++) {
                GameHost.game.paint(graphics);
                if (GameHost.game.scrollDirection == 0) {
                    break;
                }
            }
            GameHost.game.paint(graphics);
        });
    }

    // touches the item of a centred list of the given length
    static void item(int index, int count) {
        // Each row is rowHeight plus 3, centred on the 320-pixel height: with row 23 and 7 items,
        // item 0's centre is at y 79 + 11 = 90.
        int row = GameHost.game.rowHeight + 3;
        touch(120, (320 - count * row) / 2 + index * row + row / 2);
    }
}
