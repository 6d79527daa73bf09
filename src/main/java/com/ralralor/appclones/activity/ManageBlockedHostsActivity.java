/*
 * Lists the hosts the clone service reports for one package and lets the user set each to allowed,
 * blocked or ignored, with an export to a hosts-format text file. onCreate connects the
 * controller. populateHosts fetches the host map on a background thread and builds one choice row
 * per host on the UI thread; each change sends a one-entry patch and rebuilds the list. Export
 * opens a file picker from the menu, and onActivityResult writes the file. Both paths cast
 * dataSource to DataSource.Stub.Proxy, so it must hold that type first.
 */
package com.ralralor.appclones.activity;

import app.base.core.service.DataSource;
import app.base.core.service.CloneServiceConnection;
import app.core.main.ui.ThemeHelper;
import app.core.main.util.FileChooser;
import app.base.core.util.Logger;
import app.base.core.control.BlockedHostsController;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.MenuItem;

import com.ralralor.appclones.R;

import helper.AppGlobals;
import helpers.PreferenceUtils;
import helper.base.BasePreferenceActivity;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ManageBlockedHostsActivity extends BasePreferenceActivity {
    public static final String logTag = ManageBlockedHostsActivity.class.getSimpleName();
    public String packageName;
    public DataSource dataSource;
    public boolean dirty;
    public CloneServiceConnection controller;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getIntent().getStringExtra("package_name");
        AppGlobals.get();

        // Starts from an empty preference screen; populateHosts adds the rows.
        addPreferencesFromResource(R.xml.empty);

        controller = new BlockedHostsController(this, this, packageName, 2);
        controller.connect();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getToolbar().setTitle(R.string.manage_blocked_hosts);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The connection lives from onCreate to onDestroy.
        controller.disconnect();
    }

    public boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.export_backup: {
                // The chosen file arrives in onActivityResult, which writes the export.
                FileChooser.saveFile(this, 1, R.string.export_backup, "hosts.txt", "txt", "txt");
                break;
            }

            case R.id.reload: {
                populateHosts();
                break;
            }

            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * The screen is cleared and the category added at once, while rows arrive later from the
     * background fetch. A failed fetch is only logged, leaving the category empty.
     */
    public final void populateHosts() {
        try {
            final PreferenceGroup screen = getPreferenceScreen();
            screen.removeAll();

            PreferenceCategory category = new PreferenceCategory(this);
            category.setTitle(R.string.hosts);
            PreferenceUtils.addPreference(category, screen);

            new Thread() {

                @Override
                public void run() {
                    try {
                        final Map<String, Boolean> map = ((DataSource.Stub.Proxy) dataSource).getBlockedHosts();

                        runOnUiThread(() -> {
                            // A null map is treated as the feature being off: a message is shown,
                            // and dismissing it ends the activity.
                            if (map == null) {
                                ThemeHelper.showMessage(ManageBlockedHostsActivity.this, getString(R.string.x_disabled_toast, getString(R.string.block_web_page)), android.R.string.ok, () -> finish());
                                return;
                            }

                            ArrayList hosts = new ArrayList(map.keySet());
                            // Case-insensitive sort, so hosts appear alphabetically regardless of
                            // letter case.
                            Collections.sort(hosts, String.CASE_INSENSITIVE_ORDER);

                            for (Object item : hosts) {
                                final String host = (String) item;
                                // Each row has its own try, so one bad entry does not drop the
                                // rest.
                                try {
                                    final ListPreference preference = new ListPreference(ManageBlockedHostsActivity.this);
                                    preference.setTitle(host);
                                    preference.setDialogTitle(host);
                                    preference.setEntries(R.array.allow_block_ignore_items);
                                    preference.setEntryValues(new CharSequence[]{"ALLOWED", "BLOCKED", "IGNORED"});
                                    // TRUE maps to ALLOWED, FALSE to BLOCKED, and null or a
                                    // missing value to IGNORED.
                                    Boolean allowed = map.get(host);
                                    if (Boolean.TRUE.equals(allowed)) {
                                        preference.setValue("ALLOWED");
                                        preference.setSummary(R.string.allowed);
                                    } else if (Boolean.FALSE.equals(allowed)) {
                                        preference.setValue("BLOCKED");
                                        preference.setSummary(R.string.blocked);
                                    } else {
                                        preference.setValue("IGNORED");
                                        preference.setSummary(R.string.ignored);
                                    }
                                    preference.setOnPreferenceChangeListener((pref, newValue) -> {
                                        // The patch carries only this host, and a null value
                                        // stands for IGNORED, the same encoding used when reading
                                        // the map.
                                        Map<String, Boolean> patch = new HashMap<>();
                                        if ("ALLOWED".equals(newValue)) {
                                            patch.put(host, true);
                                        } else if ("BLOCKED".equals(newValue)) {
                                            patch.put(host, false);
                                        } else {
                                            patch.put(host, null);
                                        }

                                        try {
                                            ((DataSource.Stub.Proxy) dataSource).setBlockedHosts(patch);

                                            // Rebuilding reads the stored state back from the
                                            // service. Returning false after a failure keeps the
                                            // previous choice.
                                            populateHosts();
                                            return true;
                                        } catch (Exception e) {
                                            Logger.error(logTag, e);
                                        }

                                        return false;
                                    });
                                    PreferenceUtils.addPreference(preference, category);
                                } catch (Exception e) {
                                    Logger.error(logTag, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }
                }
            }
                    .start();
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppGlobals.init();

        PrintWriter writer = null;
        try {
            OutputStream outputStream = FileChooser.openOutputStream(this, data);
            writer = new PrintWriter(outputStream);

            Map<String, Boolean> map = ((DataSource.Stub.Proxy) dataSource).getBlockedHosts();

            // With a null map this line throws; the error is logged and no host lines are written.
            ArrayList<String> hosts = new ArrayList<>(map.keySet());
            Collections.sort(hosts, String.CASE_INSENSITIVE_ORDER);

            // Written in hosts-file format; allowed hosts are commented out.
            for (String host : hosts) {
                Boolean allowed = map.get(host);
                if (Boolean.FALSE.equals(allowed)) {
                    writer.println("127.0.0.1 " + host);
                } else if (Boolean.TRUE.equals(allowed)) {
                    writer.println("# x.x.x.x " + host);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        } finally {
            // closeQuietly accepts a null writer, and closing the writer flushes what was written.
            IOUtils.closeQuietly(writer);
        }
    }
}
