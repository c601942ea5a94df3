/*
 * Hands one share to the Facebook app and reports exactly one outcome. onCreate checks that the
 * app is installed and builds an ACTION_SEND intent pinned to the Facebook package. The intent
 * carries either an image served through this app's FileProvider or a text link, and is started
 * for result. onActivityResult maps the returned code to success or cancel. Every exit goes
 * through finishWithResult, which logs any message, calls shareCallback when sdkInterface is set,
 * and closes the screen.
 */
package com.calrenor.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.calrenor.GoldSdkConstant;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

import java.io.File;

/**
 * Facebook 分享：把 "link" 链接，或 "bitmaps" 路径的图片（"action" 为 1，须在应用的 files、cache、
 * 外部 files（getExternalFilesDir(null)）或外部 cache（getExternalCacheDir()）目录下，经 FileProvider
 * 以 content:// 授权读取），用系统分享 Intent 交给 Facebook 应用。
 * Facebook 返回后通过 shareCallback(TYPE_FACEBOOK, ...) 通知游戏并关闭；
 * 未安装 Facebook 应用、图片文件不存在或不在上述目录时，以 RESULT_FAIL 通知并关闭。
 */
public class FBShareActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated (e.g. after rotation) while Facebook is open: the share has already been sent.
        if (savedInstanceState != null) {
            return;
        }

        // Checked up front so a missing app gives RESULT_FAIL with a clear message.
        if (!isInstalled(FACEBOOK_PACKAGE)) {
            finishWithResult(GoldSdkConstant.RESULT_FAIL, "Facebook app is not installed");
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(FACEBOOK_PACKAGE);
        // An action of 1 selects the image share. Any other value, including a missing extra that
        // reads as 0, shares the link text.
        if (getIntent().getIntExtra("action", 0) == 1) {
            String path = getIntent().getStringExtra("bitmaps");
            // An empty path, or one that is not an existing regular file (for example a
            // directory), fails before a URI is built.
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                finishWithResult(GoldSdkConstant.RESULT_FAIL, "Image not found: " + path);
                return;
            }
            share.setType("image/*");
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured roots; that ends as RESULT_FAIL instead of a crash.
            try {
                // Facebook reads the image through the app's FileProvider (res/xml/sdk_share_paths.xml)
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
            } catch (IllegalArgumentException e) {
                finishWithResult(GoldSdkConstant.RESULT_FAIL, "Image outside the shared folders: " + path);
                return;
            }
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("link"));
        }

        try {
            startActivityForResult(share, GoldSdkConstant.REQUEST_CODE_SHARE_FACEBOOK);
        } catch (ActivityNotFoundException e) {
            finishWithResult(GoldSdkConstant.RESULT_FAIL, "Facebook app cannot share: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoldSdkConstant.REQUEST_CODE_SHARE_FACEBOOK) {
            // RESULT_OK becomes RESULT_SUCCESS. Any other code, including RESULT_CANCELED after
            // back, becomes RESULT_CANCLE. Other request codes are ignored.
            finishWithResult(resultCode == RESULT_OK ? GoldSdkConstant.RESULT_SUCCESS : GoldSdkConstant.RESULT_CANCLE, "");
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void finishWithResult(int code, String message) {
        // Success and cancel pass an empty message, so only failures are logged. The last
        // shareCallback argument is always empty here.
        if (!TextUtils.isEmpty(message)) {
            LogUtil.logError(TAG, message);
        }
        // With no sdkInterface the outcome is dropped and the screen just closes.
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.shareCallback(GoldSdkConstant.TYPE_FACEBOOK, code, message, "");
        }
        finish();
    }
}
