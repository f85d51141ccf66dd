import javax.microedition.lcdui.Display;

final class Display2 {
    static Display display;
    // the full-screen canvas size, set at start
    static int width;
    static int height;
    // the sizes TextManager.setFont switches on
    static final int fontMain = 0;
    static final int fontTitle = 8;

    static int mapRange(int value, int range, int target) {
        return value * target / range;
    }
}
