/*
 * Pins MathUtil's integer helpers. cos and sin scale by 1024 and round-trip through angleOf in
 * degrees with y up, wrapAngle maps -90 to 270 and 725 to 5, and random draws stay in range.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void anglesRoundTripWithYUp() {
        for (int angle = 0; angle < 360; angle += 15) {
            assertEquals(angle, MathUtil.angleOf(MathUtil.cos(angle), MathUtil.sin(angle)));
        }
        assertEquals(90, MathUtil.angleOf(0, 5));
        assertEquals(1024, MathUtil.cos(-360));
        assertEquals(270, MathUtil.wrapAngle(-90));
        assertEquals(5, MathUtil.wrapAngle(725));
    }

    @Test
    public void distanceAbsAndRandomRanges() {
        // A dx of 3 and a dy of 4 give 5.
        assertEquals(5, MathUtil.distance(1, 1, -2, -3));
        assertEquals(7, MathUtil.abs(-7));
        boolean[] seen = new boolean[3];
        for (int draw = 0; draw < 300; draw++) {
            int value = MathUtil.randomRange(-1, 1);
            seen[value + 1] = true;
            assertTrue(MathUtil.random(3) < 3);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
