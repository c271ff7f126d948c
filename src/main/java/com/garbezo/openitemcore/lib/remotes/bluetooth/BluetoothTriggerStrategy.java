/*
 * Triggers a Bluetooth remote through BluetoothAPManager as a retrying trigger strategy. trigger
 * first validates the event via the base class, then runs _trigger, which reads the
 * BluetoothRemote's MAC, RSSI, threshold, key, relay and serial number and records each manager
 * response on the event. Errors from validation or triggering go to a retry handler that counts
 * retries on the event under TAG, waits before resubscribing, and finally errors out so the
 * inherited failover hands the event to the next strategy, if any.
 */
package com.garbezo.openitemcore.lib.remotes.bluetooth;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.garbezo.openitemcore.lib.coms.bluetooth.manager.BluetoothAPManager;
import com.garbezo.openitemcore.lib.remotes.IRemote;
import com.garbezo.openitemcore.lib.remotes.TriggerStrategy;
import com.garbezo.openitemcore.lib.remotes.bluetooth.exceptions.BleWeakSignalException;
import com.garbezo.openitemcore.lib.remotes.bluetooth.exceptions.BluetoothRemoteTriggerException;
import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.exceptions.NullRemoteException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BluetoothTriggerStrategy extends TriggerStrategy {

    private static final String TAG = "BluetoothStrategy";
    /**
     * Applied as the retry limit by the constructor; setAllowedRetries or setMaxAllowedRetries can
     * change it afterwards.
     */
    private static final int DEFAULT_RETRY_ALLOWED_RETRIES = 3;
    /**
     * A scan throttle longer than this many milliseconds sends the event to the failover strategy
     * instead of waiting, when one is assigned.
     */
    private static final int THROTTLE_THRESHOLD_MS = 2000;
    private long mCurrentTimeInMilliseconds = 0;

    /**
     * Allows DEFAULT_RETRY_ALLOWED_RETRIES retries before the failover strategy is tried.
     */
    public BluetoothTriggerStrategy() {
        setAllowedRetries(DEFAULT_RETRY_ALLOWED_RETRIES);
    }

    /**
     * Triggers the remote over Bluetooth, retrying on failure and falling over to the failover
     * strategy once the retries are depleted.
     */
    @Override
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, @Nullable IRemoteTriggerEvent event) {
        mCurrentTimeInMilliseconds = System.currentTimeMillis();

        // retryWhen resubscribes to the whole chain above it, so every retry repeats validation as
        // well as the Bluetooth trigger, and onErrorResumeNext only sees an error once the retry
        // handler gives up.
        return super
                .trigger(context, event)
                .flatMap(s -> _trigger(context, s))
                .retryWhen(flowable -> flowable.flatMapSingle(new Function<Throwable, SingleSource<?>>() {

                    /**
                     * Attempt to retry the trigger before throwing exception
                     */
                    @Override
                    public SingleSource<?> apply(Throwable error) throws Exception {
                        Log.d(TAG, "Trigger Failed: Retry (" + (event.getAttemptedRetries(TAG) < getMaximumRetries()) + ")");
                        event.log("[EXCEPTION]", "[" + TAG + "] ", "Trigger Failed: " + error);
                        mCurrentTimeInMilliseconds = System.currentTimeMillis();


                        // attempt to perform the scan the entity a number of times before
                        // notifying the user
                        if (event.getAttemptedRetries(TAG) < getMaximumRetries()) {

                            // While the count stored on the event under TAG is below
                            // getMaximumRetries, the retry is recorded before any wait is chosen,
                            // so a throttle that fails over below still records one; a Single that
                            // emits here makes retryWhen resubscribe, one that errors ends
                            // retrying.
                            event.recordRetry(TAG);

                            if (error instanceof BleScanException) {

                                BleScanException e = (BleScanException) error;
                                // Scan throttled by the system
                                if (e.getReason() == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
                                    Date retrySuggestionDate = e.getRetryDateSuggestion();

                                    // Milliseconds left until the suggested retry time; for
                                    // example a suggestion 5000 ms ahead with a failover assigned
                                    // exceeds 2000 and fails over at once, while without one the
                                    // handler waits the full 5000 ms.
                                    long remainingTimeMS = retrySuggestionDate.getTime() - System.currentTimeMillis();

                                    // With a failover strategy available, fail over instead of waiting out a long throttle.
                                    if (mFailoverStrategy != null && remainingTimeMS > THROTTLE_THRESHOLD_MS) {
                                        return Single.error(new BluetoothRemoteTriggerException(event));
                                    }

                                    // Otherwise wait out the remaining throttle time before retrying
                                    else if (remainingTimeMS > 0) {
                                        Log.d(TAG, "Bluetooth Scan Throttle: " + remainingTimeMS + " Attempting Retry...");

                                        event.log("[QUEUE]", "[" + TAG + "] ", "Retry: " + event.getAttemptedRetries(TAG));
                                        event.log("[INFO] Bluetooth Scan Throttle: " + remainingTimeMS);
                                        return Single.timer(remainingTimeMS, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }

                            // Reached for any other error and for throttles whose suggested time
                            // has already passed; the one-second timer delays the resubscription.
                            event.log("[QUEUE]", "[" + TAG + "] ", "Retry: " + event.getAttemptedRetries(TAG));
                            return Single.timer(1, TimeUnit.SECONDS);
                        }

                        Log.d(TAG, "Depleted Retries: Attempt Failover");

                        // Once retries are used up, this error ends the retry loop and goes via
                        // onErrorResumeNext to failover, which triggers the failover strategy or
                        // re-emits the error when none is set.
                        return Single.error(new BluetoothRemoteTriggerException(event));
                    }
                }))
                .onErrorResumeNext(throwable -> super.failover(context, event, throwable));
    }

    /**
     * Performs one Bluetooth trigger attempt; failures inside the try block, including a failed
     * cast or manager error, come back as an error Single rather than thrown, so the retry handler
     * in trigger sees them.
     */
    private Single<IRemoteTriggerEvent> _trigger(@Nullable Context context, @Nullable IRemoteTriggerEvent event) {
        Log.d(TAG, "[BluetoothStrategy](onTrigger) Attempting... (" + event.getRemoteId() + ")");
        event.log("[" + TAG + "]", "[QUEUE] Remote Trigger...", "(" + event.getRemoteId() + ")");

        // The manager is initialised with the context on every attempt, and getInstance is fetched
        // inside the try, so a failure there becomes an error Single.
        BluetoothAPManager.init(context);

        try {
            BluetoothAPManager.getInstance();

            // An event of another type fails this cast and is reported through the catch; a remote
            // that is null or not a BluetoothRemote falls through to the NullRemoteException at
            // the end.
            BluetoothRemoteTriggerEvent bluetoothRemoteTriggerEvent = (BluetoothRemoteTriggerEvent) event;
            IRemote remoteDescriptor = bluetoothRemoteTriggerEvent.getRemote();
            if (remoteDescriptor != null && remoteDescriptor instanceof BluetoothRemote) {
                BluetoothRemote bluetoothRemote = (BluetoothRemote) remoteDescriptor;
                String macAddress = bluetoothRemote.getMacAddress();
                int rssi = bluetoothRemote.getRSSI();
                // Captured per attempt, so each recorded trigger duration covers only this manager
                // call and its response.
                long currentTime = System.currentTimeMillis();

                // Checked before any connection: an RSSI of -105 against the default threshold of
                // -100 errors with BleWeakSignalException, which the retry handler retries like
                // any other error.
                if (rssi < bluetoothRemote.getSignalThreshold()) {
                    event.log("[" + TAG + "]", "[EXCEPTION] Weak Signal - Device RSSI: ", "" + rssi, " Signal Threshold: ", "" + bluetoothRemote.getSignalThreshold());
                    return Single.error(new BleWeakSignalException());
                }

                else if (!StringHelper.isNullOrEmpty(macAddress)) {
                    Log.d(TAG, "MacAddress: " + macAddress);

                    // With a known MAC address the manager call also receives the RSSI and MAC;
                    // otherwise the shorter overload below is used.
                    return BluetoothAPManager.Trigger(
                            context, bluetoothRemoteTriggerEvent.getTID().toString(),
                            bluetoothRemote.getShortName(), bluetoothRemote.getKey(),
                            bluetoothRemote.getRelay(), bluetoothRemoteTriggerEvent.getMessageType(),
                            bluetoothRemoteTriggerEvent.getContactGUID(), bluetoothRemote.getSerialNo(), bluetoothRemoteTriggerEvent.getExtraData(),
                            rssi, macAddress)
                            .flatMap(response -> {
                                BluetoothTriggerEvent triggerEvent = new BluetoothTriggerEvent();
                                triggerEvent
                                        .setTriggerDuration(System.currentTimeMillis() - currentTime)
                                        .setRSSI(response.getRSSI())
                                        .setResult(response.getResultCode())
                                        .log(response.getResult())
                                        .log(response.getEventLog())
                                        .setError(response.getError());

                                // Result code 0 means success and emits the result of appending
                                // this attempt to the event; any other code still appends the
                                // attempt, keeping failed tries on the event's record, then errors
                                // with the response's error.
                                if (response.getResultCode() == 0)
                                    return Single.just(event.addTriggerEvent(triggerEvent));

                                else {
                                    // Assign found event to our current remote trigger event.
                                    event.addTriggerEvent(triggerEvent);
                                    return Single.error(triggerEvent.getError());
                                }
                            });
                }

                else {

                    // Without a MAC address the manager triggers without RSSI or MAC, and the
                    // response is handled as in the branch above.
                    Log.d(TAG, "No MacAddress Scan");
                    return BluetoothAPManager.Trigger(
                            context, bluetoothRemoteTriggerEvent.getTID().toString(), bluetoothRemote.getShortName(),
                            bluetoothRemote.getKey(), bluetoothRemote.getRelay(), bluetoothRemoteTriggerEvent.getMessageType(),
                            bluetoothRemoteTriggerEvent.getContactGUID(), bluetoothRemote.getSerialNo(), bluetoothRemoteTriggerEvent.getExtraData())
                            .flatMap(response -> {
                                BluetoothTriggerEvent triggerEvent = new BluetoothTriggerEvent();
                                triggerEvent
                                        .setTriggerDuration(System.currentTimeMillis() - currentTime)
                                        .setRSSI(response.getRSSI())
                                        .setResult(response.getResultCode())
                                        .log(response.getResult())
                                        .log(response.getEventLog())
                                        .setError(response.getError());

                                // Remote Trigger Event was processed successfully, resume...
                                if (response.getResultCode() == 0)
                                    return Single.just(event.addTriggerEvent(triggerEvent));

                                // There was an error processing the remote trigger event, resume...
                                else {
                                    event.addTriggerEvent(triggerEvent);
                                    return Single.error(triggerEvent.getError());
                                }
                            });
                }
            }
        }

        catch (Exception ex) {
            Log.e(TAG, "" + ex.toString());
            return Single.error(ex);
        }

        return Single.error(new NullRemoteException());
    }

    /**
     * The same TAG string is the key passed to getAttemptedRetries and recordRetry in the retry
     * handler.
     */
    @Override
    /**
     * TriggerStrategy Inherited Method: Tag is used to identify the strategy.
     */
    public String getTag() {
        return TAG;
    }
}
