/*
 * An Application subclass that starts the SDK and its third-party libraries when the process is
 * created and forwards configuration changes to the SDK. It registers a lifecycle tracker that
 * passes every activity resume and pause to Adjust and records the task id of the most recently
 * started activity. The tracker also counts started activities and logs when the app goes to the
 * background and when it comes back.
 */
package com.calrenor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;

public class GoldSdkApplication extends MultiDexApplication {

    private GoldSdkApplication sdkApplication;
    private Context appContext;

    /**
     * Overwritten with the task id of each activity as it starts.
     */
    public int taskId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        sdkApplication = this;
        // Library setup runs before the tracker is registered.
        GoldSdkApplicationUtils.onCreate(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // SDK需要调用
        GoldSdkApplicationUtils.onConfigurationChanged(configuration);
        // The SDK is told about the new configuration before the framework handles it.
        super.onConfigurationChanged(configuration);
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * 跟踪Activity的前后台切换，并通知Adjust
     */
    private static final class ActivityLifecycleTracker
        implements Application.ActivityLifecycleCallbacks {

        /**
         * -1 means no activity has started yet. The first onActivityStarted moves it to 0 and then
         * to 1.
         */
        private int activityCount = -1;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Adjust is told on every activity resume and pause, not only when the whole app
            // changes state.
            Adjust.onResume();

        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;

            // For example, with two started activities the count drops 2 → 1 → 0, and only the
            // last stop logs the move to the background.
            if (activityCount == 0) {
                Log.e("SDKApplication", "onActivityStopped sdk_enterback");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Casts the application, so this tracker needs the app to be a GoldSdkApplication; any
            // other class throws ClassCastException.
            GoldSdkApplication application = (GoldSdkApplication) activity.getApplication();
            application.setTaskId(activity.getTaskId());

            // A count of 0 here means every started activity had stopped, so the app is returning
            // from the background. The first start sees -1 and logs nothing.
            if (activityCount == 0) {
                Log.e("SDKApplication", "onActivityStarted restore");
            }

            if (activityCount == -1) {
                activityCount = 0;
            }
            ++activityCount;
        }
    }

}
