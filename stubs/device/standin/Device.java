/*
 * Device stand-in; not the project's code. It is the phone the app runs on: Robolectric boots the
 * app as Android does (the Application, then the manifest's launcher activity), and a person uses
 * it by typed commands on stdin (HELP below): what the screen shows, taps, typing, the back key,
 * time passing, and what happens outside the app (permissions, installed and foreground apps,
 * screen, calls, broadcasts). standin.Start runs it; its name keeps it out of the test run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnetec.edu.mate.util.TimeUtils") // so that its now() reads the clock below
public class Device {

    static final String HELP = String.join("\n",
            "show                  what the screen shows (also printed after each command)",
            "tap ID|TEXT           tap a view by its id name or its text",
            "type ID TEXT          type TEXT into the field ID",
            "back                  press the back key",
            "wait SECONDS          let time pass",
            "allow | deny          answer the app's permission request",
            "grant PERMISSION      grant a runtime permission in the settings (e.g. READ_CALL_LOG)",
            "overlay on|off        overlay access (draw over other apps)",
            "usage on|off          usage access",
            "install PKG [LABEL]   install an app",
            "launch [PKG]          bring an installed app to the foreground (no PKG: this app)",
            "home                  press the home key",
            "screen on|off         turn the screen on or off",
            "call NUMBER | hangup  place or end a phone call",
            "boot | quitbroadcast  send the boot broadcast / the quit broadcast",
            "help | quit");

    static final String DIALER = "com.android.dialer";
    static final String LAUNCHER = "com.android.launcher";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<String> news = new ArrayList<>();
    private Application app;
    private boolean appInFront;
    private boolean screenOn = true;
    private boolean frontBeforeScreenOff;
    private String elsewhere = "home screen";
    private String[] foreground;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsSeen;

    @BeforeClass
    public static void setClock() { // before the app boots: the device's clock shows today; wait moves it on
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        install(LAUNCHER, "Home", home);
        install(DIALER, "Phone", new IntentFilter(Intent.ACTION_DIAL), new IntentFilter(Intent.ACTION_CALL));
        command(new String[]{"usage", "off"}); // as on a new phone, like overlay access
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        System.out.println(HELP);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            String[] w = line.trim().split("\\s+", 3);
            try {
                command(w);
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            settle();
            show();
        }
    }

    private void command(String[] w) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        boolean on = !arg.equals("off");
        switch (w[0]) {
            case "":
            case "show":
                break;
            case "help":
                System.out.println(HELP);
                break;
            case "tap":
                tap(w.length > 2 ? arg + " " + w[2] : arg);
                break;
            case "type":
                type(arg, w.length > 2 ? w[2] : "");
                break;
            case "back":
                back();
                break;
            case "wait":
                pass((long) (Double.parseDouble(arg) * 1000));
                break;
            case "allow":
            case "deny":
                answer(w[0].equals("allow"));
                break;
            case "grant":
                shadowOf(app).grantPermissions(arg.contains(".") ? arg : "android.permission." + arg);
                break;
            case "overlay":
                ShadowSettings.setCanDrawOverlays(on);
                break;
            case "usage":
                ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE));
                appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                        on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
                break;
            case "install":
                install(arg, w.length > 2 ? w[2] : arg);
                // The broadcast comes from the app itself and carries only the package URI,
                // without the EXTRA_UID that Android's own PACKAGE_ADDED broadcast includes.
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + arg)));
                break;
            case "launch":
                if (arg.isEmpty() || arg.equals(app.getPackageName())) {
                    toFront();
                } else {
                    startActivity(app.getPackageManager().getLaunchIntentForPackage(arg));
                }
                break;
            case "home":
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                break;
            case "screen":
                screen(on);
                break;
            case "call":
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + arg)));
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(TelephonyManager.CALL_STATE_OFFHOOK, arg);
                break;
            case "hangup":
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(TelephonyManager.CALL_STATE_IDLE, null);
                break;
            case "boot":
                // BOOT_COMPLETED reaches the running app as it is, with no new process and no
                // reset of its state, unlike Android, which sends it once after the device has
                // started.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "quitbroadcast":
                app.sendBroadcast(new Intent(".control.QUIT_A_S_FILTER"));
                break;
            default:
                System.out.println("? unknown command; type help");
        }
    }

    // ---- activities, services and the foreground app ----

    private void startActivity(Intent intent) throws Exception {
        if (intent == null) {
            System.out.println("? no such app");
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The permission screen starts no activity here, so the app's activity stays resumed
            // while the request waits for allow or deny, unlike Android, where the system's
            // permission activity comes over it and pauses it.
            return; // the system's permission dialog: shown as the pending request, answered by allow | deny
        }
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            target = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        toBack();
        // An activity of another package, or an intent nothing resolves, is only recorded and
        // marked as in front: none of its code runs. An intent nothing resolves puts the launcher
        // in front, where Android would throw ActivityNotFoundException to the caller.
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            news.add("intent started: " + intent.toUri(0));
            elsewhere = intent.hasCategory(Intent.CATEGORY_HOME) ? "home screen"
                    : target != null ? target.getPackageName() : "a system page (" + intent.getAction() + ")";
            setForeground(target == null ? LAUNCHER : target.getPackageName(), target == null ? LAUNCHER + ".MainActivity" : target.getClassName());
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK is the only launch flag honoured. Other flags and launch modes
        // (such as NEW_TASK, CLEAR_TOP, SINGLE_TOP and singleTask) are ignored, so each start puts
        // a new instance on the stack, unlike Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.destroy();
            }
            stack.clear();
        }
        Class<? extends Activity> type = Class.forName(target.getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        appInFront = true;
        setForeground(target.getPackageName(), target.getClassName());
    }

    private void startService(Intent intent) throws Exception {
        ComponentName target = intent.getComponent();
        // A service of another package is dropped without any result or error, while Android
        // starts another app's exported service.
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            return;
        }
        ServiceController<?> c = services.get(target.getClassName());
        if (c == null) {
            c = Robolectric.buildService(Class.forName(target.getClassName()).asSubclass(android.app.Service.class), intent).create();
            services.put(target.getClassName(), c);
        }
        // The startId is the number of distinct services created so far, so repeated starts of one
        // service get the same id. Android gives each start request a new, higher startId, and the
        // flags here are always 0.
        c.withIntent(intent).startCommand(0, services.size());
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The app's top activity leaves the screen (another app or a system page comes over it). */
    private void toBack() {
        if (appInFront && top() != null) {
            // The activity is stopped without saveInstanceState, so onSaveInstanceState is not
            // called, unlike Android, which calls it when an activity is stopped.
            top().pause().stop();
        }
        appInFront = false;
    }

    /** The app comes back to the screen, as when its icon is tapped. */
    private void toFront() throws Exception {
        if (top() == null) {
            startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        } else if (!appInFront) {
            top().restart().resume();
            appInFront = true;
            setForeground(app.getPackageName(), top().get().getClass().getName());
        }
    }

    /** Writes the change of the foreground app where UsageStatsManager.queryEvents reads it. */
    private void setForeground(String pkg, String cls) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = TimeUtils.now();
        if (foreground != null) {
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(foreground[0])
                    .setClass(foreground[1]).setTimeStamp(now).setEventType(UsageEvents.Event.MOVE_TO_BACKGROUND).build());
        }
        foreground = pkg == null ? null : new String[]{pkg, cls};
        if (pkg != null) {
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                    .setClass(cls).setTimeStamp(now).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        }
    }

    private void install(String pkg, String label, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        for (IntentFilter filter : filters) { // the dialer's tel: actions, the launcher's home
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (!filter.hasCategory(Intent.CATEGORY_HOME)) {
                filter.addDataScheme("tel");
            }
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void screen(boolean on) throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        // The broadcast goes out on every screen command, even when the screen is already in that
        // state, while Android sends SCREEN_ON and SCREEN_OFF only on a change.
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        if (!on && screenOn) {
            frontBeforeScreenOff = appInFront;
            toBack();
        } else if (on && !screenOn && frontBeforeScreenOff) {
            toFront();
        }
        screenOn = on;
    }

    /** Runs what is due on the main thread, starts what the app asked for, until things are quiet. */
    private void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 5 && round < 100; round++) {
            main.idle();
            boolean busy = housekeeping();
            Thread.sleep(50);
            quiet = main.isIdle() && !busy ? quiet + 1 : 0;
        }
    }

    private boolean housekeeping() throws Exception {
        boolean busy = false;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
            startActivity(i);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
            startService(i);
        }
        boolean wasInFront = appInFront;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (c == top() && appInFront) {
                    c.pause().stop();
                    appInFront = false;
                }
                c.destroy();
                stack.remove(i);
                busy = true;
            }
        }
        if (wasInFront && !appInFront) {
            if (top() != null) {
                toFront();
            } else {
                setForeground(LAUNCHER, LAUNCHER + ".MainActivity");
                elsewhere = "home screen";
            }
        }
        return busy;
    }

    /**
     * Time passes on the device's clock. The first 10 s of a wait pass in real time too, for the
     * app's threads that wait on the real clock (network, delayed background work).
     */
    private void pass(long millis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long done = 0, step; done < millis; done += step) {
            // After the first 10 s, each simulated second costs only 2 ms of real time. Threads
            // that wait on the real clock therefore see much less time than the device clock,
            // unlike a real device. For example, "wait 60" is 100 steps of 100 ms (10 s real),
            // then 50 steps of 1000 ms with 0.1 s of real sleep in all.
            step = Math.min(done < 10000 ? 100 : 1000, millis - done);
            main.idleFor(step, TimeUnit.MILLISECONDS);
            Thread.sleep(done < 10000 ? step : 2);
            housekeeping();
        }
    }

    // ---- the screen ----

    /** Shown windows, bottom first: the app's top activity, its dialogs, and overlay windows. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View root : wm.getViews()) {
            boolean overlay = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
            boolean otherActivity = false;
            for (ActivityController<? extends Activity> c : stack) {
                otherActivity |= c != top() && c.get().getWindow().peekDecorView() == root;
            }
            if (root.getVisibility() == View.VISIBLE && (overlay || (appInFront && !otherActivity))) {
                shown.add(root);
            }
        }
        return shown;
    }

    private void show() {
        StringBuilder out = new StringBuilder();
        if (!appInFront) {
            out.append("[outside the app: ").append(elsewhere).append(screenOn ? "" : ", screen off").append("]\n");
        }
        for (View root : windows()) {
            Activity activity = top() == null ? null : top().get();
            if (activity != null && activity.getWindow().peekDecorView() == root) {
                out.append("[activity ").append(activity.getClass().getSimpleName()).append(pages(activity)).append("]\n");
            } else {
                out.append(overlayType(root) ? "[overlay window]\n" : "[dialog]\n");
            }
            describe(root, out, "");
        }
        ShadowActivity.PermissionsRequest request = pendingRequest();
        if (request != null) {
            out.append("[permission request: ").append(String.join(", ", request.requestedPermissions))
                    .append(" -- allow | deny]\n");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String line : news) {
            out.append(line).append('\n');
        }
        news.clear();
        System.out.print(out);
    }

    private static boolean overlayType(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
    }

    private static String pages(Activity activity) {
        StringBuilder names = new StringBuilder();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isAdded()) {
                    names.append(' ').append(f.getClass().getSimpleName());
                }
            }
        }
        return names.length() == 0 ? "" : ", pages:" + names;
    }

    private void describe(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v).isEmpty() ? "" : idName(v) + " ";
        String state = v.isEnabled() ? "" : " (disabled)";
        String line = null;
        if (v instanceof EditText) {
            TextView t = (TextView) v;
            line = "field  " + id + "\"" + t.getText() + "\"" + (t.getHint() == null ? "" : " hint \"" + t.getHint() + "\"") + state;
        } else if (v instanceof TextView && (v instanceof Button || v.isClickable())) {
            line = "button " + id + "\"" + ((TextView) v).getText() + "\"" + state;
        } else if (v instanceof TextView && (((TextView) v).length() > 0 || !id.isEmpty())) {
            line = "text   " + id + "\"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof ImageView) {
            line = "image  " + id + image(((ImageView) v).getDrawable()) + (v.isClickable() ? " (tappable)" : "");
        } else if (v instanceof ProgressBar) {
            line = "progress " + id + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
        } else if (v instanceof WebView) {
            line = "web    " + id + "\"" + shadowOf((WebView) v).getLastLoadedUrl() + "\"";
        } else if (v.isClickable() && !id.isEmpty()) {
            line = "button " + id + "(" + v.getClass().getSimpleName() + ")" + state;
        } else if (v instanceof ViewGroup && !id.isEmpty() && appId(v)) {
            line = "[" + idName(v) + "]"; // tap ID/CHILD reaches a view inside it
        }
        if (line != null) {
            out.append(indent).append("  ").append(line).append('\n');
            indent += line.startsWith("[") ? "  " : "";
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = firstShown(group); i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    /** Pages stack in the activity's content view: an opaque page hides the pages under it. */
    private static int firstShown(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i > 0 && group.getId() == android.R.id.content; i--) {
            View page = group.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE && page.getBackground() != null
                    && page.getBackground().getOpacity() == PixelFormat.OPAQUE) {
                return i;
            }
        }
        return 0;
    }

    private boolean appId(View v) {
        return app.getPackageName().equals(app.getResources().getResourcePackageName(v.getId()));
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) {
            return "";
        }
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    private String image(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int w = b.getWidth();
            int h = b.getHeight();
            int[] pixels = new int[w * h];
            b.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                return "QR \"" + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                        Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText() + "\"";
            } catch (Exception notQr) {
                // a picture
            }
        }
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        if (res > 0) {
            return "(" + app.getResources().getResourceEntryName(res) + ")";
        }
        return d == null ? "(none)" : "(" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + ")";
    }

    // ---- what the person does on the screen ----

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(v)) || (v instanceof TextView && key.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= firstShown(group); i--) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with this id or text, topmost window first; ID/KEY looks inside the view ID. */
    private View find(String path) {
        List<View> shown = windows();
        View found = null;
        for (int i = shown.size() - 1; i >= 0 && found == null; i--) {
            found = shown.get(i);
            for (String key : path.split("/")) {
                found = found == null ? null : find(found, key);
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shown has the id or text " + path);
        }
        return found;
    }

    private void tap(String key) {
        View v = find(key);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (!v.isEnabled()) {
            System.out.println("! " + key + " is disabled");
            return;
        }
        v.performClick();
    }

    private void type(String key, String text) {
        EditText field = field(find(key));
        if (field == null) {
            throw new IllegalArgumentException(key + " is no field");
        }
        field.setText(text);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void back() throws Exception {
        List<View> shown = windows();
        View topWindow = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        Activity activity = top() == null ? null : top().get();
        // Back pressed while another app is in front brings this app back (or launches it) in one
        // press, whatever app that is. On Android, back acts within the app in front and goes to
        // its previous screen.
        if (!appInFront && (topWindow == null || !overlayType(topWindow))) {
            toFront();
        } else if (topWindow != null && (activity == null || activity.getWindow().peekDecorView() != topWindow)) {
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (activity != null) {
            activity.onBackPressed();
        }
    }

    private ShadowActivity.PermissionsRequest pendingRequest() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top().get()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingRequest();
        if (request == null) {
            System.out.println("? no permission request");
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
