/*
 * Shows an alert dialog whose message, title and buttons are string resource ids stored in the
 * fragment's argument bundle, and reports the pressed button through FragmentResult. Arguments
 * come either from the static newInstance or from the nested builder's chained setters followed by
 * get(). onCreateDialog reads them back through the builder's static getters, so both sides must
 * use the same keys. A click dismisses the dialog and passes on the button constant, together with
 * an Intent that exists only for the positive button.
 */
package com.duanqu.qupai.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.android.app.FragmentResult;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_POSITIVE = "POSITIVE";
    private static final String KEY_POSITIVE_INTENT = "POSITIVE_INTENT";
    private static final String KEY_NEGATIVE = "NEGATIVE";
    private static final String KEY_NEUTRAL = "NEUTRAL";

    /**
     * Sets only the message and two buttons, so the title, neutral button and positive Intent stay
     * unset; their getters then return 0 or null and those parts are left out of the dialog.
     */
    public static AlertDialogFragment newInstance(final int message, final int positive, final int negative) {
        final Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE, message);
        data.putInt(KEY_POSITIVE, positive);
        data.putInt(KEY_NEGATIVE, negative);

        AlertDialogFragment f = new AlertDialogFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses before reporting, so the result handler runs after the dialog is closed; which
        // is one of the DialogInterface.BUTTON_* constants.
        dismiss();
        final Bundle data = getArguments();
        FragmentResult.onResult(this, which, AlertDialogBuilder.getIntent(data, which));
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final Bundle data = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(AlertDialogBuilder.getMessage(data));

        // An id of 0, which the getters return for a missing key, leaves out the title or button,
        // so a builder may set any subset of them; the message is set unconditionally.
        int title = AlertDialogBuilder.getTitle(data);
        if (title > 0)
            builder.setTitle(title);

        int positive = AlertDialogBuilder.getPositive(data);
        if (positive > 0)
            builder.setPositiveButton(positive, this);

        int negative = AlertDialogBuilder.getNegative(data);
        if (negative > 0)
            builder.setNegativeButton(negative, this);

        int neutral = AlertDialogBuilder.getNeutral(data);
        if (neutral > 0)
            builder.setNeutralButton(neutral, this);

        return builder.create();
    }

    public static class AlertDialogBuilder extends FragmentBuilder {
        @Override
        protected Fragment newInstance() {
            return new AlertDialogFragment();
        }

        public AlertDialogBuilder setMessage(final int m) {
            _Data.putInt(KEY_MESSAGE, m);
            return this;
        }

        public AlertDialogBuilder setPositive(int p) {
            _Data.putInt(KEY_POSITIVE, p);
            return this;
        }

        public AlertDialogBuilder setPositiveIntent(final Intent intent) {
            _Data.putParcelable(KEY_POSITIVE_INTENT, intent);
            return this;
        }

        public AlertDialogBuilder setNegative(int n) {
            _Data.putInt(KEY_NEGATIVE, n);
            return this;
        }

        public AlertDialogBuilder setNeutral(int n) {
            _Data.putInt(KEY_NEUTRAL, n);
            return this;
        }

        public AlertDialogBuilder setTitle(int title) {
            _Data.putInt(KEY_TITLE, title);
            return this;
        }

        public static int getMessage(Bundle data) {
            return data.getInt(KEY_MESSAGE, 0);
        }

        public static int getTitle(Bundle data) {
            return data.getInt(KEY_TITLE, 0);
        }

        public static int getPositive(Bundle data) {
            return data.getInt(KEY_POSITIVE, 0);
        }

        /**
         * Returns the stored Intent only for the positive button; negative and neutral clicks, and
         * a positive click without setPositiveIntent, return null.
         */
        public static Intent getIntent(Bundle data,final int which){
            return which == Dialog.BUTTON_POSITIVE
                    ? (Intent)data.getParcelable(KEY_POSITIVE_INTENT)
                    : null;
        }


        public static int getNegative(Bundle data) {
            return data.getInt(KEY_NEGATIVE, 0);
        }

        public static int getNeutral(Bundle data) {
            return data.getInt(KEY_NEUTRAL, 0);
        }
    }
}
