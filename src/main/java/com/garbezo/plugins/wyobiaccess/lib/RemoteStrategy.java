package com.garbezo.plugins.wyobiaccess.lib;

import android.content.Context;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.UnspecifiedRemoteIDException;
import com.garbezo.plugins.wyobiaccess.lib.triggers.ITriggerStrategy;
import com.garbezo.openitemcore.lib.utils.StringHelper;
import com.garbezo.plugins.wyobiaccess.lib.validators.IValidationStrategy;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * There are 2 types of Use Cases requested in the Access Control section:
 * 1. Authentication - i.e. Given a rfid card and pin code verify me
 * 2. Register - i.e. Given a guest, rfid card, pin code, hid token, picture create it
 * For the above there are a couple operations that need to happen i.e. Grant Access could be via
 * HID Token or Bluetooth or Authentication or Create. Since most of the Operations will be similar, we will utilise a Strategy Pattern to encapsulate the operations
 * The Remote Strategy Utilises flatMaps
 *
 * Todo - Add Validator support, Trigger support and ability to do case specific actions
 * ToDo - The Trigger Action happens on the main thread has to be externalized
 */
public class RemoteStrategy {
    private static final String TAG = "RemoteStrategy";

    private ITriggerStrategy mTriggerStrategy;
    private IValidationStrategy mValidationStrategy;
    private ITriggerStrategy mFailoverStrategy;
    private int mRetries;

    public static final String PARAM_IMAGE = "PhotoData";
    public static final String PARAM_BARCODE = "Barcode";

    public enum RemoteType {
        Online,
        OnlineBarcode,
        Bluetooth,
        BluetoothWithOnlineFailover,
        BluetoothBarcode,
        Authentication,
        VisitorCheckin
    }


    @Override
    public String toString() {
        return "-------------------"
                + "\nValidation Strategy: " + (mValidationStrategy == null ? "" : mValidationStrategy.getTag())
                + "\nTrigger Strategy: " + (mTriggerStrategy == null ? "" : mTriggerStrategy.getTag())
                + "\nFail over Strategy: " + (mFailoverStrategy == null ? "" : mFailoverStrategy.toString())
                + "\n-------------------";
    }

    public int getRetries() {
        return mRetries;
    }

