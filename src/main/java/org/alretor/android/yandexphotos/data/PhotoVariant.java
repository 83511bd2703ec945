/*
 * One size of a photo, with its URL, label and byte size kept as given.
 */
package org.alretor.android.yandexphotos.data;

public final class PhotoVariant implements Comparable {

    private int width;

    private int height;

    private String label;

    private String url;

    private String byteSize;

    public PhotoVariant(int w, int h, String label, String url, String byteSize) {
        this.width = w;
        this.height = h;
        this.label = label;
        this.url = url;
        this.byteSize = byteSize;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getUrl() {
        return url;
    }

    public final int compareTo(Object obj) {
        PhotoVariant t = (PhotoVariant)obj;
        // Puts this variant first only when it is smaller in both width and height, and after only
        // when larger in both; a mixed case such as 800x600 against 600x800 compares as equal.
        return (t.width > width && t.height > height ? -1 : (t.width < width && t.height < height ? 1 : 0));
    }

    public final String getLabel() {
        return label;
    }

    public final String getByteSize() {
        return byteSize;
    }
}
