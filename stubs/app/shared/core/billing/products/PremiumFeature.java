package app.shared.core.billing.products;

/**
 * Stand-in for the billing library's product: the premium upgrade. It is offered in
 * Licensing.products, and its class is the key for licence queries.
 */
public class PremiumFeature {
    public PremiumFeature() {
    }

    @Override
    public String toString() {
        return "PremiumFeature";
    }
}
