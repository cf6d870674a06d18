package com.velnetec.edu.mate.usage;

/**
 * One foreground change: the app and activity now on top, and how long that app was on top today.
 */
public class AppEvent {
    public final String packageName;
    public final String className;
    public final long usedTime;

    public AppEvent(String packageName, String className, long usedTime) {
        this.packageName = packageName;
        this.className = className;
        this.usedTime = usedTime;
    }

    @Override
    public String toString() {
        return "AppEvent{" + packageName + "/" + className + ", usedTime=" + usedTime + "}";
    }
}
