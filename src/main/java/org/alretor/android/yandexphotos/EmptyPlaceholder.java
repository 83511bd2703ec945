/*
 * Declares an empty public final class with no members or behavior.
 */
package org.alretor.android.yandexphotos;

public final class EmptyPlaceholder {

}
