/*
 * Runs the bridge end to end under Robolectric the way a Unity host would. It builds MainActivity,
 * initialises the SDK with the name of the receiving game object and starts a login. It then
 * drives the screens the SDK launches until a message reaches Unity, and prints every message
 * recorded. StandInServer runs for the whole test and is stopped in the finally block even when
 * the wait throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.branefen.AndroidImp.MainActivity;
import com.branefen.Facade.Gold;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testutil.Await;

/**
 * The start: what a Unity host does with the bridge. It starts the game's MainActivity, calls
 * Gold.InitSDK and Gold.Login as the game's C# code would, waits for the SDK's login to reach
 * Unity, and prints every message Unity received. The servers are the in-process stand-in.
 *
 * Run: mvn -q test -Dtest=GoldStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GoldStartExample {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        try {
            // setup() takes the activity through create, start and resume, so it is live before
            // InitSDK receives it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            Gold.InitSDK(activity, "GameManager");
            Gold.Login();

            // Robolectric records the screens the SDK starts instead of opening them: open each
            // one, as Android would, until the login has reached Unity.
            Await.until(() -> {
                // Each pass opens at most one recorded start and skips an intent that is null or
                // has no explicit component. The condition turns true once
                // UnityPlayer.sentMessages holds anything.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Robolectric.buildActivity(screenClass(next), next).setup();
                }
                return !UnityPlayer.sentMessages.isEmpty();
            });
            Await.idle();

            System.out.println("Messages Unity received:");
            for (String[] m : UnityPlayer.sentMessages) {
                System.out.println("  " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
            }
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * Loads the class named by the intent's explicit component so Robolectric can build that
     * screen. A missing class becomes IllegalStateException, and one that is not an Activity fails
     * in asSubclass.
     */
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
