/*
 * One class serves as both the opener and each entry. Run with no delay, it lists 0, 500, 1000,
 * 1500 and 2000 ms, and each item holds an OptionsMenu carrying that delay.
 */
package unnamed;

import java.util.Vector;

/**
 * Without a delay, shows the auto-play delays to choose; with one, chooses it.
 */
public final class OptionsMenu implements Runnable {
    private final int delayMs;

    public OptionsMenu() {
        this(-1);
    }

    private OptionsMenu(int delayMs) {
        this.delayMs = delayMs;
    }

    public void run() {
        if (delayMs >= 0) {
            AiSettings.delayMs = delayMs;
            return;
        }
        Vector delays = new Vector();
        for (int delay = 0; delay <= 2000; delay += 500) {
            delays.addElement(new MenuItem(delay + " ms", new OptionsMenu(delay)));
        }
        // Preselects the row for the current delay: 1000 ms gives row 2. This holds only when the
        // delay is a multiple of 500 between 0 and 2000.
        MenuManager.getInstance().show(delays, AiSettings.delayMs / 500);
    }
}
