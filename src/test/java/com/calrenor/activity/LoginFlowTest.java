/*
 * Walks the login screens the way a game reaches them. It checks the operation each reloadGame
 * reports (1 for a first login, 2 for a switch), the fallback to LoginActivity when autoLogin
 * fails, how the email option follows the server's switch, local checks on empty fields, quitting
 * when the user leaves without logging in, and logging in again from the login history.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrenor.GoldSdk;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.calrenor.base.utils.StringConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends AccountTestBase {

    @Test
    public void loginReportsOperationOneThenSwitchPageReportsTwo() {
        login();
        assertEquals(1, game.reloads.get(0).operation);
        assertEquals(SdkCache.userInfo.uid, game.reloads.get(0).uid);

        GoldSdk.showSwitchPage(host);
        LoginActivity switcher = follow(LoginActivity.class);
        assertEquals("Switch account", switcher.getTitle().toString());
        // Choosing guest on the switch page creates a second user and reports it with operation 2.
        click(switcher, R.id.sdk_login_guest);
        Await.until(() -> game.reloads.size() == 2);
        assertEquals(2, game.reloads.get(1).operation);
        assertEquals("anonymous", game.reloads.get(1).platform);
        assertEquals(Activity.RESULT_OK, shadowOf(switcher).getResultCode());
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void failedAutoLoginOpensLoginScreenWhereEmailLogsIn() {
        registerEmail("ann@mail.example", "pw1");
        // a stored record whose token the server refuses
        LogUtil.put("recentlyuserinfos", "2" + StringConstants.SEPARATOR + "10001" + StringConstants.SEPARATOR + "stale");
        GoldSdk.login(host);
        UserAutoLogin auto = follow(UserAutoLogin.class);
        Await.until(auto::isFinishing);
        LoginActivity login = follow(LoginActivity.class);

        type(login, R.id.sdk_login_email, "ann@mail.example");
        type(login, R.id.sdk_login_pwd, "wrong");
        click(login, R.id.sdk_login_email_btn);
        // The server's refusal message is shown as a toast, and the game gets no reloadGame.
        Await.until(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(game.reloads.isEmpty());

        type(login, R.id.sdk_login_pwd, "pw1");
        click(login, R.id.sdk_login_email_btn);
        Await.until(() -> !game.reloads.isEmpty());
        assertEquals(1, game.reloads.get(0).operation);
        assertEquals("email", game.reloads.get(0).platform);
        assertEquals("10001", game.reloads.get(0).uid);
    }

    @Test
    public void emailOptionFollowsTheServerSwitch() {
        View shown = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.sdk_login_email_layout);
        assertEquals(View.VISIBLE, shown.getVisibility());
        StandInServer.switches.put("email", "0");
        // Re-running init fetches the switches again. A LoginActivity built afterwards hides the
        // email layout.
        GoldSdk.init(RuntimeEnvironment.getApplication(), false, GoldSdkConstant.Language.EN);
        Await.until(() -> !SdkCache.loginSwitches.getLogin_type_onoff_email());
        View hidden = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.sdk_login_email_layout);
        assertEquals(View.GONE, hidden.getVisibility());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        // The email extra pre-fills the field. The password stays empty, so the check fails before
        // any request.
        Intent intent = new Intent(host, LoginActivity.class).putExtra("email", "ann@mail.example");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("ann@mail.example", ((EditText) login.findViewById(R.id.sdk_login_email)).getText().toString());
        click(login, R.id.sdk_login_email_btn);
        assertEquals(login.getString(R.string.sdk_account_empty), ShadowToast.getTextOfLatestToast());
        // Letting the looper idle gives any stray request time to finish. The asserts then show
        // that none logged a user in.
        Await.idle();
        assertNull(SdkCache.userInfo);
        assertTrue(StandInServer.loginHistory.isEmpty());
    }

    @Test
    public void leavingWithoutLoginQuitsOnlyWhenInitAskedForIt() {
        // clear() ran init with false, so leaving only finishes the screen and the game gets no
        // calls.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(first, R.id.sdk_common_head_left);
        assertTrue(first.isFinishing());
        assertTrue(game.calls.isEmpty());

        // After init with true, leaving reports quitApplication with channel 0 and the quit
        // string.
        GoldSdk.init(RuntimeEnvironment.getApplication(), true, GoldSdkConstant.Language.EN);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.sdk_common_head_left);
        assertEquals("quit 0 " + login.getString(R.string.sdk_login_quit), game.calls.get(0));
    }

    @Test
    public void historyEntryLogsInToThatAccount() {
        // The history switch must be on for the switch page to open LoginHistoryActivity.
        StandInServer.switches.put("history_user_onoff_control", "1");
        registerEmail("ann@mail.example", "pw1");
        login();

        GoldSdk.showSwitchPage(host);
        LoginHistoryActivity history = follow(LoginHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.sdk_login_history_list);
        Await.until(() -> list.getAdapter() != null);
        // Two entries: the registered email account and the guest from login(). Entry 1 is the
        // email account.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);

        ShadowActivity.IntentForResult next = shadowOf(history).getNextStartedActivityForResult();
        // The history entry opens LoginActivity with uitype "4" and the account's email filled in.
        assertEquals("4", next.intent.getStringExtra("uitype"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next.intent).setup().get();
        assertEquals("ann@mail.example", ((EditText) login.findViewById(R.id.sdk_login_email)).getText().toString());
        type(login, R.id.sdk_login_pwd, "pw1");
        click(login, R.id.sdk_login_email_btn);
        Await.until(() -> game.reloads.size() == 2);
        assertEquals(2, game.reloads.get(1).operation);
        assertEquals("email", game.reloads.get(1).platform);

        // Passes LoginActivity's result back into the history screen by hand. Its RESULT_OK makes
        // history finish with RESULT_OK as well.
        shadowOf(history).receiveResult(next.intent, shadowOf(login).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertTrue(history.isFinishing());
    }
}
