/*
 * Drives the menu with soft keys, digit keys and taps, in the one game that Phone starts. From the
 * top row each 8 steps down and 5 picks, so a count of 8s selects by position. tapRow turns a row
 * index into a screen point, and labels and counts come from the items Vector, read by reflection.
 */
package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import server.GameServer;
import unnamed.AiSettings;
import unnamed.BaseScreen;
import unnamed.Labels;
import unnamed.MenuItem;
import unnamed.MenuManager;
import unnamed.Scale;
import unnamed.Session;
import unnamed.Stats;
import unnamed.Strings;

public class MenuTest {
    private static Vector items() {
        return (Vector) field(MenuManager.getInstance(), "items");
    }

    private static void tapRow(int row) {
        // The menu sits at the bottom, above rightMargin. With 6 rows of 20, margin 4, rightMargin
        // 0 and a 320-pixel-high screen, top is 320 - 0 - 120 - 8 = 192.
        int top = Display.screenHeight - Display.rightMargin - items().size() * Scale.rowHeight - (Scale.margin << 1);
        // Aims one pixel into the row, so in that example row 2 is tapped at y 192 + 4 + 40 + 1 =
        // 237.
        tap(Display.screenWidth / 2, top + Scale.margin + row * Scale.rowHeight + 1);
    }

    /**
     * In a running game: auto-play, Help, Options, Extra, Cancel, Exit.
     */
    @Test
    public void theMenuOpensChoosesAndCloses() {
        awaitTurn();
        key(SOFT_LEFT);
        assertTrue(MenuManager.getInstance().visible);
        assertEquals(Labels.EXTRA, ((MenuItem) items().elementAt(3)).label);
        key(SOFT_RIGHT);
        assertFalse(MenuManager.getInstance().visible);
        // A tap at the bottom-left corner reopens the menu, so that row 4, Cancel, can be tapped.
        tap(0, Display.screenHeight - 1);
        tapRow(4);
        assertFalse(MenuManager.getInstance().visible);
        assertEquals(Labels.MARK, board.activeMenu.label);
        assertEquals(local().id, board.turnPlayer);
    }

    @Test
    public void helpShowsTheTextAndOptionsSetTheDelay() {
        awaitTurn();
        key(SOFT_LEFT);
        tapRow(1);
        // Help lists the help text one line per item.
        assertEquals(Strings.values[7].substring(0, Strings.values[7].indexOf('\n')), ((MenuItem) items().elementAt(0)).label);
        digit(5);
        assertFalse(MenuManager.getInstance().visible);
        key(SOFT_LEFT);
        digit(8);
        digit(8);
        digit(5);
        assertEquals(5, items().size());
        digit(8);
        digit(5);
        assertEquals(1000, AiSettings.delayMs);
        // Put back so that later tests in the shared game run at that delay.
        AiSettings.delayMs = 500;
    }

    /**
     * Auto-play plays the phone's turns, the first after the board drops in and the later ones,
     * and closes the result by itself. The computer's first move on the cascade board lines up red
     * and ends the match.
     */
    @Test
    public void autoPlayPlaysThePhonesTurns() {
        awaitTurn();
        key(SOFT_LEFT);
        digit(5);
        assertTrue(AiSettings.enabled);
        await("the computer's turn", 20, () -> board.turnPlayer == GameServer.CPU);
        // With both sides at 1 hp, the computer's first hit ends the match.
        server.hp[GameServer.PHONE] = server.hp[GameServer.CPU] = 1;
        deal(MatchTest.cascade());
        await("the result", 10, () -> board.activeMenu == BaseScreen.RESULT_MENU);
        // No key is pressed: auto-play closes the result by itself.
        await("the result closing", 3, () -> board.activeMenu != BaseScreen.RESULT_MENU);
        await("the next match", 10, () -> board.running);
        await("the first turn played", 10, () -> board.turnPlayer == GameServer.CPU);
        await("the phone's next turn", 15, () -> board.turnPlayer == local().id);
        await("that turn played", 10, () -> board.turnPlayer == GameServer.CPU);
        key(SOFT_LEFT);
        assertEquals(Strings.values[0], ((MenuItem) items().elementAt(0)).label);
        digit(5);
        assertFalse(AiSettings.enabled);
    }

    @Test
    public void extraGivesThePhoneTheTurnOnceMore() {
        awaitTurn();
        int turn = Integer.parseInt(Stats.turnLine);
        key(SOFT_LEFT);
        tapRow(3);
        // Ending the turn after Extra makes the server give the phone the turn again, one turn
        // later.
        key(SOFT_RIGHT);
        await("the phone's turn again", 5, () -> board.turnPlayer == local().id && board.activeMenu != null);
        assertEquals(turn + 1, Integer.parseInt(Stats.turnLine));
    }

    /**
     * Exit quits the MIDlet and closes the connection, so the stand-in takes the next phone; then
     * the test connects again as the MIDlet's start does.
     */
    @Test
    public void exitQuitsAndClosesTheConnection() {
        awaitTurn();
        key(SOFT_LEFT);
        tapRow(5);
        await("the MIDlet gone", 5, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        // The server's accept loop serves the next connection and starts a game on it at once.
        Session.getInstance().connect("socket://localhost:7707");
        await("a new match", 5, () -> falling() == 64);
    }
}
