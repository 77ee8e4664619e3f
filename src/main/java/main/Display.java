/*
 * Runs the game loop and collects input for it. run loops forever on its own thread: each tick it
 * bumps frame, then lets the current screen handle input and update while holding the screen's
 * lock, then clears the tick's input and asks for a repaint. The key and pointer callbacks only
 * record state (the keys bits, the pointer flags and the position). Screens read that state
 * through keyDown, pointerInside and dragX/dragY on the next tick. BaseScreen.layoutBoard writes
 * the layout fields and the painters read them. Flash messages are queued with a start frame, and
 * paint draws them over the screen until they expire.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.Loading;

/**
 * The full-screen canvas: runs the game loop, keeps the tick's input and the layout that the
 * screen reads, and draws the flash messages.
 */
public final class Display extends Canvas implements Runnable {
    /**
     * SOFT_LEFT and SOFT_RIGHT are bit numbers just above the digits 0-9, so every mapped key
     * shares the one keys int.
     */
    public static final int SOFT_LEFT = 10;
    public static final int SOFT_RIGHT = 11;
    public static Display canvas;
    public static BaseScreen screen;
    /**
     * Counts ticks, one per pass of run. Flash timing and the idle bob in drawPlayers read it.
     */
    public static int frame;
    public static int layoutMode = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenRight;
    public static int rightMargin;
    public static int messageX;
    public static int messageY;
    /**
     * pointerPressed and pointerReleased hold for one tick only, because clearInput drops them.
     * dragging stays true from press until release.
     */
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean dragging;
    public static int pointerX;
    public static int pointerY;
    /**
     * Where the current press began. dragX and dragY measure from here.
     */
    private static int pressX;
    private static int pressY;
    /**
     * Bit n is set in the tick key n went down: the keypad digits, SOFT_LEFT and SOFT_RIGHT.
     */
    private static int keys;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final GameFont titleFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xffffff);
    public static final GameFont bodyFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff);
    public static final GameFont hudFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xffe040);
    /**
     * Flash messages: each an Object[] of its text and int[] {x, y, align, first frame}.
     */
    private static final Vector flashes = new Vector();

    /**
     * Registers this instance as canvas, which refresh and layoutBoard read, so it must be built
     * before the screen is laid out.
     */
    public Display() {
        setFullScreenMode(true);
        canvas = this;
    }

    /**
     * About 20 ticks a second. The tick runs under the screen's lock, which Session takes too.
     */
    public void run() {
        while (true) {
            // screen must already be set when the thread starts, or this lock throws. GameMidlet
            // sets it before starting the thread.
            synchronized (screen) {
                frame++;
                screen.handleInput();
                screen.update();
                // Cleared after the screen has used the input, so each recorded press is acted on
                // in one tick only.
                clearInput();
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void clearInput() {
        keys = 0;
        pointerPressed = false;
        pointerReleased = false;
    }

    public static boolean keyDown(int key) {
        // For example, keyDown(5) tests bit 1 << 5, which is 32.
        return (keys & 1 << key) != 0;
    }

    public static int dragX() {
        // Positive when the pointer has moved left of or above the press point. A press at x 100
        // that is now at 70 gives 30.
        return pressX - pointerX;
    }

    public static int dragY() {
        return pressY - pointerY;
    }

    public static boolean pointerInside(int x, int y, int width, int height) {
        // Half-open on both axes: x counts from x up to but not including x + width.
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }

    public static void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void flash(String text, int x, int y, int align, int delay) {
        // Stores an absolute first frame. At frame 100 with delay 10, the message shows from frame
        // 110 through 149.
        flashes.addElement(new Object[] {text, new int[] {x, y, align, frame + delay}});
    }

    public static void drawFrame(Graphics graphics) {
        // Undoes any translation the screen left and resets the clip to the whole screen, so later
        // drawing uses plain screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The screen, then the flash messages that are due (each shows for 40 ticks), then Loading's
     * text.
     */
    protected void paint(Graphics graphics) {
        if (screen != null) {
            screen.paint(graphics);
        }
        drawFrame(graphics);
        // Walks backwards so that removing an element never skips the one after it.
        for (int index = flashes.size() - 1; index >= 0; index--) {
            Object[] flash = (Object[]) flashes.elementAt(index);
            int[] place = (int[]) flash[1];
            if (frame >= place[3] + 40) {
                flashes.removeElementAt(index);
            } else if (frame >= place[3]) {
                hudFont.draw(graphics, (String) flash[0], place[0], place[1], place[2]);
            }
        }
        if (Loading.text != null) {
            titleFont.draw(graphics, Loading.text, getWidth() / 2, getHeight() / 2, 2);
        }
    }

    protected void sizeChanged(int width, int height) {
        if (screen != null) {
            screen.layoutBoard();
        }
    }

    protected void keyPressed(int keyCode) {
        int key = -1;
        // Digit keys map to 0-9. Game actions map onto keypad digits (up 2, left 4, fire 5, right
        // 6, down 8), so screens test one set of numbers. Unmapped keys are ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
        } else if (keyCode == -6) {
            key = SOFT_LEFT;
        } else if (keyCode == -7) {
            key = SOFT_RIGHT;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 2;
                    break;
                case LEFT:
                    key = 4;
                    break;
                case RIGHT:
                    key = 6;
                    break;
                case DOWN:
                    key = 8;
                    break;
                case FIRE:
                    key = 5;
                    break;
            }
        }
        if (key != -1) {
            keys |= 1 << key;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerPressed = true;
        dragging = true;
        // Press and current point start equal, so the drag offsets start at zero.
        pointerX = pressX = x;
        pointerY = pressY = y;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerReleased = true;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }
}
