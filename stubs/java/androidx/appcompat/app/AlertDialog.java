package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for AndroidX AppCompat's AlertDialog: the callers build an empty one with
 * Builder(context).create() and give it their own content view, so a plain framework Dialog is
 * all it needs to be.
 */
public class AlertDialog extends Dialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Themed with the framework's dialogTheme, not AppCompat's alertDialogTheme as in
         * AndroidX.
         */
        public AlertDialog create() {
            return new AlertDialog(context);
        }
    }
}
