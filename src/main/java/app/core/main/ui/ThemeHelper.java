package app.core.main.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.material.snackbar.Snackbar;
import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

import app.base.core.util.Logger;
import app.common.core.install.ApkInstaller;

import java.io.File;
import java.io.IOException;

/**
 * User-facing feedback shared by the screens: toasts, message dialogs, the transient message bar
 * with an optional action, text styling, theme and sharing.
 */
public final class ThemeHelper {
    private static final String TAG = ThemeHelper.class.getSimpleName();

    /** How long the message bar stays up without input: long and short variant. */
    private static final int MESSAGE_DURATION_LONG_MS = 6000;
    private static final int MESSAGE_DURATION_SHORT_MS = 3500;

    /**
     * Hide runnables are posted here, so they run on the main thread, the same thread as the views
     * they dismiss.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static Snackbar sMessageBar;
    /**
     * Uptime in milliseconds at which the current bar may hide. scheduleHide sets it and
     * postponeHide only moves it later.
     */
    private static long sHideAt;
    /**
     * One shared instance, so that removeCallbacks cancels every earlier post of it.
     */
    private static final Runnable sHideRunnable = ThemeHelper::hideMessageIfDue;

    private ThemeHelper() {
    }

    // ---- toasts

    /**
     * A toast; errors stay up longer. Safe from any thread; a missing activity shows nothing.
     */
    public static void showToast(final Activity activity, final int resId, final boolean isError) {
        if (activity == null) {
            return;
        }
        toast(activity, activity.getText(resId), isError);
    }

    public static void showErrorToast(Activity activity, int resId, Exception e) {
        // Logged even when there is no activity to show the toast in.
        Logger.error(TAG, e);
        if (activity == null) {
            return;
        }
        CharSequence text = activity.getText(resId);
        if (e != null && e.getMessage() != null) {
            // Example: "Save failed" and an exception message "disk full" give "Save failed: disk
            // full".
            text = text + ": " + e.getMessage();
        }
        toast(activity, text, true);
    }

    public static void showTextMessage(Activity activity, String message) {
        if (activity != null) {
            toast(activity, message, true);
        }
    }

