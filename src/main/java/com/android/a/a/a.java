package com.android.a.a;

import com.android.sdk.net.ResultCallback;

/**
 * ResultCallback 的简写形式：三个回调分别交给三个 a 方法
 */
public abstract class a implements ResultCallback {

    public abstract void a(Object result, String code, String msg);

    public abstract void a(String code, String msg);

    public abstract void a(Exception e);

    @Override
    public void onResult(Object result, String code, String msg) {
        a(result, code, msg);
    }

    @Override
    public void onFailure(String code, String msg) {
        a(code, msg);
    }

    @Override
    public void onError(Exception e) {
        a(e);
    }
}
