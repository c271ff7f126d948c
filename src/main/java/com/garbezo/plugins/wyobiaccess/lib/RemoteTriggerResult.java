/*
 * Holds the outcome of triggering a Remote: the remote, an optional error, a message and a
 * response code. Instances come only from the nested Builder, whose build() writes the message and
 * error text into the remote's log before returning the instance. Success or failure is derived
 * solely from whether an error was set.
 */
package com.garbezo.plugins.wyobiaccess.lib;

public class RemoteTriggerResult {

    public enum Result { RESULT_OK, RESULT_EXCEPTION }
    public Remote mRemote;
    public Throwable mError;
    public String mMessage;
    /**
     * Stays 0 unless setResponseCode is called.
     */
    private int mResponseCode;

    /**
     * Constructor
     * @param remote
     */
    private RemoteTriggerResult(Remote remote){
        // The remote must be non-null, since build() calls its log method.
        mRemote = remote;
    }

    public void setException(Throwable exp){
        mError = exp;
    }

    public void setMessage(String message){
        mMessage = message;
    }

    public String getMessage(){
        return mMessage;
    }

    /**
     * A set error always wins, so a result holding both a message and an exception reports
     * RESULT_EXCEPTION.
     */
    public Result getResult(){
        if(mError != null)
            return Result.RESULT_EXCEPTION;
        return Result.RESULT_OK;
    }

    public void setResponseCode(int responseCode){
        mResponseCode = responseCode;
    }

    public int getResponseCode(){
        return mResponseCode;
    }
    public Throwable getException(){
        return mError;
    }

    /**
     * Gets Remote
     * @return
     */
    public Remote getRemote(){
        return mRemote;
    }

    /**
     * Remote Trigger Result Builder
     */
    public static class Builder{

        private RemoteTriggerResult mInstance;

        public Builder(Remote remote) {
            mInstance = new RemoteTriggerResult(remote);
        }

        /**
         * Sets Exception with Remote Trigger
         * @param ex
         * @return
         */
        public RemoteTriggerResult.Builder setException(Throwable ex){
            mInstance.setException(ex);
            return this;
        }

        /**
         * Sets Success Message
         * @param message
         * @return
         */
        public RemoteTriggerResult.Builder setMessage(String message){
            mInstance.setMessage(message);
            return this;
        }

        /**
         * Adds Trigger Result
         * @return
         */
        public RemoteTriggerResult build(){

            // With no exception the logged line ends after "Exception: ", and a null message
            // prints as "null".
            String ex = "";

            if(mInstance.getException() != null)
                ex = mInstance.getException().toString();

            // Each build() call appends another log line and returns the same instance.
            mInstance.getRemote().log("Message: " + mInstance.getMessage() + " Exception: " + ex);
            return mInstance;
        }
    }

}
