/*
 * Holds the screen state and behaviour that game screens share: the seats, the turn and timer
 * fields, and the soft-key menus. Each tick, Display calls handleInput and then update under the
 * screen lock. handleInput sends input to the popup while MenuManager is visible, then to the
 * result panel, and otherwise to the soft keys. The soft keys end in MenuItem.choose and from
 * there in onCommand. layoutBoard derives the Scale and Display sizes that paint, MenuManager and
 * the result panel all read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Display;
import main.GameMidlet;

/**
 * A screen with the soft-key bar, the popup menu and the result panel. GemBoard is the one there
 * is.
 */
public abstract class BaseScreen {
    /**
     * Command -2 matches no case in onCommand, so choosing this item does nothing here.
     */
    public static final MenuItem NO_MENU = new MenuItem("", -2);
    /**
     * Command -1 makes onCommand call reset.
     */
    public static final MenuItem RESULT_MENU = new MenuItem(Labels.CLOSE, -1);
    /**
     * The seats; id -1 is an empty seat.
     */
    public static Vector players = new Vector();
    /**
     * The static block creates this many seats, and every seat loop runs up to it.
     */
    public static int playerCount = 2;
    public int turnPlayer = -1;
    public boolean running;
    public boolean finished;
    public int timeLimitSec;
    public long deadlineMillis;
    public long nowMillis;
    public MenuItem activeMenu;
    public MenuItem overlay;
    public MenuItem nextMenu;

    static {
        for (int index = 0; index < playerCount; index++) {
            players.addElement(new Player());
        }
    }

    public static Player getPlayer(int id) {
        for (int index = 0; index < playerCount; index++) {
            Player player = (Player) players.elementAt(index);
            // A seat with id -1 is never returned, even when asked for -1. The method returns null
            // when no seat holds the id.
            if (player.id == id && id != -1) {
                return player;
            }
        }
        return null;
    }

    public void onCommand(int command, int value) {
        // Commands without a case, such as 0 from the left soft key, do nothing here unless a
        // subclass overrides this method.
        switch (command) {
            case -1:
                reset();
                break;
            case 1:
                Stats.showTip = !Stats.showTip;
                break;
            case 2:
                Session.getInstance().sendAuto();
                break;
            case 3:
                Session.getInstance().sendExtra();
                break;
            case 5:
                GameMidlet.quit();
                break;
        }
    }

    public void layoutBoard() {
        // Needs Display.canvas. screenRight is set from the height, just as screenHeight is.
        Display.screenWidth = Display.canvas.getWidth();
        Display.screenRight = Display.screenHeight = Display.canvas.getHeight();
        // A width of 480 or more doubles the factor. For example, width 480 gives factor 2, margin
        // 8 and messageX 472.
        Scale.factor = Display.screenWidth >= 480 ? 2 : 1;
        Scale.textHeight = Display.font.getHeight();
        // A row is the font height plus 4, for example 16 + 4 = 20. The soft-key bar (rightMargin)
        // is one row tall.
        Scale.rowHeight = Scale.textHeight + 4;
        Scale.margin = 4 * Scale.factor;
        Display.rightMargin = Scale.rowHeight;
        Display.messageX = Display.screenWidth - Scale.margin;
        Display.messageY = Display.screenHeight / 4;
    }

    public final void clearState() {
        // Clears the end flag, the deadline and both soft-key slots, and hides the popup. nextMenu
        // is left as it is.
        finished = false;
        deadlineMillis = 0L;
        activeMenu = null;
        overlay = null;
        clearMenus();
    }

    public final void clearMenus() {
        MenuManager.getInstance().hide();
    }

    public void reset() {
        clearState();
    }

    /**
     * Players walk toward their targets 4 px a tick.
     */
    public void update() {
        for (int index = 0; index < playerCount; index++) {
            Player player = (Player) players.elementAt(index);
            // Each axis moves at most 4 px per tick. A target 10 px to the right is reached in
            // steps of 4, 4 and 2.
            player.x += Math.max(-4, Math.min(4, player.targetX - player.x));
            player.y += Math.max(-4, Math.min(4, player.targetY - player.y));
        }
    }

    /**
     * Advances every seat's animFrame, including empty seats. drawPlayers uses it for the idle
     * bob.
     */
    public final void updateBoardAnimation() {
        for (int index = 0; index < playerCount; index++) {
            ((Player) players.elementAt(index)).animFrame++;
        }
    }

