/*
 * Follows GoldSdk.purchase from the game's side. purchase() creates the PayOrder activity.
 * PayOrder places the order and starts the pay screen chosen by the pay way and installed apps
 * with request code 1000. finish() waits for that screen, feeds its result back into PayOrder, and
 * returns the single "code message" that paymentCallback received. The tests cover Google billing,
 * OneStore, web payment and a missing role id, and check the server order status and the local
 * order store.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calrenor.GoldSdk;
import com.calrenor.GoldSdkInterface;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.db.OrderCache;
import com.calrenor.base.db.OrderDao;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.vo.UserInfo;
import com.onestore.iap.api.AppInstaller;
import com.onestore.iap.api.PurchaseClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import testutil.ServerTest;
import testutil.Await;

/**
 * GoldSdk.purchase through PayOrder and each pay screen, as the game's paymentCallback sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest extends ServerTest {
    static final String PRODUCT = "002game.otd.901.0001";
    /**
     * The message paired with code -1 in every successful flow below.
     */
    static final String SUCCESS = "支付成功，且游戏币发送成功";

    /** The game: every paymentCallback as "code message". */
    final List<String> payments = new ArrayList<>();
    Activity host;
    PayOrder order;
    /**
     * The intent of the pay screen last opened, kept so finish() can return its result and
     * orderId() can read the order id.
     */
    Intent request;

    @Before
    public void setUp() {
        GoldSdk.setSdkInterfaceImpl(new GoldSdkInterface() {
            public void paymentCallback(int code, String msg) {
                payments.add(code + " " + msg);
            }

            public void reloadGame(UserInfo info) {
            }

            public void connectCallback(String platform, int code, String msg) {
            }

            public void quitApplication(int channel, String reason) {
            }

            public void shareCallback(int pf, int code, String msg, String extra) {
            }
        });
        // a logged-in guest
        UserApi.getInstance().loginByUserType(1, "", "", "", "", "", null);
        Await.until(LogUtil::hasUserInfo);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package makes the PayOrder and pay screens find it, for example Google
        // Play services or the OneStore app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** GoldSdk.purchase as the game calls it; the PayOrder it starts is created. */
    void purchase(String serverId, String roleId) {
        GoldSdk.purchase(host, PRODUCT, serverId, roleId, "ext-1");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PayOrder.class.getName(), started.getComponent().getClassName());
        // Clears anything else the host started, so a later purchase() in the same test reads its
        // own PayOrder.
        shadowOf(host).clearNextStartedActivities();
        order = Robolectric.buildActivity(PayOrder.class, started).setup().get();
    }

    /** The pay screen PayOrder opens once the order is placed, started from its intent. */
    <T extends Activity> T payScreen(Class<T> cls) {
        return payScreenController(cls).setup().get();
    }

    <T extends Activity> ActivityController<T> payScreenController(Class<T> cls) {
        // PayOrder starts the pay screen only after the order request has been answered, so the
        // test waits for it.
        Await.until(() -> shadowOf(order).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(1000, next.requestCode);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        request = next.intent;
        return Robolectric.buildActivity(cls, request);
    }

    /** Waits for the pay screen to finish and hands its result to PayOrder. */
    String finish(Activity screen) {
        Await.until(screen::isFinishing);
        // Returns the screen's result code and data to PayOrder as onActivityResult would.
        // PayOrder then reports to the game and finishes.
        shadowOf(order).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Await.until(() -> !payments.isEmpty());
        assertTrue(order.isFinishing());
        assertEquals(1, payments.size());
        return payments.get(0);
    }

    String orderId() {
        return request.getStringExtra("order_id");
    }

    @Test
    public void googleUnpaidEndsWithCancel() {
        install("com.google.android.gms");
        purchase("s1", "r1");
        PayBillingActivity billing = payScreen(PayBillingActivity.class);
        // Without payNextPurchase the billing flow ends unpaid, which gives code 2. The server
        // order stays "placed".
        assertEquals("2 User canceled", finish(billing));
        assertEquals("placed", StandInServer.orders.get(orderId()).get("status"));
    }

    @Test
    public void googlePaidIsVerifiedConsumedAndReported() {
        install("com.google.android.gms");
        BillingClient.payNextPurchase();
        purchase("s1", "r1");
        PayBillingActivity billing = payScreen(PayBillingActivity.class);
        assertEquals("-1 " + SUCCESS, finish(billing));
        Map<String, String> server = StandInServer.orders.get(orderId());
        assertEquals("paid", server.get("status"));
        // the local row is deleted after consuming
        assertFalse(OrderDao.exists(server.get("store_order_id")));
    }

    @Test
    public void googleWithoutPlayServicesFails() {
        // Google Play services is not installed, so the pay screen shows a dialog. Dismissing it
        // ends with code 0 and the upgrade message.
        purchase("s1", "r1");
        PayBillingActivity billing = payScreen(PayBillingActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertEquals("0 Google Play Service 需要升级才能继续支付", finish(billing));
    }

    @Test
    public void backOnTheProgressCancelsWithCode2() {
        install("com.google.android.gms");
        BillingClient.payNextPurchase();
        purchase("s1", "r1");
        // back while the progress shows, before the billing service has answered
        PayBillingActivity billing = payScreenController(PayBillingActivity.class).create().get();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("2 用户取消操作", finish(billing));
    }

    /** A paid Google purchase whose verification fails (server down): the retry dialog shows. */
    private PayBillingActivity paidWithVerificationDown() {
        install("com.google.android.gms");
        BillingClient.payNextPurchase();
        purchase("s1", "r1");
        // Stopping the server after PayOrder is created makes verification fail after the paid
        // purchase. The finally block restarts the server before any assertion, so the rest of the
        // test can reach it.
        StandInServer.stop();
        try {
            PayBillingActivity billing = payScreen(PayBillingActivity.class);
            Await.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            return billing;
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void failedVerificationRetryClosedEndsWith11AndIsFinishedNextTime() {
        PayBillingActivity billing = paidWithVerificationDown();
        Dialog retry = ShadowDialog.getLatestDialog();
        // Declining the retry ends with code 11, and the server order stays "placed".
        retry.findViewById(R.id.sdk_common_dialog_notitle_cancle).performClick();
        assertEquals("11 Google支付成功，但订单验证信息发送失败，玩家拒绝重试", finish(billing));
        String first = orderId();
        assertEquals("placed", StandInServer.orders.get(first).get("status"));

        // the next purchase verifies and consumes the old one first
        payments.clear();
        BillingClient.payNextPurchase();
        // The earlier purchase is still stored unconfirmed. This purchase verifies it before its
        // own, so both orders end up "paid".
        purchase("s1", "r1");
        billing = payScreen(PayBillingActivity.class);
        assertEquals("-1 " + SUCCESS, finish(billing));
        assertEquals("paid", StandInServer.orders.get(first).get("status"));
        assertEquals("paid", StandInServer.orders.get(orderId()).get("status"));
    }

    @Test
    public void failedVerificationRetriedSucceeds() {
        PayBillingActivity billing = paidWithVerificationDown();
        // Accepting the retry runs verification again, this time against the restarted server.
        ShadowDialog.getLatestDialog().findViewById(R.id.sdk_common_dialog_notitle_sure).performClick();
        assertEquals("-1 " + SUCCESS, finish(billing));
        assertEquals("paid", StandInServer.orders.get(orderId()).get("status"));
    }

    @Test
    public void saveOrderDoesNotInsertTwice() throws Exception {
        PayBillingActivity billing = Robolectric.buildActivity(PayBillingActivity.class).create().get();
        Purchase p = new Purchase(new JSONObject().put("orderId", "GPA.77").put("productId", PRODUCT)
                .put("purchaseToken", "tok").put("developerPayload", "SDK1").toString(), "sig");
        billing.saveOrder(p);
        billing.saveOrder(p);
        assertTrue(OrderDao.exists("GPA.77"));
        // deleteByOrderId returning 1 shows that the second saveOrder added no second row.
        assertEquals(1, OrderDao.deleteByOrderId("GPA.77"));
    }

    @Test
    public void oneStoreMissingAppFailsWithInstallMessage() {
        AppConfig.getConfig().defaultPayWay = "onestore";
        purchase("s1", "r1");
        // With no OneStore app installed, the screen ends with code 0 and the install message.
        PayOneActivity one = payScreen(PayOneActivity.class);
        assertEquals("0 원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스 설치 후 구매가 가능합니다.",
                finish(one));
    }

    @Test
    public void oneStorePaidIsVerifiedConsumedAndReported() {
        AppConfig.getConfig().defaultPayWay = "onestore";
        install(AppInstaller.ONE_STORE_PACKAGE);
        PurchaseClient.payNextPurchase();
        purchase("s1", "r1");
        PayOneActivity one = payScreen(PayOneActivity.class);
        Await.until(one::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
        assertEquals("-1 " + SUCCESS, finish(one));
        assertEquals("paid", StandInServer.orders.get(orderId()).get("status"));
        // After a successful verification the order is no longer held in OrderCache.
        assertFalse(OrderCache.containsOrder(orderId()));
    }

    @Test
    public void webPayOpensTheBrowserAndIsPending() {
        AppConfig.getConfig().defaultPayWay = "web";
        purchase("s1", "r1");
        PayCommonActivity web = payScreen(PayCommonActivity.class);
        Await.until(web::isFinishing);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        // The browser opens the pay_way_url that the server listed for "web", with the order id
        // and product as query parameters. The game gets code 3.
        assertEquals("https://api-sdk.example/pay/web", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals(orderId(), uri.getQueryParameter("sdk_order_id"));
        assertEquals(PRODUCT, uri.getQueryParameter("product_id"));
        assertTrue(finish(web).startsWith("3 "));
    }

    @Test
    public void missingRoleIdEndsWith102() {
        purchase("s1", null);
        Await.until(() -> !payments.isEmpty());
        // The message starts with a space, hence the double space. No order reaches the server,
        // because the role id is refused before the order is placed.
        assertEquals("0  ErrorCode:102", payments.get(0));
        assertTrue(order.isFinishing());
        assertTrue(StandInServer.orders.isEmpty());
    }
}
