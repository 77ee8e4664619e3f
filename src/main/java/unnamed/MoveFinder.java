/*
 * Works on a flat copy of the tile types, indexed row * 8 + col, so tiles must be 8 by 8. The
 * constructor scans cells in order. For each candidate swap it swaps in the copy, tests both moved
 * cells with lines, and swaps back, stopping at the first hit. The getters return -1 when no swap
 * was found.
 */
package unnamed;

/**
 * Finds the first swap of a cell with its right or lower neighbour that lines up three of a type.
 */
public final class MoveFinder {
    private int sourceIndex = -1;
    private int targetIndex = -1;

    public MoveFinder(Gem[][] tiles) {
        short[] types = new short[64];
        for (int index = 0; index < 64; index++) {
            types[index] = tiles[index / 8][index % 8].type;
        }
        for (int index = 0; index < 64 && targetIndex == -1; index++) {
            // step takes the values 1 and then 8, so the right neighbour is tried before the lower
            // one.
            for (int step = 1; step <= 8 && targetIndex == -1; step += 7) {
                int other = index + step;
                // The column test stops a right swap from wrapping. Index 7 is the end of row 0,
                // and 8 is the start of row 1.
                if (other < 64 && (step == 8 || index % 8 < 7)) {
                    swap(types, index, other);
                    if (lines(types, index) || lines(types, other)) {
                        sourceIndex = index;
                        targetIndex = other;
                    }
                    // Swapping back leaves the copy unchanged for the next tries.
                    swap(types, index, other);
                }
            }
        }
    }

    private static void swap(short[] types, int first, int second) {
        short type = types[first];
        types[first] = types[second];
        types[second] = type;
    }

    /**
     * True when the cell lies in three or more of its type across or down. Negative types never
     * match.
     */
    public static boolean lines(short[] types, int index) {
        int row = index / 8;
        int col = index % 8;
        if (types[index] < 0) {
            return false;
        }
        int across = 1;
        // Counts run outward from the cell and stop at the first different type. A cell at column
        // 2 whose type matches columns 0 and 1 gives across = 3.
        for (int c = col - 1; c >= 0 && types[row * 8 + c] == types[index]; c--) {
            across++;
        }
        for (int c = col + 1; c < 8 && types[row * 8 + c] == types[index]; c++) {
            across++;
        }
        int down = 1;
        for (int r = row - 1; r >= 0 && types[r * 8 + col] == types[index]; r--) {
            down++;
        }
        for (int r = row + 1; r < 8 && types[r * 8 + col] == types[index]; r++) {
            down++;
        }
        return across >= 3 || down >= 3;
    }

    public final int getSourceIndex() {
        return sourceIndex;
    }

    public final int getTargetIndex() {
        return targetIndex;
    }
}
