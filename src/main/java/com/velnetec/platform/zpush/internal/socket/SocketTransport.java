/*
 * Keeps one OkHttp WebSocket to the push server and reports its lifecycle to a PushTransport
 * listener and a StatusListener. Every socket callback is posted to the Handler's looper and
 * dropped there once state is DISCONNECT, so disconnect() and cleanup() silence late events. Text
 * frames are either "PONG" replies or JSON whose type 1 sets the heartbeat interval and type 2 is
 * passed to listener.send. setListener() and setStatusListener() must be called before connect(),
 * because the callbacks use both without checks.
 */
package com.velnetec.platform.zpush.internal.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnetec.platform.zpush.PushClient;
import com.velnetec.platform.zpush.internal.listener.StatusListener;
import com.velnetec.platform.zpush.internal.util.ConnectState;
import com.velnetec.platform.zpush.internal.util.DelayedTask;
import com.velnetec.platform.zpush.internal.util.ErrorCode;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket连接
 *
 */
public class SocketTransport implements PushClient {
    /**
     * Looper thread on which all socket events and state changes are handled.
     */
    private final Handler handler;
    private PushClient.PushTransport listener;

    private final WebSocket.Factory socketFactory;
    private final HttpUrl url;
    private WebSocket webSocket;

    private StatusListener statusListener;

    /** The current connect status of socket*/
    private ConnectState state = ConnectState.DISCONNECT;

    /**
     * Set when HeartbeatTask cancels the socket for a missing pong, and cleared by connect();
     * onFailure uses it to report "ping timeout".
     */
    private  boolean pingTimedOut;

    /** Total number of pings we've sent. */
    private int heartbeatCount;


    /** Total number of pongs we've received. */
    private int pongCount;

    /** True if a ping has been sent and no pong has been received since. */
    private boolean awaitingPong;

    /**
     * Seconds between pings, 240 by default; a type 1 message may change it, but not below 60.
     */
    private int pingIntervalSeconds = (int) TimeUnit.MINUTES.toSeconds(4);


    /** Used to schedule the next heartbeat. */
    private DelayedTask ticker;

    public SocketTransport(final Looper looper, final WebSocket.Factory socketFactory,final String host,final int port
            ,final String path, boolean ssl) {
        this.handler = new Handler (looper);
        this.socketFactory = socketFactory;

        // OkHttp's addPathSegments would turn a leading slash into an empty first segment;
        // stripping it means path "/ws" becomes the single segment "ws".
        String realPath = path.startsWith("/") ? path.substring(1) : path;
        url = new HttpUrl.Builder()
                .scheme(ssl ? "https" : "http")
                .host(host).port(port).addPathSegments(realPath).build();
    }

