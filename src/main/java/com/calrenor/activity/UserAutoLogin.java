package com.calrenor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.vo.UserInfo;

/**
 * 自动登录（GoldSdk.login, uitype "0"）: logs in with the stored record, or as a new guest when
 * there is none. Success reports reloadGame; any failure opens the login screen instead.
 */
public class UserAutoLogin extends BaseActivity {

    public static final String TAG = UserAutoLogin.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_autologin);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_login_title));

        showProgress(true);
        UserApi.getInstance().autoLogin(new ResultCallback() {
            @Override
            public void onResult(Object result, String rspString, String digest) {
                // A server refusal arrives here too, with a null result.
                if (result != null) {
                    onLoginSuccess();
                } else {
                    LogUtil.logError(TAG, "自动登录失败: " + SdkCache.userInfo.errorMsg);
                    openLogin();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                LogUtil.logError(TAG, "自动登录失败: " + errorMsg);
                openLogin();
            }

            @Override
            public void onError(Exception e) {
                LogUtil.logError(TAG, "自动登录失败: " + e.getMessage());
                openLogin();
            }
        });
    }

    private void onLoginSuccess() {
        showProgress(false);
        UserInfo info = LogUtil.getReloadData();
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.reloadGame(info);
        }
        finish();
    }

    private void openLogin() {
        showProgress(false);
        startActivity(new Intent(this, LoginActivity.class).putExtra("uitype", "0"));
        finish();
    }
}
