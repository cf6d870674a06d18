/*
 * Sends each success and failure on to every registered ErrorListener. Successes are also fed to a
 * SpeedTracker. Every tenth success, smoothedSpeed becomes the mean of its old value and the
 * tracker's current average, computed before that success is added.
 */
package com.velnetec.platform.performance.internal.network.listener;

import android.content.Context;

import com.velnetec.platform.performance.internal.network.data.RequestMetrics;
import com.velnetec.platform.performance.internal.network.data.SpeedTracker;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CompositeListener implements IoListener {

  private int successCount = 0;
  private float smoothedSpeed = 0;
  private Set<ErrorListener> listeners;
  private int sampleSize = 10;
  private SpeedTracker tracker = new SpeedTracker();


  public CompositeListener(Context context) {
    listeners = new HashSet<>();
  }

  /**
   * A HashSet registers the same listener only once; a null entry is skipped at dispatch.
   */
  public void addListener(ErrorListener listener) {
    if (listeners != null) {
      listeners.add(listener);
    }
  }

  @Override
  public void onSuccess(RequestMetrics metric) {
    for (ErrorListener listener : listeners) {
      if (listener != null) {
        listener.onSuccess(metric);
      }
    }
    synchronized (this) {
      successCount++;
      // Example: on the tenth success, smoothed 0 and tracker average 4 give 2, then the count
      // restarts at 0.
      if (successCount >= sampleSize) {
        smoothedSpeed = (float) ((smoothedSpeed + tracker.averageSpeed) / 2.0);
        successCount = 0;
      }
    }
    // Added after the smoothing step, so this sample first counts in the next window.
    tracker.add(metric);
  }

  @Override
  public void onFailure(RequestMetrics metric, IOException e) {
    for (ErrorListener listener : listeners) {
      if (listener != null) {
        listener.onFailure(metric, e);
      }
    }
  }
}
