/*
 * Stand-in for the Bugtags SDK (com.bugtags.library), a crash-reporting and feedback service that is not
 * served from Maven Central. It does nothing: it only lets the app's start-up call run.
 */
package com.bugtags.library;

import android.app.Application;

public class Bugtags {

    public static void start(String appKey, Application application, int invocationEvent, BugtagsOptions options) {
    }
}
