/*
 * Carries the account the game is told about; LogUtil.getReloadData fills it.
 */
package com.calrenor.vo;

/**
 * 通知游戏的用户信息（reloadGame）
 */
public class UserInfo {
    // 1 用户登录，2 切换账号
    public int operation;
    public String uid;
    public String token;
    public String platform;
}
