package base.app.common.licensing.features;

/**
 * Stand-in for a licence feature of the billing library: only its class is used, as the key of a
 * Licensing query. With the billing stand-in it is unpaid unless a test marks it purchased.
 * Unlocks loading a custom key store file.
 */
public final class HugeDonationLicense {
    private HugeDonationLicense() {
    }
}
