/*
 * A label plus what choosing it does. If an action is given, choose runs it. Otherwise choose
 * calls onCommand(command, 0) on the bound screen, or on whatever Display.screen is at the moment
 * of choosing.
 */
package unnamed;

import main.Display;

public final class MenuItem {
    public final String label;
    public final int command;
    private final Runnable action;
    private final BaseScreen screen;

    public MenuItem(String label, int command) {
        this(label, command, null, null);
    }

    public MenuItem(String label, Runnable action) {
        // Items built with an action carry command 0, which choose never uses.
        this(label, 0, action, null);
    }

    public MenuItem(String label, int command, BaseScreen screen) {
        this(label, command, null, screen);
    }

    private MenuItem(String label, int command, Runnable action, BaseScreen screen) {
        this.label = label;
        this.command = command;
        this.action = action;
        this.screen = screen;
    }

    public final void choose() {
        if (action != null) {
            action.run();
        } else {
            (screen != null ? screen : Display.screen).onCommand(command, 0);
        }
    }
}
