/*
 * Exercises the personal centre and the account screens it leads to, against StandInServer,
 * through members inherited from AccountTestBase (host, game, login, registerEmail, follow, type,
 * click). Each test logs in a guest or an email account and opens screens through GoldSdk or by
 * building them. It then drives their views and checks what the game heard in game.calls and
 * game.reloads, which activity started next, and what the server stored. Menu items are found by
 * the Integer tags on the children of sdk_pcenter_fuc. The bind-to-switch tests hand
 * PersonalInfoActivity's result back to the centre by hand, because Robolectric doesn't route
 * results between activities.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrenor.GoldSdk;
import com.calrenor.base.utils.SdkCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest extends AccountTestBase {

    private PersonCenterActivity openCenter() {
        GoldSdk.showPersonalInfo(host);
        // The centre is reached through GoldSdk.showPersonalInfo from host, the same way a game
        // opens it.
        return follow(PersonCenterActivity.class);
    }

    private static List<Integer> menu(PersonCenterActivity center) {
        ViewGroup items = (ViewGroup) center.findViewById(R.id.sdk_pcenter_fuc);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Untagged children are skipped. Any tag that is present must be an Integer, or the
            // cast throws ClassCastException.
            if (items.getChildAt(i).getTag() != null) {
                ids.add((Integer) items.getChildAt(i).getTag());
            }
        }
        return ids;
    }

    private static void clickItem(PersonCenterActivity center, int id) {
        // findViewWithTag compares with equals, so the int autoboxes to an Integer that matches
        // the tag.
        center.findViewById(R.id.sdk_pcenter_fuc).findViewWithTag(id).performClick();
    }

    /** The offer to switch account (the progress dialog is an AlertDialog too). */
    private static AlertDialog switchOffer() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null result means no dialog was shown or the latest one is a ProgressDialog. Callers
        // either assert null or click the positive button, which throws NullPointerException when
        // there is no offer.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private void emailLogin() {
        registerEmail("ann@mail.example", "pw1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.sdk_login_email, "ann@mail.example");
        type(login, R.id.sdk_login_pwd, "pw1");
        click(login, R.id.sdk_login_email_btn);
        // An email login ends with a reload of the game, so a non-empty reloads list marks the end
        // of the login.
        Await.until(() -> !game.reloads.isEmpty());
    }

    /** Binds the email of ann's account: the game hears the refusal. */
    private void bindAnnsEmail(PersonalInfoActivity info) {
        type(info, R.id.sdk_pinfo_email, "ann@mail.example");
        type(info, R.id.sdk_pinfo_pwd, "pw1");
        click(info, R.id.sdk_pinfo_bind);
        Await.until(() -> !game.calls.isEmpty());
        // A refused bind reports code 0 with the server's message. The later successful bind
        // reports -1 with an empty message.
        assertEquals("connect email 0 This account is bound to another user", game.calls.get(0));
    }

    @Test
    public void connectPageBindsAnEmailAndReportsToTheGame() {
        registerEmail("ann@mail.example", "pw1");
        login();
        GoldSdk.showConnectPage(host);
        PersonalInfoActivity info = follow(PersonalInfoActivity.class);
        // The UID label shows the uid that SdkCache holds after the guest login.
        assertEquals("UID:" + SdkCache.userInfo.uid, ((TextView) info.findViewById(R.id.sdk_pinfo_uid)).getText().toString());

        // the email of another account: a failure, and no offer to switch when the game opened it
        bindAnnsEmail(info);
        assertNull(switchOffer());

        // The password field still holds pw1 from the refused attempt, so only the email changes.
        type(info, R.id.sdk_pinfo_email, "bob@mail.example");
        click(info, R.id.sdk_pinfo_bind);
        Await.until(() -> game.calls.size() == 2);
        assertEquals("connect email -1 ", game.calls.get(1));
        // On success the screen sets RESULT_OK, and the guest's server record now carries the new
        // email.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("bob@mail.example", StandInServer.users.get(SdkCache.userInfo.uid).email);
    }

    @Test
    public void menuFollowsThePlatformAndTheSwitchingControl() {
        login();
        // A guest's menu holds items 1, 2 and 4, in that order.
        assertEquals(Arrays.asList(1, 2, 4), menu(openCenter()));

        StandInServer.switches.put("switching_onoff_control", "0");
        emailLogin();
        PersonCenterActivity center = openCenter();
        // After an email login with switching_onoff_control at 0, the menu becomes 3, 5, 4 and the
        // nickname label shows the email.
        assertEquals(Arrays.asList(3, 5, 4), menu(center));
        assertEquals("ann@mail.example", ((TextView) center.findViewById(R.id.sdk_pcenter_nick)).getText().toString());
    }

    @Test
    public void repeatedClicksWithinOneSecondOpenOnce() throws InterruptedException {
        emailLogin();
        PersonCenterActivity center = openCenter();
        clickItem(center, 4);
        // The second click lands within a second of the first and starts nothing, so the follow
        // below takes the only started activity.
        clickItem(center, 4);
        follow(PayHistoryActivity.class);
        // A different item clicked right away still opens, so the one-second guard doesn't block
        // other items.
        clickItem(center, 5);
        follow(UserModifyActivity.class);
        // Nothing else was queued, which shows that the repeated click on item 4 started no second
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After a full second of real time, the same item opens again.
        Thread.sleep(1000);
        clickItem(center, 5);
        follow(UserModifyActivity.class);
    }

    @Test
    public void bindMenuItemOnlyReportsTheRefusal() {
        registerEmail("ann@mail.example", "pw1");
        login();
        // The guest's uid is kept to show that the refused bind from menu item 1 left the session
        // on the same account.
        String guest = SdkCache.userInfo.uid;
        clickItem(openCenter(), 1);
        PersonalInfoActivity info = follow(PersonalInfoActivity.class);
        bindAnnsEmail(info);
        assertNull(switchOffer());
        assertEquals(guest, SdkCache.userInfo.uid);
    }

    /** A guest binds the email of another account from the personal centre and switches to it. */
    private PersonCenterActivity bindToSwitch() {
        registerEmail("ann@mail.example", "pw1");
        login();
        PersonCenterActivity center = openCenter();
        click(center, R.id.sdk_pcenter_personalinfos);
        // The centre starts PersonalInfoActivity for a result with request code 65533.
        ShadowActivity.IntentForResult next = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(65533, next.requestCode);
        // The test builds that screen itself from the captured intent. It marks the centre as the
        // caller, so getCallingActivity returns the centre as it would after a real
        // startActivityForResult.
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next.intent).setup().get();
        shadowOf(info).setCallingActivity(center.getComponentName());
        bindAnnsEmail(info);
        // Accepting the switch offer finishes the info screen with a result whose from extra is
        // bind-to-switch.
        switchOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(info::isFinishing);
        assertEquals("bind-to-switch", shadowOf(info).getResultIntent().getStringExtra("from"));
        // The centre gets the info screen's code and intent as its onActivityResult and reacts by
        // finishing.
        shadowOf(center).receiveResult(next.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(center.isFinishing());
        return center;
    }

    @Test
    public void bindToSwitchReloadsTheGameWithTheOtherAccount() {
        PersonCenterActivity center = bindToSwitch();
        // There are two reloads: the first from the guest login, the second for ann's account,
        // which is uid 10001 on platform email.
        assertEquals(2, game.reloads.size());
        assertEquals("10001", game.reloads.get(1).uid);
        assertEquals("email", game.reloads.get(1).platform);
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
    }

    @Test
    public void bindToSwitchWithSwitchingOffOnlyCloses() {
        StandInServer.switches.put("switching_onoff_control", "0");
        PersonCenterActivity center = bindToSwitch();
        // With switching off, the centre still finishes, but the game gets no second reload and
        // the centre's result is RESULT_CANCELED.
        assertEquals(1, game.reloads.size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(center).getResultCode());
    }

    @Test
    public void safeEmailIsShownBoundAndUnbound() {
        emailLogin();
        PersonalSafeActivity safe = Robolectric.buildActivity(PersonalSafeActivity.class).setup().get();
        TextView current = (TextView) safe.findViewById(R.id.sdk_safe_current);
        // The label starts at sdk_safe_none once the server answers that no safe email is set.
        Await.until(() -> safe.getString(R.string.sdk_safe_none).equals(current.getText().toString()));

        type(safe, R.id.sdk_safe_email, "safe@mail.example");
        click(safe, R.id.sdk_safe_bind);
        // Only the end of the label is matched against the address.
        Await.until(() -> current.getText().toString().endsWith("safe@mail.example"));
        assertEquals(safe.getString(R.string.sdk_safe_bind_success), ShadowToast.getTextOfLatestToast());

        click(safe, R.id.sdk_safe_unbind);
        Await.until(() -> safe.getString(R.string.sdk_safe_none).equals(current.getText().toString()));
        assertEquals(safe.getString(R.string.sdk_safe_unbind_success), ShadowToast.getTextOfLatestToast());
        // Unbinding also clears safeEmail on the server record of uid 10001, which is ann's
        // account.
        assertNull(StandInServer.users.get("10001").safeEmail);
    }

    @Test
    public void passwordChangeShowsTheServerRefusalThenSucceeds() {
        emailLogin();
        UserModifyActivity modify = Robolectric.buildActivity(UserModifyActivity.class).setup().get();
        type(modify, R.id.sdk_modify_old, "bad");
        type(modify, R.id.sdk_modify_new, "pw2");
        click(modify, R.id.sdk_modify_submit);
        // A wrong old password: the server's message is shown as a toast and the screen stays
        // open.
        Await.until(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));

        // The new-password field keeps pw2. With the old password corrected, the screen finishes
        // with the success toast, and the server stores pw2.
        type(modify, R.id.sdk_modify_old, "pw1");
        click(modify, R.id.sdk_modify_submit);
        Await.until(modify::isFinishing);
        assertEquals(modify.getString(R.string.sdk_modify_success), ShadowToast.getTextOfLatestToast());
        assertEquals("pw2", StandInServer.users.get("10001").password);
    }

    @Test
    public void assistantOpensThePersonalCentreAndHides() {
        login();
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
        int before = content.getChildCount();
        GoldSdk.showAssistant(host, Gravity.LEFT, true);
        // The assistant is added as one more child of host's content view, at index before.
        assertEquals(before + 1, content.getChildCount());
        content.getChildAt(before).performClick();
        follow(PersonCenterActivity.class);
        // showAssistant with false removes that view again, which brings the count back to its
        // earlier value.
        GoldSdk.showAssistant(host, Gravity.LEFT, false);
        assertEquals(before, content.getChildCount());
    }
}
