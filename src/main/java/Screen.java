/*
 * Declares what a hosting screen offers its components: drawing of popups, panels, messages and
 * buttons, indexed titles, an idle check and the start of an exit animation.
 */
import javax.microedition.lcdui.Graphics;

// the screen that hosts ScorePosting's name entry and tables
interface Screen {
    void drawPopupScreen(Graphics graphics);

    void drawPanel(Graphics graphics, int x, int y, int w, int h);

    void drawMessage(Graphics graphics, String message);

    void drawMessageIfAny(Graphics graphics, String message);

    boolean isIdle();

    void drawButton(Graphics graphics, int x, int y, int w, int h, boolean focused, boolean pressed);

    String screenTitle(int index);

    void startExitAnimation();
}
