package clone.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

import app.base.core.util.Logger;
import app.core.main.ApkPaths;

import com.ralralor.appclones.CloneSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the runtime the cloning engine injects into a clone's process: the state that the
 * clone's tools service works on. One instance stands for one running clone; {@link #forceStop()}
 * ends it like a process kill, and the next {@link #get} starts a fresh one.
 * <ul>
 * <li>Settings: read at start from the settings the engine embedded in the clone's installed APK
 * ({@code hostsBlocker}, {@code blockByDefault}, {@code fileAccessMonitor}); unreadable settings
 * leave both features off.</li>
 * <li>Preferences: the XML files in the clone's data folder, {@code <dataDir>/shared_prefs}
 * ({@link #getDataDir()}: the clone's ApplicationInfo.dataDir, or for a package installed without
 * one, as on a test's package manager, {@code app_clone_data/<package>} in this app's data).</li>
 * <li>Hosts: every host the clone's network layer reports ({@link #onHostContacted}) with its
 * state, kept in {@code <dataDir>/files/appclones_hosts.txt}.</li>
 * <li>File-access log: what the clone's file hooks report ({@link #onFileAccess}), in memory.</li>
 * <li>Windows: the root views of the clone's screens ({@link #attachWindow}).</li>
 * </ul>
 */
public final class CloneRuntime {
    public static final String TAG = CloneRuntime.class.getSimpleName();

    /** The oldest log entries are dropped beyond this many. */
    public static final int MAX_LOG_ENTRIES = 5000;
    public static final long MAIN_THREAD_TIMEOUT_SECONDS = 10;

    private static final Map<String, CloneRuntime> RUNNING = new HashMap<>();

    public final String packageName;
    private final Context context;
    private final File dataDir;
    @Nullable
    private final CloneSettings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Host to true (allowed), false (blocked) or null (ignored); loaded on first use. */
    private TreeMap<String, Boolean> hosts;
    private final TreeMap<Long, String> fileLog = new TreeMap<>();
    private final List<View> windows = new ArrayList<>();

    private CloneRuntime(Context context, String packageName, ApplicationInfo applicationInfo) {
        this.context = context;
        this.packageName = packageName;
        this.dataDir = applicationInfo.dataDir != null
                ? new File(applicationInfo.dataDir)
                : new File(context.getDir("clone_data", Context.MODE_PRIVATE), packageName);
        this.settings = readSettings(context, applicationInfo);
    }

    /**
     * The running runtime of the installed clone, started when there is none (or when the one
     * there belongs to an earlier application instance).
     *
     * @throws IllegalStateException when the package is not installed
     */
    public static synchronized CloneRuntime get(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        CloneRuntime runtime = RUNNING.get(packageName);
        if (runtime == null || runtime.context != appContext) {
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Clone not installed: " + packageName, e);
            }
            runtime = new CloneRuntime(appContext, packageName, applicationInfo);
            RUNNING.put(packageName, runtime);
        }
        return runtime;
    }

    @Nullable
    private static CloneSettings readSettings(Context context, ApplicationInfo applicationInfo) {
        if (applicationInfo.sourceDir == null) {
            return null;
        }
        try {
            return ApkPaths.readCloneSettings(context, new File(applicationInfo.sourceDir));
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getSharedPrefsDir() {
        return new File(dataDir, "shared_prefs");
    }

    private File getHostsFile() {
        return new File(new File(dataDir, "files"), "appclones_hosts.txt");
    }

    // ---- hosts --------------------------------------------------------------------------------

    public boolean isHostsBlockerEnabled() {
        return settings != null && settings.hostsBlocker;
    }

    /** A copy of the host states, or null when the hosts blocker is off. */
    @Nullable
    public synchronized Map<String, Boolean> getHosts() {
        if (!isHostsBlockerEnabled()) {
            return null;
        }
        return new HashMap<>(loadHosts());
    }

    /**
     * Applies new states (null = ignored) to the given hosts and stores the list.
     *
     * @throws IllegalStateException when the hosts blocker is off
     */
    public synchronized void setHostStates(Map<String, Boolean> patch) {
        if (!isHostsBlockerEnabled()) {
            throw new IllegalStateException("Hosts blocker is off for " + packageName);
        }
        TreeMap<String, Boolean> map = loadHosts();
        map.putAll(patch);
        saveHosts(map);
    }

    /**
     * The clone's network layer reports a host it is about to contact. With the blocker on, a new
     * host is listed as ignored; the answer is whether the connection may go ahead: allowed hosts
     * yes, blocked ones no, ignored ones unless the clone blocks by default.
     */
    public synchronized boolean onHostContacted(String host) {
        if (!isHostsBlockerEnabled()) {
            return true;
        }
        TreeMap<String, Boolean> map = loadHosts();
        if (!map.containsKey(host)) {
            map.put(host, null);
            saveHosts(map);
        }
        Boolean state = map.get(host);
        if (state != null) {
            return state;
        }
        return !settings.blockByDefault;
    }

    private TreeMap<String, Boolean> loadHosts() {
        if (hosts != null) {
            return hosts;
        }
        hosts = new TreeMap<>();
        File file = getHostsFile();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // "<ALLOWED|BLOCKED|IGNORED> <host>"
                    int space = line.indexOf(' ');
                    if (space <= 0) {
                        continue;
                    }
                    String state = line.substring(0, space);
                    String host = line.substring(space + 1).trim();
                    if ("ALLOWED".equals(state)) {
                        hosts.put(host, true);
                    } else if ("BLOCKED".equals(state)) {
                        hosts.put(host, false);
                    } else {
                        hosts.put(host, null);
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
        return hosts;
    }

    private void saveHosts(TreeMap<String, Boolean> map) {
        File file = getHostsFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create " + parent);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                String state = entry.getValue() == null ? "IGNORED" : entry.getValue() ? "ALLOWED" : "BLOCKED";
                writer.println(state + " " + entry.getKey());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Cannot replace " + file);
        }
    }

    // ---- file-access log ----------------------------------------------------------------------

    public boolean isFileAccessMonitorEnabled() {
        return settings != null && settings.fileAccessMonitor;
    }

    /**
     * The clone's file hooks report one access, e.g. ("read", "/data/.../prefs.xml"). Logged as
     * "<millis> <operation> <path>" while the monitor is on; each entry gets its own millis key.
     */
    public synchronized void onFileAccess(String operation, String path) {
        if (!isFileAccessMonitorEnabled()) {
            return;
        }
        long millis = System.currentTimeMillis();
        if (!fileLog.isEmpty() && millis <= fileLog.lastKey()) {
            millis = fileLog.lastKey() + 1;
        }
        fileLog.put(millis, millis + " " + operation + " " + path);
        while (fileLog.size() > MAX_LOG_ENTRIES) {
            fileLog.pollFirstEntry();
        }
    }

    /** The entries logged after the given time, or null when the monitor is off. */
    @Nullable
    public synchronized Map<Long, String> getFileAccessEntriesSince(long sinceMillis) {
        if (!isFileAccessMonitorEnabled()) {
            return null;
        }
        return new HashMap<>(fileLog.tailMap(sinceMillis, false));
    }

    // ---- windows ------------------------------------------------------------------------------

    /** A screen of the clone is shown; its root view becomes inspectable. */
    public synchronized void attachWindow(View root) {
        if (!windows.contains(root)) {
            windows.add(root);
        }
    }

    public synchronized void detachWindow(View root) {
        windows.remove(root);
    }

    public synchronized List<View> getWindows() {
        return new ArrayList<>(windows);
    }

    /**
     * Runs the task on the main thread, where views may be touched: directly when already there,
     * else posted and waited for.
     */
    public <T> T runOnMainThread(Callable<T> task) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return task.call();
        }
        FutureTask<T> future = new FutureTask<>(task);
        mainHandler.post(future);
        return future.get(MAIN_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    // ---- process ------------------------------------------------------------------------------

    /**
     * Ends the clone like a process kill: its screens close, the in-memory state (log, windows,
     * cached hosts, settings) is gone, and the next {@link #get} starts the clone afresh.
     */
    public void forceStop() throws Exception {
        synchronized (CloneRuntime.class) {
            if (RUNNING.get(packageName) == this) {
                RUNNING.remove(packageName);
            }
        }
        final List<View> roots = getWindows();
        runOnMainThread(() -> {
            for (View root : roots) {
                Activity activity = findActivity(root.getContext());
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            return null;
        });
        synchronized (this) {
            windows.clear();
            fileLog.clear();
            hosts = null;
        }
        Logger.debug(TAG, "forceStop; " + packageName);
    }

    @Nullable
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
