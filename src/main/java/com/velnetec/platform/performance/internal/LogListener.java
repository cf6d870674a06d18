/*
 * PerformanceListener that ignores network events and logs each block report's file path and stack
 * trace at error level.
 */
package com.velnetec.platform.performance.internal;

import android.util.Log;

import com.velnetec.platform.performance.PerformanceListener;

public class LogListener implements PerformanceListener {

  @Override public void onNetRequest(String url, long requestSize, long responseSize) {
  }

  @Override public void onBlock(String reportFile, String trace) {
    Log.e("Performance", "onThreadBlock: " + reportFile + "\n" + trace);
  }
}
