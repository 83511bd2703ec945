package org.alretor.android.yandexphotos.api;

import java.util.LinkedList;

/**
 * A list that can move an item it contains to its tail.
 */
public final class MoveToEndList extends LinkedList {

    /**
     * Does nothing if the object is absent; only the first equal element moves.
     */
    public final void moveToEnd(final Object obj) {
        if (contains(obj)) {
            remove(obj);
            addLast(obj);
        }
    }

}
