/*
 * Declares two public constant int arrays of attribute ids, with two and five entries.
 */
package org.alretor.android.yandexphotos;

public final class StyleableIds {

    public static final int[] styleAttrIds = { 2130771973, 2130771974 };

    public static final int[] otherStyleAttrIds = { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972 };

}
