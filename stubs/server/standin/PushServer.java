/*
 * Stand-in for the push server (test code, not the product's): a plain WebSocket server (the
 * Java-WebSocket package) speaking the protocol of the app's push link, zpush SocketTransport. A
 * device links at ws://host:port/[path/]ueid, "PING" is answered "PONG", and each command the
 * parent's server hands over goes out as {"type":2,"data":command}. Commands for a device that is
 * not linked wait for its next link.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushServer {

    private final Map<String, WebSocket> links = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final WebSocketServer server;

    private PushServer(int port) {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String path = handshake.getResourceDescriptor().replaceFirst("[?#].*", "");
                String ueid = path.substring(path.lastIndexOf('/') + 1);
                conn.setAttachment(ueid);
                linked(ueid, conn);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                unlinked(conn.getAttachment(), conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if ("PING".equals(message)) {
                    conn.send("PONG");
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
    }

    public static PushServer start(int port) throws IOException {
        PushServer push = new PushServer(port);
        push.server.start();
        try {
            if (!push.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("push server did not start on port " + port);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (push.failure != null) {
            throw new IOException(push.failure);
        }
        return push;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends one command (a JSON object) to the device ueid.
     */
    public synchronized void send(String ueid, String json) {
        String message = "{\"type\":2,\"data\":" + json + "}";
        WebSocket link = links.get(ueid);
        if (link != null && link.isOpen()) {
            link.send(message);
        } else {
            waiting.computeIfAbsent(ueid, k -> new ArrayList<>()).add(message);
        }
    }

    private synchronized void linked(String ueid, WebSocket conn) {
        links.put(ueid, conn);
        List<String> messages = waiting.remove(ueid);
        if (messages != null) {
            messages.forEach(conn::send);
        }
    }

    private synchronized void unlinked(String ueid, WebSocket conn) {
        links.remove(ueid, conn);
    }
}
