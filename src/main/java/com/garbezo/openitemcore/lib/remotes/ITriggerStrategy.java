/*
 * Contract for one way of triggering a remote, where every step takes an IRemoteTriggerEvent and
 * emits it as a Single. Validate and trigger accept a null context or event, so implementations
 * must cope with either. Failover receives the error that ended a step, and a strategy can name
 * another strategy to fall back on and cap its own retries.
 */
package com.garbezo.openitemcore.lib.remotes;

import android.content.Context;

import androidx.annotation.Nullable;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;

import io.reactivex.Single;

public interface ITriggerStrategy {

    /**
     * Identifies the strategy, also in the retry counts of an event.
     */
    String getTag();

    Single<IRemoteTriggerEvent> validate(@Nullable Context context, @Nullable IRemoteTriggerEvent event);

    Single<IRemoteTriggerEvent> trigger(@Nullable Context context, @Nullable IRemoteTriggerEvent event);

    Single<IRemoteTriggerEvent> failover(Context context, IRemoteTriggerEvent event, Throwable e);

    ITriggerStrategy setFailoverStrategy(ITriggerStrategy triggerStrategy);

    void setAllowedRetries(int retries);

    int getMaximumRetries();
}
