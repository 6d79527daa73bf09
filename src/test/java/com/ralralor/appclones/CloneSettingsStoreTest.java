/*
 * Exercises the clone-settings storage and settings logic under Robolectric with the application
 * context. One test saves bundles under custom and default names through the repository singleton,
 * then lists, loads, overwrites and deletes them, checking that an optional launcher icon travels
 * with its settings. Another writes settings to JSON and reads them back, checking that absent
 * keys keep constructor defaults and how the aspect-ratio field maps booleans and strings. A third
 * applies package defaults over legacy flags and checks the result is stable on a second call, and
 * the last counts deliveries of the config-updated broadcast around register and unregister.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.common.settings.AssetProvider;
import app.core.common.settings.AssetProvider.AssetType;
import app.core.main.ApkPaths;
import app.core.main.asset.CloneSettingsBundle;
import app.core.main.asset.DefaultAssetProvider;

/** Issue 2: the clone-settings store, the settings' JSON form and their package rules, config broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CloneSettingsStoreTest extends AppTestCase {

    /**
     * Application context from Robolectric, used for the repository singleton and the broadcast
     * registrations.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a bundle whose settings carry only a name; the launcher icon is written to a fresh
     * DefaultAssetProvider only when bytes are given, so a null icon leaves no launcher-icon
     * asset, which the load checks rely on.
     */
    private static CloneSettingsBundle bundle(String name, byte[] icon) throws Exception {
        CloneSettings settings = new CloneSettings();
        settings.name = name;
        AssetProvider assets = new DefaultAssetProvider();
        if (icon != null) {
            // try-with-resources closes the asset stream before the bundle is built around the
            // provider.
            try (OutputStream os = assets.getOutputStream(AssetType.LAUNCHER_ICON)) {
                os.write(icon);
            }
        }
        return new CloneSettingsBundle(settings, assets);
    }

    @Test
    public void savesListsLoadsReplacesAndDeletesNamedSettings() throws Exception {
        CloneSettingsRepository repository = CloneSettingsRepository.getInstance(context);
        byte[] icon = {1, 2, 3, 4};
        // Saved as b before a, so the listing check shows names come back in name order rather
        // than save order; the default name is saved too, to show it is left out of the
        // custom-prefix listing.
        repository.saveCloneSettings("CUSTOM_b", bundle("B", null));
        repository.saveCloneSettings("CUSTOM_a", bundle("A", icon));
        repository.saveCloneSettings(CloneSettingsRepository.NAME_DEFAULT, bundle("D", null));

        assertEquals(Arrays.asList("CUSTOM_a", "CUSTOM_b"), repository.listCloneSettings(CloneSettingsRepository.PREFIX_CUSTOM));
        // A name never saved loads as null rather than as an empty bundle.
        assertNull(repository.loadCloneSettings("CUSTOM_missing"));

        CloneSettingsBundle loaded = repository.loadCloneSettings("CUSTOM_a");
        assertEquals("A", loaded.cloneSettings.name);
        try (InputStream is = loaded.assetProvider.getInputStream(AssetType.LAUNCHER_ICON)) {
            assertArrayEquals(icon, IOUtils.toByteArray(is));
        }
        // Only the launcher icon was written, so the notification icon has no stream.
        assertNull(loaded.assetProvider.getInputStream(AssetType.NOTIFICATION_ICON));
        // saved back under its own name, the loaded bundle keeps its icon
        repository.saveCloneSettings("CUSTOM_a", loaded);
        try (InputStream is = repository.loadCloneSettings("CUSTOM_a").assetProvider.getInputStream(AssetType.LAUNCHER_ICON)) {
            assertArrayEquals(icon, IOUtils.toByteArray(is));
        }

        // Replacing with an iconless bundle must drop the earlier icon rather than keep the stored
        // asset.
        repository.saveCloneSettings("CUSTOM_a", bundle("A2", null));
        loaded = repository.loadCloneSettings("CUSTOM_a");
        assertEquals("A2", loaded.cloneSettings.name);
        assertNull(loaded.assetProvider.getInputStream(AssetType.LAUNCHER_ICON));

        // Saving null deletes the entry: it is no longer present and drops out of the custom
        // listing.
        repository.saveCloneSettings("CUSTOM_a", null);
        assertFalse(repository.hasCloneSettings("CUSTOM_a"));
        assertEquals(Arrays.asList("CUSTOM_b"), repository.listCloneSettings(CloneSettingsRepository.PREFIX_CUSTOM));
    }

    @Test
    public void settingsSurviveTheJsonRoundTripAndKeepDefaultsForMissingKeys() throws Exception {
        // Fields of several kinds (string, boolean, enums, a list) are set so the ApkPaths round
        // trip covers each; the comparison goes through CloneSettings.equals.
        CloneSettings settings = new CloneSettings();
        settings.name = "Work";
        settings.hideRoot = true;
        settings.changeImei = CloneSettings.ChangeMode.RANDOM;
        settings.bundleFilesDirectories.add("files/a");
        settings.largerAspectRatios = CloneSettings.LargerAspectRatios.DISALLOW;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ApkPaths.writeCloneSettings(settings, out);
        assertEquals(settings, ApkPaths.readCloneSettings(new ByteArrayInputStream(out.toByteArray())));

        // JSON with only a name must read as a new CloneSettings with that name, so every other
        // field keeps its constructor default.
        CloneSettings partial = ApkPaths.readCloneSettings(new ByteArrayInputStream("{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
        CloneSettings expected = new CloneSettings();
        expected.name = "x";
        assertEquals(expected, partial);

        // Each row is a raw JSON value and the expected enum: true maps to ALLOW, false to
        // NO_CHANGE, an exact enum name is kept, and a lowercase name or a quoted boolean falls
        // back to NO_CHANGE.
        String[][] cases = {{"true", "ALLOW"}, {"false", "NO_CHANGE"}, {"\"DISALLOW\"", "DISALLOW"},
                {"\"allow\"", "NO_CHANGE"}, {"\"true\"", "NO_CHANGE"}};
        for (String[] c : cases) {
            CloneSettings read = CloneSettings.newGson().fromJson("{\"largerAspectRatios\":" + c[0] + "}", CloneSettings.class);
            // The JSON text is the assertion message, so a failing row names itself.
            assertEquals(c[0], CloneSettings.LargerAspectRatios.valueOf(c[1]), read.largerAspectRatios);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void packageDefaultsMigrateLegacyFlagsAndApplyPackageRules() {
        // Legacy flags are migrated into the enum fields: hideImei gives HIDE for IMEI even though
        // changeImeiImsi is also set, changeImeiImsi gives RANDOM for IMSI, the Wi-Fi flag gives
        // HIDE while Bluetooth stays NO_CHANGE, and disableAutoStart becomes AutoStart.DISABLE
        // with the flag cleared.
        CloneSettings settings = new CloneSettings();
        settings.hideImei = true;
        settings.changeImeiImsi = true;
        settings.hideWifiMacAddress = true;
        settings.disableAutoStart = true;
        settings.cloningMode = CloneSettings.CloningMode.DEFAULT;
        settings.setPackageDefaults("com.facebook.orca");
        assertEquals(CloneSettings.ChangeMode.HIDE, settings.changeImei);
        assertEquals(CloneSettings.ChangeMode.RANDOM, settings.changeImsi);
        assertEquals(CloneSettings.ChangeMode.HIDE, settings.changeWifiMacAddress);
        assertEquals(CloneSettings.ChangeMode.NO_CHANGE, settings.changeBluetoothMacAddress);
        assertEquals(CloneSettings.AutoStart.DISABLE, settings.autoStart);
        assertFalse(settings.disableAutoStart);
        // For this package the rules also turn DEFAULT cloning mode into MANIFEST and set the
        // login behavior to WEB_ONLY.
        assertEquals(CloneSettings.CloningMode.MANIFEST, settings.cloningMode);
        assertEquals("WEB_ONLY", settings.facebookLoginBehavior);

        // A second call on already-migrated settings must change nothing.
        CloneSettings once = CloneSettings.copy(settings);
        settings.setPackageDefaults("com.facebook.orca");
        assertEquals(once, settings);

        // Another package gets external-storage redirection with an encapsulation name template
        // but keeps the DEFAULT cloning mode.
        CloneSettings zalo = new CloneSettings();
        zalo.setPackageDefaults("com.zing.zalo");
        assertTrue(zalo.redirectExternalStorage);
        assertEquals("ZaloClone{NUM}", zalo.externalStorageEncapsulationName);
        assertEquals(CloneSettings.CloningMode.DEFAULT, zalo.cloningMode);
    }

    @Test
    public void configReceiverGetsOneCallAtOnceAndEachUpdate() {
        // Counts deliveries; the receiver also asserts the action of each intent it gets.
        AtomicInteger calls = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                assertEquals(Config.ACTION_CONFIG_UPDATED, intent.getAction());
                calls.incrementAndGet();
            }
        };
        // Registering delivers one call at once, before any looper idling, so the count is already
        // 1.
        Config.registerOnConfigUpdatedReceiver(context, receiver);
        assertEquals(1, calls.get());
        Config.sendActionConfigUpdated(context);
        // The broadcast is queued on the main looper, so it must be idled before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(2, calls.get());
        Config.unregisterOnConfigUpdatedReceiver(context, receiver);
        // After unregistering, a new broadcast leaves the count at 2.
        Config.sendActionConfigUpdated(context);
        ShadowLooper.idleMainLooper();
        assertEquals(2, calls.get());
    }
}
