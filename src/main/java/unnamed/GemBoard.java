/*
 * Runs an 8×8 match-three board shared by two players who take turns. A move starts in handleInput
 * or a menu command, which sets a cursor cell `selected` and a partner `swapTarget`. swapGems then
 * exchanges the two gems' types and positions, and update slides them home; once they land, a swap
 * that forms no line is reversed, and a local swap that does is sent to Session. Replies from the
 * session arrive through onSwap, applyServerBoard and startTurn; clearing cells calls dropGems,
 * whose falling gems update animates while boardBusy blocks further moves. The paint methods draw
 * the board, both players' HP and mana bars, score popups and the particle list that
 * spawnClearEffect and spawnSparks fill.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Display;
import main.GameMidlet;

/**
 * Takes players, turnPlayer, running, activeMenu, overlay and the deadline fields from BaseScreen.
 * markMenu is compared to activeMenu by identity to decide whether the local player may move, and
 * both swapGems and resetTurn clear activeMenu to close that gate.
 */
public final class GemBoard extends BaseScreen {
    /**
     * Single shared board, created on first call to getInstance.
     */
    public static GemBoard instance;
    /**
     * Indexed [row][col]. A cell index is used throughout as row*8+col, so index/8 is the row and
     * index%8 the column; for example, index 19 is row 2, column 3.
     */
    private final Gem[][] tiles = new Gem[8][8];
    private int boardX;
    private int boardY;
    private int tileSize;
    /**
     * A value of -1 means no partner cell is chosen. swapGems and wouldMatch both do nothing while
     * it is -1, and arrival handling resets it to -1.
     */
    private int swapTarget;
    /**
     * A value of -1 keeps the square-clearing sequence in update switched off; any other value is
     * advanced by 2 each tick until it reaches 50.
     */
    private int cascadeTimer = -1;
    /**
     * Screen x of the local player's figure, set by placeBars. Bars, effect targets and the return
     * position after an attack are all measured from it.
     */
    private int playerHomeX;
    private int aiHomeX;
    /**
     * Drives the attack sequence in update. -1 means idle, a value of 0 or more is a countdown
     * lowered once per tick, and -2 means both figures are walking back home.
     */
    private byte turnState = -1;
    /**
     * Holds Gem objects reused as particles. A positive lifetime marks a short flash, falling
     * marks a spark under gravity, and the rest are particles homing on targetX/targetY.
     */
    private final Vector effects = new Vector();
    /**
     * True from swapGems until the two swapped gems reach their targets, when update decides
     * whether to keep the swap. While it is true, input and marking are ignored.
     */
    private boolean swapPending = false;
    /**
     * True while gems placed by fillBoard or dropGems are still falling. Swaps, keys and drags are
     * refused until update sees every gem land.
     */
    private boolean boardBusy = false;
    private final MenuItem markMenu;
    private final MenuItem endTurnMenu;
    private final SpriteSheet sprites;
    /**
     * Edge length of one gem cell in the sprite image. drawContent reads sprite row
     * type*gemImageSize.
     */
    private byte gemImageSize;
    /**
     * The cursor cell index, from 0 to 63.
     */
    private int selected = 0;
    public int winner = -1;
    private boolean paused = false;
    public boolean powerReady = false;
    /**
     * Set when the local player gets a freshly filled board. When the fall ends, update checks for
     * an available move (and passes if there is none) instead of re-running match removal.
     */
    private boolean playerFirstTurn = false;
    /**
     * Holds 16 column-offset pairs; entry dir of moveOffsetsB holds the matching row offsets.
     * hasValidMove looks for a cell whose type equals both offset cells; for example, dir 0
     * compares (row, col) with (row, col+1) and (row, col−2).
     */
    private final int[][] moveOffsetsA = {
            {1, -2},
            {1, -1},
            {1, -1},
            {1, 3},
            {1, 2},
            {1, 2},
            new int[2],
            {0, -1},
            {0, 1},
            new int[2],
            {0, -1},
            {0, 1},
            {-1, 1},
            {-1, 1},
            {-1, -1},
            {1, 1}
                                     };
    /**
     * Row offsets paired index for index with moveOffsetsA; for example, dir 3 gives rows +0 and
     * +0 with columns +1 and +3.
     */
    private final int[][] moveOffsetsB = {
            new int[2],
            {0, -1},
            {0, 1},
            new int[2],
            {0, -1},
            {0, 1},
            {1, 3},
            {1, 2},
            {1, 2},
            {1, -2},
            {1, -1},
            {1, -1},
            {-1, -1},
            {1, 1},
            {-1, 1},
            {-1, 1}
                                     };
    /**
     * Holds six column-offset pairs, used with the row pairs of matchOffsetsB to describe the ways
     * a cell can sit in a line of three. Dir 0 is the two cells to the left, dir 1 the two above,
     * dir 2 the two to the right, dir 3 the two below, dir 4 one on each side and dir 5 one above
     * and one below.
     */
    private final int[][] matchOffsetsA = {
            {-1, -2},
            new int[2],
            {1, 2},
            new int[2],
            {-1, 1},
            new int[2]
                                      };
    /**
     * Row offsets for the six patterns of matchOffsetsA, taken index for index.
     */
    private final int[][] matchOffsetsB = {
            new int[2],
            {-1, -2},
            new int[2],
            {1, 2},
            new int[2],
            {-1, 1}
                                      };
    /**
     * Set when a pointer press lands on the board and cleared once a drag performs a swap or the
     * pointer is released. A drag is acted on only while it is set.
     */
    private boolean dragging = false;
    private int barWidth;
    /**
     * Per-type gem counters shown under the board. Each Gem reuses type for the gem type, amount
     * for the count, lifetime for ticks left and frame for the id of the player who scored.
     */
    private final Vector scorePopups = new Vector();
    /**
     * Set when the session confirms the local player's swap. removeMatches ends the turn once a
     * pass finds no more lines.
     */
    private boolean endTurnPending = false;
    /**
     * Tells update to run removeMatches again after a fall lands, so that chains formed by falling
     * gems are marked too. startTurn clears it.
     */
    private boolean recheckMatches = false;
    private MoveFinder hintFinder;
    private boolean hintPending = false;
    /**
     * Start time for the automatic move. update fires the move only after AiSettings.delayMs plus
     * 1500 ms have passed.
     */
    private long hintTimestamp;

    /**
     * Creates the board on first use. The constructor loads the sprite sheet, so the first call
     * pays that cost.
     */
    public static GemBoard getInstance() {
        if (instance == null) {
            instance = new GemBoard();
        }
        return instance;
    }

    /**
     * Shows the loading screen only while the particle sprite sheet loads; its cells are 11 pixels
     * times Scale.factor square.
     */
    public GemBoard() {
        markMenu = new MenuItem(Labels.MARK, 20);
        endTurnMenu = new MenuItem(Labels.END_TURN, 21);
        Loading.show(Labels.LOADING);
        sprites = SpriteSheet.load("st", 11 * Scale.factor, 11 * Scale.factor);
        Loading.hide();
    }

    /**
     * Handles menu commands. Command 0 builds the in-game menu, command 20 marks or unmarks the
     * current cell as one end of a swap, and command 21 ends the turn.
     */
    public final void onCommand(int command, int value) {
        super.onCommand(command, value);
        switch (command) {
            case 0: {
                // Counts players whose id is not -1. The auto and extra entries appear only when
                // more than one player is seated.
                int count = 0;
                for (int index = 0; index < playerCount; index++) {
                    Player player;
                    if ((player = (Player) players.elementAt(index)).id != -1) {
                        count++;
                    }
                }
                Vector menus;
                (menus = new Vector()).addElement(new MenuItem(
                        Strings.values[AiSettings.enabled ? 0 : 1],  new AiSettings(AiSettings.enabled ? 2 : 1)));
                menus.addElement(new MenuItem(Strings.values[8], new HelpMenu()));
                menus.addElement(new MenuItem(Strings.values[9], new OptionsMenu()));
                // Offers the hint and auto entries only on the local player's turn and only while
                // running is false.
                if (turnPlayer == GameMidlet.localPlayer.id && !running) {
                    menus.addElement(new MenuItem(Labels.HINT, 1));
                    if (count > 1) {
                        menus.addElement(new MenuItem(Labels.AUTO, 2));
                    }
                }
                if (count > 1) {
                    menus.addElement(new MenuItem(Labels.EXTRA, 3));
                }
                menus.addElement(new MenuItem(Labels.CANCEL, 4));
                menus.addElement(new MenuItem(Labels.EXIT, 5));
                MenuManager.getInstance().show(menus, 0);
                return;
            }
            case 20:
                // During a swap animation, marking does nothing.
                if (!swapPending) {
                    // The first mark copies the cursor into swapTarget, so a key move afterwards
                    // swaps with the new cursor cell. Marking again, or marking when moves are not
                    // allowed, cancels it.
                    if (swapTarget == -1 && activeMenu == markMenu && turnPlayer == GameMidlet.localPlayer.id && !boardBusy) {
                        swapTarget = selected;
                        return;
                    } else {
                        swapTarget = -1;
                        return;
                    }
                }
                break;
            case 21:
                resetTurn();
                break;
        }
    }

