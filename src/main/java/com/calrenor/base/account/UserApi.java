/*
 * Wraps the SDK server's login, account binding, safe email, payment and order history calls
 * behind one shared instance. Most public methods build a JSON body, post it through SdkHttpClient
 * and turn the reply into a ResultCallback call. A reply is expected to carry a header, where
 * errorCode 200 marks success, and a body with the data; other replies are mostly reported through
 * onFailure, while logins and bindings report server errors through onResult with the details
 * attached. Logins and bindings go through postUserRequest or postUserRelation, which rebuild
 * SdkCache.userInfo from the body and save the session so autoLogin can replay it. Payments run
 * fetchPackages, then placeOrder, then a store confirmation into confirmPayment, which turns
 * server codes into numeric result strings.
 */
package com.calrenor.base.account;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.sdk.net.ResultCallback;
import com.android.net.SdkHttpClient;
import com.android.volley.VolleyError;
import com.calrenor.base.Exception.SdkException;
import com.calrenor.base.json.JsonParser;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.entity.HistoryPage;
import com.calrenor.base.entity.LoginHistory;
import com.calrenor.base.entity.PayHistoryInfoDetail;
import com.calrenor.base.entity.PayInfoDetail;
import com.calrenor.base.entity.SnsUserInfo;
import com.calrenor.base.entity.UserInfo;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.base.utils.SignUtil;
import com.calrenor.base.utils.StringConstants;
import com.onestore.iap.api.PurchaseData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    /**
     * Eager singleton created at class load; the private constructor leaves getInstance as the
     * only way to reach it. The class keeps no fields of its own, so all shared state lives in
     * SdkCache, AppConfig and the values stored through LogUtil.
     */
    private static final UserApi INSTANCE = new UserApi();
    private UserApi(){}

    public static UserApi getInstance(){
        return INSTANCE;
    }

    /**获取登录开关状态
     */
    public void fetchLoginSwitches(final ResultCallback callback){

        // Posts with no body. On errorCode 200 the body's login_onoff object fills the
        // per-platform switches on the shared SdkCache.loginSwitches, and that same shared object
        // is handed to onResult, so later writes to it (saveUserInfo also writes there) are
        // visible through the caller's reference.
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/login/onoff", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.getJSONObject("header");
                        int success = 200;
                        // optInt returns 0 when errorCode is missing or not numeric, so a header
                        // without a usable code counts as failure.
                        if (success == header.optInt("errorCode")) {
                            JSONObject body = resJson.getJSONObject("body");
                            JSONObject switchInfo = body.optJSONObject("login_onoff");

                            // optString yields an empty string for a missing key, so a platform
                            // the server leaves out is stored as empty rather than keeping its
                            // earlier value.
                            SdkCache.loginSwitches.setLogin_type_onoff_facebook(switchInfo.optString("facebook"));
                            SdkCache.loginSwitches.setLogin_type_onoff_google(switchInfo.optString("google"));
                            SdkCache.loginSwitches.setLogin_type_onoff_vk(switchInfo.optString("vk"));
                            SdkCache.loginSwitches.setLogin_type_onoff_line(switchInfo.optString("line"));
                            SdkCache.loginSwitches.setLogin_type_onoff_twitter(switchInfo.optString("twitter"));
                            SdkCache.loginSwitches.setLogin_type_onoff_email(switchInfo.optString("email"));

                            callback.onResult(SdkCache.loginSwitches,"","");
                        } else {
                            callback.onFailure("", "");
                        }
                    } else {
                        // A reply that parses as JSON but lacks header or body is a format failure
                        // with a fixed message; a reply that is not JSON at all ends in the catch
                        // below with empty strings.
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    if (null != callback) {
                        callback.onFailure("", "");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (null != callback) {
                    callback.onError(new SdkException(error.getMessage()));
                }
            }
        }).postJson(null);
    }

    /**自动登录,无登录记录时以游客登录
     */
    public void autoLogin(final ResultCallback callback){

        // The defaults describe a guest login: user type 1, empty uid and token, sent to
        // /login/UserLogin.
        int  loginType = 1;
        String token = "";
        String uid = "";
        String url = "/login/UserLogin";
        // This value is written by saveRecentUser after each successful login or binding, as
        // loginType, uid and token joined by StringConstants.SEPARATOR.
        String  recentUser = (String) LogUtil.get("recentlyuserinfos", "");
        //非空为自动登陆，空为游客
        if(null != recentUser && !TextUtils.isEmpty(recentUser)){
            // Fields are read by position in the order saveRecentUser wrote them: index 0 is the
            // type, 1 the uid, 2 the token. For example a stored type 3 with uid "u1" and token
            // "t1" sends user_type 3, uid "u1", token "t1" and switches the path to
            // /login/AutoLogin.
            String[] userInfos = recentUser.split(StringConstants.SEPARATOR);
            loginType = Integer.valueOf(userInfos[0]);
            uid = userInfos[1];
            token = userInfos[2];
            url = "/login/AutoLogin";
        }

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("user_type", loginType);
            paramsJson.put("token", token);
            paramsJson.put("uid",uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // postUserRequest caches the returned user and rewrites the saved triple, so a successful
        // auto login also refreshes the token that the next autoLogin will send.
        postUserRequest(url, paramsJson, callback);
    }

    /**三方登录或游客登录
     *
     * @param userType 用户类型:1游客,3三方登录
     * @param platformName 平台名称
     * @param uname 未使用
     * @param platformToken 平台登录时返回的token
     * @param snsNickName 平台用户昵称
     * @param snsUid 三方uid
     */
    public void loginByUserType(int userType, String platformName, String uname, String platformToken, String snsNickName, String snsUid, ResultCallback callback) {
        JSONObject paramsJson = new JSONObject();
        // Only userType 3 and 1 fill the body. Type 3 goes out as user_type 2 with sns_uid always
        // empty, while the caller's snsUid travels as third_uid only when it is non-empty. Any
        // other userType posts an empty JSON object.
        if(userType == 3){
            try {
                paramsJson.put("user_type", 2);
                paramsJson.put("platform", platformName);
                paramsJson.put("platform_token", platformToken);
                paramsJson.put("sns_uid", "");
                paramsJson.put("sns_nick_name", snsNickName);
                if (!TextUtils.isEmpty(snsUid)) {
                    paramsJson.put("third_uid", snsUid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(userType == 1){
            try {
                paramsJson.put("user_type", 1);
                paramsJson.put("anonymous", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The fixed path matches what postUserRequest would use for an empty one, so guest and
        // third-party logins share the login endpoint.
        postUserRequest("/login/UserLogin", paramsJson, callback);
    }

    /**Twitter 登录
     *
     * @param uname 无用
     */
    public void loginTwitter(String uname, String platformToken, String snsNickName, String tokenSecret, String snsUid, ResultCallback callback) {
        // Same body shape as a third-party login in loginByUserType, plus platform_secret carrying
        // tokenSecret.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("user_type", 2);
            paramsJson.put("platform", "twitter");
            paramsJson.put("platform_token", platformToken);
            paramsJson.put("platform_secret", tokenSecret);
            paramsJson.put("sns_uid", "");
            paramsJson.put("sns_nick_name", snsNickName);
            if (!TextUtils.isEmpty(snsUid)) {
                paramsJson.put("third_uid", snsUid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty path makes postUserRequest fall back to /login/UserLogin, so this login shares
        // that endpoint.
        postUserRequest("", paramsJson, callback);
    }

    /**Vk 登录
     *
     * @param uname  无用
     * @param name   无用
     */
    public void loginVk(String uname, String platformToken, String snsNickName,String name, String snsUid, ResultCallback callback) {
        // Same body shape as the third-party branch of loginByUserType with the platform fixed to
        // vk; the name and uname arguments are not read.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("user_type", 2);
            paramsJson.put("platform", "vk");
            paramsJson.put("platform_token", platformToken);
            paramsJson.put("sns_uid", "");
            paramsJson.put("sns_nick_name", snsNickName);
            if (!TextUtils.isEmpty(snsUid)) {
                paramsJson.put("third_uid", snsUid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The empty path resolves to /login/UserLogin inside postUserRequest.
        postUserRequest("", paramsJson, callback);
    }

    /**邮箱登录
     */
    public void loginEmail(String email, String pwd, String snsUid, ResultCallback callback) {
        // Uses the third-party login shape with platform email, sending email and pwd where other
        // platforms send a token and nickname.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("user_type", 2);
            paramsJson.put("platform", "email");
            paramsJson.put("email", email);
            paramsJson.put("pwd", pwd);
            if (!TextUtils.isEmpty(snsUid)) {
                paramsJson.put("third_uid", snsUid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The empty path resolves to /login/UserLogin inside postUserRequest.
        postUserRequest("", paramsJson, callback);
    }

    /**邮箱注册
     */
    public void registerEmail(String email, String pwd,  ResultCallback callback) {
        // Unlike the email login, no user_type is sent. A successful registration still goes
        // through postUserRequest, so the new account immediately becomes the cached and saved
        // current user.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("platform", "email");
            paramsJson.put("email", email);
            paramsJson.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postUserRequest("/login/UserRegister", paramsJson, callback);
    }

    /**邮箱找回密码
     */
    public void requestPasswordReset(String email, final ResultCallback callback) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("email", email);
            // The server language from AppConfig is sent along with the address.
            paramsJson.put("lang", AppConfig.getConfig().lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/password/iforgot", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.getJSONObject("header");
                        int success = 200;
                        // Success needs both header errorCode 200 and body status equal to success
                        // in any letter case; onResult then gets send_email_status as an int, 0
                        // when absent.
                        if (success == header.optInt("errorCode")) {
                            JSONObject body = resJson.optJSONObject("body");
                            if("success".equalsIgnoreCase(body.optString("status"))) {
                                callback.onResult(body.optInt("send_email_status"),"","");
                                return;
                            }
                        }
                        if (null != callback) {
                            // getString turns a numeric errorCode such as 500 into "500"; if
                            // errorMsg is missing, getString throws and the catch block reports
                            // empty strings instead.
                            callback.onFailure(header.getString("errorCode"),header.getString("errorMsg"));
                        }

                    } else {
                        callback.onFailure("","数据格式不正确！");
                    }
                } catch (JSONException e) {
                    if (null != callback) {
                        callback.onFailure("", "");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (null != callback) {
                    callback.onError(new SdkException(error.getMessage()));
                }
            }
        }).postJson(paramsJson);
    }

    /**
     * Shared sender for login, auto login and registration: posts paramsJson to the given path
     * under the SDK base address and, on errorCode 200, rebuilds the cached user before reporting
     * it.
     */
    private void postUserRequest(String url, JSONObject paramsJson, final ResultCallback callback) {
        // Callers pass an empty path for the twitter, vk and email logins; it becomes
        // /login/UserLogin.
        if (TextUtils.isEmpty(url)) {
            url = "/login/UserLogin";
        }
        new SdkHttpClient("https://api-sdk.example/sdk/1.0" + url, null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    final JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.getJSONObject("header");
                        int success = 200;
                        if (success == header.optInt("errorCode")) {
                            JSONObject body = resJson.getJSONObject("body");
                            // Order matters: cacheUserAndRefresh replaces SdkCache.userInfo first,
                            // so the onResult below reports the new user and not the previous one.
                            cacheUserAndRefresh(body);
                            // The whole body JSON is kept under currentuserinfos, next to the
                            // recent-user triple written by cacheUserAndRefresh.
                            saveCurrentUser(body.toString());
                            if (null != callback) {
                                callback.onResult(SdkCache.userInfo,"0","");
                            }
                        } else {
                            // On a server-side error the cached user is kept, or created if none
                            // exists, and only marked fail with the header's code and message.
                            // onResult receives null, so callers must treat a null result as
                            // failure and read the details from SdkCache.userInfo.
                            if(SdkCache.userInfo == null){
                                SdkCache.userInfo = new UserInfo();
                            }
                            //记录失败状态和错误信息
                            SdkCache.userInfo.setStatus("fail");
                            // The code is stored as text, e.g. 401 becomes "401"; a missing or
                            // non-numeric code becomes "0".
                            SdkCache.userInfo.setErrorCode(header.optInt("errorCode")+"");
                            SdkCache.userInfo.setErrorMsg(header.optString("errorMsg"));
                            if(null != callback){
                                callback.onResult(null,"","");
                            }
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    // Only JSON parse errors are caught here, and they leave SdkCache.userInfo
                    // untouched.
                    LogUtil.logError("HttpService", "Result not json. Init SystemCache.userInfoDo fail!");
                    if (null != callback) {
                        callback.onFailure("", "");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (null != callback) {
                    callback.onError(new SdkException(error.getMessage()));
                }
            }
        }).postJson(paramsJson);
    }

    /**
     * saveUserInfo must run first because the triple saved below is read from the
     * SdkCache.userInfo it installs.
     */
    private void cacheUserAndRefresh(JSONObject body) {
        saveUserInfo(body.toString());
        // If saveUserInfo threw before its assignment, the earlier cached user, when there is one,
        // is what gets saved; with no user at all nothing is written.
        if (null != SdkCache.userInfo) {
            // A loginType of 0 or below is saved as 1: loginType 0 with uid "u1" and token "t1"
            // stores 1, "u1", "t1" joined by the separator, which autoLogin then replays as type
            // 1.
            int  userType = SdkCache.userInfo.loginType > 0 ? SdkCache.userInfo.loginType : 1;
            saveRecentUser(userType
                    ,SdkCache.userInfo.uid
                    ,SdkCache.userInfo.token);
        }
    }

    /**
     * 保存当前用户信息
     *
     * @param text 包含uid、token
     */
    public void saveUserInfo(String text) {
        try {
            // A fresh object replaces the cached user as a whole; only snsUid carries over from
            // the previous one, so every other field is taken from text or reset.
            UserInfo retUserInfo = new UserInfo();
            // If text is not valid JSON, the exception is caught below before SdkCache.userInfo is
            // touched, leaving the old user in place.
            JSONObject jsonObj = new JSONObject(text);

            if(null != SdkCache.userInfo) {
                retUserInfo.setSnsUid(SdkCache.userInfo.getSnsUid());
            }

            retUserInfo.setStatus("ok");
            retUserInfo.setUid(jsonObj.optString("uid"));
            retUserInfo.setToken(jsonObj.optString("token"));
            // user_type is copied only when present. Otherwise the new object keeps UserInfo's
            // own default.
            if(jsonObj.has("user_type")){
                retUserInfo.setLoginType(jsonObj.optInt("user_type"));
            }
            // Clearing the error fields undoes any fail status that postUserRequest recorded on an
            // earlier attempt.
            retUserInfo.setErrorCode("");
            retUserInfo.setErrorMsg("");

            // The login body also carries account-level switches, written onto the shared
            // SdkCache.loginSwitches as a side effect; missing keys become empty strings.
            SdkCache.loginSwitches.setAssistant_onoff_control(jsonObj.optString("assistant_onoff_control"));
            SdkCache.loginSwitches.setSwitching_onoff_control(jsonObj.optString("switching_onoff_control"));
            SdkCache.loginSwitches.history_user_onoff_control = jsonObj.optString("history_user_onoff_control");
            SdkCache.loginSwitches.is_tip_bind = jsonObj.optString("is_tip_bind");

            retUserInfo.setPlatform(jsonObj.optString("platform"));
            // username starts as the nickname and is replaced by email whenever that key exists,
            // even if its value is empty.
            retUserInfo.setUsername(jsonObj.optString("nickname"));

            if(jsonObj.has("email")){
                retUserInfo.setUsername(jsonObj.optString("email"));
            }
            // The new user is published before parseMultiInfo runs, so the bound-platform list is
            // filled in on the object that is already in the cache.
            SdkCache.userInfo = retUserInfo;
            parseMultiInfo(retUserInfo,  jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the triple that autoLogin splits and reads at positions 0, 1 and 2, so the three
     * values must stay in this order.
     */
    private void saveRecentUser(int loginType, String uid, String token){
        LogUtil.put("recentlyuserinfos", new StringBuffer().append(loginType).append(StringConstants.SEPARATOR).append(uid).append(StringConstants.SEPARATOR).append(token).toString());
    }

    /**
     * 保存当前用户信息
     *
     * @param userinfo 用户信息JSON
     */
    private void saveCurrentUser(String userinfo) {
        // Stored as raw JSON text under currentuserinfos; nothing in this class reads it back.
        LogUtil.put("currentuserinfos", userinfo);
    }

    /**绑定SNS帐号
     */
    public void loginSns(String platform, String snsUid, String token, ResultCallback callback) {
        // Binds another platform to the logged-in account. The snsUid argument is sent as
        // sns_nick_name, while sns_uid goes out empty.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("platform", platform);
            paramsJson.put("platform_token", token);
            paramsJson.put("sns_uid", "");
            paramsJson.put("sns_nick_name", snsUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postUserRelation(paramsJson, callback);
    }

    /**
     * 绑定Twitter帐号
     */
    public void loginTwitterSns(String nickname,String token,String secret,ResultCallback callback){
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("platform", "twitter");
            paramsJson.put("platform_token", token);
            // Twitter bindings add platform_secret; the rest of the body matches loginSns.
            paramsJson.put("platform_secret", secret);
            paramsJson.put("sns_uid", "");
            paramsJson.put("sns_nick_name", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        postUserRelation(paramsJson, callback);
    }

    /**绑定Vk帐号
     */
    public void loginVkSns(String nickname,String token,ResultCallback callback){
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("platform", "vk");
            paramsJson.put("platform_token", token);
            paramsJson.put("sns_uid", "");
            // The nickname argument fills sns_nick_name and sns_uid is sent empty, as in loginSns.
            paramsJson.put("sns_nick_name", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postUserRelation(paramsJson, callback);
    }

    /**绑定邮箱帐号
     */
    public void loginEmailSns(String email, String pwd, ResultCallback callback) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("platform", "email");
            paramsJson.put("email", email);
            paramsJson.put("pwd", pwd);
            // The email also serves as the nickname of the bound entry.
            paramsJson.put("sns_nick_name", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postUserRelation(paramsJson, callback);
    }
    /**
     * Shared sender for every binding call; it talks to the relation endpoint instead of the login
     * endpoint.
     */
    private void postUserRelation(JSONObject paramsJson, final ResultCallback callback) {
        // When LogUtil.hasUserInfo() is false, onError fires right away and no request is sent.
        if(!LogUtil.hasUserInfo()){
            if(null != callback){
                callback.onError(new SdkException("User info is null"));
            }
            return;
        }
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/relation/UserRela", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.getJSONObject("header");
                        int success = 200;
                        if (success == header.optInt("errorCode")) {
                            JSONObject body = resJson.getJSONObject("body");
                            // A successful binding returns a full user body, so it takes the same
                            // caching and saving path as a login, and the muti_info list in it
                            // rebuilds multiInfoList.
                            cacheUserAndRefresh(body);
                            saveCurrentUser(body.toString());
                            if(null != callback ){
                                callback.onResult(SdkCache.userInfo,"0","");
                            }
                        } else {
                            // Binding errors go to SdkCache.relatedUserInfo, replacing any earlier
                            // one, and reach the caller through onResult, not onFailure;
                            // submitForbiddenUserAsk later reads this object's errorCode.
                            SdkCache.relatedUserInfo = new UserInfo();
                            //记录错误信息
                            SdkCache.relatedUserInfo.setErrorCode(header.optInt("errorCode")+"");
                            // getString throws when errorMsg is missing, which lands in the catch
                            // block as an empty onFailure after relatedUserInfo has already been
                            // replaced.
                            SdkCache.relatedUserInfo.setErrorMsg(header.getString("errorMsg"));
                            if(null != callback){
                                callback.onResult(SdkCache.relatedUserInfo,"","");
                            }
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    Log.e("HttpService", "Init SystemCache.userInfo fail!");
                    if (null != callback) {
                        callback.onFailure("", "");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(null != callback){
                    // Network errors here report a fixed message and drop the Volley error text.
                    callback.onError(new SdkException("Network is error"));
                }
            }
        }).postJson(paramsJson);
    }

    /**
     * Rebuilds the bound-platform list from the muti_info array. An absent key or an empty array
     * gives an empty list; if muti_info exists but is not an array, getJSONArray throws and the
     * method returns, leaving multiInfoList as the fresh UserInfo had it.
     */
    private void parseMultiInfo(UserInfo userInfo, JSONObject jsonObj){
        if(userInfo == null){
            return;
        }
        List<SnsUserInfo> multiInfoList = new ArrayList<>();
        if(jsonObj == null || !jsonObj.has("muti_info")){
            userInfo.multiInfoList = multiInfoList;
        }else{
            JSONArray dataInfos = null;
            try {
                dataInfos = jsonObj.getJSONArray("muti_info");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (null != dataInfos && dataInfos.length() > 0) {
                List<SnsUserInfo> labels = new ArrayList<>();
                int len = dataInfos.length();
                for (int i = 0; i < len; i++) {
                    try {
                        SnsUserInfo info = new SnsUserInfo();
                        JSONObject dataBean = (JSONObject) dataInfos.get(i);
                        // Every entry in the array is marked as bound.
                        info.isBound = true;
                        info.platform = dataBean.optString("platform");
                        info.username = dataBean.optString("uname");
                        info.nickname = dataBean.optString("nick_name");
                        // optString turns a JSON null into the text "null", so that text in any
                        // letter case is mapped to an empty string; e.g. "NULL" becomes "".
                        if(info.username == null || info.username.equalsIgnoreCase("null")){
                            info.username = "";
                        }
                        if(info.nickname == null || info.nickname.equalsIgnoreCase("null")){
                            info.nickname = "";
                        }
                        labels.add(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                userInfo.multiInfoList = labels;
            }else{
                userInfo.multiInfoList = multiInfoList;
            }
        }

    }



    /**获取登录历史
     */
    public void fetchLoginHistory(final ResultCallback callback) {
        // Asks for the first page only, with room for up to 500 entries; no further pages are
        // requested.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("page", 1);
            paramsJson.put("page_limit", 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SdkHttpClient("https://api-sdk.example/sdk/1.0/login/history", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("header") && responseJson.has("body")) {
                        JSONObject header = responseJson.optJSONObject("header");
                        int success = 200;
                        if (success == header.optInt("errorCode")) {
                            // The list sits at body.retinfo.historylist and is taken as a
                            // JSONArray.
                            JSONArray dataInfos = (JSONArray) responseJson.optJSONObject("body").optJSONObject("retinfo").opt("historylist");
                            // An empty or missing list on a 200 reply falls through to the same
                            // onFailure as an error reply, so the callback then gets "200" as its
                            // code.
                            if (null != dataInfos && dataInfos.length() > 0) {
                                List<LoginHistory> labels = new ArrayList<>();
                                for (int i = 0; i < dataInfos.length(); i++) {
                                    JSONObject dataBean = (JSONObject) dataInfos.get(i);
                                    LoginHistory info = new LoginHistory();
                                    info.name = dataBean.optString("nickname");
                                    info.platform = dataBean.optString("platform");
                                    // Each entry's time is its update_time field, kept as the
                                    // server's text.
                                    info.time = dataBean.optString("update_time");
                                    info.uid = dataBean.optString("uid");
                                    info.third_uid = dataBean.optString("third_uid");

                                    labels.add(info);
                                }
                                callback.onResult(labels,"","");
                                return;
                            }
                        }
                        //没有数据或者是错误返回都是回调失败
                        callback.onFailure(header.optString("errorCode"),header.optString("errorMsg"));
                    } else {
                        callback.onFailure("","数据格式不正确！");
                    }
                } catch (JSONException e) {
                    callback.onFailure("","");
                }
            }

            @Override
            public void onError(VolleyError error) {

                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(paramsJson);
    }

    /**重置帐号密码
     */
    public void resetPassword(String pwd, String newPwd, final ResultCallback callback) {
        // Sends the old and new password; success is reported through onResult with empty strings
        // as the result.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("old_pwd", pwd);
            paramsJson.put("new_pwd", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SdkHttpClient("https://api-sdk.example/sdk/1.0/password/reset", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.optJSONObject("header");
                        int success = 200;
                        if (success == header.optInt("errorCode")) {
                            JSONObject body = resJson.optJSONObject("body");
                            // Needs both errorCode 200 and status success; otherwise the header's
                            // code and message go to onFailure as text.
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                callback.onResult("","","");
                                return;
                            }
                        }
                        callback.onFailure(header.optString("errorCode"),header.optString("errorMsg"));

                    } else {
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    callback.onFailure("", "");
                }

            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(paramsJson);
    }

    /**获取安全邮箱
     */
    public void fetchSafeEmail(final ResultCallback callback) {
        // Posts with no body; onResult gets safe_email as text, empty when that key is absent.
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/safe/email", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("header") && responseJson.has("body")) {
                        JSONObject header = responseJson.optJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = responseJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                callback.onResult(body.optString("safe_email"),"","");
                                return;
                            }
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                        return;
                    }

                    // Reached for any reply with header and body that is not errorCode 200 with
                    // status success; unlike most methods here, the server's code and message are
                    // not passed on.
                    callback.onFailure("","");
                } catch (JSONException e) {
                    callback.onFailure("","");
                }

            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(null);
    }

    /**绑定安全邮箱
     */
    public void bindSafeEmail(String safeEmail, final ResultCallback callback) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("safe_email", safeEmail);
            paramsJson.put("lang", AppConfig.getConfig().lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The address is sent with the server language so the reply email can follow it.
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/safe/emailBind", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.optJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = resJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                // send_email_status is read as a string here, while
                                // unbindSafeEmail and requestPasswordReset read it as an int.
                                callback.onResult(body.optString("send_email_status"),"","");
                                return;
                            }
                        }
                        // Failure passes only the numeric errorCode as text with an empty message,
                        // e.g. 100 becomes "100" and a missing code "0".
                        callback.onFailure(header.optInt("errorCode")+"","");

                    } else {
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    callback.onFailure("", "");
                }

            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(paramsJson);
    }

    /**解绑安全邮箱
     */
    public void unbindSafeEmail(final ResultCallback callback) {
        JSONObject paramsJson = new JSONObject();
        try {
            // Only the language is sent in the body.
            paramsJson.put("lang", AppConfig.getConfig().lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/safe/emailUnbind", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.getJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = resJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                callback.onResult(body.optInt("send_email_status"),"","");
                                return;
                            }
                        }
                        if (null != callback) {
                            // As in requestPasswordReset, a missing errorMsg makes getString
                            // throw, so the catch block's empty onFailure is sent instead.
                            callback.onFailure(header.getString("errorCode"),header.getString("errorMsg"));
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                    }
                } catch (JSONException e) {
                    if (null != callback) {
                        callback.onFailure("", "");
                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                if (null != callback) {
                    callback.onError(new SdkException(error.getMessage()));
                }
            }
        }).postJson(paramsJson);
    }

    /**获取支付列表
     */
    public void fetchPackages(final ResultCallback callback) {
        // Needs a logged-in user; otherwise onError fires at once and no request is made.
        if(!LogUtil.hasUserInfo()){
            if(null != callback){
                callback.onError(new SdkException("UserInfo is null."));
            }
            return;
        }
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/pay/allPackage", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("header") && responseJson.has("body")) {
                        JSONObject header = responseJson.optJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = responseJson.optJSONObject("body");
                            if (body.has("package_all")) {

                                LogUtil.debug("paymentCallback", "has package_all");
                                Map<String, List<PayInfoDetail>> packageMap = new HashMap<>();
                                // Only the first element of package_all is read; any further
                                // elements are ignored.
                                JSONArray packages = body.getJSONArray("package_all");
                                if (packages.length() > 0) {
                                    JSONArray packageArray = ((JSONObject) packages.get(0)).getJSONArray("package");
                                    if (packageArray.length() > 0) {
                                        LogUtil.debug("paymentCallback", "has package_all package");
                                        // Each package entry becomes one map entry keyed by its
                                        // pay_way, so two entries with the same pay_way keep only
                                        // the later price list.
                                        for (int packageIndex = 0; packageIndex < packageArray.length(); packageIndex++) {
                                            JSONObject priceObj = (JSONObject) packageArray.get(packageIndex);

                                            String payWay = priceObj.getString("pay_way");
                                            String url = priceObj.getString("pay_url");
                                            LogUtil.debug("paymentCallback", payWay + " " + packageIndex);
                                            List<PayInfoDetail> detailList = new ArrayList<>();
                                            // An entry without a price array still maps to an
                                            // empty list rather than being skipped.
                                            if (priceObj.has("price")) {
                                                JSONArray priceArray = priceObj.getJSONArray("price");
                                                for (int priceIndex = 0; priceIndex < priceArray.length(); priceIndex++) {
                                                    JSONObject detailObj = (JSONObject) priceArray.get(priceIndex);
                                                    PayInfoDetail info = new PayInfoDetail();
                                                    // Every price field is read with getString, so one
                                                    // missing field throws and the whole reply ends in
                                                    // onFailure with nothing cached.
                                                    info.id = detailObj.getString("id");
                                                    info.game_appid = detailObj.getString("game_appid");
                                                    info.os = detailObj.getString("os");
                                                    info.pay_way = detailObj.getString("pay_way");
                                                    // Each price takes its parent entry's pay_url, since
                                                    // the price objects do not carry one here.
                                                    info.pay_way_url = url;
                                                    info.channel = detailObj.getString("channel");
                                                    info.product_id = detailObj.getString("product_id");
                                                    info.amount = detailObj.getString("amount");
                                                    info.country = detailObj.getString("country");
                                                    info.currency = detailObj.getString("currency");
                                                    info.game_coins = detailObj.getString("game_coins");
                                                    info.description = detailObj.getString("description");
                                                    detailList.add(info);
                                                }
                                            }
                                            LogUtil.debug("paymentCallback", "list size " + detailList.size());
                                            packageMap.put(payWay, detailList);
                                        }
                                        // The map replaces any earlier SdkCache.packages, and the
                                        // same map goes to onResult.
                                        SdkCache.packages = packageMap;
                                        callback.onResult(packageMap,"","");
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                        return;
                    }
                    // Reached when errorCode is not 200, the body lacks package_all, or either
                    // array is empty.
                    callback.onFailure("","");
                } catch (JSONException e) {
                    Log.e("HttpService", "getPackageInfo() fail!");
                    callback.onFailure("","");
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(null);
    }

    /**下单请求
     */
    public void placeOrder(String payway, String serverid, String roleid, String product_id, String ext, final ResultCallback callback) {
        // Needs a logged-in user; otherwise onError fires at once and no request is made.
        if(!LogUtil.hasUserInfo()){
            if(null != callback){
                callback.onError(new SdkException("UserInfo is null."));
            }
            return;
        }

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("server_id", serverid);
            paramsJson.put("role_id", roleid);
            paramsJson.put("pay_way", payway);
            paramsJson.put("product_id", product_id);
            paramsJson.put("ext", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SdkHttpClient("https://api-sdk.example/sdk/1.0/pay/PlacedOrder", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("header") && responseJson.has("body")) {
                        JSONObject header = responseJson.optJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = responseJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                // The result is the server's sdk_order_id as text, empty when that
                                // key is missing.
                                callback.onResult(body.optString("sdk_order_id"),"","");
                                return;
                            }
                        }
                    } else {
                        callback.onFailure("", "数据格式不正确！");
                        return;
                    }
                    // Reached for a non-200 header or a status other than success; no code or
                    // message is passed on.
                    callback.onFailure("","");
                } catch (JSONException e) {
                    Log.e("HttpService", "sendOrder() fail!");
                    callback.onFailure("","");
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(paramsJson);
    }
    /**Google支付确认
     */
    public void confirmGooglePurchase(Purchase purchase, int requestFrom, final ResultCallback callback) {
        // Sends the store purchase to confirmPayment: sku, purchase token, store order id,
        // signature and original JSON, with the developer payload as sdk_order_id and requestFrom
        // passed through unchanged.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("pay_way", "google");
            paramsJson.put("product_id", purchase.getSku());
            paramsJson.put("sdk_order_id", purchase.getDeveloperPayload());
            paramsJson.put("google_token", purchase.getPurchaseToken());
            paramsJson.put("google_order_id", purchase.getOrderId());
            paramsJson.put("trace_signature", purchase.getSignature());
            paramsJson.put("trace_data", purchase.getOriginalJson());

            paramsJson.put("requestFrom", requestFrom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        confirmPayment(paramsJson, callback);
    }

    /**Google支付确认, product_id 和 sdk_order_id 均取自 purchase
     */
    public void confirmGooglePurchaseWithExtra(Purchase purchase, String product_id, String sdk_order_id , int requestFrom, final ResultCallback callback) {
        // The body is identical to the one confirmGooglePurchase builds for the same purchase and
        // requestFrom.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("pay_way", "google");
            paramsJson.put("product_id", purchase.getSku());
            paramsJson.put("sdk_order_id", purchase.getDeveloperPayload());
            paramsJson.put("google_token", purchase.getPurchaseToken());
            paramsJson.put("google_order_id", purchase.getOrderId());
            paramsJson.put("trace_signature", purchase.getSignature());
            paramsJson.put("trace_data", purchase.getOriginalJson());

            paramsJson.put("requestFrom", requestFrom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        confirmPayment(paramsJson, callback);
    }

    /**OneStore支付确认
     */
    public void confirmOneStorePurchase(PurchaseData purchaseData, int requestFrom, final ResultCallback callback) {
        // OneStore purchases use purchase_id and one_order_id in place of google_token and
        // google_order_id; the remaining keys match the Google body, so confirmPayment handles
        // both.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("pay_way", "onestore");
            paramsJson.put("product_id", purchaseData.getProductId());
            paramsJson.put("sdk_order_id", purchaseData.getDeveloperPayload());
            paramsJson.put("purchase_id", purchaseData.getPurchaseId());
            paramsJson.put("one_order_id", purchaseData.getOrderId());
            paramsJson.put("trace_signature", purchaseData.getSignature());
            paramsJson.put("trace_data", purchaseData.getPurchaseData());
            paramsJson.put("requestFrom", requestFrom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        confirmPayment(paramsJson, callback);

    }

    /**
     * Posts to the payment confirm endpoint and answers with a numeric result code as a string,
     * except when the reply lacks header or body.
     */
    private void confirmPayment( JSONObject paramsJson, final ResultCallback callback){
        new SdkHttpClient("https://api-sdk.example/sdk/1.0/pay/confirm", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.has("header") && resJson.has("body")) {
                        JSONObject header = resJson.optJSONObject("header");
                        int errorCode = header.optInt("errorCode");
                        int success = 200;
                        if(success == errorCode) {
                            JSONObject body = resJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {

                                // 订单状态转换为结果码
                                int status = body.optInt("order_status");
                                // 1000006 is only the starting value; every branch of the switch
                                // assigns, so an unlisted order_status ends as 1000100.
                                int resultStatus = 1000006;
                                // Trace: order_status 10002 gives "1000000", 10001 and 10003 both
                                // give "1000005", 10005 gives "1000012", and a missing
                                // order_status reads as 0 and falls to the default "1000100".
                                switch(status) {
                                    case 10000:
                                        resultStatus = 1000100;
                                        break;
                                    case 10001:
                                        resultStatus = 1000005;
                                        break;
                                    case 10002:
                                        resultStatus = 1000000;
                                        break;
                                    case 10003:
                                        resultStatus = 1000005;
                                        break;
                                    case 10004:
                                        resultStatus = 1000006;
                                        break;
                                    case 10005:
                                        resultStatus = 1000012;
                                        break;
                                    default:
                                        resultStatus = 1000100;
                                        break;
                                }
                                // Every mapped order status goes through onResult, including codes
                                // other than 1000000; callers tell outcomes apart by the code.
                                callback.onResult(resultStatus+"","","");
                            } else if (null != callback) {
                                // A 200 header whose body status is not success is reported as
                                // "1000100".
                                callback.onFailure("1000100","");
                            }
                        } else {
                            // 错误码转换为结果码
                            int failStatus;
                            // Trace: 100012, 100015 and 100016 give "1000004", 100014 gives
                            // "1000006", and any other code, including a missing one read as 0,
                            // gives "1000100".
                            switch(errorCode) {
                                case 100012:
                                case 100015:
                                case 100016:
                                    failStatus = 1000004;
                                    break;
                                case 100014:
                                    failStatus = 1000006;
                                    break;
                                default:
                                    failStatus = 1000100;
                                    break;
                            }
                            // The full reply text is logged before the mapped code is sent.
                            LogUtil.logError("HttpService", "checkPay() return result:" + response);
                            if (null != callback) {
                                callback.onFailure(failStatus+"","");
                            }
                        }
                    } else {
                        callback.onFailure("","数据格式不正确！");
                    }
                } catch (JSONException e) {
                    if (null != callback) {
                        // Unparseable JSON gets the same code as an unknown failure.
                        callback.onFailure("1000100","");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors report a fixed message rather than a result code.
                callback.onError(new SdkException("Network is error"));
            }
        }).postJson(paramsJson);
    }

    /**订单历史
     */
    public void fetchOrderList(final int page, final int pageLimit, final ResultCallback callback) {
        // Needs a logged-in user; otherwise onError fires at once and no request is made.
        if(!LogUtil.hasUserInfo()){
            if(null != callback){
                callback.onError(new SdkException("UserInfo is null."));
            }
            return;
        }

        JSONObject paramsJson = new JSONObject();
        try {
            // page and pageLimit are sent as given and copied into the returned HistoryPage, so
            // the caller can tell which page a result belongs to.
            paramsJson.put("page", page);
            paramsJson.put("page_limit", pageLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SdkHttpClient("https://api-sdk.example/sdk/1.0/pay/orderList", null, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("header") && responseJson.has("body")) {
                        JSONObject header = responseJson.optJSONObject("header");
                        int success = 200;
                        if(success == header.optInt("errorCode")) {
                            JSONObject body = responseJson.optJSONObject("body");
                            if ("success".equalsIgnoreCase(body.optString("status"))) {
                                JSONArray array = body.optJSONArray("orders");
                                // An empty orders array is a success with a null result, not a
                                // failure; callers can read null as no orders on that page.
                                if(array.length() <= 0){
                                    if(null != callback){
                                        callback.onResult(null,"","");
                                    }
                                    return;
                                }
                                HistoryPage historyPage = new HistoryPage();
                                historyPage.page = page;
                                historyPage.pageLimit = pageLimit;
                                // Each element of the orders array is parsed by JsonParser into a
                                // PayHistoryInfoDetail.
                                List<PayHistoryInfoDetail> labels = JsonParser.getInstance().parseList(array.toString(), new PayHistoryInfoDetail());
                                historyPage.setItems(labels);

                                if(null != callback){
                                    callback.onResult(historyPage,"","");
                                    return;
                                }
                            }
                        }
                        // Reached for a non-200 header or a status other than success; the header
                        // code goes out as text with a fixed message.
                        if(null != callback){
                            callback.onFailure(header.optInt("errorCode")+"","数据校验失败");
                        }

                    } else {
                        callback.onFailure("","数据格式不正确！不包含header或body");
                    }
                } catch (Exception e) {
                    if(null != callback){
                        callback.onFailure("","数据解析异常!");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(null != callback){
                    callback.onError(new SdkException("Network is error"));
                }
            }
        }).postJson(paramsJson);
    }

    /***
     * 获取IP
     */
    public void fetchIpInfo() {

        // Runs on a new thread and has no callback; the results land only in AppConfig, so readers
        // see them only after the request finishes.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL httpUrl = new URL("https://ipinfo.io/json");
                    HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
                    int code = conn.getResponseCode();
                    // Any status other than 200 skips parsing and leaves AppConfig unchanged;
                    // every exception is printed and swallowed.
                    if(HttpURLConnection.HTTP_OK == code) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        // Reads the stream in 1024-byte chunks into memory and decodes all bytes
                        // as UTF-8 in one step, so characters split across chunks stay intact.
                        byte buffer[] = new byte[1024];
                        int len;
                        while((len = in.read(buffer)) != -1) {
                            arrayOutputStream.write(buffer, 0, len);
                            arrayOutputStream.flush();
                        }
                        in.close();
                        String reStr = arrayOutputStream.toString("utf-8");
                        LogUtil.debug("HttpService", "请求结果=" + reStr);

                        JSONObject jsonObject = new JSONObject(reStr);
                        AppConfig.getConfig().ip = jsonObject.optString("ip");
                        // country goes through its setter while the other location fields are
                        // assigned directly.
                        AppConfig.getConfig().setCountry(jsonObject.optString("country"));
                        AppConfig.getConfig().city = jsonObject.optString("city");
                        AppConfig.getConfig().region = jsonObject.optString("region");
                        LogUtil.debug("HttpService", "请求结果=" + AppConfig.getConfig().country);
                    }
                    // The connection is closed whether or not the status was 200, but an exception
                    // skips this line.
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void submitForbiddenUserAsk(String contactEmail, String desc, int askType, final ResultCallback callback) {
        // Builds the request as a query string that starts with a=Custom&m=ForbiddenUserAsk and
        // later carries ask_type, an optional uid, the encoded email and description, and a sign
        // value.
        StringBuilder urlSb = new StringBuilder("a=Custom&m=ForbiddenUserAsk");

        // ask_type rule: askType 2 gives 2; askType 1 gives 1 when the last binding error in
        // SdkCache.relatedUserInfo had code "-13", and 0 otherwise, including "-14" or no recorded
        // error; any other askType gives 0.
        int type = 0;

        if (1 == askType) {
            if(null != SdkCache.relatedUserInfo) {
                if ("-13".equals(SdkCache.relatedUserInfo.errorCode)) {
                    type = 1;
                } else if ("-14".equals(SdkCache.relatedUserInfo.errorCode)) {
                    type = 0;
                }
            }
        } else if (2 == askType) {
            type = 2;
        }
        urlSb.append("&ask_type=");
        urlSb.append(type);

        // uid is appended only when the related user exists and has a non-empty one.
        if(null != SdkCache.relatedUserInfo && !TextUtils.isEmpty(SdkCache.relatedUserInfo.uid)){
            urlSb.append("&uid=");
            urlSb.append(SdkCache.relatedUserInfo.uid);
        }

        urlSb.append("&contact_email=");
        // User text is URL-encoded so characters such as & or = cannot break the query; null or
        // empty text becomes an empty value.
        urlSb.append(urlEncode(contactEmail));
        urlSb.append("&desc=");
        urlSb.append(urlEncode(desc));
        urlSb.append("&sign=");
        // The signed text is lang, then type, then signKey concatenated; for lang "en" and type 1
        // it is "en1" followed by the key.
        String signSource = AppConfig.getConfig().lang + type + AppConfig.getConfig().signKey;
        String sign = SignUtil.sign(signSource);
        urlSb.append(sign);

        Map<String, String> headers = new HashMap<>();

        // The assembled query string is handed to SdkHttpClient as its address and sent with
        // postForm and an empty header map.
        new SdkHttpClient(urlSb.toString(), headers, new SdkHttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject retJsonObj = new JSONObject(response);
                    // This reply has no header and body envelope: status "ok" in any letter case
                    // yields askid as the result, while any other status or a missing key is a
                    // failure.
                    String status = retJsonObj.getString("status");
                    if("ok".equalsIgnoreCase(status)) {
                        String askId = retJsonObj.getString("askid");
                        callback.onResult(askId,"","");
                    }else{
                        callback.onFailure("","");
                    }
                } catch (Exception e) {
                    callback.onFailure("","");
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(new SdkException(""));
            }
        }).postForm();
    }

    /**
     * Returns "" for null or empty text; otherwise UTF-8 form encoding, e.g. "a b&c" becomes
     * "a+b%26c". If UTF-8 were unsupported, the text would come back unencoded.
     */
    private String urlEncode(String text) {
        if (null == text || TextUtils.isEmpty(text)) {
            return "";
        }
        String result = text;
        try {
            result = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }
        return result;
    }

}
