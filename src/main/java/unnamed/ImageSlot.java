/*
 * Pairs an image with its id. Images stores id -1 with a null image to remember a failed load.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSlot {
    public final short id;
    public final Image image;

    public ImageSlot(short id, Image image) {
        this.id = id;
        this.image = image;
    }
}
