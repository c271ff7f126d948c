/*
 * Checks StorageManager, a singleton that builds folder paths under the app's external files
 * directory and can check that the folder is writable. Each test starts and ends with the
 * singleton cleared by reflection, because init keeps the first folder name it is given. By
 * default paths sit under "openitem" with verbose, realm and photos subfolders. Document folders
 * go under the platform Documents directory instead. validate returns null on success, or an
 * exception whose message names the problem.
 */
package com.garbezo.openitemcore.lib.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test; clearing mInstance lets the next init or getInstance
     * build a new manager with its own folder name.
     */
    @Before
    @After
    public void resetSingleton() throws Exception {
        Field instance = StorageManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void defaultDirectoriesSitUnderOneOpenitemFolder() {
        StorageManager storage = StorageManager.getInstance();
        // The root ends with a slash, and the subfolder paths below are built by appending to it.
        String root = app.getExternalFilesDir(null) + "/openitem/";
        assertEquals(root, storage.getStorageDirectory(app));
        assertEquals(root + "verbose/", storage.getVerboseStorageDirectory(app));
        assertEquals(root + "realm/", storage.getRealmStorageDirectory(app));
        assertEquals(root + "photos/", storage.getPhotoStorageDirectory(app));
        assertEquals(new File(root + "a.jpg"), storage.getFile(app, "a.jpg"));
        assertEquals(new File(root + "scans/a.jpg"), storage.getFile(app, "scans", "a.jpg"));
        // Document folders are not under the root: they sit in the Documents external files
        // directory under the given name, with no trailing slash.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "pdf").getPath(),
                storage.getDocumentStorageDirectory(app, "pdf"));
    }

    @Test
    public void firstFolderNameIsKeptAndEmptyFallsBackToOpenitem() throws Exception {
        // init returns the existing instance on later calls, so "other" is ignored and the folder
        // stays "custom".
        StorageManager storage = StorageManager.init("custom");
        assertSame(storage, StorageManager.init("other"));
        assertSame(storage, StorageManager.getInstance());
        assertEquals(app.getExternalFilesDir(null) + "/custom/", storage.getStorageDirectory(app));

        // After the singleton is cleared, an empty name falls back to "openitem".
        resetSingleton();
        assertEquals(app.getExternalFilesDir(null) + "/openitem/", StorageManager.init("").getStorageDirectory(app));
    }

    @Test
    public void validateWritesATimestampedValidationFile() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        // null means success. The folder then holds exactly one file, named with a 14-digit stamp
        // followed by -validation.txt, and its content is that same name.
        assertNull(storage.validate(app));
        File[] files = new File(storage.getStorageDirectory(app)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}-validation\\.txt"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), UTF_8).matches("\\d{14}-validation\\.txt"));
    }

    @Test
    public void validateReportsAMissingContextOrAnUnwritableFolder() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        assertEquals("Internal Context Exception", storage.validate(null).getMessage());
        // A null context gives the fixed message from validate and an empty path instead of an
        // exception.
        assertEquals("", storage.getStorageDirectory(null));

        // A plain file named openitem where the folder should be makes the folder unusable, so
        // validate reports "Failed to Create File". The message is passed to assertTrue so a
        // failure shows it.
        assertTrue(new File(app.getExternalFilesDir(null), "openitem").createNewFile());
        String error = storage.validate(app).getMessage();
        assertTrue(error, error.startsWith("Failed to Create File"));
    }
}
