import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The multiplayer client's shared state: the field keys of the wire format, the request queue
 * and the state of the game connection.
 */
public final class NetworkState {
    public static final Byte PAYLOAD_KEY = new Byte((byte) 1);
    public static final Byte RETURN_CODE_KEY = new Byte((byte) 2);
    public static final Byte KEY_INITIAL_APP_ID = new Byte((byte) 3);
    public static final Byte KEY_INITIAL_USER_ID = new Byte((byte) 4);
    public static final Byte KEY_AUTH_TOKEN = new Byte((byte) 5);
    public static final Byte KEY_APP_ID = new Byte((byte) 6);
    public static final Byte KEY_USER_ID = new Byte((byte) 7);
    public static final Byte KEY_CLIENT_VERSION = new Byte((byte) 8);
    public static final Byte KEY_CHANNEL = new Byte((byte) 9);
    public static final Byte KEY_DATA = new Byte((byte) 10);
    public static final Byte KEY_MESSAGE = new Byte((byte) 11);
    public static final Byte KEY_GAME_TYPE = new Byte((byte) 12);
    public static final Byte KEY_MAX_PLAYERS = new Byte((byte) 13);
    public static final Byte KEY_SLOTS = new Byte((byte) 14);
    public static final Byte KEY_ROOM_NAMES = new Byte((byte) 15);
    public static final Byte KEY_TIMESTAMP = new Byte((byte) 16);
    public static final Byte KEY_SESSION_ID = new Byte((byte) 17);
    public static final Byte KEY_OPERATION_TYPE = new Byte((byte) 18);
    public static final Byte KEY_PROPERTIES = new Byte((byte) 19);
    public static final Byte KEY_ROOM_ID = new Byte((byte) 20);
    public static final Byte KEY_RANK_OFFSET = new Byte((byte) 21);
    public static final Byte KEY_ROW_COUNT = new Byte((byte) 22);
    public static final Byte KEY_PLAYER_NAME = new Byte((byte) 23);
    public static final Byte KEY_COUNT = new Byte((byte) 24);
    // what the server answers or pushes besides
    public static final Byte KEY_ACTOR_NR = new Byte((byte) 25);
    public static final Byte KEY_ADDRESS = new Byte((byte) 26);
    public static final Byte KEY_EVENT_CODE = new Byte((byte) 27);
    public static final Byte KEY_EVENT_DATA = new Byte((byte) 28);
    public static final Byte KEY_BILLING_NUMBER = new Byte((byte) 29);
    public static final Byte KEY_BILLING_KEYWORD = new Byte((byte) 30);

    public static GameClient client;
    public static NetworkListener listener;
    // sent on the game socket after its hello, with the session key: binds the socket to the session
    public static ServerMessage connection;
    // the requests still to be sent, oldest first
    public static Vector pending = new Vector();
    // a lost game connection is not opened again until the player resumes
    public static boolean suspended = false;
    // the game connection: 0 none, 1 closed, 2 open
    public static int state = 0;
    // the steps of opening it: 0 socket, 1 hello sent, 2 bound
    public static int substate = 0;
    // a login or registration has been sent and not answered yet
    public static boolean authPending = false;
    public static short nextInvocationId = 0;

    /**
     * Empties the given queue, or the pending requests when it is null.
     */
    public static void clearPending(Vector queue) {
        (queue == null ? pending : queue).removeAllElements();
    }

    public static String loadToken() {
        try {
            RecordStore store = RecordStore.openRecordStore("token", false);
            String token = new String(store.getRecord(1));
            store.closeRecordStore();
            return token;
        } catch (Exception e) {
            return null;
        }
    }

    public static void storeToken(String token) {
        try {
            try {
                RecordStore.deleteRecordStore("token");
            } catch (Exception e) {
            }
            if (token == null)
                return;
            RecordStore store = RecordStore.openRecordStore("token", true);
            store.addRecord(token.getBytes(), 0, token.getBytes().length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
