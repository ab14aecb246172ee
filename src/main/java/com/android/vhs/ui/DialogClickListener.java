/*
 * Routes button clicks from a MessageDialogFragment's dialog back to that fragment.
 */
package com.android.vhs.ui;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

    final MessageDialogFragment owner;

    DialogClickListener(MessageDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button opens the owner's URL. The negative button and any other button
        // do nothing here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                owner.openUrl();
                break;
        }
    }
}
