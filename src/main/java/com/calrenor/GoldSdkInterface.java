package com.calrenor;

import com.calrenor.vo.UserInfo;

/**
 * SDK通知接口
 */
public interface GoldSdkInterface {
    /**
     * 通知游戏重新加载 注意: 在使用本函数之前请调用 setSdkInterfaceImpl 设置此接口实现
     * @param info 用户信息
     */
    void reloadGame(UserInfo info);

    /**
     * 绑定结果回调
     * @param platform 平台
     * @param resultCode 结果码
     * @param error 错误信息
     */
    void connectCallback(String platform, int resultCode, String error);

    /**
     * 支付结果回调
     * @param resultCode 结果码
     * @param product_idORerror 成功：产品id 出错：错误信息
     */
    void paymentCallback(int resultCode, String product_idORerror);

    /**
     * 退出游戏接口
     * @param apk_channel 渠道
     * @param reason 退出原因
     */
    void quitApplication(int apk_channel, String reason);

    /**
     * 分享结果回调
     * @param pf   平台，见 GoldSdkConstant.TYPE_FACEBOOK、GoldSdkConstant.TYPE_TWITTER
     * @param resultCode 结果码
     * @param productIdORerror 成功：商品id 失败：错误信息
     * @param callbackString   分享返回的附加信息
     */
    void shareCallback(int pf, int resultCode, String productIdORerror, String callbackString);
}
