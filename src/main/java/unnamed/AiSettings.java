/*
 * A menu action that sets the shared enabled flag from mode when run. Any mode other than 1 clears
 * it.
 */
package unnamed;

/**
 * Auto-play: mode 1 turns it on, 2 off.
 */
public final class AiSettings implements Runnable {
    public static boolean enabled;
    public static int delayMs = 500;
    private final int mode;

    public AiSettings(int mode) {
        this.mode = mode;
    }

    public void run() {
        enabled = mode == 1;
    }
}
