package org.alretor.android.yandexphotos.data;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Этот класс описывает фотографию.
 *
 */
public final class PhotoData {

    /**
     * Идентификатор фотографии.
     */
    private String id;

    /**
     * Заголовок фотографии
     *
     */
    private String title;

    /**
     * Описание фотографии.
     *
     */
    private String description;

    /**
     * Дата фотографии.
     *
     */
    private String date;

    /**
     * Имя автора фотографии.
     *
     */
    private String author;

    /**
     * Free-form string attributes. An absent key reads as null.
     */
    private Hashtable attributes = new Hashtable();

    /**
     * Variants, re-sorted after every addVariant.
     */
    private Vector sizes = new Vector();

    /**
     * URL ассоциированной страницы
     *
     */
    private String url;

    private String thumbnailUrl;

    private String fullUrl;

    private String sourceUrl;

    private String previewUrl;

    private String originalUrl;

    /**
     * Признак пустышки
     *
     */
    private final boolean placeholder;

    /**
     * Конструктор
     *
     */
    public PhotoData() {
        this(false);
    }

    /**
     * Конструктор.
     */
    public PhotoData(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Возвращает идентификатор фотографии.
     *
     *
     * @return идентификатор фотографии.
     */
    public final String getId() {
        return id;
    }

    /**
     * Находит наиболее подходящий вариант фото.
     */
    public final String findClosestUrl(int width, int height) {
        // At least one variant is required. An exact width and height match returns at once. For
        // example, for 800x600, 640x480 (differences 160 and 120) is kept over a later 1024x768
        // (224 and 168).
        PhotoVariant match = null;
        int differenceWidth = Integer.MAX_VALUE;
        int differenceHeight = Integer.MAX_VALUE;

        for (int i = 0; i < sizes.size(); i++) {
            PhotoVariant s = (PhotoVariant)sizes.elementAt(i);
            int dx = 0;
            int dy = 0;

            if (width > s.getWidth()) {
                dx = width - s.getWidth();
            }
            else {
                dx = s.getWidth() - width;
            }

            if (height > s.getHeight()) {
                dy = height - s.getHeight();
            }
            else {
                dy = s.getHeight() - height;
            }

            if (dx == 0 && dy == 0) {
                match = s;
                break;
            }
            else {
                // Both differences must be strictly smaller. A tie, or a better width with a worse
                // height, keeps the earlier variant.
                if (dx < differenceWidth && dy < differenceHeight) {
                    differenceWidth = dx;
                    differenceHeight = dy;
                    match = s;
                }
            }
        }

        return (match != null ? match.getUrl() : ((PhotoVariant)sizes.elementAt(0)).getUrl());
    }

    /**
     * Устанавливает идентификатор фотографии.
     *
     * @param id идентификатор фотографии.
     */
    public final void setId(String id) {
    	this.id = id;
    }

    public final void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public final void addVariant(PhotoVariant size) {
        // Order comes from PhotoVariant.compareTo.
        sizes.add(size);
        Collections.sort(sizes);
    }

    /**
     * Возвращает описание фотографии.
     *
     * @return описание фотографии.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Устанавливает описание фотографии.
     *
     * @param description описание фотографии.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getAttribute(String key) {
        return (attributes.containsKey(key) ? (String)attributes.get(key) : null);
    }

    /**
     * Returns the live table, so changes made through it affect this photo.
     */
    public final Hashtable getAttributes() {
        return attributes;
    }

    public final Vector getSizes() {
        return sizes;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final String getDate() {
        return date;
    }

    /**
     * Устанавливает заголовок фотографии.
     *
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Возвращает заголовок фотографии.
     *
     */
    public final String getTitle() {
        return title;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getAuthor() {
        return author;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    public final void setThumbnailUrl(String url) {
        this.thumbnailUrl = url;
    }

    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public final void setFullUrl(String url) {
        this.fullUrl = url;
    }

    public final String getFullUrl() {
        return fullUrl;
    }

    public final void setSourceUrl(String url) {
        this.sourceUrl = url;
    }

    public final String getSourceUrl() {
        return sourceUrl;
    }

    public final void setPreviewUrl(String url) {
        this.previewUrl = url;
    }

    public final String getPreviewUrl() {
        return previewUrl;
    }

    public final void setOriginalUrl(String url) {
        this.originalUrl = url;
    }

    public final String getOriginalUrl() {
        return originalUrl;
    }

    public final boolean isPlaceholder() {
        return placeholder;
    }
}
