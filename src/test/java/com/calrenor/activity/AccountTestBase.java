/*
 * Shared setup for the account-screen tests. Before each test, clear() resets the cached login
 * switches, registers a recording Game as the GoldSdk interface, re-runs GoldSdk.init and waits
 * for the server's switches to arrive, then builds a host activity. Helpers follow the
 * started-activity queue to the next screen, perform a full guest login, create an email account
 * on the server without leaving it logged in, and type or click on views by id.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdk;
import com.calrenor.GoldSdkConstant;
import com.calrenor.GoldSdkInterface;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.vo.UserInfo;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.ServerTest;
import testutil.Await;

/** The server stand-in, a game that records its GoldSdkInterface calls, and a host activity. */
public abstract class AccountTestBase extends ServerTest {

    /** What the game received. */
    static class Game implements GoldSdkInterface {
        /**
         * Every user handed to reloadGame, in order. Tests read the operation and platform of each
         * entry.
         */
        final List<UserInfo> reloads = new ArrayList<>();
        /**
         * connectCallback and quitApplication are recorded as space-joined strings, such as "quit
         * 0 <reason>".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void reloadGame(UserInfo info) {
            reloads.add(info);
        }

        @Override
        public void connectCallback(String function, int action, String error) {
            calls.add("connect " + function + " " + action + " " + error);
        }

        @Override
        public void paymentCallback(int action, String msg) {
        }

        @Override
        public void quitApplication(int channel, String reason) {
            calls.add("quit " + channel + " " + reason);
        }

        @Override
        public void shareCallback(int pf, int board, String msg, String extra) {
        }
    }

    Game game;
    Activity host;

    @Before
    public void clear() {
        // These are nulled so the wait below can only end once init's fetch has filled the
        // switches again.
        SdkCache.loginSwitches.setLogin_type_onoff_email(null);
        SdkCache.loginSwitches.setSwitching_onoff_control(null);
        SdkCache.loginSwitches.history_user_onoff_control = null;
        game = new Game();
        GoldSdk.setSdkInterfaceImpl(game);
        // Passing false here means leaving the login screen must not quit the game.
        // leavingWithoutLoginQuitsOnlyWhenInitAskedForIt depends on that.
        GoldSdk.init(RuntimeEnvironment.getApplication(), false, GoldSdkConstant.Language.EN);
        Await.until(() -> SdkCache.loginSwitches.getLogin_type_onoff_email());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next activity started (by anyone), checked for its class, then created. */
    static <T extends Activity> T follow(Class<T> cls) {
        // Reads the application's queue, so it catches activities started by any activity, not
        // just the host.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** GoldSdk.login as the game calls it: a new guest, reported to the game. */
    UserAutoLogin login() {
        GoldSdk.login(host);
        UserAutoLogin auto = follow(UserAutoLogin.class);
        // UserAutoLogin finishes once the login request has been answered, so after this the game
        // has had its reloadGame call.
        Await.until(auto::isFinishing);
        return auto;
    }

    /** An email account on the server; the SDK is left without a user. */
    static void registerEmail(String email, String pwd) {
        // A one-element array, so the anonymous callback can set it. Only onResult sets it, so the
        // wait ends only on success.
        final boolean[] done = {false};
        UserApi.getInstance().registerEmail(email, pwd, new ResultCallback() {
            @Override
            public void onResult(Object result, String code, String msg) {
                done[0] = true;
            }

            @Override
            public void onFailure(String code, String msg) {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        Await.until(() -> done[0]);
        // Clears the logged-in user and the stored recent record, so a later login starts as a new
        // guest instead of resuming this account.
        SdkCache.userInfo = null;
        LogUtil.put("recentlyuserinfos", "");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
