/*
 * Logs a player in as a guest or by email and password, then hands the new user to the game. Both
 * buttons show the loading dialog and share loginCallback. A non-null result sends
 * LogUtil.getReloadData() to reloadGame and closes with RESULT_OK. A refusal, failure or network
 * error only hides the dialog and shows a toast, leaving the screen open for another try. finish
 * is overridden so that leaving without a login quits a game that requires one.
 */
package com.calrenor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.vo.UserInfo;

/**
 * 登录界面: guest login, and email login when the server's email switch is on.
 * uitype "4" opens it to switch account; getReloadData tells the game which one it is.
 */
public class LoginActivity extends BaseActivity {

    public static final String TAG = LoginActivity.class.getName();

    private EditText emailView;
    private EditText pwdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_login);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        // uitype "4" changes only the title; both login actions stay the same.
        setTitle(getString("4".equals(getIntent().getStringExtra("uitype")) ? R.string.sdk_head_title_changeuser : R.string.sdk_login_title));

        View emailLayout = findViewById(R.id.sdk_login_email_layout);
        emailView = findViewById(R.id.sdk_login_email);
        pwdView = findViewById(R.id.sdk_login_pwd);
        // Filled in when an email account was chosen in the login history.
        String email = getIntent().getStringExtra("email");
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
        }
        // The options follow the login switches that GoldSdk.init fetched.
        emailLayout.setVisibility(SdkCache.loginSwitches.getLogin_type_onoff_email() ? View.VISIBLE : View.GONE);

        findViewById(R.id.sdk_login_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                UserApi.getInstance().loginByUserType(1, "", "", "", "", "", loginCallback);
            }
        });
        findViewById(R.id.sdk_login_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed, but the password is sent exactly as typed, spaces
                // included.
                String email = emailView.getText().toString().trim();
                String pwd = pwdView.getText().toString();
                // An empty field never reaches the server.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                    LogUtil.showToast(LoginActivity.this, getString(R.string.sdk_account_empty));
                    return;
                }
                showProgress(true);
                UserApi.getInstance().loginEmail(email, pwd, "", loginCallback);
            }
        });

    }

    /**
     * One callback serves both login buttons, and every branch hides the loading dialog first.
     */
    private final ResultCallback loginCallback = new ResultCallback() {
        @Override
        public void onResult(Object result, String rspString, String digest) {
            showProgress(false);
            // Success is judged only by a non-null result; the other two arguments are not read.
            if (result != null) {
                // operation 1 for the first login of the run, 2 for an account switch
                UserInfo info = LogUtil.getReloadData();
                if (SdkCache.sdkInterface != null) {
                    SdkCache.sdkInterface.reloadGame(info);
                }
                // RESULT_OK lets a caller such as LoginHistoryActivity close itself as well.
                setResult(RESULT_OK);
                finish();
            } else {
                // 服务端拒绝: the message is kept on the cached user
                LogUtil.showToast(LoginActivity.this, SdkCache.userInfo.errorMsg);
            }
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            showProgress(false);
            // An empty server message falls back to the generic network-error text.
            LogUtil.showToast(LoginActivity.this, TextUtils.isEmpty(errorMsg) ? getString(R.string.sdk_common_net_exception) : errorMsg);
        }

        @Override
        public void onError(Exception e) {
            showProgress(false);
            LogUtil.showToast(LoginActivity.this, getString(R.string.sdk_common_net_exception));
        }
    };

    @Override
    public void finish() {
        // Leaving without a login: a game that asked for needFinish is told to quit.
        if (!isFinishing() && LogUtil.isNeedFinish() && !LogUtil.isLoggedIn() && SdkCache.sdkInterface != null) {
            // Sent at most once, because after the first finish isFinishing is true and the
            // condition fails. For example, with needFinish on and no login, pressing back or the
            // title bar's left button calls quitApplication(0, ...) and then closes.
            SdkCache.sdkInterface.quitApplication(0, getString(R.string.sdk_login_quit));
        }
        super.finish();
    }
}
