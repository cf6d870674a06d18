/*
 * Routes requests named by an action string to the local Flux instance. Arguments are unpacked
 * from the request Bundle and results are packed into a reply Bundle, both through BundleUtils.
 * The target class is loaded by name from clz, or from k_store_clazz when registering. A
 * ClassNotFoundException is printed and the request answers null. Register and callback requests
 * return the shared empty reply, while unregister, event and action requests, and any unknown
 * action string, also answer null. A state or description lookup that yields null answers null
 * too, so the caller cannot tell that case from an unknown class.
 */
package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.Bundle;
import android.os.Messenger;

import com.velnetec.edu.mate.util.Lazy;

public class StoreIpc {

    /**
     * Success reply for requests with nothing to return. It carries a bare Binder under k_binder.
     */
    private static final Lazy<Bundle> emptyReplyHolder = new Lazy<Bundle>() {
        @Override
        protected Bundle create() {
            Bundle bundle = new Bundle();
            bundle.putBinder("k_binder", new Binder());
            return bundle;
        }
    };

    private static Bundle emptyReply() {
        return emptyReplyHolder.get();
    }

    public static Bundle dispatch(String action, String clz, Bundle req) {
        // A switch on a String throws NullPointerException when action is null.
        switch (action) {
            case "storecreate_cancellable":
                // Packs a new CancelBinders, the same type that the callback case later unwraps
                // from k_cancel.
                CancelBinders cancel = CancelToken.create();
                Bundle reply = new Bundle();
                BundleUtils.putValue(reply, cancel);
                return reply;

            case "storeregister": {

                Messenger callback = req.getParcelable("k_binder");
                String storeClass = req.getString("k_store_clazz");
                // A missing flag reads as false.
                boolean force = req.getBoolean("k_flag");
                try {
                    FluxStore frStore = Flux.getInstance().storeRegistry.findStore(Class.forName(storeClass));
                    Flux.getInstance().state().register(frStore.getUri(), force, callback);
                    // A ClassNotFoundException skips this return, so the request falls to the
                    // break and answers null.
                    return emptyReply();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
            break;

            case "storeunregister": {
                Messenger callback = req.getParcelable("k_binder");
                // Unregisters by the Messenger passed in the request, which is the same key that
                // register stored.
                Flux.getInstance().state().unregister(callback);
            }

            break;
            case "storehandle_for_result_ipc":
                try {
                    // Single-argument Class.forName also initializes the class if it has not been
                    // initialized yet.
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    Object arg = BundleUtils.getValue(req);
                    Object reply1 = Flux.handleForResult(desc, arg);
                    Bundle replyBundle = new Bundle();
                    BundleUtils.putValue(replyBundle, reply1);
                    return replyBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case "storehandle_immediate_ipc":
                try {
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    Object arg = BundleUtils.getValue(req);
                    Object reply1 = Flux.handleImmediate(desc, arg);

                    Bundle replyBundle = new Bundle();
                    BundleUtils.putValue(replyBundle, reply1);
                    return replyBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case "storehandle_for_callback_ipc":
                try {
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);

                    // Set before any value is read from req, so Parcelable values unparcel with
                    // this library's class loader.
                    req.setClassLoader(StoreIpc.class.getClassLoader());
                    Callback callback = Callback.Stub.asInterface(req.getBinder("k_binder"));
                    CancelToken cancelToken = CancelToken.wrap(CancelBinders.Stub.asInterface(req.getBinder("k_cancel")));

                    Object arg = BundleUtils.getValue(req);

                    // The reply goes back at once. The result reaches the caller later through the
                    // remote Callback, with arg as the key and the wrapped token for cancelling.
                    Flux.getInstance().storeRegistry.registerCallback(desc, callback, arg, cancelToken);
                    return emptyReply();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case "storehandle_event_ipc":
                try {
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    Object arg = BundleUtils.getValue(req);
                    // Fire and forget: the event is posted and the request answers null.
                    Flux.post(desc, arg);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case "storeaction_ipc":
                try {
                    Class<? extends StoreAction> desc = (Class<? extends StoreAction>) Class.forName(clz);
                    Object arg = BundleUtils.getValue(req);
                    // The action is dispatched by its class, and the request answers null.
                    Flux.actions().dispatch(desc, arg);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case "storestate_ipc":
                try {
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    // The store's state is read by class; a null state becomes a null reply.
                    Object sl = Flux.get(desc);
                    if (sl == null) {
                        return null;
                    }
                    Bundle replyBundle = new Bundle();
                    BundleUtils.putValue(replyBundle, sl);
                    return replyBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case "storedesc_ipc":
                try {
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    String sl = Flux.describe(desc);
                    if (sl == null) {
                        return null;
                    }
                    Bundle replyBundle = new Bundle();
                    BundleUtils.putValue(replyBundle, sl);
                    return replyBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case "storestate_spec_type_ipc":
                try {
                    // Here arg is a key that selects which state to return, not an event.
                    Object arg = BundleUtils.getValue(req);
                    Class<? extends FluxStore> desc = (Class<? extends FluxStore>) Class.forName(clz);
                    Object sl = Flux.getWithArg(desc, arg);
                    if (sl == null) {
                        return null;
                    }
                    Bundle replyBundle = new Bundle();
                    BundleUtils.putValue(replyBundle, sl);
                    return replyBundle;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Reached by every failure path, every request that has nothing to return, and any unknown
        // action.
        return null;
    }
}
