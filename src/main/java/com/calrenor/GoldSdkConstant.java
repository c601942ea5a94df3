/*
 * Shared constants for the SDK: request codes, login platform flags, result codes, report targets,
 * Adjust environment names and the supported languages.
 */
package com.calrenor;

public class GoldSdkConstant {

    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static String TAG = "SDK-TAG";

    public static final int REQUEST_CODE_GOOGLEPAY = 1001;
    public static final int REQUEST_CODE_SHARE_FACEBOOK = 1002;
    public static final int REQUEST_CODE_FACEBOOK_GETFRIENDS = 1100;
    public static final int REQUEST_CODE_FACEBOOK_GETINVITABLEFRIENDS = 1101;
    public static final int REQUEST_CODE_FACEBOOK_REQUEST = 1102;
    public static final int REQUEST_CODE_CHECKPERMISSIONS_REQUEST = 1103;

    // SDK登录类型
    public static final int TYPE_LINE = 1;
    /**
     * Each login type is a different single bit (1, 16, 256, 4096, 65536), so types can be
     * OR-combined without overlap.
     */
    public static final int TYPE_GOOGLE = 1 << 8;
    public static final int TYPE_VK = 1 << 4;
    public static final int TYPE_TWITTER = 1 << 16;
    public static final int TYPE_FACEBOOK = 1 << 12;

    // 回调码
    public static final int RESULT_SUCCESS = -1;
    /**
     * Success (-1) and fail (0) have the same numbers as Activity.RESULT_OK and
     * Activity.RESULT_CANCELED.
     */
    public static final int RESULT_FAIL = 0;
    // 程序抛出异常
    public static final int RESULT_EXCEPTION = 1;
    // 取消
    public static final int RESULT_CANCLE = 2;
    // 待处理
    public static final int RESULT_PENDING = 3;
    // 用户取消
    public static final int RESULT_CANCEL_USER = 4;

    // 重试支付时的异常
    public static final int RESULT_EXCEPTION_RETRYPAY_EXCEPTION = 11;


    public static final int REPORT_TYPE_ALL = 0;
    public static final int REPORT_TYPE_ADJUST = 1;
    public static final int REPORT_TYPE_SDK = 2;

    /**
     * Start-up always passes the production value to AdjustConfig.
     */
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    /**
     * Passed to GoldSdk.init and GoldSdk.changeLanguage.
     */
    public enum Language { PT, TR, ES, PL, NL, SV, DE, EL, EN, RU, IT, FR, KO, JA, TH, VI, ZH_TW, ZH }
}
