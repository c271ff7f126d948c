package com.garbezo.openitemcore.lib.remotes.validators;

import android.content.Context;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;

import io.reactivex.Single;

/**
 * Checks an event before it is triggered; an error stops the trigger.
 */
public interface IValidationStrategy {

    /**
     * An error here ends the trigger before it starts.
     */
    Single<IRemoteTriggerEvent> validate(Context context, IRemoteTriggerEvent event);

    String getTag();
}