    /**
     * Tells the session the turn is over, then clears turnPlayer and the menus. With activeMenu
     * set to NO_MENU, handleInput ignores keys and drags until startTurn opens the menus again.
     */
    private void resetTurn() {
        Session.getInstance().endTurn();
        turnPlayer = -1;
        activeMenu = NO_MENU;
        overlay = null;
    }

    /**
     * Chooses a 24-pixel (times Scale.factor) tile on screens wider than 250 and a fixed 16
     * otherwise, and centres the 8-tile board. For example, with tileSize 16 and screenWidth 240,
     * boardX = (240−128)/2 = 56 and boardY = 10.
     */
    public final void layoutBoard() {
        super.layoutBoard();

        if (Display.screenRight > 250) {
            tileSize = 24 * Scale.factor;
            gemImageSize = (byte) (24 * Scale.factor);
        } else {
            tileSize = 16;
            gemImageSize = 16;
        }
        barWidth = 40 * Scale.factor;
        // Re-centres only when no attack sequence is running or the game is stopped, so a layout
        // change in mid-animation does not shift the board under moving gems.
        if (turnState == -1 || !running) {
            boardX = (Display.screenWidth - (tileSize << 3)) / 2;
        }
        boardY = tileSize / 2 + 2;
        // Very narrow screens place the board at the top edge.
        if (Display.screenWidth < 160) {
            boardY = 0;
        }
    }

    /**
     * Starts a match. The order matters: layoutBoard must set tileSize, boardX and barWidth before
     * placeBars uses them, and fillBoard needs tileSize for its gem positions.
     */
    public final void startGame(int player, int time, byte[][] values) {
        Resources.clear();
        super.clearState();
        paused = false;
        turnPlayer = player;
        timeLimitSec = time;
        activeMenu = null;
        overlay = null;
        winner = -1;
        // The turn deadline is the current time plus the limit in seconds times 1000; update
        // compares it with the clock each tick.
        deadlineMillis = System.currentTimeMillis() + timeLimitSec * 1000;

        hintTimestamp = System.currentTimeMillis();
        // Turns on the one-time move check that runs once the opening fall lands.
        if (GameMidlet.localPlayer.id == turnPlayer) {
            playerFirstTurn = true;
        }
        layoutBoard();
        placeBars();
        running = true;
        swapTarget = -1;
        fillBoard(values);
        Display.refresh();
    }

    /**
     * Places each seated player's figure and bar anchor. The local player sits left of the board
     * and the opponent right of it, and both stand on a line near the bottom of the screen.
     */
    public final void placeBars() {
        Cache.getInstance().clear();
        int baseX = boardX;
        int boardSize = tileSize << 3;
        // On screens no wider than 250, the span between the two figures is the screen width minus
        // 50, starting 25 pixels from the left, instead of the board itself.
        if (Display.screenRight < 250) {
            boardSize = Display.screenWidth - 50;
            baseX = 25;
        }
        for (int index = 0; index < playerCount; index++) {
            Player player;
            if ((player = (Player) players.elementAt(index)).id != -1) {
                if (player.id != GameMidlet.localPlayer.id) {
                    PlayerSetup.reset(player);
                }
                player.targetY = player.y = Display.screenRight - Display.rightMargin - Scale.textHeight / 2;
                // When the figures' line is above the board's bottom edge, the assignment inside
                // this test moves baseX left of the board by a bar width plus a margin, clamped to
                // 0.
                if (player.y < tileSize << 3 && (baseX = boardX - barWidth - 15 * Scale.factor) < 0) {
                    baseX = 0;
                }
                if (Display.screenWidth < 160) {
                    player.targetY = player.y = Display.screenRight - 10;
                }
                if (Display.layoutMode == 0 && Display.screenWidth > 200) {
                    player.targetY =  (player.y -= 10);
                }
                // With Scale.factor 1, baseX 56 and barWidth 40, the local home is 56+15+40 = 111.
                // With boardSize 128, the opponent's home is 56+128−15−40 = 129.
                if (player.id == GameMidlet.localPlayer.id) {
                    playerHomeX = baseX + 15 * Scale.factor + barWidth;
                    player.targetX = player.x = playerHomeX;
                    player.speed = 0;
                    player.animFrame = 0;
                } else {
                    aiHomeX = baseX + boardSize - 15 * Scale.factor - barWidth;
                    player.targetX = player.x = aiHomeX;
                    player.animFrame = player.speed = Tuning.restFrame;
                }
                player.animTime = 0;
                player.setAnim((byte) 0);
                player.setFrame(player.state);
            }
        }
    }

    /**
     * Puts a new gem in every cell from the given types and starts all of them falling. Each gem
     * keeps its resting y in frame and is lifted above the board, so update drops it back into
     * place.
     */
    private void fillBoard(byte[][] values) {
        boardBusy = true;
        // Sets boardBusy first so that no swap can start before every gem has landed.
        for (int row = 7; row >= 0; row--) {
            int delay = 20;
            for (int col = 7; col >= 0; col--) {
                tiles[row][col] = new Gem(col * tileSize, row * tileSize, values[row][col]);
                tiles[row][col].frame = tiles[row][col].y;
                // The angle field serves as vertical speed here. Within a row it starts at −20 for
                // column 7 and rises to −13 for column 0, giving each gem an upward kick before
                // gravity in update adds 2 per tick.
                tiles[row][col].angle = -delay;
                delay--;
                tiles[row][col].falling = true;
                // Right-hand columns start higher: column 0 starts 24 pixels above the top and
                // each column to its right another tileSize higher, so the gems land in a
                // staggered wave.
                tiles[row][col].y = -(col * tileSize + 24);
            }
        }
    }

