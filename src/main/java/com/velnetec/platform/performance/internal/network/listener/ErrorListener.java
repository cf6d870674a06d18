/*
 * Client callback for finished requests; the failure side accepts any Exception, so IOExceptions
 * pass straight through.
 */
package com.velnetec.platform.performance.internal.network.listener;

import com.velnetec.platform.performance.internal.network.data.RequestMetrics;

/**
 * 用以关联接口调用的事件回调
 */
public interface ErrorListener {

  void onSuccess(RequestMetrics metric);

  void onFailure(RequestMetrics metric, Exception e);
}
