/*
 * Sizes derived from the screen by BaseScreen.layoutBoard. They stay at their defaults until it
 * first runs.
 */
package unnamed;

public final class Scale {
    public static int factor = 1;
    public static int textHeight;
    public static int rowHeight;
    public static int margin;
}
