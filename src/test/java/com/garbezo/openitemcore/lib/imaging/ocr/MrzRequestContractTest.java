/*
 * Checks MrzRequestContract as an activity-result contract under Robolectric. The intent it builds
 * must open CameraActivity. parseResult must turn the passport result and image path extras into
 * an MrzResult with no error, and only for an OK result that carries data.
 */
package com.garbezo.openitemcore.lib.imaging.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.garbezo.rosetta.lib.passport.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MrzRequestContractTest {

    private final MrzRequestContract contract = new MrzRequestContract(false);

    @Test
    public void intentOpensThePassportCamera() {
        // A null input is passed, so the test relies on createIntent accepting null and still
        // naming the camera activity as its component.
        Intent intent = contract.createIntent(RuntimeEnvironment.getApplication(), null);
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void onlyAnOkResultWithDataGivesAnMrzResult() {
        Intent data = new Intent()
                .putExtra("EXTRA_PASSPORT_RESULT", "P<UTOERIKSSON")
                .putExtra("EXTRA_PASSPORT_IMAGE_PATH", "/scans/mrz.jpg");
        MrzResult result = contract.parseResult(Activity.RESULT_OK, data);
        assertEquals("P<UTOERIKSSON", result.getData());
        assertEquals("/scans/mrz.jpg", result.getImagePath());
        assertNull(result.getError());

        // The same data with a canceled code gives null, and an OK code with no data also gives
        // null, so callers must null-check what parseResult returns.
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, data));
        assertNull(contract.parseResult(Activity.RESULT_OK, null));
    }
}
