/*
 * Loads PNG resources on demand and keeps each result in Cache, failures included. A missing file
 * is therefore tried only once until Resources.clear empties the cache.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Images {
    /**
     * /id.png, loaded once into the cache; a slot with id -1 when it can't be loaded.
     */
    public static ImageSlot get(short id) {
        // Hashtable needs object keys, so the id is boxed. Equal Shorts find the same entry.
        Short key = new Short(id);
        ImageSlot slot = (ImageSlot) Cache.getInstance().get(key);
        if (slot == null) {
            try {
                slot = new ImageSlot(id, Image.createImage("/" + id + ".png"));
            } catch (IOException e) {
                slot = new ImageSlot((short) -1, null);
            }
            Cache.getInstance().put(key, slot);
        }
        return slot;
    }

    public static void draw(Graphics graphics, int id, int x, int y, int anchor) {
        ImageSlot slot = get((short) id);
        // Failed slots are skipped without drawing anything.
        if (slot.id != -1) {
            graphics.drawImage(slot.image, x, y, anchor);
        }
    }
}
