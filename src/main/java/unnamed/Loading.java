/*
 * Display.paint draws the text centred over everything while it is not null. hide clears it and
 * only schedules a repaint.
 */
package unnamed;

import main.Display;

/**
 * The text Display draws over the screen while something loads.
 */
public final class Loading {
    public static String text;

    /**
     * Paints the text before it returns.
     */
    public static void show(String text) {
        Loading.text = text;
        Display.refresh();
        // serviceRepaints blocks until the pending paint has finished.
        Display.canvas.serviceRepaints();
    }

    public static void hide() {
        text = null;
        Display.refresh();
    }
}
