/*
 * Acts as the SDK's static hub for Android logging and toasts, SharedPreferences storage, resource
 * lookup, language switching, login-session state and an on-screen assistant button. Most helpers
 * reach resources and preferences through the Application that ApplicationHelper.onCreate stores,
 * and they return a default or do nothing until that has happened. Session state is shared with
 * SdkCache: hasUserInfo and isConnected read the cached account. getReloadData builds the data the
 * game is told and sets loggedIn, so the next call reports an account switch until clearSession.
 */
package com.calrenor.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.activity.PersonCenterActivity;
import com.calrenor.activity.R;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.vo.UserInfo;

/**
 * SDK公共工具：日志、提示、本地存储、资源查找、语言、登录状态、悬浮窗
 */
public class LogUtil {
    /**
     * Preference key under which changeLanguage stores the Language name and
     * ApplicationHelper.onCreate reads it back.
     */
    static final String LANGUAGE_KEY = "sdk_language";
    private static final String PREFERENCES = "gold_sdk";

    // 未登录时关闭登录页是否通知游戏退出
    private static boolean needFinish = false;
    // 本次运行是否已通知游戏登录
    private static boolean loggedIn = false;
    // 悬浮窗按钮
    private static View assistantView;

    public static void logError(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        Log.e(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static Context getAppContext() {
        return ApplicationHelper.getApplication();
    }

    /**
     * 按名称查找本应用的资源id，找不到时返回0
     */
    public static int getResourceId(String type, String name) {
        // Returns 0 before ApplicationHelper.onCreate has stored the Application.
        Context context = getAppContext();
        if (context == null) {
            return 0;
        }
        return getResourceId(context.getPackageName(), type, name);
    }

    public static int getResourceId(String pkg, String type, String name) {
        Context context = getAppContext();
        if (context == null) {
            return 0;
        }
        // getIdentifier also returns 0 when pkg has no resource of that type and name, so 0 means
        // "not found" in both cases.
        return context.getResources().getIdentifier(name, type, pkg);
    }

    private static SharedPreferences preferences() {
        Context context = getAppContext();
        // Null until the Application is known; get then returns its default and put skips the
        // write.
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 读取本地存储，按默认值的类型读取（String、Boolean、Integer、Long、Float）
     */
    public static Object get(String key, Object def) {
        SharedPreferences sp = preferences();
        if (sp == null) {
            return def;
        }
        // The default's runtime type picks the getter, so get(key, 0) reads an int; any other
        // default, null included, is read as a String, and a Double default would throw
        // ClassCastException at the cast.
        if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return sp.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return sp.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            return sp.getFloat(key, (Float) def);
        }
        return sp.getString(key, (String) def);
    }

    /**
     * 写入本地存储，按值的类型写入
     */
    public static void put(String key, Object value) {
        SharedPreferences sp = preferences();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString text; a null value goes to putString as
            // null, which SharedPreferences treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once, so a later get sees the new value while the
        // disk write finishes in the background.
        editor.apply();
    }

    /**
     * 初始化：记录 needFinish，设置语言，获取登录开关
     */
    public static void init(Context context, Boolean needFinish, GoldSdkConstant.Language language) {
        // A null needFinish counts as false.
        LogUtil.needFinish = needFinish != null && needFinish;
        // The language is applied before the switch request starts; a null language keeps the
        // current setting.
        changeLanguage(context, language);
        // The callback only logs the outcome, and init does not wait for it.
        UserApi.getInstance().fetchLoginSwitches(new ResultCallback() {
            @Override
            public void onResult(Object result, String code, String msg) {
                logInfo("LogUtil", "login switches loaded");
            }

            @Override
            public void onFailure(String code, String msg) {
                logError("LogUtil", "login switches failed: " + code + " " + msg);
            }

            @Override
            public void onError(Exception e) {
                logError("LogUtil", "login switches error: " + e.getMessage());
            }
        });
    }

    public static boolean isNeedFinish() {
        return needFinish;
    }

    /**
     * 切换SDK语言，之后打开的SDK界面使用该语言，并保存到本地
     */
    public static void changeLanguage(Context context, GoldSdkConstant.Language language) {
        if (language == null) {
            return;
        }
        // AppConfig is set first because applyLanguage reads the language from it; the name is
        // then stored so that ApplicationHelper.onCreate restores it on the next start.
        AppConfig.getConfig().setLanguage(language);
        put(LANGUAGE_KEY, language.name());
        Context app = getAppContext();
        if (app != null) {
            ApplicationHelper.applyLanguage(app.getResources().getConfiguration());
        }
    }

    public static String getSdkVersion() {
        int id = getResourceId("string", "sdk_version");
        return id == 0 ? "" : getAppContext().getString(id);
    }

    /**
     * 是否有已登录的用户（uid 和 token 都不为空）
     */
    public static boolean hasUserInfo() {
        return SdkCache.userInfo != null && !TextUtils.isEmpty(SdkCache.userInfo.uid)
                && !TextUtils.isEmpty(SdkCache.userInfo.token);
    }

    /**
     * 本次运行是否已通知游戏登录
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 通知游戏的用户信息：本次运行第一次为登录（1），之后为切换账号（2）
     */
    public static UserInfo getReloadData() {
        UserInfo info = new UserInfo();
        // The first call in a run reports 1 and every later call reports 2 until clearSession; for
        // example, login, login, clearSession, login gives 1, 2, 1.
        info.operation = loggedIn ? 2 : 1;
        // Without a cached account the fields stay null, but the call still counts as a login.
        if (SdkCache.userInfo != null) {
            info.uid = SdkCache.userInfo.uid;
            info.token = SdkCache.userInfo.token;
            info.platform = SdkCache.userInfo.platform;
        }
        loggedIn = true;
        return info;
    }

    /**
     * 结束本次登录，下次通知游戏时为登录
     */
    public static void clearSession() {
        loggedIn = false;
    }

    /**
     * 服务端关闭了切换账号
     */
    public static boolean isReloadDisabled() {
        // Relies on loginSwitches never being null, which its final initializer in SdkCache
        // guarantees.
        return !SdkCache.loginSwitches.getSwitching_onoff_control();
    }

    /**
     * 当前用户是否绑定了其他账号
     */
    public static boolean isConnected() {
        return SdkCache.userInfo != null && SdkCache.userInfo.multiInfoList != null
                && !SdkCache.userInfo.multiInfoList.isEmpty();
    }

    /**
     * 通知游戏支付结果
     */
    public static void notifyPayResult(int code, String msg) {
        // Without a game interface the result is dropped.
        if (SdkCache.sdkInterface != null) {
            SdkCache.sdkInterface.paymentCallback(code, msg);
        }
    }

    /**
     * 显示或隐藏悬浮窗，只有服务端开启悬浮窗时才显示，点击打开个人中心
     * @param gravity 停靠的边，如 Gravity.LEFT
     */
    public static void showAssistant(final Activity activity, int gravity, boolean visible) {
        // Any earlier button is removed first, so another call moves the button to the new
        // activity instead of adding a second one, and visible=false only hides it.
        removeAssistant();
        if (!visible || activity == null || !SdkCache.loginSwitches.getAssistant_onoff_control()) {
            return;
        }
        // The button is added last to the activity's content frame, so it is drawn above the
        // game's own views.
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        TextView button = new TextView(activity);
        button.setText("SDK");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.color.sdk_color_assistant);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, PersonCenterActivity.class));
            }
        });
        int size = DensityUtils.dipToPx(48f, activity);
        // The given gravity is combined with CENTER_VERTICAL, so Gravity.LEFT puts a 48dp square
        // at the middle of the left edge.
        content.addView(button, new FrameLayout.LayoutParams(size, size, gravity | Gravity.CENTER_VERTICAL));
        // Kept so removeAssistant can detach the button later; holding the view also keeps its
        // activity reachable until then.
        assistantView = button;
    }

    private static void removeAssistant() {
        // The view is detached only when it still has a parent, and the reference is cleared
        // either way.
        if (assistantView != null && assistantView.getParent() instanceof ViewGroup) {
            ((ViewGroup) assistantView.getParent()).removeView(assistantView);
        }
        assistantView = null;
    }

    /**
     * 移除悬浮窗并释放 Activity
     */
    public static void onDestroy() {
        removeAssistant();
    }
}
