/*
 * A static entry point that a game calls to drive the SDK. Start-up, teardown, the floating
 * assistant, the language and the version query are passed straight to LogUtil. The SDK screens
 * are opened by building an Intent for the right activity and putting the caller's values in as
 * string extras. The callback object is kept in the shared static field SdkCache.sdkInterface.
 * Adjust events are reported directly through the Adjust library.
 */
package com.calrenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.calrenor.activity.FBShareActivity;
import com.calrenor.activity.LoginActivity;
import com.calrenor.activity.LoginHistoryActivity;
import com.calrenor.activity.PayOrder;
import com.calrenor.activity.PermissionsActivity;
import com.calrenor.activity.PersonCenterActivity;
import com.calrenor.activity.PersonalInfoActivity;
import com.calrenor.activity.ShareByTwitterActivity;
import com.calrenor.activity.UserAutoLogin;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

import java.util.HashMap;

public class GoldSdk {
    /**
     * 初始化SDK
     * @param context 上下文
     * @param language SDK使用的语言
     */
    public static void init(Context context, Boolean needFinish, GoldSdkConstant.Language language){
        // Passes needFinish and the language through unchanged; all start-up work happens inside
        // LogUtil.
        LogUtil.init(context, needFinish, language);
    }

    /**
     * 设置SDK业务通知接口
     * @param impl 接口实现
     */
    public static void setSdkInterfaceImpl(GoldSdkInterface impl){
        // A later call replaces the earlier one, because there is only one shared static slot.
        SdkCache.sdkInterface = impl;
    }

