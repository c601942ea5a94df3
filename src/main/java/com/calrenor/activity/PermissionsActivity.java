/*
 * Asks Android for the runtime permissions named in the launching intent and reports the outcome
 * as the activity result: RESULT_OK when all are granted or there is nothing to ask,
 * RESULT_CANCELED when the user refuses or cancels, and RESULT_FIRST_USER when the user is sent to
 * app settings outside the "init" flow. onCreate pairs each permission with its notice text.
 * onResume builds a localized context and, while shouldRequest is true, requests the permissions
 * not yet granted. A denial whose rationale flag is false opens a dialog that points to the app's
 * settings page. shouldRequest keeps a resume that follows a result from asking again; in the
 * "init" flow, going to settings turns it back on so that returning re-checks.
 */
package com.calrenor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrenor.GoldSdkConstant;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 动态权限申请页面
 */
public class PermissionsActivity extends AppCompatActivity {
    public static final String TAG = PermissionsActivity.class.getSimpleName();

    //标志请求权限的type,
    String type;
    //是否应该请求
    private boolean shouldRequest = true;
    //权限提示
    HashMap<String, String> permissionNotices = new HashMap<>();

    /**
     * Rebuilt in each onResume; showSettingsDialog reads it, and by then an earlier onResume has
     * set it, because the dialog only follows a request made from onResume.
     */
    Context localizedContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        String[] notices = getIntent().getStringArrayExtra("notice");
        type = getIntent().getStringExtra("type");
        // Below Android 6.0 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (permissions == null || permissions.length <= 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Pairs by position, so notices[i] is the text for permissions[i]; the notice array
            // must be non-null and at least as long. A repeated permission is asked once and keeps
            // the last notice.
            int index = 0;
            for (String permission : permissions) {
                permissionNotices.put(permission,notices[index++]);
            }
        }
    }

    /**
     * Asks only for permissions still missing, with request code 0; if none are missing, it
     * finishes with RESULT_OK.
     */
    private void requestMissingPermissions(HashMap<String, String> permissions) {
        List<String> deniedPermissions = findDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private List<String> findDeniedPermissions(HashMap<String, String> permissions) {
        List<String> deniedPermissionList = new ArrayList<>();
        if (permissions == null || permissions.isEmpty())
            return deniedPermissionList;
        for (String permission : permissions.keySet()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permission);
            }
        }
        return deniedPermissionList;
    }

    /**
     * Returns the first denied permission in result order, or "" when all were granted or the
     * arrays are empty.
     */
    private String firstDeniedPermission(String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            Log.d(TAG,"========="+permissions[i] + ":" + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            }
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            String deniedPermission = firstDeniedPermission(permissions, grantResults);
            if (!TextUtils.isEmpty(deniedPermission)) {
                // A denial with no rationale to show means the system will not prompt again, so
                // the user is offered the settings page; a denial with a rationale ends as
                // RESULT_CANCELED.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)) {
                    Log.d(TAG,"=========不再提示的权限：" + deniedPermission);
                    showSettingsDialog(permissionNotices.get(deniedPermission));
                    // Stops the next onResume from asking again while the dialog is open.
                    shouldRequest = false;
                } else {
                    shouldRequest = false;
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            } else if (grantResults.length == 0) {
                // An interrupted request delivers empty arrays: nothing was granted, so it ends
                // as a cancellation.
                shouldRequest = false;
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Every result was granted.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The dialog cannot be cancelled or closed by touching outside it, so it ends only through one
     * of its two buttons; the text is the notice paired with the denied permission.
     */
    private void showSettingsDialog(String permissionNotice) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.sdk_common_dialog_notitle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView title = dialog.findViewById(R.id.sdk_common_dialog_title);
        title.setText(localizedContext.getString(R.string.sdk_login_accredit_title));

        TextView tvContent = dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
        tvContent.setText(permissionNotice);

        TextView btnSure = dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
        btnSure.setText(localizedContext.getResources().getString(R.string.sdk_permissions_setting));
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // 跳转到应用详情页
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the app details settings page for this package, where the user can grant
                // the permission by hand.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                // In the "init" flow this screen stays open and shouldRequest becomes true, so
                // returning from settings resumes the activity and checks again. Any other type
                // finishes with RESULT_FIRST_USER.
                if ("init".equals(type)) {
                    shouldRequest = true;
                } else {
                    shouldRequest = false;
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            }
        });
        TextView btnCancle = dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
        btnCancle.setText(localizedContext.getResources().getString(R.string.sdk_common_btn_cancle));
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldRequest = false;
                setResult(RESULT_CANCELED);
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the configured language, or EN when none is set.
        localizedContext = LocaleUtils.createLocalizedContext(getBaseContext(), TextUtils.isEmpty(AppConfig.getConfig().language) ? GoldSdkConstant.Language.EN.name() : AppConfig.getConfig().language);
        if (shouldRequest)
            requestMissingPermissions(permissionNotices);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
