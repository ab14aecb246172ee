/*
 * Builds an AlertDialog from an optional title, a message and two button labels held in fields.
 * When the positive button is clicked, it opens url in a viewing activity. The fields are
 * protected so a subclass can fill them before the dialog is created.
 */
package com.android.vhs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {

    private static final String TAG = MessageDialogFragment.class.getSimpleName();

    protected String message;

    protected String negativeText;

    protected String positiveText;

    protected String title;

    protected String url;


    /**
     * One listener serves both buttons and tells them apart by the button code it receives.
     */
    private final DialogInterface.OnClickListener clickListener = new DialogClickListener(this);


    /**
     * Needs url to be set and an activity that handles ACTION_VIEW for it.
     */
    void openUrl() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Each part is added only when its field is non-null, so an unset label leaves that button
        // out of the dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, clickListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, clickListener);
        }

        return builder.create();
    }
}
