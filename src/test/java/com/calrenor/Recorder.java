/*
 * Test ResultCallback that stores whichever of the three callbacks fired. Each callback writes
 * kind last, so once await() sees kind set, the fields written before it are already filled.
 */
package com.calrenor;

import com.android.sdk.net.ResultCallback;

import testutil.Await;

/** Keeps what one ResultCallback call received; await() idles the main looper until it came. */
final class Recorder implements ResultCallback {
    /**
     * kind is volatile and each callback writes it last. Under the Java memory model, a thread
     * that reads a non-null kind also sees the plain fields written before it.
     */
    volatile String kind;
    Object result;
    String code;
    String msg;
    Exception error;

    @Override
    public void onResult(Object result, String code, String msg) {
        this.result = result;
        this.code = code;
        this.msg = msg;
        kind = "result";
    }

    @Override
    public void onFailure(String code, String msg) {
        this.code = code;
        this.msg = msg;
        kind = "failure";
    }

    @Override
    public void onError(Exception e) {
        error = e;
        kind = "error";
    }

    Recorder await() {
        Await.until(() -> kind != null);
        return this;
    }
}
