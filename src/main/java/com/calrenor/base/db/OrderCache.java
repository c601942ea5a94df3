package com.calrenor.base.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calrenor.base.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待验证订单的本地缓存（SharedPreferences，每个订单一条 JSON）。
 */
public class OrderCache {

    private static final String PREFS_NAME = "sdk_pay_order_cache";

    private static SharedPreferences prefs() {
        return LogUtil.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containsOrder(String key) {
        return !TextUtils.isEmpty(key) && prefs().contains(key);
    }

    public static void saveOrder(String payWay, String key, String signature, String data, String purchaseId, String orderId) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.logError("OrderCache", "订单缓存的 key 为空，不保存");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("pay_way", payWay);
            json.put("signature", signature);
            json.put("data", data);
            json.put("purchase_id", purchaseId);
            json.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs().edit().putString(key, json.toString()).apply();
    }

    public static void removeOrder(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        prefs().edit().remove(key).apply();
    }
}
