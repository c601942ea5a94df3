/*
 * Runs each UserApi request against StandInServer and checks two things: what reached the
 * callback, and the resulting server or SdkCache state. call() hands a fresh Recorder to a request
 * lambda and blocks until a callback fires, so each test reads as a straight sequence. Account and
 * pay requests act on the user in SdkCache, so those tests first log in with guest(). The last
 * test covers JsonParser separately.
 */
package com.calrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.entity.HistoryPage;
import com.calrenor.base.entity.LoginHistory;
import com.calrenor.base.entity.PayHistoryInfoDetail;
import com.calrenor.base.entity.PayInfoDetail;
import com.calrenor.base.entity.UserInfo;
import com.calrenor.base.json.JsonParser;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.base.utils.SignUtil;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.StandInServer;
import testutil.ServerTest;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class UserApiTest extends ServerTest {
    /**
     * A singleton. The user it acts for lives in SdkCache, so login state carries over between
     * calls within a test.
     */
    private final UserApi api = UserApi.getInstance();

    /**
     * Returns the whole Recorder, not just the result, so failure tests can inspect kind, code and
     * msg.
     */
    private static Recorder call(Consumer<ResultCallback> request) {
        Recorder r = new Recorder();
        request.accept(r);
        return r.await();
    }

    private UserInfo guest() {
        // User type 1 with empty fields is the guest login. If the server refuses, result stays
        // null and so does the returned user.
        return (UserInfo) call(cb -> api.loginByUserType(1, "", "", "", "", "", cb)).result;
    }

    /**
     * Builds a Google Purchase from JSON. For example, google("42", p) gives orderId "GPA.42",
     * purchaseToken "tok-42" and developerPayload "42". The payload carries the SDK order id that
     * the server matches against placed orders.
     */
    private static Purchase google(String orderId, String productId) {
        try {
            return new Purchase(new JSONObject().put("orderId", "GPA." + orderId).put("productId", productId)
                    .put("purchaseToken", "tok-" + orderId).put("developerPayload", orderId).toString(), "sig");
        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException. Wrapping it lets this helper run
            // inside test expressions without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void loginCallsCreateAndFindAccounts() {
        // The switch is turned off before the fetch, so the asserts prove that the cached switch
        // came from the server.
        StandInServer.switches.put("email", "0");
        assertEquals(SdkCache.loginSwitches, call(cb -> api.fetchLoginSwitches(cb)).result);
        assertFalse(SdkCache.loginSwitches.getLogin_type_onoff_email());

        UserInfo guest = (UserInfo) call(cb -> api.autoLogin(cb)).result;
        assertEquals("anonymous", guest.platform);
        assertTrue(StandInServer.users.containsKey(guest.uid));

        assertEquals("facebook", ((UserInfo) call(cb -> api.loginByUserType(3, "facebook", "", "fbtoken", "Fb Nick", "fb1", cb)).result).platform);
        assertEquals("twitter", ((UserInfo) call(cb -> api.loginTwitter("", "twtoken", "Tw", "secret", "tw1", cb)).result).platform);
        assertEquals("vk", ((UserInfo) call(cb -> api.loginVk("", "vktoken", "Vk", "", "vk1", cb)).result).platform);

        UserInfo registered = (UserInfo) call(cb -> api.registerEmail("ann@example.com", "pw1", cb)).result;
        assertEquals("ann@example.com", registered.username);
        assertEquals(registered.uid, ((UserInfo) call(cb -> api.loginEmail("ann@example.com", "pw1", "", cb)).result).uid);
        assertEquals(1, call(cb -> api.requestPasswordReset("ann@example.com", cb)).result);
        // Five users: guest, facebook, twitter, vk and email. loginEmail returned the registered
        // uid, so it added none, and neither did the password reset.
        assertEquals(5, StandInServer.users.size());
    }

    @Test
    public void accountCallsBindAndManageTheUser() {
        String uid = guest().uid;
        // The Sns variants bind to the current guest instead of creating a user, so the uid stays
        // the guest's.
        UserInfo bound = (UserInfo) call(cb -> api.loginEmailSns("bob@example.com", "pw1", cb)).result;
        assertEquals(uid, bound.uid);
        assertEquals("bob@example.com", bound.username);
        assertTrue(LogUtil.isConnected());
        call(cb -> api.loginSns("google", "g-nick", "gtoken", cb));
        call(cb -> api.loginTwitterSns("tw-nick", "twtoken", "secret", cb));
        // Four bindings on the guest: email, google, twitter and vk.
        assertEquals(4, ((UserInfo) call(cb -> api.loginVkSns("vk-nick", "vktoken", cb)).result).multiInfoList.size());

        List<?> history = (List<?>) call(cb -> api.fetchLoginHistory(cb)).result;
        assertEquals(uid, ((LoginHistory) history.get(0)).uid);

        // A successful change gives an empty string, and the server now holds pw2.
        assertEquals("", call(cb -> api.resetPassword("pw1", "pw2", cb)).result);
        assertEquals("pw2", StandInServer.users.get(uid).password);

        // Bind returns the String "1" but unbind returns the Integer 1. assertEquals uses equals,
        // so the expected types must match exactly.
        assertEquals("1", call(cb -> api.bindSafeEmail("safe@example.com", cb)).result);
        assertEquals("safe@example.com", call(cb -> api.fetchSafeEmail(cb)).result);
        assertEquals(1, call(cb -> api.unbindSafeEmail(cb)).result);
        assertNull(StandInServer.users.get(uid).safeEmail);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void payCallsPlaceConfirmAndListOrders() throws Exception {
        guest();
        Map<String, List<PayInfoDetail>> packages = (Map<String, List<PayInfoDetail>>) call(cb -> api.fetchPackages(cb)).result;
        assertEquals(packages, SdkCache.packages);
        assertEquals("https://api-sdk.example/pay/web", packages.get("web").get(0).pay_way_url);
        assertEquals("0.99", packages.get("google").get(0).amount);

        // The result is the SDK order id. google() puts it in the payload that the server matches.
        String first = (String) call(cb -> api.placeOrder("google", "1", "role", "002game.otd.901.0001", "", cb)).result;
        Purchase purchase = google(first, "002game.otd.901.0001");
        // The first confirmation gives 1000000 and marks the order paid. Confirming the same
        // purchase again gives a different code, 1000005.
        assertEquals("1000000", call(cb -> api.confirmGooglePurchase(purchase, 3, cb)).result);
        assertEquals("paid", StandInServer.orders.get(first).get("status"));
        assertEquals("1000005", call(cb -> api.confirmGooglePurchaseWithExtra(purchase, "x", "y", 2, cb)).result);

        String second = (String) call(cb -> api.placeOrder("onestore", "1", "role", "002game.otd.901.0002", "ext", cb)).result;
        // The payload points at the second order, and the server records this purchase's orderId
        // as store_order_id.
        PurchaseData one = new PurchaseData(new JSONObject().put("orderId", "ONE1").put("purchaseId", "p1")
                .put("productId", "002game.otd.901.0002").put("developerPayload", second).toString(), "sig");
        assertEquals("1000000", call(cb -> api.confirmOneStorePurchase(one, 3, cb)).result);
        assertEquals("ONE1", StandInServer.orders.get(second).get("store_order_id"));

        // Page 1 with a limit of 30 holds both orders, newest first. That is why record 0 is the
        // OneStore order with its product's amount.
        HistoryPage page = (HistoryPage) call(cb -> api.fetchOrderList(1, 30, cb)).result;
        assertEquals(1, page.page);
        assertEquals(2, page.records.size());
        assertEquals(second, page.records.get(0).sdk_order_id);
        assertEquals("4.99", page.records.get(0).amount);
    }

    @Test
    public void ipInfoAndSignedForbiddenUserAsk() {
        // ip and city are cleared first, so seeing city filled proves fetchIpInfo ran. It takes no
        // callback, so the test polls instead.
        AppConfig.getConfig().ip = null;
        AppConfig.getConfig().city = null;
        api.fetchIpInfo();
        Await.until(() -> "Loopback".equals(AppConfig.getConfig().city));
        assertEquals("127.0.0.1", AppConfig.getConfig().ip);
        assertEquals("US", AppConfig.getConfig().country);

        String askId = (String) call(cb -> api.submitForbiddenUserAsk("me@example.com", "locked & sad", 2, cb)).result;
        Map<String, String> ask = StandInServer.asks.get(0);
        assertEquals(askId, ask.get("askid"));
        assertEquals("locked & sad", ask.get("desc"));
        assertEquals("2", ask.get("ask_type"));
        AppConfig config = AppConfig.getConfig();
        // The expected sign is SignUtil.sign over lang, the ask type and signKey joined by string
        // concatenation. The int 2 becomes "2".
        assertEquals(SignUtil.sign(config.lang + 2 + config.signKey), ask.get("sign"));
    }

    @Test
    public void serverRefusalsReachTheCallback() {
        call(cb -> api.registerEmail("cy@example.com", "right", cb));
        // A wrong password gives no result. The refusal is stored in SdkCache.userInfo as status
        // "fail" plus the server's code and message.
        Recorder wrong = call(cb -> api.loginEmail("cy@example.com", "wrong", "", cb));
        assertNull(wrong.result);
        assertEquals("fail", SdkCache.userInfo.status);
        assertEquals("100003", SdkCache.userInfo.errorCode);
        assertEquals("wrong password", SdkCache.userInfo.errorMsg);
        // Registering an email that already exists is refused with 100005.
        call(cb -> api.registerEmail("cy@example.com", "x", cb));
        assertEquals("100005", SdkCache.userInfo.errorCode);

        // a user the server doesn't know
        SdkCache.userInfo = new UserInfo();
        SdkCache.userInfo.uid = "999";
        SdkCache.userInfo.token = "forged";
        // Here the refusal arrives through onFailure, with the server's code and message passed
        // through unchanged.
        Recorder reset = call(cb -> api.resetPassword("a", "b", cb));
        assertEquals("failure", reset.kind);
        assertEquals("100001", reset.code);
        assertEquals("unknown token", reset.msg);
        assertEquals("100001", call(cb -> api.fetchOrderList(1, 30, cb)).code);

        // binding an email that belongs to someone else
        guest();
        // Binding an email that another account owns yields that account, cached in
        // SdkCache.relatedUserInfo, with errorCode -13.
        UserInfo related = (UserInfo) call(cb -> api.loginEmailSns("cy@example.com", "right", cb)).result;
        assertEquals(related, SdkCache.relatedUserInfo);
        assertEquals("-13", related.errorCode);
        assertEquals("This account is bound to another user", related.errorMsg);
        call(cb -> api.submitForbiddenUserAsk("cy@example.com", "mine", 1, cb));
        assertEquals("1", StandInServer.asks.get(0).get("ask_type"));

        // no user at all: refused before any request
        SdkCache.userInfo = null;
        // With no user, both calls fail through onError before any request is sent.
        assertEquals("error", call(cb -> api.loginVkSns("n", "t", cb)).kind);
        assertEquals("error", call(cb -> api.placeOrder("google", "1", "r", "p", "", cb)).kind);
    }

    @Test
    public void confirmPaymentMapsServerErrorsToResultCodes() {
        guest();
        String order = (String) call(cb -> api.placeOrder("google", "1", "role", "002game.otd.901.0001", "", cb)).result;
        // A payload naming no placed order is refused with 1000004. So is a real order confirmed
        // with another product, and that order stays "placed".
        Recorder unknown = call(cb -> api.confirmGooglePurchase(google("NOPE", "002game.otd.901.0001"), 3, cb));
        assertEquals("failure", unknown.kind);
        assertEquals("1000004", unknown.code);
        Purchase mismatch = google(order, "002game.otd.901.0002");
        assertEquals("1000004", call(cb -> api.confirmGooglePurchase(mismatch, 3, cb)).code);
        assertEquals("placed", StandInServer.orders.get(order).get("status"));
    }

    @Test
    public void autoLoginReadsBackTheRecentUserRecord() {
        UserInfo first = guest();
        // The stored record is the user type, uid and token joined by "#@#". Type 1 is the guest.
        assertEquals("1#@#" + first.uid + "#@#" + first.token, LogUtil.get("recentlyuserinfos", ""));

        SdkCache.userInfo = null;
        // With no user in memory, autoLogin reads the record and logs in the same uid without
        // creating a user.
        UserInfo again = (UserInfo) call(cb -> api.autoLogin(cb)).result;
        assertEquals(first.uid, again.uid);
        assertEquals(1, StandInServer.users.size());

        // a stale token in the record is refused, not turned into a new guest
        LogUtil.put("recentlyuserinfos", "1#@#" + first.uid + "#@#stale");
        // A stale token yields no result and error 100001. The user count stays 1.
        assertNull(call(cb -> api.autoLogin(cb)).result);
        assertEquals("100001", SdkCache.userInfo.errorCode);
        assertEquals(1, StandInServer.users.size());
    }

    @Test
    public void jsonParser2FillsPublicFieldsOfNewObjects() throws Exception {
        PayHistoryInfoDetail prototype = new PayHistoryInfoDetail();
        // The prototype only selects the element type, and each entry becomes a new object. The
        // unknown key "extra" is skipped, absent keys stay null, and a JSON null stays null.
        List<PayHistoryInfoDetail> list = JsonParser.getInstance().parseList(
                "[{\"sdk_order_id\":\"A\",\"amount\":\"1.5\",\"extra\":1},{\"status\":\"paid\",\"currency\":null}]", prototype);
        assertEquals(2, list.size());
        assertNotEquals(prototype, list.get(0));
        assertEquals("A", list.get(0).sdk_order_id);
        assertEquals("1.5", list.get(0).amount);
        assertNull(list.get(0).status);
        assertEquals("paid", list.get(1).status);
        assertNull(list.get(1).currency);

        // JSON numbers fill int fields such as page and pageLimit.
        HistoryPage page = JsonParser.getInstance().parseList("[{\"page\":3,\"pageLimit\":30}]", new HistoryPage()).get(0);
        assertEquals(3, page.page);
        assertEquals(30, page.pageLimit);
    }
}
