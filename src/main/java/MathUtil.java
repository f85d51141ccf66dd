/*
 * Random integers, degree-based sine and cosine scaled by 256, image loading that logs failures
 * and returns null instead of throwing, and a garbage-collection request.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

final class MathUtil {
    static Class resourceClass = MathUtil.class;
    private static final Random random = new Random();

    // 0 .. n - 1
    static int random(int n) {
        return random.nextInt(n);
    }

    // angle in degrees, result in fixed point x256
    static int sin(long angle) {
        // 90 degrees gives 256 and 30 gives 127; the cast truncates toward zero.
        return (int)(Math.sin(Math.toRadians(angle % 360L)) * 256.0);
    }

    static int cos(long angle) {
        return (int)(Math.cos(Math.toRadians(angle % 360L)) * 256.0);
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            Log.write("loadImage " + path + ": " + e.toString());
            return null;
        }
    }

    static void clear() {
        System.gc();
    }
}
