/*
 * Returns a player to pose 4 with face 0 and cleared states. setPose also clears hit.
 */
package unnamed;

public final class PlayerSetup {
    public static void reset(Player player) {
        player.actionState = 0;
        player.state = 0;
        player.setFace((byte) 0);
        player.setPose(4);
    }
}
