/*
 * Lists the APK files kept as originals and lets the user add more from a file, a directory, an
 * installed app, a browser screen or a typed URL, and save, share or delete them. Every add path
 * ends in addOriginalApk or addOriginalApks, which copy one URI at a time on an ApkCopyThread
 * behind a progress dialog and reload the list through updateData after the last copy. updateData
 * invalidates the static cache and starts an ApkListLoader bound to this fragment.
 * getApplicationInfoHolders turns a collection of APK files into list entries and caches them
 * until clearCache runs. Entries built here, and the item classes beside this file, get their
 * popups from getPopupMenu, so one entry gets the same actions as an action-mode selection.
 */
package com.ralralor.appclones.fragment;

import shared.base.app.dialog.MessageDialogs;
import app.core.main.ApkPaths;
import base.cloner.app.AppInfoHolder;
import app.common.core.fragment.AppListFragment;
import app.core.main.ui.ThemeHelper;
import shared.clones.core.util.ApkCopier;
import shared.clones.core.util.ApkCopyTask;
import shared.clones.core.util.ApkCopyThread;
import app.core.main.util.FileChooser;
import app.base.core.util.Logger;
import shared.clones.core.util.ApkCopyProgressDialog;
import shared.clones.core.util.ResultCallback;
import app.widget.popup.menu.ActionMenuBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.ApkWebBrowserActivity;
import com.ralralor.appclones.activity.MainActivity;
import com.github.clans.fab.FloatingActionMenu;

