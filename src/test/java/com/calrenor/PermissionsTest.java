/*
 * Checks the three ways GoldSdk.checkPermissions ends. Each test calls it from a bare host
 * activity, takes the PermissionsActivity it started for result, and drives that screen's
 * permission outcome. If every permission is already granted, the screen finishes with RESULT_OK.
 * A refusal the system may still ask about again finishes with RESULT_CANCELED. A refusal with no
 * rationale shows a dialog that offers the app settings and finishes with RESULT_FIRST_USER.
 */
package com.calrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calrenor.activity.PermissionsActivity;
import com.calrenor.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * Rebuilt before every test, so the queue of started activities that started() reads from is
     * empty at the start of each test.
     */
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the screen that GoldSdk.checkPermissions started for requestCode. */
    private PermissionsActivity started(int requestCode) {
        // This consumes the queued intent. A second call without a new checkPermissions would get
        // null and fail at the requestCode check.
        ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(PermissionsActivity.class, next.intent).setup().get();
    }

    private static void deny(PermissionsActivity screen, String permission) {
        // Request code 0 matches the code that refusalGivesResultCanceled asserts the screen used
        // for its own request. Delivering the result directly stands in for the user's answer in
        // the system dialog.
        screen.onRequestPermissionsResult(0, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void allGrantedGivesResultOk() {
        // Both permissions are granted before the call, so the screen finishes during setup and
        // never asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, MIC);
        GoldSdk.checkPermissions(game, 7, new String[]{CAMERA, MIC}, new String[]{"photos", "voice"});
        PermissionsActivity screen = started(7);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void refusalGivesResultCanceled() {
        GoldSdk.checkPermissions(game, 8, new String[]{CAMERA, MIC}, new String[]{"photos", "voice"});
        PermissionsActivity screen = started(8);
        assertEquals(0, shadowOf(screen).getLastRequestedPermission().requestCode);
        // With a rationale set, the MIC denial counts as an ordinary refusal rather than a
        // permanent one, so the screen cancels. CAMERA never appears in the result arrays.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        deny(screen, MIC);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void refusedForGoodOffersTheSettings() {
        // With an empty explanation, no screen is started at all.
        GoldSdk.checkPermissions(game, 9, CAMERA, "");
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        GoldSdk.checkPermissions(game, 9, CAMERA, "The camera takes your avatar");
        PermissionsActivity screen = started(9);
        // No rationale is set for CAMERA here, so the denial counts as permanent and leads to the
        // settings dialog that carries the explanation text.
        deny(screen, CAMERA);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Permission required", ((TextView) dialog.findViewById(R.id.sdk_common_dialog_title)).getText().toString());
        assertEquals("The camera takes your avatar", ((TextView) dialog.findViewById(R.id.sdk_common_dialog_notitle_content)).getText().toString());
        TextView settings = dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
        assertEquals("Settings", settings.getText().toString());

        // The click must both open the app-details settings and finish the screen with a result
        // code that differs from OK and CANCELED.
        settings.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
