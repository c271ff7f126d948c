package com.garbezo.plugins.wyobiaccess.lib;

import android.content.Context;
import android.util.Log;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.NullStrategyException;
import com.garbezo.openitemcore.lib.utils.StringHelper;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *
 * This class is a descriptor ie. it just lists it's attributes;
 * 1. The address of the remote eg. HTTP Address, Bluetooth ID etc.
 * 2. The trigger strategy eg. Online, Bluetooth or both.
 */
public class Remote {

    private static final String TAG = "Remote";
    private String mRemoteType;
    private RemoteStrategy mStrategy;
    private String mTag;
    private String mRemoteID;
    private String mRemoteTypeIdentifier;
    private String mRemoteName;
    private String mRemoteAddress;
    private StringBuilder mLogger;
    private long mTimestamp;
    private UUID mTransactionID;

    private Map<String, Object> mExtraData;

    /**
     * Every Remote gets a random transaction ID and type "Remote" until a subclass calls
     * setRemoteType.
     */
    protected Remote(String remoteID){
        mRemoteType = "Remote";
        mTag = "";
        mRemoteTypeIdentifier = "";
        mRemoteID = remoteID;

        mLogger = new StringBuilder();
        mExtraData = new HashMap<>();
        mTransactionID = UUID.randomUUID();

    }

    /**
     * Sets Remote Type
     * @param remoteType
     */
    protected void setRemoteType(String remoteType){
        mRemoteType = remoteType;
    }

    /**
     * Sets Remote Strategy
     * @param strategy
     */
    public void setStrategy(RemoteStrategy strategy){
        mStrategy = strategy;
    }

    /**
     * Sets the remote's name
     * @param name
     */
    public void setRemoteName(String name){
        mRemoteName = name;
    }

    /**
     * Let's set the remote's address
     * @param address
     */
    public void setRemoteAddress(String address){
        mRemoteAddress = address;
    }

    /**
     * Trigger Remote and returns the result
     * @return
     */
    public Single<RemoteTriggerResult> Trigger(Context ctx){
        Log.d(TAG, "Do Trigger");
        // The log is shared across calls, so triggering again appends to the earlier trace rather
        // than starting over.
        log("Workitem GUID: " + mTransactionID.toString());

        if(mStrategy != null){
            // The start time is set only when a strategy exists; without one getDuration counts
            // from the epoch.
            mTimestamp = System.currentTimeMillis();
            log(getRemoteType());
            return mStrategy.doTrigger(ctx, this);
        } else
            return Single.error(new NullStrategyException());
    }

    /**
     * Gets a unique transaction ID
     * @return
     */
    public UUID getTransactionID(){
        return mTransactionID;
    }

    /**
     * Gets the system duration since this remote was triggered.
     * @return
     */
    public long getDuration(){
        // Before any Trigger, mTimestamp is 0, so this returns the current epoch time in ms.
        return System.currentTimeMillis() - mTimestamp;
    }


    /**
     * Gets the Remote ID in the system
     * @return
     */
    public String getRemoteID(){
        return mRemoteID;
    }

    /**
     * Adds a log message
     * @param msg
     */
    public void log(String msg){
        Log.d(TAG, msg);
        mLogger.append(msg + "\n");
    }

    public boolean hasExtra(String key){
        // A key stored with a null value reports as absent, just like an unset key.
        return mExtraData.get(key) != null;
    }

    public Object getExtra(String key){
        return mExtraData.get(key);
    }

    public void log(String tag, String msg){
        Log.d(tag, msg);
        // The message goes to Logcat twice: under the given tag, then under TAG with the tag as
        // prefix.
        log(tag + ": " + msg);
    }


    /**
     * Adds Remote Type Identifier i.e. Remote Device identifier Entra ID or WifI gateway ID
     * @param typeID
     */
    public void addRemoteTypeIdentifier(String typeID){
        log("Remote Type: " + typeID);
        mRemoteTypeIdentifier = typeID;
    }

    /**
     * Get Remote Type Identifier Entra ID or WifI gateway ID
     * @return
     */
    public String getRemoteTypeIdentifier(){
        return mRemoteTypeIdentifier;
    }

    /**
     * Add metadata to remote.
     * @param key
     * @param value
     */
    public void addExtra(String key, Object value){
        mExtraData.put(key, value);
    }

    /**
     * Gets Extra information defined for this Remote
     * @return
     */
    public Map<String, Object> getExtras(){
        // The live map is returned, so callers' changes affect this Remote.
        return mExtraData;
    }

    /**
     * Gets StackTrace from remote trigger.
     * @return
     */
    public String getStackTrace(){
        return mLogger.toString();
    }

    /**
     * Get Remote Type
     * @return Identifies remote as Bluetooth or Wifi
     */
    public String getRemoteType() { return mRemoteType; }

    /**
     * Get Remote Name
     * @return
     */
    public String getRemoteName(){
        // A null name is returned as empty, so callers never get null here.
        if (!StringHelper.isNullOrEmpty(mRemoteName))
            return mRemoteName;
        else
            return "";
    }

    /**
     * Get Remote Address
     * @return
     */
    public String getRemoteAddress(){
        if (!StringHelper.isNullOrEmpty(mRemoteAddress))
            return mRemoteAddress;
        else
            return "";
    }

    /**
     * To -ADD information on remote
     * @param tag Stored tag
     */
    public void addTag(String tag){
        mTag = tag;
    }

    /**
     * Get Tag Information
     * @return
     */
    public String getTag(){
        return mTag;
    }

    public String getProgressMessage(){
        return "Remote Trigger in Progress...";
    }
    /**
     * Remote Helper
     * Todo - Add Validation.
     */
    public static class Builder{

        /**
         * The builder fills one instance and build returns that same object; calling build again
         * or changing the builder alters Remotes already built.
         */
        protected Remote mInstance;

        /**
         * Constructor
         */
        public Builder(String remoteID) {
            mInstance = new Remote(remoteID);
        }

        /**
         * Adds metadata to be stored in the remote.
         * @param key
         * @param value
         * @return A chainable Builder
         */
        public Builder addExtra(String key, Object value){
            mInstance.addExtra(key, value);
            return this;
        }

        /**
         * Add Tag to be applied to the remote - This is stored in the Trigger Result.
         * @param tag
         * @return A chainable Builder
         */
        public Builder addTag(String tag){
            mInstance.addTag(tag);
            return this;
        }

        /**
         * Adds Remote to set in Remote world
         * @param identifier
         * @return A chainable Builder - this is used for overriding the remote id. That is, triggering the remote based off the typeIdentifier and not the remoteID
         */
        public Builder setRemoteTypeIdentifer(String identifier){
            mInstance.addRemoteTypeIdentifier(identifier);
            return this;
        }

        /**
         * Sets Remote Name
         * @param name Remote Name
         * @return A chainable Builder
         */
        public Builder setRemoteName(String name){
            mInstance.setRemoteName(name);
            return this;
        }

        /**
         * Sets Remote Address
         * @param address Remote Address
         * @return A chainable Builder
         */
        public Builder setRemoteAddress(String address){
            mInstance.setRemoteAddress(address);
            return this;
        }

        /**
         * Create the Remote for Triggering
         * @return Remote
         */
        public Remote build(RemoteStrategy strategy){
            mInstance.setStrategy(strategy);
            return mInstance;
        }
    }
}
