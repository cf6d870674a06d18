/*
 * Stand-in for the Bugtags SDK's options (com.bugtags.library), a crash-reporting service that is not
 * served from Maven Central. It does nothing: the builder only lets the app's start-up call run.
 */
package com.bugtags.library;

public class BugtagsOptions {

    public static class Builder {

        public Builder trackingLocation(boolean enabled) {
            return this;
        }

        public Builder trackingCrashLog(boolean enabled) {
            return this;
        }

        public Builder trackingConsoleLog(boolean enabled) {
            return this;
        }

        public Builder trackingUserSteps(boolean enabled) {
            return this;
        }

        public Builder trackingNetworkURLFilter(String filter) {
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions();
        }
    }
}
