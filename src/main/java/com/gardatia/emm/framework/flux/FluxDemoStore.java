/*
 * Runs a demonstration asynchronous callback: after the base handling, a scheduler task logs once
 * a second for up to 20 ticks and then delivers the tick count as the callback's result. The
 * registered cancel listener only logs the store's class name.
 */
package com.gardatia.emm.framework.flux;

import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

import com.velnetec.platform.common.scheduler.Scheduler;

public class FluxDemoStore extends FluxStore {

    public FluxDemoStore(Flux flux) {
        super(flux);
    }

    @Override
    public void handleCallback(CallbackWrapper callback, Object args) {
        super.handleCallback(callback, args);
        Scheduler.getInstance().submitAsync(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // Cancellation is checked before each tick, so cancelling after three completed
                // sleeps delivers 3 rather than 20.
                for (; !callback.isCancelled() && i < 20; i++) {
                    Log.e("flux", "run: " + i);
                    SystemClock.sleep(1000);
                }
                callback.setResult(i);
            }
        });

        callback.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.e("flux", "onCancel: " + FluxDemoStore.this.getClass().getSimpleName() );
            }
        });
    }
}
