/*
 * One shared Hashtable, created on first use. Images keys it by Short image id, and Resources
 * empties it.
 */
package unnamed;

import java.util.Hashtable;

public final class Cache extends Hashtable {
    private static Cache instance;

    public static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }
}
