/*
 * Splits Strings.values[7] at each newline into popup rows and opens the popup on the first row.
 */
package unnamed;

import java.util.Vector;

/**
 * Shows the help text in the popup, a line a row; choosing any row closes it.
 */
public final class HelpMenu implements Runnable {
    public void run() {
        Vector lines = new Vector();
        String text = Strings.values[7];
        int start = 0;
        // start moves past each newline in turn. The text after the last newline becomes the final
        // row, so "a\nb" gives two rows.
        for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start = end + 1)) {
            lines.addElement(new MenuItem(text.substring(start, end), 4));
        }
        lines.addElement(new MenuItem(text.substring(start), 4));
        MenuManager.getInstance().show(lines, 0);
    }
}
