package com.calrenor.base.entity;

/**
 * SDK支持的登录平台（每个平台都有 sdk_common_logo_&lt;平台&gt; 图标）
 */
public class LoginPlatform {
    private static final String[] PLATFORMS = {"facebook", "google", "vk", "line", "twitter", "email"};

    public static boolean isKnownPlatform(String platform) {
        for (String p : PLATFORMS) {
            if (p.equals(platform)) {
                return true;
            }
        }
        return false;
    }
}
