import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The room that findGame, createGame or joinPrivateGame entered: its actors by number, and the
 * messages to them, which go out on the game socket.
 */
public final class Peer {
    public static final byte OP_LEAVE = 0x1c;
    public static final byte OP_START = 0x1e;
    public static final byte OP_SEND = 0x20;

    public int localActorNr;
    public int playerCount;
    // the socket address the server named for this room
    public String address;
    private int master;
    // actor number -> user name
    private Hashtable names = new Hashtable();

    /**
     * Reads the room from the server's answer: rows of actor number, name, score and master flag.
     */
    public Peer(ServerMessage answer) {
        localActorNr = ((Integer) answer.get(NetworkState.KEY_ACTOR_NR)).intValue();
        address = (String) answer.get(NetworkState.KEY_ADDRESS);
        String[] rows = (String[]) answer.get(NetworkState.KEY_DATA);
        for (int i = 0; i + 3 < rows.length; i += 4) {
            enter(Integer.parseInt(rows[i]), rows[i + 1]);
            if (rows[i + 3].equals("1"))
                master = Integer.parseInt(rows[i]);
        }
    }

    public final void enter(int actorNr, String name) {
        names.put(new Integer(actorNr), name);
        playerCount = names.size();
    }

    public final void left(int actorNr) {
        names.remove(new Integer(actorNr));
        playerCount = names.size();
    }

    public final void setMaster(int actorNr) {
        master = actorNr;
    }

    public final int masterActorNr() {
        return master;
    }

    /**
     * The first other actor in the room, or -1 when there is none.
     */
    public final int opponentActorNr() {
        for (Enumeration e = names.keys(); e.hasMoreElements();) {
            int nr = ((Integer) e.nextElement()).intValue();
            if (nr != localActorNr)
                return nr;
        }
        return -1;
    }

    public final String playerName(int actorNr) {
        return (String) names.get(new Integer(actorNr));
    }

    public final void startGame() {
        queue(OP_START, null);
    }

    public final void leave() {
        queue(OP_LEAVE, null);
    }

    /**
     * The table arrives at the other actors as event 8, {"Data": table}.
     */
    public final void send(Hashtable table) {
        queue(OP_SEND, table);
    }

    private final void queue(byte op, Hashtable table) {
        ServerMessage message = new ServerMessage(NetworkState.client.serverUrl, null, op);
        message.requestType = 4;
        if (table != null) {
            // a copy: the caller fills the same table again before it is sent
            Hashtable copy = new Hashtable();
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                copy.put(key, table.get(key));
            }
            message.put(NetworkState.KEY_DATA, copy);
        }
        NetworkState.pending.addElement(message);
    }
}
