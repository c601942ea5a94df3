/*
 * Opens FBShareActivity and ShareByTwitterActivity with intent extras and checks the intent each
 * hands to the other app. It then feeds a result back and checks what reached
 * GoldSdkInterface.shareCallback. recordShares installs a dynamic proxy as SdkCache.sdkInterface;
 * the proxy records each shareCallback's arguments in shares and answers every other method with
 * null. Facebook shares need com.facebook.katana installed in Robolectric's package manager;
 * without it the activity reports a failure at once. assertFacebookCanRead is public and static,
 * so other test classes can use it too.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.StrictMode;

import com.calrenor.GoldSdkConstant;
import com.calrenor.GoldSdkInterface;
import com.calrenor.base.utils.SdkCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share screens: what goes to the other app and what the game's shareCallback receives. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Holds one entry per shareCallback call, the argument array as a list, in call order. JUnit
     * creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<List<Object>> shares = new ArrayList<>();

    @Before
    public void recordShares() {
        SdkCache.sdkInterface = (GoldSdkInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GoldSdkInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("shareCallback")) {
                        shares.add(Arrays.asList(args));
                    }
                    // Every method returns null. A GoldSdkInterface method with a primitive return
                    // type would make the proxy throw NullPointerException.
                    return null;
                });
    }

    private static void installFacebook() {
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        // Registers the package with Robolectric's ShadowPackageManager, so a lookup of the
        // Facebook app finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fb);
    }

    private static Activity open(Class<? extends Activity> cls, Intent extras) {
        // setClass points the caller's intent at cls, so the extras built on new Intent() become
        // the launch intent.
        return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /**
     * The image share that FBShareActivity sent: a content:// URI with read permission that passes
     * the device's check as the intent leaves the app and reads back as the image's bytes.
     */
    public static void assertFacebookCanRead(Activity share, Intent sent, byte[] bytes) throws Exception {
        assertEquals("com.facebook.katana|image/*", sent.getPackage() + "|" + sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The grant flag lets the receiving app read the URI that the intent carries.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // a file:// URI throws FileUriExposedException here
        Method death = StrictMode.class.getDeclaredMethod("enableDeathOnFileUriExposure");
        death.setAccessible(true);
        death.invoke(null);
        try {
            // Copies EXTRA_STREAM into ClipData as Instrumentation does before starting an
            // activity, so prepareToLeaveProcess checks the URI where a real launch would.
            sent.migrateExtraStreamToClipData(share);
            sent.prepareToLeaveProcess(share);
        } finally {
            Method off = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
            off.setAccessible(true);
            off.invoke(null);
        }
        // The read goes through the ContentResolver and the app's provider, which shows that the
        // URI resolves to the written file.
        try (InputStream in = share.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void facebookLinkGoesToFacebookApp() {
        installFacebook();
        Activity share = open(FBShareActivity.class, new Intent().putExtra("link", "https://game.example/"));
        ShadowActivity.IntentForResult sent = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(GoldSdkConstant.REQUEST_CODE_SHARE_FACEBOOK, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.facebook.katana|text/plain|https://game.example/",
                sent.intent.getPackage() + "|" + sent.intent.getType() + "|" + sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_OK, null);
        // The share that came back with RESULT_OK reaches shareCallback as (TYPE_FACEBOOK, -1, "",
        // ""); -1 is the value of Activity.RESULT_OK.
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_FACEBOOK, -1, "", "")), shares);
        assertTrue(share.isFinishing());
    }

    @Test
    public void facebookImageGoesAsAContentUriThatFacebookCanRead() throws Exception {
        installFacebook();
        Context app = RuntimeEnvironment.getApplication();
        File image = new File(app.getFilesDir(), "shot.png");
        // Any bytes will do; the check is that the same four bytes come back through the provider.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G'};
        Files.write(image.toPath(), bytes);
        Activity share = open(FBShareActivity.class, new Intent().putExtra("bitmaps", image.getPath()).putExtra("action", 1));
        ShadowActivity.IntentForResult sent = shadowOf(share).getNextStartedActivityForResult();
        assertFacebookCanRead(share, sent.intent, bytes);
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        // A cancelled share reports 2 with empty strings.
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_FACEBOOK, 2, "", "")), shares);

        // A path under the external files directory that was never written. The share fails, and
        // the second callback carries RESULT_FAIL.
        open(FBShareActivity.class, new Intent().putExtra("bitmaps", new File(app.getExternalFilesDir(null), "gone.png").getPath()).putExtra("action", 1));
        assertEquals(GoldSdkConstant.RESULT_FAIL, shares.get(1).get(1));
    }

    @Test
    public void withoutFacebookAppTheShareFails() {
        Activity share = open(FBShareActivity.class, new Intent().putExtra("link", "https://game.example/"));
        assertNull(shadowOf(share).getNextStartedActivityForResult());
        assertEquals(GoldSdkConstant.RESULT_FAIL, shares.get(0).get(1));
        // With no Facebook app, no intent is started. The failure message names Facebook, and the
        // activity finishes.
        assertTrue(((String) shares.get(0).get(2)).contains("Facebook"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void twitterOpensTheTweetComposer() {
        Activity share = open(ShareByTwitterActivity.class, new Intent().putExtra("share_text", "Play now!")
                .putExtra("share_img_url", "https://img.example/a.png").putExtra("share_link", "https://game.example/?a=1&b=2"));
        ShadowActivity.IntentForResult sent = shadowOf(share).getNextStartedActivityForResult();
        Uri tweet = sent.intent.getData();
        assertEquals(Intent.ACTION_VIEW, sent.intent.getAction());
        // The query is cleared so that only the base URL is compared.
        assertEquals("https://twitter.com/intent/tweet", tweet.buildUpon().clearQuery().build().toString());
        // text joins the share text and the image URL with one space.
        assertEquals("Play now! https://img.example/a.png", tweet.getQueryParameter("text"));
        // url decodes back to the link with its own ? and & intact, so the activity encodes the
        // link as a single parameter.
        assertEquals("https://game.example/?a=1&b=2", tweet.getQueryParameter("url"));
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_TWITTER, -1, "", "")), shares);
        assertTrue(share.isFinishing());
    }
}
