/*
 * Global switch: when true, ResponseReporter logs failed requests' messages.
 */
package com.velnetec.platform.performance.internal.network.data;

public class DebugFlags {

  public static boolean enabled;

}
