/*
 * WebSocket client on the Java-WebSocket library that records connection status in the static
 * EXTRA_STATE field, so any code in the process can check whether the socket is up. Opening the
 * connection or receiving any message sets it to STATE_ON, closing sets it to STATE_OFF, and an
 * error only logs.
 */
package wang.kuaidang.sy_express_service;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {

    public final static String SOCKET_CLIENT_STATE = "JWebSocketClientState";
    public static final int STATE_OFF = 13;
    public static final int STATE_ON = 11;
    /**
     * Static, so it is shared by every instance; with several clients, whichever callback ran last
     * decides the value.
     */
    public static int EXTRA_STATE = STATE_OFF;

    public JWebSocketClient(URI serverUri) {
        // Draft_6455 selects the standard RFC 6455 handshake and framing.
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("JWebSocketClient", "onOpen()");
        EXTRA_STATE=STATE_ON;
    }

    @Override
    public void onMessage(String message) {
        Log.e("JWebSocketClient", "onMessage()");
        EXTRA_STATE=STATE_ON;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e("JWebSocketClient", "onClose()");
        EXTRA_STATE = STATE_OFF;
    }

    @Override
    public void onError(Exception ex) {
        // EXTRA_STATE is left as it was here, so it keeps its last value until onClose runs.
        Log.e("JWebSocketClient", "onError()");
    }
}
