/*
 * Loads one PNG from the classpath root and draws equal-sized frames of it, numbered row by row.
 * If loading throws IOException, the image stays null and every draw is skipped.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, left to right and then down.
 */
public final class SpriteSheet {
    private final Image image;
    private final int width;
    private final int height;

    private SpriteSheet(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public static SpriteSheet load(String name, int width, int height) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
        }
        return new SpriteSheet(image, width, height);
    }

    public final void drawFrame(int frame, int x, int y, int transform, int anchor, Graphics graphics) {
        if (image != null) {
            int columns = image.getWidth() / width;
            // With a 64-pixel-wide image and 16 by 16 frames there are 4 columns, so frame 5 is
            // cut from (16, 16).
            graphics.drawRegion(image, frame % columns * width, frame / columns * height, width, height, transform, x, y, anchor);
        }
    }
}
