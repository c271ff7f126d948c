package com.garbezo.openitemcore.lib.remotes;

import android.content.Context;

import androidx.annotation.Nullable;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.validators.IValidationStrategy;

import io.reactivex.Single;
import io.reactivex.exceptions.CompositeException;

/**
 * Base strategy: validation, optional failover chain and a retry limit.
 */
public abstract class TriggerStrategy implements ITriggerStrategy {

    protected IValidationStrategy mValidationStrategy;
    protected int mMaxAllowedRetries;
    protected ITriggerStrategy mFailoverStrategy;

    @Override
    public abstract String getTag();

    /**
     * Validates the event with the assigned validation strategy, logging any validation errors.
     * Returns the event unchanged if no validation strategy is assigned.
     */
    @Override
    public Single<IRemoteTriggerEvent> validate(@Nullable Context context, @Nullable IRemoteTriggerEvent event) {
        // Validate the strategy and log any errors that arise.
        return (mValidationStrategy != null ? mValidationStrategy.validate(context, event).doOnError(e -> {
                    // Log validation exception
                    if (e instanceof CompositeException) {
                        // Each wrapped cause of a composite error is logged separately so none is
                        // hidden.
                        for (Throwable throwable : ((CompositeException) e).getExceptions())
                            event.log("[Exception][Validation]", "" + mValidationStrategy.getTag() + ":", " " + throwable.toString());

                    } else event.log("[Exception][Validation]", "" + mValidationStrategy.getTag() + ":", " " + e.toString());
        }) : Single.just(event));
    }

    /**
     * Base trigger: validates the event. Strategies extend this with their own trigger logic.
     */
    @Override
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, @Nullable IRemoteTriggerEvent event) {
        // Subclasses call this first so validation errors stop the trigger before any device work.
        return validate(context, event);
    }

    /**
     * Hands the event to the failover strategy if one is assigned, otherwise returns the given
     * error.
     */
    @Override
    public Single<IRemoteTriggerEvent> failover(Context context, IRemoteTriggerEvent event, Throwable e) {
        // The failover strategy receives the same event, so its log and retry counts carry over.
        if (mFailoverStrategy != null) {
            // Notify our surroundings of the event.
            event.log("[QUEUE] Preform trigger fail over mechanism...  ( " + mFailoverStrategy.getTag() + " )");
            // The original error is dropped once failover is taken.
            return mFailoverStrategy.trigger(context, event);

        } else return Single.error(e);
    }

    /**
     * Sets the strategy to fall over to and returns it.
     *
     * @param triggerStrategy Strategy to fall over to if this strategy fails.
     */
    @Override
    public ITriggerStrategy setFailoverStrategy(ITriggerStrategy triggerStrategy) {
        mFailoverStrategy = triggerStrategy;
        // Returns the new strategy, not this one, so chained calls configure the failover next.
        return triggerStrategy;
    }

    /**
     * Same as setMaxAllowedRetries.
     */
    @Override
    public void setAllowedRetries(int retries) {
        setMaxAllowedRetries(retries);
    }

    /**
     * Sets the strategy that validates an event before it is triggered.
     */
    public void setValidationStrategy(IValidationStrategy validationStrategy) {
        mValidationStrategy = validationStrategy;
    }

    /**
     * Sets the maximum retries a triggerEvent may sustain.
     */
    public void setMaxAllowedRetries(int retries) {
        mMaxAllowedRetries = retries;
    }

    /**
     * Inherited Method : Gets the maximum retries defined for this trigger
     **/
    @Override
    public int getMaximumRetries() {
        return mMaxAllowedRetries;
    }
}
