package org.alretor.android.yandexphotos.data;

public final class Album implements Comparable
{
    private String          url;
    private String          thumbnail;
    private String          name;
    private String          link;
    private String          description;
    private String          summary;
    private String          owner;
    private String          date;
    private String          key       = null;

    private boolean         selected  = false;
    private int             state     = 0;
    private String          localPath = null;

    public Album(final String key)
    {
        this.key = key;
    }

    public final String getKey()
    {
        return this.key;
    }

    public final void setState(final int newstate)
    {
        this.state = newstate;
    }

    public final void setLocalPath(final String path)
    {
        this.localPath = path;
    }

    public final void setSelected(final boolean sel)
    {
        this.selected = sel;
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

    public final void setLink(final String link)
    {
        this.link = link;
    }

    public final String getOwner()
    {
        return this.owner;
    }

    @Override
    public final String toString()
    {
        return name;
    }

    public final void setThumbnail(final String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public final String getSummary()
    {
        return this.summary;
    }

    public final void setUrl(final String url)
    {
        this.url = url;
    }


    public final boolean isSelected()
    {
        return selected;
    }

    public final void setDate(final String date)
    {
        this.date = date;
    }

    public final int getState()
    {
        return state;
    }

    public final void setOwner(final String owner)
    {
        this.owner = owner;
    }

    public final void setSummary(final String summary)
    {
        this.summary = summary;
    }

    public final void setDescription(final String description)
    {
        this.description = description;
    }

    @Override
    public final int compareTo(final Object arg0)
    {
        return name.compareTo(((Album) arg0).name);
    }
}
