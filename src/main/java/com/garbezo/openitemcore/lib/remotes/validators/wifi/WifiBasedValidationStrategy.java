/*
 * Checks that the device is near an accepted Wi-Fi network before a remote trigger goes on.
 * validate reads a comma-separated SSID list from the trigger's extras. Each subscription to the
 * returned Single starts a scan, waits four seconds on a Timer thread, then matches the scan
 * results through getProximityWifiSSID. A match is stored back on the trigger and the trigger is
 * emitted; no match, or Wi-Fi being off, ends in an error.
 */
package com.garbezo.openitemcore.lib.remotes.validators.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.validators.IValidationStrategy;
import com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions.WifiDisabledException;
import com.garbezo.openitemcore.lib.remotes.validators.wifi.exceptions.WifiProximityValidationException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Single;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Strategy to validate whether we're there
 * simply by scanning for valid wifi
 */
public class WifiBasedValidationStrategy implements IValidationStrategy {

    /* region [Variables] */
    private static final String TAG = "WifiValidation";

    /**
     * Extra key whose value lists the accepted SSIDs, separated by commas.
     */
    String EXTRA_VALID_WIFI_SSID_LIST = "ProximityWifiSSID";
    /**
     * Extra key under which the matched SSID is written onto the trigger on success.
     */
    String EXTRA_MATCHED_SSID = "EXTRA_MATCHED_SSID";
    /* endregion [Variables] */

    /* region [Private Functions] */
    private String getProximityWifiSSID(String[] validSSID, List<ScanResult> discoveredWifi){

        // The accepted list sets the priority and case is ignored: with accepted "Home,Office" and
        // scanned "OFFICE" and "home", "Home" is checked first, so the scanned spelling "home" is
        // returned. Null results or no match give null.
        if(discoveredWifi != null){
            for(String item : validSSID){
                for(ScanResult network : discoveredWifi){

                    if(item.equalsIgnoreCase(network.SSID)){
                        return network.SSID;
                    }

                }
            }
        }


        return null;
    }
    /* endregion [Private Functions] */

    /* region [Public Implementations] */
    @Override
    public Single<IRemoteTriggerEvent> validate(Context ctx, IRemoteTriggerEvent trigger) {
        Log.d(TAG, "Performing Validation");

        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String validWifiSSIDs = trigger.getStringExtra(EXTRA_VALID_WIFI_SSID_LIST);
        // Entries are not trimmed, so "Home, Office" yields " Office", which only matches an SSID
        // with that leading space.
        final String[] ssids = validWifiSSIDs.split(",");

        trigger.log("[Exception]", "[" + TAG + "] Valid Proximity SSIDs:", validWifiSSIDs);

        return Single.create(e -> {

            if(wifiManager.isWifiEnabled()){

                // The scan is only requested here; results are read after the 4000 ms delay,
                // whether or not a new scan has finished by then.
                wifiManager.startScan();

                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // One-shot timer: its thread ends once this task has run
                        t.cancel();
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        String matchedSSID = getProximityWifiSSID(ssids, scanResults);

                        // The count covers every network in the scan results, not only accepted
                        // ones.
                        trigger.log("[" + TAG + "]", "Valid SSIDs in Range: "+ scanResults.size());

                        if(!StringHelper.isNullOrEmpty(matchedSSID)){
                            trigger.log("[" + TAG + "]","Valid Wifi SSID Found: "+ matchedSSID);
                            trigger.putExtra(EXTRA_MATCHED_SSID, matchedSSID);
                            // Emission happens on the Timer's thread, so subscribers receive the
                            // result there.
                            e.onSuccess(trigger);
                        }else{
                            trigger.log(TAG,"Valid Wifi SSID Not Found.");
                            e.onError(new WifiProximityValidationException());
                        }
                    }
                }, 4000);
            }else{
                e.onError(new WifiDisabledException());
            }
        });
    }

    @Override
    public String getTag() {
        return TAG;
    }
    /* endregion [Public Implementations] */
}
