/*
 * Holds panelPadding, which BaseScreen subtracts when placing the result panel's item label.
 */
package unnamed;

public final class Layout {
    public static int panelPadding = 14;
}
