/*
 * Debug overlay that lists each AppEvent published by TopAppObservable as a row of package, class
 * and receive time, floating over other apps. show attaches the panel on the UI thread through
 * Scheduler.runOnUi and registers the observer. Each event becomes a RecordItem that is appended
 * on the UI thread, and records are dropped while no panel is attached. Dragging the slide area
 * moves the window; the close view detaches it, unregisters the observer and clears the records.
 * The adapter is given the same records list by reference, so both always see one list.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.usage.AppEvent;
import com.velnetec.edu.mate.usage.TopAppObservable;
import com.velnetec.platform.common.scheduler.Scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class FloatWindow {

    private PanelView panel;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Entries are only added, by addRecord, and only emptied when the close view is clicked.
     */
    private final List<RecordItem> records;
    /**
     * Set by attach only after addView succeeds; cleared by detach even when removeView throws.
     */
    private volatile boolean attached;
    Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Other argument types are ignored. The timestamp is the moment the event is received,
            // formatted down to milliseconds with a new formatter per event.
            if (arg instanceof AppEvent) {
                AppEvent event = (AppEvent) arg;
                RecordItem item = new RecordItem(event.packageName, event.className,
                        formatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()), System.currentTimeMillis()));
                addRecord(item);
            }
        }
    };

    public FloatWindow(int windowType) {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = windowType;
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity turns x and y into absolute screen offsets, which onPanelTouch rewrites
        // while dragging.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        windowManager = (WindowManager) AppEnvUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        records = new ArrayList<>();
    }

    public void show() {
        Scheduler.getInstance().runOnUi(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        });
    }

    private void addRecord(final RecordItem record) {
        Scheduler.getInstance().runOnUi(new Runnable() {
            @Override
            public void run() {
                // Events that arrive before attach or after close are discarded here on the UI
                // thread.
                if (!attached)
                    return;
                records.add(record);
                // The whole list is passed each time; setData re-assigns it to the adapter and
                // scrolls to the newest row.
                panel.setData(records);
            }
        });
    }

    private void attach() {
        // Repeated show calls attach at most one panel.
        if (attached)
            return;
        try {
            createPanel();
            windowManager.addView(panel, layoutParams);
            // The flag and the observer are set only after addView succeeds; a failure is printed
            // and leaves attached false.
            attached = true;
            registerObserver();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void detach() {
        if (!attached)
            return;
        // The finally block resets state and unregisters the observer even when removeView fails,
        // so a later show can attach again.
        try {
            windowManager.removeView(panel);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            attached = false;
            panel = null;
            unregisterObserver();
        }
    }

    private void createPanel() {
        panel = new PanelView(AppEnvUtils.getAppContext());
        panel.slideArea.setOnTouchListener(this::onPanelTouch);
        panel.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
                // Clearing after detach means a reopened panel starts with an empty log.
                records.clear();
            }
        });
    }

    private boolean onPanelTouch(View v, MotionEvent event) {
        if (panel == null || layoutParams == null || windowManager == null)
            return false;
        // Centres the panel on the finger: with a measured width of 1080 and rawX 700, x becomes
        // 700 - 540 = 160. The extra 25 moves it up by that many pixels.
        layoutParams.x = (int) event.getRawX() - panel.getMeasuredWidth() / 2;
        layoutParams.y = (int) event.getRawY() - panel.getMeasuredHeight() / 2 - 25;
        windowManager.updateViewLayout(panel, layoutParams);
        // Returning true consumes the gesture, so the following move events keep reaching this
        // listener.
        return true;
    }

    /**
     * Formats epoch milliseconds with the formatter the caller passes in.
     */
    public static String formatTime(SimpleDateFormat sfd, long time) {
        return sfd.format(new Date(time));
    }


    private void registerObserver() {
        TopAppObservable.getInstance().addObserver(observer);
    }

    private void unregisterObserver() {
        TopAppObservable.getInstance().deleteObserver(observer);
    }

    public class RecordItem {
        public String packageName;
        public String className;
        public String time;

        public RecordItem(String packageName, String className, String time) {
            this.packageName = packageName;
            this.className = className;
            this.time = time;
        }
    }

    public class PanelView extends LinearLayout {

        public TextView slideArea;
        public TextView closeView;
        private ListView listView;
        private LogAdapter adapter;
        private Context context;

        public PanelView(Context context) {
            super(context);
            this.context = context;
            init();
        }

        public void init() {

            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(context, 100));
            // The row holds the 50 dp close view, then the list, then the 60 dp slide area, each
            // 100 dp tall.
            this.setOrientation(HORIZONTAL);
            this.setLayoutParams(rootParams);

            //创建ListView
            listView = new ListView(context);
            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    DensityUtils.dpToPx(context, 100));
            // Weight 1 gives the list all the width left over by the two fixed-width views.
            listViewParams.weight = 1;
            listView.setLayoutParams(listViewParams);
            listView.setBackgroundColor(context.getResources().getColor(R.color.color2));
            listView.setDividerHeight(1);

            slideArea = new TextView(context);
            LinearLayout.LayoutParams slideAreaParams = new LinearLayout.LayoutParams(
                    DensityUtils.dpToPx(context, 60),
                    DensityUtils.dpToPx(context, 100));
            slideArea.setText("滑动区域");
            slideArea.setGravity(Gravity.CENTER);
            slideArea.setTextColor(context.getResources().getColor(R.color.color2));
            slideArea.setBackgroundColor(context.getResources().getColor(R.color.common_color_c20));
            slideArea.setLayoutParams(slideAreaParams);

            closeView = new TextView(context);
            LinearLayout.LayoutParams closeViewParams = new LinearLayout.LayoutParams(
                    DensityUtils.dpToPx(context, 50),
                    DensityUtils.dpToPx(context, 100));
            // The close view is labelled with the app name.
            closeView.setText(R.string.app_name);
            closeView.setGravity(Gravity.CENTER);
            closeView.setTextColor(context.getResources().getColor(R.color.color2));
            closeView.setBackgroundColor(context.getResources().getColor(R.color.common_color_c16));
            closeView.setLayoutParams(closeViewParams);

            this.addView(closeView);
            this.addView(listView);
            this.addView(slideArea);
        }

        public void setData(List<RecordItem> records) {
            if (adapter == null) {
                adapter = new LogAdapter(context);
                this.listView.setAdapter(adapter);
            }
            adapter.setRecords(records);
            // Scrolls to the last row; the list is never empty here because addRecord adds an item
            // before calling setData.
            this.listView.setSelection(records.size() - 1);
        }
    }

    public class LogAdapter extends BaseAdapter {

        private List<RecordItem> records;
        private Context context;

        public LogAdapter(Context context) {
            this.context = context;
        }

        public void setRecords(List<RecordItem> records) {
            this.records = records;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero until setRecords runs, so the list shows nothing before the first record.
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // View-holder reuse: a recycled row carries its holder in the tag, so findViewById
            // runs only when a row is first inflated.
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.item_debug_top_comp, null);
                holder.timeView = view.findViewById(R.id.text_time);
                holder.packageView = view.findViewById(R.id.text_pkg);
                holder.classView = view.findViewById(R.id.text_class);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RecordItem item = records.get(i);
            holder.timeView.setText("时间:" + item.time);
            holder.packageView.setText("包名:" + item.packageName);
            holder.classView.setText("类名:" + item.className);
            return view;
        }

        class ViewHolder {
            private TextView timeView;
            private TextView packageView;
            private TextView classView;
        }
    }

}
