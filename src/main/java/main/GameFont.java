/*
 * Wraps a system font and one colour, so each draw sets both on the Graphics before drawing.
 * Display's titleFont, bodyFont and hudFont are instances of it.
 */
package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font in one colour; align 0 is left, 1 right, 2 centre, y is the top.
 */
public final class GameFont {
    private final Font font;
    private final int color;

    public GameFont(int style, int size, int color) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
        this.color = color;
    }

    public final void draw(Graphics graphics, String text, int x, int y, int align) {
        graphics.setFont(font);
        graphics.setColor(color);
        // Any align value other than 0 or 1 centres the text.
        graphics.drawString(text, x, y, Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.RIGHT : Graphics.HCENTER));
    }

    public final int height() {
        return font.getHeight();
    }
}
