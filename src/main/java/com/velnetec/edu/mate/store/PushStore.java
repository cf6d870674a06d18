/*
 * A Flux store that owns one push connection and turns pushed JSON commands into app actions.
 * startPush builds a WebSocket-only client from the stored server and the device's ueid. It runs
 * from onPrepared and again for request code 1, but only while no client exists yet. Pushed text
 * arrives in send, is parsed into a CommandBean and handled on the flux thread by onCommand. An
 * unlock goes to every registered callback, update posts code 1 to ClientConfigStore, setup
 * dispatches the ActivationStore action, and gps asks LocationManager for a fix. The other
 * transport methods carry no data and only return fixed values or log.
 */
package com.velnetec.edu.mate.store;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.edu.mate.store.bean.CommandBean;
import com.velnetec.edu.mate.store.bean.UnlockBean;
import com.velnetec.edu.mate.store.location.LocationManager;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.zpush.PushClient;
import com.velnetec.platform.zpush.ZPush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * The join between the app and its push link. Code 1 (after registration and binding) starts the
 * link; callbacks registered with 100 receive each pushed unlock as an UnlockBean.
 */
public class PushStore extends FluxStore implements PushClient.PushTransport {

    /**
     * Callbacks stay until an unlock delivery finds them cancelled; adding the same callback twice
     * makes it receive each unlock twice, since add does not check for duplicates.
     */
    private final List<CallbackWrapper> unlockCallbacks = new ArrayList<>();
    /**
     * Fully qualified to tell the concrete client apart from the imported PushClient whose
     * PushTransport this class implements; once set it stays, so later startPush calls return at
     * once.
     */
    private com.velnetec.platform.zpush.internal.PushClient pushClient;

    public PushStore(Flux flux) {
        super(flux);
    }

    @Override
    protected void onPrepared(boolean firstly) {
        super.onPrepared(firstly);
        // a bound device links up at every start
        startPush();
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {
        // Data that is not an Integer is ignored, as is any code other than 1 and 100.
        if (data instanceof Integer) {
            switch ((Integer) data) {
                case 1:
                    startPush();
                    break;
                case 100:
                    // A null callback is not stored, since an unlock would have nowhere to go.
                    if (cw != null) {
                        unlockCallbacks.add(cw);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The push server is the ws server setting (ws://host:port/path), or the system property
     * "ws_server" while none is stored; the device's ueid is the last path segment.
     */
    private void startPush() {
        if (pushClient != null) {
            return;
        }
        String server = AppInfo.getWsServer();
        if (TextUtils.isEmpty(server)) {
            server = System.getProperty("ws_server");
        }
        String ueid = AccountInfo.getUeid();
        HttpUrl url = TextUtils.isEmpty(server) ? null : HttpUrl.parse(server.replaceFirst("^ws", "http"));
        // Either part missing leaves pushClient null, so the next onPrepared or code 1 tries
        // again.
        if (url == null || TextUtils.isEmpty(ueid)) {
            ZLog.log("PushStore", "no push server or ueid: " + server);
            return;
        }
        pushClient = new com.velnetec.platform.zpush.internal.PushClient.Builder()
                .setMode(ZPush.TransportType.WebSocket_Only)
                .setHost(url.host())
                .setPort(url.port())
                .setPath(url.newBuilder().addPathSegment(ueid).build().encodedPath())
                .setSecure(url.isHttps())
                .setListener(this)
                .build();
        pushClient.start();
    }

    private void onCommand(CommandBean command) {
        // One UnlockBean is built and the same instance is sent to each live callback.
        if (command.isUnlock()) {
            UnlockBean bean = new UnlockBean(command.code, command.min);
            Iterator<CallbackWrapper> iterator = unlockCallbacks.iterator();
            while (iterator.hasNext()) {
                CallbackWrapper cw = iterator.next();
                // Removing through the iterator keeps the walk valid while the list shrinks.
                if (cw.isCancelled()) {
                    iterator.remove();
                } else {
                    sendBackResult(cw, bean);
                }
            }
        } else if (command.isUpdate()) {
            // the parent changed the rules: fetch them again
            Flux.post(ClientConfigStore.class, 1);
        } else if (command.isSetup()) {
            // the parent set the device up again
            registry.dispatch(ActivationStore.class, null);
        } else if (command.isGps()) {
            // Requests a single fix from each enabled provider.
            LocationManager.getInstance().start();
        } else {
            ZLog.log("PushStore", "command: " + command.cmd);
        }
    }

    /**
     * A pushed message (the link's JSON payload); false only when it is no command.
     */
    @Override
    public boolean send(String message, PushClient.PushMarker marker, Object... args) {
        // fromJson gives null for empty or malformed text, so both cases return false here.
        final CommandBean command = JsonUtils.fromJson(message, CommandBean.class);
        if (command == null || command.cmd == null) {
            return false;
        }
        // Parsing runs on the caller's thread, but handling is moved to the flux thread, where the
        // callback list is used.
        postOnFluxThread(() -> onCommand(command));
        return true;
    }

    /**
     * From here on, the transport methods carry no messages: call returns 0, tryCall and dispatch
     * return false, getChannelName returns null, and link events are only logged.
     */
    @Override
    public int call(String messageId, Object... args) {
        return 0;
    }

    @Override
    public boolean tryCall(String messageId, Object... args) {
        return false;
    }

    @Override
    public void onConnected(Object... args) {
        ZLog.log("PushStore", "connected");
    }

    @Override
    public boolean dispatch(ArrayList<Object> requestArgs, String[] targetTopics) {
        return false;
    }

    @Override
    public void onRegisterFailed(Object... args) {
        ZLog.d("PushStore", describe(args));
    }

    @Override
    public void onDisconnected(Object... args) {
        ZLog.info("PushStore", describe(args));
    }

    @Override
    public void onError(Object... args) {
        ZLog.warn("PushStore", describe(args));
    }

    @Override
    public void onRegistered(Object... args) {
        ZLog.error("PushStore", describe(args));
    }

    @Override
    public String getChannelName() {
        return null;
    }

    /**
     * Arrays.toString gives "[a, b]", or "[]" when no arguments are passed.
     */
    private static String describe(Object... args) {
        return Arrays.toString(args);
    }
}
