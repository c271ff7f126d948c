package com.garbezo.openitemcore.lib.remotes.events;

import com.garbezo.openitemcore.lib.remotes.bluetooth.BluetoothTriggerEvent;

/**
 * One trigger of a remote through its strategies: log, result, retries per strategy, the
 * sub-events of each attempt and extras that the strategies read.
 */
public interface IRemoteTriggerEvent {

    /**
     * The result stays null until setResult is called.
     */
    enum EventResult {
        RESULT_OK,
        RESULT_FAIL
    }

    /**
     * Appends the given parts as one line to the event log.
     */
    void log(String... messages);

    void setDuration(long duration);

    void setResult(EventResult result);

    EventResult getResult();

    /**
     * Retries recorded so far by the strategy with this tag.
     */
    int getAttemptedRetries(String strategyTag);

    /**
     * Adds one to this tag's count; a tag never recorded starts at 0.
     */
    void recordRetry(String strategyTag);

    String getRemoteId();

    /**
     * Adds the sub-event of one attempt and returns this event.
     */
    IRemoteTriggerEvent addTriggerEvent(BluetoothTriggerEvent triggerEvent);

    String getStringExtra(String key);

    /**
     * Returns this event so calls can chain.
     */
    IRemoteTriggerEvent putExtra(String key, String value);
}
