/*
 * Runs the SDK's start-up requests and clears per-account caches after an account switch;
 * initialize does not use its Application argument.
 */
package com.calrenor.base.utils;

import android.app.Application;

import com.calrenor.base.account.UserApi;

/**
 * SDK模块初始化
 */
public class ModuleInitializer {

    public static void initialize(Application application) {
        // 获取IP、国家信息
        UserApi.getInstance().fetchIpInfo();
    }

    /**
     * 切换账号后清除上一个账号的数据
     */
    public static void reinitialize() {
        SdkCache.packages = null;
    }
}