    /**
     * 权限检查，一次检查一组权限 需要在Manifest中定义对应的权限
     * @param activity 当前的activity
     * @param requestCode 结果返回的requestCode，需要SDK接入方自定义
     * @param permissions 检查的权限列表
     * @param actions 每个权限，授权给用户解释信息
     */
    public static void checkPermissions(Activity activity, int requestCode, String[] permissions, String[] actions){
        // Passes both arrays as they are, with no length or emptiness check. The outcome comes
        // back to the caller's onActivityResult under the requestCode it chose.
        Intent intent = new Intent();
        intent.putExtra("permissions", permissions);
        intent.putExtra("notice", actions);
        intent.putExtra("type", "init");
        intent.setClass(activity, PermissionsActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 权限检查, 检查单个权限 需要在Manifest中定义对应的权限
     * @param activity 当前的activity
     * @param requestCode 结果返回的requestCode
     * @param permission 检查的权限
     * @param action 授权给用户解释信息
     */
    public static void checkPermissions(Activity activity, int requestCode, String permission, String action){
        // If either string is null or empty, only an error is logged and no activity starts, so no
        // result ever arrives for this requestCode.
        if (!TextUtils.isEmpty(permission) && !TextUtils.isEmpty(action)) {
            Intent intent = new Intent();
            // Wraps each value in a one-element array, so PermissionsActivity reads the same extra
            // keys as the group version; only "type" differs ("single" instead of "init").
            intent.putExtra("permissions", new String[]{permission});
            intent.putExtra("notice", new String[]{action});
            intent.putExtra("type", "single");
            intent.setClass(activity, PermissionsActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e("SDK_checkPermissions", "permission and notice is not null");
        }
    }

    /**
     * 销毁SDK，在Activity.onDestory中调用
     */
    public static void onDestroy(){
        LogUtil.onDestroy();
    }

    /**
     * 显示悬浮窗口
     * @param act 当前的activity
     */
    public static void showAssistant(Activity act, int gravity, boolean visible){
        // Passes gravity and visible through to LogUtil untouched.
        LogUtil.showAssistant(act, gravity, visible);
    }

    /**
     * 打开登录界面
     * @param act 当前的activity
     */
    public static void login(Activity act) {
        HashMap<String, String> intentValues = new HashMap<>();
        // Opens UserAutoLogin rather than the login form, with uitype "0".
        intentValues.put("uitype", "0");
        startActivityWithExtras(act, UserAutoLogin.class, intentValues);
    }

    /**
     * 打开用户选择界面
     * @param act 当前的activity
     */
    public static void showSwitchPage(Activity act) {
        // If no user is logged in, the call logs an error and returns without opening any screen.
        if (!LogUtil.isLoggedIn()){
            Log.e("SDK", "请先登录SDK");
            return;
        }
        // If loginSwitches is missing or the history switch is off, LoginActivity opens with
        // uitype "4"; otherwise LoginHistoryActivity opens with no extras.
        if (SdkCache.loginSwitches == null || !SdkCache.loginSwitches.getHistory_user_onoff_control()){
            HashMap<String, String> intentValues = new HashMap<>();
            intentValues.put("uitype", "4");
            startActivityWithExtras(act, LoginActivity.class, intentValues);
        }else{
            startActivityWithExtras(act, LoginHistoryActivity.class, null);
        }
    }

    /**
     * 跳转绑定界面
     * @param act 当前的activity
     */
    public static void showConnectPage(Activity act) {
        HashMap<String, String> intentValues = new HashMap<>();
        intentValues.put("formtype", "game");
        startActivityWithExtras(act, PersonalInfoActivity.class, intentValues);
    }

    /**
     * 打开充值界面
     * @param act 当前的activity
     * @param productId 内购id
     * @param serverId 服务器id
     * @param roleId 角色id
     * @param productExt 透传参数
     */
    public static void purchase(Activity act, String productId, String serverId, String roleId, String productExt) {
        // All four values go in as String extras with no checks, so a null argument reaches
        // PayOrder as a null extra.
        HashMap<String, String> intentValues = new HashMap<>();
        intentValues.put("product_id", productId);
        intentValues.put("ext", productExt);
        intentValues.put("server_id", serverId);
        intentValues.put("role_id", roleId);
        startActivityWithExtras(act, PayOrder.class, intentValues);
    }

    /**
     *  平台: Facebook 分享链接
     * @param act 当前的activity
     * @param url 链接地址
     */
    public static void shareLinkByFacebook(Activity act, String url){
        Intent intent = new Intent();//创建Intent对象
        intent.setClass(act, FBShareActivity.class);
        // A link share sets only "link"; the image share below also adds the int extra "action" =
        // 1.
        intent.putExtra("link", url);
        act.startActivity(intent);
    }

    /**
     * 平台: Facebook 分享图片
     * @param act  当前的activity
     * @param bitmaps 图片地址
     */
    public static void shareImageByFacebook(Activity act, String bitmaps){
        Intent intent = new Intent();//创建Intent对象
        intent.setClass(act, FBShareActivity.class);
        intent.putExtra("bitmaps", bitmaps);
        intent.putExtra("action", 1);
        act.startActivity(intent);
    }

    /**
     * 向Adjust上报事件，event_token为空时不上报
     * @param event_token adjust中配置的event_token
     */
    public static void trackEvent(String event_token){
        // A null or empty token returns without reporting anything.
        if (TextUtils.isEmpty(event_token)) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(event_token);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 向Adjust上报交易事件，event_token为空或金额不大于0时不上报
     * @param event_token Adjust中配置的event_token
     * @param revenue  付费金额
     * @param currency 货币类型，为空时使用USD
     */
    public static void trackRevenue(String event_token, double revenue, String currency){
        if (TextUtils.isEmpty(event_token)) {
            return;
        }
        // Zero or negative amounts are dropped. For example, ("tok", 4.99, null) reports 4.99 USD,
        // while ("tok", 0, "EUR") reports nothing.
        if (revenue <= 0) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(event_token);
        adjustEvent.setRevenue(revenue, TextUtils.isEmpty(currency) ? "USD" : currency);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 切换sdk语言
     * @param context 上下文
     * @param language 需要改变的语言
     */
    public static void changeLanguage(Context context, GoldSdkConstant.Language language){
        LogUtil.changeLanguage(context, language);
    }

    /**
     * 个人中心界面
     * @param act 当前的activity
     */
    public static void showPersonalInfo(Activity act){
        // Opens the personal centre with no extras.
        startActivityWithExtras(act, PersonCenterActivity.class, null);
    }

    /**
     * 获取SDK版本号
     * @return 获取SDK版本号
     */
    public static String getSdkVersion(){
        return LogUtil.getSdkVersion();
    }

    /**
     * 平台: Twitter 分享文本,图片,链接
     * @param act 当前的activity
     * @param shareText 分享文本
     * @param imgUrl 分享图片地址
     * @param outlink 外链地址
     */
    public static void shareByTwitter(Activity act, String shareText, String imgUrl, String outlink){
        // All three extras are set even when null or empty; the share activity receives them as
        // given.
        Intent intent = new Intent();
        intent.putExtra("share_text", shareText);
        intent.putExtra("share_img_url", imgUrl);
        intent.putExtra("share_link", outlink);
        intent.setClass(act, ShareByTwitterActivity.class);
        act.startActivity(intent);
    }

    /**
     * Copies each map entry into the Intent as a String extra; a null map starts the activity with
     * no extras.
     */
    private static void startActivityWithExtras(Activity activity,Class<?> activityClass, HashMap<String, String> values) {
        Intent intent = new Intent();
        intent.setClass(activity,activityClass);
        if (values != null) {
            for (String key : values.keySet()) {
                intent.putExtra(key, values.get(key));
            }
        }
        // Uses startActivity rather than startActivityForResult, so these screens return no
        // request code to the caller.
        activity.startActivity(intent);
    }
}
