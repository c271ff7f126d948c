package com.garbezo.openitemcore.lib.remotes;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.RxBleDevice;
import com.garbezo.openitemcore.lib.remotes.events.IRemoteTriggerEvent;
import com.garbezo.openitemcore.lib.remotes.events.RemoteTriggerEvent;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Remote
 * Base class from which all remote types derive.
 */
public class Remote implements IRemote {
    /**
     * Remote.Address : The physicals device address.
     */
    protected String Address;

    /**
     * Remote.RemoteName (Tag) : A tag that can be appended to a remote.
     */
    protected String RemoteName = "";

    /**
     * Remote.ShortName : The short name (APID) of the remote.
     */
    protected String ShortName;

    /**
     * Remote.Barcode : The barcode of the remote or serialno of the remote.
     */
    protected String Barcode;

    /**
     * Remote.Extras : Map containing any other additional values.
     */
    protected Map<String, Object> Extras = new HashMap<>();

    /**
     * Remote.isAutoTriggerable : Determines if remote input should be triggered automatically.
     */
    protected boolean isAutoTriggerable;

    /**
     * Callback whose presence marks the remote as requiring authentication.
     */
    protected transient AuthenticationRequiredCallback mAuthenticationRequiredCallback;

    public Location getLocation() {
        return null;
    }

    public IRemote setLocation(Location location) {
        return this;
    }

    /**
     * Assign an extra object entity to the remote.
     */
    public IRemote putExtra(String key, Object value) {
        Extras.put(key, value);
        return this;
    }

    /**
     * Retrieve a previously assigned extra from the remote.
     */
    public Object getExtra(String key) {
        return Extras.get(key);
    }

