/*
 * Bridges a Unity game to the Gold platform SDK on Android. Unity calls the static methods, which
 * move work onto the UI thread and call GoldSdk; GoldSdk reports back through the instance
 * methods, which answer Unity through SDKUtil.sendMsgToUnity or show toasts. InitSDK must run
 * before anything else, because every other method reads the static activity it stores and every
 * network post uses the Volley queue it creates. A payment takes three steps: Pay keeps the order
 * fields in statics, GetOrderIDToPHP asks the order server for a serial, and the response listener
 * passes that serial to GoldSdk.purchase.
 */
package com.branefen.Facade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.branefen.AndroidImp.ActivityListener;
import com.branefen.AndroidImp.MainActivity;
import com.branefen.AndroidImp.MainApplication;
import com.branefen.Util.JsonParser;
import com.branefen.Util.SDKUtil;
import com.calrenor.GoldSdk;
import com.calrenor.GoldSdkConstant;
import com.calrenor.GoldSdkInterface;
import com.calrenor.vo.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActivityListener so MainActivity can forward its lifecycle events, and
 * GoldSdkInterface so GoldSdk results arrive here. The single instance built in InitSDK is
 * registered for both, and all other state is static.
 */
public class Gold implements ActivityListener, GoldSdkInterface {
    private static Gold instance;
    private static MainActivity activity;
    private static MainApplication application;
    private static String unityObjName;

