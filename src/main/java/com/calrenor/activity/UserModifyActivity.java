package com.calrenor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.utils.LogUtil;

/**
 * 修改密码: the email account's old and new password go to resetPassword.
 */
public class UserModifyActivity extends BaseActivity {

    public static final String TAG = UserModifyActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_user_modify);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pcenter_notice_13));

        final EditText oldView = findViewById(R.id.sdk_modify_old);
        final EditText newView = findViewById(R.id.sdk_modify_new);
        findViewById(R.id.sdk_modify_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = oldView.getText().toString();
                String newPwd = newView.getText().toString();
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
                    LogUtil.showToast(UserModifyActivity.this, getString(R.string.sdk_modify_empty));
                    return;
                }
                showProgress(true);
                UserApi.getInstance().resetPassword(oldPwd, newPwd, new ResultCallback() {
                    @Override
                    public void onResult(Object result, String rspString, String digest) {
                        showProgress(false);
                        LogUtil.showToast(UserModifyActivity.this, getString(R.string.sdk_modify_success));
                        finish();
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        // The server's errorMsg, e.g. a wrong old password.
                        showProgress(false);
                        LogUtil.showToast(UserModifyActivity.this, TextUtils.isEmpty(errorMsg) ? getString(R.string.sdk_account_fail_code, errorCode) : errorMsg);
                    }

                    @Override
                    public void onError(Exception e) {
                        showProgress(false);
                        LogUtil.showToast(UserModifyActivity.this, getString(R.string.sdk_common_net_exception));
                    }
                });
            }
        });
    }
}
