/*
 * Maps SDK language names to Locales and builds Contexts whose resources use that Locale;
 * createLocalizedContext leaves the base Context's own configuration unchanged.
 */
package com.calrenor.base.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * SDK语言（GoldSdkConstant.Language 的名称）与 Locale 的转换
 */
public class LocaleUtils {

    public static Locale toLocale(String languageName) {
        if ("ZH_TW".equals(languageName)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        if ("ZH".equals(languageName)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        // Any other name becomes a language-only Locale from the lowercased name, so "EN" gives
        // "en"; a null name throws here.
        return new Locale(languageName.toLowerCase(Locale.ROOT));
    }

    /**
     * @return 使用指定语言资源的 Context
     */
    public static Context createLocalizedContext(Context base, String languageName) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(toLocale(languageName));
        return base.createConfigurationContext(config);
    }
}
