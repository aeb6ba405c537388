/*
 * Starts the game in a phone harness from its descriptor, and an HTTP server on a system-chosen
 * loopback port that answers by path. /echo/ returns the request's fields under a false flag,
 * /error/ a true flag and a text, /down/ status 500, and /short/ declares eight bytes more than it
 * sends. Tests build ServerMessage objects through the game's class loader and call them
 * reflectively, checking that values survive a round trip and which codes the failures give.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ServerMessage's codec and error paths, run in the phone against a small HTTP peer on loopback. */
public class CodecTest {
    static Phone phone;
    static HttpServer peer;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("src/main/jad/bricko.jad");
        peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The body goes into a fixed 4096-byte buffer. The loop ends at end of stream, or once
            // the buffer is full, because read is then asked for zero bytes and returns 0.
            byte[] request = new byte[4096];
            int length = 0;
            for (int n; (n = in.read(request, length, request.length - length)) > 0;)
                length += n;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(answer);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/echo/")) {
                // the request's fields, behind header, invocation id, marker and operation
                out.writeBoolean(false);
                out.write(request, 18, length - 18);
            } else if (path.equals("/error/")) {
                out.writeBoolean(true);
                out.writeUTF("broken");
            }
            // a short body falls short of the length it declares
            exchange.sendResponseHeaders(path.equals("/down/") ? 500 : 200, answer.size() + (path.equals("/short/") ? 8 : 0));
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        peer.start();
        url = "http://127.0.0.1:" + peer.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        peer.stop(0);
    }

    static Object message(String path) throws Exception {
        return messageTo(url + path);
    }

    static Object messageTo(String target) throws Exception {
        // Loaded by the loader of the running canvas, so the instance is the game's own class as
        // the phone runs it; 0x2f is the message id passed to the constructor.
        Class type = phone.canvas.getClass().getClassLoader().loadClass("ServerMessage");
        return type.getConstructor(String.class, byte[].class, byte.class).newInstance(target, null, (byte) 0x2f);
    }

    @Test
    public void everyValueTypeGoesThereAndBack() throws Exception {
        Hashtable table = new Hashtable();
        table.put("EVENT", "GT");
        table.put("BL", 12);
        Vector vector = new Vector(Arrays.asList(1, 2, 3));
        Object[] values = {0, "text", new String[] {"a", "b"}, new byte[] {1, -2}, new int[] {7, -8}, table, vector,
            Boolean.TRUE, (byte) 5, (short) -300, 1L << 40};
        Object message = message("/echo/");
        // Keys run from 2 to 12. The first value, 0, sits under key 2, the key NetworkState names
        // RETURN_CODE_KEY, so the echoed answer carries 0 and execute returns 0.
        for (int i = 0; i < values.length; i++)
            Phone.invoke(message, "put", (byte) (i + 2), values[i]);
        assertEquals(0, Phone.invoke(message, "execute"));
        for (int i = 0; i < values.length; i++) {
            Object back = Phone.invoke(message, "get", (byte) (i + 2));
            // String[] is checked as Object[], element by element; byte[] and int[] need their own
            // overloads.
            if (values[i] instanceof Object[])
                assertArrayEquals((Object[]) values[i], (Object[]) back);
            else if (values[i] instanceof byte[])
                assertArrayEquals((byte[]) values[i], (byte[]) back);
            else if (values[i] instanceof int[])
                assertArrayEquals((int[]) values[i], (int[]) back);
            else
                assertEquals(values[i], back);
        }
    }

    @Test
    public void anErrorFlagIs41AndAFailedRequest42() throws Exception {
        assertEquals(41, Phone.invoke(message("/error/"), "execute"));
        assertEquals(42, Phone.invoke(message("/down/"), "execute"));
        assertEquals(42, Phone.invoke(message("/short/"), "execute"));
        // an answer without a return code
        assertEquals(42, Phone.invoke(message("/echo/"), "execute"));
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so the connection itself fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals(42, Phone.invoke(messageTo("http://127.0.0.1:" + closed.getLocalPort() + "/echo/"), "execute"));
    }
}