    public Single<RemoteTriggerResult> doTrigger(Context ctx, Remote remote) {
        // The remote ID is checked first, before validation or trigger run.
        if (StringHelper.isNullOrEmpty(remote.getRemoteID()))
            return Single.error(new UnspecifiedRemoteIDException());

        Log.d(TAG, "Preform Trigger\n" + toString());
        if (mValidationStrategy != null) {
            Log.d(TAG, "Preform Validation Strategy: " + mValidationStrategy.getTag());
            remote.log("Preforming Validation Strategy: " + mValidationStrategy.getTag());
            long startTime = System.currentTimeMillis();
            // Validation errors are only logged here; they skip the trigger and the failover and
            // reach the caller.
            return mValidationStrategy.doValidation(ctx, remote).doOnError(
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                            if (throwable instanceof CompositeException) {
                                CompositeException ex = (CompositeException) throwable;
                                for (Throwable e : ex.getExceptions()) {
                                    remote.log("Validation Exception: " + e.toString());
                                }
                            } else {
                                remote.log("Validation Exception: " + throwable.toString());
                            }
                        }
                    }
            ).flatMap(new Function<Map<String, Object>, SingleSource<RemoteTriggerResult>>() {
                @Override
                public SingleSource<RemoteTriggerResult> apply(Map<String, Object> map) throws Exception {
                    // Values from validation are copied into the remote's extras before the
                    // trigger, replacing earlier values with the same key.
                    for (String key : map.keySet()) {
                        remote.addExtra(key, map.get(key));
                    }
                    remote.log("Validation Duration: " + (System.currentTimeMillis() - startTime));
                    return _doTrigger(ctx, remote);
                }
            });
        } else {
            return _doTrigger(ctx, remote);
        }
    }

    private Single<RemoteTriggerResult> _doTrigger(Context ctx, Remote remote) {
        if (mTriggerStrategy != null) {
            Log.d(TAG, "Preform Trigger Strategy: " + mTriggerStrategy.getTag());
            remote.log("Preform Trigger Strategy: " + mTriggerStrategy.getTag());
            //Retry up to the configured number of attempts, then fall back to the failover strategy
            return mTriggerStrategy.Trigger(ctx, remote).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {

                    if (throwable instanceof CompositeException) {
                        CompositeException ex = (CompositeException) throwable;
                        for (Throwable e : ex.getExceptions()) {
                            remote.log("Trigger Exception: " + e.toString());
                        }
                    } else {
                        remote.log("Trigger Exception: " + throwable.toString());
                    }
                }
            }).retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                @Override
                public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                    // Runs once per subscription, so each trigger counts its own retries from 0
                    final AtomicInteger retryAttempts = new AtomicInteger(0);
                    return throwableFlowable.flatMapSingle(new Function<Throwable, SingleSource<?>>() {
                        @Override
                        public SingleSource<?> apply(Throwable e) throws Exception {

                            Log.d(TAG, "Trigger Exception: " + e);

                            // A TimeoutException is never retried and passes straight to failover.
                            if (e instanceof TimeoutException) {
                                return Single.error(e);
                            }

                            if (retryAttempts.get() < getRetries()) {
                                retryAttempts.incrementAndGet();
                                Log.d(TAG, "Retry Attempt: " + retryAttempts.get() + " - " + remote.getTag());
                                remote.log("Retry Attempt: " + retryAttempts.get());
                                //If the Bluetooth scan is being throttled, delay for the suggested duration
                                if (e instanceof BleScanException) {
                                    BleScanException bex = (BleScanException) e ;
                                    if(bex.getReason() == BleScanException.UNDOCUMENTED_SCAN_THROTTLE ) {
                                        // For example, a suggested retry 3000 ms from now waits
                                        // 3000 ms; a time already passed falls back to the 1 s
                                        // delay.
                                        long waitTime = bex.getRetryDateSuggestion().getTime() - System.currentTimeMillis();
                                        Log.d(TAG, "Unthrottled Exception: " + waitTime);
                                        if (waitTime > 0){
                                            remote.log("Scan Throttle: " + waitTime);
                                            return Single.timer(waitTime, TimeUnit.MILLISECONDS);
                                        } //else just continue with a 1 second timer
                                    }
                                }

                                return Single.timer(1, TimeUnit.SECONDS);

                            } else {
                                // Once retries run out the last error goes to onErrorResumeNext,
                                // which tries the failover.
                                return Single.error(e);
                            }
                        }
                    });
                }
            }).onErrorResumeNext(new Function<Throwable, SingleSource<? extends RemoteTriggerResult>>() {
                @Override
                public SingleSource<? extends RemoteTriggerResult> apply(Throwable throwable) throws Exception {
                    Log.d(TAG, "Attempting Failover");
                    return _doFailover(ctx, remote, throwable);
                }
            });
        } else {
            // A missing trigger strategy fails at once, with no retry and no failover.
            return Single.error(new Exception("Trigger Strategy Not Provided"));
        }
    }

    private Single<RemoteTriggerResult> _doFailover(Context ctx, Remote remote, Throwable ex) {
        if (mFailoverStrategy != null) {
            Log.d(TAG, "Preforming Failover Strategy: " + mFailoverStrategy.getTag());
            remote.log("Preforming Failover Strategy: " + mFailoverStrategy.getTag());
            return mFailoverStrategy.Trigger(ctx, remote);
        } else {
            // Without a failover, the caller gets the error that ended the retries.
            return Single.error(ex);
        }
    }

    public void setTriggerStrategy(ITriggerStrategy strategy) {
        mTriggerStrategy = strategy;
    }

    public void setValidationStrategy(IValidationStrategy strategy) {
        mValidationStrategy = strategy;
    }

    public void setFailoverStrategy(ITriggerStrategy strategy) {
        mFailoverStrategy = strategy;
    }

    public void setRetryAttempts(int retries) {
        // Zero or a negative value means no retries.
        mRetries = retries;
    }

    /**
     * Remote Flow Helper
     * Todo - Add Validation.
     */
    public static class Builder {

        private RemoteStrategy mInstance;

        /**
         * Constructor
         */
        public Builder() {
            mInstance = new RemoteStrategy();
        }

        /**
         * Sets the Applications Trigger Strategy
         * @param strategy
         * @return A chainable Builder
         */
        public Builder setTriggerStrategy(ITriggerStrategy strategy){
            mInstance.setTriggerStrategy(strategy);
            return this;
        }

        /**
         * Sets the Applications Validation Strategy
         * @param strategy
         * @return
         */
        public Builder setValidationStrategy(IValidationStrategy strategy){
            mInstance.setValidationStrategy(strategy);
            return this;
        }

        /**
         * Sets Application Failover Strategy
         * @param strategy
         * @return
         */
        public Builder setFailoverStrategy(ITriggerStrategy strategy){
            mInstance.setFailoverStrategy(strategy);
            return this;
        }

        /**
         * Sets Number of Retry Attempts to do.
         * @param attempts
         * @return
         */
        public Builder setRetryAttempts(int attempts){
            mInstance.setRetryAttempts(attempts);
            return this;
        }

        public RemoteStrategy build(){
            return mInstance;
        }
    }
}
