/*
 * Checked exception with no fields or message of its own.
 */
package org.alretor.android.yandexphotos.data;

@SuppressWarnings("serial")
public final class DataException extends Exception {
}
