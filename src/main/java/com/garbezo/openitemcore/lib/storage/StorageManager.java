package com.garbezo.openitemcore.lib.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garbezo.openitemcore.lib.utils.StringHelper;
import com.garbezo.openitemcore.lib.utils.UIHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageManager {

    private static final String TAG = "StorageManger";
    private static StorageManager mInstance = null;
    private String mBase = "/openitem/";
    /**
     * A non empty name is wrapped in slashes, so "data" becomes "/data/"; null or empty keeps
     * "/openitem/".
     */
    private StorageManager(String basePath){
        if(!StringHelper.isNullOrEmpty(basePath)){
            mBase = "/"+basePath+"/";
        }
    }


    /**
     * Checks that the storage folder can be created and written by writing a timestamped
     * validation file; returns null on success, otherwise an exception describing the step that
     * failed.
     */
    public Throwable validate(final Context ctx){
        if (!UIHelper.isFinishingOrNull(ctx)) {
            String mFolder = getStorageDirectory(ctx);
            String mFileName = getFilename("validation.txt");
            File mFile = null;
            FileOutputStream mStream = null;
            OutputStreamWriter mStreamWriter = null;
            BufferedWriter mBufferedWriter = null;

            try {
                // Create Folder, if required
                File mDir = new File(mFolder);
                if (!mDir.exists()) {
                    mDir.mkdirs();
                }

                // getFilename is called again here, so if the second changes between calls the
                // file name can differ from the name written inside it.
                mFile = new File(mFolder + getFilename("validation.txt"));
                try {
                    mFile.createNewFile();
                } catch (Exception e) {
                    Log.e(TAG, "(onCreateFile)Exception: " + e.toString());
                    return new Exception("Failed to Create File: " + getFilename("validation.txt") + " " + e.toString());
                }

                // Write the file name into the validation file
                try {

                    mStream = new FileOutputStream(mFile);
                    mStreamWriter = new OutputStreamWriter(mStream);
                    mBufferedWriter = new BufferedWriter(mStreamWriter);
                    mBufferedWriter.write(mFileName, 0, mFileName.length());

                } catch (Exception e) {
                    return new Exception("Failed to write to file: " + e.toString());

                } finally {
                    // Flushing and closing run even after a write failure, and the streams are closed
                    // even when a flush fails; an exception thrown here is caught by the outer catch
                    // and reported as a directory failure.
                    try {
                        if (mBufferedWriter != null) {
                            mBufferedWriter.flush();
                        }

                        if (mStreamWriter != null) {
                            mStreamWriter.flush();
                        }

                        if (mStream != null) {
                            mStream.flush();
                        }
                    } finally {
                        if (mBufferedWriter != null) {
                            mBufferedWriter.close();
                        }
                        if (mStreamWriter != null) {
                            mStreamWriter.close();
                        }
                        if (mStream != null) {
                            mStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                return new Exception("Failed to Create Directory: " + mFolder + " " + e.toString());
            }
        } else {
            return new Exception("Internal Context Exception");
        }

        return null;
    }

    /**
     * Initialize the Storage Module using Custom
     * Top Level Storage Folder Name
     */
    public static StorageManager init(String folderName){
        // Only the first call takes effect; later folder names are ignored once an instance
        // exists.
        if(mInstance == null){
            mInstance = new StorageManager(folderName);
        }

        return mInstance;
    }

    /**
     * Return Singleton implementation of
     * Storage Manager
     * @return StorageManager
     */
    public static StorageManager getInstance(){
        if(mInstance == null){
            // The constructor wraps the folder name in slashes, giving "/openitem/".
            StorageManager.init("openitem");
        }

        return mInstance;
    }

    public File getRootDirectory(final Context ctx) {
        if (!UIHelper.isFinishingOrNull(ctx)) {
            return ctx.getExternalFilesDir(null);
        }else{
            return null;
        }
    }

    /**
     * Relative to the storage directory; with a null or finishing context this resolves against an
     * empty parent path.
     */
    public String getStorageDirectory(final Context ctx, final String directory) {
        return new File(getStorageDirectory(ctx), directory).getAbsolutePath();
    }

    public String getStorageDirectory(final Context ctx) {
        if (!UIHelper.isFinishingOrNull(ctx)) {
            // Concatenating a null File gives the text "null", so a missing external directory
            // yields "null/openitem/" rather than failing.
            return ctx.getExternalFilesDir(null) + mBase;
        }else{
            return "";
        }
    }

    public String getVerboseStorageDirectory(final Context ctx) {
        return  getStorageDirectory(ctx) + "verbose/";
    }

    public String getRealmStorageDirectory(final Context ctx) {
        return  getStorageDirectory(ctx) + "realm/";
    }

    public String getPhotoStorageDirectory(final Context ctx) {
        return  getStorageDirectory(ctx) + "photos/";
    }

    public File getFile(final Context ctx, final String directory, final String fileName) {
        return new File(getStorageDirectory(ctx, directory) + "/" + fileName);
    }

    public File getFile(final Context ctx, final String fileName) {
        return new File(getStorageDirectory(ctx) + "/" + fileName);
    }

    public String getDocumentStorageDirectory(final Context ctx, final String directory) {
        if (!UIHelper.isFinishingOrNull(ctx)) {
            return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), directory).getAbsolutePath();
        }else{
            return "";
        }
    }

    /**
     * Builds "yyyyMMddHHmmss-body", for example "20240102030405-validation.txt"; without a body
     * only the timestamp is returned.
     */
    private String getFilename(String body){
        String fileName = "";
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date now = new Date();
            fileName = formatter.format(now);
        }catch (Exception e){

        }

        if(!StringHelper.isNullOrEmpty(body)){
            return fileName + "-" + body;
        }else{
            return fileName;
        }
    }
}
