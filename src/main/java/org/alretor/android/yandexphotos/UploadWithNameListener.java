/*
 * Holds a dialog's checkbox and name field so that, on a button click, their state is read at
 * click time rather than at construction, and the name goes to
 * AlbumsActivity.requestAuthorization. A blank name made only of spaces is passed on as an empty
 * string.
 */
package org.alretor.android.yandexphotos;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

final class UploadWithNameListener implements DialogInterface.OnClickListener {
    
    private final EditText nameEditText;
    private final CheckBox nameCheckBox;
    final UploadPhotosActivity activity;

    UploadWithNameListener(UploadPhotosActivity activity, CheckBox nameCheckBox, EditText nameEditText) {
        this.activity = activity;
        this.nameCheckBox = nameCheckBox;
        this.nameEditText = nameEditText;
    }

    /**
     * An unchecked box does nothing. Otherwise the trimmed name goes to the sign-in page.
     */
    public final void onClick(DialogInterface dialog, int btn) {
        if (this.nameCheckBox.isChecked()) {
            AlbumsActivity.requestAuthorization(activity, this.nameEditText.getText().toString().trim());
        }
    }

}
