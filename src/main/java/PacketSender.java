import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The game's socket to the server. ServerMessage writes its requestType 4 and 5 messages to out;
 * a reader thread collects the frames the server pushes (short invocation id, int length, byte
 * kind, then the fields as an answer carries them) for NetPoller to hand on.
 */
public final class PacketSender implements Runnable {
    public static DataOutputStream out;
    public static int bytesSent = 0;
    // the pushed frames' fields, not yet handed on
    public static Vector received = new Vector();
    // the server closed the socket or it broke
    public static boolean lost = false;

    private static StreamConnection socket;
    private static DataInputStream current;
    private final DataInputStream in;

    private PacketSender(DataInputStream in) {
        this.in = in;
    }

    public static void open(String address) throws IOException {
        socket = (StreamConnection) Connector.open(address);
        out = socket.openDataOutputStream();
        current = socket.openDataInputStream();
        lost = false;
        new Thread(new PacketSender(current)).start();
    }

    public static void close() {
        try {
            if (out != null)
                out.close();
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        out = null;
        socket = null;
        current = null;
    }

    public void run() {
        try {
            while (true) {
                in.readShort();
                byte[] frame = new byte[in.readInt()];
                in.readByte();
                in.readFully(frame);
                received.addElement(frame);
            }
        } catch (IOException e) {
            // a socket closed on purpose is not lost
            lost = in == current;
        }
    }
}
