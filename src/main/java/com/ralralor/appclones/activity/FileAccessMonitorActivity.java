/*
 * Shows a live, filterable list of file-access log entries for the package named by the
 * "package_name" extra. pollRunnable fetches entries newer than lastTimestamp from the service on
 * a background thread and moves lastTimestamp to the largest key received. On the UI thread it
 * then puts the new entries at the front of allEntries, reapplies the filters and schedules the
 * next round one second later. applyFilters builds filteredEntries from the include and exclude
 * text fields, and LogAdapter reads filteredEntries for display. onStop cancels pending polls and
 * disconnects the service connection; onRestart connects it again.
 */
package com.ralralor.appclones.activity;

import app.core.main.ui.ThemeHelper;
import app.base.core.util.Logger;
import app.base.core.monitor.FileAccessService;
import app.base.core.service.CloneServiceConnection;
import app.base.core.ui.FileAccessServiceConnector;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import com.ralralor.appclones.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helper.AppGlobals;
import helpers.EditTextHelper;
import helpers.ui.RecyclerViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FileAccessMonitorActivity extends RecyclerViewActivity {
    public static final String TAG = FileAccessMonitorActivity.class.getSimpleName();

    /**
     * Created in onCreate for this activity and packageName, connected in onCreate and onRestart,
     * and disconnected in onStop.
     */
    public CloneServiceConnection monitor;
    /**
     * The poll thread casts this to FileAccessService.Stub.Proxy. A null here makes that round
     * throw and only be logged, and no next round is scheduled.
     */
    public FileAccessService logSource;
    public boolean loaded;
    public String packageName;
    /**
     * Highest entry key seen so far, starting at 0; it is passed to getEntriesSince so each round
     * asks only from that point on.
     */
    public long lastTimestamp;
    public EditText includeFilter;
    public EditText excludeFilter;
    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * posted polls start there.
     */
    public final Handler handler = new Handler();
    /**
     * Newest first; it is changed only on the UI thread.
     */
    public final List<String> allEntries = new ArrayList<>();
    /**
     * When both filters are empty this is the same list object as allEntries, so clearing
     * allEntries also empties it.
     */
    public List<String> filteredEntries = new ArrayList<>();
    public LogAdapter adapter;
    /**
     * Toggled by the pause menu item and read by the poll thread without locking.
     */
    public boolean paused;
    /**
     * Makes applyFilters jump to position 0 only the first time it runs, leaving later scroll
     * positions alone.
     */
    public boolean scrolledToTop;

    /**
     * Static bridge used by the filter TextWatcher.
     */
    public static void refresh(FileAccessMonitorActivity activity) {
        activity.applyFilters();
    }

    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each round starts a new thread, so the service call stays off the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (paused) {
                            // While paused nothing is fetched and lastTimestamp stays put, so the
                            // next fetch after resuming asks from the same point; the check
                            // repeats every 500 ms.
                            handler.postDelayed(pollRunnable, 500);
                            return;
                        }
                        final Map<Long, String> map = ((FileAccessService.Stub.Proxy) logSource).getEntriesSince(lastTimestamp);
                        // A null map is shown as the feature being disabled in the clone; OK
                        // closes the activity, and no further poll is scheduled.
                        if (map == null) {
                            runOnUiThread(() -> {
                                try {
                                    ThemeHelper.showMessage(FileAccessMonitorActivity.this, getString(R.string.feature_disabled_in_clone, getString(R.string.file_access_monitor)), android.R.string.ok,
                                            FileAccessMonitorActivity.this::finish);
                                }
                                catch (Exception ex) {
                                    Logger.error(FileAccessMonitorActivity.TAG, ex);
                                }
                            });
                            return;
                        }
                        // TreeMap iterates keys in ascending order, so the last one assigned is
                        // the largest. Keys 30, 10 and 20 leave lastTimestamp at 30, and an empty
                        // map leaves it unchanged.
                        for (final Long key : new TreeMap<Long, String>(map).keySet()) {
                            lastTimestamp = key;
                        }
                        runOnUiThread(() -> {
                            try {
                                // Newest entries go to the front of the list, which only the UI
                                // thread touches.
                                for (final String entry : new TreeMap<Long, String>(map).values()) {
                                    // Ascending order combined with insertion at index 0 reverses
                                    // the batch: keys 10 and 20 yield [entry20, entry10, older
                                    // entries].
                                    allEntries.add(0, entry);
                                }
                                applyFilters();
                                // The next round is scheduled only after this block succeeds; an
                                // exception in applyFilters ends the loop until the connection is
                                // set up again.
                                handler.postDelayed(pollRunnable, 1000);
                            } catch (Exception ex) {
                                Logger.error(TAG, ex);
                            }
                        });
                    }
                    catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }
            }.start();
        }
    };

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("package_name");

        {
            final LinearLayoutManager layoutManager = getLayoutManager();
            // Reverse layout places adapter position 0, the newest entry, at the far end of the
            // list rather than the top, which is why scroll_to_newest targets position 0.
            layoutManager.setReverseLayout(true);
            layoutManager.setStackFromEnd(true);
            adapter = new LogAdapter();
            final RecyclerView recyclerView = getRecyclerView();
            recyclerView.setScrollbarFadingEnabled(false);
            recyclerView.setAdapter(adapter);
        }

        {
            // Inflated without a parent and handed to the base class as a header above the list.
            View filterLayout = LayoutInflater.from(this).inflate(R.layout.file_access_filter_header, null);
            addHeaderView(filterLayout);
            includeFilter = filterLayout.findViewById(R.id.include_filter);
            excludeFilter = filterLayout.findViewById(R.id.exclude_filter);
            // Any edit in either field reruns the full filter pass over allEntries.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    FileAccessMonitorActivity.refresh(FileAccessMonitorActivity.this);
                }
            };
            includeFilter.addTextChangedListener(textWatcher);
            excludeFilter.addTextChangedListener(textWatcher);
            EditTextHelper.setUp(includeFilter);
            EditTextHelper.setUp(excludeFilter);
        }

        {
            monitor = new FileAccessServiceConnector(this, this, packageName, 2);
            monitor.connect();
        }

        AppGlobals.init();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getToolbar().setTitle(R.string.file_access_monitor);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reconnects after onStop's disconnect.
        monitor.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing pending callbacks stops the poll loop, but a poll thread that is already
        // running can still post one more round. The next bind in onRestart starts it again.
        handler.removeCallbacksAndMessages(null);
        loaded = false;
        monitor.disconnect();
    }

    public boolean handleMenuItem(MenuItem item) {
        // Clear empties the list but keeps lastTimestamp, so cleared entries are not fetched
        // again. Pause flips the flag read by the poll thread and mirrors it in the item's check
        // mark.
        switch (item.getItemId()) {
            case R.id.clear:
                allEntries.clear();
                applyFilters();
                return true;
            case R.id.scroll_to_newest:
                getRecyclerView().scrollToPosition(0);
                return true;
            case R.id.scroll_to_oldest:
                getRecyclerView().scrollToPosition(filteredEntries.size() - 1);
                return true;
            case R.id.pause:
                paused = !paused;
                item.setChecked(paused);
                return true;
            default:
                return false;
        }
    }

    public final void applyFilters() {
        String includeText = includeFilter.getText().toString();
        String excludeText = excludeFilter.getText().toString();
        // Both fields empty means no copy is made; otherwise a copy is first narrowed by the
        // include terms and then by the exclude terms. With include "open read" and exclude
        // "cache", "5 open /d/cache" passes the first pass and is dropped by the second.
        if (TextUtils.isEmpty(includeText) && TextUtils.isEmpty(excludeText)) {
            filteredEntries = allEntries;
        } else {
            filteredEntries = new ArrayList<>(allEntries);
            filterEntries(includeText, true);
            filterEntries(excludeText, false);
        }
        // The scroll is done once, after the first data change.
        adapter.notifyDataSetChanged();
        if (!scrolledToTop) {
            getRecyclerView().scrollToPosition(0);
            scrolledToTop = true;
        }
    }

    public final void filterEntries(String filter, boolean include) {
        Set<String> set = new HashSet<>();
        // Splitting on runs of whitespace can produce an empty leading fragment, which is skipped;
        // repeated terms collapse in the set. An empty set leaves filteredEntries unchanged.
        for (String fragment : filter.split("\\s+")) {
            fragment = fragment.trim();
            if (!TextUtils.isEmpty(fragment)) {
                set.add(fragment);
            }
        }

        if (!set.isEmpty()) {
            Iterator<String> it = filteredEntries.iterator();
            while (it.hasNext()) {
                String next = it.next();
                boolean found = false;
                Iterator<String> it2 = set.iterator();
                while (true) {
                    if (it2.hasNext()) {
                        // Matching is a case-sensitive substring test, and one matching term is
                        // enough.
                        if (next.contains(it2.next())) {
                            found = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Include mode drops entries that match no term; exclude mode drops entries that
                // match any term.
                if (!found && include) {
                    it.remove();
                } else if (found && !include) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Reads the filteredEntries field on every call, so a list reassigned in applyFilters is
     * picked up after notifyDataSetChanged.
     */
    public class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {
        @SuppressLint("SimpleDateFormat")
        public final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

        @Override
        public int getItemCount() {
            return filteredEntries.size();
        }

        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            final String entry = filteredEntries.get(position);
            // Entries are "<timestamp millis> <message>".
            final int index = entry.indexOf(' ');
            // An entry with no space is skipped and the holder's views are left as they were. A
            // non-numeric prefix throws in parseLong and is logged before the message is set.
            // "1500 read /a" shows the local time 1500 ms after the epoch and the message "read
            // /a".
            if (index != -1) {
                try {
                    holder.timeView.setText(dateFormat.format(new Date(Long.parseLong(entry.substring(0, index)))));
                    holder.messageView.setText(entry.substring(index + 1));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_file_access, parent, false);
            return new LogViewHolder(view);
        }
    }

    /**
     * Caches the time and message views of one row.
     */
    public static class LogViewHolder extends RecyclerView.ViewHolder {
        public final TextView timeView;
        public final TextView messageView;

        public LogViewHolder(View rootView) {
            super(rootView);
            timeView = rootView.findViewById(R.id.time);
            messageView = rootView.findViewById(R.id.message);
        }
    }
}
