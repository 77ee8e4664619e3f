/*
 * Blocks the caller for up to ms milliseconds. wait releases the board's lock for that time, and a
 * notify on the board ends the wait early.
 */
package unnamed;

/**
 * Waits on the board, so the game loop, which runs under the board's lock, goes on meanwhile.
 */
public final class Pauser {
    public static void pause(int ms) {
        GemBoard board = GemBoard.getInstance();
        synchronized (board) {
            try {
                board.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }
}