    @Override public void connect() {
        // Set before the socket is created, so that a failure before opening is reported as a
        // connect error.
        this.state = ConnectState.CONNECTING;
        // A ping left unanswered by an earlier connection does not count against this one.
        awaitingPong = false;
        pingTimedOut = false;
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("Origin","file://zpush");
        final Request request = requestBuilder.build();

        webSocket = socketFactory.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {

                handler.post(new Runnable() {
                    @Override public void run() {
                        // Events that arrive after disconnect() or cleanup() has set DISCONNECT are
                        // dropped.
                        if(state != ConnectState.DISCONNECT){
                            state = ConnectState.CONNECTED;

                            listener.onConnected();
                            // The first heartbeat fires one minute after opening, whatever
                            // pingIntervalSeconds is; later ones use the interval.
                            ticker = new DelayedTask(new HeartbeatTask(),Looper.myLooper());
                            ticker.schedule((int)TimeUnit.MINUTES.toMillis(1));
                        }
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                super.onMessage(socket, bytes);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handler.post(new Runnable() {
                    @Override public void run() {

                        if(state != ConnectState.DISCONNECT){
                            // Bare "PONG" frames answer our pings; anything else must be JSON with
                            // an int "type" and an object "data".
                            if("PONG".equals(text)){
                                onPong();
                            }else{
                                try{
                                    JSONObject data =  new JSONObject(text);
                                    int type = data.getInt("type");
                                    JSONObject content = data.getJSONObject("data");
                                    if(type == 1){

                                        if(content.has("heartbeat")){
                                            // Example: "30" is raised to 60 and "300" stays 300;
                                            // the value only affects pings scheduled after this
                                            // point.
                                            long heartbeat = Integer.parseInt(content.getString("heartbeat"));

                                            // The server may not lower the interval below one minute.
                                            if(heartbeat < TimeUnit.MINUTES.toSeconds(1)){
                                                heartbeat = TimeUnit.MINUTES.toSeconds(1);
                                            }

                                            pingIntervalSeconds = (int)heartbeat;
                                        }

                                    }else if(type == 2){
                                        // The payload goes to the listener, and its boolean result
                                        // picks the status code: kEctOK or kEctLocalInvalid.
                                        if(listener.send(content.toString(), null)){
                                            statusListener.onStatus(ErrorCode.kEctOK,0);
                                        }else {
                                            statusListener.onStatus(ErrorCode.kEctLocalInvalid,0);
                                        }
                                    } else {
                                        throw new JSONException("illegal type: " + type);
                                    }
                                }catch (Throwable e){
                                    e.printStackTrace();
                                }

                            }
                        }

                    }
                });
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                super.onClosed(socket, code, reason);

                handler.post(new Runnable() {
                    @Override public void run() {
                        if(state != ConnectState.DISCONNECT){
                            listener.onDisconnected("transport close");
                            cleanup();
                            statusListener.onStatus(ErrorCode.kEctServerClose,0);
                        }
                    }
                });
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with a normal 1000 close to finish the handshake,
                // which leads to onClosed.
                socket.close(1000, "");
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                super.onFailure(socket, t, response);
                handler.post(new Runnable() {
                    @Override public void run() {
                        if(state != ConnectState.DISCONNECT){
                            // State is saved first because cleanup() resets it to DISCONNECT.
                            // CONNECTING means the socket never opened; anything else means an
                            // open connection was lost.
                            ConnectState orignal = state;

                            cleanup();

                            if (orignal == ConnectState.CONNECTING) {
                                listener.onError("connect error",t);
                                statusListener.onStatus(ErrorCode.kEctSocket,0);
                            }
                            else {
                                listener.onDisconnected(pingTimedOut ? "ping timeout" : "transport error",t);
                                statusListener.onStatus(ErrorCode.kEctServerClose,0);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override public void disconnect() {
        if(state != ConnectState.DISCONNECT){
            // Closing before cleanup() means the later onClosed callback finds DISCONNECT and is
            // ignored, so the listener is told only once. onDisconnected is sent here only when
            // state passes isAtLeast(CONNECTED).
            webSocket.close(1000, "");
            if(state.isAtLeast(ConnectState.CONNECTED)) listener.onDisconnected("io client disconnect");

            cleanup();
        }
    }

    private void cleanup(){

        // Removes every runnable still queued on this handler, including posted socket events; the
        // ticker is cancelled separately.
        handler.removeCallbacksAndMessages(null);
        if(ticker != null){
            ticker.cancel();
        }

        this.state = ConnectState.DISCONNECT;
    }

    @Override public void setListener(PushClient.PushTransport listener) {
        this.listener = listener;
    }


    @Override public void setTags(Collection<String> tags) {

    }

    @Override public void sendCheck() {

    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * If the previous ping has had no pong by the next tick, this marks a timeout, calls
     * webSocket.cancel() and stops rescheduling. Otherwise it sends "PING" and schedules itself again.
     */
    private final class HeartbeatTask implements Runnable {
        @Override public void run() {

            if(state == ConnectState.DISCONNECT) return;

            // A ping still unanswered from the previous round means the connection timed out.
            int failedPing = awaitingPong ? heartbeatCount : -1;
            // Example: tick one sends PING and sets awaitingPong, and a PONG clears it, so tick
            // two pings again. If no PONG arrives by tick three, the socket is cancelled instead
            // and no further tick is scheduled.
            heartbeatCount++;
            awaitingPong = true;

            if (failedPing != -1) {
                pingTimedOut = true;
                webSocket.cancel();
            } else {
                webSocket.send("PING");

                // A new task is scheduled each round, reading pingIntervalSeconds at that moment.
                ticker = new DelayedTask(new HeartbeatTask(),Looper.myLooper());
                ticker.schedule(pingIntervalSeconds * 1000);
            }
        }
    }

    private void onPong(){

        Log.i("ZPush","onReadPong ");

        // Clearing awaitingPong is what lets the next HeartbeatTask tick send a ping instead of
        // treating the round as timed out.
        pongCount++;
        awaitingPong = false;
    }
}
