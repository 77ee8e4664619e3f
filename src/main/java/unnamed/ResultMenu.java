/*
 * A singleton holding the panel's title, text rows, geometry and button item. Callers set these
 * fields, and BaseScreen.paint and handleInput read them. menu must be set before the panel is
 * shown.
 */
package unnamed;

import java.util.Vector;

/**
 * The end-of-game panel; BaseScreen draws it while activeMenu is RESULT_MENU.
 */
public final class ResultMenu {
    private static ResultMenu instance;
    public String title = "";
    public Vector items = new Vector();
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int contentWidth;
    public MenuItem menu;

    public static ResultMenu getInstance() {
        if (instance == null) {
            instance = new ResultMenu();
        }
        return instance;
    }

    public final void hide() {
        // Only replaces the rows with a new empty list. The title, geometry and menu remain.
        items = new Vector();
    }
}
