/*
 * Scans every installed app each time show is called, keeps those whose metadata yields an
 * original package name, and narrows them to one original when a filter is set. The kept apps are
 * sorted by label and offered as a list. A tap passes the chosen package name to the subclass's
 * onCloneSelected, and the dialog itself keeps no selection state.
 */
package app.core.main.dialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.main.ApkPaths;
import helper.DialogUtils;

/**
 * Lists the installed clones to pick one. With an original package name, only clones of that app
 * are listed and a "show all clones" button calls {@link #onShowAllClones()}; with null, every
 * clone is listed. System apps are left out unless {@code showSystemApps} is set.
 */
public abstract class CloneChooserDialog {

    private final Context mContext;
    private final boolean mShowSystemApps;
    private final String mOriginalPackageNameFilter;

    public CloneChooserDialog(Context context, boolean showSystemApps, @Nullable String originalPackageNameFilter) {
        mContext = context;
        mShowSystemApps = showSystemApps;
        mOriginalPackageNameFilter = originalPackageNameFilter;
    }

    public abstract void onCloneSelected(String packageName);

    /** Called by the "show all clones" button; does nothing unless overridden. */
    public void onShowAllClones() {}

    public AlertDialog show() {
        final List<Clone> clones = findClones();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.clone_chooser_title)
                .setNegativeButton(android.R.string.cancel, null);
        // With no matching clones only a message is shown. The show-all button below is still
        // added when filtering, so the user can widen the search from an empty result.
        if (clones.isEmpty()) {
            builder.setMessage(R.string.clone_chooser_no_clones);
        } else {
            CharSequence[] items = new CharSequence[clones.size()];
            for (int i = 0; i < items.length; i++) {
                // Each row shows two lines, the label and then the package name. The rows are
                // built in list order, so the index passed to the click listener maps straight
                // back into clones.
                items[i] = clones.get(i).label + "\n" + clones.get(i).packageName;
            }
            builder.setItems(items, (dialog, which) -> onCloneSelected(clones.get(which).packageName));
        }
        if (mOriginalPackageNameFilter != null) {
            builder.setNeutralButton(R.string.clone_chooser_show_all, (dialog, which) -> onShowAllClones());
        }
        AlertDialog dialog = builder.show();
        DialogUtils.style(dialog);
        return dialog;
    }

    private List<Clone> findClones() {
        PackageManager packageManager = mContext.getPackageManager();
        List<Clone> clones = new ArrayList<>();
        // GET_META_DATA is needed for info.metaData to be filled in. Without it every app would
        // have null metadata and be skipped below.
        for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (!mShowSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // An app with no metadata, or one for which ApkPaths gives null, is not treated as a
            // clone.
            String originalPackageName = info.metaData != null
                    ? ApkPaths.getOriginalPackageName(info.metaData, info.packageName)
                    : null;
            if (originalPackageName == null) {
                continue;
            }
            // The comparison is exact. For example, a filter of "com.example" keeps only clones
            // whose original is exactly "com.example".
            if (mOriginalPackageNameFilter != null && !mOriginalPackageNameFilter.equals(originalPackageName)) {
                continue;
            }
            clones.add(new Clone(String.valueOf(info.loadLabel(packageManager)), info.packageName));
        }
        // The sort ignores case, so "alpha" comes before "Beta". Collections.sort is stable, so
        // equal labels keep the order in which they were scanned.
        Collections.sort(clones, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return clones;
    }

    /**
     * Holds what one row needs: the label shown to the user and the package name reported on
     * selection.
     */
    private static final class Clone {
        final String label;
        final String packageName;

        Clone(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }
    }
}
