package me.jaldavan.stub.im;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the IM push servers that com.belvinia.im talks to: the master (HTTP GET, answers the
 * host list whose "message" entry is this server) and the message server (WebSocket
 * ws://host:port/messages?&lt;token&gt;). It greets a known token with WELCOME (51), refuses an unknown one
 * with INVALID_TOKEN (52) and closes, answers PING (0) with PONG (1), sends CHAT_PUSH (105) frames and
 * records their acknowledgements (104). Tokens are the ones registered with {@link #addToken}, as the
 * app's backend would issue them. Runs in-process on free loopback ports.
 */
public final class ImServer {
    private static final int PING = 0;
    private static final int PONG = 1;
    private static final int WELCOME = 51;
    private static final int INVALID_TOKEN = 52;
    private static final int CHAT_PUSH_ACK = 104;
    private static final int CHAT_PUSH = 105;

    private final Gson gson = new Gson();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, WebSocket> connections = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> acks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final MessageServer messages = new MessageServer();
    private HttpServer master;

    private ImServer() {
    }

    /** Starts the message server and the master on free loopback ports. */
    public static ImServer start() throws IOException, InterruptedException {
        ImServer server = new ImServer();
        server.messages.start();
        if (!server.messages.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("IM server did not start");
        }
        server.master = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.master.createContext("/master", server.new MasterHandler());
        server.master.start();
        return server;
    }

    /** The master URL the client is configured with (system property im.master.url). */
    public String masterUrl() {
        return "http://127.0.0.1:" + master.getAddress().getPort() + "/master";
    }

    /** Registers a token the backend issued; connections with other tokens are refused. */
    public void addToken(String token) {
        tokens.add(token);
    }

    /** Waits until a client holding the token is connected and welcomed. */
    public boolean awaitConnection(String token, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isOpen(token)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Sends a CHAT_PUSH to the client connected with the token.
     *
     * @param content the payload for the app, a JSON string such as {"type":2,"content":{...}}
     * @return the push id, or null when no client with the token is connected
     */
    public String push(String token, String content) {
        WebSocket conn = connections.get(token);
        if (conn == null || !conn.isOpen()) {
            return null;
        }
        String id = String.valueOf(nextId.getAndIncrement());
        acks.put(id, new CountDownLatch(1));
        JsonObject frame = new JsonObject();
        frame.addProperty("message_type", CHAT_PUSH);
        frame.addProperty("id", id);
        frame.addProperty("content", content);
        conn.send(frame.toString());
        return id;
    }

    /** Waits for the client's acknowledgement of a push. */
    public boolean awaitAck(String id, long timeoutMillis) throws InterruptedException {
        CountDownLatch latch = acks.get(id);
        return latch != null && latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops the master and the message server. */
    public void shutdown() throws InterruptedException {
        master.stop(0);
        messages.stop(1000);
    }

    private boolean isOpen(String token) {
        WebSocket conn = connections.get(token);
        return conn != null && conn.isOpen();
    }

    private static String tokenOf(WebSocket conn) {
        return conn.getAttachment();
    }

    private void send(WebSocket conn, int type) {
        JsonObject frame = new JsonObject();
        frame.addProperty("message_type", type);
        conn.send(frame.toString());
    }

    /** The message server: ws://127.0.0.1:port/messages?&lt;token&gt;. */
    private final class MessageServer extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        MessageServer() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            String path = q < 0 ? resource : resource.substring(0, q);
            String token = q < 0 ? "" : resource.substring(q + 1);
            if (!"/messages".equals(path)) {
                conn.close(1008, "unknown path");
            } else if (!tokens.contains(token)) {
                send(conn, INVALID_TOKEN);
                conn.close(1008, "invalid token");
            } else {
                conn.setAttachment(token);
                WebSocket old = connections.put(token, conn);
                if (old != null && old != conn) {
                    old.close();
                }
                send(conn, WELCOME);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject frame = gson.fromJson(text, JsonObject.class);
            if (frame == null || !frame.has("message_type")) {
                return;
            }
            int type = frame.get("message_type").getAsInt();
            if (type == PING) {
                send(conn, PONG);
            } else if (type == CHAT_PUSH_ACK && frame.has("id")) {
                CountDownLatch latch = acks.get(frame.get("id").getAsString());
                if (latch != null) {
                    latch.countDown();
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String token = tokenOf(conn);
            if (token != null) {
                connections.remove(token, conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.err.println("ImServer: " + ex);
        }
    }

    /** GET /master: the cluster's host list, whose only message server is this one. */
    private final class MasterHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonObject host = new JsonObject();
            host.addProperty("host", "127.0.0.1");
            host.addProperty("port", messages.getPort());
            String body = "{\"code\":0,\"resp\":{\"known_servers\":{\"message\":[" + host + "],"
                    + "\"user\":[],\"message_short\":[],\"pay\":[],\"recommend\":[],\"chouti_data\":[],"
                    + "\"message_long\":[],\"file\":[]},\"watched_server_types\":[],\"authenticated_clients\":[]}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
