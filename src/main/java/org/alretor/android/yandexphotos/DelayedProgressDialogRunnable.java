/*
 * Runnable that blocks its thread for one second, ignoring any interruption, then asks the upload
 * activity to show dialog 2.
 */
package org.alretor.android.yandexphotos;

final class DelayedProgressDialogRunnable implements Runnable {

    final UploadPhotosActivity activity;

    DelayedProgressDialogRunnable(UploadPhotosActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
            Thread.sleep(1000l);
        } catch (Exception ex) {
        }
        activity.showDialog(2);
    }

}
