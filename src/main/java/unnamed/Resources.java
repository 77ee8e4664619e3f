/*
 * Empties the shared Cache so later Images.get calls reload from resources, then asks the VM to
 * collect garbage.
 */
package unnamed;

public final class Resources {
    /**
     * Frees the images the last game loaded.
     */
    public static void clear() {
        Cache.getInstance().clear();
        System.gc();
    }
}
