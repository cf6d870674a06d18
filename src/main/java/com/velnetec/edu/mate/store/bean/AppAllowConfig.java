/*
 * Answers per-package questions from two rule sources: a ban list that blocks outright, and a map
 * of AppAllowsBean limits. The beans decide blocking and near-limit warnings from the caller's
 * used time and current time.
 */
package com.velnetec.edu.mate.store.bean;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-package rules: a package may be listed in bannedPackages or have an AppAllowsBean of
 * limits. Null inputs become empty collections.
 */
public class AppAllowConfig {

    private final List<String> bannedPackages;
    private final Map<String, AppAllowsBean> appBeans;

    public AppAllowConfig(List<String> bannedPackages, Map<String, AppAllowsBean> appBeans) {
        this.bannedPackages = (bannedPackages == null) ? new ArrayList<>(0) : bannedPackages;
        this.appBeans = (appBeans == null) ? new ArrayMap<>(0) : appBeans;
    }

    /**
     * True when either source holds at least one entry, even if every bean in the map is null.
     */
    public boolean hasAnyRules() {
        return !appBeans.isEmpty() || !bannedPackages.isEmpty();
    }

    public boolean isBlocked(String packageName, long usedTime, long now) {
        // A package in bannedPackages returns true without checking any bean.
        if (bannedPackages.contains(packageName)) {
            return true;
        } else {
            if (appBeans.containsKey(packageName)) {
                AppAllowsBean bean = appBeans.get(packageName);
                // A key mapped to a null value counts as unblocked instead of throwing.
                return bean != null && bean.isBlocked(usedTime, now);
            }
        }
        return false;
    }

    /**
     * Only beans are consulted, so a package that is banned but has no bean returns false here.
     */
    public boolean isNearLimit(String packageName, long usedTime, long now) {
        if (appBeans.containsKey(packageName)) {
            AppAllowsBean bean = appBeans.get(packageName);
            return bean != null && bean.isNearLimit(usedTime, now);
        }
        return false;
    }

    public boolean isListed(String packageName) {
        return bannedPackages.contains(packageName) || appBeans.containsKey(packageName);
    }

    /**
     * Null for unlisted packages and for packages found only in the ban list.
     */
    public AppAllowsBean getBean(String packageName) {
        return appBeans.get(packageName);
    }


}
