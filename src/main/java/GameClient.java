/*
 * Builds request messages for a game server and queues each one on the shared NetworkState.pending
 * vector instead of sending it directly. The constructor fills the static NetworkState fields
 * (client, listener, connection) that the other methods and the network layer read. Authentication
 * follows a fixed sequence: a stored token is loaded at construction, and needsAuth is set when
 * none exists. sendOperation then attaches a token to login or register requests, and
 * handleResponse stores the token the server returns. The subscription methods do not contact the
 * server at all; they report status 403 straight to the listener.
 */
import javax.microedition.midlet.MIDlet;

public final class GameClient {
    public static String serverName;
    public static String defaultRoom;
    public static String billingNumber;
    public static String billingKeyword;
    public static String clientKey;
    public String clientVersion = "2.0.0.2";
    public String appId;
    public String userId;
    public static String channel;
    public String sessionId = "";
    public Peer game;
    public boolean needsAuth;
    public byte[] sessionKey;
    public static byte[] EMPTY = new byte[0];
    public String authToken = null;
    public String serverUrl = "http://neutron.exit-games.com/router/";
    public String token;
    private String initialAppId;
    private String initialUserId;

    /**
     * A Serial application property, when present, replaces the default clientVersion. When data
     * is given, its first four bytes are copied into ServerMessage.REQUEST_HEADER from index 10,
     * so data must hold at least four bytes. The clientKey argument goes to the instance field
     * token, not to the static clientKey. sessionKey is still null when the shared connection is
     * created here.
     */
    public GameClient(MIDlet midlet, String clientKey, byte[] data, String appId, String userId, NetworkListener listener) {
        if (midlet.getAppProperty("Serial") != null)
            clientVersion = midlet.getAppProperty("Serial");
        this.appId = appId;
        this.userId = userId;
        authToken = NetworkState.loadToken();
        needsAuth = authToken == null;
        NetworkState.client = this;
        NetworkState.listener = listener;
        if (data != null)
            System.arraycopy(data, 0, ServerMessage.REQUEST_HEADER, 10, 4);
        NetworkState.connection = new ServerMessage(serverUrl, sessionKey, (byte) 0x16);
        initialAppId = appId;
        initialUserId = userId;
        token = clientKey;
    }

    /**
     * The shared connection is updated only if it already exists; later requests pick up the new
     * URL from serverUrl.
     */
    public final void setServerUrl(String url) {
        serverUrl = url;
        if (NetworkState.connection != null)
            NetworkState.connection.url = url;
    }

    /**
     * Suspending resets state to 1 and substate to 0 and calls clearPending with null; resuming
     * only lowers the flag.
     */
    public final void setSuspended(boolean suspended) {
        NetworkState.suspended = suspended;
        if (suspended) {
            NetworkState.state = 1;
            NetworkState.substate = 0;
            NetworkState.clearPending(null);
        }
    }

    /**
     * A true flag discards every queued request; in both cases authPending is cleared.
     */
    public final void setGameMode(boolean flag) {
        if (flag)
            NetworkState.pending.removeAllElements();
        NetworkState.authPending = false;
    }

    /**
     * Throws NullPointerException if the constructor received a null appId.
     */
    public final boolean isSameApp() {
        return initialAppId.equals(appId);
    }

    public final void login(String appId, String userId) {
        authenticateWithChannel(appId, userId, null);
    }

    /**
     * A null channel is stored as "-" in the static field, so every later request built by
     * sendOperation carries a channel.
     */
    public final void authenticateWithChannel(String appId, String userId, String channel) {
        this.appId = appId;
        this.userId = userId;
        GameClient.channel = channel == null ? "-" : channel;
        sendOperation((byte) 0x2f);
    }

    public final void register(String appId, String userId) {
        registerWithChannel(appId, userId, null);
    }

    public final void registerWithChannel(String appId, String userId, String channel) {
        this.appId = appId;
        this.userId = userId;
        GameClient.channel = channel == null ? "-" : channel;
        sendOperation((byte) 0x31);
    }

    /**
     * The stored token is replaced by token when the app is unchanged or no token exists yet. For
     * example, with needsAuth false and a changed appId, the saved authToken is sent. With
     * needsAuth, the token is cleared again after queuing, so it travels only in this request. The
     * request carries no session key.
     */
    public final void sendOperation(byte opCode) {
        if (initialAppId.equals(appId) || needsAuth)
            authToken = token;
        ServerMessage req = new ServerMessage(serverUrl, null, opCode);
        req.put(NetworkState.KEY_INITIAL_APP_ID, initialAppId);
        req.put(NetworkState.KEY_INITIAL_USER_ID, initialUserId);
        req.put(NetworkState.KEY_AUTH_TOKEN, authToken);
        req.put(NetworkState.KEY_APP_ID, appId);
        req.put(NetworkState.KEY_USER_ID, userId);
        req.put(NetworkState.KEY_CLIENT_VERSION, clientVersion);
        if (channel != null)
            req.put(NetworkState.KEY_CHANNEL, channel);
        NetworkState.pending.addElement(req);
        if (needsAuth)
            authToken = null;
    }

    /**
     * Acts only when a return code is present and equal to 0, and any other code is ignored. The
     * returned token is persisted, and needsAuth is dropped, only while authentication is pending
     * and appId differs from the initial one.
     */
    public final void handleResponse(ServerMessage req) {
        Integer returnCode;
        if ((returnCode = (Integer) req.get(NetworkState.RETURN_CODE_KEY)) != null && returnCode.intValue() == 0) {
            if (needsAuth && !isSameApp()) {
                authToken = (String) req.get(NetworkState.KEY_AUTH_TOKEN);
                NetworkState.storeToken(authToken);
                needsAuth = false;
            }
            return;
        }
    }

