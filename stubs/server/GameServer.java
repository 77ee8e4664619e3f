/*
 * A stand-in for the game server, which this project does not rebuild: one plain Java SE program
 * that seats the phone against a computer opponent on random boards and speaks Session's messages
 * (see Session) over a socket on this machine. Not part of the MIDlet.
 * Usage: GameServer [port [maxHp [timeLimitSec]]], by default 7707, 60 and 30.
 */
package server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import unnamed.Gem;
import unnamed.MoveFinder;

public final class GameServer implements Runnable {
    public static final int PHONE = 1;
    public static final int CPU = 2;
    private static final int MAX_MANA = 10;
    private final ServerSocket socket;
    private final int maxHp;
    private final int timeLimitSec;
    private final Random random = new Random();
    /**
     * The types of the 64 cells, row * 8 + col.
     */
    public final short[] board = new short[64];
    /**
     * Indexed by player id.
     */
    public final int[] hp = new int[3];
    private final int[] mana = new int[3];
    private final int[] bonus = new int[3];
    private final boolean[] charged = new boolean[3];
    private DataInputStream in;
    private DataOutputStream out;
    private boolean running;
    private boolean extra;
    private int turns;
    private int wins;
    private int losses;
    private int cascade;

    public GameServer(int port, int maxHp, int timeLimitSec) throws IOException {
        this.socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.maxHp = maxHp;
        this.timeLimitSec = timeLimitSec;
    }