    private static void toast(final Activity activity, final CharSequence text, final boolean longDuration) {
        // runOnUiThread runs at once on the UI thread and posts from any other thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, text,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    // ---- dialogs

    public static void showErrorDialog(Activity activity, int titleRes, int messageRes, Exception e) {
        Logger.error(TAG, e);
        CharSequence message = activity.getText(messageRes);
        if (e != null) {
            // Without an exception message the class name stands in, e.g. "IOException" after a
            // blank line.
            message = message + "\n\n" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showError(Activity activity, String message, Exception e) {
        Logger.error(TAG, e);
        String text = message;
        if (e != null) {
            text = message + "\n\n" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A message dialog with one button that runs onButton (if given) when pressed. It can only be
     * closed through the button.
     */
    public static void showMessage(Activity activity, String message, int buttonRes, final Runnable onButton) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonRes, (dialog, which) -> {
                    if (onButton != null) {
                        onButton.run();
                    }
                })
                .show();
    }

    // ---- message bar

    /**
     * Shows a transient message bar at the bottom of the activity, replacing the current one.
     * With actionRes and action, the bar has a button that runs the action. It hides by itself
     * after a few seconds without input (longer with longDuration); see {@link #postponeHide}.
     */
    public static void show(Activity activity, String message, @Nullable Integer actionRes,
                            @Nullable final Runnable action, boolean longDuration) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        // The old bar is dismissed only after sMessageBar is cleared, so its onDismissed callback
        // does not touch the new bar's state.
        hideMessage();
        // The bar never times out by itself; sHideRunnable hides it, which lets postponeHide
        // extend its time.
        final Snackbar bar = Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE);
        if (actionRes != null && action != null) {
            bar.setAction(actionRes, v -> action.run());
        }
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Only the current bar clears the state; a replaced bar dismissed later must not
                // cancel the new bar's timer.
                if (sMessageBar == snackbar) {
                    sMessageBar = null;
                    sHandler.removeCallbacks(sHideRunnable);
                }
            }
        });
        // Set before show, so a dismissal reported for this bar is recognised as the current one.
        sMessageBar = bar;
        bar.show();
        scheduleHide(longDuration ? MESSAGE_DURATION_LONG_MS : MESSAGE_DURATION_SHORT_MS);
    }

    public static void showActionMessage(FragmentActivity activity, int messageRes, int actionRes, Runnable action,
                                         boolean longDuration) {
        show(activity, activity.getString(messageRes), actionRes, action, longDuration);
    }

    /**
     * Keeps the current message bar up for at least millis from now.
     */
    public static void postponeHide(int millis) {
        if (sMessageBar == null) {
            return;
        }
        // Example: at uptime 10000 with the bar due at 13500, postponeHide(6000) moves the hide to
        // 16000, while postponeHide(2000) gives 12000, which is earlier and is ignored.
        long hideAt = SystemClock.uptimeMillis() + millis;
        if (hideAt > sHideAt) {
            sHideAt = hideAt;
            sHandler.removeCallbacks(sHideRunnable);
            sHandler.postAtTime(sHideRunnable, sHideAt);
        }
    }

    private static void scheduleHide(int millis) {
        sHideAt = SystemClock.uptimeMillis() + millis;
        sHandler.removeCallbacks(sHideRunnable);
        sHandler.postAtTime(sHideRunnable, sHideAt);
    }

    private static void hideMessageIfDue() {
        // If sHideAt moved later after this was posted, the runnable waits again instead of
        // hiding.
        if (SystemClock.uptimeMillis() >= sHideAt) {
            hideMessage();
        } else {
            sHandler.postAtTime(sHideRunnable, sHideAt);
        }
    }

    private static void hideMessage() {
        // Cancels the pending hide so it cannot dismiss a bar shown afterwards.
        sHandler.removeCallbacks(sHideRunnable);
        Snackbar bar = sMessageBar;
        sMessageBar = null;
        if (bar != null) {
            bar.dismiss();
        }
    }

    // ---- text styling

    /**
     * The title followed by a small bold "NEW" mark in the accent colour.
     */
    public static CharSequence addNewIndicator(Context context, CharSequence title) {
        // A null title gives only the spaces and the indicator.
        SpannableStringBuilder builder = new SpannableStringBuilder(title != null ? title : "");
        builder.append("  ");
        int start = builder.length();
        builder.append(context.getString(R.string.new_option_indicator));
        int end = builder.length();
        // The three spans cover only the appended indicator. EXCLUSIVE_EXCLUSIVE keeps text
        // appended later unstyled.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(accentColor(context)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The text in bold and in the accent colour.
     */
    public static CharSequence highlight(Context context, CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text != null ? text : "");
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(accentColor(context)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour resource comes back as resourceId and is loaded through
        // the context; otherwise data holds the raw colour. A theme without colorAccent falls back
        // to the app's colour.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)) {
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
            return value.data;
        }
        return ContextCompat.getColor(context, R.color.colorAccent);
    }

    // ---- theme

    /**
     * Applies the "theme" setting: "light", "dark", or anything else for the system's choice.
     */
    public static void applyTheme(String themeValue) {
        int mode;
        if ("light".equals(themeValue)) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if ("dark".equals(themeValue)) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        // Applies to the whole app; AppCompat recreates running activities when the mode changes.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    // ---- running later

    /**
     * Runs the task on the main thread once the activity is in the foreground: at once (posted)
     * when it is resumed already, otherwise when it next resumes. Nothing runs for a destroyed
     * activity.
     */
    public static void runWhenReady(final MainActivity activity, final Runnable task) {
        final Lifecycle lifecycle = activity.getLifecycle();
        // Always posted, even when the activity is resumed, so the task never runs inside the
        // caller's call. The state is read when the post runs.
        sHandler.post(() -> {
            Lifecycle.State state = lifecycle.getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                return;
            }
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                task.run();
                return;
            }
            lifecycle.addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull androidx.lifecycle.LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // The observer is removed before the task runs, so the task runs at most
                        // once. On destroy it is removed without running the task.
                        lifecycle.removeObserver(this);
                        task.run();
                    } else if (event == Lifecycle.Event.ON_DESTROY) {
                        lifecycle.removeObserver(this);
                    }
                }
            });
        });
    }

    // ---- sharing

    /**
     * A file of this name in cache/share to write shared content into; an older file of the same
     * name is removed.
     */
    public static File createFile(Context context, String fileName) throws IOException {
        File dir = new File(context.getCacheDir(), "share");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // getName() drops any directories, so "a/b.txt" becomes cache/share/b.txt and the file
        // cannot leave that folder.
        File file = new File(dir, new File(fileName).getName());
        // If the old file cannot be deleted, this throws rather than returning a file that still
        // holds old content.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace " + file);
        }
        return file;
    }

    /**
     * Offers the file to other apps (send chooser), readable through the app's FileProvider.
     */
    public static void shareFile(Activity activity, File file, String mimeType) {
        // The authority must match the app's declared FileProvider, and the file must lie in a
        // path that provider exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ApkInstaller.FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, activity.getText(R.string.share));
        // The grant is set on the chooser as well, so the app picked from it receives read access
        // to the URI.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
    }

    // ---- permissions

    /**
     * Runs the task at once when location access is granted; otherwise asks for it and runs the
     * task once the user grants it.
     */
    public static void runWithLocationPermission(Activity activity, Runnable task) {
        // Either fine or coarse location is enough.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            task.run();
            return;
        }
        // Asking needs a fragment host. From a plain Activity the task is dropped and only a
        // warning is logged.
        if (!(activity instanceof FragmentActivity)) {
            Logger.warn(TAG, "runWithLocationPermission; no permission and no way to ask for it");
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        LocationPermissionFragment fragment = new LocationPermissionFragment();
        fragment.task = task;
        // The state loss is allowed so this works after the state is saved. If the fragment is
        // lost, the task simply does not run.
        fragmentManager.beginTransaction().add(fragment, LocationPermissionFragment.class.getName()).commitAllowingStateLoss();
    }

    /**
     * A fragment without a view that asks for location access and runs its task when granted,
     * then removes itself. (The task is not kept across re-creation of the activity.)
     */
    public static class LocationPermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1;
        Runnable task;

        @Override
        public void onCreate(@Nullable android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // task is not saved, so a fragment restored after re-creation has none and removes
            // itself without asking.
            if (task == null) {
                remove();
                return;
            }
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = false;
            for (int result : grantResults) {
                // One grant among fine and coarse is enough, matching the check before asking.
                // Empty results, as from an interrupted request, count as not granted.
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            Runnable pending = task;
            // Cleared before the task runs, so a second result cannot run it again.
            task = null;
            remove();
            if (granted && pending != null) {
                pending.run();
            }
        }

        private void remove() {
            // The fragment manager is null once the fragment is detached, and then there is
            // nothing to remove.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
