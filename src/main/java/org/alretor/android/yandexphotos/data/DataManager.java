/*
 * Process-wide hub for album and photo data, reached through a lazily created single instance. It
 * holds the per-user album lists, the per-album photo collections, the bitmap cache and a
 * background bitmap loader that starts in the constructor. Work runs on new threads (DownloadTask,
 * FetchAlbumsTask), which report back through onEvent. onEvent passes each event to every
 * registered CollectionListener while holding the listeners lock. When the last listener is
 * removed with clearData, the caches are emptied, the loader is stopped and the instance is
 * dropped, so the next getInstance builds a fresh manager.
 */
package org.alretor.android.yandexphotos.data;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

import org.alretor.android.yandexphotos.api.BitmapLoader;
import org.alretor.android.yandexphotos.util2.FileUtils;

public final class DataManager implements CollectionListener
{
    private static DataManager instance   = null;

    private Hashtable          collectionsMap;
    /**
     * Package-visible so FetchAlbumsTask can read and fill it. Keys are user names and values are
     * that user's album Vector. removeListener may set it to null, so readers must check for null.
     */
    Hashtable                  albumCache = new Hashtable();
    private Hashtable          collectionCache;
    private Vector<CollectionListener>         listeners  = new Vector<CollectionListener>();

    private Album   currentItem = null;
    private BitmapCache      storage    = null;

    private BitmapLoader     queue      = null;
    private User user = null;
    /**
     * Replaced on every downloadFile call. DownloadTask reads this field, not a copy, when it
     * runs.
     */
    CancelToken cancelToken                      = null;
    /**
     * 0 until markFinished sets it to 1. Only building a new instance brings it back to 0.
     */
    private int status = 0;

    private DataManager()
    {
        collectionsMap = new Hashtable();
        collectionCache = new Hashtable();
        // The loader starts once here and stops only in removeListener's clear-down.
        queue = new BitmapLoader();
        queue.start();
    }

    public static DataManager getInstance()
    {
        // Runs on first use, and again after a clear-down has set instance to null.
        if (instance == null)
        {
            instance = new DataManager();
        }
        return instance;
    }
    public static void checkKey(final Context activity)
    {
        final YandexPhotosKeyChecker checker = new YandexPhotosKeyChecker();
        // The reply comes later as a broadcast to the receiver, which may call markFinished on the
        // current instance.
        YandexPhotosKeyChecker.verifyAndSendKey(activity);
    }
    public final BitmapCache getStorage(final Context context)
    {
        // Built lazily from FileUtils' storage directory on the first call. Later calls ignore the
        // context.
        if (storage == null)
        {
            storage = new BitmapCache(FileUtils.getStorageDirectory(context));
        }
        return storage;
    }

    /**
     * Returns the cached photo collection of the album, creating it on the first request.
     * @param owner owner of the album
     * @param album the album
     * @return the collection, or null if album is null
     */
    public final PhotoCollection getCollection(final User owner, final Album album)
    {
        PhotoCollection coll = null;
        if (album != null)
        {
            if (collectionCache.containsKey(album))
            {
                coll = (PhotoCollection) collectionCache.get(album);
            }
            // A newly created PhotoCollection is cached without any event here. Any cached
            // collection, empty or not, gets finishedCollectionSuccess sent at once to the
            // listeners, on the calling thread.
            if (coll == null || (coll != null && coll.getImageCount() == 0))
            {
                if (coll == null)
                {
                    coll = new PhotoCollection(owner, album, this);
                    collectionCache.put(album, coll);
                }
                else
                {
                    onEvent("finishedCollectionSuccess", "", coll);
                }
            }
            else
            {
                onEvent("finishedCollectionSuccess", "", coll);
            }
        }
        return coll;
    }

    @Override
    public void onEvent(final String eventName, final Object itemKey, final Object value)
    {
        // Listeners run on whatever thread calls onEvent, often a worker thread, and they run
        // while the lock is held. A listener that blocks therefore also holds up addListener and
        // removeListener.
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                ((CollectionListener) listeners.elementAt(i)).onEvent(eventName, itemKey, value);
            }
        }
    }

    public CancelToken downloadFile(final String url, final String destPath)
    {
        // The token is stored before the thread starts, so the task finds it in the field.
        cancelToken = new CancelToken();
        final Runnable r = new DownloadTask(this, destPath, url);
        new Thread(r).start();
        return cancelToken;
    }

    public void fetchAlbums(final Vector users)
    {
        if (users != null)
        {
            // A null users Vector starts no thread and sends no event.
            final Runnable r = new FetchAlbumsTask(this, users);
            new Thread(r).start();
        }
    }


    public void setCurrentItem(final Album currentItem)
    {
        this.currentItem = currentItem;
    }

    public void addListener(final CollectionListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(final CollectionListener listener, final boolean clearData)
    {
        synchronized (listeners)
        {
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
            // Clear-down needs clearData and an empty list. Removing a listener that was never
            // registered still triggers it if no listeners remain.
            if (clearData && listeners.size() == 0)
            {
                try
                {
                    // Dropping the static reference makes the next getInstance build a new manager
                    // with new caches and a newly started loader.
                    instance = null;
                    currentItem = null;
                    if (albumCache != null)
                    {
                        albumCache.clear();
                    }
                    // Left null after clearing. FetchAlbumsTask copies this field into a local
                    // once and checks it for null for this reason.
                    albumCache = null;
                    if (collectionCache != null)
                    {
                        collectionCache.clear();
                    }
                    collectionCache = null;
                    if (listeners != null)
                    {
                        listeners.removeAllElements();
                    }
                    if (storage != null)
                    {
                        storage.clearCache();
                    }
                    storage = null;
                    if (queue != null)
                    {
                        queue.stop();
                    }
                    queue = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setUser(final User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        return this.user;
    }

    public Album getCurrentItem()
    {
        return currentItem;
    }

    public BitmapLoader getQueue()
    {
        return queue;
    }
    /**
     * Called by the key receiver when a received key matches; getStatus then returns 1.
     */
    public void markFinished()
    {
        this.status = 1;
    }

    public int getStatus()
    {
        return this.status;
    }
}
