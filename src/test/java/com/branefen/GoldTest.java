/*
 * Robolectric tests that drive each Gold entry point the way Unity calls it, then check what
 * reaches Unity, Adjust, StandInServer and the Android framework. Every test starts a MainActivity
 * and calls Gold.InitSDK with the receiver GameManager, which heads every message Unity gets.
 * Robolectric only records the screens the SDK starts, so helpers take them from the application's
 * queue and launch them. login drives a whole flow by opening screens until none is left and Unity
 * holds the expected number of messages.
 */
package com.branefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.branefen.AndroidImp.MainActivity;
import com.branefen.Facade.Gold;
import com.branefen.Util.SDKUtil;
import com.calrenor.activity.FBShareActivity;
import com.calrenor.activity.PayOrder;
import com.calrenor.activity.ShareActivityTest;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.StandInServer;
import testutil.ServerTest;
import testutil.Await;

/** Each Gold entry point as Unity calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoldTest extends ServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup runs the activity through create, start and resume before InitSDK is called.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Gold.InitSDK(activity, "GameManager");
    }

    /** Opens the next screen the SDK started, as Android would (Robolectric only records it). */
    private static Activity openNext() {
        // getNextStartedActivity consumes the entry, so each intent is opened at most once; null
        // means nothing new was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Starts the recorded class with the same intent, so its onCreate sees the extras the
            // SDK put in.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String[] login(final int messages) {
        Gold.Login();
        // The condition opens the next screen on every poll, so the wait also advances the flow;
        // login(2) returns the second message of the test.
        Await.until(() -> openNext() == null && UnityPlayer.sentMessages.size() >= messages);
        return UnityPlayer.sentMessages.get(messages - 1);
    }

    private int assistants() {
        // The content frame holds no children until an assistant is shown, so this count is the
        // number of assistant buttons.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    private static Intent nextStarted(Class<?> cls) {
        // Waits until something has been started, then consumes it and checks its class, so a
        // payment screen started after a server reply is still found.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void initSdkReadsDebugFlagAndMainActivityLifecycleReachesGold() {
        assertTrue(SDKUtil.isDebug);
        assertTrue(SdkCache.sdkInterface instanceof Gold);
        login(1);
        int pauses = Adjust.pauseCount;
        controller.pause();
        // One from the application's tracker, one from Gold.
        assertEquals(pauses + 2, Adjust.pauseCount);
        assertEquals(1, assistants());
        // Destroying the activity removes the assistant that the login showed.
        controller.stop().destroy();
        assertEquals(0, assistants());
    }

    @Test
    public void loginTellsUnityShowsAssistantAndTracksEvent() {
        String[] msg = login(1);
        // Unity receives receiver, method, code 0, then the cached token and uid, in that order.
        assertEquals("GameManager|LoginCallBack|0|" + SdkCache.userInfo.token + "|" + SdkCache.userInfo.uid, String.join("|", msg));
        assertEquals(1, assistants());
        assertEquals("2vq3ly", Adjust.trackedEvents.get(0).getEventToken());
    }

    @Test
    public void secondLoginIsAnAccountSwitch() {
        login(1);
        // The second message's method field is SwitchAccount, not a second login.
        assertEquals("SwitchAccount", login(2)[1]);
    }

    @Test
    public void payOrdersAtStudioThenPurchases() throws Exception {
        // The last argument is the order JSON: productId goes into the server order, while
        // google_id, area and playerId become the payment screen's product_id, server_id and
        // role_id extras.
        Gold.Pay("u", 99, 60, "60 diamonds", "{\"productId\":\"p60\",\"area\":\"7\",\"google_id\":\"002game.otd.901.0001\",\"playerId\":\"r9\",\"rmb\":\"0.99\"}");
        Intent pay = nextStarted(PayOrder.class);
        // Takes the only recorded order; its key must come back as CooperatorOrderSerial inside
        // the ext extra.
        Map.Entry<String, Map<String, String>> order = StandInServer.studioOrders.entrySet().iterator().next();
        assertEquals("p60", order.getValue().get("productId"));
        assertEquals("002game.otd.901.0001", pay.getStringExtra("product_id"));
        assertEquals("7", pay.getStringExtra("server_id"));
        assertEquals("r9", pay.getStringExtra("role_id"));
        assertEquals(order.getKey(), new JSONObject(pay.getStringExtra("ext")).getString("CooperatorOrderSerial"));
    }

    @Test
    public void payRefusedByStudioOnlyLogs() {
        Gold.Pay("u", 99, 60, "", "{\"area\":\"7\"}");
        // Without a productId the order is refused; the test waits for the Gold log line carrying
        // the response code, then checks that nothing was started.
        Await.until(() -> ShadowLog.getLogsForTag("Gold").stream().anyMatch(l -> l.msg.contains("respCode400")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void goldPayBuysFixedProductForSignedInPlayer() {
        // The signed-in profile id becomes role_id, and server_id and the product are fixed.
        Gold.OnProfileSignIn("p7");
        Gold.GoldPay();
        Intent pay = nextStarted(PayOrder.class);
        assertEquals("002game.otd.901.0001", pay.getStringExtra("product_id"));
        assertEquals("1", pay.getStringExtra("server_id"));
        assertEquals("p7", pay.getStringExtra("role_id"));
    }

    @Test
    public void shareSendsImageToFacebookThenTellsUnity() throws Exception {
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        // Registers the Facebook app package so the share path finds it installed.
        shadowOf(activity.getPackageManager()).installPackage(fb);
        // where Unity's Application.persistentDataPath keeps a screenshot
        File image = new File(activity.getExternalFilesDir(null), "guild-photo.jpg");
        // The image is only compared byte for byte, so three bytes are enough.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
        Files.write(image.toPath(), bytes);
        Gold.Share(2, image.getPath());
        // peek leaves the intent queued so that openNext can launch it.
        assertEquals(FBShareActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        Activity share = openNext();
        ShadowActivity.IntentForResult sent = shadowOf(share).getNextStartedActivityForResult();
        ShareActivityTest.assertFacebookCanRead(share, sent.intent, bytes);
        // Returning RESULT_OK to the share screen is what makes it send ShareCallback true to
        // Unity.
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("GameManager|ShareCallback|true", String.join("|", UnityPlayer.sentMessages.get(0)));
    }

    @Test
    public void showAssistantFollowsTheFlag() {
        login(1);
        // The flag arrives as text, as Unity passes it; false removes the button and true adds
        // exactly one back.
        Gold.ShowAssistant("false");
        assertEquals(0, assistants());
        Gold.ShowAssistant("true");
        assertEquals(1, assistants());
    }

    @Test
    public void commentOpensMarketPage() {
        Gold.Comment();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Comment opens the store page of the running package through a market: URI.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
    }

    @Test
    public void settingBrightnessClampsTo20To80() {
        // The raw setting runs from 0 to 255, with 200 above the upper bound 80 and 5 below the
        // lower bound 20; the window brightness is the clamped value divided by 255.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Gold.SettingBrightness();
        assertEquals(80f / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 5);
        Gold.SettingBrightness();
        assertEquals(20f / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void sendRoleInfoUploadsRoleAndDevice() {
        // Role fields are renamed on upload: userName to roleName, userLevel to roleLvl, userID to
        // roleId, areaId to roleServiceId and userVipLevel to roleVip; a device upload with type 6
        // follows.
        Gold.SendRoleInfo("{\"userName\":\"Ann\",\"userLevel\":\"10\",\"userID\":\"r1\",\"areaId\":\"7\",\"userVipLevel\":\"2\"}");
        Await.until(() -> StandInServer.roleUploads.size() == 1 && StandInServer.deviceUploads.size() == 1);
        Map<String, String> role = StandInServer.roleUploads.get(0);
        assertEquals("Ann|10|r1|7|2", role.get("roleName") + "|" + role.get("roleLvl") + "|" + role.get("roleId") + "|" + role.get("roleServiceId") + "|" + role.get("roleVip"));
        assertEquals("6", StandInServer.deviceUploads.get(0).get("type"));
    }

    @Test
    public void sendToPhpUploadsDeviceInfo() {
        Gold.SendToPHP(3);
        Await.until(() -> StandInServer.deviceUploads.size() == 1);
        Map<String, String> device = StandInServer.deviceUploads.get(0);
        assertEquals("3", device.get("type"));
        // The upload's type is the argument as text, and availMemory must equal
        // Gold.getAvailMemory on the same activity.
        assertEquals(Gold.getAvailMemory(activity), device.get("availMemory"));
        assertEquals(android.os.Build.MODEL, device.get("model"));
        assertTrue(device.keySet().containsAll(java.util.Arrays.asList("networkType", "simOperatorName", "networkOperatorName", "totalStorage", "availStorage", "os")));
    }

    @Test
    public void quitApplicationToastsAndFinishes() {
        SdkCache.sdkInterface.quitApplication(0, "bye");
        // The toast text is fixed and ignores the reason passed in, and the activity is then
        // finished.
        assertEquals("游戏提示：SDK通知退出游戏", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentCallbackToastsPerCode() {
        LogUtil.notifyPayResult(-1, "p1");
        // Code -1 shows a fixed success text, code 2 shows the message itself, and code 5 shows
        // nothing, which the count of 2 proves.
        assertEquals("游戏提示：充值成功", ShadowToast.getTextOfLatestToast());
        LogUtil.notifyPayResult(2, "cancelled");
        assertEquals("游戏提示：cancelled", ShadowToast.getTextOfLatestToast());
        LogUtil.notifyPayResult(5, "other");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void connectCallbackToastsOutcome() {
        SdkCache.sdkInterface.connectCallback("email", -1, "");
        // Action -1 counts as success; any other action shows failure, with the error on a second
        // line.
        assertEquals("email connect is success!", ShadowToast.getTextOfLatestToast());
        SdkCache.sdkInterface.connectCallback("email", 0, "taken");
        assertEquals("email connect is fail!\ntaken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatSizeStepsByUnit() {
        // Values below 1024 show as 0.00 with no unit, and the scaled value loses its fraction:
        // 1536 bytes is 1.5 KB yet prints 1.00KB.
        assertEquals("0.00", Gold.formatSize(1023));
        assertEquals("1.00KB", Gold.formatSize(1536));
        assertEquals("5.00MB", Gold.formatSize(5L * 1024 * 1024));
        assertEquals("3.00GB", Gold.formatSize(3221225472L));
    }
}
