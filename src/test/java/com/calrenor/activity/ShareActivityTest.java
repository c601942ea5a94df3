package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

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
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share screens: what goes to the other app and what the game's shareCallback receives. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final List<List<Object>> shares = new ArrayList<>();

    @Before
    public void recordShares() {
        SdkCache.sdkInterface = (GoldSdkInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GoldSdkInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("shareCallback")) {
                        shares.add(Arrays.asList(args));
                    }
                    return null;
                });
    }

    private static void installFacebook() {
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fb);
    }

    private static Activity open(Class<? extends Activity> cls, Intent extras) {
        return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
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
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_FACEBOOK, -1, "", "")), shares);
        assertTrue(share.isFinishing());
    }

    @Test
    public void facebookImageSendsTheFile() throws Exception {
        installFacebook();
        File image = File.createTempFile("shot", ".png");
        Activity share = open(FBShareActivity.class, new Intent().putExtra("bitmaps", image.getPath()).putExtra("action", 1));
        ShadowActivity.IntentForResult sent = shadowOf(share).getNextStartedActivityForResult();
        assertEquals("image/*", sent.intent.getType());
        assertEquals(Uri.fromFile(image), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_FACEBOOK, 2, "", "")), shares);
    }

    @Test
    public void withoutFacebookAppTheShareFails() {
        Activity share = open(FBShareActivity.class, new Intent().putExtra("link", "https://game.example/"));
        assertNull(shadowOf(share).getNextStartedActivityForResult());
        assertEquals(GoldSdkConstant.RESULT_FAIL, shares.get(0).get(1));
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
        assertEquals("https://twitter.com/intent/tweet", tweet.buildUpon().clearQuery().build().toString());
        assertEquals("Play now! https://img.example/a.png", tweet.getQueryParameter("text"));
        assertEquals("https://game.example/?a=1&b=2", tweet.getQueryParameter("url"));
        shadowOf(share).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Arrays.<Object>asList(GoldSdkConstant.TYPE_TWITTER, -1, "", "")), shares);
        assertTrue(share.isFinishing());
    }
}
