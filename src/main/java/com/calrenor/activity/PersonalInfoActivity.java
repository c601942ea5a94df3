package com.calrenor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.SnsUserInfo;
import com.calrenor.base.entity.UserInfo;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

/**
 * 个人信息/绑定: shows the account and its bound accounts, and binds an email and password to
 * it. Opened by the game (formtype "game", GoldSdk.showConnectPage) or from the personal centre;
 * only a screen that awaits the result (the personal centre's header row, handleAccountSwitch)
 * offers to switch to the account an email already belongs to.
 */
public class PersonalInfoActivity extends BaseActivity {

    public static final String TAG = PersonalInfoActivity.class.getName();

    private EditText emailView;
    private EditText pwdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_personal_info);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pcenter_notice_11));

        emailView = findViewById(R.id.sdk_pinfo_email);
        pwdView = findViewById(R.id.sdk_pinfo_pwd);
        showAccount();

        findViewById(R.id.sdk_pinfo_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailView.getText().toString().trim();
                final String pwd = pwdView.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                    LogUtil.showToast(PersonalInfoActivity.this, getString(R.string.sdk_account_empty));
                    return;
                }
                showProgress(true);
                UserApi.getInstance().loginEmailSns(email, pwd, new ResultCallback() {
                    @Override
                    public void onResult(Object result, String rspString, String digest) {
                        showProgress(false);
                        // A refusal comes here too: SdkCache.relatedUserInfo with the error.
                        UserInfo info = (UserInfo) result;
                        if (info != null && TextUtils.isEmpty(info.errorCode)) {
                            onBound();
                        } else if (info != null) {
                            onBindFailed(info.errorMsg);
                            // -13: the email is another account's; only a caller awaiting the
                            // result can report the switch to the game
                            if (getCallingActivity() != null && "-13".equals(info.errorCode)) {
                                offerSwitch(email, pwd);
                            }
                        } else {
                            onBindFailed(getString(R.string.sdk_common_net_exception));
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        showProgress(false);
                        onBindFailed(TextUtils.isEmpty(errorMsg) ? getString(R.string.sdk_common_net_exception) : errorMsg);
                    }

                    @Override
                    public void onError(Exception e) {
                        showProgress(false);
                        onBindFailed(getString(R.string.sdk_common_net_exception));
                    }
                });
            }
        });
    }

    private void showAccount() {
        UserInfo user = SdkCache.userInfo;
        if (user == null) {
            return;
        }
        ((TextView) findViewById(R.id.sdk_pinfo_uid)).setText("UID:" + user.uid);
        ((TextView) findViewById(R.id.sdk_pinfo_name)).setText(user.username);
        StringBuilder bound = new StringBuilder();
        if (user.multiInfoList != null) {
            for (SnsUserInfo sns : user.multiInfoList) {
                if (bound.length() > 0) {
                    bound.append('\n');
                }
                bound.append(sns.platform).append(": ").append(TextUtils.isEmpty(sns.username) ? sns.nickname : sns.username);
            }
        }
        ((TextView) findViewById(R.id.sdk_pinfo_bound)).setText(bound.length() > 0 ? bound.toString() : getString(R.string.sdk_pinfo_bound_none));
    }

    private void onBound() {
        LogUtil.showToast(this, getString(R.string.sdk_pinfo_bind_success));
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.connectCallback("email", GoldSdkConstant.RESULT_SUCCESS, "");
        }
        setResult(RESULT_OK);
        finish();
    }

    private void onBindFailed(String message) {
        LogUtil.showToast(this, message);
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.connectCallback("email", GoldSdkConstant.RESULT_FAIL, message);
        }
    }

    /**
     * Logs in with the email's own account; the personal centre (handleAccountSwitch) then
     * reports the switch to the game.
     */
    private void offerSwitch(final String email, final String pwd) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sdk_pinfo_switch_notice)
                .setNegativeButton(R.string.btn_no, null)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        UserApi.getInstance().loginEmail(email, pwd, "", new ResultCallback() {
                            @Override
                            public void onResult(Object result, String rspString, String digest) {
                                showProgress(false);
                                if (result != null) {
                                    setResult(RESULT_OK, new Intent().putExtra("from", "bind-to-switch"));
                                    finish();
                                } else {
                                    LogUtil.showToast(PersonalInfoActivity.this, SdkCache.userInfo.errorMsg);
                                }
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMsg) {
                                showProgress(false);
                                LogUtil.showToast(PersonalInfoActivity.this, getString(R.string.sdk_common_net_exception));
                            }

                            @Override
                            public void onError(Exception e) {
                                showProgress(false);
                                LogUtil.showToast(PersonalInfoActivity.this, getString(R.string.sdk_common_net_exception));
                            }
                        });
                    }
                })
                .show();
    }
}
