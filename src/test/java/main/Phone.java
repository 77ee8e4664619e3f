/*
 * Shared harness for the tests in main. One server and one board live in static fields for the
 * whole JVM. Helpers wait, press keys, tap, drag, read private fields by reflection and build
 * boards indexed row * 8 + col. Checks and writes take the board's lock, the same lock the input
 * calls are made under.
 */
package main;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import server.GameServer;
import unnamed.Gem;
import unnamed.GemBoard;
import unnamed.Labels;
import unnamed.MenuManager;
import unnamed.MoveFinder;
import unnamed.Player;

/**
 * Starts the game server's stand-in and the MIDlet in MicroEmulator's Headless start, once for all
 * tests, and plays the phone: keys and the pointer go through Display's own callbacks under the
 * board's lock, so each lands in the next tick.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final GameServer server;
    static final GemBoard board;

    static {
        try {
            // A maxHp of 500 keeps single hits from ending a match. The 15-second limit is what
            // awaitTurn's 8 s margin and TurnTest's 16 s wait are measured against.
            server = new GameServer(7707, 500, 15);
            Thread thread = new Thread(server);
            // A daemon thread, since run never returns, so the JVM can still exit after the tests.
            thread.setDaemon(true);
            thread.start();
            // The system class loader makes the MIDlet share its classes, and so statics such as
            // GemBoard's instance, with the tests.
            Headless.main(new String[] {"--appclassloader", "system", "main.GameMidlet", "--propertiesjad", "src/main/resources/game.jad"});
            board = GemBoard.getInstance();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void await(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each check runs under the board's lock, so it sees one consistent state between
            // ticks.
            synchronized (board) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Player local() {
        return GameMidlet.localPlayer;
    }

    static Player cpu() {
        return unnamed.BaseScreen.getPlayer(GameServer.CPU);
    }

    /**
     * The phone's turn in a running game with the board idle and at least 8 s on the clock.
     */
    static void awaitTurn() {
        // label is compared by reference, so it must be the Labels.MARK object itself.
        await("the phone's turn", 60, () -> board.running && board.turnPlayer == local().id
                && board.activeMenu != null && board.activeMenu.label == Labels.MARK
                && !MenuManager.getInstance().visible && board.deadlineMillis - System.currentTimeMillis() > 8000);
    }

    /**
     * Waits for the phone's turn, ends it with the right soft key and waits for the computer's.
     */
    static void endTurn() {
        awaitTurn();
        key(SOFT_RIGHT);
        await("the computer's turn", 5, () -> board.turnPlayer == GameServer.CPU);
    }

    static void tick() {
        int frame = Display.frame;
        // Waits for two frames, so at least one whole tick ran after the call and not just the end
        // of a tick already under way.
        await("a tick", 5, () -> Display.frame > frame + 1);
    }

    static void key(int keyCode) {
        synchronized (board) {
            Display.canvas.keyPressed(keyCode);
        }
        tick();
    }

    static void digit(int digit) {
        // KEY_NUM0 to KEY_NUM9 are consecutive in MIDP, so digit 5 sends KEY_NUM5.
        key(Canvas.KEY_NUM0 + digit);
    }

    /**
     * Presses the cell's centre, drags by (dx, dy) and lets go, a tick apart.
     */
    static void drag(int cell, int dx, int dy) {
        int tile = (Integer) field(board, "tileSize");
        // With 16-pixel tiles and boardX 8, cell 10 (row 1, column 2) is pressed at x 8 + 32 + 8 =
        // 48.
        int x = (Integer) field(board, "boardX") + cell % 8 * tile + tile / 2;
        int y = (Integer) field(board, "boardY") + cell / 8 * tile + tile / 2;
        synchronized (board) {
            Display.canvas.pointerPressed(x, y);
        }
        tick();
        synchronized (board) {
            Display.canvas.pointerDragged(x + dx, y + dy);
        }
        tick();
        synchronized (board) {
            Display.canvas.pointerReleased(x + dx, y + dy);
        }
        tick();
    }

    static void tap(int x, int y) {
        synchronized (board) {
            Display.canvas.pointerPressed(x, y);
            Display.canvas.pointerReleased(x, y);
        }
        tick();
    }

    static Gem[][] tiles() {
        return (Gem[][]) field(board, "tiles");
    }

    static short[] types() {
        short[] types = new short[64];
        for (int index = 0; index < 64; index++) {
            types[index] = tiles()[index / 8][index % 8].type;
        }
        return types;
    }

    static boolean anyLine(short[] types) {
        for (int index = 0; index < 64; index++) {
            if (MoveFinder.lines(types, index)) {
                return true;
            }
        }
        return false;
    }

    static int falling() {
        int count = 0;
        for (int index = 0; index < 64; index++) {
            count += tiles()[index / 8][index % 8].falling ? 1 : 0;
        }
        return count;
    }

    /**
     * A board with no three in line and no swap that lines any up: type (row + col) % 6.
     */
    static byte[][] noMove() {
        byte[][] values = new byte[8][8];
        for (int index = 0; index < 64; index++) {
            // Neighbours in a row or column differ by one mod 6, so no two of a kind sit side by
            // side.
            values[index / 8][index % 8] = (byte) ((index / 8 + index % 8) % 6);
        }
        return values;
    }

    /**
     * Deals the phone and the stand-in the same board, as a sync would.
     */
    static void deal(byte[][] values) {
        // Both copies change under one lock, so no tick sees them differ.
        synchronized (board) {
            board.copyBoardValues(values);
            for (int index = 0; index < 64; index++) {
                server.board[index] = values[index / 8][index % 8];
            }
        }
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass fails with AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
