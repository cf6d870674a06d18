/*
 * Gson-mapped server command with a name, a number, an app list and a code. Its predicates test
 * the command name against fixed strings.
 */
package com.velnetec.edu.mate.store.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommandBean {
    @SerializedName("cmd")
    public String cmd;
    @SerializedName("min")
    public int min;
    @SerializedName("apps")
    public List<AppInfo> apps;
    @SerializedName("code")
    public int code;

    /**
     * TextUtils.equals tolerates a null cmd, so a missing "cmd" key makes every predicate here
     * return false.
     */
    public boolean isSetup() {
        return TextUtils.equals("setup", cmd);
    }

    public boolean isGps() {
        return TextUtils.equals("gps", cmd);
    }

    public boolean isUpdate() {
        return TextUtils.equals("upd", cmd);
    }

    public boolean isMeta() {
        return TextUtils.equals("meta", cmd);
    }

    public boolean isUnlock() {
        return TextUtils.equals("unlock", cmd);
    }
}
