/*
 * STAND-IN: the passport camera screen belongs to another library, which is not part of this
 * project. A camera and OCR cannot run here, so this plain Activity only gives MrzRequestContract
 * a class to open: it reads no passport and finishes at once as cancelled.
 */
package com.garbezo.rosetta.lib.passport;

import android.app.Activity;
import android.os.Bundle;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
