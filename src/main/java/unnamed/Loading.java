package unnamed;

import main.Display;

/**
 * The text Display draws over the screen while something loads.
 */
public final class Loading {
    public static String text;

    public static void show(String text) {
        Loading.text = text;
        Display.refresh();
    }

    public static void hide() {
        text = null;
        Display.refresh();
    }
}
