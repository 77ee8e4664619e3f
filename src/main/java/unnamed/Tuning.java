/*
 * Holds one global mutable int, restFrame, starting at 0.
 */
package unnamed;

public final class Tuning {
    public static int restFrame = 0;
}
