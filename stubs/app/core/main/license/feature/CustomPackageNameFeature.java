package app.core.main.license.feature;

/**
 * Stand-in for a licence feature of the billing library: only its class is used, as the key of a
 * Licensing query. With the billing stand-in it is unpaid unless a test marks it purchased.
 * Unlocks a custom package name for a clone.
 */
public final class CustomPackageNameFeature {
    private CustomPackageNameFeature() {
    }
}
