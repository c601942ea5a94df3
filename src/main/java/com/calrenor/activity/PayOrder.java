/*
 * Places a purchase order with the server, hands it to a store-specific billing screen, and
 * reports the outcome to the game through LogUtil.notifyPayResult. onCreate reads server, role,
 * product, extra data and pay way from the intent, fills in a default pay way, and calls
 * UserApi.placeOrder. The order callbacks, onActivityResult and the error helper all post message
 * codes to OrderHandler: 100 opens the billing screen, 110 ends with an error, and 120 followed by
 * 121 reports success. orderId, set only by a successful order response, is what onActivityResult
 * checks before it treats a billing result as a success.
 */
package com.calrenor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.LogUtil;

import java.lang.ref.WeakReference;

public class PayOrder extends BaseActivity {

   public static final String TAG = PayOrder.class.getName();

    /**
     * The first five are copied from the launch intent's extras; orderId is filled only when
     * placeOrder returns a non-empty order id.
     */
    String payWay;
    String serverId;
    String roleId;
    String productId;
    String ext;
    String orderId;

    private final int resultCode101 = 101;
    private final int resultCode102 = 102;
    private final int resultCode103 = 103;
    private final int resultCode104 = 104;
    private final int resultCode105 = 105;


    /**
     * index goes up by one on each sendResultMessage call until it reaches max (4), then stays
     * there.
     */
    int index = 0, max = 4;

    OrderHandler orderHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because even the early parameter error below is delivered through this
        // handler.
        orderHandler = new OrderHandler(this);
        showProgress(true);
        // With no extras at all, every field stays null, and the check below ends the flow with
        // code 102.
        if (getIntent().getExtras() != null) {
            payWay = getIntent().getExtras().getString("pay_way");
            serverId = getIntent().getExtras().getString("server_id");
            roleId = getIntent().getExtras().getString("role_id");
            productId = getIntent().getExtras().getString("product_id");
            ext = getIntent().getExtras().getString("ext");
        }

        // Server, role and product IDs are required. If any is missing, the flow ends with error
        // code 102 (toast, RESULT_FAIL, finish) and the server is never contacted.
        if ((TextUtils.isEmpty(serverId)) || (TextUtils.isEmpty(roleId)) || (TextUtils.isEmpty(productId))) {
            LogUtil.logError(TAG, "参数异常，无法发起支付, 服ID或角色ID或商品ID为空");
            sendErrorMessage(102);
            return;
        }

        if (TextUtils.isEmpty(payWay)) {
            // Example: with no pay_way extra and an empty configured default, payWay becomes
            // "google", which OrderHandler routes to PayBillingActivity.
            payWay = TextUtils.isEmpty(AppConfig.getConfig().defaultPayWay) ? "google" : AppConfig.getConfig().defaultPayWay;
        }

