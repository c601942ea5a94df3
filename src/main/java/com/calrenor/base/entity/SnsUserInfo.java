package com.calrenor.base.entity;

/**
 * 绑定的三方账号
 */
public class SnsUserInfo {
    public boolean isBound;
    public String platform;
    public String username;
    public String nickname;
}