    /**
     * Advances one frame. In order it handles the turn deadline, swap slides, the swap decision,
     * falls, the timed clearing square, particles, the attack sequence, the easing of the HP and
     * mana bars, the popups and the automatic move.
     */
    public final void update() {
        super.update();
        // Before a match starts, only the base board animation runs.
        if (!running && !finished) {
            updateBoardAnimation();
            return;
        }
        // Zeroing the deadline makes expiry fire once. The turn is ended automatically only when
        // it is the local player's turn and they are still choosing a move.
        if (deadlineMillis != 0L && (nowMillis = System.currentTimeMillis()) > deadlineMillis) {
            deadlineMillis = 0L;
            if (turnPlayer == GameMidlet.localPlayer.id && activeMenu == markMenu) {
                resetTurn();
            }
        }
        // Slides each gem whose state is 1 halfway to its target every tick. For example, x 0
        // toward 16 goes to 8, then 12, then 14; the remaining half-step of 1 is not above 1, so
        // the gem snaps to 16, and on the next tick it counts as arrived.
        int movingFlag = 0;
        int arrivedFlag = 0;
        int index = 63;
        while (index >= 0) {
            if (tiles[index / 8][index % 8] != null && tiles[index / 8][index % 8].state == 1) {
                Gem gem;
                int status;
                if ((gem = tiles[index / 8][index % 8]).x == gem.targetX && gem.y == gem.targetY) {
                    status = -1;
                } else if (Math.abs((gem.targetX - gem.x) / 2) > 1 || Math.abs((gem.targetY - gem.y) / 2) > 1) {
                    if (gem.x != gem.targetX) {
                        gem.x += (gem.targetX - gem.x) / 2;
                    }
                    if (gem.y != gem.targetY) {
                        gem.y += (gem.targetY - gem.y) / 2;
                    }
                    // Both 1 and 2 count as still moving; they differ only by whether the gem is
                    // within kind/5 of its target.
                    status = MathUtil.distance(gem.x, gem.y, gem.targetX, gem.targetY) <= gem.kind / 5 ? 2 : 1;
                } else {
                    gem.x = gem.targetX;
                    gem.y = gem.targetY;
                    status = 0;
                }
                // A gem reaches state 0 only on the tick after it snaps, so arrivedFlag trails the
                // last movement by one frame.
                if (status == -1) {
                    tiles[index / 8][index % 8].state = 0;
                    arrivedFlag = 1;
                } else {
                    movingFlag = 1;
                }
            }
            --index;
        }
        // After a swap lands, it is kept if either end now forms a line. Otherwise the two indices
        // trade places and swapGems plays the reverse move, and the menus reopen so the player can
        // try again.
        if (arrivedFlag != 0 && swapPending) {
            if (!wouldMatch(selected) && !wouldMatch(swapTarget)) {
                // no match: swap the gems back
                int temp = selected;
                selected = swapTarget;
                swapTarget = temp;
                swapGems();
                activeMenu = markMenu;
                overlay = endTurnMenu;
            } else if (turnPlayer == GameMidlet.localPlayer.id) {
                // Only the local player's own swap is sent. A swap replayed from onSwap for the
                // opponent is not sent back.
                Session.getInstance().sendSwap(swapTarget, selected);
            }
            // Both flags are cleared even after a reverse swap starts, so the reverse slide ends
            // without another match check.
            swapPending = false;
            swapTarget = -1;
        }
        // Falls are advanced only when no swap slide is running.
        if (movingFlag == 0) {
            int fallingFlag = 0;
            int index2 = 63;
            while (index2 >= 0) {
                if (tiles[index2 / 8][index2 % 8] != null && tiles[index2 / 8][index2 % 8].falling) {
                    tiles[index2 / 8][index2 % 8].x += tiles[index2 / 8][index2 % 8].velocity;
                    // Horizontal speed drops by 1 toward zero each tick and stays once its
                    // magnitude reaches 1. For example, velocity 4 becomes 3, then 2, then 1.
                    if (tiles[index2 / 8][index2 % 8].velocity > 1 || tiles[index2 / 8][index2 % 8].velocity < -1) {
                        tiles[index2 / 8][index2 % 8].velocity -= tiles[index2 / 8][index2 % 8].velocity / MathUtil.abs(tiles[index2 / 8][index2 % 8].velocity);
                    }
                    // The angle field works as vertical speed: it is added to y and then grows by
                    // 2, so a gem climbs, stops and falls until y reaches its resting y in frame.
                    tiles[index2 / 8][index2 % 8].y += tiles[index2 / 8][index2 % 8].angle;
                    tiles[index2 / 8][index2 % 8].angle += 2;
                    if (tiles[index2 / 8][index2 % 8].y >= tiles[index2 / 8][index2 % 8].frame) {
                        tiles[index2 / 8][index2 % 8].y = tiles[index2 / 8][index2 % 8].frame;
                        tiles[index2 / 8][index2 % 8].falling = false;
                    } else {
                        fallingFlag = 1;
                    }
                }
                --index2;
            }
            // Once every falling gem has landed, the board is free again. On the local player's
            // turn, a fresh board leads either to an opened move menu or to a pass when no move
            // exists; a later fall re-runs removeMatches only when recheckMatches is set.
            if (fallingFlag == 0 && boardBusy) {
                if (turnPlayer == GameMidlet.localPlayer.id) {
                    if (!playerFirstTurn) {
                        if (recheckMatches) {
                            removeMatches();
                        }
                    } else if (hasValidMove()) {
                        activeMenu = markMenu;
                        overlay = endTurnMenu;
                        hintPending = true;
                    } else {
                        Session.getInstance().sendPass();
                    }
                    playerFirstTurn = false;
                }
                boardBusy = false;
            }
        }
        if (cascadeTimer != -1) {
            // Every 10 ticks (the timer grows by 2) a centred square is cleared. At 0 the range is
            // empty, at 10 it covers rows and columns 3–4, at 20 2–5, at 30 1–6, and at 40 the
            // whole board. Cells already at type -1 are ignored by spawnClearEffect. At 50 the
            // columns refill.
            if (cascadeTimer % 10 == 0) {
                for (int row = 4 - cascadeTimer / 10; row < 4 + cascadeTimer / 10; row++) {
                    for (int col = 4 - cascadeTimer / 10; col < 4 + cascadeTimer / 10; col++) {
                        spawnClearEffect(tiles[row][col].x + 12, tiles[row][col].y + 12, tiles[row][col].type);
                        tiles[row][col].type = -1;
                    }
                }
            }
            // With the +2 step, the clearing test fires at 0, 10, 20, 30 and 40, and the refill at
            // 50 ends the sequence.
            cascadeTimer += 2;
            if (cascadeTimer >= 50) {
                dropGems();
                cascadeTimer = -1;
            }
        }
        // Steps every particle. Flashes start at lifetime 1 and are removed when it reaches 3, so
        // each is shown for two ticks.
        for (int index3 = 0; index3 < effects.size(); index3++) {
            Gem gem;
            if ((gem = (Gem) effects.elementAt(index3)).lifetime > 0) {
                gem.lifetime++;
                if (gem.lifetime == 3) {
                    effects.removeElement(gem);
                    continue;
                }
            }
            // Sparks use angle as vertical speed with gravity of 1 per tick. Sparks in state 1
            // step frame up to 19, which gives the animation frames 0 to 3 in drawEffects, and
            // they are dropped once below the screen.
            if (gem.falling) {
                gem.x += gem.velocity;
                if ((gem.velocity > 1) || (gem.velocity < -1)) {
                    gem.velocity -= gem.velocity / MathUtil.abs(gem.velocity);
                }
                gem.y += gem.angle;
                gem.angle++;
                if ((gem.state == 1) && (gem.frame < 19)) {
                    gem.frame++;
                }
                if ((gem.y + boardY) > Display.screenHeight) {
                    effects.removeElement(gem);
                }
            } else {
                // steer towards the target, then accelerate once aligned
                int targetAngle;
                // Until aligned within 10, the heading turns by radius times state each tick; with
                // state 0 the particle keeps its heading.
                if (MathUtil.abs((targetAngle = MathUtil.angleOf(gem.targetX - gem.x, -(gem.targetY - gem.y))) - gem.angle) > 10) {
                    gem.angle -= gem.radius * gem.state;
                    gem.angle = MathUtil.wrapAngle(gem.angle);
                } else {
                    gem.angle = targetAngle;
                    gem.amount += 2;
                }
                if (gem.frame >= 4) {
                    gem.frame = 0;
                }
                gem.frame++;
                // Shifting right by 10 treats cos and sin as fixed-point numbers with 10 fraction
                // bits. For example, amount 8 and a cosine of 1024 give a step of 8 pixels.
                int stepX = gem.amount * MathUtil.cos(gem.angle) >> 10;
                int stepY = -(gem.amount * MathUtil.sin(gem.angle)) >> 10;
                // A particle is removed on the tick when it is closer to its target than one full
                // step.
                if (MathUtil.distance(gem.x, gem.y, gem.targetX, gem.targetY) >= gem.amount) {
                    gem.x += stepX;
                    gem.y += stepY;
                } else {
                    effects.removeElement(gem);
                }
            }
        }
        // Walks exactly the first two entries of players; this assumes two players are present.
        int index5 = 0;
        while (true) {
            if (index5 < 2) {
                Player player;
                // The attack sequence starts when a player has actionState −1 and stands within 10
                // pixels of its target x. From −1 it marks both figures hit, sets the opponent to
                // pose 20 and state 4, and sets turnState to 20 (30 with powerReady). The count
                // then falls by 1 per tick; at −1 it becomes −2 and the figure walks home, and
                // arriving there with −2 ends the sequence.
                if ((player = (Player)players.elementAt(index5)).actionState == -1 && MathUtil.abs(player.targetX - player.x) < 10) {
                    // The sequence ends here: the winner gets pose 10, the others return to state
                    // 0 (with pose 9 once someone has won), powerReady is cleared and actionState
                    // returns to 0.
                    if (turnState == -2) {
                        turnState = -1;
                        player.actionState = 0;
                        if (player.id == winner) {
                            player.setFace((byte) 10);
                            player.setPose(10);
                        } else {
                            player.state = 0;
                            if (winner != -1) {
                                player.setPose(9);
                            }
                        }
                        powerReady = false;
                        if (player.id == GameMidlet.localPlayer.id) {
                            player.animFrame = 0;
                        }
                    } else if (player.actionState == -1) {
                        // While a charged player attacks, sparks rise from the head every sixth
                        // frame.
                        if (player.charged && Display.frame % 6 == 3) {
                            spawnSparks(player.x, player.y - player.height, 0);
                        }
                        if (turnState != -1) {
                            if (turnState >= 0) {
                                turnState--;
                                if (turnState == -1) {
                                    turnState = -2;
                                    if (player.id == GameMidlet.localPlayer.id) {
                                        player.targetX = playerHomeX;
                                    } else {
                                        player.targetX = aiHomeX;
                                    }
                                }
                            }
                        } else {
                            int other = 0;
                            while (other < 2) {
                                Player rival;
                                if ((rival = (Player) players.elementAt(other)).id != player.id) {
                                    rival.setPose(20);
                                    rival.state = 4;
                                    rival.hit = true;
                                    player.hit = true;
                                }
                                ++other;
                            }
                            turnState = 20;
                            if (powerReady) {
                                turnState = 30;
                            }
                        }
                    }
                }
                // HP moves toward hp+hpDelta by maxHp/100+1 per tick, and the last step is cut to
                // what remains. For example, with maxHp 250 the step is 3, so an hpDelta of 7 is
                // applied as 3, 3 and then 1.
                if (player.hpDelta > 0) {
                    int amount = player.maxHp / 100 + 1;
                    if (player.hpDelta - amount < 0) {
                        amount = player.hpDelta;
                    }
                    player.hpDelta -= amount;
                    player.hp += amount;
                }else if (player.hpDelta < 0) {
                    int amount = player.maxHp / 100 + 1;
                    if ((player.hpDelta + amount) > 0){
                        amount = - player.hpDelta;
                    }
                    player.hp -= amount;
                    player.hpDelta += amount;
                }
                // Mana eases the same way and uses the same step taken from maxHp.
                if (player.manaDelta > 0) {
                    int amount = player.maxHp / 100 + 1;
                    if (player.manaDelta - amount < 0) {
                        amount = player.manaDelta;
                    }
                    player.manaDelta -= amount;
                    player.mana += amount;
                } else if (player.manaDelta < 0) {
                    int amount = player.maxHp / 100 + 1;
                    if ((player.manaDelta + amount) > 0){
                        amount = - player.manaDelta;
                    }
                    player.mana -= amount;
                    player.manaDelta += amount;
                }
                ++index5;
            } else {
                // Popups lose one tick of lifetime each and are removed at 0.
                for (int index6 = 0; index6 < scorePopups.size(); index6++) {
                    Gem popup = (Gem)scorePopups.elementAt(index6);
                    popup.lifetime--;
                    if (popup.lifetime <= 0) {
                        scorePopups.removeElement(popup);
                    }
                }
                // automatic move once the configured delay has passed
                if (hintPending && AiSettings.enabled && System.currentTimeMillis() - hintTimestamp >= AiSettings.delayMs + 1500) {
                    // Runs only once after each startTurn, because hintPending and hintTimestamp
                    // are cleared whether or not a move was found.
                    hintFinder = new MoveFinder(tiles);
                    if (hintFinder.getTargetIndex() != -1) {
                        selected = hintFinder.getSourceIndex();
                        swapTarget = hintFinder.getTargetIndex();
                        dragging = false;
                        swapGems();
                    }
                    hintPending = false;
                    hintTimestamp = 0L;
                }
                return;
            }
        }
    }

