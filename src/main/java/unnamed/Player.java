/*
 * Mutable state for one seat, shared through BaseScreen.players. It holds the identity from
 * Session's start message, the position and walk target that BaseScreen.update moves, health and
 * mana with pending deltas from board messages, and the pose and face that drawPlayers reads.
 */
package unnamed;

public final class Player {
    /**
     * -1 marks an empty seat, which drawPlayers skips.
     */
    public int id = -1;
    public String name = "";
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int speed;
    public int animFrame;
    public int animTime;
    public int state;
    public int actionState;
    /**
     * Drawn height in pixels of the standing figure.
     */
    public int height = 30;
    public int hp;
    public int maxHp;
    public int mana;
    public int maxMana;
    public int hpDelta;
    public int manaDelta;
    public int bonus;
    public int bonusTimer;
    public int extraTurns;
    public boolean charged;
    public boolean hit;
    public int pose;
    public byte face;

    /**
     * Starts an animation over; the placeholder figure has just one, so only its clock resets.
     */
    public final void setAnim(byte anim) {
        animTime = 0;
    }

    public final void setFrame(int frame) {
        animFrame = frame;
    }

    /**
     * A new pose ends the hit colour; the hit pose (20) is followed by hit = true.
     */
    public final void setPose(int pose) {
        this.pose = pose;
        hit = false;
    }

    public final void setFace(byte face) {
        this.face = face;
    }

    public final void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public final String getName() {
        return name;
    }

    public final void reset() {
        // Refills hp from maxHp, so maxHp must be set first, as Session does. Pose, position, name
        // and id are left as they are.
        hp = maxHp;
        mana = 0;
        hpDelta = 0;
        manaDelta = 0;
        bonus = 0;
        bonusTimer = 0;
        extraTurns = 0;
        charged = false;
        hit = false;
        actionState = 0;
        state = 0;
        face = 0;
    }
}