    public static void main(String[] args) throws IOException {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7707,
                args.length > 1 ? Integer.parseInt(args[1]) : 60,
                args.length > 2 ? Integer.parseInt(args[2]) : 30).run();
    }

    /**
     * Serves one phone at a time; a game starts as it connects.
     */
    public void run() {
        while (true) {
            try (Socket client = socket.accept()) {
                in = new DataInputStream(client.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
                start();
                while (true) {
                    receive(in.readByte());
                }
            } catch (IOException e) {
                running = false;
            }
        }
    }

    private synchronized void receive(int type) throws IOException {
        switch (type) {
            case 1:
                cascade = 0;
                send(3, PHONE);
                out.writeByte(in.readByte());
                out.writeByte(in.readByte());
                out.flush();
                break;
            case 2: {
                boolean[] marked = new boolean[64];
                for (int index = 0; index < 64; index++) {
                    board[index] = in.readByte();
                    marked[index] = in.readBoolean();
                }
                if (running) {
                    clear(PHONE, marked);
                }
                break;
            }
            case 3:
            case 4:
                if (running) {
                    endTurn();
                }
                break;
            case 5:
                if (!running) {
                    start();
                }
                break;
            case 6:
                extra = true;
                break;
        }
    }

    private synchronized void start() throws IOException {
        running = true;
        extra = false;
        turns = 1;
        deal();
        send(1, PHONE);
        for (int id = PHONE; id <= CPU; id++) {
            hp[id] = maxHp;
            mana[id] = 0;
            bonus[id] = 0;
            charged[id] = false;
            out.writeInt(id);
            out.writeUTF(id == PHONE ? "You" : "CPU");
            out.writeInt(maxHp);
            out.writeInt(MAX_MANA);
        }
        out.writeInt(PHONE);
        out.writeInt(timeLimitSec);
        writeBoard();
    }

    /**
     * The computer's turn, or the phone's again once after Extra: the computer swaps (with no
     * swap to make it gets fresh boards), then each step of clearing follows about a second
     * apart, then the phone's board is synced and its turn starts.
     */
    private void endTurn() throws IOException {
        if (extra) {
            extra = false;
            turn(PHONE);
            return;
        }
        turn(CPU);
        pause(1000);
        MoveFinder move;
        while ((move = new MoveFinder(tiles())).getTargetIndex() == -1) {
            deal();
            send(5, CPU);
            writeBoard();
            pause(2500);
        }
        int from = move.getSourceIndex();
        int to = move.getTargetIndex();
        short type = board[from];
        board[from] = board[to];
        board[to] = type;
        cascade = 0;
        send(3, CPU);
        out.writeByte(from);
        out.writeByte(to);
        out.flush();
        for (boolean[] marked = matches(); running && marked != null; marked = matches()) {
            pause(1000);
            clear(CPU, marked);
        }
        if (running) {
            pause(1000);
            send(6, -1);
            writeBoard();
            turn(PHONE);
        }
    }

    /**
     * Clears the marked cells, drops the columns and tops them up, then applies the cleared gems:
     * 0 and 4 hit the rival (a charged mover strikes twice as hard and spends its mana), 1 adds
     * bonus, 2 heals the mover, 3 adds mana.
     */
    private void clear(int mover, boolean[] marked) throws IOException {
        int rival = PHONE + CPU - mover;
        int[] hpBefore = hp.clone();
        int[] manaBefore = mana.clone();
        int[] count = new int[6];
        byte[] cells = new byte[64];
        int cleared = 0;
        for (int index = 0; index < 64; index++) {
            if (marked[index]) {
                count[board[index]]++;
                board[index] = -1;
                cells[cleared++] = (byte) index;
            }
        }
        byte[] changes = new byte[cleared * 2];
        int changed = 0;
        for (int col = 0; col < 8; col++) {
            int bottom = 7;
            for (int row = 7; row >= 0; row--) {
                if (board[row * 8 + col] != -1) {
                    board[bottom-- * 8 + col] = board[row * 8 + col];
                }
            }
            for (; bottom >= 0; bottom--) {
                board[bottom * 8 + col] = (short) random.nextInt(6);
                changes[changed++] = (byte) (bottom * 8 + col);
                changes[changed++] = (byte) board[bottom * 8 + col];
            }
        }
        int damage = 2 * (count[0] + count[4]);
        boolean power = damage > 0 && charged[mover];
        if (power) {
            damage *= 2;
            mana[mover] = 0;
            charged[mover] = false;
        }
        hp[rival] = Math.max(0, hp[rival] - damage);
        hp[mover] = Math.min(maxHp, hp[mover] + count[2]);
        bonus[mover] += count[1];
        mana[mover] = Math.min(MAX_MANA, mana[mover] + count[3]);
        charged[mover] |= mana[mover] == MAX_MANA;
        out.writeByte(4);
        out.writeByte(cleared);
        out.write(cells, 0, cleared);
        out.writeByte(cleared);
        out.write(changes);
        out.writeByte(++cascade);
        out.writeByte(damage > 0 ? 1 : 0);
        if (damage > 0) {
            out.writeUTF((power ? "Power strike " : "Hit ") + damage);
        }
        for (int id = PHONE; id <= CPU; id++) {
            out.writeInt(hp[id] - hpBefore[id]);
            out.writeInt(mana[id] - manaBefore[id]);
            out.writeInt(bonus[id]);
            out.writeInt(id == rival && damage > 0 ? 1 : 0);
            out.writeBoolean(charged[id]);
        }
        out.writeBoolean(power);
        out.flush();
        if (hp[rival] == 0) {
            over(mover);
        }
    }

    private void over(int winner) throws IOException {
        running = false;
        if (winner == PHONE) {
            wins++;
        } else {
            losses++;
        }
        send(7, winner);
        out.writeInt(wins);
        out.writeInt(losses);
        out.writeByte(3);
        out.writeUTF(winner == PHONE ? "You win" : "You lose");
        out.writeUTF("Turns " + turns);
        out.writeUTF("Games " + wins + ":" + losses);
        out.flush();
        new Thread(() -> {
            pause(4000);
            try {
                synchronized (this) {
                    if (!running) {
                        start();
                    }
                }
            } catch (IOException e) {
                running = false;
            }
        }).start();
    }

    private void turn(int id) throws IOException {
        send(2, ++turns);
        out.writeInt(id);
        out.flush();
    }

    /**
     * Writes a message's type and, unless it is -1, its first field.
     */
    private void send(int type, int field) throws IOException {
        out.writeByte(type);
        if (field != -1) {
            out.writeInt(field);
        }
    }

    private void writeBoard() throws IOException {
        for (int index = 0; index < 64; index++) {
            out.writeByte(board[index]);
        }
        out.flush();
    }

    /**
     * A random board with no three in line.
     */
    private void deal() {
        java.util.Arrays.fill(board, (short) -1);
        for (int index = 0; index < 64; index++) {
            do {
                board[index] = (short) random.nextInt(6);
            } while (MoveFinder.lines(board, index));
        }
    }

    /**
     * The cells in three or more in line, or null when there are none.
     */
    private boolean[] matches() {
        boolean[] marked = new boolean[64];
        boolean any = false;
        for (int index = 0; index < 64; index++) {
            any |= marked[index] = MoveFinder.lines(board, index);
        }
        return any ? marked : null;
    }

    private Gem[][] tiles() {
        Gem[][] tiles = new Gem[8][8];
        for (int index = 0; index < 64; index++) {
            tiles[index / 8][index % 8] = new Gem(0, 0, board[index]);
        }
        return tiles;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
