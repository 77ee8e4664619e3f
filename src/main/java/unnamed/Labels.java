/*
 * Fixed text for menu labels and prompts. suffix always returns an empty string, so appending it
 * changes nothing.
 */
package unnamed;

public final class Labels {
    public static final String MARK = "Mark";
    public static final String END_TURN = "End";
    public static final String LOADING = "Loading";
    public static final String HINT = "Hint";
    public static final String AUTO = "Auto";
    public static final String EXTRA = "Extra";
    public static final String CANCEL = "Cancel";
    public static final String EXIT = "Exit";
    public static final String CLOSE = "Close";

    public static String suffix() {
        return "";
    }
}
