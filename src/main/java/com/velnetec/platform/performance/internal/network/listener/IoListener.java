/*
 * Callback for completed requests carrying RequestMetrics; failures also carry the IOException
 * that ended the call.
 */
package com.velnetec.platform.performance.internal.network.listener;

import com.velnetec.platform.performance.internal.network.data.RequestMetrics;

import java.io.IOException;

/**
 * 用以关联接口调用的事件回调
 */
public interface IoListener {

  void onSuccess(RequestMetrics metric);

  void onFailure(RequestMetrics metric, IOException e);
}