    /**
     * Asynchronously trigger the remote with the given strategy, recording the duration and
     * result on the event.
     * @return a Single that emits the event on success or the trigger error.
     */
    @Override
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, ITriggerStrategy strategy, IRemoteTriggerEvent event) {
        long startTime = System.currentTimeMillis();
        return strategy
                .trigger(context, event)
                .doFinally(() -> { event.setDuration(System.currentTimeMillis() - startTime); })
                .doOnError(e -> {
                    // Runs before doOnSuccess and marks the event failed; the error still
                    // propagates to the subscriber.
                    event.log("[Remote][EXCEPTION]", "Remote Trigger Exception - ", "" + e.toString());
                    event.setResult(IRemoteTriggerEvent.EventResult.RESULT_FAIL);
                })
                .doOnSuccess(s -> {
                    // Logs on the emitted event, which may be a different object than the one
                    // passed in.
                    s.log("[Remote][TRIGGER]", "Remote Successfully Triggered...", "("+ getBarcode() +")");
                    s.setResult(IRemoteTriggerEvent.EventResult.RESULT_OK);
                });

    }

    /**
     * Asynchronously trigger the remote with the given strategy and a new event.
     * @return a Single that emits the event on success or the trigger error.
     */
    @Override
    public Single<IRemoteTriggerEvent> trigger(@Nullable Context context, ITriggerStrategy strategy) {
        // A fresh event is created per call, so retry counts start from zero each time.
        IRemoteTriggerEvent event = new RemoteTriggerEvent(this);

        // Trigger the remote using the strategy and assigned event.
        return trigger(context, strategy, event);
    }

    /**
     * Gets the relay number, the part of the barcode after the dot, or -1.
     */
    @Override
    public int getRelay() {

        // -1 means no relay: empty barcode, no single dot, or a non-numeric part after the dot.
        int relay = -1;
        try {

            // For example "A123.4" splits into "A123" and "4", giving relay 4.
            String[] splitBarcode;
            if (StringHelper.isNullOrEmpty(Barcode))
                splitBarcode = null;

            else
                splitBarcode = Barcode.split("\\.");

            // Barcodes with zero or several dots, such as "A.1.2", give no relay.
            if (splitBarcode != null && splitBarcode.length == 2)
                relay = Integer.parseInt(splitBarcode[1]);

        } catch (Exception ignored) { }

        return relay;
    }

    public String getSerialNo()
    {
        String[] splitBarcode;
        if (StringHelper.isNullOrEmpty(Barcode))
            splitBarcode = null;

        else
            splitBarcode = Barcode.split("\\.");
        // Same split rule as getRelay; "A123.4" gives "A123", anything else gives an empty string.
        if (splitBarcode != null && splitBarcode.length == 2) {
            return splitBarcode[0];
        }
        return "";
    }

    /*
     * Getter / Setter for the Remote Barcode found under the Remote model.
     */
    @Override
    public String getBarcode() { return Barcode; }

    /*
     * Getter / Setter for the Remote Barcode found under the Remote model.
     */
    @Override
    public IRemote setBarcode(String barcode) { this.Barcode = barcode; return this; }

    /*
     * Getter / Setter for the Remote Address found under the Remote model.
     */
    @Override
    public String getAddress() { return Address; }

    /*
     * Getter / Setter for the Remote Address found under the Remote model.
     */
    @Override
    public IRemote setAddress(String address) { this.Address = address; return this;}

    /**
     * Getter / setter which underlying model property ShortName
     */
    @Override
    public String getShortName() {
        return ShortName;
    }

    /**
     * Getter / setter which underlying model property ShortName
     */
    @Override
    public IRemote setShortName(String shortName) {
        this.ShortName = shortName;
        return this;
    }

    /**
     * Appends the given text to the remote name.
     */
    @Override
    public IRemote addTag(String remoteName) { RemoteName += remoteName; return this; }

    @Override
    public boolean isAutoTriggerable() {
        return isAutoTriggerable;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return mAuthenticationRequiredCallback != null;
    }

    @Override
    public void isAutoTriggerable(boolean isAutoTriggerable) {
        this.isAutoTriggerable = isAutoTriggerable;
    }
    @Override
    public void isAuthenticationRequired(AuthenticationRequiredCallback authenticationRequiredCallback) {
        mAuthenticationRequiredCallback = authenticationRequiredCallback;
    }

    /**
     * Method used to determine if remote has a BLE v2 ShortName.
     */
    public boolean isBLEv2Remote() {
        // Uses the case-sensitive lowercase check; the uppercase form is tested by
        // isShortNameBLEv1.
        return isShortNameBLEv2(getShortName());
    }

    /**
     * Method used to determine if the ShortName starts with a BLE prefix letter.
     */
    public static boolean isShortNameBLE(String shortName) {

        // Throws NullPointerException on null and StringIndexOutOfBoundsException on an empty
        // name; no length check here.
        String shortNameFirstLetter = ""+ Objects.requireNonNull(shortName).charAt(0);
        return
                "c".equalsIgnoreCase(shortNameFirstLetter) ||
                        "m".equalsIgnoreCase(shortNameFirstLetter);
    }

    public static boolean isShortNameOrHasMacBLE(RxBleDevice device)
    {
        // An unnamed device with a MAC address is accepted without any name check.
        if (StringHelper.isNullOrEmpty(device.getName()) && !StringHelper.isNullOrEmpty(device.getMacAddress()))
            return true;

        // Named devices must have a 13-character name starting with c or m in either case.
        if (device.getName() ==  null || device.getName().length() != 13)
            return false;

        String shortNameFirstLetter = ""+ device.getName().charAt(0);
        return
                "c".equalsIgnoreCase(shortNameFirstLetter) ||
                        "m".equalsIgnoreCase(shortNameFirstLetter);
    }

    // Helper method that determines if ShortName is valid or not.
    public static boolean isShortNameBLEv2(String shortName) {
        boolean _isRemoteBLEv2 = false;

        // Determine first character
        if (!StringHelper.isNullOrEmpty(shortName) && shortName.length() == 13) {
            String shortNameFirstLetter = "" + shortName.charAt(0);
            // Only lowercase c or m counts as v2; uppercase is v1.
            if ("c".equals(shortNameFirstLetter) || "m".equals(shortNameFirstLetter))
                _isRemoteBLEv2 = true;
        }
        return _isRemoteBLEv2;
    }

    // Helper method that determines if ShortName is valid or not.
    public static boolean isShortNameBLEv1(String shortName) {
        boolean _isRemoteBLEv1 = false;
        if (!StringHelper.isNullOrEmpty(shortName) && shortName.length() == 13) {
            String shortNameFirstLetter = "" + shortName.charAt(0);
            if ("C".equals(shortNameFirstLetter) || "M".equals(shortNameFirstLetter))
                _isRemoteBLEv1 = true;
        }
        return _isRemoteBLEv1;
    }
}
