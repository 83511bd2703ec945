/*
 * Callback that receives a PhotoCollection's events as an event name and two arguments.
 */
package org.alretor.android.yandexphotos.data;

public interface CollectionListener {
    public void onEvent(String event, Object object1, Object object2);
}
