/*
 * Integer trigonometry and random helpers. A sine table built once in the static block serves both
 * sin and cos, and angleOf searches that table instead of calling an arctangent.
 */
package unnamed;

import java.util.Random;

/**
 * Angles are whole degrees 0-359; cos and sin are scaled by 1024.
 */
public final class MathUtil {
    private static final int[] SIN = new int[360];
    private static final Random random = new Random();

    static {
        for (int angle = 0; angle < 360; angle++) {
            // Rounds to the nearest integer, so 30 degrees gives 512 and 90 degrees gives 1024.
            SIN[angle] = (int) Math.floor(Math.sin(Math.toRadians(angle)) * 1024 + 0.5);
        }
    }

    public static int sin(int angle) {
        return SIN[wrapAngle(angle)];
    }

    public static int cos(int angle) {
        // cos(a) equals sin(a + 90), so cos(0) reads SIN[90], which is 1024.
        return SIN[wrapAngle(angle + 90)];
    }

    /**
     * The heading of (dx, dy) with y pointing up: of the angles ahead of it, the one whose unit
     * vector crosses it least; 0 for (0, 0).
     */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        int bestCross = Integer.MAX_VALUE;
        for (int angle = 0; angle < 360; angle++) {
            // The cross product is zero when the unit vector is parallel to (dx, dy). The
            // dot-product test below keeps the forward one of the two parallel angles. For (0, 5),
            // angle 90 gives cross 0 and dot 5120.
            int cross = abs(dy * cos(angle) - dx * sin(angle));
            if (dx * cos(angle) + dy * sin(angle) > 0 && cross < bestCross) {
                best = angle;
                bestCross = cross;
            }
        }
        return best;
    }

    public static int wrapAngle(int angle) {
        // The % operator keeps the sign, so 360 is added before the second modulo. -30 gives 330,
        // and 400 gives 40.
        return (angle % 360 + 360) % 360;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // The root is truncated toward zero, so (0, 0) to (1, 1) gives 1.
        return (int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int random(int bound) {
        return random.nextInt(bound);
    }

    public static int randomRange(int low, int high) {
        // Both ends are included: randomRange(2, 4) returns 2, 3 or 4.
        return low + random.nextInt(high - low + 1);
    }
}
