import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class GameHost extends MIDlet {
    static GameHost midlet;
    static TextManager texts;
    static GameMain game;

    protected void startApp() {
        if (game != null) {
            return;
        }
        midlet = this;
        texts = new TextManager();
        game = new GameMain();
        Display2.display = Display.getDisplay(this);
        // MicroEmulator calls showNotify before it makes the canvas current, and
        // GameMain.showNotify repaints at once: something must be current before it
        Display2.display.setCurrent(new Form(""));
        Display2.display.setCurrent(game);
        Display2.width = game.getWidth();
        Display2.height = game.getHeight();
        game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopMusic();
    }

    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
