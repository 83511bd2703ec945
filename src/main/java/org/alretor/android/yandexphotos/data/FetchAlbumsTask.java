/*
 * Loads album lists for several users in turn on a background thread. A non-empty list already in
 * DataManager's album cache for that user name is reused. On a cache miss, CollectionLoader looks
 * up the user's album list URL. If one comes back, AlbumListRequest fetches the albums and the
 * result is cached. Every non-null user gets exactly one finishedAlbumSuccess event carrying its
 * albums or null. Users whose fetch threw DataException are collected and reported together in a
 * single finishedError event at the end.
 */
package org.alretor.android.yandexphotos.data;

import java.util.Hashtable;
import java.util.Vector;

import org.alretor.android.yandexphotos.api.AlbumListRequest;
import org.alretor.android.yandexphotos.api.CollectionLoader;

final class FetchAlbumsTask implements Runnable
{
    FetchAlbumsTask(final DataManager manager, final Vector users)
    {
        this.manager = manager;
        this.users = users;
    }

    @Override
    public final void run()
    {
        final Vector<User> missedUsers = new Vector<User>();
        Vector<Album> albums;
        for (int i = 0; i < users.size(); i++)
        {
            final User u = (User) users.elementAt(i);
            if (u != null)
            {
                try
                {
                    albums = null;
                    // Read once: clearData may set the field to null meanwhile.
                    final Hashtable albumCache = manager.albumCache;
                    if (albumCache != null && albumCache.containsKey(u.getName()))
                    {
                        albums = (Vector<Album>) albumCache.get(u.getName());
                    }
                    // An empty cached list counts as a miss, so a user with no albums is fetched
                    // again each time. A null or empty URL skips the request and leaves albums
                    // null or empty.
                    if (albums == null || albums.isEmpty())
                    {
                        final CollectionLoader request = new CollectionLoader(u);
                        final String albumsUrl = request.fetchAlbumListUrl();
                        if (albumsUrl != null && !albumsUrl.equals(""))
                        {
                            final AlbumListRequest albumRequest = new AlbumListRequest(u, albumsUrl);
                            albums = albumRequest.fetchAlbums();
                            if (albumCache != null)
                            {
                                albumCache.put(u.getName(), albums);
                            }
                        }
                    }
                    manager.onEvent("finishedAlbumSuccess", u, albums);
                }
                catch (DataException de)
                {
                    missedUsers.add(u);
                    manager.onEvent("finishedAlbumSuccess", u, null);
                }
            }
        }
        if (missedUsers.size() > 0)
        {
            // The itemKey carries the error kind, and the value is the Vector of users that
            // failed.
            manager.onEvent("finishedError", "errorCantFindUsers", missedUsers);
        }
    }

    final DataManager manager;
    private final Vector users;
}
