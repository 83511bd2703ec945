/*
 * One page of a PhotoCollection: the URL it is fetched from, its photos, and the flat index range
 * startIndex..endIndex it covers. items stays null until fetched, and loading marks a fetch in
 * progress.
 */
package org.alretor.android.yandexphotos.data;

import java.util.Vector;

final class PhotoPage {

    final PhotoCollection owner;

    boolean loading;

    String url;

    Vector items;

    int startIndex;

    int endIndex;

    PhotoPage(PhotoCollection owner, String url, Vector items, int startIndex, int endIndex) {
        this.owner = owner;
        this.loading = false;
        this.url = url;
        this.items = items;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public final boolean isUnloaded() {
        return items == null;
    }
}