    /**
     * Entry point that Unity calls once, and it must come first. Login, Pay, Share and the uploads
     * all dereference the activity and queue set here, so calling them earlier ends in a
     * NullPointerException.
     */
    public static void InitSDK(Activity mainActivity, String objName) {
        SDKUtil.logError("Init SDK");
        instance = new Gold();
        // The cast requires the hosting Activity to be a MainActivity; any other Activity throws
        // ClassCastException before any state is set.
        activity = (MainActivity) mainActivity;
        // Registers the instance so MainActivity forwards onResume, onPause, onDestroy and the
        // other lifecycle calls to the overrides below.
        activity.setListener(instance);
        application = (MainApplication) activity.getApplication();
        // SDKUtil keeps its own copy of the Unity object name, which the later sendMsgToUnity
        // calls rely on.
        SDKUtil.unityObjName = unityObjName = objName;
        SDKUtil.isDebug = application.getBooleanMetaData("isDebug");

        // Request queue for order requests
        mQueue = Volley.newRequestQueue(activity);
        mQueue.start();

        // The GoldSdk setup runs on the UI thread. Registering the instance as the SDK interface
        // is what routes reloadGame, paymentCallback, shareCallback and connectCallback back into
        // this class.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                GoldSdk.init(activity, true, GoldSdkConstant.Language.EN);
                GoldSdk.setSdkInterfaceImpl(instance);
            }
        });
    }

    // --------------------------------MainActivity lifecycle------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK only logs.
        if (resultCode != Activity.RESULT_OK) {
            SDKUtil.logError("\u6E38\u620F\u65B9\u91CD\u65B0\u8BF7\u6C42\u6388\u6743\uFF0C\u907F\u514D\u67D0\u6743\u9650\u672A\u6388\u6743\u6210\u529F");
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        // Adjust session tracking depends on this onResume/onPause pairing with the activity
        // lifecycle.
        Adjust.onResume();
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Lets GoldSdk release its resources when the hosting activity is destroyed.
        GoldSdk.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    // --------------------------------GoldSDK --> Unity------------------------------
    @Override
    public void quitApplication(int exitCode, String description) {
        // Called by GoldSdk when it asks the game to quit; the toast is shown and then the hosting
        // activity is finished.
        SDKUtil.showToast(activity, "游戏提示：SDK通知退出游戏");
        activity.finish();
    }

    /**
     * GoldSdk reports both a fresh login and an account switch here; a null userInfo is treated as
     * a failed login and nothing is sent to Unity.
     */
    @Override
    public void reloadGame(UserInfo userInfo) {
        if (userInfo == null) {
            SDKUtil.logError("Login Failed");
            return;
        }

        String logTips = new StringBuilder().append("当前用户是通过 ")
                .append((1 == userInfo.operation) ? "用户登录" : "切换账号").append(" 完成本次登录").append("\n")
                .append(userInfo.uid).append("(").append(userInfo.platform).append(")")
                .append("\nVersion:" + GoldSdk.getSdkVersion()).toString();

        SDKUtil.logError(logTips);

        // The message Unity parses is "status|token|uid" with status fixed at 0. For example,
        // token "abc" and uid "42" give "0|abc|42".
        final String successInfo = 0 + "|" + userInfo.token + "|" + userInfo.uid;

        // An operation value of 1 means a normal login and goes to LoginCallBack. Every other
        // value goes to SwitchAccount with the same payload.
        if (1 == userInfo.operation) {
            SDKUtil.sendMsgToUnity("LoginCallBack", successInfo);
        } else {
            SDKUtil.sendMsgToUnity("SwitchAccount", successInfo);
        }

        // After each successful login or switch, the floating assistant is shown on the left edge.
        GoldSdk.showAssistant(activity, Gravity.LEFT, true);

        GoldSdk.trackEvent("2vq3ly");
    }

    @Override
    public void paymentCallback(int code, String description) {
        SDKUtil.logError("Payment back");

        // Only toasts are shown here; Unity gets no message about payment results. Codes not
        // listed fall through with just the log line.
        switch (code) {
            case GoldSdkConstant.RESULT_SUCCESS:
                SDKUtil.showToast(activity, "游戏提示：充值成功");
                break;
            case GoldSdkConstant.RESULT_FAIL:
            case GoldSdkConstant.RESULT_EXCEPTION:
            case GoldSdkConstant.RESULT_CANCLE:
            case GoldSdkConstant.RESULT_CANCEL_USER:
            case GoldSdkConstant.RESULT_EXCEPTION_RETRYPAY_EXCEPTION:
                SDKUtil.showToast(activity, "游戏提示：" + description);
                break;
            case GoldSdkConstant.RESULT_PENDING:
                SDKUtil.showToast(activity, "游戏提示：支付已跳转至第三方，无法继续接收回调信息，且Activity已关闭");
                break;
        }
    }

    @Override
    public void shareCallback(int platform, int resultCode, String message, String description) {
        // Unity hears "true" only for RESULT_SUCCESS, and "false" when the share failed or was
        // cancelled.
        SDKUtil.sendMsgToUnity("ShareCallback", String.valueOf(resultCode == GoldSdkConstant.RESULT_SUCCESS));
        SDKUtil.logDebug("facebook分享完成");
    }

    /**
     * Reports the result of linking an external platform account as a long toast, adding the SDK's
     * message only on failure.
     */
    @Override
    public void connectCallback(String platform, int connectCode, String message) {
        if (connectCode == GoldSdkConstant.RESULT_SUCCESS) {
            Toast.makeText(activity, platform + " connect is success!", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(activity, platform + " connect is fail!\n" + message, Toast.LENGTH_LONG).show();
        }
    }

    // --------------------------------Unity --> SDK------------------------------
    public static void Login() {
        SDKUtil.logError("Gold Login");
        // GoldSdk calls are made on the UI thread; the result comes back later through reloadGame.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoldSdk.login(activity);
            }
        });
    }

    public static void Share(final int type, final String photoPath) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 // The image at photoPath is shared to Facebook, and the outcome arrives in
                 // shareCallback.
                 GoldSdk.shareImageByFacebook(activity, photoPath);
            }
        });
    }

    /**
     * Starts a purchase. payUserInfo is a JSON string from Unity holding productId, area, diamond,
     * vip, google_id, rmb and playerId. Those fields are copied into statics that the order
     * response listener reads later, so a second Pay before the first response arrives overwrites
     * them.
     */
    public static void Pay(String users, final int price, final int mDiamond, final String productDes, final String payUserInfo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPrice = price;
                UDiamond = mDiamond;
                _productDes = productDes;
                _payUserInfo = payUserInfo;
                JSONObject JsonObj = null;

                // If payUserInfo is not valid JSON, the trace is printed and JsonObj stays null
                // when passed to JsonParser.
                try {
                    JsonObj = new JSONObject(_payUserInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                _payproductId = JsonParser.getString(JsonObj, "productId");
                _payareaId = JsonParser.getString(JsonObj, "area");
                _paybeforediamond = JsonParser.getString(JsonObj, "diamond");
                _paybeforevip = JsonParser.getString(JsonObj, "vip");
                _google_Id = JsonParser.getString(JsonObj, "google_id");
                _price = JsonParser.getString(JsonObj, "rmb");
                playerId = JsonParser.getString(JsonObj, "playerId");

                // The order request is sent only after all statics are filled, since the response
                // handler reads _google_Id, _payareaId and playerId.
                GetOrderIDToPHP();
            }
        });
    }

    /**
     * Asks the order server for an order serial. The pay info travels only in the query string;
     * the form params map is left empty.
     */
    private static void GetOrderIDToPHP() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> params = new HashMap<String, String>();
                // Pay info is passed as a query parameter, so it has to be URL-encoded
                String callbackInfo = String.valueOf(_payUserInfo);
                try {
                    // Encodes the JSON so that characters such as quotes, braces and ampersands do
                    // not break the query. If UTF-8 were unsupported, the raw string would be sent
                    // instead.
                    callbackInfo = URLEncoder.encode(callbackInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String urlStr = IRISorderreqPHPURL + "?callbackInfo=" + callbackInfo;
                SDKUtil.logError("GetOrderID===>" + urlStr);
                StringRequest request = new StringRequest(Request.Method.POST, urlStr, genResponseListener(), genResponseErrorListener()) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return params;
                    }
                };

                // Volley runs the request off the UI thread and delivers the listeners below back
                // on the main thread.
                mQueue.add(request);
            }
        });
    }

    /**
     * A network or HTTP failure on the order request is only logged, so no purchase starts and
     * Unity hears nothing.
     */
    private static Response.ErrorListener genResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SDKUtil.logError("GetOrderID===>服务器返回参数失败----" + error.getMessage());
            }
        };
    }

    private static Response.Listener<String> genResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If the body is not JSON, JsonObj stays null and is still passed to
                // JsonParser.getString.
                JSONObject JsonObj = null;
                try {
                    JsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a respCode of exactly the string "200" continues to purchase. The serial,
                // signature, account id and notify URL are stored in statics first.
                if (JsonParser.getString(JsonObj, "respCode").equals("200")) {
                    respCode = JsonParser.getString(JsonObj, "respCode");
                    AccountId = JsonParser.getString(JsonObj, "sdkAccountId");
                    sign = JsonParser.getString(JsonObj, "Sign");
                    orderID = JsonParser.getString(JsonObj, "CooperatorOrderSerial");
                    notifyUrl = JsonParser.getString(JsonObj, "notifyUrl");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The original pay JSON is parsed again and extended with the
                                // server's serial, so GoldSdk.purchase receives every Unity field
                                // plus CooperatorOrderSerial. Any exception here, including bad
                                // JSON, is logged and no purchase starts.
                                JSONObject obj = new JSONObject(_payUserInfo);
                                obj.put("CooperatorOrderSerial", orderID);
                                String str = obj.toString();
                                SDKUtil.logError("Purchase===>" + _google_Id + "|||" + playerId + "|||" + str);
                                GoldSdk.purchase(activity, _google_Id, _payareaId, playerId, str);
                            } catch (Exception e) {
                                SDKUtil.logError("Purchase Failure===>" + e.getMessage());
                            }

                        }
                    });
                } else {
                    SDKUtil.logError("GetOrderID===>返回参数失败， respCode" + JsonParser.getString(JsonObj, "respCode"));
                }
            }
        };
    }

    /**
     * Only the exact string "true" shows the assistant; any other value, including null, hides it.
     */
    public static void ShowAssistant(final String visible) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GoldSdk.showAssistant(activity, Gravity.LEFT, "true".equals(visible));
            }
        });
    }

    /**
     * Buys a fixed product id in area "1" with empty extra info. playerId comes from the last
     * OnProfileSignIn or Pay, and is null if neither ran.
     */
    public static void GoldPay() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GoldSdk.purchase(activity, "002game.otd.901.0001", "1", playerId, "");
            }
        });
    }

    //--------------------------------------------------------------------------------------------------------
    private static String IRISorderreqPHPURL = "https://api.studio.example/platsdk/gold-brazil-pre";
    /**
     * The statics below are shared between the Unity entry points and the asynchronous Volley and
     * GoldSdk callbacks.
     */
    private static String recharge = "true";
    public static int Playerlevel;
    public static String level;
    public static String levelFinish;
    public static String levelFail;
    public static String PlayerAchievementdescription;
    /**
     * Created in InitSDK and shared by the order request and every postToPHP upload.
     */
    private static RequestQueue mQueue;
    public static int UDiamond;
    public static String _payproductId;
    public static String _payareaId;
    public static String _paybeforediamond;
    public static String _paybeforevip;
    public static String _google_Id;
    protected static String mSid;
    public static String playerId;
    public static int mPrice;
    public static String _price;
    public static String _productDes;
    /**
     * Raw pay JSON from Unity, kept so that the order response can add the serial to it.
     */
    public static String _payUserInfo;
    /**
     * Filled from the order server's reply; they start as empty strings until a respCode of 200 is
     * seen.
     */
    private static String orderID = "";
    private static String sign = "";
    private static String respCode = "";
    private static String AccountId = "";
    private static String showLog = "true";
    public static Object roleinfo;
    static String RoleUrl = "https://api.studio.example/api/roleupload?";
    static String phoneInfoUrlString = "https://api.studio.example/uploadData/upload-data?";//Log上传

    /**
     * Lets Unity set the player id used by GoldPay without going through Pay.
     */
    public static void OnProfileSignIn(String uid) {
        playerId = uid;
    }

    /**
     * The count is sent as the upload's "type" field in string form, e.g. 3 becomes "3".
     */
    public static void SendToPHP(int sendCount) {
        getNetWorkInfo(sendCount + "");
    }

    static int NetworkType;
    /**
     * Device fields filled by getNetWorkInfo and read by SendPhoneInfoToPHP. Because they are
     * static, a read that throws keeps the value from the previous call.
     */
    static String imei1 = "", imei2 = "", SimOperatorName = "", NetworkOperatorName = "", MemoryInfo = "";
    private static String verCode = "0";
    private static String notifyUrl = "";

    @SuppressLint("NewApi")
    private static void getNetWorkInfo(String type) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // Each telephony read has its own try block so that one failure does not skip the others.
        try {
            SimOperatorName = telephonyManager.getSimOperatorName();
        } catch (Exception e) {}

        try {
            NetworkOperatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {}

        try {
            NetworkType = telephonyManager.getNetworkType();
        } catch (Exception e) {}
        // The upload is sent after all three reads, whatever their outcome.
        SendPhoneInfoToPHP(type);

    }

    /**
     * Returns free RAM from ActivityManager.MemoryInfo.availMem, formatted by formatSize.
     */
    public static String getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return formatSize(mi.availMem);// 将获取的内存大小规格化
    }

    @SuppressLint("NewApi")
    public static String getTotalInternalStorgeSize() {
        // Size of the /data partition, computed as block count times block size. The long getters
        // used need API 18 or later, which the NewApi suppression covers.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    @SuppressLint("NewApi")
    public static String getAvailableInternalStorgeSize() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Same computation as the total size, but counting only blocks available to the app.
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Divides by 1024 up to three times and picks the suffix to match. For example, 3221225472
     * bytes becomes 3145728, then 3072, then 3.0, and prints as "3.00GB". The first division is on
     * the long value, so any fraction of a kilobyte is dropped before the float conversion.
     */
    public static String formatSize(long size) {
        String suffix = "";
        float fSize = 0;

        if (size >= 1024) {
            suffix = "KB";
            fSize = size / 1024;
            if (fSize >= 1024) {
                suffix = "MB";
                fSize /= 1024;
                if (fSize >= 1024) {
                    suffix = "GB";
                    fSize /= 1024;
                }
            }
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        df.setGroupingSize(3);
        return df.format(fSize) + suffix;
    }

    /**
     * Reads the system brightness (0 to 255) and clamps it to between 20 and 80 before applying it
     * to this window only. For example, a system value of 200 becomes 80.
     */
    public static void SettingBrightness() {
        int brightness = getScreenBrightness(activity);
        if (brightness < 20)
            brightness = 20;
        if (brightness > 80)
            brightness = 80;
        setBrightness(activity, brightness);
    }

    private static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Window brightness is a 0 to 1 fraction, so 80 becomes about 0.314 and 20 becomes about
        // 0.078.
        lp.screenBrightness = brightness * (1f / 255f);
        activity.getWindow().setAttributes(lp);
    }

    private static int getScreenBrightness(Context context) {
        int nowBrightnessValue = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            // If the setting cannot be read, 0 is returned, which SettingBrightness then raises to
            // 20.
            nowBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    public static void Comment() {
        //跳转到评论页面
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The market scheme opens this app's page in the installed store app, using the
                // running package name.
                String url = "market://details?id=" + activity.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        });
    }

    //****************************角色信息上传接口**********************************
    public static String roleName = "";
    public static String roleLvl = "";
    public static String roleId = "";
    public static String roleCreateTime = "";
    public static String roleAccountId = "";
    public static String roleServiceId = "";
    public static String roleService = "";
    public static String roleSociaty = "";
    public static String roleCombat = "";
    public static String roleVip = "";

    /**
     * Parses role JSON from Unity into MyRoleInfo, then queues two uploads: the role data, and the
     * device info with type "6".
     */
    public static void SendRoleInfo(final String saveplayerinfo) {
        Log.i("unity", "saveplayerinfo : " + saveplayerinfo);
        JSONObject JsonObj = null;
        try {
            JsonObj = new JSONObject(saveplayerinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String userName = JsonParser.getString(JsonObj, "userName");
        String userLevel = JsonParser.getString(JsonObj, "userLevel");
        String userID = JsonParser.getString(JsonObj, "userID");
        String userCreateTime = JsonParser.getString(JsonObj, "userCreateTime");
        String accountID = JsonParser.getString(JsonObj, "accountID");
        String areaId = JsonParser.getString(JsonObj, "areaId");
        String areaName = JsonParser.getString(JsonObj, "areaName");
        String userSociety = JsonParser.getString(JsonObj, "userSociety");
        String userCombat = JsonParser.getString(JsonObj, "userCombat");
        String userVipLevel = JsonParser.getString(JsonObj, "userVipLevel");

        MyRoleInfo.SetInfo(userName, userLevel, userID, userCreateTime, areaId, areaName, userSociety, userCombat, userVipLevel);
        RoleDataToPHP();
        getNetWorkInfo("6");
        // These parses run after both uploads are queued. A non-numeric userLevel or userVipLevel
        // throws NumberFormatException out to the caller, but the uploads have already been
        // queued.
        int userLV = Integer.parseInt(userLevel);
        if (userLV > 5 && userLV % 5 == 0) {
        }
        int userVip = Integer.parseInt(userVipLevel);
        if (userVip > 0) {
        }
    }

    /**
     * Holds the last role reported by Unity. RoleDataToPHP reads these fields, not the same-named
     * fields of Gold.
     */
    public static class MyRoleInfo {
        public static String roleName = "";
        public static String roleLvl = "";
        public static String roleId = "";
        public static String roleCreateTime = "";
        public static String roleAccountId = "";
        public static String roleServiceId = "";
        public static String roleService = "";
        public static String roleSociaty = "";
        public static String roleCombat = "";
        public static String roleVip = "";

        /**
         * Overwrites every role field except roleAccountId, which this method does not take.
         */
        public static void SetInfo(String userName, String userLevel, String userID, String userCreateTime, String areaId, String areaName, String userSociety,
                                   String userCombat, String userVipLevel) {
            roleName = userName;
            roleLvl = userLevel;
            roleId = userID;
            roleCreateTime = userCreateTime;
            roleServiceId = areaId;
            roleService = areaName;
            roleSociaty = userSociety;
            roleCombat = userCombat;
            roleVip = userVipLevel;
        }
    }

    /**
     * Snapshots MyRoleInfo into form fields at call time, so later SetInfo calls do not change a
     * request that is already queued.
     */
    private static void RoleDataToPHP() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("roleName", MyRoleInfo.roleName);
        params.put("roleLvl", MyRoleInfo.roleLvl);
        params.put("roleId", MyRoleInfo.roleId);
        params.put("roleCreateTime", MyRoleInfo.roleCreateTime);
        params.put("roleAccountId", MyRoleInfo.roleAccountId);
        params.put("roleServiceId", MyRoleInfo.roleServiceId);
        params.put("roleService", MyRoleInfo.roleService);
        params.put("roleSociaty", MyRoleInfo.roleSociaty);
        params.put("roleCombat", MyRoleInfo.roleCombat);
        params.put("roleVip", MyRoleInfo.roleVip);
        postToPHP(RoleUrl, params);
    }

    /**
     * Uploads the device fields that getNetWorkInfo has just read, together with memory, storage,
     * model and OS.
     */
    private static void SendPhoneInfoToPHP(final String type) {
        // The device fields that getNetWorkInfo has just read, with memory, storage, model and OS.
        MemoryInfo = getAvailMemory(activity);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("networkType", String.valueOf(NetworkType));
        // Volley cannot encode a null value, and a device without a SIM may answer null.
        params.put("simOperatorName", SimOperatorName == null ? "" : SimOperatorName);
        params.put("networkOperatorName", NetworkOperatorName == null ? "" : NetworkOperatorName);
        params.put("availMemory", MemoryInfo);
        params.put("totalStorage", getTotalInternalStorgeSize());
        params.put("availStorage", getAvailableInternalStorgeSize());
        params.put("model", android.os.Build.MODEL);
        params.put("os", android.os.Build.VERSION.RELEASE);
        postToPHP(phoneInfoUrlString, params);
    }

    /**
     * Posts the fields as form parameters through the same queue as the order request; the answer
     * is only logged.
     */
    private static void postToPHP(final String url, final Map<String, String> params) {
        // Responses are logged under the target URL, so the role and device uploads can be told
        // apart in the logs.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SDKUtil.logDebug(url + "===>" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SDKUtil.logError(url + "===>上传失败----" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        mQueue.add(request);
    }
}
