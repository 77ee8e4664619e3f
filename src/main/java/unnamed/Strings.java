/*
 * Global table of interface texts read by index, so callers depend on its order. The tests use 0
 * for auto-play off, 6 as the combo prefix and 7 for help.
 */
package unnamed;

public final class Strings {
    public static final String[] values = {
            "Auto-play off",
            "Auto-play on",
            "Menu",
            "Score ",
            "Turns ",
            "Line up three!",
            "Combo x",
            "Swap two gems to line up\nthree or more of a kind.\nRed and purple hit the rival,\nyellow adds bonus, green heals,\nblue fills mana: full mana\nmakes the next hit a power strike.\nDrag a gem, or mark it with fire\nand press a direction.",
            "Help",
            "Options"
    };
}
