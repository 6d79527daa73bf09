/*
 * Loads per-package compatibility data for cloned apps and answers lookups against it, and sends
 * user issue reports. getInstance creates the single instance and starts loadIssues on a
 * background thread. loadIssues refreshes issues.json through IssuesFileLoader and parses each
 * package key, skipping entries whose version range excludes this app's own version code. It then
 * files issues, localized known problems and a cloning flag into three maps keyed by package and
 * then by target-app version code. The getters resolve a version with floorEntry, while the config
 * and patches sections are handed to Config and PatchStore. onReportIssue shows a dialog whose
 * choice is posted with device and clone details.
 */
package com.ralralor.appclones;

import app.core.common.errors.ExceptionHelper;
import app.core.common.dialogs.ReportIssueDialog;
import app.shared.core.util.Tracking;
import app.core.common.util.IssuesFileLoader;
import app.base.core.util.Logger;
import app.core.common.PatchStore;
import app.core.main.ApkPaths;
import app.net.http.client.HttpPoster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import lib.json.model.JsonArrayWrapper;
import lib.json.model.JsonObjectWrapper;

import helpers.PackageUtils;
import helpers.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AppIssues {

    public static final String TAG = AppIssues.class.getSimpleName();

    /**
     * Both endpoint URLs are stored Base64-encoded and decoded with Base64.DEFAULT right before
     * each use.
     */
    public static final String ISSUES_JSON_URL = "aHR0cHM6Ly9hcHBjbG9uZXIuYXBwc3BvdC5jb20vaXNzdWVzLmpzb24=";
    public static final String REPORT_ISSUE_URL = "aHR0cHM6Ly9hcHBjbG9uZXIuYXBwc3BvdC5jb20vcmVwb3J0SXNzdWUuanNw";

    /**
     * Set once by getInstance and never cleared, so every caller shares the same maps for the
     * process lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    public static AppIssues sInstance;

    public final Context mContext;
    /**
     * Package name, then target-app version code (0 when the key has no '#' part), then the issues
     * reported for that version and above.
     */
    public final Map<String, TreeMap<Integer, Set<Issue>>> mIssues = new HashMap<>();
    /**
     * Same keying as mIssues, holding known-problem texts in the device language or English.
     */
    public final Map<String, TreeMap<Integer, List<String>>> mKnownProblems = new HashMap<>();
    /**
     * Same keying, true when the entry's allowCloning value was false; keys whose entry lacked the
     * field still get a false value here.
     */
    public final Map<String, TreeMap<Integer, Boolean>> mDisallowCloning = new HashMap<>();

    public AppIssues(Context context) {
        mContext = context;
    }

    /**
     * The lock makes concurrent first calls build one instance and start one loader thread. The
     * instance is returned before loading ends, so its maps may still be empty or partly filled
     * when the caller reads them.
     */
    @NonNull
    public static AppIssues getInstance(Context context) {
        synchronized (AppIssues.class) {
            if (sInstance == null) {
                sInstance = new AppIssues(context);

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sInstance.loadIssues();
                        } catch (Throwable e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.start();
            }
            return sInstance;
        }
    }

    /**
     * Checked exceptions from file and asset I/O propagate unchecked through SneakyThrows;
     * getInstance's thread catches and logs them.
     */
    @SneakyThrows
    public void loadIssues() {
        final int myVersionCode = PackageUtils.getVersionCode(mContext);
        final String url = new String(Base64.decode(ISSUES_JSON_URL, Base64.DEFAULT));

        final File filesDir = mContext.getFilesDir();
        final File issuesFile = new File(filesDir, "issues.json");

        // The bundled issues.json asset is passed along with the download URL and target file, and
        // the file is read back right after, so this step must leave issuesFile on disk.
        final InputStream assetInputStream = mContext.getAssets().open("issues.json");
        try {
            IssuesFileLoader.loadFile(mContext, url, issuesFile, assetInputStream);
        } finally {
            IOUtils.closeQuietly(assetInputStream);
        }

        final String text = FileUtils.readFileToString(issuesFile, "UTF-8");
        final JsonObjectWrapper json = new JsonObjectWrapper(text);
        final JsonObjectWrapper packageNames = json.getObject("packageNames");
        final Iterator<String> iterator = packageNames.keys();
        while (iterator.hasNext()) {
            String packageName = iterator.next();

            final JsonObjectWrapper packageNameJson = packageNames.getObject(packageName);

            // An optional upper bound on this app's own version code. Numbers are truncated to
            // int, and strings are parsed as double first, so "12.7" becomes 12; any other type is
            // reported.
            if (packageNameJson.map.containsKey("maxMyVersionCode")) {
                final Object maxMyVersionCodeValue = packageNameJson.get("maxMyVersionCode");
                Integer maxMyVersionCodeInteger = null;
                if (maxMyVersionCodeValue instanceof Integer) {
                    maxMyVersionCodeInteger = (Integer) maxMyVersionCodeValue;
                } else if (maxMyVersionCodeValue instanceof Number) {
                    maxMyVersionCodeInteger = ((Number) maxMyVersionCodeValue).intValue();
                } else if (maxMyVersionCodeValue instanceof String) {
                    try {
                        maxMyVersionCodeInteger = (int) Double.parseDouble((String) maxMyVersionCodeValue);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (maxMyVersionCodeInteger == null) {
                    ExceptionHelper.reportTypeMismatch("maxMyVersionCode", maxMyVersionCodeValue, "int");
                    // raises a NullPointerException should the helper return
                    throw null;
                }
                int maxMyVersionCode = maxMyVersionCodeInteger;
                if (myVersionCode > maxMyVersionCode) {
                    Logger.debug(TAG, "loadIssues; ignoring issues; packageName: " + packageName
                            + ", maxMyVersionCode: " + maxMyVersionCode
                            + ", myVersionCode: " + myVersionCode);
                    continue;
                }
            }

            // Keys take the form package@min,max#versionCode. '#' is split off first, so it must
            // follow any '@' part; "com.x@100,200#5" gives versionCode 5, package "com.x" and
            // range 100 to 200.
            int versionCode = 0;
            int hashIndex = packageName.indexOf('#');
            if (hashIndex != -1) {
                try {
                    // Only the leading digits count, so "5b" yields 5. A non-digit first character
                    // leaves an empty string, parseInt throws, and versionCode stays 0.
                    versionCode = safeParseInt(packageName.substring(hashIndex + 1));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                packageName = packageName.substring(0, hashIndex);
            }

            int atIndex = packageName.indexOf('@');
            if (atIndex != -1) {
                final String myVersionCodeRange = packageName.substring(atIndex + 1);
                packageName = packageName.substring(0, atIndex);

                // The range is cut at the first character other than a digit or comma, so
                // "100,200x" is read as "100,200".
                final int firstNonDigitIndex = StringUtils.indexOfAnyBut(myVersionCodeRange, "0123456789,");
                final String myVersionCodeRangeString;
                if (firstNonDigitIndex != -1) {
                    myVersionCodeRangeString = myVersionCodeRange.substring(0, firstNonDigitIndex);
                } else {
                    myVersionCodeRangeString = myVersionCodeRange;
                }

                // A missing bound keeps its default. "100," splits to one element and leaves the
                // maximum at Integer.MAX_VALUE, while ",200" parses "" for the minimum and leaves
                // it at 0.
                int minVersionCode = 0;
                try {
                    minVersionCode = Integer.parseInt(myVersionCodeRangeString.split(",")[0]);
                } catch (Exception ignored) {
                }

                int maxVersionCode = Integer.MAX_VALUE;
                try {
                    maxVersionCode = Integer.parseInt(myVersionCodeRangeString.split(",")[1]);
                } catch (Exception ignored) {
                }

                // With range 100 to 200, an app version code of 150 keeps the entry and 250 skips
                // all three maps for it.
                if (myVersionCode < minVersionCode || myVersionCode > maxVersionCode) {
                    Logger.debug(TAG, "loadIssues; ignoring issues; packageName: " + packageName
                            + ", minVersionCode: " + minVersionCode
                            + ", maxVersionCode: " + maxVersionCode
                            + ", myVersionCode: " + myVersionCode
                    );
                    continue;
                }
            }

            try {
                Set<Issue> issues = new LinkedHashSet<>();
                // A null issues value drops every version already stored for the package, not only
                // this key's versionCode.
                if (packageNameJson.isNull("issues")) {
                    mIssues.remove(packageName);

                } else {
                    final JsonArrayWrapper issuesJson = packageNameJson.getArray("issues");
                    for (int i = 0; i < issuesJson.list.size(); i++) {
                        try {
                            // Names must match enum constants exactly; an unknown name is logged
                            // and recorded as OTHER_PROBLEMS instead, so one bad string does not
                            // drop the rest.
                            issues.add(Issue.valueOf(issuesJson.getString(i)));
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            issues.add(Issue.OTHER_PROBLEMS);
                        }
                    }

                    TreeMap<Integer, Set<Issue>> versions = mIssues.get(packageName);
                    if (versions == null) {
                        versions = new TreeMap<>();
                        mIssues.put(packageName, versions);
                    }
                    versions.put(versionCode, issues);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            try {
                // As with issues, a null value removes every stored version of the package's known
                // problems.
                if (packageNameJson.isNull("knownProblems")) {
                    mKnownProblems.remove(packageName);
                } else {
                    String language;
                    try {
                        Configuration configuration = mContext.getResources().getConfiguration();
                        language = configuration.locale.getLanguage();
                    } catch (Exception e) {
                        language = Locale.getDefault().getLanguage();
                    }

                    List<String> problems = new ArrayList<>();
                    JsonObjectWrapper knownProblemsJson = packageNameJson.getObject("knownProblems");
                    JsonArrayWrapper languageStrings;
                    try {
                        // A missing array for the device language throws and falls back to "en".
                        // If that is also missing, the outer catch skips the package's known
                        // problems silently.
                        languageStrings = knownProblemsJson.getArray(language);
                    } catch (Exception e) {
                        languageStrings = knownProblemsJson.getArray("en");
                    }
                    for (int i = 0; i < languageStrings.list.size(); i++) {
                        problems.add(languageStrings.getString(i));
                    }

                    TreeMap<Integer, List<String>> versions = mKnownProblems.get(packageName);
                    if (versions == null) {
                        versions = new TreeMap<>();
                        mKnownProblems.put(packageName, versions);
                    }
                    versions.put(versionCode, problems);
                }
            } catch (Exception ignored) {
            }

            try {
                // Absent or non-boolean, non-string values leave cloning allowed.
                boolean allowCloning = true;
                final Object allowCloningValue = packageNameJson.map.get("allowCloning");
                if (allowCloningValue instanceof Boolean) {
                    allowCloning = (Boolean) allowCloningValue;
                } else if (allowCloningValue instanceof String) {
                    // only "false" disables cloning, any other text keeps the default
                    if ("false".equalsIgnoreCase((String) allowCloningValue)) {
                        allowCloning = false;
                    }
                }

                final boolean disallowCloning = !allowCloning;
                TreeMap<Integer, Boolean> versions = mDisallowCloning.get(packageName);
                if (versions == null) {
                    versions = new TreeMap<>();
                    mDisallowCloning.put(packageName, versions);
                }
                versions.put(versionCode, disallowCloning);
            } catch (Exception ignored) {
            }
        }

        // Config and patches come from the same parsed document and run after all package entries
        // are filed.
        loadConfig(json);
        loadPatches(json);
    }

    private void loadPatches(JsonObjectWrapper json) {
        try {
            // Replaces the shared patches with whatever optObject returns for "patches"; any error
            // is logged and leaves the previous value.
            PatchStore.patches = json.optObject("patches");
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * A present config section is mapped by Gson onto Config's public fields, becomes
     * Config.CURRENT, and is announced by local broadcast. Without one, the current config stays.
     */
    private void loadConfig(JsonObjectWrapper json) {
        try {
            final JsonObjectWrapper configJson = json.optObject("config");
            if (configJson != null) {
                final Gson gson = new Gson();

                Config.CURRENT = gson.fromJson(configJson.toString(), Config.class);

                Config.sendActionConfigUpdated(mContext);
            }
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * floorEntry picks the entry with the largest version code at or below the one asked for. With
     * entries at 0 and 50, version 40 uses 0 and version 70 uses 50; without any, cloning is
     * allowed.
     */
    public boolean disallowCloning(String packageName, int versionCode) {
        TreeMap<Integer, Boolean> versions = mDisallowCloning.get(packageName);
        if (versions == null) {
            return false;
        }

        final Map.Entry<Integer,Boolean> entry = versions.floorEntry(versionCode);
        if (entry == null) {
            return false;
        }

        final Boolean disallowCloning = entry.getValue();
        return disallowCloning != null ? disallowCloning : false;
    }

    /**
     * Returns null when the package or any version at or below versionCode is unknown, using the
     * same floorEntry rule as disallowCloning.
     */
    public Set<Issue> getIssues(String packageName, int versionCode) {
        TreeMap<Integer, Set<Issue>> versions = mIssues.get(packageName);
        if (versions == null) {
            return null;
        }

        final Map.Entry<Integer,Set<Issue>> entry = versions.floorEntry(versionCode);
        return entry != null ? entry.getValue() : null;
    }

    public List<String> getKnownProblems(String packageName, int versionCode) {
        TreeMap<Integer, List<String>> versions = mKnownProblems.get(packageName);
        if (versions == null) {
            return null;
        }

        final Map.Entry<Integer, List<String>> entry = versions.floorEntry(versionCode);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Returns "" when there are no problems. Otherwise it returns the localized header naming
     * appName, with each problem after a blank line.
     */
    public String getKnownProblemsString(String packageName, int versionCode, String appName) {
        final StringBuilder sb = new StringBuilder();
        final List<String> knownProblems = getKnownProblems(packageName, versionCode);
        if (knownProblems != null && !knownProblems.isEmpty()) {
            sb.append(mContext.getString(R.string.known_problems_message, appName));
            for (String knownProblem : knownProblems) {
                sb.append("\n\n").append(knownProblem);
            }
        }
        return sb.toString();
    }

    /**
     * publicSourceDir is required because reportIssue reads the package archive at that path for
     * version details.
     */
    public void onReportIssue(Activity activity, final ApplicationInfo applicationInfo) {
        if (applicationInfo == null) {
            throw new IllegalArgumentException("applicationInfo not provided.");
        }

        if (TextUtils.isEmpty(applicationInfo.publicSourceDir)) {
            throw new IllegalArgumentException("applicationInfo.publicSourceDir not provided.");
        }

        new ReportIssueDialog(activity, applicationInfo) {
            @Override
            public void onReportIssue(Issue issue, String comment) {
                // If posting fails, reportIssue throws, so the success toast is only shown after
                // an HTTP 200 reply.
                reportIssue(applicationInfo, issue, comment);

                ToastUtils.showMessage(R.string.issue_report_sent_successfully);
            }
        }.show();
    }

    /**
     * The report uses the clone name from the app's metadata, not the installed package name.
     * Clone settings are optional: if reading them fails, the error is logged and the field is
     * left out.
     */
    @SneakyThrows
    private void reportIssue(ApplicationInfo applicationInfo, Issue issue, String comment) {
        final String packageName = applicationInfo.packageName;
        final String clonePackageName = ApkPaths.getCloneName(applicationInfo.metaData, packageName);
        final String url = new String(Base64.decode(REPORT_ISSUE_URL, Base64.DEFAULT));
        final Map<String,String> data = new HashMap<>();
        data.put("packageName", clonePackageName);
        final PackageInfo packageArchiveInfo = mContext.getPackageManager().getPackageArchiveInfo(applicationInfo.publicSourceDir, 0);
        data.put("versionCode", Integer.toString(packageArchiveInfo.versionCode));
        data.put("versionName", packageArchiveInfo.versionName);
        data.put("issue", issue.name());
        data.put("comment", comment);
        try {
            final Gson gson = new Gson();
            final File apkFile = new File(applicationInfo.publicSourceDir);
            final CloneSettings cloneSettings = ApkPaths.readCloneSettings(mContext, apkFile);
            data.put("cloneSettings", gson.toJson(cloneSettings));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        data.put("myVersionCode", Integer.toString(PackageUtils.getVersionCode(mContext)));
        data.put("myVersionName", PackageUtils.getVersionName(mContext));
        data.put("androidVersion", Build.VERSION.RELEASE);
        Logger.debug(TAG, "reportIssue; data: " + data);

        // The issue is tracked before the post, so it is recorded even when sending fails.
        Tracking.record(issue.name(), clonePackageName);

        final HttpPoster poster = HttpPoster.post(url);
        poster.send(data);
        final boolean success = HttpURLConnection.HTTP_OK == poster.statusCode();
        if (!success) {
            throw new IllegalStateException("Invalid status code.");
        }
    }

    /**
     * Truncates at the first non-digit: once s is cut to length i, the loop ends. So "12a3" parses
     * as 12, and "" or a leading non-digit throws NumberFormatException.
     */
    public static int safeParseInt(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                s = s.substring(0, i);
            }
        }
        return Integer.parseInt(s);
    }

    /**
     * Constant names double as the strings read from issues.json and sent in reports. Each
     * constant gives the string resource used as its label.
     */
    public enum Issue {
        ICON_NOT_CHANGED_CORRECTLY {
            @Override
            public int getLabelResId() {
                return R.string.issue_icon_not_changed_correctly;
            }
        },
        ERROR_INSTALL {
            @Override
            public int getLabelResId() {
                return R.string.issue_error_install;
            }
        },
        ERROR_START {
            @Override
            public int getLabelResId() {
                return R.string.issue_error_start;
            }
        },
        CRASH_START {
            @Override
            public int getLabelResId() {
                return R.string.issue_crash_start;
            }
        },
        ERROR_USE {
            @Override
            public int getLabelResId() {
                return R.string.issue_error_use;
            }
        },
        CRASH_USE {
            @Override
            public int getLabelResId() {
                return R.string.issue_crash_use;
            }
        },
        MISSING_FUNCTIONALITY {
            @Override
            public int getLabelResId() {
                return R.string.issue_missing_functionality;
            }
        },
        INCORRECT_FUNCTIONALITY {
            @Override
            public int getLabelResId() {
                return R.string.issue_incorrect_functionality;
            }
        },
        MUST_KEEP_APP_LABEL {
            @Override
            public int getLabelResId() {
                return R.string.must_keep_app_label;
            }
        },
        OTHER_PROBLEMS {
            @Override
            public int getLabelResId() {
                return R.string.issue_other_problems;
            }
        };

        public abstract int getLabelResId();
    }
}
