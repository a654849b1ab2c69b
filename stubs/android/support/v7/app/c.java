/*
 * Stand-in for android.support.v7.app.c, the support library's AlertDialog, and its builder c.a,
 * under the obfuscated names this app calls them by, which no registry serves: only the calls
 * this app makes, handed on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog, made by its builder {@link a}.
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /**
     * Builds a {@link c}. The names stand for: a() setCancelable(true), a(View) setView,
     * b(String) setMessage, a(OnClickListener) the positive (OK) button, b(OnClickListener) the
     * negative (Cancel) button, a(OnCancelListener) setOnCancelListener, b() create.
     */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /**
         * The dialog can be cancelled. The call takes no argument; each chain that makes it sets
         * a cancel listener next.
         */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
