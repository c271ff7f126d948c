/*
 * Holds a passport scan outcome: the text and image path set together, or a caught error; getters
 * return null for whichever half was not set.
 */
package com.garbezo.openitemcore.lib.imaging.ocr;

public class MrzResult {
    private String mData;
    private String mImagePath;
    private Throwable mException;
    public MrzResult(String data, String imagePath)
    {
        mData = data;
        mImagePath = imagePath;
    }
    public MrzResult(Throwable exception)
    {
        mException = exception;
    }

    public String getImagePath(){
        return mImagePath;
    }
    public String getData()
    {
        return mData;
    }
    public Throwable getError() { return mException; }
}
