/*
 * Plain data for one tile or moving piece, with every field public and set by callers. The
 * position constructors make the target equal the position, so the piece starts at rest.
 */
package unnamed;

public final class Gem {
    public int x;
    public int y;
    public int frame;
    public int angle;
    public int velocity;
    public int lifetime;
    public int amount;
    public short targetX;
    public short targetY;
    public short type;
    public short kind;
    public short radius;
    public byte state;
    public boolean falling;
    public boolean matched;

    public Gem() {
    }

    public Gem(int x, int y) {
        this.targetX = (short) (this.x = x);
        this.targetY = (short) (this.y = y);
    }

    public Gem(int x, int y, int type) {
        this(x, y);
        this.type = (short) type;
    }
}
