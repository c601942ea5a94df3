/*
 * Declares the lifecycle callbacks MainActivity forwards, one for each overridden method and with
 * the same arguments. Each one runs after the activity's own handling.
 */
package com.branefen.AndroidImp;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The MainActivity lifecycle calls that MainActivity forwards to the listener set with
 * setListener (Gold, once InitSDK has run).
 */
public interface ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onNewIntent(Intent intent);
}
