/*
 * Runs one Google Play in-app purchase of a single product, from setup until the activity finishes
 * with a result for its caller. onCreate checks the public key, the order_id and product_id
 * extras, a logged-in user and Play services, then connects a BillingClient; once connected,
 * checkPastPurchases looks for an owned purchase of the same product and either completes it first
 * or queries the product details and launches the billing flow. Each purchase, old or new, goes
 * through handlePurchase: an unacknowledged one is acknowledged and then found again through
 * checkPastPurchases, and an acknowledged one is stored locally, verified by the server and then
 * consumed. Billing and server callbacks post numbered messages to PayHandler, which acts on them
 * on the main thread. The shared handlingOldOrder flag decides whether a consumed purchase leads
 * on to buying the current product or to finishing.
 */
package com.calrenor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.db.OrderDao;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google 应用内支付流程（商品购买、确认、验证及消耗）。
 */
public class PayBillingActivity extends BaseActivity {
    //region 本地支付序列号变量

    String orderId = "";
    /**
     * Required product SKU from the intent; it is compared with each purchase's SKU in
     * checkPastPurchases and PurchasesListener, and a null or empty value ends onCreate with
     * RESULT_CANCELED.
     */
    String productId;
    /**
     * Same instance as this; it is the host passed to launchBillingFlow from inside the billing
     * callbacks.
     */
    private Activity activity;
    /**
     * Starts empty, so onCreate always loads it from AppConfig; if it is still empty, setup stops
     * before any billing work.
     */
    private String publicKey = "";
    //endregion