    /**
     * Unlike login, the sign-out request uses the current sessionKey.
     */
    public final void signOut() {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x14);
        NetworkState.pending.addElement(req);
    }

    public final void listInvitations(String data) {
        sendEventOperation((byte) 0x10, data);
    }

    /**
     * A null or empty data value is replaced by a fixed default template.
     */
    private final void sendEventOperation(byte opCode, String data) {
        if (data == null || data.length() == 0)
            data = "{a}$${n}$${d}$${p}";
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, opCode);
        req.put(NetworkState.KEY_DATA, data);
        NetworkState.pending.addElement(req);
    }

    public final void joinPrivateGame(String data) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x12);
        req.put(NetworkState.KEY_MESSAGE, data);
        req.put(NetworkState.KEY_DATA, "{n}$${u}$${s}$${k}");
        NetworkState.pending.addElement(req);
    }

    /**
     * playerLevel is stored under KEY_SLOTS and attrNames under KEY_ROOM_NAMES; the data template
     * is fixed.
     */
    public final void createGame(String[] attrNames, int playerCount, int playerLevel, String gameType) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x18);
        req.put(NetworkState.KEY_GAME_TYPE, gameType);
        req.put(NetworkState.KEY_MAX_PLAYERS, new Integer(playerCount));
        req.put(NetworkState.KEY_SLOTS, new Integer(playerLevel));
        req.put(NetworkState.KEY_DATA, "{n}$${u}$${s}$${k}");
        req.put(NetworkState.KEY_ROOM_NAMES, attrNames);
        NetworkState.pending.addElement(req);
    }

    /**
     * Carries the same fields as createGame except the attribute names.
     */
    public final void findGame(int playerCount, int playerLevel, String gameType) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x1a);
        req.put(NetworkState.KEY_GAME_TYPE, gameType);
        req.put(NetworkState.KEY_MAX_PLAYERS, new Integer(playerCount));
        req.put(NetworkState.KEY_SLOTS, new Integer(playerLevel));
        req.put(NetworkState.KEY_DATA, "{n}$${u}$${s}$${k}");
        NetworkState.pending.addElement(req);
    }

    /**
     * flags is boxed as a Byte under KEY_OPERATION_TYPE; sessionId is empty unless assigned
     * elsewhere.
     */
    public final void sendUpdate(long timestamp, byte flags, String[] attrNames, String data) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x02);
        req.put(NetworkState.KEY_TIMESTAMP, new Long(timestamp));
        req.put(NetworkState.KEY_SESSION_ID, sessionId);
        req.put(NetworkState.KEY_OPERATION_TYPE, new Byte(flags));
        req.put(NetworkState.KEY_PROPERTIES, attrNames);
        req.put(NetworkState.KEY_DATA, data);
        NetworkState.pending.addElement(req);
    }

    /**
     * Sends flags 0, an empty property-name array and empty data.
     */
    public final void sendUpdateDefault(long timestamp) {
        sendUpdate(timestamp, (byte) 0x00, new String[0], "");
    }

    /**
     * firstRank is sent under KEY_ROOM_ID, and fillRequest queues the finished request.
     */
    public final void requestHighscores(int firstRank, int count, String template, String data, int deviceId) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x08);
        req.put(NetworkState.KEY_ROOM_ID, new Integer(firstRank));
        req.put(NetworkState.KEY_SESSION_ID, sessionId);
        fillRequest(req, count, template, data, deviceId);
    }

    /**
     * The user name is sent under KEY_APP_ID, next to the rank offset.
     */
    public final void requestUserHighscores(String userName, int rankOffset, int count, String template, String data, int deviceId) {
        ServerMessage req = new ServerMessage(serverUrl, sessionKey, (byte) 0x0a);
        req.put(NetworkState.KEY_APP_ID, userName);
        req.put(NetworkState.KEY_SESSION_ID, sessionId);
        req.put(NetworkState.KEY_RANK_OFFSET, new Integer(rankOffset));
        fillRequest(req, count, template, data, deviceId);
    }

    /**
     * Completes both highscore requests and queues them; the deviceId argument arrives as
     * metadataFlags and is stored under KEY_COUNT.
     */
    private final void fillRequest(ServerMessage req, int count, String template, String metadata, int metadataFlags) {
        // A null or empty template is replaced by a fixed one.
        if (template == null || template.length() == 0)
            template = "{i}$${p,2}. {u} ({s})$${u}";
        req.put(NetworkState.KEY_ROW_COUNT, new Integer(count));
        req.put(NetworkState.KEY_DATA, template);
        req.put(NetworkState.KEY_PLAYER_NAME, metadata);
        req.put(NetworkState.KEY_COUNT, new Integer(metadataFlags));
        NetworkState.pending.addElement(req);
    }

    /**
     * No request is sent: needsAuth is cleared and the listener receives 403 with a null list,
     * whereas the other subscription methods pass an empty array.
     */
    public final void renewSubscription(String gameId, String playerId) {
        needsAuth = false;
        NetworkState.listener.onSubscriptionsResult(403, null);
    }

    /**
     * A nonzero statusCode is returned as is; a zero status first reports 403 with an empty list
     * to the listener and then returns 0.
     */
    public final int getReturnCode(ServerMessage req) {
        int returnCode;
        if ((returnCode = req.statusCode) != 0)
            return returnCode;
        NetworkState.listener.onSubscriptionsResult(403, new String[0]);
        return 0;
    }

    public final void requestAccountStatus(String code) {
        reportErrorWithDetail(code, null);
    }

    /**
     * Both arguments are ignored; the listener always receives 403 with an empty array.
     */
    public final void reportErrorWithDetail(String code, String detail) {
        NetworkState.listener.onSubscriptionsResult(403, new String[0]);
    }
}
