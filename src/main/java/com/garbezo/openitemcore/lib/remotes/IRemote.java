package com.garbezo.openitemcore.lib.remotes;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;

import io.reactivex.Single;

public interface IRemote {

    /**
     * Supplies whether authentication is required; in Remote only the callback's presence is
     * checked.
     */
    interface AuthenticationRequiredCallback {

        public boolean isAuthRequired();
    }

    /**
     * May be null; the base Remote always returns null.
     */
    @Nullable
    Location getLocation();

    /**
     * Returns the remote for chaining; the base Remote ignores the value.
     */
    IRemote setLocation(@Nullable Location location);
    /**
     * Remote.isAutoTriggerable
     * @return true if remote input can be triggered automatically.
     */
    public boolean isAutoTriggerable();

    /**
     * True when an authentication callback has been assigned.
     */
    public boolean isAuthenticationRequired();

    /**
     * Remote.isAutoTriggerable : Determines if remote input should be triggered automatically.
     */
    public void isAutoTriggerable(boolean autoTriggerable);

    /**
     * Assigns the callback that marks the remote as requiring authentication.
     */
    public void isAuthenticationRequired(AuthenticationRequiredCallback authenticationRequiredCallback);

    /**
     * Asynchronously trigger the remote using the given strategy.
     * @return Single
     */
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, ITriggerStrategy triggerStrategy);

    /**
     * Asynchronously trigger the remote using the given strategy and event.
     * @return Single
     */
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, ITriggerStrategy triggerStrategy, IRemoteTriggerEvent triggerEvent);

    /**
     * Append text to the remote name.
     * @param tag Additional Remote.Tag.
     */
    public IRemote addTag(String tag);

    /**
     * Gets the remotes device address.
     */
    public String getAddress();

    /**
     * Gets the relay number, the part of the barcode after the dot.
     */
    int getRelay();

    /**
     * Named for a MAC address, but the base Remote stores it as Address, not as the Bluetooth
     * extra.
     */
    IRemote setAddress(String macAddress);

    /**
     * Gets the remote serial no, the part of the barcode before the dot.
     */
    public String getSerialNo();


    /**
     * Gets the remote text. This is the external barcode read from the hand held scanner.
     */
    public String getBarcode();

    /**
     * Sets the remote text. This is the external barcode read from the hand held scanner.
     */
    public IRemote setBarcode(String barcode);

    /**
     * Bluetooth Remote Method to retrieve the remotes short name or broadcast APID from hand held scanner.
     */
    String getShortName();

    /**
     * Set APID / Short Name.
     */
    IRemote setShortName(String shortName);

    /**
     * Assign an extra object entity to the remote.
     */
    IRemote putExtra(String key, Object value);

    /**
     * Retrieve a previously assigned extra from the remote.
     */
    Object getExtra(String key);
}
