package com.garbezo.plugins.wyobiaccess.lib.validators;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.Remote;

import io.reactivex.Single;

import java.util.Map;

/**
 * Checks a remote before it is triggered, handed in by the library's caller through
 * RemoteStrategy.Builder; the values it emits are added to the remote's extras.
 */
public interface IValidationStrategy {

    String getTag();

    /**
     * An empty map adds no extras to the remote.
     */
    Single<Map<String, Object>> doValidation(Context ctx, Remote remote);
}
