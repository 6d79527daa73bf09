/*
 * Holds the remotely supplied app configuration as public fields, filled by Gson from matching
 * JSON keys, with CURRENT as the shared copy. A local broadcast signals replacement, and receivers
 * registered through registerOnConfigUpdatedReceiver get one immediate callback so they see the
 * current value without waiting. Equality, hashing and toString are computed by reflection over
 * all fields.
 */
package com.ralralor.appclones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Config {

    public static String ACTION_CONFIG_UPDATED = "com.ralralor.appclones.action.CONFIG_UPDATED";

    /**
     * Starts as an all-default instance, so readers before the first load see null, zero and false
     * fields rather than a null config.
     */
    @NonNull
    public static Config CURRENT = new Config();

    public Version minimumVersion;
    public Version availableProductionVersion;
    public String directDownloadUrl;
    public Map<String, String> welcomeMessages;
    public int discountPayPal;
    public boolean disableTestApp;
    public boolean forceDeviceLock;
    public List<String> bannedLegalReasonsPackageNames;
    public List<String> whitelistHashes;
    public int minimumAppClonerPremiumVersionCode;

    public static void sendActionConfigUpdated(Context context) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(new Intent(ACTION_CONFIG_UPDATED));
    }

    public static void registerOnConfigUpdatedReceiver(Context context, BroadcastReceiver receiver) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_CONFIG_UPDATED));

        // The synchronous call lets the receiver apply CURRENT at once, even if no update ever
        // arrives.
        receiver.onReceive(context, new Intent(ACTION_CONFIG_UPDATED));
    }

    /**
     * Exceptions, such as unregistering a receiver that was never registered, are ignored so
     * callers can call this unconditionally.
     */
    public static void unregisterOnConfigUpdatedReceiver(Context context, BroadcastReceiver receiver) {
        try {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares every field reflectively, so two configs parsed from identical JSON are equal.
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @NonNull
    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }

    /**
     * A version-name and version-code pair as given in the config JSON, compared field by field.
     */
    public static class Version {
        public String versionName;
        public int versionCode;

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @NonNull
        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }
    }
}
