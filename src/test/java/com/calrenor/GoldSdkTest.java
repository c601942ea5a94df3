/*
 * Robolectric tests of the GoldSdk entry points on top of the application's start-up. They cover
 * Adjust configuration and lifecycle tracking, event and revenue tracking, init, language
 * switching and the assistant button. Several assertions read static state left by
 * GoldSdkApplication or by earlier calls, such as AppConfig, SdkCache and Adjust's counters. For
 * that reason the tests compare deltas or set the state they need first.
 */
package com.calrenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.calrenor.activity.PayHistoryActivity;
import com.calrenor.activity.R;
import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.ApplicationHelper;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.vo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testutil.ServerTest;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class GoldSdkTest extends ServerTest {

    private static Activity game() {
        // A plain activity run to resumed, used as the game's activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appStartConfiguresAdjustAndTracksTheLifecycle() {
        AdjustConfig config = Adjust.config;
        assertEquals("YOUR_ADJUST_APP_TOKEN", config.getAppToken());
        assertEquals("production", config.getEnvironment());
        assertEquals("YOUR_ADJUST_TRACKER_TOKEN", config.getDefaultTracker());
        assertArrayEquals(new long[]{1, 11111111, 22222222, 33333333, 44444444}, config.getAppSecret());
        assertFalse(config.getEventBufferingEnabled());
        assertEquals("YOUR_SDK_SIGN_KEY", AppConfig.getConfig().signKey);
        // These are the values ApplicationHelper.onCreate copied from string resources when the
        // application started.
        assertEquals("google", AppConfig.getConfig().defaultPayWay);

        // Counts are taken before the new activity runs, so the check holds whatever earlier
        // activities added.
        int resumed = Adjust.resumeCount;
        int paused = Adjust.pauseCount;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        assertEquals(resumed + 1, Adjust.resumeCount);
        assertEquals(paused + 1, Adjust.pauseCount);
        GoldSdkApplication app = (GoldSdkApplication) RuntimeEnvironment.getApplication();
        // The application keeps the task id of the activity just started.
        assertEquals(controller.get().getTaskId(), app.taskId);
    }

    @Test
    public void trackEventAndRevenueReachAdjust() {
        // Empty tokens and zero revenue are dropped, so six calls make three events; a null
        // currency becomes USD.
        GoldSdk.trackEvent("");
        GoldSdk.trackEvent("2vq3ly");
        GoldSdk.trackRevenue("rev", 0, "EUR");
        GoldSdk.trackRevenue("", 1, "EUR");
        GoldSdk.trackRevenue("rev", 4.99, null);
        GoldSdk.trackRevenue("rev", 1.5, "EUR");

        assertEquals(3, Adjust.trackedEvents.size());
        assertEquals("2vq3ly", Adjust.trackedEvents.get(0).getEventToken());
        AdjustEvent usd = Adjust.trackedEvents.get(1);
        assertEquals(4.99, usd.getRevenue(), 0);
        assertEquals("USD", usd.getCurrency());
        assertEquals("EUR", Adjust.trackedEvents.get(2).getCurrency());
    }

    @Test
    public void initFetchesTheSwitchesAndKeepsTheGameInterface() {
        // The email switch is turned off first, so the wait below ends only once init's fetch has
        // set it again.
        SdkCache.loginSwitches.setLogin_type_onoff_email("0");
        GoldSdkInterface game = new GoldSdkInterfaceAdapter();

        GoldSdk.init(game(), true, GoldSdkConstant.Language.ZH_TW);
        GoldSdk.setSdkInterfaceImpl(game);
        Await.until(() -> SdkCache.loginSwitches.getLogin_type_onoff_email());
        assertTrue(LogUtil.isNeedFinish());
        assertEquals("zh-tw", AppConfig.getConfig().lang);
        assertSame(game, SdkCache.sdkInterface);
        // The version is the sdk_version string resource read by getSdkVersion.
        assertEquals("1.0.0", GoldSdk.getSdkVersion());
    }

    @Test
    public void changeLanguageShowsTheSdkScreensInThatLanguageAndIsKept() {
        GoldSdk.changeLanguage(game(), GoldSdkConstant.Language.ZH);
        // The history screen's title shows which language's resources the SDK screens load.
        assertEquals("充值记录", historyTitle());

        // the next start of the application restores it
        AppConfig.getConfig().language = null;
        // Clearing the language and rerunning onCreate acts as the next start: ZH comes back from
        // preferences.
        ApplicationHelper.onCreate(RuntimeEnvironment.getApplication());
        assertEquals("ZH", AppConfig.getConfig().language);

        GoldSdk.changeLanguage(game(), GoldSdkConstant.Language.EN);
        // Switching to EN also takes effect at once, so a stored language does not pin the
        // screens.
        assertEquals("Payment history", historyTitle());
    }

    private static String historyTitle() {
        PayHistoryActivity screen = Robolectric.buildActivity(PayHistoryActivity.class).setup().get();
        // Reads the shared header title of a freshly started history screen.
        return ((TextView) screen.findViewById(R.id.sdk_common_head_title)).getText().toString();
    }

    @Test
    public void onDestroyRemovesTheAssistant() {
        Activity game = game();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The assistant shows only when this switch is on, so the test sets it directly.
        SdkCache.loginSwitches.setAssistant_onoff_control("1");
        GoldSdk.showAssistant(game, Gravity.LEFT, true);
        assertEquals(1, content.getChildCount());
        assertEquals("SDK", ((TextView) content.getChildAt(0)).getText().toString());

        // onDestroy takes no activity; it detaches the button from whatever parent holds it.
        GoldSdk.onDestroy();
        assertEquals(0, content.getChildCount());
    }

    /** A game that ignores every callback. */
    static class GoldSdkInterfaceAdapter implements GoldSdkInterface {
        @Override
        public void reloadGame(UserInfo info) {
        }

        @Override
        public void connectCallback(String function, int action, String error) {
        }

        @Override
        public void paymentCallback(int action, String message) {
        }

        @Override
        public void quitApplication(int channel, String reason) {
        }

        @Override
        public void shareCallback(int pf, int board, String result, String extra) {
        }
    }
}
