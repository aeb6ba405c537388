import java.util.Hashtable;

/**
 * Runs the multiplayer client on the game thread: the canvas calls update() every frame. It opens
 * the game socket when the client enters a room, hands on what the server pushed, and sends
 * the pending requests, each answer going to GameClient.handleResponse and to the listener.
 */
public final class NetPoller {
    // the game connection may run: set at login, cleared when the player gives it up
    public static boolean keepRunning = false;

    public static void update() {
        GameClient client = NetworkState.client;
        NetworkListener listener = NetworkState.listener;
        if (client.game != null && keepRunning && !NetworkState.suspended && NetworkState.state == 1) {
            // resumed after the connection was lost
            connect(client);
        } else if ((client.game == null || !keepRunning) && NetworkState.state == 2) {
            closeSocket();
        }
        while (!PacketSender.received.isEmpty()) {
            byte[] frame = (byte[]) PacketSender.received.elementAt(0);
            PacketSender.received.removeElementAt(0);
            pushed(frame);
        }
        if (PacketSender.lost && NetworkState.state == 2) {
            lose(200);
        }
        for (ServerMessage req; (req = next()) != null;)
            send(client, listener, req);
    }

    // the oldest pending request; the key handlers may empty the queue meanwhile
    private static ServerMessage next() {
        synchronized (NetworkState.pending) {
            if (NetworkState.pending.isEmpty())
                return null;
            ServerMessage req = (ServerMessage) NetworkState.pending.elementAt(0);
            NetworkState.pending.removeElementAt(0);
            return req;
        }
    }

    /**
     * Closes the game connection and forgets the room; with clearQueue the pending requests too.
     */
    public static void reset(boolean clearQueue) {
        PacketSender.close();
        NetworkState.state = 0;
        NetworkState.client.game = null;
        if (clearQueue)
            NetworkState.clearPending(null);
    }

    private static boolean connect(GameClient client) {
        NetworkState.substate = 0;
        try {
            PacketSender.open(client.game.address);
            ServerMessage hello = new ServerMessage(client.serverUrl, null, (byte) 0);
            hello.requestType = 5;
            NetworkState.substate = hello.execute() == 0 ? 1 : 0;
            NetworkState.connection.put(NetworkState.PAYLOAD_KEY, client.sessionKey);
            NetworkState.connection.requestType = 4;
            if (NetworkState.substate == 1 && NetworkState.connection.execute() == 0) {
                NetworkState.substate = 2;
                NetworkState.state = 2;
                return true;
            }
        } catch (Exception e) {
        }
        // a socket never opened is a setup error, one that broke is a lost connection
        lose(NetworkState.substate == 0 ? 202 : 200);
        return false;
    }

    private static void closeSocket() {
        PacketSender.close();
        NetworkState.state = 1;
    }

    private static void lose(int code) {
        closeSocket();
        NetworkState.suspended = true;
        NetworkState.listener.onConnectionError(code, 0);
    }

    private static void pushed(byte[] frame) {
        ServerMessage event = new ServerMessage(null, null, (byte) 0);
        try {
            event.readFields(frame, event.responseFields);
        } catch (Exception e) {
            return;
        }
        int code = ((Byte) event.get(NetworkState.KEY_EVENT_CODE)).intValue();
        Hashtable data = (Hashtable) event.get(NetworkState.KEY_EVENT_DATA);
        Peer game = NetworkState.client.game;
        if (game != null && data.get("ActorNr") != null) {
            int actorNr = ((Integer) data.get("ActorNr")).intValue();
            if (code == 5)
                game.enter(actorNr, (String) data.get("Username"));
            else if (code == 2)
                game.left(actorNr);
            else if (code == 4)
                game.setMaster(actorNr);
        }
        NetworkState.listener.onEvent(code, data);
    }

    private static void send(GameClient client, NetworkListener listener, ServerMessage req) {
        int code;
        if (req.requestType == 4 && NetworkState.state != 2) {
            // no game socket: the room can still be left, nothing else goes
            code = 42;
        } else {
            NetworkState.authPending = req.messageId == 0x2f || req.messageId == 0x31;
            code = req.execute();
            NetworkState.authPending = false;
            if (req.requestType == 0)
                client.handleResponse(req);
        }
        switch (req.messageId) {
        case 0x2f:
            if (code == 0) {
                client.sessionKey = (byte[]) req.get(NetworkState.PAYLOAD_KEY);
                client.sessionId = (String) req.get(NetworkState.KEY_SESSION_ID);
                GameClient.defaultRoom = (String) req.get(NetworkState.KEY_GAME_TYPE);
            }
            billing(req);
            listener.onLoginResult(code);
            break;
        case 0x31:
            billing(req);
            listener.onRegisterResult(code);
            break;
        case 0x14:
            reset(false);
            listener.onLogoutResult(code);
            break;
        case 0x10:
            listener.onInvitationsResult(code, rows(req));
            break;
        case 0x12:
        case 0x18:
        case 0x1a:
            if (code == 0) {
                client.game = new Peer(req);
                // the room's game socket; if it can't be opened, the setup error is the answer
                if (!connect(client))
                    break;
            }
            listener.onJoinResult(code);
            break;
        case 0x08:
        case 0x0a:
            listener.onHighscorePage(code, rows(req));
            break;
        case 0x02:
            listener.onHighscoreSubmitted(code, (String) req.get(NetworkState.KEY_MESSAGE));
            break;
        case Peer.OP_START:
            listener.onGameStartResult(code);
            break;
        case Peer.OP_LEAVE:
            closeSocket();
            client.game = null;
            listener.onGameClosed(0);
            break;
        default:
            break;
        }
    }

    private static String[] rows(ServerMessage req) {
        String[] rows = (String[]) req.get(NetworkState.KEY_DATA);
        return rows == null ? new String[0] : rows;
    }

    private static void billing(ServerMessage req) {
        if (req.get(NetworkState.KEY_BILLING_NUMBER) != null) {
            GameClient.billingNumber = (String) req.get(NetworkState.KEY_BILLING_NUMBER);
            GameClient.billingKeyword = (String) req.get(NetworkState.KEY_BILLING_KEYWORD);
        }
    }
}