    //region 订单消息处理使用的属性
    /**
     * 谷歌支付服务
     */
    private BillingClient billingClient;
    /**
     * 旧订单的支付自动进行的标记
     */
    AtomicBoolean handlingOldOrder = new AtomicBoolean(false);
    /**
     * Chooses between the consumable path (store, verify with verifyOrder, consume) and the
     * subscription path (verifySubscription) in handlePurchase, AcknowledgeListener, the retry
     * dialog and PayHandler case 100.
     */
    String billingType = BillingClient.SkuType.INAPP;
    /**
     * Created before any early return in onCreate, so the Play services dismiss listener and every
     * later callback can post to it.
     */
    PayHandler handler;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_google);
        activity = this;
        handler = new PayHandler(this);

        // The key is only checked for presence here; without it the activity finishes with
        // RESULT_CANCELED and no BillingClient is ever created.
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = AppConfig.getConfig().publicKey;
        }
        if (TextUtils.isEmpty(publicKey)) {
            LogUtil.logError("PayBillingActivity", "Please put your app's public key in res/values/config.xml.");
            showError("Please put your app's public key in res/values/config.xml.");
            return;
        }

        // A missing order_id extra leaves orderId null, which later makes handlePurchase stop a
        // new purchase with an error because its payload would be empty.
        if (getIntent().getExtras() != null) {
            orderId = getIntent().getExtras().getString("order_id");
            productId = getIntent().getExtras().getString("product_id");
        }

        if (TextUtils.isEmpty(productId)) {
            LogUtil.logError("PayBillingActivity", "Please put product id.");
            showError("Please put product id.");
            return;
        }

        // The login is checked again in launchPurchaseFlow, right before the billing flow opens.
        if (SdkCache.userInfo == null) {
            LogUtil.logError("PayBillingActivity", "Please login.");
            showError("Please login.");
            return;
        }

        // 检测Google Service 服务是否已安装、及升级完成
        int responseCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // On any code other than SUCCESS, billingClient stays null, so onDestroy skips
        // endConnection.
        if (responseCode != ConnectionResult.SUCCESS) {
            // 10002 is the request code for the error dialog. On dismiss the activity finishes
            // with RESULT_CANCELED, and the delayed -1 message calls close again after 500 ms.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, responseCode, 10002);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtil.logError("PayBillingActivity", "GooglePlayServicesUtil.showErrorDialogFragment");
                    dialog.dismiss();
                    finishWithResult(RESULT_CANCELED, "Google Play Service 需要升级才能继续支付");
                    handler.sendEmptyMessageDelayed(-1, 500L);
                }
            });
            dialog.show();
            return;
        }

        //进度提示
        showProgress(true);

        LogUtil.logInfo("PayBillingActivity", "Creating IAB helper.");
        // Results of the billing flow opened by launchPurchaseFlow arrive in PurchasesListener,
        // not in the return value of launchBillingFlow.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesListener())
                .build();

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The first scan runs with handlingOldOrder true, so any owned purchase it
                    // finds is treated as old: it keeps its own payload, is verified with action 2
                    // and, after consumption, leads on to a new purchase through querySkuDetails.
                    handlingOldOrder.set(true);
                    checkPastPurchases();
                } else {
                    LogUtil.logError("PayBillingActivity", "Problem setting up in-app billing: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    showError(getResources().getString(R.string.sdk_pay_google_notice_1));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect at any point, even after setup, ends the activity with
                // RESULT_CANCELED; no reconnect is tried.
                LogUtil.logError("PayBillingActivity", "Problem setting up in-app billing: " + "Billing Service Disconnected");
                showError(getResources().getString(R.string.sdk_pay_google_notice_1));
            }
        });
    }

    /**
     * 查询当前商品已支付的历史订单。检测过程的处理逻辑：<br/>
     * 1.状态码为0或7时，查找与当前商品ID一致的订单。<br/>
     * 2.找到时按旧订单处理。<br/>
     * 3.否则查询商品信息并发起支付。<br/>
     */
    private void checkPastPurchases() {
        // queryPurchases answers synchronously and always asks for INAPP purchases, whatever
        // billingType holds.
        Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        LogUtil.logInfo("PayBillingActivity", "检查购买成功记录，结果码：" + queryResult.getResponseCode());
        if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                || queryResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase purchase = null;
            // Only the first purchase whose SKU equals productId is taken; for owned purchases [A,
            // B] with productId B, B is handled and A is left alone.
            for (Purchase p : queryResult.getPurchasesList()) {
                if (productId.equals(p.getSku())) {
                    LogUtil.logInfo("PayBillingActivity", productId + "， 历史交易状态：" + p.getPurchaseState());
                    purchase = p;
                    break;
                }
            }
            if (purchase != null) {
                // After a new purchase is acknowledged, this method runs again with
                // handlingOldOrder false, so the same purchase is found and handled without the
                // old-order notice.
                if (handlingOldOrder.get()) {
                    Message msg = new Message();
                    msg.what = -2;
                    msg.obj = getResources().getString(R.string.sdk_pay_order_notice_old);
                    handler.sendMessage(msg);
                }
                // Returning here means no new purchase starts until this one is done;
                // consumePurchase calls querySkuDetails afterwards for an old order.
                handlePurchase(purchase);
                return;
            }
        }
        //没有检查到旧订单, 或者处理前查询未完成商品。
        querySkuDetails();
    }

    private void handlePurchase(Purchase purchase) {
        LogUtil.logInfo("PayBillingActivity", "订单交易状态：" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            LogUtil.logInfo("PayBillingActivity", "是否已确认订单：" + purchase.isAcknowledged());
            // 判定是否已经确认
            if (!purchase.isAcknowledged() || TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                String devPayLoad;
                if (handlingOldOrder.get()) {
                    // Old order. We have to process this order immediately.
                    //这种情况下会优先使用原有的数据。
                    devPayLoad = purchase.getDeveloperPayload();
                    if (TextUtils.isEmpty(devPayLoad)) {
                        devPayLoad = orderId + '-' + System.nanoTime();
                    }
                } else {
                    //新的订单直接使用新的
                    devPayLoad = orderId;
                }

                // Only the new-order case can be empty here, because the old-order fallback always
                // contains the '-' separator.
                if (TextUtils.isEmpty(devPayLoad)) {
                    showError(getResources().getString(R.string.sdk_pay_error_success2));
                    return;
                }

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(devPayLoad).build();
                AcknowledgeListener listener = new AcknowledgeListener(purchase, devPayLoad);
                // AcknowledgeListener does not verify directly; it runs checkPastPurchases again,
                // so verification works on the purchase as read back from Play.
                billingClient.acknowledgePurchase(params, listener);
            } else {
                if (BillingClient.SkuType.INAPP.equals(billingType)) {
                    //缺少确认信息时，本地做存储
                    LogUtil.logInfo("PayBillingActivity", "请求支付平台验证订单：" + purchase.getOrderId() + "----"
                            + purchase.getDeveloperPayload());
                    // The local record is written before verification and deleted only after a
                    // successful consume, so an order whose verification or consumption does not
                    // finish stays stored.
                    saveOrder(purchase);
                    verifyOrder(purchase, purchase.getDeveloperPayload());
                } else {
                    LogUtil.logInfo("PayBillingActivity", "请求支付平台验证订单：" + purchase.getOrderId() + "----"
                            + purchase.getDeveloperPayload());
                    verifySubscription(purchase);
                }

            }
        } else {
            // Pending and other states end the activity with RESULT_CANCELED; for an old order
            // this also means the current product is not bought.
            if (handlingOldOrder.get()) {
                LogUtil.logError("PayBillingActivity", "旧订单状态码：" + purchase.getPurchaseState());
            } else {
                LogUtil.logError("PayBillingActivity", "订单无法继续执行，订单状态码：" + purchase.getPurchaseState());
            }
            showError(getResources().getString(R.string.sdk_pay_google_notice_3));
        }
    }

    private void querySkuDetails() {
        //用户已取消时不再继续支付
        if (isPaymentCancelled()) {
            cancelPayment();
            return;
        }
        // From here on any purchase is the current one: verifyOrder sends action 3 and
        // consumePurchase posts message 1 instead of starting another purchase.
        handlingOldOrder.set(false);

        LogUtil.logInfo("PayBillingActivity", "获取当前商品ID的信息：");
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = builder.build();

        // Only the first returned SkuDetails is used; an error or empty list posts message 0,
        // which shows a toast and closes without setting a result, so the caller gets the default
        // RESULT_CANCELED with no data.
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (isPaymentCancelled()) {
                    cancelPayment();
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.size() > 0) {
                    LogUtil.logInfo("PayBillingActivity", "获取商品信息成功");
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    launchPurchaseFlow(skuDetails);
                } else {
                    LogUtil.logError("PayBillingActivity", "Failed to query inventory: " + billingResult.getDebugMessage());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = getResources().getString(R.string.sdk_pay_google_notice_2);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void launchPurchaseFlow(SkuDetails skuDetails) {
        //用户已取消时不再继续支付
        if (isPaymentCancelled()) {
            cancelPayment();
            return;
        }
        //进度提示
        showProgress(true);
        // Login can be lost while the SKU query runs, so it is checked again just before the flow
        // opens.
        if (SdkCache.userInfo == null) {
            LogUtil.logError("PayBillingActivity", "请重新登录游戏，否则无法开始支付流程。 " + productId);
            showError(getString(R.string.sdk_login_notice_31));
            return;
        }

        LogUtil.logInfo("PayBillingActivity", "Start purchase " + productId);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The purchase result arrives asynchronously in PurchasesListener, which passes a matching
        // purchase to handlePurchase while handlingOldOrder is false.
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * 保存订单到数据库
     */
    public void saveOrder(Purchase purchase) {
        // Records are keyed by Google order ID; an existing one is left unchanged, so the repeat
        // call from PayHandler case 100 stores only one record. Exceptions are printed and
        // swallowed, so verification or consumption still proceeds.
        try {
            if (OrderDao.exists(purchase.getOrderId())) {
                LogUtil.logInfo("PayBillingActivity", "支付订单保存至数据库成功1。");
            } else {
                long ret = OrderDao.insert(purchase);
                if (ret > 0) {
                    LogUtil.logInfo("PayBillingActivity", "支付订单保存至数据库成功2。");
                } else {
                    LogUtil.logError("PayBillingActivity", "支付订单保存至数据库失败。");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * retCode is the server verification code from verifyOrder; it is passed through to message 1,
     * which picks the result code from it.
     */
    private void consumePurchase(final Purchase purchase, final int retCode) {
        // BillingClient.SkuType.INAPP 的本地消耗操作
        ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
        consumeBuilder.setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload());

        ConsumeParams params = consumeBuilder.build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // On failure, message 0 closes without a result and the local record is not
                // deleted, because deletion happens only on OK.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LogUtil.logError("PayBillingActivity", "Error while consuming: " + billingResult.getDebugMessage());
                    LogUtil.logError("PayBillingActivity", "订单消费失败，退出当前支付, 是否是旧订单：" + handlingOldOrder.get());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = getResources().getString(R.string.sdk_pay_error_fail);
                    handler.sendMessage(msg);
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtil.logInfo("PayBillingActivity", "Consumption successful. Provisioning. Purchase.orderID="
                            + purchase.getOrderId());
                    //本地删除待确认订单
                    int num = OrderDao.deleteByOrderId(purchase.getOrderId());
                    // A delete count of zero is only logged; the flow still continues below.
                    if (num > 0) {
                        if (retCode != 1000000) {
                            //开发者有权处理回调信息
                        }
                    } else {
                        LogUtil.logError("PayBillingActivity", "delete by orderid=" + purchase.getOrderId());
                    }
                }

                // For an old order, success leads on to buying the current product; for the
                // current order, message 1 maps retCode to a result, e.g. 1000002 gives RESULT_OK.
                if (handlingOldOrder.get()) {
                    LogUtil.logInfo("PayBillingActivity", "旧订单消费成功，继续支付当前订单 ");
                    //用户已取消时不再继续支付
                    if (isPaymentCancelled()) {
                        cancelPayment();
                        return;
                    }
                    querySkuDetails();
                } else {
                    //发送支付成功消息
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = retCode;
                    handler.sendMessage(msg);
                    LogUtil.logInfo("PayBillingActivity", "End consumption flow.");
                }
            }
        });
    }

    private void verifySubscription(final Purchase purchase) {
        UserApi api = UserApi.getInstance();
        // Action 2 is sent while an old order is processed and 3 for the current one.
        int action = 3;
        if (handlingOldOrder.get()) {
            action = 2;
        }
        api.confirmGooglePurchase(purchase, action, new ResultCallback() {
            @Override
            public void onResult(Object data, String code, String msg) {
                // The data is read as a numeric String; success finishes with RESULT_OK and then
                // shows a toast and closes.
                int result = Integer.valueOf((String) data);
                LogUtil.logInfo("PayBillingActivity", "订阅商品确认成功" + purchase.getOrderId() + "----"
                        + purchase.getDeveloperPayload());
                finishWithResult(RESULT_OK, "商品订阅成功");
                showToastAndClose(getString(R.string.sdk_pay_error_success));
            }

            @Override
            public void onError(Exception e) {
                // Errors and failures both post message 3, which opens the retry dialog for the
                // same purchase.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = purchase;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String code, String msg) {
                Message msg1 = new Message();
                msg1.what = 3;
                msg1.obj = purchase;
                handler.sendMessage(msg1);
            }
        });
    }

    private void verifyOrder(final Purchase purchase, final String devPayload) {
        UserApi api = UserApi.getInstance();
        // action is 2 while an old order is being processed and 3 for the new purchase, following
        // handlingOldOrder.
        int action = 3;
        if (handlingOldOrder.get()) {
            action = 2;
        }

        // The string "spliter" is passed as it stands to the server request together with the
        // payload.
        api.confirmGooglePurchaseWithExtra(purchase, devPayload, "spliter", action, new ResultCallback() {
            @Override
            public void onResult(Object data, String code, String msg) {
                Message msg1 = new Message();
                // The server code picks the path, e.g. "1000006" posts message 100 and is
                // consumed, "1000004" saves the order and posts message 2, and "123" falls to the
                // default case and opens the retry dialog. Of the four consumed codes, 1000001
                // gets no result from message 1.
                int action = Integer.valueOf((String) data);
                switch (action) {
                    case 1000000:
                    case 1000001:
                    case 1000002:
                    case 1000006:
                        LogUtil.logInfo("PayBillingActivity", "Code=" + action + "; " + "Start consume." + purchase.toString());
                        //验证有结果，开始消耗订单
                        msg1.what = 100;
                        msg1.arg1 = action;
                        msg1.obj = purchase;
                        handler.sendMessage(msg1);
                        break;
                    case 1000004:
                    case 1000100:
                        //以上2种结果为支付不成功，保存支付订单处理。
                        saveOrder(purchase);
                        handler.sendEmptyMessage(2);
                        break;
                    default:
                        //其他结果，提示重新验证
                        msg1.what = 3;
                        msg1.obj = purchase;
                        handler.sendMessage(msg1);
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                // A network error and a server failure are treated alike; both reopen the retry
                // dialog.
                Message msg1 = new Message();
                msg1.what = 3;
                msg1.obj = purchase;
                handler.sendMessage(msg1);
            }

            @Override
            public void onFailure(String code, String msg) {
                Message msg1 = new Message();
                msg1.what = 3;
                msg1.obj = purchase;
                handler.sendMessage(msg1);
            }
        });
    }

    /**
     * Result codes used in this class are RESULT_OK for success, RESULT_CANCELED for failure,
     * RESULT_FIRST_USER for a failed check after consuming, RESULT_CANCLE for a user cancel and
     * RESULT_EXCEPTION_RETRYPAY_EXCEPTION for a refused retry. The text goes in the
     * "message" extra. The result is set before close() so that finishing delivers it.
     */
    private void finishWithResult(int resultCode, String message) {
        // Only the message extra is attached, so callers must read the outcome from the result
        // code and the message text.
        Intent intent = new Intent();
        intent.putExtra("message", message);
        setResult(resultCode, intent);
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.logInfo("PayBillingActivity", "Destroying helper.");
        // billingClient is null when onCreate stopped before setup, so the null check avoids
        // ending a connection that never existed.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    void showError(String str) {
        LogUtil.logError("PayBillingActivity", "**** TrivialDrive Error: " + str);
        // The result is RESULT_CANCELED with the same text that the toast shows.
        finishWithResult(RESULT_CANCELED, str);
        showToastAndClose(str);
    }

    void showToastAndClose(String str) {
        // Uses the application context, so the toast can still show while the activity finishes.
        LogUtil.showToast(getApplicationContext(), str);
        close();
    }

    void close() {
        // Progress is hidden before finish; any result must already be set, since close itself
        // sets none.
        showProgress(false);
        finish();
    }

    /**
     * 购买订单后，验证订单失败的处理
     */
    void showRetryDialog(final Purchase purchase) {
        // The custom layout is set after show, so the three views below are looked up in
        // sdk_common_dialog_notitle.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.sdk_common_dialog_notitle);
        dialog.setCanceledOnTouchOutside(false);
        // With outside touch, cancel and back keys all blocked, the user must pick retry or close.
        dialog.setCancelable(false);

        TextView alertRetry = dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
        alertRetry.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
        alertRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showProgress(true);
                // A retry runs verification again on the same purchase; another failure posts
                // message 3 and shows a new dialog, so retries can repeat any number of times.
                if (BillingClient.SkuType.INAPP.equalsIgnoreCase(billingType)) {
                    verifyOrder(purchase, purchase.getDeveloperPayload());
                } else {
                    verifySubscription(purchase);
                }
            }
        });

        TextView alertCancel = dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
        alertCancel.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_close));
        alertCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String msg = "Google支付成功，但订单验证信息发送失败，玩家拒绝重试";
                // This path returns RESULT_EXCEPTION_RETRYPAY_EXCEPTION; the purchase stays as it
                // is, with any local record from saveOrder kept.
                finishWithResult(GoldSdkConstant.RESULT_EXCEPTION_RETRYPAY_EXCEPTION, msg);
                close();
            }
        });

        TextView alertContent = dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
        alertContent.setText(getResources().getString(R.string.sdk_pay_notice6));
    }

    private void cancelPayment() {
        // Posts -1 so close runs again after the current callback. RESULT_CANCLE matches the
        // user-cancel path in PurchasesListener.
        handler.sendEmptyMessage(-1);
        String msg = "用户取消操作";
        finishWithResult(GoldSdkConstant.RESULT_CANCLE, msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键，支付过程中，只能以成功，或失败告终，否则无法开始下一次订单流程
        return true;
    }

    /**
     * 支付流程的消息处理
     */
    public static class PayHandler extends Handler {
        // 弱引用Activity，在刷新UI时先检查对象是否为NULL，避免内存泄漏
        private WeakReference<PayBillingActivity> activityRef;

        public PayHandler(PayBillingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the activity has already been collected, the message is dropped.
            PayBillingActivity activity = activityRef.get();
            if (activity == null) return;
            // Message codes not listed below are ignored.
            switch (msg.what) {
                case 100:
                    // 验证有结果，消耗订单
                    if (activity.billingType.equals(BillingClient.SkuType.INAPP)) {
                        //缺少确认信息时，本地做存储
                        activity.saveOrder((Purchase) msg.obj);
                        // The order is saved again before consuming, and saveOrder skips it if the
                        // record already exists.
                        activity.consumePurchase((Purchase) msg.obj, msg.arg1);
                    } else {
                        LogUtil.logInfo("PayBillingActivity", "订单已完成，可退出");
                        // The subscription path finishes here without setting a result.
                        activity.finish();
                    }
                    break;

                // Only 1000000 and 1000002 finish with RESULT_OK. 1000006 shows a toast and
                // finishes with RESULT_FIRST_USER. Other codes set no result from here.
                case 1:
                    // 消耗完成，按验证结果码通知结果
                    if (msg.arg1 == 1000000
                            || msg.arg1 == 1000002) {
                        activity.finishWithResult(RESULT_OK, "订单验证成功，正在发钻中。。。");
                    } else if (msg.arg1 == 1000006) {
                        LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_google_notice_4));
                        activity.finishWithResult(RESULT_FIRST_USER, "商品交易订单Google验证未通过");
                    }
                    break;

                case -1:
                    // Posted by cancelPayment, the user-cancel path and the Play services dialog,
                    // which may already have finished the activity.
                    activity.close();
                    break;

                case 3:
                    // 验证请求失败，提示重试
                    activity.showProgress(false);
                    activity.showRetryDialog((Purchase) msg.obj);
                    break;

                case 2:
                    LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_error_fail));
                    // Reached after verifyOrder has saved the order for one of the two
                    // unsuccessful server codes.
                    activity.finishWithResult(RESULT_CANCELED, "支付失败");
                    break;

                case 103:
                    LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_error_success));
                    break;

                case -2:
                    LogUtil.showToast(activity, (String) msg.obj);
                    break;

                case 0:
                    // Closes without setting a result, so the caller gets the default
                    // RESULT_CANCELED.
                    activity.showToastAndClose((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Keeps the purchase and its payload for the asynchronous acknowledgement callback.
     */
    class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        /**
         * 订单确认用的参数
         */
        Purchase purchase;
        String developerPayload;

        AcknowledgeListener(Purchase p, String devPayload) {
            purchase = p;
            developerPayload = devPayload;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // handlingOldOrder is not changed here: an acknowledged current purchase is re-read
            // and verified with action 3, and an old one continues as old.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LogUtil.logInfo("PayBillingActivity", "订单已确认：待验证" + purchase.getOrderId());

                if (BillingClient.SkuType.INAPP.equals(billingType)) {
                    LogUtil.logInfo("PayBillingActivity", "商品确认成功, 开始查找并验证订单" + purchase.getOrderId());
                    checkPastPurchases();
                } else {
                    LogUtil.logInfo("PayBillingActivity", "订阅商品确认成功" + purchase.getOrderId() + "----"
                            + purchase.getDeveloperPayload());
                    finishWithResult(RESULT_OK, "商品订阅成功");
                    showToastAndClose(getString(R.string.sdk_pay_error_success));
                }
            } else {
                LogUtil.logError("PayBillingActivity", "订单确认失败：" + purchase.getOrderId());
                // A failed acknowledgement ends with RESULT_CANCELED; the purchase remains
                // unacknowledged in Play.
                showError(getResources().getString(R.string.sdk_pay_google_notice_3));
            }
        }
    }

    private class PurchasesListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Only an OK result with a non-null list goes on, and only the first purchase matching
            // productId is handled. USER_CANCELED finishes with RESULT_CANCLE.
            // ITEM_ALREADY_OWNED and every other code finish with RESULT_CANCELED through showError.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                Purchase purchase = null;
                //区分返回 商品ID
                for (Purchase p : purchases) {
                    if (p.getSku().equals(productId)) {
                        purchase = p;
                        break;
                    }
                }
                if (purchase == null) {
                    //获取订单错误
                    LogUtil.logError("PayBillingActivity", "返回的订单信息中，没有与当前商品ID一致的订单，将提示：商品购买失败");
                    showError(getResources().getString(R.string.sdk_pay_google_notice_3));
                } else {
                    // handlingOldOrder was cleared by querySkuDetails, so this purchase follows
                    // the current-order path.
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                LogUtil.logError("PayBillingActivity", "用户主动结束支付操作");
                // The posted -1 runs close once more after finishWithResult below has already set
                // RESULT_CANCLE and finished.
                handler.sendEmptyMessage(-1);
                String msg = "User canceled";
                finishWithResult(GoldSdkConstant.RESULT_CANCLE, msg);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                LogUtil.logError("PayBillingActivity", "商品已购买过, 错误码：" + billingResult.getResponseCode());
                // Even though the product is owned, this ends the activity without handling the
                // owned purchase.
                showError(getResources().getString(R.string.sdk_pay_google_notice_3));
            } else {
                LogUtil.logError("PayBillingActivity", "商品购买失败，错误码：" + billingResult.getResponseCode());
                showError(getResources().getString(R.string.sdk_pay_google_notice_3));
            }
        }
    }
}
