/*
 * Collects the apps that answer any of several launcher theme intents. It returns them as a map
 * from package name to label, ordered by label. Each action is queried separately, so a failure on
 * one is logged and the others still run.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.base.core.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Installed launcher icon packs.
 */
public final class IconPacks {
    private static final String TAG = IconPacks.class.getSimpleName();

    /** Intent actions that icon packs answer for the common launchers. */
    private static final String[] THEME_ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME",
    };

    private IconPacks() {
    }

    /**
     * Package name → label of each installed icon pack, sorted by label.
     */
    public static LinkedHashMap<String, String> getInstalledIconPacks(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Map<String, String> labels = new HashMap<>();
        for (String action : THEME_ACTIONS) {
            try {
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA);
                for (ResolveInfo resolveInfo : resolveInfos) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // A pack that answers several actions is kept once, with the label from the
                    // first action that found it.
                    if (!labels.containsKey(packageName)) {
                        CharSequence label = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager);
                        // A null label falls back to the package name, so every entry has a text
                        // to sort on.
                        labels.put(packageName, label != null ? label.toString() : packageName);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        List<Map.Entry<String, String>> entries = new ArrayList<>(labels.entrySet());
        // Collator orders labels by the default locale's rules rather than by raw character codes,
        // as String.compareTo would.
        final Collator collator = Collator.getInstance();
        Collections.sort(entries, (a, b) -> collator.compare(a.getValue(), b.getValue()));
        // LinkedHashMap keeps the sorted insertion order when callers iterate the result; a
        // HashMap would lose it.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
