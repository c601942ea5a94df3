package com.calrenor.base.entity;

/**
 * 登录及功能开关（服务端下发，"1" 为开启，其余为关闭）
 */
public class LoginSwitches {
    private static final String ON = "1";

    private String login_type_onoff_facebook;
    private String login_type_onoff_google;
    private String login_type_onoff_vk;
    private String login_type_onoff_line;
    private String login_type_onoff_twitter;
    private String login_type_onoff_email;
    // 悬浮窗开关
    private String assistant_onoff_control;
    // 切换账号开关
    private String switching_onoff_control;
    // 登录历史开关
    public String history_user_onoff_control;
    // 是否提示绑定
    public String is_tip_bind;

    public void setLogin_type_onoff_facebook(String value) {
        login_type_onoff_facebook = value;
    }

    public void setLogin_type_onoff_google(String value) {
        login_type_onoff_google = value;
    }

    public void setLogin_type_onoff_vk(String value) {
        login_type_onoff_vk = value;
    }

    public void setLogin_type_onoff_line(String value) {
        login_type_onoff_line = value;
    }

    public void setLogin_type_onoff_twitter(String value) {
        login_type_onoff_twitter = value;
    }

    public void setLogin_type_onoff_email(String value) {
        login_type_onoff_email = value;
    }

    public void setAssistant_onoff_control(String value) {
        assistant_onoff_control = value;
    }

    public void setSwitching_onoff_control(String value) {
        switching_onoff_control = value;
    }

    public boolean getHistory_user_onoff_control() {
        return ON.equals(history_user_onoff_control);
    }

    public boolean getSwitching_onoff_control() {
        return ON.equals(switching_onoff_control);
    }

    public boolean getAssistant_onoff_control() {
        return ON.equals(assistant_onoff_control);
    }

    public boolean getLogin_type_onoff_email() {
        return ON.equals(login_type_onoff_email);
    }
}
