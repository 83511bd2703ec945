/*
 * Fetches images on one background thread: enqueue records a Handler per URL and appends the URL,
 * and run repeatedly takes the head of the queue, downloads and decodes it, and posts the result
 * to that URL's Handler. The handler table and the queue are shared with callers, and enqueue,
 * clear and the head lookup lock them on this object. start launches the loop, and stop ends it
 * after the current pass, after which both collections are emptied.
 */
package org.alretor.android.yandexphotos.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.Hashtable;
import java.util.Vector;

import org.alretor.android.yandexphotos.util2.FileUtils;

public final class BitmapLoader implements Runnable {
    /**
     * Maps each pending URL to the Handler that receives its result, and its size is the pending
     * count that enqueue checks.
     */
    private Hashtable handlers = new Hashtable();
    private Vector queue = new Vector();
    private volatile boolean running = true;

    public final void stop()
    {
        running = false;
    }

    public final synchronized void enqueue(final String url, final Handler handler)
    {
        // Once six URLs are pending, a new request is refused at once with a what-2 message to its
        // handler, and nothing is queued.
        if(handlers.size() > 5)
        {
            handler.sendMessage(handler.obtainMessage(2, null));
        }else
        if(!handlers.containsKey(url))
        {
            handlers.put(url, handler);
            queue.addElement(url);
        } else
        {
            // A repeated URL keeps the handler from its first request and is only moved to the
            // back of the queue.
            queue.removeElement(url);
            queue.addElement(url);
        }
    }

    public final void start()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final synchronized void clear()
    {
        queue.clear();
        handlers.clear();
    }

    @Override public final void run()
    {
        try
        {
            for(running = true; running;)
            {
                String url = null;
                Handler handler = null;
                // The head and its handler are read under the lock that enqueue and clear hold.
                synchronized(this)
                {
                    if(!queue.isEmpty())
                    {
                        url =(String)queue.elementAt(0);
                        handler =(Handler)handlers.get(url);
                    }
                }
                if(url != null)
                {
                    try
                    {
                        byte[] bytes = null;
                        if (url.length() > 0) {
                            bytes = FileUtils.downloadBytes(url);
                        }

                        if(bytes != null)
                        {
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            handler.sendMessage(handler.obtainMessage(1, bitmap));
                        }
                    }catch(OutOfMemoryError memoryError)
                    {
                        handler.sendMessage(handler.obtainMessage(5, null));
                    }catch(Throwable throwable)
                    {
                        throwable.printStackTrace();
                    }
                    // The URL leaves the queue only after it has been handled, so a repeat request
                    // made during the download moves it but does not start a second download.
                    handlers.remove(url);
                    queue.remove(url);
                }
                Thread.sleep(500L);
                Thread.yield();
            }

        }catch(Throwable throwable1)
        {
            throwable1.printStackTrace();
        }
        handlers.clear();
        queue.clear();
    }
}
