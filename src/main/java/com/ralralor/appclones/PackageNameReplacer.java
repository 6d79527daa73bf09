package com.ralralor.appclones;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Package-name rules of the cloning engine: which packages may get modding options, and the
 * string rewrites the clone task applies to the names in a manifest.
 */
public final class PackageNameReplacer {

    /**
     * Packages whose name dialog explains what the clone name is used for: messengers, whose
     * clones are usually told apart on the launcher only by their name.
     */
    public static final Set<String> NAME_MESSAGE_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "com.facebook.orca"
    )));

    /**
     * Packages that only run unmodified: this app itself and the Google Play system apps.
     */
    private static final Set<String> MODDING_UNSUPPORTED_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.ralralor.appclones",
            "com.google.android.gms",
            "com.android.vending",
            "android"
    )));

    private PackageNameReplacer() {
    }

    /**
     * False for no package at all and for the packages that cannot run with modding options.
     */
    public static boolean isModdingSupported(@Nullable String originalPackageName) {
        // An empty name counts as no package.
        return originalPackageName != null && !originalPackageName.isEmpty()
                && !MODDING_UNSUPPORTED_PACKAGES.contains(originalPackageName);
    }

    /**
     * Makes a manifest class name absolute against the package it was written for: ".Foo" and
     * "Foo" become "pkg.Foo", a name that already holds a dot inside stays as it is.
     */
    public static String toAbsoluteClassName(String className, String packageName) {
        // Null and empty names are returned unchanged.
        if (className == null || className.isEmpty()) {
            return className;
        }
        if (className.startsWith(".")) {
            return packageName + className;
        }
        // With package "com.a", "Foo" becomes "com.a.Foo".
        if (className.indexOf('.') < 0) {
            return packageName + "." + className;
        }
        // "x.y.Foo" stays as it is, even when it belongs to another package.
        return className;
    }

    /**
     * Replaces a leading package name: "old" and "old.x" become "new" and "new.x"; other values
     * (including "oldx") stay unchanged.
     */
    public static String replacePackagePrefix(String value, String oldPackageName, String newPackageName) {
        if (value == null) {
            return null;
        }
        if (value.equals(oldPackageName)) {
            return newPackageName;
        }
        // The dot keeps "com.ax" from matching "com.a"; with "com.a" to "com.b", "com.a.Svc"
        // becomes "com.b.Svc".
        if (value.startsWith(oldPackageName + ".")) {
            return newPackageName + value.substring(oldPackageName.length());
        }
        return value;
    }

    /**
     * Moves each authority of a ';'-separated provider authority list that starts with the old
     * package name to the new one.
     */
    public static String replaceAuthorities(String authorities, String oldPackageName, String newPackageName) {
        if (authorities == null) {
            return null;
        }
        // split drops trailing empty parts but keeps inner ones: "a;;b" stays "a;;b", while "a;;"
        // becomes "a".
        String[] parts = authorities.split(";");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Parts are trimmed, so " com.a.p ; x" gives "com.b.p;x" when "com.a" moves to
            // "com.b".
            sb.append(replacePackagePrefix(part.trim(), oldPackageName, newPackageName));
        }
        return sb.toString();
    }
}
