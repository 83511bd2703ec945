/*
 * Holds one album's feed data for a user. The owner name is fixed when the album is built. Links,
 * timestamps, the protection flag, the image count and the id are filled in later by setters.
 * Albums sort by name, and toString shows that same name, so a sorted list displays in the order
 * its entries read.
 */
package org.alretor.android.yandexphotos.data;

public final class Album implements Comparable
{
    private String          url;
    private String          editUrl;
    private String          name;
    private String          selfUrl;
    private String          edited;
    private String          published;
    private String          alternateUrl;
    private String          ymapsmlUrl;
    /**
     * Set only by the constructor. No setter exists, so an album's owner cannot change after
     * creation.
     */
    private String          userName    = null;

    private boolean         isProtected = false;
    /**
     * Stays 0 until setImageCount stores the parsed count.
     */
    private int             imageCount  = 0;
    private String          id          = null;

    public Album(final String userName)
    {
        this.userName = userName;
    }

    public final String getUserName()
    {
        return this.userName;
    }

    public final void setImageCount(final int imageCount)
    {
        this.imageCount = imageCount;
    }

    public final void setId(final String id)
    {
        this.id = id;
    }

    public final void setProtected(final boolean isProtected)
    {
        this.isProtected = isProtected;
    }

    public final String getName()
    {
        return this.name;
    }

    public final void setName(final String newName)
    {
        this.name = newName;
    }

    public final String getUrl()
    {
        return this.url;
    }

    public final void setSelfUrl(final String selfUrl)
    {
        this.selfUrl = selfUrl;
    }

    public final String getAlternateUrl()
    {
        return this.alternateUrl;
    }

    @Override
    public final String toString()
    {
        // Returns only the name, so any view that renders items through toString shows the album
        // name. It returns null before setName is called.
        return name;
    }

    public final void setEditUrl(final String editUrl)
    {
        this.editUrl = editUrl;
    }

    public final String getPublished()
    {
        return this.published;
    }

    public final void setUrl(final String url)
    {
        this.url = url;
    }


    public final boolean isProtected()
    {
        return isProtected;
    }

    public final void setYmapsmlUrl(final String ymapsmlUrl)
    {
        this.ymapsmlUrl = ymapsmlUrl;
    }

    public final int getImageCount()
    {
        return imageCount;
    }

    public final void setAlternateUrl(final String alternateUrl)
    {
        this.alternateUrl = alternateUrl;
    }

    public final void setPublished(final String published)
    {
        this.published = published;
    }

    public final void setEdited(final String edited)
    {
        this.edited = edited;
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive: "Zoo" sorts before "apple"
     * because uppercase letters come first in UTF-16 order. The argument must be an Album, and
     * both albums need a name for the comparison to return.
     */
    @Override
    public final int compareTo(final Object arg0)
    {
        return name.compareTo(((Album) arg0).name);
    }
}
