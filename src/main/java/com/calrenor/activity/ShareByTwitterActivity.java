package com.calrenor.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calrenor.GoldSdkConstant;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

/**
 * Twitter 分享：用 Twitter 的网页发推 Intent（https://twitter.com/intent/tweet）打开发推界面，
 * 文本 "share_text" 后附图片地址 "share_img_url"，链接 "share_link" 作为 url 参数。
 * 返回后通过 shareCallback(TYPE_TWITTER, ...) 通知游戏并关闭。
 */
public class ShareByTwitterActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /** Only this activity receives the result, so the code just has to differ from its others. */
    private static final int REQUEST_CODE_SHARE_TWITTER = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the composer is open: the tweet has already been started.
        if (savedInstanceState != null) {
            return;
        }

        String text = getIntent().getStringExtra("share_text");
        String imgUrl = getIntent().getStringExtra("share_img_url");
        String link = getIntent().getStringExtra("share_link");

        // The web intent has no image parameter: the image address goes at the end of the text.
        StringBuilder tweet = new StringBuilder(TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(imgUrl)) {
            tweet.append(tweet.length() > 0 ? " " : "").append(imgUrl);
        }
        // appendQueryParameter URL-encodes each value.
        Uri.Builder uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                .appendQueryParameter("text", tweet.toString());
        if (!TextUtils.isEmpty(link)) {
            uri.appendQueryParameter("url", link);
        }

        try {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, uri.build()), REQUEST_CODE_SHARE_TWITTER);
        } catch (ActivityNotFoundException e) {
            finishWithResult(GoldSdkConstant.RESULT_FAIL, "No app can open the tweet composer");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE_TWITTER) {
            finishWithResult(resultCode == RESULT_OK ? GoldSdkConstant.RESULT_SUCCESS : GoldSdkConstant.RESULT_CANCLE, "");
        }
    }

    private void finishWithResult(int code, String message) {
        if (!TextUtils.isEmpty(message)) {
            LogUtil.logError(TAG, message);
        }
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.shareCallback(GoldSdkConstant.TYPE_TWITTER, code, message, "");
        }
        finish();
    }
}