    /**
     * Fire or the bar's centre gives activeMenu's command, the left soft key or the bar's left
     * third command 0, the right soft key or the bar's right third overlay's command. While the
     * popup or the result panel is up, input goes to it and is used up.
     */
    public void handleInput() {
        // The popup takes all input while shown. Clearing it stops a later reader in this tick
        // from also acting on the same keys.
        if (MenuManager.getInstance().visible) {
            MenuManager.getInstance().handleInput();
            Display.clearInput();
            return;
        }
        if (activeMenu == RESULT_MENU) {
            // On the result panel, fire or a tap anywhere chooses its single item.
            if (Display.keyDown(5) || Display.pointerPressed) {
                ResultMenu.getInstance().menu.choose();
            }
            Display.clearInput();
            return;
        }
        int third = -1;
        // A tap inside the bar is used up here, so code that reads pointerPressed later in this
        // tick no longer sees it.
        if (Display.pointerPressed && Display.pointerY >= Display.screenHeight - Display.rightMargin) {
            Display.pointerPressed = false;
            // Picks the third of the bar. With width 240, a tap at x 170 gives 170 * 3 / 240 = 2,
            // the right third.
            third = Display.pointerX * 3 / Display.screenWidth;
        }
        // Only one branch runs per tick, and the left soft key takes precedence. The centre and
        // right slots do nothing while their item is null.
        if (Display.keyDown(Display.SOFT_LEFT) || third == 0) {
            onCommand(0, 0);
        } else if ((Display.keyDown(5) || third == 1) && activeMenu != null) {
            activeMenu.choose();
        } else if ((Display.keyDown(Display.SOFT_RIGHT) || third == 2) && overlay != null) {
            overlay.choose();
        }
    }

    public void paint(Graphics graphics) {
        Display.drawFrame(graphics);
        int top = Display.screenHeight - Display.rightMargin;
        graphics.setColor(0x303030);
        graphics.fillRect(0, top, Display.screenWidth, Display.rightMargin);
        // The left slot always shows the same string, whatever command 0 does.
        Display.bodyFont.draw(graphics, Strings.values[2], Scale.margin, top + 2, 0);
        if (activeMenu != null) {
            Display.bodyFont.draw(graphics, activeMenu.label, Display.screenWidth / 2, top + 2, 2);
        }
        if (overlay != null) {
            Display.bodyFont.draw(graphics, overlay.label, Display.screenWidth - Scale.margin, top + 2, 1);
        }
        if (MenuManager.getInstance().visible) {
            MenuManager.getInstance().paint(graphics);
        }
        if (activeMenu == RESULT_MENU) {
            ResultMenu result = ResultMenu.getInstance();
            graphics.setColor(0x202040);
            graphics.fillRect(result.menuX, result.menuY, result.contentWidth, result.menuHeight);
            // The title strip is menuWidth wide, centred, one row above the panel body.
            graphics.fillRect((Display.screenWidth - result.menuWidth) / 2, result.menuY - Scale.rowHeight, result.menuWidth, Scale.rowHeight);
            Display.titleFont.draw(graphics, result.title, Display.screenWidth / 2, result.menuY - Scale.rowHeight + 2, 2);
            Vector items = result.items;
            for (int index = 0; index < items.size(); index++) {
                // Text rows start one margin below menuY and are spaced a row apart.
                Display.bodyFont.draw(graphics, (String) items.elementAt(index), Display.screenWidth / 2, result.menuY + Scale.margin + index * Scale.rowHeight, 2);
            }
            // The item's label sits near the panel's bottom edge, raised by panelPadding plus one
            // margin.
            Display.titleFont.draw(graphics, result.menu.label, Display.screenWidth / 2, result.menuY + result.menuHeight - Layout.panelPadding - Scale.margin, 2);
        }
    }

    /**
     * Clears the screen and, while a game runs, draws the board's background.
     */
    public void paintContent(Graphics graphics) {
        Display.drawFrame(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        if (running) {
            drawBoardBackground(graphics);
        }
    }

    /**
     * Empty hook for subclasses. paintContent calls it only while running.
     */
    public void drawBoardBackground(Graphics graphics) {
    }

    /**
     * Each seated player as a plain figure player.height tall standing at (x, y): red while hit,
     * lying down in the losing pose (9), with a gold head in the winning face (10).
     */
    public final void drawPlayers(Graphics graphics) {
        for (int index = 0; index < playerCount; index++) {
            Player player = (Player) players.elementAt(index);
            if (player.id != -1) {
                // The losing pose draws the figure a third as tall: 30 becomes 10, which leaves a
                // 2 px body under the 8 px head.
                int height = player.pose == 9 ? player.height / 3 : player.height;
                // While no game runs, animFrame / 8 % 2 lifts the figure 1 px on alternate 8-tick
                // spans.
                int y = player.y - height - (running ? 0 : player.animFrame / 8 % 2);
                // The hit colour overrides the seat colour: blue for seat 0, green for the others.
                graphics.setColor(player.hit ? 0xff3030 : index == 0 ? 0x3080ff : 0x30c050);
                graphics.fillRect(player.x - 5, y + 8, 10, height - 8);
                graphics.setColor(player.face == 10 ? 0xffd700 : 0xe0c0a0);
                graphics.fillRect(player.x - 4, y, 8, 8);
            }
        }
    }
}
