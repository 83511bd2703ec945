/*
 * Background worker that makes thumbnails for uploads one at a time. The constructor starts its
 * thread. enqueue records a Handler for each UploadInfo and queues the item, and run takes the
 * head, calls getThumbnail(150, 100, uri), sends the result to that Handler as message what 1,
 * then removes the entry. stop ends the loop after its current pass, after which the queue and
 * handlers are cleared.
 */
package org.alretor.android.yandexphotos.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;
import java.util.Vector;

import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.util.ThumbnailFactory;

public final class ThumbnailLoader implements Runnable {

    private ThumbnailFactory thumbnails;

    private Hashtable handlers = new Hashtable();

    private Vector queue = new Vector();

    /**
     * volatile so the value set by stop on another thread is seen by the worker loop.
     */
    private volatile boolean running = true;

    public ThumbnailLoader(Context context) {
        this.thumbnails = new ThumbnailFactory(context);
        Thread t = new Thread(this);
        t.start();
    }

    public final void stop() {
        running = false;
    }

    public final synchronized void enqueue(UploadInfo info, Handler handler) {
        // With more than 5 pending entries the request is refused by replying at once with what 1
        // and a null object. A repeated request moves the item to the back of the queue and keeps
        // its first handler.
        if (handlers.size() > 5) {
            Message msg = handler.obtainMessage(1, null);
            handler.sendMessage(msg);
		} else if (!handlers.containsKey(info)) {
			handlers.put(info, handler);
			queue.addElement(info);
		} else {
			queue.removeElement(info);
			queue.addElement(info);
		}
    }

    public final void run() {
        try {
            running = true;
            while (running) {
                TransferInfo info = null;
                Handler handler = null;
                // The head and its handler are read under the lock that enqueue holds.
                synchronized (this) {
                    if (!queue.isEmpty()) {
                        info = (TransferInfo)queue.elementAt(0);
                        handler = (Handler)handlers.get(info);
                    }
                }
                if (info != null) {
                    try {
                        Message msg = handler.obtainMessage(1, thumbnails.getThumbnail(150, 100, info.getUri()));
                        handler.sendMessage(msg);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    handlers.remove(info);
                    queue.remove(info);
                    // Sleeps 100 ms between items and 1000 ms when the queue is empty, so an idle
                    // loader polls once a second.
                    Thread.sleep(100);
                } else {
                    Thread.sleep(1000);
                }
                Thread.yield();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        handlers.clear();
        queue.clear();
    }
}
