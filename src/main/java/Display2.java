import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

final class Display2 {
    static Display display;
    // the full-screen canvas size, set at start
    static int width;
    static int height;
    // the sizes TextManager.setFont switches on
    static final int fontMain = Font.SIZE_MEDIUM;
    static final int fontTitle = Font.SIZE_SMALL;

    static int mapRange(int value, int range, int target) {
        // Multiplying first keeps precision: mapRange(150, 240, 480) gives 300.
        return value * target / range;
    }
}
