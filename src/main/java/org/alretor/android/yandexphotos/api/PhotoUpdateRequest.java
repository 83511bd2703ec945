/*
 * Writes a photo's edited Atom entry back with a PUT to the photo's "edit" link, then parses the
 * entry the server returns into a new PhotoData. executeUpdate adds an OAuth header when the
 * account has a password, and it never throws.
 */
package org.alretor.android.yandexphotos.api;

import java.util.Hashtable;

import org.alretor.android.yandexphotos.xml.AtomEntryXml;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.User;

public final class PhotoUpdateRequest extends HttpPutRequest {

    protected User account;
    private PhotoData photo;

    public PhotoUpdateRequest(final User account, final PhotoData photo) {
        // The XML body is built here, so changes made to photo after construction are not sent.
        super(photo.getLink("edit"), AtomEntryXml.toXml(photo));
        this.account = account;
        this.photo = photo;
    }

    public final PhotoData executeUpdate() {
        final Hashtable ht = new Hashtable();
        if (account.getPassword() != null && !account.getPassword().equals("")) {
            ht.put("Authorization", "OAuth " + account.getPassword());
        }
        ht.put("Content-Type", "application/atom+xml; charset=utf-8; type=entry");
        String data = "";
        try {
            data = executeWithRetry(ht);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // On failure data is empty, and what comes back is whatever AtomEntryXml.parse makes of
        // "".
        return AtomEntryXml.parse(data);
    }
}
