package wang.kuaidang.pushserver;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the push server, which cannot be had: a small WebSocket server on loopback that
 * speaks the push client's frames. A bind_client_id frame binds the connection to its token and
 * is answered with {"type":"bind_client_id"}; a token it was not told to accept is refused by
 * closing with code 1001. Pings are not answered. Every frame received is kept and printed, and
 * push() sends a frame with a fresh msg_id to the clients bound to a token.
 */
public class PushServer extends WebSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final CountDownLatch started = new CountDownLatch(1);
    private final Set<String> tokens;
    private final AtomicInteger lastMsgId = new AtomicInteger();

    public PushServer(int port, Set<String> tokens) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.tokens = tokens;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        System.out.println("push server: listening on " + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("push server: received " + message);
        received.add(message);
        JSONObject frame = JSONObject.parseObject(message);
        if ("server/DeliveryUser/bind_client_id".equals(frame.getString("route"))) {
            String token = frame.getJSONObject("param").getString("token");
            if (tokens.contains(token)) {
                conn.setAttachment(token);
                conn.send("{\"type\":\"bind_client_id\"}");
            } else {
                conn.close(1001, "account error");
            }
        }
    }

    /**
     * Sends the frame, with a fresh msg_id, to the clients bound to the token; returns the msg_id.
     */
    public int push(String token, JSONObject frame) {
        int msgId = lastMsgId.incrementAndGet();
        frame.put("msg_id", msgId);
        for (WebSocket conn : getConnections()) {
            if (token.equals(conn.getAttachment())) {
                conn.send(frame.toJSONString());
            }
        }
        return msgId;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("push server: " + ex);
    }
}
