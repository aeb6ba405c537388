/*
 * Stand-in for the game's server, which can't be had: a plain server for the multiplayer client,
 * on loopback only, keeping everything in memory. It speaks the client's wire format as
 * ServerMessage writes and reads it: one HTTP endpoint for the requests (accounts, rooms,
 * invitations, highscores) and a socket for the in-room messages and the events it pushes.
 *
 * Start: java stubs/server/GameServer.java [httpPort] [socketPort] [subscriptionDays]
 * (defaults 8080 and 8081; without days, subscriptions don't end). A login to an account whose
 * subscription has ended is answered 117.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps accounts, login sessions and rooms in memory and serves them over two loopback channels:
 * HTTP requests pass through answer into handle, and each accepted socket gets its own thread
 * running serve. Both paths change the shared maps while holding the server object's lock. A login
 * returns a random 8-byte key that later requests send back to find their session. Joining or
 * finding a room through enter must come before the socket binds with the connection operation,
 * because binding closes the socket when the session has no actor. Room events are framed by
 * pushToOthers and queued in an actor's outbox until that actor's socket binds, then flushed in
 * order.
 */
public final class GameServer {
    // the client's field keys (NetworkState)
    static final byte PAYLOAD = 1, RETURN_CODE = 2, APP_ID = 6, USER_ID = 7, DATA = 10, MESSAGE = 11, GAME_TYPE = 12,
        MAX_PLAYERS = 13, ROOM_NAMES = 15, TIMESTAMP = 16, SESSION_ID = 17, ROOM_ID = 20, RANK_OFFSET = 21, ROW_COUNT = 22,
        AUTH_TOKEN = 5, ACTOR_NR = 25, ADDRESS = 26, EVENT_CODE = 27, EVENT_DATA = 28;
    // the client's operations (GameClient, Peer)
    static final int OP_SCORE = 0x02, OP_TOP_PAGE = 0x08, OP_USER_PAGE = 0x0a, OP_INVITATIONS = 0x10,
        OP_JOIN_PRIVATE = 0x12, OP_LOGOUT = 0x14, OP_CONNECTION = 0x16, OP_CREATE = 0x18, OP_FIND = 0x1a,
        OP_LEAVE = 0x1c, OP_START = 0x1e, OP_SEND = 0x20, OP_LOGIN = 0x2f, OP_REGISTER = 0x31;
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]{1,20}");
    static final Pattern PASSWORD = Pattern.compile("\\S{3,20}");
    static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w)(?:,(\\d+))?[^}]*\\}");

    static final class Account {
        String password, token;
        long score, subscriptionEnd;
    }

    static final class Session {
        String name;
        Room room;
        Actor actor;
    }

    static final class Actor {
        int nr;
        Session session;
        DataOutputStream out;
        List<byte[]> outbox = new ArrayList<byte[]>();
    }

    static final class Room {
        String id, title, lobby;
        boolean isPrivate, started;
        int maxPlayers, master, nextActorNr = 1;
        List<String> invited = new ArrayList<String>();
        List<Actor> actors = new ArrayList<Actor>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ServerSocket sockets;
    private final int subscriptionDays;
    private int nextRoomId = 1;

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081,
            args.length > 2 ? Integer.parseInt(args[2]) : -1);
        System.out.println("game server stand-in: http://127.0.0.1:" + server.http.getAddress().getPort() + "/router/, socket port " + server.sockets.getLocalPort());
    }

    /** subscriptionDays: how long the subscription of a new account runs; below 0, it never ends. */
    public static GameServer start(int httpPort, int socketPort, int subscriptionDays) throws IOException {
        return new GameServer(httpPort, socketPort, subscriptionDays);
    }

    private GameServer(int httpPort, int socketPort, int subscriptionDays) throws IOException {
        this.subscriptionDays = subscriptionDays;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] answer = answer(readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        http.start();
        sockets = new ServerSocket(socketPort, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!sockets.isClosed()) {
                try {
                    Socket socket = sockets.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        sockets.close();
        synchronized (this) {
            for (Session s : sessions.values())
                if (s.actor != null && s.actor.out != null)
                    s.actor.out.close();
        }
    }

    // ---- HTTP: one request, one answer ----

    private byte[] answer(byte[] body) throws IOException {
        Map<Byte, Object> result = new LinkedHashMap<Byte, Object>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.skipBytes(14 + 2 + 1);
            int op = in.readUnsignedByte();
            Map<Byte, Object> fields = readFields(in, in.readShort());
            synchronized (this) {
                result.put(RETURN_CODE, handle(op, fields, result));
            }
        } catch (RuntimeException | IOException e) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(true);
            out.writeUTF("bad request: " + e);
            return bytes.toByteArray();
        }
        return encode(result);
    }

    private int handle(int op, Map<Byte, Object> in, Map<Byte, Object> out) {
        if (op == OP_LOGIN || op == OP_REGISTER) {
            String name = (String) in.get(APP_ID);
            String password = (String) in.get(USER_ID);
            if (name == null || !NAME.matcher(name).matches())
                return 119;
            if (password == null || !PASSWORD.matcher(password).matches())
                return 120;
            Account account = accounts.get(name);
            if (op == OP_REGISTER) {
                if (account != null)
                    return 102;
                account = new Account();
                account.password = password;
                account.token = "t" + Long.toHexString(random.nextLong());
                account.subscriptionEnd = subscriptionDays < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + subscriptionDays * 86400000L;
                accounts.put(name, account);
                out.put(AUTH_TOKEN, account.token);
                return 0;
            }
            if (account == null)
                return 101;
            if (!account.password.equals(password))
                return 103;
            if (System.currentTimeMillis() >= account.subscriptionEnd)
                return 117;
            byte[] key = new byte[8];
            random.nextBytes(key);
            Session session = new Session();
            session.name = name;
            sessions.put(hex(key), session);
            out.put(PAYLOAD, key);
            out.put(SESSION_ID, hex(key));
            out.put(AUTH_TOKEN, account.token);
            out.put(GAME_TYPE, "lobby");
            return 0;
        }
        String key = in.get(PAYLOAD) == null ? "" : hex((byte[]) in.get(PAYLOAD));
        Session session = sessions.get(key);
        if (session == null)
            return 104;
        String template = (String) in.get(DATA);
        switch (op) {
        case OP_LOGOUT:
            leave(session);
            sessions.remove(key);
            return 0;
        case OP_SCORE:
            accounts.get(session.name).score += ((Long) in.get(TIMESTAMP)).longValue();
            return 0;
        case OP_INVITATIONS: {
            List<String> rows = new ArrayList<String>();
            for (Room room : rooms.values()) {
                if (room.invited.contains(session.name) && !room.started && room.actors.size() < room.maxPlayers)
                    fill(rows, template, "a", room.id, "n", room.title, "d", room.actors.isEmpty() ? "" : room.actors.get(0).session.name,
                        "p", String.valueOf(room.actors.size()));
            }
            out.put(DATA, rows.toArray(new String[0]));
            return 0;
        }
        case OP_FIND: {
            String lobby = (String) in.get(GAME_TYPE);
            for (Room room : rooms.values()) {
                if (!room.isPrivate && room.lobby.equals(lobby) && !room.started && room.actors.size() < room.maxPlayers
                        && room != session.room)
                    return enter(session, room, template, out);
            }
            return enter(session, newRoom(lobby, lobby, false, (Integer) in.get(MAX_PLAYERS)), template, out);
        }
        case OP_CREATE: {
            Room room = newRoom(null, (String) in.get(GAME_TYPE), true, (Integer) in.get(MAX_PLAYERS));
            for (String name : (String[]) in.get(ROOM_NAMES))
                room.invited.add(name);
            return enter(session, room, template, out);
        }
        case OP_JOIN_PRIVATE: {
            Room room = rooms.get((String) in.get(MESSAGE));
            if (room == null)
                return 111;
            if (room.started || room.actors.size() >= room.maxPlayers)
                return 113;
            return enter(session, room, template, out);
        }
        case OP_TOP_PAGE:
        case OP_USER_PAGE: {
            List<String> ranking = new ArrayList<String>(accounts.keySet());
            ranking.sort((a, b) -> accounts.get(a).score != accounts.get(b).score
                ? Long.compare(accounts.get(b).score, accounts.get(a).score) : a.compareTo(b));
            int first = ((Integer) in.get(ROOM_ID)) == null ? 1 : (Integer) in.get(ROOM_ID);
            if (op == OP_USER_PAGE) {
                int rank = ranking.indexOf((String) in.get(APP_ID)) + 1;
                if (rank == 0)
                    return 114;
                first = Math.max(1, rank + (Integer) in.get(RANK_OFFSET));
            }
            List<String> rows = new ArrayList<String>();
            for (int p = first; p < first + (Integer) in.get(ROW_COUNT) && p <= ranking.size(); p++) {
                String name = ranking.get(p - 1);
                fill(rows, template, "p", String.valueOf(p), "i", String.valueOf(p), "u", name, "s",
                    String.valueOf(accounts.get(name).score));
            }
            out.put(DATA, rows.toArray(new String[0]));
            return 0;
        }
        default:
            throw new IllegalStateException("unknown operation " + op);
        }
    }

    private Room newRoom(String lobby, String title, boolean isPrivate, Integer maxPlayers) {
        Room room = new Room();
        room.id = String.valueOf(nextRoomId++);
        room.lobby = lobby;
        room.title = title;
        room.isPrivate = isPrivate;
        room.maxPlayers = maxPlayers == null ? 2 : maxPlayers.intValue();
        rooms.put(room.id, room);
        return room;
    }

    private int enter(Session session, Room room, String template, Map<Byte, Object> out) {
        leave(session);
        Actor actor = new Actor();
        actor.nr = room.nextActorNr++;
        actor.session = session;
        if (room.actors.isEmpty())
            room.master = actor.nr;
        room.actors.add(actor);
        session.room = room;
        session.actor = actor;
        Hashtable<Object, Object> entered = new Hashtable<Object, Object>();
        entered.put("Username", session.name);
        entered.put("ActorNr", actor.nr);
        pushToOthers(room, actor, 5, entered);
        List<String> rows = new ArrayList<String>();
        for (Actor a : room.actors)
            fill(rows, template, "n", String.valueOf(a.nr), "u", a.session.name, "s",
                String.valueOf(accounts.get(a.session.name).score), "k", a.nr == room.master ? "1" : "0");
        out.put(ROOM_ID, room.id);
        out.put(ACTOR_NR, actor.nr);
        out.put(DATA, rows.toArray(new String[0]));
        out.put(ADDRESS, "socket://127.0.0.1:" + sockets.getLocalPort());
        return 0;
    }

    private void leave(Session session) {
        Room room = session.room;
        if (room == null)
            return;
        Actor actor = session.actor;
        room.actors.remove(actor);
        session.room = null;
        session.actor = null;
        Hashtable<Object, Object> left = new Hashtable<Object, Object>();
        left.put("ActorNr", actor.nr);
        pushToOthers(room, actor, 2, left);
        if (room.actors.isEmpty()) {
            rooms.remove(room.id);
        } else if (room.master == actor.nr) {
            room.master = room.actors.get(0).nr;
            Hashtable<Object, Object> master = new Hashtable<Object, Object>();
            master.put("ActorNr", room.master);
            pushToOthers(room, actor, 4, master);
        }
    }

    // ---- the game socket: hello, binding, in-room messages ----

    private void serve(Socket socket) {
        Session bound = null;
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                in.readShort();
                byte[] payload = new byte[in.readInt()];
                int kind = in.readByte();
                in.readFully(payload);
                if (kind == 0)
                    continue; // the hello
                DataInputStream message = new DataInputStream(new ByteArrayInputStream(payload));
                int op = message.readUnsignedByte();
                message.readByte();
                Map<Byte, Object> fields = readFields(message, message.readShort());
                synchronized (this) {
                    if (op == OP_CONNECTION) {
                        bound = sessions.get(hex((byte[]) fields.get(PAYLOAD)));
                        if (bound == null || bound.actor == null)
                            return;
                        bound.actor.out = out;
                        for (byte[] frame : bound.actor.outbox)
                            write(bound.actor, frame);
                        bound.actor.outbox.clear();
                    } else if (bound != null && bound.actor != null) {
                        if (op == OP_SEND) {
                            Hashtable<Object, Object> data = new Hashtable<Object, Object>();
                            data.put("Data", fields.get(DATA));
                            pushToOthers(bound.room, bound.actor, 8, data);
                        } else if (op == OP_START) {
                            bound.room.started = true;
                        } else if (op == OP_LEAVE) {
                            leave(bound);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the phone went: it leaves its room
        } finally {
            synchronized (this) {
                if (bound != null && bound.actor != null && bound.actor.out == out)
                    leave(bound);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void pushToOthers(Room room, Actor from, int code, Hashtable<Object, Object> data) {
        Map<Byte, Object> fields = new LinkedHashMap<Byte, Object>();
        fields.put(EVENT_CODE, Byte.valueOf((byte) code));
        fields.put(EVENT_DATA, data);
        byte[] frame;
        try {
            frame = encode(fields);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Actor a : room.actors) {
            if (a == from)
                continue;
            if (a.out == null)
                a.outbox.add(frame);
            else
                write(a, frame);
        }
    }

    private static void write(Actor actor, byte[] frame) {
        try {
            actor.out.writeShort(0);
            actor.out.writeInt(frame.length);
            actor.out.writeByte(2);
            actor.out.write(frame);
            actor.out.flush();
        } catch (IOException e) {
            actor.out = null;
        }
    }

    // ---- the wire format ----

    private static void fill(List<String> rows, String template, String... values) {
        Map<String, String> byLetter = new HashMap<String, String>();
        for (int i = 0; i + 1 < values.length; i += 2)
            byLetter.put(values[i], values[i + 1]);
        StringBuffer filled = new StringBuffer();
        Matcher m = PLACEHOLDER.matcher(template);
        while (m.find()) {
            String value = byLetter.containsKey(m.group(1)) ? byLetter.get(m.group(1)) : "";
            int width = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            while (value.length() < width)
                value = " " + value;
            m.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        m.appendTail(filled);
        for (String field : filled.toString().split("\\$\\$", -1))
            rows.add(field);
    }

    private static Map<Byte, Object> readFields(DataInputStream in, int count) throws IOException {
        Map<Byte, Object> fields = new HashMap<Byte, Object>();
        for (int i = 0; i < count; i++) {
            byte key = in.readByte();
            fields.put(key, readValue(in, (char) in.readByte()));
        }
        return fields;
    }

    private static Object readValue(DataInputStream in, char type) throws IOException {
        switch (type) {
        case 's':
            return in.readUTF();
        case 'a': {
            String[] strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = in.readUTF();
            return strings;
        }
        case 'x': {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
        case 'n': {
            int[] ints = new int[in.readInt()];
            for (int i = 0; i < ints.length; i++)
                ints[i] = in.readInt();
            return ints;
        }
        case 'i':
            return in.readInt();
        case 'h': {
            int n = in.readShort();
            Hashtable<Object, Object> table = new Hashtable<Object, Object>();
            for (int i = 0; i < n; i++)
                table.put(readValue(in, (char) in.readByte()), readValue(in, (char) in.readByte()));
            return table;
        }
        case 'v': {
            // the first element carries the type, the others share it
            int n = in.readShort();
            Vector<Object> vector = new Vector<Object>();
            char elementType = n > 0 ? (char) in.readByte() : 0;
            for (int i = 0; i < n; i++)
                vector.add(readValue(in, elementType));
            return vector;
        }
        case 'o':
            return in.readBoolean();
        case 'k':
            return in.readShort();
        case 'l':
            return in.readLong();
        case 'b':
            return in.readByte();
        default:
            throw new IOException("unknown type " + type);
        }
    }

    private static byte[] encode(Map<Byte, Object> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeShort(fields.size());
        for (Map.Entry<Byte, Object> field : fields.entrySet()) {
            out.writeByte(field.getKey());
            writeValue(out, field.getValue());
        }
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte('s');
            out.writeUTF((String) value);
        } else if (value instanceof String[]) {
            out.writeByte('a');
            out.writeShort(((String[]) value).length);
            for (String s : (String[]) value)
                out.writeUTF(s);
        } else if (value instanceof byte[]) {
            out.writeByte('x');
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof Integer) {
            out.writeByte('i');
            out.writeInt((Integer) value);
        } else if (value instanceof Hashtable) {
            out.writeByte('h');
            out.writeShort(((Hashtable<?, ?>) value).size());
            for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) value).entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        } else if (value instanceof Byte) {
            out.writeByte('b');
            out.writeByte((Byte) value);
        } else if (value instanceof Long) {
            out.writeByte('l');
            out.writeLong((Long) value);
        } else {
            throw new IllegalStateException("cannot write " + value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
