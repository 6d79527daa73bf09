package app.base.core.license.feature;

/**
 * Stand-in for a licence feature of the billing library: only its class is used, as the key of a
 * Licensing query. With the billing stand-in it is unpaid unless a test marks it purchased.
 * Unlocks hiding views from the layout inspector.
 */
public final class PremiumFeature2 {
    private PremiumFeature2() {
    }
}
