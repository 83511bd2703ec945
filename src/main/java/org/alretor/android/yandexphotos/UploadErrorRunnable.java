/*
 * Closes out an upload attempt on the upload activity: it tears down the progress dialog and, when
 * the result is a Vector of User objects, puts a message naming those users into the activity
 * intent's errorMessage extra before showing dialog 1. Any other result only clears the progress
 * dialog.
 */
package org.alretor.android.yandexphotos;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.User;

final class UploadErrorRunnable implements Runnable {

    private final Object result;
    final UploadPhotosActivity activity;

    UploadErrorRunnable(UploadPhotosActivity activity, Object result) {
        this.activity = activity;
        this.result = result;
    }

    /**
     * Always dismisses the progress dialog. Only a Vector result also shows
     * dialog 1.
     */
    public final void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    	// Runs after the dismiss, so the dialog is closed before the activity's reference is
    	// cleared.
    	UploadPhotosActivity.clearProgressDialog(activity);
        if (this.result instanceof Vector) {
            Vector users = (Vector) this.result;
            // Any count but one, zero included, uses the plural message; names follow a leading
            // space and are joined by ", ", so users A and B give " A, B", and zero users give
            // just " ".
            if (users.size() != 1) {
                String noUsers = " ";
                for (int i = 0; i < users.size(); i++) {
                    noUsers = noUsers + ((User) users.elementAt(i)).getName();
                    if (i < (users.size() - 1)) {
                        noUsers = noUsers + ", ";
                    }
                }
                activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_no_users) + noUsers);
            } else {
                activity.getIntent().putExtra("errorMessage", activity.getString(R.string.error_no_user) + " " + ((User) users.elementAt(0)).getName());
            }
            activity.showDialog(1);
        }
    }

}
