/*
 * Runs SDK and third-party setup once per process: Facebook, Twitter, the SDK's module initializer
 * and ApplicationHelper. It then builds the Adjust configuration from app resources that are
 * looked up by name. Adjust starts only when the app token resource gives a non-empty string. A
 * default tracker and an app secret are added when their resources are present.
 */
package com.calrenor;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.calrenor.base.utils.ApplicationHelper;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.ModuleInitializer;
import com.twitter.sdk.android.core.Twitter;

public class GoldSdkApplicationUtils {

    public static void onCreate(Application application) {
        FacebookSdk.sdkInitialize(application.getApplicationContext());
        AppEventsLogger.activateApp(application);
        Twitter.initialize(application);
        ModuleInitializer.initialize(application);
        ApplicationHelper.onCreate(application);

        // Defaults: an empty token skips Adjust entirely, and a tracker id of 0 means no default
        // tracker.
        String app_token = "";
        int tracker_id = 0;

        try {
            Resources resources = application.getApplicationContext().getResources();
            // If any lookup throws, the fields keep their defaults. If the token read fails,
            // tracker_id also stays 0.
            app_token = resources.getString(LogUtil.getResourceId("string", "sdk_adjust_app_token"));
            // Stores only the resource id here; the string itself is read later, when the tracker
            // is set.
            tracker_id = LogUtil.getResourceId("string", "sdk_adjust_tracker_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(app_token)) {

            AdjustConfig adjustConfig = new AdjustConfig(application.getApplicationContext(), app_token,
                GoldSdkConstant.ENVIRONMENT_PRODUCTION);

            if (tracker_id != 0) {
                adjustConfig.setDefaultTracker(application.getApplicationContext().getResources()
                    .getString(tracker_id));
            }

            long secretId = 0;
            long info1 = 0;
            long info2 = 0;
            long info3 = 0;
            long info4 = 0;

            try {
                Resources resources = application.getApplicationContext().getResources();
                // Copies elements by position only while the array is long enough. A three-element
                // array fills secretId, info1 and info2 and leaves info3 and info4 at 0; each int
                // widens to long.
                int[] secret = resources.getIntArray(LogUtil.getResourceId("array", "sdk_adjust_secret"));
                if (secret != null) {
                    if (secret.length >= 1) {
                        secretId = secret[0];
                    }
                    if (secret.length >= 2) {
                        info1 = secret[1];
                    }
                    if (secret.length >= 3) {
                        info2 = secret[2];
                    }
                    if (secret.length >= 4) {
                        info3 = secret[3];
                    }
                    if (secret.length >= 5) {
                        info4 = secret[4];
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The secret is set only when the first element is positive; otherwise Adjust runs
            // without one.
            if (secretId > 0) {
                adjustConfig.setAppSecret(secretId, info1, info2, info3, info4);
            }

            // 关闭事件缓冲模式
            adjustConfig.setEventBufferingEnabled(false);

            // Called last, so the tracker, secret and buffering settings are all in place when
            // Adjust starts.
            Adjust.onCreate(adjustConfig);
        }

    }

    /**
     * Forwards only to ApplicationHelper; no other library is told of configuration changes.
     */
    public static void onConfigurationChanged(Configuration configuration) {
        // SDK需要调用
        ApplicationHelper.onConfigurationChanged(configuration);
    }
}
