/*
 * Plays whole moves and matches against the GameServer that Phone starts, and checks the phone's
 * side of each. All tests share one running game, so each first reaches a known turn with
 * awaitTurn or endTurn. Boards are forced with deal, which writes both copies at once.
 */
package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import server.GameServer;
import unnamed.BaseScreen;
import unnamed.Gem;
import unnamed.MenuManager;
import unnamed.MoveFinder;
import unnamed.ResultMenu;
import unnamed.Stats;
import unnamed.Strings;

public class MatchTest {
    /**
     * Swapping cell 56 right lines up purple (4) down column 0; the red (0) above drops in beside
     * the reds at 57 and 58, a second line. Both hit.
     */
    static byte[][] cascade() {
        // Starts from noMove, and the six changed cells form no line, so nothing clears until the
        // swap.
        byte[][] values = noMove();
        values[5][0] = values[6][0] = values[7][1] = 4;
        values[7][0] = values[7][2] = values[4][0] = 0;
        return values;
    }

    @Test
    public void theComputersTurnPlaysOnThePhonesBoard() {
        endTurn();
        short[] before = types();
        // The server picks its swap with the same MoveFinder on its own copy of the board, so
        // while the two copies agree this is the computer's target cell.
        int target = new MoveFinder(tiles()).getTargetIndex();
        // Passes once the phone has marked that cell, changed its board, matched the server's copy
        // and has no line left, so every cascade has run.
        await("the computer's swap cleared as on the stand-in", 15, () -> (Integer) field(board, "selected") == target
                && !Arrays.equals(before, types()) && Arrays.equals(server.board, types()) && !anyLine(types()));
        await("the phone's turn", 10, () -> board.turnPlayer == local().id);
    }

    /**
     * The computer, at full hp and no mana, lines up mana (3) down column 0: its particles aim at
     * the empty end of its mana bar, not where its hp would put them.
     */
    @Test
    public void theComputersManaFliesToItsManaBar() {
        endTurn();
        byte[][] values = noMove();
        values[5][0] = values[6][0] = values[7][1] = 3;
        // Lands during the second the server waits at the start of the computer's turn, before it
        // looks for a swap, so its move is this mana line.
        deal(values);
        Vector effects = (Vector) field(board, "effects");
        synchronized (board) {
            cpu().hp = cpu().maxHp;
            cpu().mana = cpu().hpDelta = cpu().manaDelta = 0;
            effects.removeAllElements();
        }
        int[] targetX = {0};
        await("the mana particles", 5, () -> {
            for (Object effect : effects) {
                if (((Gem) effect).kind == 3) {
                    targetX[0] = ((Gem) effect).targetX;
                    return true;
                }
            }
            return false;
        });
        assertEquals((Integer) field(board, "aiHomeX") + (Integer) field(board, "barWidth") + 20, targetX[0]);
        await("the phone's turn", 15, () -> board.turnPlayer == local().id);
    }

    @Test
    public void aCascadeFlashesTheComboAndTheMoverStrikes() {
        awaitTurn();
        Vector flashes = (Vector) field(Display.class, "flashes");
        flashes.removeAllElements();
        deal(cascade());
        drag(56, (Integer) field(board, "tileSize"), 0);
        await("the strike", 5, () -> cpu().pose == 20 && cpu().hit && local().actionState == -1);
        // The server counts the clears of one move from 1, so the falling reds are clear 2 and
        // flash the combo text followed by 2.
        await("the combo", 5, () -> flashed(flashes, Strings.values[6] + 2));
        assertTrue(flashed(flashes, "Hit ") || flashed(flashes, "Power strike "));
        await("the walk home", 10, () -> local().actionState == 0);
        await("the computer's turn", 10, () -> board.turnPlayer == GameServer.CPU);
    }

    private static boolean flashed(Vector flashes, String text) {
        for (int index = 0; index < flashes.size(); index++) {
            if (((String) ((Object[]) flashes.elementAt(index))[0]).startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theComputerWithNoMoveGetsAFreshBoard() {
        endTurn();
        byte[][] values = noMove();
        // Only the server's copy is replaced. Finding no swap, it deals a new board, which the
        // phone drops in whole.
        for (int index = 0; index < 64; index++) {
            server.board[index] = values[index / 8][index % 8];
        }
        await("a fresh board", 5, () -> falling() == 64);
        await("the phone's turn", 15, () -> board.turnPlayer == local().id);
    }

    /**
     * The winner's pose after the last strike, the result with Close; outside a running game on
     * the phone's turn the menu offers Hint and Auto, and Auto starts the next match at once.
     */
    @Test
    public void aMatchEndsWithTheResultAndAutoStartsTheNext() {
        awaitTurn();
        String score = Stats.scoreLine;
        // At 1 hp, the purple line's damage of 2 per gem ends the match on the first clear.
        server.hp[GameServer.PHONE] = server.hp[GameServer.CPU] = 1;
        deal(cascade());
        drag(56, (Integer) field(board, "tileSize"), 0);
        await("the result", 5, () -> board.activeMenu == BaseScreen.RESULT_MENU);
        assertEquals(local().id, board.winner);
        assertEquals("You win", ResultMenu.getInstance().items.elementAt(0));
        assertNotEquals(score, Stats.scoreLine);
        await("the winner's pose", 10, () -> local().face == 10 && local().pose == 10);
        digit(5);
        assertFalse(board.finished);
        assertNotEquals(BaseScreen.RESULT_MENU, board.activeMenu);
        synchronized (board) {
            board.turnPlayer = local().id;
        }
        key(SOFT_LEFT);
        Vector items = (Vector) field(MenuManager.getInstance(), "items");
        assertEquals(8, items.size());
        // From the top row, three presses of 8 and then 5 pick the fourth item, which sets
        // showTip.
        digit(8);
        digit(8);
        digit(8);
        digit(5);
        assertTrue(Stats.showTip);
        key(SOFT_LEFT);
        digit(8);
        digit(8);
        digit(8);
        digit(8);
        digit(5);
        // One second is well inside the four seconds after which the server restarts a finished
        // game by itself, so running here comes from Auto.
        await("the next match", 1, () -> board.running);
    }
}
