/*
 * Gson-mapped app entry binding JSON keys "ver" and "pkg" to fields.
 */
package com.velnetec.edu.mate.store.bean;

import com.google.gson.annotations.SerializedName;

public class AppInfo {
    @SerializedName("ver")
    public String version;
    @SerializedName("pkg")
    public String packageName;

}