import helpers.ActionModeHelper;
import common.OrientationLock;
import helper.DialogUtils;
import helpers.widget.EditTextDialogBuilder;
import helpers.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class OriginalApksMasterFragment extends AppListFragment {
    public static final String TAG = OriginalApksMasterFragment.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell the pickers apart; the apkmirror, apkpure
     * and web browser modes all come back under code 3.
     */
    public static final int REQUEST_CODE_ADD_FROM_FILE = 1;
    public static final int REQUEST_CODE_ADD_FROM_DIRECTORY = 2;
    public static final int REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER = 3;

    /**
     * Static, so shared by every instance and guarded by the class lock: getApplicationInfoHolders
     * returns sCachedApplicationInfoHolders only while the collection it is given equals
     * sCachedApkFiles.
     */
    public static Collection<File> sCachedApkFiles;
    public static List<AppInfoHolder> sCachedApplicationInfoHolders;

    /**
     * Nulling only the key is enough, since no collection equals null and the next
     * getApplicationInfoHolders call rebuilds. Being static synchronized, it takes the same lock
     * as the block in that method.
     */
    public static synchronized void clearCache() {
        sCachedApkFiles = null;
    }

    public OriginalApksMasterFragment() {
        // Selection handling for the list's action mode: header rows can't be selected, and each
        // selection change redraws the list so the checked state shows.
        mActionModeHelper = new ActionModeHelper<AppInfoHolder>() {
            @Override
            public boolean isSelectable(Object item) {
                return !(item instanceof AppInfoHolder.HeaderItem);
            }

            @Override
            public void onSelectionChanged() {
                notifyDataSetChanged();
            }

            @Override
            public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
                inflater.inflate(R.menu.apks, menu);
                return true;
            }

            @Override
            public boolean onMenuItemClicked(MenuItem item) {
                // Save, share and delete act on the helper's selectedItems, and select all goes
                // through the helper; any other id returns false to report the click as unhandled.
                switch(item.getItemId()) {
                    case R.id.item_share:
                        onShare(selectedItems);
                        return true;

                    case R.id.item_save:
                        onSave(selectedItems);
                        return true;

                    case R.id.item_select_all:
                        selectAll();
                        return true;

                    case R.id.item_delete:
                        onDelete(selectedItems);
                        return true;
                }
                return false;
            }
        };
    }

    @Override
    public int getEmptyViewResId() {
        return R.layout.fragment_apk_list_loading_indicator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apks_master, container, false);

        // Each add button closes the floating menu with animation before starting its add path;
        // tapping outside also closes it.
        final FloatingActionMenu fab = rootView.findViewById(R.id.fam_add_apk);
        fab.setClosedOnTouchOutside(true);
        rootView.findViewById(R.id.add_from_file_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromFile();
        });
        rootView.findViewById(R.id.add_from_directory_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromDirectory();
        });
        rootView.findViewById(R.id.add_from_installed_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromInstalledApp();
        });
        rootView.findViewById(R.id.add_from_apkmirror_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromApkMirror(null);
        });
        rootView.findViewById(R.id.add_from_apkpure_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromApkPure(null);
        });
        rootView.findViewById(R.id.add_from_web_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromWeb(null);
        });
        rootView.findViewById(R.id.add_from_url_button).setOnClickListener(v -> {
            fab.close(true);
            onAddFromUrl();
        });

        // The superclass builds the list view, which is nested inside this layout's list_container
        // rather than returned directly.
        ViewGroup listContainer = rootView.findViewById(R.id.list_container);
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        listContainer.addView(listView);

        return rootView;
    }

    @Override
    public void updateData() {
        // Runs the superclass refresh first, then reloads this fragment's list with no follow-up
        // action.
        super.updateData();
        updateData(null);
    }

    /**
     * Reloads from scratch: ends any action mode, invalidates the cache so the next
     * getApplicationInfoHolders call rebuilds, remembers the scroll position and empties the
     * adapter before starting a loader. When mAdapter is null nothing loads and runAfter is never
     * run, so a waiting addOriginalApks callback gets no result.
     */
    public void updateData(final Runnable runAfter) {
        if (mActionModeHelper != null) {
            mActionModeHelper.finish();
        }

        clearCache();

        if (mAdapter != null) {
            rememberScrollPosition();

            mUpdating = true;
            mAdapter.clear();

            // runAfter is handed to the loader and not run here.
            new ApkListLoader(this, runAfter).start();
        }
    }

    public void addOriginalApk(MainActivity activity, Uri uri, @Nullable ResultCallback<Boolean> callback) {
        // Wrapped in a mutable ArrayList because addOriginalApks consumes the list with remove(0),
        // which the immutable singleton list would reject with UnsupportedOperationException. A
        // single URI passes editApp true, so the editor opens for the copied package.
        addOriginalApks(activity, new ArrayList<>(Collections.singletonList(uri)), true, callback);
    }

    /**
     * Copies URIs one at a time: each call takes the head of the list and starts its copy, and the
     * task's onDone either recurses on the rest or, when none remain, reloads and reports success.
     * For URIs a, b, c the chain copies a, then b, then c, and only c's onDone calls updateData;
     * editApp is passed as false on recursion, so the editor opens only when the list held one
     * URI. The list is mutated by this chain.
     */
    private void addOriginalApks(final MainActivity activity, final ArrayList<Uri> uris, final boolean editApp,
                                 @Nullable final ResultCallback<Boolean> callback) {
        // An empty list returns at once without calling the callback.
        if (uris.isEmpty()) {
            return;
        }

        mMasterDetailFragment.clearDetail();

        Uri uri = uris.remove(0);
        Logger.debug(TAG, "addOriginalApks; uri: " + uri);

        ApkCopyTask task = new ApkCopyTask(activity) {
            // Set by onApkCopied so onDone opens the editor for the package that was copied; stays
            // null if no package was reported, and then no editor opens.
            public String packageName;

            @Override
            public void onError(ApkCopier.ErrorCode errorCode, String message) {
                // The error dialog is posted through the task's handler, while the callback is
                // called right away; onError does not recurse, so it does not go on to the
                // remaining URIs.
                handler.post(() -> showError(errorCode, message));
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onDone() {
                if (uris.isEmpty()) {
                    // Opening the editor and reporting true run as the loader's runAfter, so they
                    // come after the reload rather than before it starts.
                    OriginalApksMasterFragment.this.updateData(() -> {
                        if (editApp) {
                            String copiedPackageName = this.packageName;
                            if (copiedPackageName != null) {
                                OriginalApksMasterFragment.this.onEditApp(copiedPackageName);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    });
                } else {
                    OriginalApksMasterFragment.this.addOriginalApks(activity, uris, false, callback);
                }
            }

            @Override
            public void onApkCopied(String packageName) {
                // Keeps the base class handling, then records the package for onDone.
                super.onApkCopied(packageName);
                this.packageName = packageName;
            }
        };

        // Dialog and orientation lock setup is best effort: an exception is logged and the copy
        // below still starts, possibly without a dialog.
        try {
            OrientationLock lock = new OrientationLock(task.mainActivity);
            task.progressDialog = new ApkCopyProgressDialog(task, task.context);
            task.dialog = task.progressDialog.show();
            DialogUtils.style(task.dialog);
            // Dismissing the progress dialog hands the OrientationLock to
            // ApkCopyTask.onDialogDismissed.
            task.dialog.setOnDismissListener(dialogInterface -> ApkCopyTask.onDialogDismissed(lock, dialogInterface));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        Logger.debug(TAG, "copyOriginalApk; uri: " + uri);
        // Seeds the dialog with 0% of the right kind: http and https are downloads, any other
        // scheme, including a null one, is a copy. Exceptions here are swallowed and the thread
        // starts anyway.
        try {
            String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                task.onCopyProgress(0);
            } else {
                task.onDownloadProgress(0);
            }
        } catch (Exception e) {
        }
        // The copy runs on an ApkCopyThread, so this method returns before it finishes.
        new ApkCopyThread(task, uri).start();
    }

    private void onAddFromFile() {
        // Both file pickers report back through onActivityResult under their request codes;
        // nothing opens while the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        FileChooser.openFile(this, REQUEST_CODE_ADD_FROM_FILE, R.string.add_from_file, "apk");
    }

    private void onAddFromDirectory() {
        if (getActivity() == null) {
            return;
        }

        FileChooser.openDirectoryChooser(this, REQUEST_CODE_ADD_FROM_DIRECTORY, R.string.add_from_directory, false);
    }

    private void onAddFromInstalledApp() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Reuses the installed-app list and icons held by the original apps tab instead of
        // querying the package manager here.
        OriginalAppsMasterFragment originalAppsFragment = activity.getOriginalAppsTab().master;

        List<ApplicationInfo> applicationInfos = originalAppsFragment.getInstalledApplications();

        // Removes, through the iterator of the list getInstalledApplications returned, each app
        // whose meta-data holds the com.ralralor.appclones.originalPackageName key; an exception
        // on one app is logged and that app stays.
        for (Iterator<ApplicationInfo> iterator = applicationInfos.iterator(); iterator.hasNext();) {
            ApplicationInfo applicationInfo = iterator.next();

            try {
                if (applicationInfo.metaData != null &&
                        applicationInfo.metaData.containsKey("com.ralralor.appclones.originalPackageName")) {
                    iterator.remove();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        PackageUtils.AppChooser appChooser = PackageUtils.createAppChooser(activity, applicationInfos,
                packageName -> {
                    // The dialog can outlive the fragment, so a pick made after detachment is
                    // ignored.
                    if (!isAdded()) {
                        return;
                    }

                    ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(activity, packageName);
                    if (applicationInfo != null) {
                        // An app with an APK on disk is added from publicSourceDir as a file URI
                        // with no callback; otherwise a no_apk_file dialog is shown with the app's
                        // label.
                        if (!PackageUtils.isInstalledWithoutApk(applicationInfo)) {
                            String sourceDir = applicationInfo.publicSourceDir;
                            Uri apkUri = Uri.fromFile(new File(sourceDir));
                            addOriginalApk((MainActivity) getActivity(), apkUri, null);
                        } else {
                            String applicationLabel = PackageUtils.getApplicationLabel(activity, packageName);
                            MessageDialogs.showDialog(new AlertDialog.Builder(activity)
                                            .setTitle(R.string.no_apk_file),
                                    activity.getString(R.string.original_installed_without_apk, applicationLabel)
                                            + "\n\n"
                                            + activity.getString(R.string.original_installed_without_apk_2)
                                            + "\n\n"
                                            + activity.getString(R.string.original_installed_without_apk_3),
                                    android.R.string.ok, null);
                        }
                    }
                },
                (packageManager, packageName) -> {
                    return originalAppsFragment.getApplicationIcon(packageName);
                });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.add_from_apps)
                .setItems(appChooser.items, appChooser.onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(appChooser.onShowListener);
        // Back and outside touches don't close it; only cancel or a pick does.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The three browser entry points differ only in the mode extra; search may be null, and the
     * chosen APK returns as the result's data URI under REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER.
     */
    public void onAddFromApkMirror(String search) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ApkWebBrowserActivity.class);
        intent.putExtra("mode", "apkmirror");
        intent.putExtra("search_query", search);
        startActivityForResult(intent, REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER);
    }

    public void onAddFromApkPure(String search) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ApkWebBrowserActivity.class);
        intent.putExtra("mode", "apkpure");
        intent.putExtra("search_query", search);
        startActivityForResult(intent, REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER);
    }

    public void onAddFromWeb(String search) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ApkWebBrowserActivity.class);
        intent.putExtra("mode", "web");
        intent.putExtra("search_query", search);
        startActivityForResult(intent, REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER);
    }

    private void onAddFromUrl() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Subclassed only to give the input a URI keyboard.
        final EditTextDialogBuilder urlDialog = new EditTextDialogBuilder(activity) {
            @Override
            public EditText createEditText() {
                EditText editText = super.createEditText();
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                return editText;
            }
        };
        urlDialog.setTitle(R.string.add_from_url)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        CharSequence url = urlDialog.getInputText();
                        url = url.toString().replaceFirst(".*://drive.google.com/file/d/(.*)/view.*",
                                "https://drive.google.com/uc?authuser=0&id=$1&export=download");
                        Uri uri = Uri.parse(url.toString());
                        // The add starts 250 ms later on mHandler, outside the click handler; any
                        // exception while reading or parsing the input is logged and shown as an
                        // invalid_url toast.
                        mHandler.postDelayed(() -> addOriginalApk((MainActivity) activity, uri, null), 250);
                    } catch (Exception e) {
                        Logger.error(TAG, e);

                        ThemeHelper.showToast(activity, R.string.invalid_url, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Only OK results with one of the three request codes are handled and return here;
        // cancelled picks and other codes go to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_FROM_FILE) {
                Uri apkUri;
                // A file picked through FileChooser wins; with none, the intent's data URI, such
                // as a content URI, is used.
                File file = FileChooser.getSelectedFile(data);
                if (file != null) {
                    apkUri = Uri.fromFile(file);
                } else {
                    apkUri = data.getData();
                }

                if (apkUri != null) {
                    mHandler.postDelayed(() -> {
                        addOriginalApk(activity, apkUri, null);
                    }, 250);
                }

                return;
            } else if (requestCode == REQUEST_CODE_ADD_FROM_DIRECTORY) {
                File dir = FileChooser.getSelectedFile(data);
                if (dir != null) {
                    // Takes only files directly inside the directory, with no recursion, whose
                    // names end in .apk. All go in one chain with editApp true, so the editor
                    // opens only if the directory held exactly one APK.
                    Collection<File> files = FileUtils.listFiles(dir, new String[] {"apk"}, false);
                    if (!files.isEmpty()) {
                        ArrayList<Uri> list = new ArrayList<>();
                        for (File file : files) {
                            list.add(Uri.fromFile(file));
                        }
                        mHandler.postDelayed(() -> addOriginalApks(activity, list, true, null), 250);
                    } else {
                        ThemeHelper.showToast(getActivity(), R.string.no_apks_in_selected_directory, true);
                    }
                }

                return;
            } else if (requestCode == REQUEST_CODE_ADD_FROM_APK_WEB_BROWSER) {
                final Uri apkUri = data.getData();
                if (apkUri != null) {
                    mHandler.postDelayed(() -> addOriginalApk(activity, apkUri, null), 250);
                }

                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each action gets a one-element set so the same handlers serve single entries and selections;
     * an exception while building or showing the menu is logged and no menu appears.
     */
    private void showPopupMenu(View anchorView, final AppInfoHolder entry) {
        try {
            Context context = getContext();
            ActionMenuBuilder actionMenuBuilder = new ActionMenuBuilder(context);
            actionMenuBuilder.addHeader(R.string.options);
            actionMenuBuilder.addItem(R.drawable.ic_save_black_24dp, R.string.save, () ->
                    onSave(Collections.singleton(entry)));
            actionMenuBuilder.addItem(R.drawable.ic_share_black_24dp, R.string.share, () ->
                    onShare(Collections.singleton(entry)));
            actionMenuBuilder.addItem(R.drawable.ic_delete_black_24dp, R.string.delete, () ->
                    onDelete(Collections.singleton(entry)));
            actionMenuBuilder.show(anchorView);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void onDelete(final Collection<AppInfoHolder> entries) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The count is taken after MyMasterFragment.removeDuplicates runs on the collection: a
        // size of 1 picks delete_apk and delete_apk_question, any other size the plural strings.
        MyMasterFragment.removeDuplicates(entries);

        new AlertDialog.Builder(activity)
                .setTitle(entries.size() == 1 ? R.string.delete_apk : R.string.delete_apks)
                .setMessage(entries.size() == 1 ? R.string.delete_apk_question : R.string.delete_apks_question)
                .setPositiveButton(R.string.delete, (dialog, which) -> delete(entries))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Deletes each entry's APK at publicSourceDir, which getApplicationInfoHolders sets to the
     * file path, together with its properties file. A file already gone is skipped silently; a
     * failed delete shows a toast and keeps the properties file. The list reloads once at the end
     * either way.
     */
    private void delete(Collection<AppInfoHolder> entries) {
        if (!isAdded()) {
            return;
        }

        for (AppInfoHolder entry : entries) {
            ApplicationInfo ai = entry.getApplicationInfo(getContext());
            String sourceDir = ai.publicSourceDir;
            File file = new File(sourceDir);
            if (file.exists()) {
                if (file.delete()) {
                    FileUtils.deleteQuietly(ApkPaths.getPropertiesFile(file));

                    // Clears the detail pane when it shows the deleted APK; with no selection, ai
                    // is compared with null and never matches.
                    AppInfoHolder selected = (AppInfoHolder) mMasterDetailFragment.selectedItem;
                    if (ai.equals(selected != null
                            ? selected.getApplicationInfo(mMasterDetailFragment.getContext()) : null)) {
                        mMasterDetailFragment.clearDetail();
                    }
                } else {
                    ThemeHelper.showToast(getActivity(), R.string.delete_failed, true);
                }
            }
        }

        updateData();
    }

    @NonNull
    final PopupMenu getPopupMenu(View anchorView, final MainActivity activity,
                                 final AppInfoHolder entry) {
        // A PopupMenu whose show() is replaced, so callers that expect a PopupMenu get the
        // ActionMenuBuilder menu; the PopupMenu's own menu stays empty and is never shown.
        return new PopupMenu(activity, anchorView) {
            @Override
            public void show() {
                showPopupMenu(anchorView, entry);
            }
        };
    }

    @NonNull
    final List<AppInfoHolder> getApplicationInfoHolders(Collection<File> files) {
        // With no activity it returns an empty list and leaves the cache alone.
        Context context = getActivity();
        if (context == null) {
            return Collections.emptyList();
        }

        // Lookup and rebuild run under the class lock that clearCache also takes, so a clear can't
        // interleave with filling the cache. A matching collection gets the cached list object
        // itself, not a copy.
        synchronized (OriginalApksMasterFragment.class) {
            if (files.equals(sCachedApkFiles)) {
                return sCachedApplicationInfoHolders;
            }

            PackageManager pm = context.getPackageManager();

            List<AppInfoHolder> entries = new ArrayList<>();
            for (File file : files) {
                String filePath = file.getPath();
                // Archives the package manager can't parse come back null.
                PackageInfo pi = pm.getPackageArchiveInfo(filePath, 0);
                // Files that are not parseable archives are left out.
                if (pi == null) {
                    continue;
                }
                final ApplicationInfo ai = pi.applicationInfo;
                try {
                    // The label comes from the APK's properties file under applicationLabel; any
                    // failure, a wrong value type included, is logged and the entry keeps the name
                    // it had.
                    ai.name = (String) ApkPaths.readProperties(ApkPaths.getPropertiesFile(file)).get("applicationLabel");
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                // Both source paths point at the archive, which is how delete later finds the file
                // through an entry.
                ai.sourceDir = filePath;
                ai.publicSourceDir = filePath;

                // Anonymous subclass so each entry's popup is built by getPopupMenu with this
                // entry.
                AppInfoHolder entry = new AppInfoHolder(ai, pi.versionCode, pi.versionName) {
                    @Override
                    public PopupMenu createPopupMenu(View anchorView, MainActivity activity) {
                        return getPopupMenu(anchorView, activity, this);
                    }
                };
                entry.icon = PackageUtils.loadApkIcon(context, file, mIconSize);
                entries.add(entry);
            }

            // The given collection is stored as the key without copying, and the returned list is
            // the cached one.
            sCachedApkFiles = files;
            sCachedApplicationInfoHolders = entries;

            return entries;
        }
    }
}
