/*
 * Holds the state of one remote trigger as the strategies work on it. That state is an append-only
 * log, the final result and duration, a retry count per strategy tag, the attempt sub-events in
 * the order they were added, and string extras by key. The strategies share one instance, so its
 * maps and list are mutable shared state; log is the only synchronized method.
 */
package com.garbezo.openitemcore.lib.remotes.events;

import com.garbezo.openitemcore.lib.remotes.IRemote;
import com.garbezo.openitemcore.lib.remotes.bluetooth.BluetoothTriggerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteTriggerEvent implements IRemoteTriggerEvent {
    private final IRemote mRemote;
    private final StringBuilder mEventLog = new StringBuilder();
    /**
     * A tag with no entry counts as zero retries, which lets recordRetry skip any first-time
     * branch.
     */
    private final Map<String, Integer> mRetries = new HashMap<>();
    private final Map<String, String> mExtras = new HashMap<>();
    /**
     * getTriggerEvents returns this list itself, so holders of it see later additions.
     */
    private final List<BluetoothTriggerEvent> mTriggerEvents = new ArrayList<>();
    /**
     * Null until setResult is called.
     */
    private EventResult mResult;
    private long mDuration;

    public RemoteTriggerEvent(IRemote remote) {
        mRemote = remote;
    }

    public IRemote getRemote() {
        return mRemote;
    }

    @Override
    public synchronized void log(String... messages) {
        mEventLog.append(String.join("", messages)).append("\n");
    }

    @Override
    public void setDuration(long duration) {
        mDuration = duration;
    }

    @Override
    public void setResult(EventResult result) {
        mResult = result;
    }

    @Override
    public EventResult getResult() {
        return mResult;
    }

    @Override
    public int getAttemptedRetries(String strategyTag) {
        Integer retries = mRetries.get(strategyTag);
        // A tag never recorded yields 0 (HashMap also accepts a null tag).
        return retries == null ? 0 : retries;
    }

    @Override
    public void recordRetry(String strategyTag) {
        // Reads and then writes the count: a tag at 2 becomes 3, and an unseen tag is stored as 1.
        mRetries.put(strategyTag, getAttemptedRetries(strategyTag) + 1);
    }

    /**
     * The remote's barcode, which names it to the user.
     */
    @Override
    public String getRemoteId() {
        // Null when the event has no remote, rather than failing.
        return mRemote == null ? null : mRemote.getBarcode();
    }

    @Override
    public IRemoteTriggerEvent addTriggerEvent(BluetoothTriggerEvent triggerEvent) {
        // Duplicates are kept, and returning this lets calls chain.
        mTriggerEvents.add(triggerEvent);
        return this;
    }

    public List<BluetoothTriggerEvent> getTriggerEvents() {
        return mTriggerEvents;
    }

    @Override
    public String getStringExtra(String key) {
        return mExtras.get(key);
    }

    @Override
    public IRemoteTriggerEvent putExtra(String key, String value) {
        // A second put with the same key replaces the earlier value; getStringExtra returns null
        // for a key that was never put.
        mExtras.put(key, value);
        return this;
    }
}
