/*
 * Lists this device's past logins, fetched from UserApi, and lets the player pick one to log in
 * again. The fetch runs once in onCreate behind the loading dialog. Every outcome ends in
 * showHistory, which hides the dialog and installs the empty view, and only a list also gets the
 * two-line adapter and the click handler. A pick starts LoginActivity for result with request code
 * 1. Its RESULT_OK is passed on, so whatever opened this screen also learns of the login.
 */
package com.calrenor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.LoginHistory;
import com.calrenor.base.utils.LogUtil;

import java.util.List;

/**
 * 登录历史: the accounts this device logged in with. Choosing one opens the login screen for it
 * (uitype "4", its email filled in); a login there closes this screen with RESULT_OK as well.
 */
public class LoginHistoryActivity extends BaseActivity {

    public static final String TAG = LoginHistoryActivity.class.getName();

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_login_history);
        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_head_title_changeuser));

        listView = findViewById(R.id.sdk_login_history_list);
        showProgress(true);
        UserApi.getInstance().fetchLoginHistory(new ResultCallback() {
            @Override
            public void onResult(Object result, String rspString, String digest) {
                // Unchecked cast of the result; a null result shows the empty view, the same as a
                // failure.
                showHistory((List<LoginHistory>) result);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // No rows and a refused request both end here.
                LogUtil.logError(TAG, "登录历史获取失败: " + errorCode + " " + errorMsg);
                showHistory(null);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.logError(TAG, "登录历史获取失败: " + e.getMessage());
                showHistory(null);
            }
        });
    }

    private void showHistory(List<LoginHistory> rows) {
        showProgress(false);
        // Set on every outcome, so a failure or an empty list shows the no-data view rather than a
        // blank list.
        listView.setEmptyView(findViewById(R.id.sdk_login_history_nodata));
        if (rows == null) {
            return;
        }
        // Two lines a row: the name, then the platform and the time.
        listView.setAdapter(new ArrayAdapter<LoginHistory>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LoginHistory row = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(row.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(row.platform + "  " + row.time);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoginHistory row = (LoginHistory) parent.getItemAtPosition(position);
                // uitype "4" gives LoginActivity its switch-account title.
                Intent intent = new Intent(LoginHistoryActivity.this, LoginActivity.class).putExtra("uitype", "4");
                // Only email rows prefill the field, with the platform matched case-insensitively;
                // rows from other platforms open an empty form.
                if ("email".equalsIgnoreCase(row.platform) && !TextUtils.isEmpty(row.name)) {
                    intent.putExtra("email", row.name);
                }
                // Request code 1 is the value onActivityResult checks.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from LoginActivity without a login keeps this list open for another choice.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
