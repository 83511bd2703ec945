/*
 * Model of one photo: string metadata set field by field, a map of link URLs by rel name, and a
 * list of size variants kept sorted on each add. A PhotoData built with true is a placeholder that
 * PhotoCollection hands out while a page is missing, and isPlaceholder is how callers tell it
 * apart. findClosestUrl picks the variant whose size best fits a requested width and height.
 */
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
     * Имя автора фотографии.
     *
     */
    private String author;

    /**
     * Заголовок фотографии.
     *
     */
    private String title;

    /**
     * URL изображения.
     *
     */
    private String contentUrl;

    /**
     * Дата публикации фотографии.
     *
     */
    private String published;

    /**
     * Link URLs by rel. An absent key reads as null.
     */
    private Hashtable links = new Hashtable();

    /**
     * Size variants, re-sorted with PhotoVariant.compareTo after each addVariant.
     */
    private Vector variants = new Vector();

    /**
     * Дата изменения фотографии.
     *
     */
    private String edited;

    private String updated;

    private String access;

    /**
     * Value of f:xxx, the adult-content flag.
     */
    private String adult;

    private String hideOriginal;

    private String disableComments;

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
        PhotoVariant match = null;
        int differenceWidth = Integer.MAX_VALUE;
        int differenceHeight = Integer.MAX_VALUE;

        for (int i = 0; i < variants.size(); i++) {
            PhotoVariant s = (PhotoVariant)variants.elementAt(i);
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
                // Both gaps must shrink strictly, so a variant closer in width but not in height
                // is passed over.
                if (dx < differenceWidth && dy < differenceHeight) {
                    differenceWidth = dx;
                    differenceHeight = dy;
                    match = s;
                }
            }
        }

        // match is null only when there are no variants, and then elementAt(0) throws
        // ArrayIndexOutOfBoundsException.
        return (match != null ? match.getUrl() : ((PhotoVariant)variants.elementAt(0)).getUrl());
    }

    /**
     * Устанавливает идентификатор фотографии.
     *
     * @param id идентификатор фотографии.
     */
    public final void setId(String id) {
    	this.id = id;
    }

    public final void putLink(String key, String value) {
        // Hashtable rejects a null key or value with NullPointerException, so a link with no value
        // cannot be stored.
        links.put(key, value);
    }

    /**
     * Sorts after every add so the list stays ordered smallest first under PhotoVariant.compareTo;
     * each add costs a full sort.
     */
    public final void addVariant(PhotoVariant variant) {
        variants.add(variant);
        Collections.sort(variants);
    }

    /**
     * Возвращает заголовок фотографии.
     *
     * @return заголовок фотографии.
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Устанавливает заголовок фотографии.
     *
     * @param title заголовок фотографии.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getLink(String key) {
        return (links.containsKey(key) ? (String)links.get(key) : null);
    }

    /**
     * Returns the live map itself, so changes the caller makes show through getLink.
     */
    public final Hashtable getLinks() {
        return links;
    }

    /**
     * Returns the live list; elements a caller adds here skip the sort that addVariant does.
     */
    public final Vector getVariants() {
        return variants;
    }

    public final void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public final String getContentUrl() {
        return contentUrl;
    }

    /**
     * Устанавливает имя автора фотографии.
     *
     */
    public final void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Возвращает имя автора фотографии.
     *
     */
    public final String getAuthor() {
        return author;
    }

    public final void setPublished(String published) {
        this.published = published;
    }

    public final String getPublished() {
        return published;
    }

    public final void setEdited(String edited) {
        this.edited = edited;
    }

    public final String getEdited() {
        return edited;
    }

    public final void setUpdated(String updated) {
        this.updated = updated;
    }

    public final String getUpdated() {
        return updated;
    }

    public final void setAccess(String access) {
        this.access = access;
    }

    public final String getAccess() {
        return access;
    }

    public final void setAdult(String adult) {
        this.adult = adult;
    }

    public final String getAdult() {
        return adult;
    }

    public final void setHideOriginal(String hideOriginal) {
        this.hideOriginal = hideOriginal;
    }

    public final String getHideOriginal() {
        return hideOriginal;
    }

    public final void setDisableComments(String disableComments) {
        this.disableComments = disableComments;
    }

    public final String getDisableComments() {
        return disableComments;
    }

    /**
     * True only for instances built with PhotoData(true), such as PhotoCollection's emptyPhoto.
     */
    public final boolean isPlaceholder() {
        return placeholder;
    }
}
