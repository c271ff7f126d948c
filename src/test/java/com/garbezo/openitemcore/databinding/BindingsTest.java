/*
 * Robolectric test that inflates every generated view binding through one shared LayoutInflater.
 * For each binding it checks that the expected child views are bound to non-null fields.
 */
package com.garbezo.openitemcore.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /**
     * Material widgets in these layouts need a Material Components theme to inflate, so the
     * application context is wrapped in one.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light));

    @Test
    public void everyBindingInflatesItsLayoutAndFindsItsViews() {
        ActivityBarcodeScannerBinding scanner = ActivityBarcodeScannerBinding.inflate(inflater);
        assertNotNull(scanner.switchFlashlight);
        assertNotNull(scanner.zxingBarcodeScanner);

        BannerActionBinding action = BannerActionBinding.inflate(inflater);
        assertNotNull(action.btnAction);
        assertNotNull(action.tvBanner);
        assertNotNull(action.tvDetails);

        BannerInfoBinding info = BannerInfoBinding.inflate(inflater);
        assertNotNull(info.tvBanner);
        assertNotNull(info.tvDetails);

        DialogProgressBinding progress = DialogProgressBinding.inflate(inflater);
        assertNotNull(progress.tvProgressDialogTitle);
        assertNotNull(progress.tvProgressDialogDescription);
        assertNotNull(progress.vProgressBar);

        // These two bindings are checked for one view each, so their binding objects are not kept.
        assertNotNull(ItemUiActionBinding.inflate(inflater).btnAction);
        assertNotNull(ModuleControllerBinding.inflate(inflater).moduleContainer);

        SettingGroupBinding group = SettingGroupBinding.inflate(inflater);
        // The card is the layout's root view, so the binding's root and its card field must be the
        // same object.
        assertSame(group.getRoot(), group.cardSettingsOption);
        assertNotNull(group.vehicleContainer);
    }
}
