package com.calrenor.base.utils;

import com.calrenor.GoldSdkInterface;
import com.calrenor.base.entity.LoginSwitches;
import com.calrenor.base.entity.PayInfoDetail;
import com.calrenor.base.entity.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * SDK运行时缓存
 */
public class SdkCache {
    // 游戏设置的回调接口
    public static GoldSdkInterface sdkInterface;
    // 当前登录用户
    public static UserInfo userInfo;
    // 最近一次绑定失败的信息
    public static UserInfo relatedUserInfo;
    // 登录及功能开关，只创建一次，内容随服务端返回更新
    public static final LoginSwitches loginSwitches = new LoginSwitches();
    // 支付方式 -> 商品列表
    public static Map<String, List<PayInfoDetail>> packages;
}
