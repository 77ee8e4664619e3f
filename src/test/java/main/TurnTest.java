/*
 * Checks a turn on the phone against Phone's server. A drag or the keys make a swap, and a swap
 * that lines nothing goes back. The right soft key or the clock ends a turn, and a board with no
 * move is passed.
 */
package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import server.GameServer;
import unnamed.BaseScreen;
import unnamed.Labels;
import unnamed.MoveFinder;
import unnamed.Player;

public class TurnTest {
    /**
     * A drag past half a tile swaps; the lines clear, drop and cascade on the phone as on the
     * stand-in until none is left, and then the turn ends.
     */
    @Test
    public void aDragSwapsClearsAndEndsTheTurn() {
        awaitTurn();
        MoveFinder move = new MoveFinder(tiles());
        int tile = (Integer) field(board, "tileSize");
        // MoveFinder pairs a cell only with its right or lower neighbour, so a target of source +
        // 1 means right and anything else means one row down.
        boolean right = move.getTargetIndex() == move.getSourceIndex() + 1;
        drag(move.getSourceIndex(), right ? tile : 0, right ? 0 : tile);
        await("the computer's turn", 10, () -> board.turnPlayer == GameServer.CPU);
        assertArrayEquals(server.board, types());
        assertFalse(anyLine(types()));
        for (int index = 0; index < 2; index++) {
            Player player = (Player) BaseScreen.players.elementAt(index);
            // The phone's hp plus its pending hpDelta must equal the server's hp.
            assertEquals(server.hp[player.id], player.hp + player.hpDelta);
        }
    }

    @Test
    public void keysMarkAGemAndSwapItWithANeighbour() {
        awaitTurn();
        MoveFinder move = new MoveFinder(tiles());
        int selected = (Integer) field(board, "selected");
        // Columns come first: 4 and 6 move the cursor by one cell, then 8 and 2 move it by a row,
        // with 8 going down.
        while (selected % 8 != move.getSourceIndex() % 8) {
            digit(selected % 8 < move.getSourceIndex() % 8 ? 6 : 4);
            selected = (Integer) field(board, "selected");
        }
        while (selected != move.getSourceIndex()) {
            digit(selected < move.getSourceIndex() ? 8 : 2);
            selected = (Integer) field(board, "selected");
        }
        digit(5);
        // 5 marks the cell and a second 5 unmarks it. A third 5 followed by a direction then swaps
        // right or down.
        assertEquals(selected, field(board, "swapTarget"));
        digit(5);
        assertEquals(-1, field(board, "swapTarget"));
        digit(5);
        digit(move.getTargetIndex() == selected + 1 ? 6 : 8);
        await("the computer's turn", 10, () -> board.turnPlayer == GameServer.CPU);
    }

    @Test
    public void aSwapThatLinesUpNothingGoesBack() {
        awaitTurn();
        short[] types = types();
        int cell = 0;
        // Skips equal neighbours, whose swap would show no change, and cells unfit to swap.
        while (types[cell] == types[cell + 1] || unfit(types, cell)) {
            cell++;
        }
        int left = cell;
        drag(cell, (Integer) field(board, "tileSize"), 0);
        await("the swap", 2, () -> types()[left] == types[left + 1]);
        // Compared with the old board's types[left], this means the swap has been undone and the
        // cursor is back to marking.
        await("the swap back", 2, () -> types()[left] == types[left] && board.activeMenu.label == Labels.MARK);
        assertEquals(local().id, board.turnPlayer);
    }

    /**
     * True for a cell on the right edge, or one whose swap with its right neighbour lines up three.
     */
    private static boolean unfit(short[] types, int cell) {
        short[] swapped = types.clone();
        swapped[cell] = types[cell + 1];
        swapped[cell + 1] = types[cell];
        return cell % 8 == 7 || MoveFinder.lines(swapped, cell) || MoveFinder.lines(swapped, cell + 1);
    }

    @Test
    public void theRightSoftKeyEndsTheTurn() {
        endTurn();
    }

    @Test
    public void theTurnEndsWhenTheTimeRunsOut() {
        awaitTurn();
        // 16 s covers the 15-second limit that Phone's server sets.
        await("the computer's turn", 16, () -> board.turnPlayer == GameServer.CPU);
    }

    /**
     * With no swap on the board at the start of its turn the phone passes, and the stand-in deals a
     * fresh board that drops in.
     */
    @Test
    public void aBoardWithNoMoveIsPassed() {
        awaitTurn();
        deal(noMove());
        synchronized (board) {
            // Restarting the turn makes the phone look for a move. On the pass, the server plays
            // the computer on this board, finds no swap and deals a new one.
            board.startTurn(local().id);
        }
        await("a fresh board", 5, () -> falling() == 64);
    }
}
