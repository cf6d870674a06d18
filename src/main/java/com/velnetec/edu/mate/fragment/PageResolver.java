/*
 * Chooses the first page from the platform version and account state, checking conditions in a
 * fixed priority order and returning the first match.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Build;
import android.text.TextUtils;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.permission.PermissionHelper;

public class PageResolver {

    /**
     * 根据当前状态决定显示哪一页
     */
    public static Class<? extends BaseFragment> resolveStartPage() {
        // Below Android M (API 23) the notice page wins before any account check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return NoticeFragment.class;
        }
        // 未注册 -> 注册页面
        if (TextUtils.isEmpty(AccountInfo.getUeid())) {
            return RegisterFragment.class;
        }
        // 未绑定 -> 绑定页面
        if (!AccountInfo.isServerBind()) {
            return BindFragment.class;
        }

        // Example: registered, server-bound, required permissions granted and the general flag not
        // pending, but one other permission missing, gives PermissionFragment2; if the required
        // permissions are missing or the flag is still pending, PermissionFragment is returned.
        if (PermissionHelper.hasRequiredPermissions() && !AppInitializer.isGeneralPermissionPending()) {
            if (!PermissionHelper.hasAllPermissions()) {
                return PermissionFragment2.class;
            }
            return HomeFragment.class;
        }
        return PermissionFragment.class;
    }

}
