/*
 * Checks MoveFinder on fixed boards. The base (row + col) % 6 layout has no swap, changing a few
 * cells creates one, and the source and target found are the swapped cells. Negative types never
 * count toward a line.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoveFinderTest {
    /**
     * Type (row + col) % 6 with the given cells changed: no three in line and no swap of its own.
     */
    private static Gem[][] board(int... cellTypePairs) {
        Gem[][] tiles = new Gem[8][8];
        for (int index = 0; index < 64; index++) {
            tiles[index / 8][index % 8] = new Gem(0, 0, (index / 8 + index % 8) % 6);
        }
        for (int pair = 0; pair < cellTypePairs.length; pair += 2) {
            // Arguments come in cell, type pairs, so board(8, 2) sets cell 8 to type 2.
            tiles[cellTypePairs[pair] / 8][cellTypePairs[pair] % 8].type = (short) cellTypePairs[pair + 1];
        }
        return tiles;
    }

    @Test
    public void findsTheFirstSwapWithTheRightOrLowerNeighbour() {
        MoveFinder none = new MoveFinder(board());
        assertEquals(-1, none.getSourceIndex());
        assertEquals(-1, none.getTargetIndex());
        // 2 at 8 and 10: swapping 17 up into 9 lines up row 1.
        MoveFinder up = new MoveFinder(board(8, 2, 10, 2, 17, 2, 9, 5));
        assertEquals(9, up.getSourceIndex());
        assertEquals(17, up.getTargetIndex());
        // 0 at 8, 9 and 11: swapping 10 and 11 lines up row 1.
        MoveFinder right = new MoveFinder(board(8, 0, 9, 0, 11, 0, 10, 3));
        assertEquals(10, right.getSourceIndex());
        assertEquals(11, right.getTargetIndex());
    }

    @Test
    public void negativeTypesNeverLineUp() {
        // Cells 0, 1 and 10 hold -1, so swapping cell 2 down with 10 would give row 0 three -1s,
        // yet no move is found.
        assertEquals(-1, new MoveFinder(board(0, -1, 1, -1, 10, -1)).getTargetIndex());
        short[] types = {-2, -2, -2};
        assertFalse(MoveFinder.lines(types, 0));
    }
}
