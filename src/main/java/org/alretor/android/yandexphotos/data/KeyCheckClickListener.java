/*
 * Click handler that ignores which button was pressed and passes the stored activity to the key
 * checker's openMarket.
 */
package org.alretor.android.yandexphotos.data;

import android.app.Activity;
import android.content.DialogInterface;

final class KeyCheckClickListener implements DialogInterface.OnClickListener {
    
    private final Activity activity;

    KeyCheckClickListener(Activity x) {
        this.activity = x;
    }

    public final void onClick(DialogInterface dialog, int which) {
        YandexPhotosKeyChecker.openMarket(activity);
    }
}
