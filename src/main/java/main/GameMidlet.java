/*
 * Starts the app. The first startApp creates and shows the canvas, installs GemBoard as the screen
 * and lays it out, connects Session to the Server-URL property, and then starts the loop thread.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.GemBoard;
import unnamed.Player;
import unnamed.Session;

public final class GameMidlet extends MIDlet {
    /**
     * The phone's own seat; its id comes from the server's start message.
     */
    public static Player localPlayer = new Player();
    private static GameMidlet instance;

    protected void startApp() {
        // startApp runs again when the app resumes from pause, so later calls return at once.
        if (instance != null) {
            return;
        }
        instance = this;
        Display display = new Display();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
        Display.screen = GemBoard.getInstance();
        // layoutBoard reads Display.canvas, which the constructor above sets. The loop locks on
        // Display.screen, so both must be ready before the thread starts.
        Display.screen.layoutBoard();
        Session.getInstance().connect(getAppProperty("Server-URL"));
        new Thread(display).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Session.getInstance().close();
    }

    public static void quit() {
        // destroyApp closes the session before the app tells the platform it is done.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
