package com.calrenor.base.entity;

import com.calrenor.GoldSdkConstant;

/**
 * SDK配置：config.xml 中的设置、IP信息以及当前语言
 */
public class AppConfig {
    private static final AppConfig CONFIG = new AppConfig();

    // Google Play 公钥
    public String publicKey;
    // 服务端语言码，如 en、zh-tw
    public String lang = "en";
    // 签名密钥
    public String signKey;
    public String ip;
    public String city;
    public String region;
    public String country;
    // 默认支付方式
    public String defaultPayWay;
    // GoldSdkConstant.Language 的名称，如 EN、ZH_TW
    public String language;

    public static AppConfig getConfig() {
        return CONFIG;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * 设置SDK语言，同时更新发给服务端的语言码
     */
    public void setLanguage(GoldSdkConstant.Language value) {
        language = value.name();
        lang = value.name().toLowerCase().replace('_', '-');
    }
}
