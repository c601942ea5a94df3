/*
 * Keeps the Application for the rest of the SDK, copies the signing and payment settings from
 * string resources into AppConfig, and restores the stored SDK language. applyLanguage then forces
 * the application's resources to that language, both at start and after every system configuration
 * change. It depends on onCreate having stored the application, so onCreate must run first.
 */
package com.calrenor.base.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.calrenor.GoldSdkConstant;
import com.calrenor.base.entity.AppConfig;

/**
 * 在 Application.onCreate 中初始化SDK配置
 */
public class ApplicationHelper {

    private static Application application;

    public static void onCreate(Application app) {
        application = app;
        // config.xml 中的设置
        AppConfig config = AppConfig.getConfig();
        config.publicKey = configString("sdk_google_public_key");
        config.signKey = configString("sdk_sign_key");
        config.defaultPayWay = configString("sdk_default_pay_way");
        // 恢复上次设置的语言，没有设置过时跟随系统
        config.language = null;
        config.lang = "en";
        String saved = (String) LogUtil.get(LogUtil.LANGUAGE_KEY, "");
        if (!TextUtils.isEmpty(saved)) {
            try {
                // valueOf throws for a stored name that is not a Language constant; that case is
                // only logged and the reset values stay.
                config.setLanguage(GoldSdkConstant.Language.valueOf(saved));
                applyLanguage(app.getResources().getConfiguration());
            } catch (IllegalArgumentException e) {
                LogUtil.logError("ApplicationHelper", "unknown language " + saved);
            }
        }
    }

    /**
     * 系统配置变化（如系统语言）后，应用资源继续使用SDK语言
     */
    public static void onConfigurationChanged(Configuration configuration) {
        applyLanguage(configuration);
    }

    static Application getApplication() {
        return application;
    }

    static void applyLanguage(Configuration configuration) {
        String language = AppConfig.getConfig().language;
        // Does nothing before onCreate has run or while no SDK language is set, which leaves the
        // system locale in place.
        if (application == null || TextUtils.isEmpty(language)) {
            return;
        }
        Resources resources = application.getResources();
        // Works on a copy, so the caller's configuration object is left as it was and only the
        // locale differs.
        Configuration config = new Configuration(configuration);
        config.setLocale(LocaleUtils.toLocale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static String configString(String name) {
        int id = LogUtil.getResourceId("string", name);
        // A missing resource gives an empty string instead of failing.
        return id == 0 ? "" : application.getString(id);
    }
}
