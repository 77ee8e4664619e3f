/*
 * Owns the one connection. connect opens it, gets both streams and starts run on its own thread.
 * run blocks reading a type byte, then reads that message's fields and calls into GemBoard while
 * holding the board's lock, so no update lands in the middle of a game tick. Sends may come from
 * any thread and are serialised by the synchronized send. A read error ends the receiver for good.
 * A failed connect leaves out null, so every later send is dropped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.GameMidlet;

/**
 * The client side of the game server. Each message is a type byte and its fields, written with
 * DataOutputStream. Phone to server: 1 swap (from, to), 2 board (64 types and matched flags), 3
 * pass, 4 end of turn, 5 auto, 6 extra. Server to phone: 1 start, 2 turn, 3 swap, 4 board, 5 load,
 * 6 sync, 7 over; each is handed to the board under its lock.
 */
public final class Session implements Runnable {
    private static Session instance;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public final void connect(String url) {
        try {
            // The cast requires the URL to open a stream connection.
            connection = (StreamConnection) Connector.open(url);
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            // The receiver starts only after both streams exist.
            new Thread(this).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public final void sendSwap(int from, int to) {
        send(1, from, to, null);
    }

    public final void sendBoard(Gem[][] tiles) {
        send(2, 0, 0, tiles);
    }

    public final void sendPass() {
        send(3, 0, 0, null);
    }

    public final void endTurn() {
        send(4, 0, 0, null);
    }

    public final void sendAuto() {
        send(5, 0, 0, null);
    }

    public final void sendExtra() {
        send(6, 0, 0, null);
    }

    /**
     * Synchronized so that the bytes of two messages sent from different threads never interleave.
     */
    private synchronized void send(int type, int from, int to, Gem[][] tiles) {
        if (out == null) {
            return;
        }
        try {
            out.writeByte(type);
            // Only a swap carries from and to, one byte each, so indexes 0-63 fit.
            if (type == 1) {
                out.writeByte(from);
                out.writeByte(to);
            }
            // tiles is non-null only for type 2. The message then carries 64 row-major pairs, 128
            // bytes after the type byte.
            for (int index = 0; tiles != null && index < 64; index++) {
                // writeByte sends only the low 8 bits of the short type.
                out.writeByte(tiles[index / 8][index % 8].type);
                out.writeBoolean(tiles[index / 8][index % 8].matched);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        try {
            while (true) {
                // readByte is signed. Types without a case below are read but ignored, and their
                // fields are left unread.
                int type = in.readByte();
                GemBoard board = GemBoard.getInstance();
                synchronized (board) {
                    receive(type, board);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void receive(int type, GemBoard board) throws IOException {
        switch (type) {
            case 1: {
                // Start message: the local id, then for each seat its id, name, maxHp and maxMana,
                // then two ints and 64 board values.
                int local = in.readInt();
                for (int index = 0; index < BaseScreen.playerCount; index++) {
                    Player player = (Player) BaseScreen.players.elementAt(index);
                    player.id = in.readInt();
                    player.name = in.readUTF();
                    player.maxHp = in.readInt();
                    player.maxMana = in.readInt();
                    // reset runs after maxHp is read, so hp starts full.
                    player.reset();
                    // If no seat matches the local id, localPlayer keeps its previous value.
                    if (player.id == local) {
                        GameMidlet.localPlayer = player;
                    }
                }
                int first = in.readInt();
                Stats.turnLine = "1";
                // Arguments are evaluated left to right, so the second int is read before the 64
                // values.
                board.startGame(first, in.readInt(), readValues());
                break;
            }
            case 2:
                // Turn message: an int shown as the turn line, then the int passed to startTurn.
                Stats.turnLine = String.valueOf(in.readInt());
                board.startTurn(in.readInt());
                break;
            case 3:
                // Swap message: an int followed by two bytes, read in that order.
                board.onSwap(in.readInt(), in.readByte(), in.readByte());
                break;
            case 4: {
                // Board message: a count byte and that many marked bytes, a count byte and that
                // many byte pairs, a bonus byte, strings, five values per seat, and a final flag.
                byte[] marked = new byte[in.readByte()];
                in.readFully(marked);
                TileChange[] changes = new TileChange[in.readByte()];
                for (int index = 0; index < changes.length; index++) {
                    changes[index] = new TileChange(in.readByte(), in.readByte());
                }
                byte bonus = in.readByte();
                Vector messages = readStrings();
                for (int index = 0; index < BaseScreen.playerCount; index++) {
                    Player player = (Player) BaseScreen.players.elementAt(index);
                    // The deltas are added to any values still pending, while bonus, extraTurns
                    // and charged are replaced.
                    player.hpDelta += in.readInt();
                    player.manaDelta += in.readInt();
                    player.bonus = in.readInt();
                    player.extraTurns = in.readInt();
                    player.charged = in.readBoolean();
                }
                board.powerReady = in.readBoolean();
                // Called last, so the board sees the seat values and powerReady already updated.
                board.applyServerBoard(marked, changes, bonus, messages);
                break;
            }
            case 5:
                board.loadState(in.readInt(), readValues());
                break;
            case 6:
                board.copyBoardValues(readValues());
                break;
            case 7:
                board.winner = in.readInt();
                // Two ints joined in read order, for example 3 and 1 give "3:1".
                Stats.scoreLine = in.readInt() + ":" + in.readInt();
                // The game is marked over before the result panel is built.
                board.running = false;
                board.finished = true;
                board.showResultMenu(readStrings());
                break;
        }
    }

    private byte[][] readValues() throws IOException {
        // 64 bytes read as 8 rows of 8, row-major.
        byte[][] values = new byte[8][8];
        for (int row = 0; row < 8; row++) {
            in.readFully(values[row]);
        }
        return values;
    }

    private Vector readStrings() throws IOException {
        Vector strings = new Vector();
        // A count byte, then that many UTF strings. A count of 0 or less gives an empty Vector.
        for (int count = in.readByte(); count > 0; count--) {
            strings.addElement(in.readUTF());
        }
        return strings;
    }
}