    /**
     * Returns true as soon as any cell has the same type as both cells of one of the 16 offset
     * pairs, with both inside the board. It returns false only after all 64 cells and 16 pairs
     * fail the test.
     */
    private boolean hasValidMove() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                for (int dir = 0; dir < moveOffsetsA.length; dir++) {
                    if (row + moveOffsetsB[dir][0] >= 0 && row + moveOffsetsB[dir][0] < 8
                        && row + moveOffsetsB[dir][1] >= 0 && row + moveOffsetsB[dir][1] < 8
                        && col + moveOffsetsA[dir][0] >= 0 && col + moveOffsetsA[dir][0] < 8
                        && col + moveOffsetsA[dir][1] >= 0 && col + moveOffsetsA[dir][1] < 8
                        && tiles[row][col].type == tiles[row + moveOffsetsB[dir][0]][col + moveOffsetsA[dir][0]].type
                        && tiles[row][col].type == tiles[row + moveOffsetsB[dir][1]][col + moveOffsetsA[dir][1]].type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the visual of one cleared cell toward where its effect lands; x and y are in board
     * coordinates. Types 0 and 4 burst into sparks in place, type 5 and −1 show nothing, type 1
     * flies to the turn player's figure (or to the bonus counter when bonus is positive), and
     * types 2 and 3 fly to the current end of that player's HP or mana bar.
     */
    private void spawnClearEffect(int x, int y, int type) {
        Player player;
        // Nothing is spawned when no player matches turnPlayer.
        if (type != -1 && (player = BaseScreen.getPlayer(turnPlayer)) != null) {
            int targetX = 0;
            int targetY = 0;
            switch(type){
                case 0:
                    spawnSparks(x + boardX,y + boardY,0);
                    return;
                case 1:
                    targetX = player.x;
                    targetY = player.y - player.height / 2;
                    if (player.bonus > 0) {
                        if (player.id == GameMidlet.localPlayer.id) {
                            targetX = playerHomeX - 20 - 7;
                        }else {
                            targetX = aiHomeX + 7 + 20;
                        }
                        targetY = player.y - 22;
                    }
                    break;
                case 2:
                    // The target is the current fill end of the HP bar. For example, with hp 50 of
                    // 100 and barWidth 40, the local target is playerHomeX−20−40+20 =
                    // playerHomeX−40.
                    if (player.id == GameMidlet.localPlayer.id) {
                        targetX = (playerHomeX - 20) - barWidth + player.hp * barWidth / player.maxHp;
                    }else{
                        targetX = (aiHomeX + (barWidth - player.hp * barWidth / player.maxHp)) + 20 - player.hp * barWidth / player.maxHp;
                    }
                    targetY = player.y - 2 - 10 * Scale.factor;
                    break;
                case 3:
                    if (player.id == GameMidlet.localPlayer.id) {
                        targetX = (playerHomeX - 20) - barWidth + player.mana * barWidth / player.maxMana;
                    }else{
                        targetX = (aiHomeX + (barWidth - player.mana * barWidth / player.maxMana)) + 20 - player.mana * barWidth / player.maxMana;
                    }
                    targetY = player.y - 5 * Scale.factor;
                    break;
                case 4:
                    spawnSparks(x + boardX,y + boardY,4);
                    return;
                case 5:
                    return;
                default:
                    break;
            }
            // A two-tick flash marks the cell. Type 1 then sends a single particle, and every
            // other type that reaches here sends three.
            Gem center;
            (center = new Gem(x + boardX, y + boardY)).lifetime = 1;
            effects.addElement(center);
            for (int count = 0; count < ((type != 1) ? 3 : 1); count++) {
                Gem part;
                (part = new Gem(x + boardX, y + boardY)).kind = (short)type;
                part.frame = MathUtil.random(3);
                // The initial heading points at the target and is then turned by −90, 0 or +90
                // degrees at random. The particle is placed 10 pixels along that heading, so it
                // curves in rather than flying straight.
                part.velocity = MathUtil.angleOf(targetX - x, -(targetY - y));
                part.state = (byte)MathUtil.randomRange(-1, 1);
                part.angle = MathUtil.wrapAngle(part.velocity + part.state * 90);
                int stepX = 10 * MathUtil.cos(part.angle) >> 10;
                int stepY = -(10 * MathUtil.sin(part.angle)) >> 10;
                part.targetX = (short) targetX;
                part.targetY = (short) targetY;
                part.x += stepX;
                part.y += stepY;
                part.frame = 0;
                // Starts at speed 4 to 7, which update raises by 2 per tick once aligned. The turn
                // rate is 10 to 14 degrees per tick.
                part.amount = MathUtil.random(4) + 4;
                part.radius = (short) (10 + MathUtil.random(5));

                effects.addElement(part);
            }
        }
    }

    /**
     * Creates a flash and three gravity-driven sparks at screen position (x, y).
     */
    private void spawnSparks(int x, int y, int type) {
        if (type != -1) {
            Gem center;
            (center = new Gem(x, y)).lifetime = 1;
            effects.addElement(center);
            for (int count = 0; count < 3; count++) {
                // Each spark drifts left, right or straight down at random, at a speed from the
                // random value divided by 10, and starts with a random upward speed found the same
                // way.
                int direction = MathUtil.randomRange(-1, 1);
                Gem spark;
                (spark = new Gem(x, y)).falling = true;
                spark.frame = MathUtil.random(3);
                spark.velocity = direction * (MathUtil.random(100) / 10);
                spark.angle = -MathUtil.random(100) / 10;
                spark.amount = type;
                spark.state = 1;
                spark.lifetime = 0;
                effects.addElement(spark);
            }
        }
    }

    /**
     * Tells whether the gem at index now lies in a line of three of its own type, using the six
     * patterns in matchOffsetsA and matchOffsetsB. It always answers false when no partner is set
     * or the board is busy.
     */
    private boolean wouldMatch(int index) {
        if (swapTarget != -1 && !boardBusy) {
            for (int dir = 0; dir < matchOffsetsA.length; dir++) {
                if (index / 8 + matchOffsetsB[dir][0] >= 0 && index / 8 + matchOffsetsB[dir][0] < 8
                    && index / 8 + matchOffsetsB[dir][1] >= 0 && index / 8 + matchOffsetsB[dir][1] < 8
                    && index % 8 + matchOffsetsA[dir][0] >= 0 && index % 8 + matchOffsetsA[dir][0] < 8
                    && index % 8 + matchOffsetsA[dir][1] >= 0 && index % 8 + matchOffsetsA[dir][1] < 8
                    && tiles[index / 8][index % 8].type == tiles[index / 8 + matchOffsetsB[dir][0]][index % 8 + matchOffsetsA[dir][0]].type
                    && tiles[index / 8][index % 8].type == tiles[index / 8 + matchOffsetsB[dir][1]][index % 8 + matchOffsetsA[dir][1]].type) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Translates pointer and key input into cursor moves and swaps. Swaps are allowed only while
     * the local move menu is active and nothing is animating.
     */
    public final void handleInput() {
        super.handleInput();
        if (Display.pointerPressed) {
            // A press selects the tile under the pointer, but only when no cell is marked. For
            // example, with boardX 56, boardY 10 and tileSize 16, a press at (90, 45) gives column
            // 2 and row 2, so cell 18.
            if (Display.pointerInside(boardX, boardY, tileSize << 3, tileSize << 3) && swapTarget == -1) {
                Display.pointerPressed = false;
                dragging = true;
                int col = (Display.pointerX - boardX) / tileSize;
                selected = ((Display.pointerY - boardY) / tileSize << 3) + col;
            }
        }
        // A drag beyond half a tile picks the neighbour. Negative dragX pairs with the cell to the
        // right, positive dragX with the left, negative dragY with the cell below and positive
        // dragY with the cell above, and the edge checks keep each pair inside one row or column.
        if (!swapPending && !boardBusy && activeMenu == markMenu && activeMenu != NO_MENU && dragging) {
            if (Display.dragging) {
                int dragX = Display.dragX();
                int dragY = Display.dragY();

                if (dragX < -tileSize / 2) {
                    if (selected % 8 < 7) {
                        // The post-increment leaves the original cell in swapTarget and moves the
                        // cursor onto the neighbour, so the pair is adjacent.
                        swapTarget = selected++;
                        dragging = false;
                        swapGems();
                    }
                } else if (dragX > tileSize / 2) {
                    if (selected % 8 > 0) {
                        swapTarget = selected--;
                        dragging = false;
                        swapGems();
                    }
                } else if (dragY < -tileSize / 2) {
                    if (selected / 8 < 7) {
                        swapTarget = selected;
                        selected += 8;
                        dragging = false;
                        swapGems();
                    }
                } else if (dragY > tileSize / 2 && selected >= 8) {
                    swapTarget = selected;
                    selected -= 8;
                    dragging = false;
                    swapGems();
                }
            }
            // Releasing the pointer without a long enough drag cancels the drag.
            if (Display.pointerReleased) {
                Display.pointerReleased = false;
                dragging = false;
            }
        }
        // Keys 2, 4, 6 and 8 move the cursor up, left, right and down, stopping at the edges. Each
        // press also calls swapGems, which does nothing unless a cell was marked through command
        // 20; in that case the marked cell swaps with the new cursor cell.
        if (running && activeMenu != NO_MENU) {
            if (Display.keyDown(2)) {
                if (!swapPending && !boardBusy) {
                    if (selected >= 8) {
                        selected -= 8;
                    }
                    swapGems();
                    return;
                }
                return;
            }
            if (Display.keyDown(4)) {
                if (!swapPending && !boardBusy) {
                    if (selected % 8 > 0) {
                        selected--;
                    }
                    swapGems();
                    return;
                }
                return;
            }
            if (Display.keyDown(6)) {
                if (!swapPending && !boardBusy) {
                    if (selected % 8 < 7) {
                        selected++;
                    }
                    swapGems();
                    return;
                }
                return;
            }
            if (Display.keyDown(8) && !swapPending && !boardBusy) {
                if (selected / 8 < 7) {
                    selected += 8;
                }
                swapGems();
            }
        }
    }

    /**
     * Swaps two cells' gem types and also their on-screen positions. Setting state 1 makes update
     * slide each gem from its new position back to its own target, so the player sees the two gems
     * change places.
     */
    private void swapGems() {
        if (swapTarget != -1 && !boardBusy) {
            activeMenu = NO_MENU;
            overlay = null;
            swapPending = true;
            dragging = false;
            // Both indices must be from 0 to 63; this method does not check that they are
            // adjacent.
            Gem first = tiles[selected / 8][selected % 8];
            Gem second = tiles[swapTarget / 8][swapTarget % 8];
            int x = first.x;
            int y = first.y;
            short type = first.type;
            first.x = second.x;
            first.y = second.y;
            first.type = second.type;
            second.x = x;
            second.y = y;
            second.type = type;
            second.state = 1;
            first.state = 1;
        }
    }

    /**
     * Marks every horizontal or vertical line of three or more equal types and sends the marked
     * board to the session. The cells themselves are cleared later, in applyServerBoard.
     */
    private void removeMatches() {
        int matched = 0;
        for (int index = 0; index < 64; index++) {
            // Cells holding the −2 placeholder left by dropGems never start a line.
            if (tiles[index / 8][index % 8].type != -2) {
                int run;
                int next = index + 1;
                // Counts how many cells to the right, in the same row, share this cell's type. For
                // example, equal types at columns 2, 3 and 4 give run 2 at column 2, so columns 2
                // to 4 are marked.
                for (run = 0; next % 8 < 8 && next < 64 && next / 8 == index / 8; next++) {
                    if (tiles[index / 8][index % 8].type == tiles[next / 8][next % 8].type) {
                        run++;
                    } else {
                        break;
                    }
                }
                // A run of 2 or more means at least three cells in a line.
                if (run > 1) {
                    int mark = index;
                    while (mark < index + run + 1) {
                        tiles[mark / 8][mark % 8].matched = true;
                        mark++;
                        matched = 1;
                    }
                }
                // Counts how many cells straight below share this type, stopping at the bottom
                // row.
                int column = 0;
                int below = index + 8;
                while (below < 64 && below % 8 == index % 8){
                    if (tiles[index / 8][index % 8].type == tiles[below / 8][below % 8].type){
                        column++;
                    }else{
                        break;
                    }
                    below += 8;
                }
                if (column > 1) {
                    // Marks column+1 cells in steps of 8. For column 2 the loop stops before
                    // index+24, so it marks index, index+8 and index+16.
                    for (int mark = index; mark < index + (column + 1 << 3); mark += 8) {
                        tiles[mark / 8][mark % 8].matched = true;
                        matched = 1;
                    }
                }
            }
        }
        // When lines were found, the turn stays open, because the session's reply and the next
        // landing re-run this method through recheckMatches.
        if (matched != 0) {
            Session.getInstance().sendBoard(tiles);
            return;
        }
        if (endTurnPending) {
            endTurnPending = false;
            resetTurn();
        }
    }

    /**
     * Collapses each column over its cleared (−1) cells. Everything above a cleared cell moves
     * down one row and falls into place, and the freed top cell becomes a −2 placeholder.
     */
    private void dropGems() {
        for (int col = 0; col < 8; col++) {
            for (int row = 7; row >= 0; row--) {
                // Works from the bottom row upward, so lower holes are filled first.
                if (tiles[((row << 3) + col) / 8][((row << 3) + col) % 8].type == -1) {
                    int offset = 4;
                    int start = (row << 3) + col;
                    // Sets boardBusy so that swaps wait for the fall, then copies every cell above
                    // down one row. For example, if row 5 is cleared, rows 5 to 1 take the types
                    // of rows 4 to 0.
                    for (boardBusy = true; start / 8 > 0; start -= 8) {
                        tiles[start / 8][start % 8].type = tiles[(start - 8) / 8][(start - 8) % 8].type;
                        // The landing y, kept in frame, is this cell's own row times tileSize,
                        // while its current y is copied from the cell above, so the gem visibly
                        // drops one row.
                        tiles[start / 8][start % 8].frame = start / 8 * tileSize;
                        // Gems already in the air keep their speed. A new faller gets an upward
                        // kick of −4, −5 and so on, rising by one for each further cell in the
                        // column.
                        if (!tiles[start / 8][start % 8].falling) {
                            tiles[start / 8][start % 8].angle = -offset;
                            offset++;
                            tiles[start / 8][start % 8].falling = true;
                        }
                        tiles[start / 8][start % 8].y = tiles[(start - 8) / 8][(start - 8) % 8].y;
                    }
                    // The top cell gets the −2 placeholder, which is neither drawn nor matched,
                    // and starts 24 pixels higher so that it falls in.
                    tiles[0][start % 8].type = -2;
                    tiles[0][start % 8].frame = 0;
                    if (!tiles[0][start % 8].falling) {
                        tiles[0][start % 8].angle = -offset;
                        tiles[0][start % 8].falling = true;
                        tiles[0][start % 8].y = 0;
                    }
                    tiles[0][start % 8].y -= 24;
                    // Revisits the same row, because the type just shifted into it may also be −1.
                    // Each pass turns one −1 into a −2 at the top, so the loop ends.
                    row++;
                }
            }
        }
    }

    /**
     * Draws the board content first, so the base screen's painting lands on top.
     */
    public final void paint(Graphics graphics) {
        paintContent(graphics);
        super.paint(graphics);
    }

    /**
     * Draws, in order, the board content, score popups, cursor, gems, players, AI status lines,
     * bars, turn timer, tip and particles. From the translate call on, drawing is relative to the
     * board's top-left corner.
     */
    public final void paintContent(Graphics graphics) {
        super.paintContent(graphics);
        Display.titleFont.draw(graphics, "http://portal.example", boardX + (tileSize << 3) / 2, 1, 2);
        // Before the match runs, only the player figures are shown.
        if (!running) {
            drawPlayers(graphics);
            return;
        }
        Display.drawFrame(graphics);
        graphics.translate(boardX, boardY);
        // Popups are drawn only when that image slot is loaded.
        if (Images.get((short) 876).id != -1) {
            for (int index = 0; index < scorePopups.size(); index++) {
                Gem popup = (Gem) scorePopups.elementAt(index);
                // The scoring player's popups line up from the left in 17-pixel steps; the
                // opponent's run from the right.
                int popupX = index * 17 - tileSize / 2 + 8;
                if (popup.frame != GameMidlet.localPlayer.id) {
                    popupX = (tileSize << 3) - index * 17 + tileSize / 2 - 8;
                }
                // Each gem type has a 16-pixel row in the popup image, so type 3 starts at y 48.
                int sourceY = popup.type << 4;
                int popupY = (tileSize << 3) + tileSize;
                graphics.drawRegion(Images.get((short) 876).image, 0, sourceY, 16, 16, 0, popupX, popupY, 3);
                Display.bodyFont.draw(graphics, String.valueOf(popup.amount), popupX, (tileSize << 3) + tileSize - Scale.textHeight / 2, 2);
            }
        }
        graphics.setClip(-tileSize / 2, -tileSize / 2, (tileSize << 3) + tileSize, (tileSize << 3) + tileSize);
        ImageSlot selectImage;
        // The cursor blinks off for the local player on one frame in ten. When a cell is marked,
        // the cursor alternates between two rows of its image every three frames.
        if (selected >= 0 && tiles[selected / 8][selected % 8] != null) {
            if (turnPlayer != GameMidlet.localPlayer.id || Display.frame % 10 != 5) {
                if ((selectImage = Images.get((short)(Display.screenRight > 250 ? 878 : 879))).id != -1) {
                    graphics.drawRegion(
                            selectImage.image, 0, (swapTarget != -1 && Display.frame % 6 < 3 ? 1 : 0) * tileSize, 
                            tileSize, tileSize, 0,
                                tiles[selected / 8][selected % 8].x,
                                    tiles[selected / 8][selected % 8].y, 0);
                }
            }
        }
        ImageSlot gemImage;
        // Wide and narrow screens use separate gem images, matching the two tile sizes chosen in
        // layoutBoard.
        if ((gemImage = Images.get((short)(Display.screenRight > 250 ? 875 : 876))).id != -1) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    // Negative types (-1 cleared, -2 placeholder) are skipped. The sprite row is
                    // type * gemImageSize.
                    if (tiles[row][col] != null && tiles[row][col].type >= 0) {
                        graphics.drawRegion(
                                gemImage.image, 
                                0, tiles[row][col].type * gemImageSize,
                                    gemImageSize, gemImageSize, 0, 
                                        tiles[row][col].x, tiles[row][col].y, 0);
                    }
                }
            }
        }
        Display.drawFrame(graphics);
        // Player figures are drawn only on screens wider than 160.
        if (Display.screenWidth > 160) {
            drawPlayers(graphics);
        }
        if (AiSettings.enabled) {
            Display.bodyFont.draw(
                    graphics, new StringBuffer().append(Strings.values[3]).append(Stats.scoreLine).toString(),
                    (playerHomeX - (10 + 10 * Scale.factor + barWidth)) + barWidth,
                    boardY + (tileSize << 3) + Display.hudFont.height() + 2, 1);
            Display.bodyFont.draw(
                    graphics, new StringBuffer().append(Strings.values[4]).append(Stats.turnLine).toString(),
                    (playerHomeX - (10 + 10 * Scale.factor + barWidth)) + barWidth,
                    boardY + (tileSize << 3) + Display.hudFont.height() + 12, 1);
        }
        drawBars(graphics);
        Display.drawFrame(graphics);
        // Shows the whole seconds left. (nowMillis − deadlineMillis)/1000 is negative while time
        // remains and is negated for display; for example, 12 400 ms left gives −12, shown as 12.
        String timerText = "";
        if (deadlineMillis != 0L) {
            long remaining = (nowMillis - deadlineMillis) / 1000L;
            timerText = new StringBuffer().append(timerText).append(-remaining).toString();
        }
        Display.hudFont.draw(
                graphics, timerText, boardX + (tileSize << 3) / 2,
                boardY + (tileSize << 3) + Display.hudFont.height() + 2, 2);
        // The tip is hidden on frames 8 and 9 of every ten.
        if (Stats.showTip) {
            String tip = Strings.values[5];
            // blink the tip
            if (Display.frame % 10 > 7) {
                tip = "";
            }
            Display.titleFont.draw(
                    graphics, tip, boardX + (tileSize << 3) / 2,
                    boardY + (tileSize << 3) + Display.hudFont.height() - 15, 2);
        }
        drawEffects(graphics);
    }

    /**
     * Paints a 10×10 checkerboard that extends one tile past the board on each side, clipped to
     * half a tile beyond the board edge, then draws a two-pixel outline.
     */
    public final void drawBoardBackground(Graphics graphics) {
        graphics.setClip(boardX - tileSize / 2, boardY - tileSize / 2, (tileSize << 3) + tileSize + 1, (tileSize << 3) + tileSize + 1);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (col % 2 == row % 2) {
                    graphics.setColor(5197647);
                } else {
                    graphics.setColor(2697513);
                }
                graphics.fillRect(
                        boardX - tileSize + row * tileSize, boardY + col * tileSize - tileSize,
                        tileSize, tileSize);
            }
        }
        graphics.setColor(0);
        graphics.drawRect(boardX - tileSize / 2, boardY - tileSize / 2, (tileSize << 3) + tileSize, (tileSize << 3) + tileSize);
        graphics.drawRect(boardX - tileSize / 2 + 1, boardY - tileSize / 2 + 1, (tileSize << 3) + tileSize - 2, (tileSize << 3) + tileSize - 2);
    }

