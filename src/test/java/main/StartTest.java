/*
 * Checks at the first turn that the phone's game matches Phone's server: the same board and phone
 * id, the computer's name and 500 maxHp, the end-turn overlay and 16-pixel tiles.
 */
package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import server.GameServer;
import unnamed.Labels;

public class StartTest {
    @Test
    public void aMatchStartsOnTheStandInsBoard() {
        awaitTurn();
        synchronized (board) {
            assertArrayEquals(server.board, types());
            assertEquals(GameServer.PHONE, local().id);
            assertEquals("CPU", cpu().getName());
            assertEquals(500, cpu().maxHp);
            assertEquals(Labels.END_TURN, board.overlay.label);
            assertEquals(16, field(board, "tileSize"));
        }
    }
}
