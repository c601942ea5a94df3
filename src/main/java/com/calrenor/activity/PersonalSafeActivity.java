package com.calrenor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.utils.LogUtil;

/**
 * 安全邮箱: shows the account's safe email, binds one and unbinds it.
 */
public class PersonalSafeActivity extends BaseActivity {

    public static final String TAG = PersonalSafeActivity.class.getName();

    private TextView currentView;
    private View unbindView;
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_personal_safe);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pcenter_notice_12));

        currentView = findViewById(R.id.sdk_safe_current);
        unbindView = findViewById(R.id.sdk_safe_unbind);
        emailView = findViewById(R.id.sdk_safe_email);

        findViewById(R.id.sdk_safe_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailView.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    LogUtil.showToast(PersonalSafeActivity.this, getString(R.string.sdk_safe_empty));
                    return;
                }
                showProgress(true);
                UserApi.getInstance().bindSafeEmail(email, new Outcome(R.string.sdk_safe_bind_success));
            }
        });
        unbindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                UserApi.getInstance().unbindSafeEmail(new Outcome(R.string.sdk_safe_unbind_success));
            }
        });

        loadSafeEmail();
    }

    private void loadSafeEmail() {
        showProgress(true);
        UserApi.getInstance().fetchSafeEmail(new ResultCallback() {
            @Override
            public void onResult(Object result, String rspString, String digest) {
                showProgress(false);
                String email = (String) result;
                boolean bound = !TextUtils.isEmpty(email);
                currentView.setText(bound ? getString(R.string.sdk_safe_current, email) : getString(R.string.sdk_safe_none));
                unbindView.setVisibility(bound ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                showProgress(false);
                LogUtil.showToast(PersonalSafeActivity.this, getString(R.string.sdk_common_net_exception));
            }

            @Override
            public void onError(Exception e) {
                showProgress(false);
                LogUtil.showToast(PersonalSafeActivity.this, getString(R.string.sdk_common_net_exception));
            }
        });
    }

    /**
     * Binding and unbinding end alike: a toast of the outcome, then the address is read again.
     */
    private class Outcome implements ResultCallback {
        private final int successText;

        Outcome(int successText) {
            this.successText = successText;
        }

        @Override
        public void onResult(Object result, String rspString, String digest) {
            LogUtil.showToast(PersonalSafeActivity.this, getString(successText));
            emailView.setText("");
            loadSafeEmail();
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            showProgress(false);
            LogUtil.showToast(PersonalSafeActivity.this, TextUtils.isEmpty(errorMsg) ? getString(R.string.sdk_account_fail_code, errorCode) : errorMsg);
        }

        @Override
        public void onError(Exception e) {
            showProgress(false);
            LogUtil.showToast(PersonalSafeActivity.this, getString(R.string.sdk_common_net_exception));
        }
    }
}