    /**
     * Draws each player's name, HP and mana numbers, bonus counter and two bars. The opponent's
     * bars are drawn right to left by shifting each fill by the empty part; for example, hp 30 of
     * 100 with barWidth 40 fills 12 pixels starting 28 pixels in.
     */
    private void drawBars(Graphics graphics) {
        int hpFillOffset = 0;
        int manaFillOffset = 0;
        for (int index = 0; index < 2; index++) {
            Player player = (Player) players.elementAt(index);
            ImageSlot iconImage;
            // An attacking figure in state 0 shows a two-frame icon, which switches to another
            // image when powerReady is set.
            if (turnState != -1 && player.actionState == -1 && player.state == 0) {
                if ((iconImage = Images.get((short)(powerReady ? 882 : 881))).id != -1) {
                    graphics.drawRegion(
                            iconImage.image, 0, 48 * Scale.factor * (Display.frame % 6 < 3 ? 0 : 1),
                            48 * Scale.factor, 48 * Scale.factor, 0,
                                player.x, player.y - player.height / 2, 3);
                }
            }
            int barX;
            int hpShadowOffset;
            int manaShadowOffset;
            int valueOffset;
            int textAlign;
            int bonusTextOffset;
            int bonusIconOffset;
            int manaTextOffset;
            // The local bars end left of the figure's home and their numbers are drawn
            // right-aligned at their left end. The opponent's numbers sit just past the right end.
            if (player.id == GameMidlet.localPlayer.id) {
                barX = playerHomeX - (10 + 10 * Scale.factor + barWidth);
                hpFillOffset = 0;
                manaShadowOffset = 0;
                hpShadowOffset = 0;
                manaFillOffset = 0;
                valueOffset = -2;
                textAlign = 1;
                bonusIconOffset = barWidth - 7;
                bonusTextOffset = barWidth - 16 * Scale.factor;
                if (Display.screenWidth > 160) {
                    Display.bodyFont.draw(
                            graphics, new StringBuffer().append(player.getName()).append(" ").append(Labels.suffix()).toString(),
                            barX + barWidth, player.y, 1);
                }
            } else {
                barX = aiHomeX + 10 + 10 * Scale.factor;
                hpFillOffset += barWidth - player.hp * barWidth / player.maxHp;
                manaFillOffset += barWidth - player.mana * barWidth / player.maxMana;
                // The shadow covers hp+hpDelta, the value the bar is easing toward, so a pending
                // gain shows ahead of the current fill.
                hpShadowOffset = barWidth - (player.hp + player.hpDelta) * barWidth / player.maxHp;
                manaShadowOffset = barWidth - (player.mana + player.manaDelta) * barWidth / player.maxMana;
                valueOffset = barWidth + 2;
                bonusIconOffset = 8;
                textAlign = 0;
                bonusTextOffset = 16 * Scale.factor;
                if (Display.screenWidth > 160) {
                    Display.bodyFont.draw(
                            graphics, new StringBuffer().append(player.getName()).append(" ").append(Labels.suffix()).toString(),
                            barX, player.y, 0);
                }
            }
            Display.bodyFont.draw(
                    graphics, String.valueOf(player.hp), barX + valueOffset,
                    player.y - (Scale.textHeight << 1) + 3 * Scale.factor - Scale.textHeight / 2, textAlign);
            Display.bodyFont.draw(
                    graphics, String.valueOf(player.mana), barX + valueOffset,
                    player.y - Scale.textHeight + 3 * Scale.factor - Scale.textHeight / 2, textAlign);
            // The bonus counter is shown steadily while bonusTimer is 0 or less and blinks while
            // it is positive. This paint method also counts bonusTimer down, so the blink lasts a
            // set number of frames.
            if (player.bonus > 0 && player.bonusTimer <= 0 || player.bonusTimer > 0 && Display.frame % 6 < 3) {
                Images.draw(graphics, 880, barX + bonusIconOffset, player.y - Scale.textHeight * 3, 3);
                Display.bodyFont.draw(graphics, String.valueOf(player.bonus), barX + bonusTextOffset, player.y - Scale.textHeight * 3 - Scale.textHeight / 2, textAlign);
                if (player.bonusTimer > 0) {
                    player.bonusTimer--;
                }
            }
            // While HP is still changing, the bar backgrounds and the HP fill switch between two
            // colours every three frames.
            if (player.hpDelta != 0 && Display.frame % 6 >= 3) {
                graphics.setColor(1908254);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(barX, player.y - (Scale.textHeight << 1), barWidth, 6 * Scale.factor);
            graphics.fillRect(barX, player.y - Scale.textHeight, barWidth, 6 * Scale.factor);
            if (player.hpDelta > 0) {
                graphics.setColor(16583178);
                graphics.fillRect(barX + hpShadowOffset, player.y - 4 - 10 * Scale.factor, (player.hp + player.hpDelta) * barWidth / player.maxHp, 6 * Scale.factor);
            }
            if (player.hpDelta != 0 && Display.frame % 6 >= 3) {
                graphics.setColor(16734553);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(barX + hpFillOffset, player.y - (Scale.textHeight << 1), player.hp * barWidth / player.maxHp, 6 * Scale.factor);
            graphics.setColor(14137273);
            graphics.drawRect(barX, player.y - (Scale.textHeight << 1), barWidth, 6 * Scale.factor);
            graphics.drawRect(barX, player.y - Scale.textHeight, barWidth, 6 * Scale.factor);
            if (player.manaDelta > 0) {
                graphics.setColor(3771903);
                graphics.fillRect(barX + manaShadowOffset, player.y - Scale.textHeight + 1, (player.mana + player.manaDelta) * barWidth / player.maxMana, 6 * Scale.factor - 1);
            }
            // The mana fill blinks only while mana is changing or the player is charged.
            if (player.manaDelta == 0 && !player.charged || Display.frame % 6 < 3) {
                graphics.setColor(299247);
            } else {
                graphics.setColor(6799871);
            }
            graphics.fillRect(barX + manaFillOffset, player.y - Scale.textHeight + 1, player.mana * barWidth / player.maxMana, 6 * Scale.factor - 1);
        }
    }

    /**
     * Draws each particle by its kind: flashes (positive lifetime) use one fixed image, sparks use
     * sheet frames 0 to 3 from frame/5, and homing particles use frames 1 to 4 from frame/2+1.
     */
    private void drawEffects(Graphics graphics) {
        for (int index = 0; index < effects.size(); index++) {
            Gem gem;
            if ((gem = (Gem) effects.elementAt(index)).lifetime > 0) {
                Images.draw(graphics, 877, gem.x, gem.y, 3);
            } else if (gem.falling) {
                sprites.drawFrame(gem.frame / 5, gem.x, gem.y, 0, 3, graphics);
            } else if (gem.amount >= 0) {
                sprites.drawFrame(gem.frame / 2 + 1, gem.x, gem.y, 0, 3, graphics);
            }
        }
    }

    /**
     * Applies the session's result of a move. The marked cells are flagged, every flagged cell is
     * cleared with an effect, the columns are collapsed with dropGems, and then the given types
     * are written into the shifted board.
     */
    public final void applyServerBoard(final byte[] marked, TileChange[] changes, byte bonus, Vector messages) {
        for (int index = 0; index < marked.length; index++) {
            tiles[marked[index] / 8][marked[index] % 8].matched = true;
            // On screens taller than 300, each marked cell adds to the popup for its type. An
            // existing popup gains 20 ticks of life and one count; a new popup starts at 40 ticks
            // and a count of 1.
            if (Display.screenHeight > 300) {
                int found = 0;
                for (int popupIndex = 0; popupIndex < scorePopups.size(); popupIndex++) {
                    Gem popup;
                    if ((popup = (Gem) scorePopups.elementAt(popupIndex)).type == tiles[marked[index] / 8][marked[index] % 8].type) {
                        popup.lifetime = popup.lifetime + 20;
                        found = 1;
                        popup.amount = popup.amount + 1;
                        break;
                    }
                }
                if (found == 0) {
                    Gem popup;
                    (popup = new Gem()).type = tiles[marked[index] / 8][marked[index] % 8].type;
                    popup.lifetime = 40;
                    popup.amount = 1;
                    popup.frame = turnPlayer;
                    scorePopups.addElement(popup);
                }
            }
        }
        // Clears every flagged cell, including any still flagged by removeMatches, and the type at
        // that moment picks the effect's destination.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (tiles[row][col].matched) {
                    tiles[row][col].matched = false;
                    spawnClearEffect(tiles[row][col].x + 12, tiles[row][col].y + 12, tiles[row][col].type);
                    tiles[row][col].type = -1;
                }
            }
        }
        // Collapses before the changes are written, so the cell indices in changes refer to the
        // board after shifting.
        dropGems();
        for (int index = 0; index < changes.length; index++) {
            int cell = changes[index].cell;
            tiles[cell / 8][cell % 8].type = changes[index].value;
        }
        // Flashes the bonus multiplier only when it is above 1.
        if (bonus > 1) {
            Display.flash(new StringBuffer().append(Strings.values[6]).append(bonus).toString(), Display.messageX, Display.messageY, 1, 20);
        }
        // Each message is flashed 40 pixels below the bonus line, delayed by 30 more for each
        // earlier message.
        if (messages.size() > 0) {
            for (int index = 0; index < messages.size(); index++) {
                Display.flash((String) messages.elementAt(index), Display.messageX, Display.messageY + 40, 1, index * 30);
            }
        }
        // When the player not on turn has extra turns, the turn player walks over unless already
        // attacking; setting actionState to −1 makes update start the attack sequence on arrival.
        // A positive bonus on that player starts the blinking counter.
        for (int index = 0; index < 2; index++) {
            Player player;
            (player = (Player) players.elementAt(index)).setPose(4);
            if (player.id != turnPlayer && player.extraTurns > 0) {
                Player other;
                if ((other = BaseScreen.getPlayer(turnPlayer)).actionState != -1) {
                    other.moveTo(player.x, player.y);
                }
                other.actionState = -1;
                if (player.bonus > 0) {
                    player.bonusTimer = 20;
                }
            }
        }
        Display.refresh();
    }

    /**
     * Handles a swap confirmed by the session. While the result menu is shown (paused), it is
     * ignored.
     */
    public final void onSwap(int player, int fromIndex, int toIndex) {
        if (!paused) {
            Player target;
            // A player still in the hit state 4 set by the attack sequence is returned to state 0.
            if ((target = BaseScreen.getPlayer(player)) != null && target.state == 4) {
                target.state = 0;
            }
            // The local swap has already been shown, so only its lines are marked and sent.
            // recheckMatches keeps chains checked after every later fall, and endTurnPending ends
            // the turn when none are left.
            if (player == GameMidlet.localPlayer.id) {
                endTurnPending = true;
                removeMatches();
                recheckMatches = true;
                return;
            } else {
                activeMenu = NO_MENU;
                overlay = null;
                swapTarget = fromIndex;
                selected = toIndex;
                swapGems();
                if (player == -1) {
                    swapPending = false;
                    swapTarget = -1;
                }
                return;
            }
        }
    }

    /**
     * Starts a turn with a fresh deadline. If the local player is to move but no move exists, it
     * passes at once.
     */
    public final void startTurn(int player) {
        if (!paused) {
            swapTarget = -1;
            deadlineMillis = System.currentTimeMillis() + timeLimitSec * 1000;
            turnPlayer = player;
            recheckMatches = false;
            if (player == GameMidlet.localPlayer.id) {
                if (!hasValidMove()) {
                    Session.getInstance().sendPass();
                    return;
                }
                overlay = endTurnMenu;
                activeMenu = markMenu;
                // With automatic play on, it waits the configured delay and then plays the move
                // found by MoveFinder, if there is one.
                if (AiSettings.enabled) {
                    if (AiSettings.delayMs > 0) {
                        Pauser.pause(AiSettings.delayMs);
                    }
                    hintFinder = new MoveFinder(tiles);
                    if (hintFinder.getTargetIndex() != -1) {
                        selected = hintFinder.getSourceIndex();
                        swapTarget = hintFinder.getTargetIndex();
                        dragging = false;
                        swapGems();
                        return;
                    }
                }
            } else {
                // On the opponent's turn, the menus are closed so that local input is ignored.
                endTurnPending = false;
                activeMenu = null;
                overlay = null;
            }
        }
    }

    /**
     * Refills the board with the falling animation for the given turn player. For the local player
     * it also sets the one-time move check that runs after landing.
     */
    public final void loadState(int player, byte[][] values) {
        turnPlayer = player;
        if (player == GameMidlet.localPlayer.id) {
            playerFirstTurn = true;
        }
        fillBoard(values);
    }

    /**
     * Stops the match and clears the paused state, so onSwap and startTurn are accepted again. It
     * also hides the result menu and resets every player to pose 4.
     */
    public final void reset() {
        super.reset();
        running = false;
        paused = false;
        ResultMenu.getInstance().hide();
        winner = -1;
        for (int index = 0; index < players.size(); index++) {
            Player player;
            (player = (Player) players.elementAt(index)).reset();
            player.setPose(4);
        }
    }

    /**
     * Builds and shows the result menu for the given lines, which must be Strings, then pauses the
     * board so that session turn and swap events are ignored. With automatic play on, it waits one
     * second and then resets for the next game.
     */
    public final void showResultMenu(Vector menus) {
        ResultMenu resultMenu;
        (resultMenu = ResultMenu.getInstance()).title = "";
        // With an empty title the width stays at its minimum of 50+20*Scale.factor.
        resultMenu.menuWidth = Display.font.stringWidth(resultMenu.title) + 20 * Scale.factor;
        if (resultMenu.menuWidth < 50 + 20 * Scale.factor) {
            resultMenu.menuWidth = 50 + 20 * Scale.factor;
        }
        resultMenu.items = menus;
        // The height allows one row per line plus both margins, 10 pixels and the panel padding.
        resultMenu.menuHeight = resultMenu.items.size() * Scale.rowHeight + (Scale.margin << 1) + 10 + Layout.panelPadding;
        resultMenu.contentWidth = 0;
        for (int index = 0; index < resultMenu.items.size(); index++) {
            String text = (String) resultMenu.items.elementAt(index);
            if (Display.font.stringWidth(text) + 20 > resultMenu.contentWidth) {
                resultMenu.contentWidth = Display.font.stringWidth(text) + 20;
            }
        }
        // The content width is the widest line plus 20, at least 176, and at least
        // 240*Scale.factor on screens 240 or wider.
        if (resultMenu.contentWidth < 176) {
            resultMenu.contentWidth = 176;
        }
        if (Display.screenWidth >= 240 && resultMenu.contentWidth < 240 * Scale.factor) {
            resultMenu.contentWidth = 240 * Scale.factor;
        }
        // Centred horizontally and placed 10 pixels above the bottom margin.
        resultMenu.menuX = (Display.screenWidth - resultMenu.contentWidth) / 2;
        resultMenu.menuY = Display.screenHeight - Display.rightMargin - resultMenu.menuHeight - 10;
        ResultMenu.getInstance().menu = new MenuItem(Labels.CLOSE, -1, this);
        activeMenu = RESULT_MENU;
        overlay = null;
        turnPlayer = -1;
        clearMenus();
        nextMenu = null;
        paused = true;
        if (AiSettings.enabled) {
            Pauser.pause(1000);
            reset();
        }
    }

    /**
     * Overwrites every cell's type without animation. The grid must already hold Gem objects, as
     * it does after fillBoard.
     */
    public final void copyBoardValues(byte[][] values) {
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                tiles[row][col].type = values[row][col];
            }
        }
    }
}
