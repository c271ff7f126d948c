/*
 * Builds file paths under the app's external files directory, inside a top-level folder kept in
 * mBase, and can test that this folder is writable. The one shared instance is created by
 * whichever of init or getInstance runs first; the folder name from the first init call sticks,
 * and later init calls return the existing instance unchanged. The path helpers only join strings
 * and create nothing; validate is the only method that writes to disk.
 */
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
    /**
     * Starts and ends with a slash, so paths built from it can be joined directly with a file or
     * subfolder name.
     */
    private String mBase = "/openitem/";
    private StorageManager(String basePath){
        // A null or empty name keeps "/openitem/"; a name "data" gives "/data/".
        if(!StringHelper.isNullOrEmpty(basePath)){
            mBase = "/"+basePath+"/";
        }
    }


    /**
     * Failures are returned, not thrown: null means the folder exists and a file named like
     * "yyyyMMddHHmmss-validation.txt" was written into it, holding a timestamped name as its text.
     */
    public Throwable validate(final Context ctx){
        if (!UIHelper.isFinishingOrNull(ctx)) {
            String folder = getStorageDirectory(ctx);
            String fileName = getFilename("validation.txt");
            File file = null;
            FileOutputStream stream = null;
            OutputStreamWriter streamWriter = null;
            BufferedWriter bufferedWriter = null;

            try {
                // Create Folder, if required
                File dir = new File(folder);
                if (!dir.exists()) {
                    // The mkdirs result is not checked; a folder that could not be made shows up
                    // as the file-creation failure below.
                    dir.mkdirs();
                }

                file = new File(folder + getFilename("validation.txt"));
                try {
                    // createNewFile returns false rather than throwing when the file already
                    // exists, and writing still goes on; the FileOutputStream below replaces its
                    // contents.
                    file.createNewFile();
                } catch (Exception e) {
                    Log.e(TAG, "(onCreateFile)Exception: " + e.toString());
                    return new Exception("Failed to Create File: " + getFilename("validation.txt") + " " + e.toString());
                }

                // Write the file name into the validation file
                try {

                    stream = new FileOutputStream(file);
                    streamWriter = new OutputStreamWriter(stream);
                    bufferedWriter = new BufferedWriter(streamWriter);
                    bufferedWriter.write(fileName, 0, fileName.length());

                } catch (Exception e) {
                    return new Exception("Failed to write to file: " + e.toString());

                } finally {
                    // Flushing and closing run even after a write failure, and the streams are closed
                    // even when a flush fails; an exception thrown here is caught by the outer catch
                    // and reported as a directory failure.
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.flush();
                        }

                        if (streamWriter != null) {
                            streamWriter.flush();
                        }

                        if (stream != null) {
                            stream.flush();
                        }
                    } finally {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                        if (streamWriter != null) {
                            streamWriter.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            } catch (Exception e) {
                return new Exception("Failed to Create Directory: " + folder + " " + e.toString());
            }
        } else {
            // Returned without touching storage when the context is null or finishing.
            return new Exception("Internal Context Exception");
        }

        return null;
    }

    /**
     * Initialize the Storage Module using Custom
     * Top Level Storage Folder Name
     */
    public static StorageManager init(String folderName){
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

    public String getStorageDirectory(final Context ctx, final String directory) {
        // getAbsolutePath drops the base's trailing slash, so a directory "docs" gives a path
        // ending in "/openitem/docs" with no slash after it.
        return new File(getStorageDirectory(ctx), directory).getAbsolutePath();
    }

    public String getStorageDirectory(final Context ctx) {
        if (!UIHelper.isFinishingOrNull(ctx)) {
            // Joined as a string, so the result ends with mBase; a null or finishing context gives
            // "", which makes the sub-folder helpers return bare relative names such as
            // "verbose/".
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
        // A slash is added because getStorageDirectory(ctx, directory) ends without one.
        return new File(getStorageDirectory(ctx, directory) + "/" + fileName);
    }

    public File getFile(final Context ctx, final String fileName) {
        // The base already ends with a slash, so this string holds a double slash, which
        // java.io.File collapses when it normalizes the path.
        return new File(getStorageDirectory(ctx) + "/" + fileName);
    }

    public String getDocumentStorageDirectory(final Context ctx, final String directory) {
        if (!UIHelper.isFinishingOrNull(ctx)) {
            // Uses the app's documents directory and ignores mBase.
            return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), directory).getAbsolutePath();
        }else{
            return "";
        }
    }

    private String getFilename(String body){
        String fileName = "";
        try{
            // Locale.US keeps the fourteen timestamp digits in ASCII whatever the device locale;
            // resolution is one second.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date now = new Date();
            fileName = formatter.format(now);
        }catch (Exception e){

        }

        // If formatting failed, fileName stays empty and the result starts with "-"; with no body,
        // the timestamp alone is returned.
        if(!StringHelper.isNullOrEmpty(body)){
            return fileName + "-" + body;
        }else{
            return fileName;
        }
    }
}
