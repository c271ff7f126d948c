/*
 * Checks WifiBasedValidationStrategy as the validation stage of a plain TriggerStrategy. The
 * helper turns Wi-Fi on or off and fills the WifiManager shadow with scan results for the given
 * SSIDs. It then triggers the remote with an event whose ProximityWifiSSID extra lists the allowed
 * networks as a comma-separated string. A listed SSID in range passes, while no match or Wi-Fi
 * being off fails with a distinct exception.
 */
package com.garbezo.openitemcore.lib.remotes.validators.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garbezo.openitemcore.lib.remotes.Remote;
import com.garbezo.openitemcore.lib.remotes.TriggerStrategy;
import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.events.RemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions.WifiDisabledException;
import com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions.WifiProximityValidationException;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiBasedValidationStrategyTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final Remote remote = new Remote();
    /**
     * "office" is listed in lower case but matches the scanned "Office" below, so the SSID
     * comparison ignores case.
     */
    private final IRemoteTriggerEvent event = new RemoteTriggerEvent(remote).putExtra("ProximityWifiSSID", "Home,office");
    private final TriggerStrategy strategy = new TriggerStrategy() {
        @Override
        public String getTag() {
            return "WifiValidated";
        }
    };

    /**
     * Each call installs a new validation strategy and replaces the scan list, so two calls in one
     * test do not share scan results; the event and its extras are shared.
     */
    private TestObserver<IRemoteTriggerEvent> trigger(boolean wifiEnabled, String... inRange) {
        wifi.setWifiEnabled(wifiEnabled);
        ScanResult[] results = new ScanResult[inRange.length];
        for (int i = 0; i < inRange.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = inRange[i];
        }
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        strategy.setValidationStrategy(new WifiBasedValidationStrategy());
        TestObserver<IRemoteTriggerEvent> observer = remote.trigger(context, strategy, event).test();
        assertTrue(observer.awaitTerminalEvent(10, TimeUnit.SECONDS));
        return observer;
    }

    @Test
    public void listedSsidInRangePassesAndIsRecorded() {
        // Cafe is not listed and Office is, so the trigger succeeds and EXTRA_MATCHED_SSID holds
        // the SSID as scanned, not as listed.
        trigger(true, "Cafe", "Office").assertResult(event);
        assertEquals(IRemoteTriggerEvent.EventResult.RESULT_OK, event.getResult());
        assertEquals("Office", event.getStringExtra("EXTRA_MATCHED_SSID"));
    }

    @Test
    public void failsWhenNoListedSsidIsInRangeOrWifiIsOff() {
        trigger(true, "Cafe").assertError(WifiProximityValidationException.class);
        // Home is both scanned and listed, yet Wi-Fi being off gives WifiDisabledException, so the
        // enabled check comes before the SSID match.
        trigger(false, "Home").assertError(WifiDisabledException.class);
    }
}
