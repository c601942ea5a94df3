/*
 * Holds one account as the SDK caches it after login or binding, as public fields that can be set
 * directly or filled by field name, with a setter for each and a getter only for snsUid; LogUtil
 * reads it through SdkCache.userInfo.
 */
package com.calrenor.base.entity;

import java.util.List;

/**
 * SDK内部缓存的用户信息（登录、绑定接口返回）
 */
public class UserInfo {
    /**
     * LogUtil.hasUserInfo counts this account as logged in only when both uid and token are
     * non-empty.
     */
    public String uid;
    public String token;
    public String platform;
    public String username;
    // 登录类型，对应服务端 user_type
    public int loginType;
    // ok / fail
    public String status;
    public String errorCode;
    public String errorMsg;
    public String snsUid;
    // 已绑定的账号
    public List<SnsUserInfo> multiInfoList;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setSnsUid(String snsUid) {
        this.snsUid = snsUid;
    }

    public String getSnsUid() {
        return snsUid;
    }
}
