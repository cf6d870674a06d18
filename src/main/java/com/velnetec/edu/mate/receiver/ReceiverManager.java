/*
 * Fans Android broadcasts out to callbacks grouped by ReceiverCategory. The first callback
 * registered for a category creates a ListenerReceiver, builds that category's IntentFilter and
 * registers the receiver with either the application context or LocalBroadcastManager. Removing
 * the last callback unregisters it. When a broadcast arrives, resolveEvent turns the category and
 * the intent action into a ReceiverAction, and each callback is invoked on a copy of the listener
 * list. The receiver map and the listener lists are shared static state that is changed under
 * LOCK, while sendBroadcast picks local or system delivery from the action prefix.
 */
package com.velnetec.edu.mate.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.common.util.ObjectUtils;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverManager {
  /**
   * Monitor for the receivers map and for every ListenerReceiver's listener list; register,
   * unregister and the snapshot taken in onReceive all synchronize on it.
   */
  public static final Object LOCK = new Object();
  /**
   * Holds one receiver per category, created on first register. Nothing in this class removes an
   * entry, so an emptied receiver stays here and is re-registered when a new callback arrives.
   */
  private static final Map<ReceiverCategory, ListenerReceiver> receivers = new HashMap<>();
  /**
   * Extras of the last system connectivity broadcast, keyed by its action; resolveEvent is the
   * only reader and writer, and only that one action is ever stored.
   */
  private static Map<String, Bundle> lastExtras = new HashMap<>();

  /**
   * A null callback is rejected before any state changes. Registering the same callback twice for
   * one category is a no-op, because addListener checks the list first.
   */
  public static void register(ReceiverCategory tag, ReceiverCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("");
    }
    synchronized (LOCK) {
      // Lookup and creation happen inside the same lock, so two threads registering the same
      // category share one receiver instead of each registering their own.
      ListenerReceiver receiver = receivers.get(tag);
      if (receiver == null) {
        receiver = new ListenerReceiver(tag);
        receivers.put(tag, receiver);
      }
      // The receiver registers itself with the system only when this call turns its listener list
      // from empty to non-empty.
      receiver.addListener(callback);
    }
  }

  /**
   * A category that was never registered, or a callback that is not in the list, is ignored. When
   * the last callback goes, the receiver is unregistered but stays in the map.
   */
  public static void unregister(ReceiverCategory tag, ReceiverCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("");
    }
    synchronized (LOCK) {
      ListenerReceiver receiver = receivers.get(tag);
      if (receiver != null) {
        receiver.removeListener(callback);
      }
    }
  }


  @Keep
  public static void sendBroadcast(Intent intent) {
    try {
      // The prefix check matches the categories whose filters call useLocalBroadcast, so for
      // example "uu.local.broadcast.POLICY_UPDATED" reaches them in-process, while any other
      // action is sent through the context to the whole system. A null intent or action throws
      // inside the try and is only printed.
      if (intent.getAction().startsWith("uu.local.broadcast.")) {
        LocalBroadcastManager.getInstance(AppEnvUtils.getAppContext()).sendBroadcast(intent);
      } else {
        AppEnvUtils.getAppContext().sendBroadcast(intent);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Returns null for an empty action or for an action that the category does not handle, and null
   * actions are never dispatched. Each category here must accept the actions its buildIntentFilter
   * branch registers, or those broadcasts arrive and are silently dropped. The method can also
   * change the intent and lastExtras.
   */
  private static ReceiverAction resolveEvent(ReceiverCategory category, Intent intent) {
    String action = intent.getAction();
    if (TextUtils.isEmpty(action)) {
      return null;
    }
    switch (category) {
      case ECoreReceiver_Connectivity:
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          // The extras are saved before returning so that a forwarded copy arriving later can be
          // compared against them.
          lastExtras.put(action, intent.getExtras());
          return ReceiverAction.ECoreReceiverSub_Connectivity_Changed;
        } else if (action.equals("com.gardatia.emm.android.android.net.conn.CONNECTIVITY_CHANGE")) {
          // Skip the forwarded copy when it carries the same extras as the last system broadcast
          if (ObjectUtils.bundleEquals(lastExtras.get(ConnectivityManager.CONNECTIVITY_ACTION), intent.getExtras())) {
            return null;
          }
          // A forwarded copy with different extras is reported as the same Connectivity_Changed
          // action, so callbacks can only tell the two sources apart by intent.getAction().
          return ReceiverAction.ECoreReceiverSub_Connectivity_Changed;
        }
        break;
      case ECoreReceiver_Shutdown:
        if (action.equals(Intent.ACTION_SHUTDOWN)) {
          return ReceiverAction.ECoreReceiverSub_Shutdown;
        }
        break;
      case ECoreReceiver_Media:
        // These literals are the values of Intent.ACTION_MEDIA_EJECT and ACTION_MEDIA_MOUNTED,
        // which the Media filter registers.
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
          return ReceiverAction.ECoreReceiverSub_MediaEject;
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
          return ReceiverAction.ECoreReceiverSub_MediaMounted;
        }
        break;
      case ECoreReceiver_CloseSystemDialogs:
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
          // The reason is compared ignoring case, so "HomeKey" also maps to Home_Key. A missing
          // reason or any other value reaches the break and yields null.
          String reason = intent.getStringExtra("reason");
          if ("recentapps".equalsIgnoreCase(reason)) {
            return ReceiverAction.ECoreReceiverSub_CloseSystemDialogs_Menu;
          } else if ("homekey".equalsIgnoreCase(reason)) {
            return ReceiverAction.ECoreReceiverSub_CloseSystemDialogs_Home_Key;
          } else if ("unlock".equalsIgnoreCase(reason)) {
            return ReceiverAction.ECoreReceiverSub_CloseSystemDialogs_Lock;
          }
        }
        break;
      case ECoreReceiver_Screen:
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
          return ReceiverAction.ECoreReceiverSub_Screen_On;
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
          return ReceiverAction.ECoreReceiverSub_Screen_Off;
        }
        break;
      case ECoreReceiver_Package:
        switch (action) {
          case Intent.ACTION_PACKAGE_ADDED:
            // EXTRA_REPLACING set on an add marks a package update, which is reported as
            // Package_Replaced instead of Package_Added.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
              return ReceiverAction.ECoreReceiverSub_Package_Replaced;
            }
            return ReceiverAction.ECoreReceiverSub_Package_Added;
          case "com.gardatia.emm.android.android.intent.action.PACKAGE_ADDED":
            // The action is rewritten in place before any callback runs. Callbacks therefore see
            // the system action and cannot tell a forwarded add from a real one, and no replacing
            // check is made on this path.
            intent.setAction(Intent.ACTION_PACKAGE_ADDED);
            return ReceiverAction.ECoreReceiverSub_Package_Added;
          case Intent.ACTION_PACKAGE_REMOVED:
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
              // A removal with EXTRA_REPLACING set is the first half of an update. The break leads
              // to return null, so callbacks hear only the later add, which becomes
              // Package_Replaced.
              break;
            }
            return ReceiverAction.ECoreReceiverSub_Package_Removed;
          case "com.gardatia.emm.android.android.intent.action.PACKAGE_REMOVED":
            intent.setAction(Intent.ACTION_PACKAGE_REMOVED);
            return ReceiverAction.ECoreReceiverSub_Package_Removed;
          case Intent.ACTION_PACKAGE_FULLY_REMOVED:
            return ReceiverAction.ECoreReceiverSub_Package_Fully_Removed;
          case Intent.ACTION_PACKAGE_CHANGED:
            return ReceiverAction.ECoreReceiverSub_Package_Changed;
        }
        break;
      case ECoreReceiver_ExternalApplications:
        if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
          return ReceiverAction.ECoreReceiverSub_ExternalApplications_Available;
        } else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
          return ReceiverAction.ECoreReceiverSub_ExternalApplications_Unavailable;
        }
        break;
      case ECoreReceiver_Battery:
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
          return ReceiverAction.ECoreReceiverSub_Battery_Changed;
        }
        break;
      case ECoreReceiver_BluetoothState:
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          return ReceiverAction.ECoreReceiverSub_BluetoothState_Changed;
        }
        break;
      case ECoreReceiver_MediaScanner:
        // Same media actions as the Media category, but this filter has no raised priority.
        if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
          return ReceiverAction.ECoreReceiverSub_MediaScanner_Finished;
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
          return ReceiverAction.ECoreReceiverSub_MediaEject;
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
          return ReceiverAction.ECoreReceiverSub_MediaMounted;
        }
        break;
      case ECoreReceiver_AirplaneMode:
        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
          return ReceiverAction.ECoreReceiverSub_AirplaneMode_Changed;
        }
        break;
      case ECoreReceiver_UserPresent:
        if (action.equals(Intent.ACTION_USER_PRESENT)) {
          return ReceiverAction.ECoreReceiverSub_UserPresent;
        }
        break;
      case ECoreReceiver_PhoneState:
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
          return ReceiverAction.ECoreReceiverSub_PhoneState_Changed;
        }
        break;
      case ECoreReceiver_Call:
        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
          return ReceiverAction.ECoreReceiverSub_Call_NewOutgoing;
        }
        break;
      case ECoreReceiver_Audio:
        if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
          return ReceiverAction.ECoreReceiverSub_Audio_RingerModeChanged;
        }
        break;
      case ECoreReceiver_WifiState:
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
          return ReceiverAction.ECoreReceiverSub_WifiState_Changed;
        }
        break;
      case ECoreReceiver_SimState:
        if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
          return ReceiverAction.ECoreReceiverSub_SimState_Changed;
        }
        break;
      case ECoreReceiver_InputMethod:
        if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {
          return ReceiverAction.ECoreReceiverSub_InputMethod_Changed;
        }
        break;
      case ECoreReceiver_Power:
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
          return ReceiverAction.ECoreReceiverSub_Power_Disconnected;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
          return ReceiverAction.ECoreReceiverSub_Power_Connected;
        }
        break;
      case ECoreReceiver_TimeChanged:
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
          return ReceiverAction.ECoreReceiverSub_Time_Changed;
        }
        break;
      case ECoreReceiver_DateChanged:
        if (Intent.ACTION_DATE_CHANGED.equals(action)) {
          return ReceiverAction.ECoreReceiverSub_Date_Changed;
        }
        break;
      case ECoreReceiver_TimeZoneChanged:
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
          return ReceiverAction.ECoreReceiverSub_TimeZone_Changed;
        }
        break;
      case ECoreReceiver_EmmDownload_Completed:
        if (action.equals("com.velnetec.platform.networkDOWNLOAD_SUCCEED")) {
          return ReceiverAction.ECoreReceiverSub_EmmDownload_Succeed;
        } else if (action.equals("com.velnetec.platform.networkDOWNLOAD_FAILURE")) {
          return ReceiverAction.ECoreReceiverSub_EmmDownload_Failure;
        }
        break;
      case ECoreReceiver_EmmDownload_Status_Changed:
        if (action.equals("com.velnetec.platform.networkDOWNLOAD_CHANGE")) {
          return ReceiverAction.ECoreReceiverSub_EmmDownload_Status_Change;
        }
        break;
      case ECoreReceiver_EmmViolation:
        if ("uu.local.broadcast.VIOLATION_SINGLE_CHECK".equals(action)) {
          return ReceiverAction.ECoreReceiverSub_EmmViolation_SingleCheck;
        }
        break;
      case ECoreReceiver_EmmActivity:
        // A switch on a String throws on null; the isEmpty check above guarantees action is
        // non-null by this point.
        switch (action) {
          case "com.gardatia.emm.android.action_close_password_view":
            return ReceiverAction.ECoreReceiverSub_EmmActivity_ClosePasswordView;
          case "com.gardatia.emm.android.control.topmonitor.ActivityChangeMonitor":
            return ReceiverAction.ECoreReceiverSub_EmmActivity_ChangeMonitor;
        }
        break;
      case ECoreReceiver_EmmDialog:
        switch (action) {
          case "com.gardatia.emm.android.finish":
            return ReceiverAction.ecorereceiversub_EmmDialog_MdmhideappFinish;
        }
        break;
      case ECoreReceiver_EmmApp:
        switch (action) {
          case "com.gardatia.emm.android.act_d":
            return ReceiverAction.ECoreReceiverSub_EmmApp_ActionDone;
          case "com.gardatia.emm.android.action_silent_install":
            return ReceiverAction.ECoreReceiverSub_EmmApp_SilentInstall;
          case "com.gardatia.emm.android.action_silent_uninstall":
            return ReceiverAction.ECoreReceiverSub_EmmApp_SilentUninstall;
        }
        break;
      case ECoreReceiver_EmmNormal:
        switch (action) {
          case "com.gardatia.emm.android.action_uninstall":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_Uninstall;
          case "com.gardatia.emm.android.action_app_uninstall_finished":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_AppsRemoved;//卸载完成
          case "com.gardatia.emm.android.open_power":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_OpenSetting;
          case "com.gardatia.emm.android.action_huawei_launcher":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_HuaweiLauncher;
          case "com.gardatia.emm.android.clear_default_settings":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_ClearDefaultSettings;
          case "com.gardatia.emm.android.action_pop_launcher":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_PopLauncher;
          case "com.gardatia.emm.android.action_home_settings_normal":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_HomeSettingsNormal;
          case "com.gardatia.emm.android.action_huawei_launcher_changxiang":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_HuaweiLauncherChangxiang;
          case "com.gardatia.emm.android.auxiliary_function_settings":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_AuxiliaryFunctionSettings;
          case "com.gardatia.emm.android.auxiliary_no_settings":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_AuxiliaryNoSettings;
          case "com.gardatia.emm.android.action_config_retrieved":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_ConfigRetrieved;
          case "com.gardatia.emm.android.click_home":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_ClickHome;
          case "com.gardatia.emm.android.show_sdk_update_toast":
            return ReceiverAction.ECoreReceiverSub_EmmNormal_ShowUpdateToast;
        }
        break;
      case ECoreReceiver_EmmMdm:
        if ("com.gardatia.emm.android.electronic_fence_push".equals(action)) {
          return ReceiverAction.ECoreReceiverSub_EmmMdm_ElectronicFencePush;
        }
        break;
      case ECoreReceiver_EmmMcm:
        switch (action) {
          case "com.gardatia.emm.android.policies_update":
            return ReceiverAction.ECoreReceiverSub_EmmMcm_PoliciesUpdate;
          case "com.gardatia.emm.android.term_of_validity":
            return ReceiverAction.ECoreReceiverSub_EmmMcm_TermOfValidity;
        }
        break;
      case ECoreReceiver_EmmSocketio:
        switch (action) {
          case "uu.local.broadcast.SOCKETIO_CONNECTED":
            return ReceiverAction.ECoreReceiverSub_EmmSocketio_Connected;
          case "uu.local.broadcast.SOCKETIO_DISCONNECTED":
            return ReceiverAction.ECoreReceiverSub_EmmSocketio_Diconnected;
        }
        break;
      case ECoreReceiver_LocalBroadcast:
        if ("uu.local.broadcast.POLICY_UPDATED".equals(action)) {
          return ReceiverAction.ECoreReceiverSub_EmmLocal_PolicyUpdated;
        }
        break;
      // Both switches cover the same categories, so a category that got past buildIntentFilter
      // never lands here. A new category must be added to both methods.
      default:
        throw new IllegalArgumentException("Unknown type: " + category);
    }
    return null;
  }

  /**
   * Besides building the filter, this sets useLocalBroadcast on the receiver for the Violation,
   * LocalBroadcast and Socketio categories. registerSelf reads that flag, so this must run before
   * registration, which updateRegistration does.
   */
  private static IntentFilter buildIntentFilter(ReceiverCategory category, ListenerReceiver receiver) {
    IntentFilter filter = new IntentFilter();
    switch (category) {
      case ECoreReceiver_Connectivity:
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.gardatia.emm.android.android.net.conn.CONNECTIVITY_CHANGE");
        break;
      case ECoreReceiver_Shutdown:
        filter.addAction(Intent.ACTION_SHUTDOWN);
        break;
      case ECoreReceiver_Media:
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Integer.MAX_VALUE is the highest priority value; priority only affects ordering when a
        // broadcast is sent as an ordered broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        // Once a data scheme is set, the filter matches only intents whose data carries that
        // scheme. Media intents carry file: URIs, and an intent with no data will not match.
        filter.addDataScheme("file");
        break;
      case ECoreReceiver_CloseSystemDialogs:
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        break;
      case ECoreReceiver_Screen:
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        break;
      case ECoreReceiver_Package:
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction("com.gardatia.emm.android.android.intent.action.PACKAGE_ADDED");
        filter.addAction("com.gardatia.emm.android.android.intent.action.PACKAGE_REMOVED");
        filter.setPriority(Integer.MAX_VALUE);
        // Package broadcasts carry a package: URI, so the two forwarded package actions must also
        // carry package: data to match this filter.
        filter.addDataScheme("package");
        break;
      case ECoreReceiver_ExternalApplications:
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        break;
      case ECoreReceiver_Battery:
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        break;
      case ECoreReceiver_BluetoothState:
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        break;
      case ECoreReceiver_MediaScanner:
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // The scheme applies to all three actions here, so MEDIA_SCANNER_FINISHED is also matched
        // only when it carries file: data.
        filter.addDataScheme("file");
        break;
      case ECoreReceiver_AirplaneMode:
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        break;
      case ECoreReceiver_UserPresent:
        filter.addAction(Intent.ACTION_USER_PRESENT);
        break;
      case ECoreReceiver_PhoneState:
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        break;
      case ECoreReceiver_Call:
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.setPriority(Integer.MAX_VALUE);
        break;
      case ECoreReceiver_Audio:
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        break;
      case ECoreReceiver_WifiState:
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        break;
      case ECoreReceiver_SimState:
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        break;
      case ECoreReceiver_InputMethod:
        filter.addAction("android.intent.action.INPUT_METHOD_CHANGED");
        break;
      case ECoreReceiver_Power:
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        break;
      case ECoreReceiver_TimeChanged:
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        break;
      case ECoreReceiver_DateChanged:
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        break;
      case ECoreReceiver_TimeZoneChanged:
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        break;
      case ECoreReceiver_EmmDownload_Completed:
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_SUCCEED");
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_FAILURE");
        break;
      case ECoreReceiver_EmmDownload_Status_Changed:
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_CHANGE");
        break;
      case ECoreReceiver_EmmViolation:
        // Switches this receiver to LocalBroadcastManager, which is where sendBroadcast delivers
        // actions with the "uu.local.broadcast." prefix.
        receiver.useLocalBroadcast(true);
        filter.addAction("uu.local.broadcast.VIOLATION_SINGLE_CHECK");
        break;
      case ECoreReceiver_EmmActivity:
        filter.addAction("com.gardatia.emm.android.action_close_password_view");
        filter.addAction("com.gardatia.emm.android.control.topmonitor.ActivityChangeMonitor");
        break;
      case ECoreReceiver_EmmDialog:
        filter.addAction("com.gardatia.emm.android.finish");
        filter.setPriority(Integer.MAX_VALUE);
        break;
      case ECoreReceiver_EmmApp:
        filter.addAction("com.gardatia.emm.android.action_silent_install");
        filter.addAction("com.gardatia.emm.android.action_silent_uninstall");
        filter.addAction("com.gardatia.emm.android.act_d");
        break;
      case ECoreReceiver_EmmNormal:
        filter.addAction("com.gardatia.emm.android.action_uninstall");
        filter.addAction("com.gardatia.emm.android.action_app_uninstall_finished");//卸载完成
        filter.addAction("com.gardatia.emm.android.open_power");
        filter.addAction("com.gardatia.emm.android.action_huawei_launcher");
        filter.addAction("com.gardatia.emm.android.clear_default_settings");
        filter.addAction("com.gardatia.emm.android.action_pop_launcher");
        filter.addAction("com.gardatia.emm.android.action_home_settings_normal");
        filter.addAction("com.gardatia.emm.android.action_huawei_launcher_changxiang");
        filter.addAction("com.gardatia.emm.android.auxiliary_function_settings");
        filter.addAction("com.gardatia.emm.android.auxiliary_no_settings");
        filter.addAction("com.gardatia.emm.android.action_config_retrieved");
        filter.addAction("com.gardatia.emm.android.click_home");
        filter.addAction("com.gardatia.emm.android.show_sdk_update_toast");
        filter.setPriority(Integer.MAX_VALUE);
        break;
      case ECoreReceiver_LocalBroadcast:
        receiver.useLocalBroadcast(true);
        filter.addAction("uu.local.broadcast.POLICY_UPDATED");
        filter.setPriority(Integer.MAX_VALUE);
        break;
      case ECoreReceiver_EmmMdm:
        filter.addAction("com.gardatia.emm.android.electronic_fence_push");
        break;
      case ECoreReceiver_EmmMcm:
        filter.addAction("com.gardatia.emm.android.policies_update");
        filter.addAction("com.gardatia.emm.android.term_of_validity");
        break;
      case ECoreReceiver_EmmSocketio:
        receiver.useLocalBroadcast(true);
        filter.addAction("uu.local.broadcast.SOCKETIO_CONNECTED");
        filter.addAction("uu.local.broadcast.SOCKETIO_DISCONNECTED");
        break;
      default:
        throw new IllegalArgumentException("Unknown type: " + category);
    }
    return filter;
  }

  /**
   * Gets the raw intent together with the category it was registered under and the resolved
   * action, so one callback can serve several categories.
   */
  public interface ReceiverCallback {

    /**
     * Called from the receiver's onReceive, on whatever thread the broadcast is dispatched to; for
     * context registrations without a handler that is the main thread.
     */
    void onReceive(Context context, Intent intent, ReceiverCategory category, ReceiverAction action);
  }

  /**
   * One instance per category, acting as both the platform receiver and the owner of that
   * category's callbacks. The registered flag mirrors whether a registration call last succeeded.
   */
  private static final class ListenerReceiver extends BroadcastReceiver {

    private final ReceiverCategory type;
    /**
     * Mutated only through register and unregister, which hold LOCK; onReceive reads a copy taken
     * under the same lock.
     */
    private final List<ReceiverCallback> listeners;
    /**
     * Fixed by buildIntentFilter before the first registration, and read again on unregistration
     * so that the same manager is used for both calls.
     */
    private boolean useLocalBroadcast;
    private boolean registered;

    public ListenerReceiver(ReceiverCategory type) {
      this.useLocalBroadcast = false;
      this.registered = false;
      this.listeners = new ArrayList<>();
      this.type = type;
    }

    /**
     * Duplicates are detected with equals, so the same callback object is held only once per
     * category.
     */
    public void addListener(ReceiverCallback callback) {
      if (!hasListener(callback)) {
        listeners.add(callback);
        updateRegistration(true);
      }
    }

    public boolean hasListener(ReceiverCallback callback) {
      return listeners.contains(callback);
    }

    public void useLocalBroadcast(boolean localBroadcast) {
      useLocalBroadcast = localBroadcast;
    }

    /**
     * Removing a callback that is not present still calls updateRegistration. This is harmless,
     * because unregistering happens only once the list is empty.
     */
    public void removeListener(ReceiverCallback callback) {
      listeners.remove(callback);
      updateRegistration(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The sticky broadcast replayed at registration time is skipped. For example, the current
      // ACTION_BATTERY_CHANGED state delivered on register is ignored, and only later changes
      // reach callbacks.
      if (isInitialStickyBroadcast()) {
        return;
      }
      ReceiverAction action = resolveEvent(type, intent);
      // Logging happens before the null check, so unmatched actions are also logged, with "null"
      // as the action.
      ZLog.log("ReceiverManager", "onReceive:" + action + intent);
      if (action == null) {
        return;
      }
      // Iterating a copy lets callbacks register or unregister during dispatch without a
      // ConcurrentModificationException. A callback removed by an earlier one in this loop is
      // still called this time.
      List<ReceiverCallback> callbacks = snapshotListeners(listeners);
      for (ReceiverCallback callback : callbacks) {
        if (callback != null) {
          callback.onReceive(context, intent, type, action);
        }
      }
      // Only the copy is cleared; the listener list is left as it was.
      callbacks.clear();
    }

    private List<ReceiverCallback> snapshotListeners(List<ReceiverCallback> listeners) {
      synchronized (LOCK) {
        return new ArrayList<>(listeners);
      }
    }

    private int listenerCount() {
      return listeners.size();
    }

    /**
     * Acts only on transitions. With two adds, the first (size 1, not registered) builds the
     * filter and registers, and the second does nothing. With two removes, the first leaves size 1
     * and the second reaches 0 and unregisters. If registration failed, the flag stays false and
     * the next new callback retries.
     */
    private void updateRegistration(boolean add) {
      int size = listenerCount();
      if (add) {
        if (!registered) {
          if (size > 0) {
            IntentFilter intentFilter = buildIntentFilter(type, this);
            if (intentFilter != null) {
              registerSelf(intentFilter);
            }
          }
        }
      } else {
        if (registered) {
          if (size <= 0) {
            unregisterSelf();
          }
        }
      }
    }

    /**
     * Any failure is swallowed and registered stays false, so no callback fires until a later
     * addListener registers successfully.
     */
    private void registerSelf(IntentFilter intentFilter) {
      try {
        if (useLocalBroadcast) {
          LocalBroadcastManager.getInstance(AppEnvUtils.getAppContext()).registerReceiver(this, intentFilter);
        } else {
          AppEnvUtils.getAppContext().registerReceiver(this, intentFilter);
        }
        registered = true;
      } catch (Throwable t) {
        // Ignore this exception
      }
    }

    /**
     * On failure registered stays true, and a later unregister attempt happens only after another
     * callback is added and removed.
     */
    private void unregisterSelf() {
      try {
        if (useLocalBroadcast) {
          LocalBroadcastManager.getInstance(AppEnvUtils.getAppContext()).unregisterReceiver(this);
        } else {
          AppEnvUtils.getAppContext().unregisterReceiver(this);
        }
        registered = false;
      } catch (Throwable t) {
        // Ignore this exception
      }
    }
  }
}
