/*
 * Animates a fixed pool of 64 sparks held in parallel arrays. add claims a slot whose life has run
 * out and gives it a random velocity. Each draw call moves, ages and paints every live spark, so
 * one call is one animation step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the spark particles of the splash and the bonus screen
final class Sparks {
    private int[] x;
    private int[] y;
    private int[] speedX;
    private int[] speedY;
    private int[] life;
    private Image[] images;

    /**
     * Must run before add or draw, which index these arrays without a null check.
     */
    final void init() {
        x = new int[64];
        y = new int[64];
        speedX = new int[64];
        speedY = new int[64];
        life = new int[64];
        images = new Image[64];
    }

    // n sparks at x, y
    final void add(int x, int y, int n) {
        while (n-- > 0) {
            add(x, y, (Image)null);
        }
    }

    final void add(int x, int y, Image image) {
        // Takes the highest-numbered dead slot; when all 64 are alive, the spark is dropped
        // without notice.
        for (int i = life.length - 1; i >= 0; i--) {
            if (life[i] <= 0) {
                // positions are kept in 1/4 pixels
                this.x[i] = x << 2;
                this.y[i] = y << 2;
                speedX[i] = MathUtil.random(17) - 8;
                speedY[i] = -MathUtil.random(12) - 2;
                life[i] = 10 + MathUtil.random(15);
                images[i] = image;
                return;
            }
        }
    }

    final void draw(Graphics g) {
        for (int i = life.length - 1; i >= 0; i--) {
            if (life[i] > 0) {
                x[i] += speedX[i];
                y[i] += speedY[i];
                // Gravity: the vertical speed grows by a quarter pixel each step, so a spark
                // rises, slows and falls.
                speedY[i]++;
                life[i]--;
                if (images[i] != null) {
                    g.drawImage(images[i], x[i] >> 2, y[i] >> 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    // The colour turns from pale yellow to orange once eight or fewer steps
                    // remain.
                    g.setColor(life[i] > 8 ? 0xFFFFA0 : 0xFFA020);
                    g.fillRect(x[i] >> 2, y[i] >> 2, 2, 2);
                }
            }
        }
    }
}
