/*
 * Keeps one push connection to the hub host and speaks Bayeux over it. connect opens the socket
 * and onOpen sends the handshake. The handshake reply supplies the clientId that later messages
 * carry; the client then subscribes to the user's channel and keeps a connect request outstanding.
 * Data on non-meta channels is parsed into a ConversationMessage and passed to IMController.
 * socket and clientId are the shared state, and failure or disconnect clears both so that connect
 * can start over.
 */
package com.calmevel.kouqiang.network.im;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.ui.function.im.IMController;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat push socket: Bayeux (handshake, subscribe to the user's channel, connect) over a
 * WebSocket to the hub host. Each delivered message is handed to IMController as a socket message.
 */
public class WebSocketClient extends WebSocketListener {
    private static final WebSocketClient instance = new WebSocketClient();
    private final OkHttpClient http = new OkHttpClient();
    private WebSocket socket;
    private String clientId;
    /**
     * Bayeux message id counter; it rises by one for each message built and is not reset on
     * disconnect.
     */
    private int messageId;

    public static WebSocketClient getInstance() {
        return instance;
    }

    /** Opens the socket for the saved session; does nothing without one or while connected. */
    public synchronized void connect() {
        // socket doubles as the connected flag and is set before the open completes, so a second
        // call made while the socket is opening also returns early.
        if (socket != null || PreferencesStore.getInstance().getSession() == null) {
            return;
        }
        socket = http.newWebSocket(new Request.Builder().url(NetworkConstants.getInstance().getHubHost()).build(), this);
    }

    public synchronized void disconnect() {
        if (socket == null) {
            return;
        }
        if (clientId != null) {
            // A disconnect notice needs a clientId, which exists only after a successful
            // handshake.
            send(meta("/meta/disconnect"));
        }
        socket.close(1000, null);
        socket = null;
        clientId = null;
    }

    private JsonObject meta(String channel) {
        JsonObject message = new JsonObject();
        message.addProperty("channel", channel);
        message.addProperty("id", String.valueOf(++messageId));
        if (clientId != null) {
            message.addProperty("clientId", clientId);
        }
        return message;
    }

    /**
     * Frames go out as a JSON array of one message, e.g. [{"channel":"/meta/connect",...}].
     * Nothing is sent once socket has been cleared.
     */
    private synchronized void send(JsonObject message) {
        if (socket != null) {
            JsonArray frame = new JsonArray();
            frame.add(message);
            socket.send(frame.toString());
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        JsonObject handshake = meta("/meta/handshake");
        handshake.addProperty("version", "1.0");
        JsonArray types = new JsonArray();
        types.add("websocket");
        handshake.add("supportedConnectionTypes", types);
        send(handshake);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Ignores frames from a socket that has been replaced or cleared, so a late reply cannot
        // change the current connection's state.
        if (webSocket != socket) {
            return;
        }
        JsonElement frame = new JsonParser().parse(text);
        // Accepts a batch array or a single object; a single object is wrapped in a new
        // one-element array.
        JsonArray messages = frame.isJsonArray() ? frame.getAsJsonArray() : new JsonArray();
        if (frame.isJsonObject()) {
            messages.add(frame);
        }
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            String channel = message.get("channel").getAsString();
            // A missing "successful" field counts as failure.
            boolean ok = message.has("successful") && message.get("successful").getAsBoolean();
            if (channel.equals("/meta/handshake") && ok) {
                clientId = message.get("clientId").getAsString();
                // The session may have ended after connect; without a token the subscription
                // cannot be authorised, so the socket is closed.
                Token token = PreferencesStore.getInstance().getSession();
                if (token == null) {
                    disconnect();
                    return;
                }
                JsonObject subscribe = meta("/meta/subscribe");
                subscribe.addProperty("subscription", "/users/" + PreferencesStore.getInstance().getSessionResponse().id);
                JsonObject ext = new JsonObject();
                ext.addProperty("access_token", token.token);
                subscribe.add("ext", ext);
                send(subscribe);
                sendConnect();
            } else if (channel.equals("/meta/connect")) {
                if (ok) {
                    sendConnect();
                } else {
                    send(handshakeAgain());
                }
            } else if (!channel.startsWith("/meta/") && message.has("data")) {
                // KoalaGson returns null for bad JSON, and such a message is skipped.
                ConversationMessage received = KoalaGson.fromJson(ConversationMessage.class, message.get("data").toString());
                if (received != null) {
                    IMController.getInstance().downloadMedia(received, true);
                }
            }
        }
    }

    private JsonObject handshakeAgain() {
        clientId = null;
        JsonObject handshake = meta("/meta/handshake");
        handshake.addProperty("version", "1.0");
        return handshake;
    }

    private void sendConnect() {
        JsonObject connect = meta("/meta/connect");
        connect.addProperty("connectionType", "websocket");
        send(connect);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Logger.i("WebSocketClient", "socket failed: " + t);
        synchronized (this) {
            // Only the current socket is cleared, so the next connect call can open a fresh one;
            // nothing reconnects here.
            if (webSocket == socket) {
                socket = null;
                clientId = null;
            }
        }
    }
}
