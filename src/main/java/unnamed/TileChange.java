/*
 * A mutable pair of a cell index and the byte value given to it.
 */
package unnamed;

public final class TileChange {
    public int cell;
    public byte value;

    public TileChange(int cell, byte value) {
        this.cell = cell;
        this.value = value;
    }
}
