/*
 * Shows an indeterminate ProgressDialog with an empty title and the text "Loading..." when the
 * message is null or empty. Cancelling it can also finish the owning activity. hideLoadingDialog
 * accepts null and only dismisses a dialog that is showing.
 */
package com.quatatra.dafyomi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class DialogHelper {
    public static ProgressDialog showLoadingDialog(final Activity context, boolean cancelable, final boolean cancelFinishes, String message) {
        return ProgressDialog.show(context, "",
                (message == null || message.equals("")) ? "Loading..." : message, true, cancelable,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The flag is captured at creation time, so later changes to the caller's
                        // state do not affect it.
                        if (cancelFinishes) {
                            context.finish();
                        }
                    }
                });
    }

    public static void hideLoadingDialog(ProgressDialog pleaseWaitDialog) {
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
    }
}
