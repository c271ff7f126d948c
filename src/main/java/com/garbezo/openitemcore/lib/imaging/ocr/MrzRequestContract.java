/*
 * Adapts the passport camera screen to the androidx Activity Result API: createIntent always
 * launches CameraActivity, and parseResult turns the returned extras into an MrzResult holding the
 * scanned text and image path.
 */
package com.garbezo.openitemcore.lib.imaging.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garbezo.rosetta.lib.passport.CameraActivity;

public class MrzRequestContract extends ActivityResultContract<Fragment, MrzResult> {
    private boolean mLicensedMRZ = false;
    public MrzRequestContract(boolean licensedMRZ)
    {
        mLicensedMRZ = licensedMRZ;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Fragment input) {
        return new Intent(context, CameraActivity.class);
    }

    @Nullable
    @Override
    public MrzResult parseResult(int resultCode, @Nullable Intent intent) {
        // A result other than RESULT_OK, or a missing intent, yields null, so callers treat null
        // as a cancelled scan; an exception while reading the extras is wrapped in an MrzResult
        // instead of thrown.
        if (resultCode == Activity.RESULT_OK && intent != null){
            try {
                String result = intent.getStringExtra("EXTRA_PASSPORT_RESULT");
                String imagePath = intent.getStringExtra("EXTRA_PASSPORT_IMAGE_PATH");

                return new MrzResult(result, imagePath);
            }catch (Exception ex){
                return new MrzResult(ex);
            }
        }
        return null;
    }
}
