/*
 * Holds one popup's rows and its highlighted index. show replaces both and makes the popup
 * visible, and hide only clears visible. While visible, BaseScreen forwards all input here and
 * paints the popup. top is recomputed from the row count and the current Scale values on every
 * call, so the popup grows upward from the soft-key bar as rows are added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Display;

/**
 * The popup list of MenuItems over the soft-key bar.
 */
public final class MenuManager {
    private static MenuManager instance;
    private Vector items = new Vector();
    private int selected;
    public boolean visible;

    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    public final void show(Vector items, int selected) {
        // Keeps the caller's Vector and does not clamp selected to the row count.
        this.items = items;
        this.selected = selected;
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    private int top() {
        // For example, height 320, a 20 px bar, 3 rows of 20 and a margin of 4 give 320 - 20 - 60
        // - 8 = 232.
        return Display.screenHeight - Display.rightMargin - items.size() * Scale.rowHeight - (Scale.margin << 1);
    }

    /**
     * Up and down move the selection, fire or a tap on a row chooses it (the popup closes first),
     * the right soft key closes the popup.
     */
    public final void handleInput() {
        int chosen = -1;
        if (Display.keyDown(2)) {
            // Adding the row count keeps the value non-negative: from row 0 with 3 rows, up gives
            // (0 + 2) % 3 = 2. Both moves require a non-empty list.
            selected = (selected + items.size() - 1) % items.size();
        } else if (Display.keyDown(8)) {
            selected = (selected + 1) % items.size();
        } else if (Display.keyDown(5)) {
            chosen = selected;
        } else if (Display.keyDown(Display.SOFT_RIGHT)) {
            hide();
        } else if (Display.pointerPressed && Display.pointerY >= top() + Scale.margin) {
            // With top 232, margin 4 and rows of 20, a tap at y 260 gives (260 - 236) / 20 = 1.
            // Taps above the list are ignored, and taps below the last row fail the range check.
            chosen = (Display.pointerY - top() - Scale.margin) / Scale.rowHeight;
        }
        if (chosen >= 0 && chosen < items.size()) {
            // The popup is hidden before the choice runs, so a choice that opens a new popup, such
            // as HelpMenu or OptionsMenu, stays visible.
            hide();
            ((MenuItem) items.elementAt(chosen)).choose();
        }
    }

    public final void paint(Graphics graphics) {
        int y = top();
        graphics.setColor(0x202040);
        graphics.fillRect(0, y, Display.screenWidth, Display.screenHeight - Display.rightMargin - y);
        for (int index = 0; index < items.size(); index++) {
            if (index == selected) {
                graphics.setColor(0x5060a0);
                graphics.fillRect(0, y + Scale.margin + index * Scale.rowHeight, Display.screenWidth, Scale.rowHeight);
            }
            Display.bodyFont.draw(graphics, ((MenuItem) items.elementAt(index)).label, Scale.margin, y + Scale.margin + index * Scale.rowHeight + 2, 0);
        }
    }
}
