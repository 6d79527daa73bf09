package com.ralralor.appclones;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;

import app.base.core.license.feature.PremiumFeature2;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.shared.core.install.UpdateChecker;
import base.app.common.licensing.features.HugeDonationLicense;
import core.app.common.license.feature.PreferencesEditorFeature;

/**
 * Base of the Robolectric test classes. Each test gets a new Application with its own data folder,
 * but static fields live on: this clears those that keep an earlier test's context, files or state.
 */
public abstract class AppTestCase {

    @Before
    public void forgetEarlierTests() throws Exception {
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        CloneSettingsRepository.sInstance = null;
        AppIssues.sInstance = null;
        UpdateChecker.instance = null;
        Config.CURRENT = new Config();
        for (Class<?> feature : new Class<?>[] {PremiumFeature.class, PremiumFeature2.class,
                PreferencesEditorFeature.class, HugeDonationLicense.class}) {
            Licensing.setPurchasedForTesting(feature, false);
        }
    }
}
