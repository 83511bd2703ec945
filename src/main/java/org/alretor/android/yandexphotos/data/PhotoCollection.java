/*
 * Lazily fetched, paged view of an album's photos. Construction registers one listener and starts
 * a CollectionFetchTask on a new thread for the album URL. updatePage stores a fetched page,
 * either appending a PhotoPage for the next 100 indices or filling an existing page with the same
 * URL. getItem maps a flat index to its page and returns the photo, or the shared placeholder
 * while data is missing, starting another fetch when allowed. dispatch runs listeners on whatever
 * thread calls it, including the fetch threads.
 */
package org.alretor.android.yandexphotos.data;

import java.util.Vector;

public final class PhotoCollection {

    User user;

    Album album;

    private Vector pages = new Vector();

    private int imageCount = 0;

    private int pageSize = 100;

    private int prefetchSize = pageSize / 2;

    /**
     * Shared placeholder returned for any index whose photo is not available.
     */
    PhotoData emptyPhoto = new PhotoData(true);

    private Vector listeners = new Vector();

    public PhotoCollection(User u, Album s, CollectionListener listener) {
        user = u;
        album = s;
        pageSize = 100;
        prefetchSize = 50;

        synchronized (listeners) {
            listeners.add(listener);
        }

        startFetch(s.getUrl());
    }

    private void startFetch(String url) {
        CollectionFetchTask task = new CollectionFetchTask(this, url);
        Thread t = new Thread(task);
        t.start();
    }

    public final int getImageCount() {
        return imageCount;
    }

    public final void setImageCount(int c) {
        imageCount = c;
    }

    /**
     * Calls each listener in order while holding the listener lock, so a listener that blocks also
     * delays the others and the thread that dispatched.
     */
    public final void dispatch(String event, Object o1, Object o2) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ((CollectionListener)listeners.elementAt(i)).onEvent(event, o1, o2);
            }
        }
    }

    /**
     * Pages are matched by URL. A new URL gets the index range after the last page, so the first
     * covers 0..99 and the next 100..199. A known URL has its items replaced and its loading flag
     * cleared.
     */
    public final void updatePage(String url, Vector photos) {
        PhotoPage page = null;
        for (int i = 0; i < pages.size(); i++) {
            page = (PhotoPage)pages.elementAt(i);
            if (page != null) {
                if (page.url != null) {
                    if (page.url.equals(url)) {
                        break;
                    }
                }
            }

            page = null;
        }

        if (page == null) {
            int startIndex = 0;
            int endIndex = pageSize - 1;

            if (pages.size() > 0) {
                startIndex = ((PhotoPage)pages.elementAt(pages.size() - 1)).endIndex + 1;
                endIndex = startIndex + (pageSize - 1);
            }

            pages.addElement(new PhotoPage(this, url, photos, startIndex, endIndex));
        }
        else {
            page.items = photos;
            page.loading = false;
        }
    }

    /**
     * Scans every page for one whose range holds the index and whose item there is a real photo.
     * Otherwise page is the last page scanned; if it has no items and is not loading, a fetch of
     * its URL starts, but only while DataManager reports status 1. For example, with one page
     * 0..99 holding 40 items, index 50 is inside the range but past the items, so the placeholder
     * is returned.
     */
    public final Object getItem(int index) {
        PhotoPage page = null;

        for (int i = 0; i < pages.size(); i++) {
            page = (PhotoPage)pages.elementAt(i);

            if (index >= page.startIndex && index <= page.endIndex) {
                PhotoData p = (page.items != null && index - page.startIndex < page.items.size() ? (PhotoData)(page.items.elementAt(index - page.startIndex)) : page.owner.emptyPhoto);

                if (!p.isPlaceholder()) {
                    return p;
                }
            }
        }

        if (page == null && pages.size() > 0) {
            page = (PhotoPage)pages.elementAt(pages.size() - 1);
        }

        if (page != null) {
            if (!page.loading && page.isUnloaded()) {
                if (DataManager.getInstance().getStatus() == 1) {
                    // Set before the thread starts so repeated getItem calls during the fetch do
                    // not start more fetches; updatePage clears it.
                    page.loading = true;
                    startFetch(page.url);
                }
            }
            else if (page.isUnloaded()) {
                PhotoData p = (page.items != null && index - page.startIndex < page.items.size() ? (PhotoData)(page.items.elementAt(index - page.startIndex)) : page.owner.emptyPhoto);

                if (!p.isPlaceholder()) {
                    return p;
                }
            }
        }

        return emptyPhoto;
    }
}