        createOrder(payWay, serverId, roleId, productId, ext);
    }

    private void createOrder(String payWay, String serverId, String roleId, String productId, String ext) {

        // A null or empty ext is sent as an empty string.
        UserApi.getInstance().placeOrder(payWay, serverId, roleId, productId, TextUtils.isEmpty(ext) ? "" : ext, new ResultCallback() {
            public void onResult(Object result, String rspString, String digest) {

                // Only a non-empty string result counts as an order id. Any other result, a server
                // failure or an exception ends with error code 104.
                if ((result != null) && (!TextUtils.isEmpty((String) result))) {
                    // Stored so that onActivityResult can tell the billing screen was opened for a
                    // placed order.
                    PayOrder.this.orderId = ((String) result);

                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = result;
                    PayOrder.this.orderHandler.sendMessage(msg);
                } else {
                    LogUtil.logError(PayOrder.TAG, "返回结果异常");
                    PayOrder.this.sendErrorMessage(104);
                }
            }

            public void onFailure(String errorCode, String errorMsg) {
                LogUtil.logError(PayOrder.TAG, "下单失败.无法解析服务端数据");
                PayOrder.this.sendErrorMessage(104);
            }

            public void onError(Exception e) {
                LogUtil.logError(PayOrder.TAG, "下单失败.可能因为网络原因");
                PayOrder.this.sendErrorMessage(104);
            }
        });
    }

    /**
     * Posts code 110 with the error code in arg1; the handler turns it into a toast, a RESULT_FAIL
     * report and finish.
     */
    private void sendErrorMessage(int errorCode) {
        Message msg = new Message();
        msg.what = 110;
        msg.arg1 = errorCode;
        this.orderHandler.sendMessage(msg);
    }

    /**
     * Posts code 121 with the result code and message, which the handler reports to the game as a
     * success.
     */
    private void sendResultMessage(int resultCode, String message) {
        if (this.index < this.max) {
            this.index += 1;
        }

        Message msg = new Message();
        msg.what = 121;//回调游戏
        msg.arg1 = resultCode;
        msg.obj = message;
        this.orderHandler.sendMessage(msg);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is the billing screen that case 100 starts.
        if (requestCode == 1000) {

            // The default text is used when the child sends back no message extra or an empty one.
            String msg = "用户取消操作";

            if (data != null && data.hasExtra("message")) {
                msg = data.getStringExtra("message");
                if (TextUtils.isEmpty(msg)) {
                    msg = "用户取消操作";
                }
            }
            // Only RESULT_OK with a placed order goes on to the success path (120, then 121).
            // Any other code is reported as it is with the message, and the screen closes.
            if (!TextUtils.isEmpty(this.orderId) && RESULT_OK == resultCode) {
                Message m = new Message();
                m.what = 120;//回调游戏中
                m.arg1 = resultCode;
                m.obj = msg;
                orderHandler.sendMessage(m);
            }else{
                LogUtil.notifyPayResult(resultCode, msg);
                finish();
            }

        } else {
            // Results for any other request code are reported as a user cancel.
            String msg = "用户取消支付操作";
            LogUtil.notifyPayResult(GoldSdkConstant.RESULT_CANCEL_USER, msg);
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports a user cancel, then leaves the key to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String msg = "用户取消支付操作";
            LogUtil.notifyPayResult(GoldSdkConstant.RESULT_CANCEL_USER, msg);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity weakly, so messages that arrive after it is collected do nothing.
     */
    public static class OrderHandler extends Handler {

        private WeakReference<PayOrder> activityRef;

        OrderHandler(PayOrder activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            final PayOrder that = this.activityRef.get();
            if (that == null) {
                return;
            }
            switch (msg.what) {
                // Chooses the billing screen from payWay, ignoring case: "google", then
                // "onestore", and any other value goes to the common screen. Product and order id
                // go along, and the result comes back to onActivityResult as request 1000.
                case 100:
                    Intent intent = new Intent();
                    intent.putExtra("product_id", that.productId);
                    intent.putExtra("order_id", (String) msg.obj);
                    if (that.payWay.equalsIgnoreCase("google")) {
                        intent.setClass(that, PayBillingActivity.class);
                    } else if (that.payWay.equalsIgnoreCase("onestore")) {
                        intent.setClass(that, PayOneActivity.class);
                    } else {
                        intent.setClass(that, PayCommonActivity.class);
                    }
                    that.startActivityForResult(intent, 1000);
                    break;
                // arg1 is the child's result code, so the game receives RESULT_OK together with the
                // success text.
                case 121:
                    LogUtil.showToast(that, that.getResources().getString(R.string.sdk_pay_error_success));
                    LogUtil.notifyPayResult(msg.arg1, "支付成功，且游戏币发送成功");
                    that.finish();
                    break;
                // Success goes through the handler twice: 120 relays it to sendResultMessage,
                // which posts 121 to do the reporting.
                case 120:
                    that.sendResultMessage(msg.arg1,(String)msg.obj);
                    break;
                case 110:
                    // Reports RESULT_FAIL with the error code in the text. This is skipped when
                    // isClosing() is true.
                    if (!that.isClosing()) {
                        LogUtil.showToast(that, that.getResources().getString(R.string.sdk_pay_notice3) + " ErrorCode:" + msg.arg1);
                        LogUtil.notifyPayResult(GoldSdkConstant.RESULT_FAIL, " ErrorCode:" + msg.arg1);
                        that.finish();
                    }
                    break;
            }


        }
    }


}
