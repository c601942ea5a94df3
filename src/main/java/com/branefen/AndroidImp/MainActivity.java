/*
 * Relays the game activity's lifecycle to a single ActivityListener. onCreate is not overridden,
 * so creation is never forwarded. Events that happened before setListener, such as the first start
 * and resume when InitSDK runs after setup, are not replayed.
 */
package com.branefen.AndroidImp;

import android.content.Intent;
import android.content.res.Configuration;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Each lifecycle call runs the Unity player's own handling first and is then
 * forwarded to the listener; before setListener is called there is no listener and nothing is
 * forwarded.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Holds at most one listener; a later setListener replaces it, and setListener(null) turns
     * forwarding off again.
     */
    private ActivityListener listener;

    public void setListener(ActivityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In every override super runs first, so the Unity player has reacted before the listener
        // is told.
        super.onActivityResult(requestCode, resultCode, data);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (listener != null) {
            listener.onRestart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (listener != null) {
            listener.onNewIntent(intent);
        }
    }
}
