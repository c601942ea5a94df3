package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity (an AAR that a plain Maven build can't
 * merge): a plain framework Activity, without the compat action bar or theming.
 */
public class AppCompatActivity extends Activity {
}
