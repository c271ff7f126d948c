package com.garbezo.plugins.wyobiaccess.lib.triggers;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.Remote;
import com.garbezo.plugins.wyobiaccess.lib.RemoteTriggerResult;

import io.reactivex.Single;

/**
 * A way to trigger a remote, handed in by the library's caller through RemoteStrategy.Builder.
 */
public interface ITriggerStrategy {

    String getTag();

    /**
     * A failed trigger reaches the caller as an error of the Single.
     */
    Single<RemoteTriggerResult> Trigger(Context ctx, Remote remote);
}
