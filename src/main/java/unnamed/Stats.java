/*
 * Global mutable texts for the score and turn count, plus a tip flag.
 */
package unnamed;

public final class Stats {
    public static String scoreLine = "0:0";
    public static String turnLine = "0";
    public static boolean showTip;
}
