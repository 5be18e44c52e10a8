package com.pelvotix.androidstore;

import android.content.Intent;

import com.pelvotix.androidstore.uitils.IabHelper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity's activity, with the purchase screen's result handed to the billing helper first.
 */
public class PaymentEnabledUnityPlayerActivity extends UnityPlayerActivity {

    /** Set by UnityBridge once it creates the helper. */
    public static IabHelper helper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
