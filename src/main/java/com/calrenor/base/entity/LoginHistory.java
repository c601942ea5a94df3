package com.calrenor.base.entity;

/**
 * 登录历史记录
 */
public class LoginHistory {
    public String name;
    public String platform;
    public String time;
    public String uid;
    public String third_uid;
}
