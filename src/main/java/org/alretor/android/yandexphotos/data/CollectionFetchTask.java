/*
 * Runs one page request for a PhotoCollection on a background thread and reports the outcome
 * through the owner's dispatch. A 401 or 403 status is reported as "finishedError"; otherwise
 * "finishedCollectionSuccess" follows, passing the owner.
 */
package org.alretor.android.yandexphotos.data;

import org.alretor.android.yandexphotos.api.PhotoPageRequest;

final class CollectionFetchTask implements Runnable {

    final PhotoCollection owner;

    private final String url;

    CollectionFetchTask(PhotoCollection owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        PhotoPageRequest request = new PhotoPageRequest(url, owner.user);

        try {
            request.fetchPhotos(owner, owner.album.isProtected());

        } catch (HttpStatusException e) {
            // Any other status code falls through to the success dispatch below.
            if (e.getStatusCode() == 401 || e.getStatusCode() == 403) {
                owner.dispatch("finishedError", "errorUnauthorizedUser", e);
                return;
            }
        }

        owner.dispatch("finishedCollectionSuccess", "", owner);
    }
}
