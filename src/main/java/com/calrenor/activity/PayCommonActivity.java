/*
 * Sends a purchase to a web payment page. onCreate needs the product_id and order_id extras. It
 * looks up the product's page address in SdkCache.packages, fetching that list first if it is not
 * cached, and opens the address in a browser with both ids appended. The result reaches the caller
 * through setResult with a "message" extra. It is RESULT_FAIL for missing ids, a failed fetch, no
 * address or no browser, and RESULT_PENDING once the browser has started.
 */
package com.calrenor.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.PayInfoDetail;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;

import java.util.List;
import java.util.Map;

/**
 * 网页支付：在支付列表中找到商品的支付地址，带上订单号用浏览器打开。
 * 打开后结果无法再回传，以 RESULT_PENDING(3) 结束。
 */
public class PayCommonActivity extends BaseActivity {

    public static final String TAG = PayCommonActivity.class.getName();

    /**
     * Both are required; onCreate stops at the check below when either is empty, so later methods
     * can rely on them.
     */
    String productId;
    String orderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            productId = getIntent().getExtras().getString("product_id");
            orderId = getIntent().getExtras().getString("order_id");
        }
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderId)) {
            LogUtil.logError(TAG, "Please put product id and order id.");
            finishWithResult(GoldSdkConstant.RESULT_FAIL, "Please put product id and order id.");
            return;
        }

        showProgress(true);
        // A cached list is used as it is, even if it lacks this product; only a null cache
        // triggers a fetch.
        if (SdkCache.packages != null) {
            openPayPage();
            return;
        }
        // 没有缓存的支付列表时先请求
        UserApi.getInstance().fetchPackages(new ResultCallback() {
            @Override
            public void onResult(Object result, String code, String msg) {
                // The fetch is relied on to fill SdkCache.packages. If it is still null,
                // findPayUrl returns null and the purchase fails.
                openPayPage();
            }

            @Override
            public void onFailure(String code, String msg) {
                LogUtil.logError(TAG, "获取支付列表失败 " + code + " " + msg);
                finishWithResult(GoldSdkConstant.RESULT_FAIL, getString(R.string.sdk_common_net_exception));
            }

            @Override
            public void onError(Exception e) {
                LogUtil.logError(TAG, "获取支付列表失败 " + e.getMessage());
                finishWithResult(GoldSdkConstant.RESULT_FAIL, getString(R.string.sdk_common_net_exception));
            }
        });
    }

    /**
     * Google 与 OneStore 之外的支付方式中，含有该商品的支付地址
     */
    private String findPayUrl() {
        if (SdkCache.packages == null) {
            return null;
        }
        // Keys are compared case-insensitively, so "Google" and "ONESTORE" are skipped too. The
        // first match in the map's iteration order wins.
        for (Map.Entry<String, List<PayInfoDetail>> entry : SdkCache.packages.entrySet()) {
            if ("google".equalsIgnoreCase(entry.getKey()) || "onestore".equalsIgnoreCase(entry.getKey())
                    || entry.getValue() == null) {
                continue;
            }
            for (PayInfoDetail detail : entry.getValue()) {
                // Entries with an empty pay_way_url are passed over, so a later payment method
                // that has an address can still match.
                if (productId.equals(detail.product_id) && !TextUtils.isEmpty(detail.pay_way_url)) {
                    return detail.pay_way_url;
                }
            }
        }
        return null;
    }

    private void openPayPage() {
        String url = findPayUrl();
        if (TextUtils.isEmpty(url)) {
            LogUtil.logError(TAG, "商品没有支付地址：" + productId);
            finishWithResult(GoldSdkConstant.RESULT_FAIL, getString(R.string.sdk_pay_common_no_url));
            return;
        }
        // appendQueryParameter encodes the values and keeps any existing query. An address ending
        // in ?x=1 becomes ?x=1&sdk_order_id=<order>&product_id=<product>.
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("sdk_order_id", orderId)
                .appendQueryParameter("product_id", productId)
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            LogUtil.logError(TAG, "没有可以打开支付页面的浏览器");
            finishWithResult(GoldSdkConstant.RESULT_FAIL, e.getMessage());
            return;
        }
        // The browser handles the payment from here, so its outcome is unknown; the message names
        // the order for the caller.
        finishWithResult(GoldSdkConstant.RESULT_PENDING, "支付已跳转至网页：" + orderId);
    }

    private void finishWithResult(int resultCode, String message) {
        Intent intent = new Intent();
        intent.putExtra("message", message);
        // setResult comes before finish so the caller's onActivityResult gets both the code and
        // the message. The dialog is hidden before the screen closes.
        setResult(resultCode, intent);
        showProgress(false);
        finish();
    }
}
