/*
 * Starts StandInServer once for each test class. Before each test it resets the server and clears
 * the statics that outlive a test: SdkCache's interface, user and packages, LogUtil's session,
 * both billing clients, UnityPlayer's sent messages and Adjust's tracked events.
 */
package testutil;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.SdkCache;
import com.onestore.iap.api.PurchaseClient;
import com.unity3d.player.UnityPlayer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.StandInServer;

/** Tests that reach the server stand-in: one server a class, and a fresh SDK and stores before each test. */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void clearState() {
        // JUnit runs this superclass @Before ahead of a subclass's, so a subclass setUp such as
        // PayHistoryTest's login starts from cleared state.
        StandInServer.reset();
        SdkCache.sdkInterface = null;
        SdkCache.userInfo = null;
        SdkCache.relatedUserInfo = null;
        SdkCache.packages = null;
        LogUtil.clearSession();
        BillingClient.resetStandIn();
        PurchaseClient.resetStandIn();
        UnityPlayer.sentMessages.clear();
        Adjust.trackedEvents.clear();
    }
}
