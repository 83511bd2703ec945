/*
 * Base for upload and download queues. Subclasses own the items and scheduling that UploadRunner
 * drives: hasPendingWork, nextItem, reschedule, requeue, remove, complete and nextWakeTime. The
 * base keeps a listener list and forwards update, start and stop events to it, and it creates the
 * TransferNotifier. It implements TransferListener itself, and the runner calls onTransferStop on
 * it when it exits.
 */
package org.alretor.android.yandexphotos.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TransferQueue implements TransferListener {
    protected Context context;
    protected Handler notifier;
    /**
     * While null, stopRunner does nothing.
     */
    protected UploadRunner runner;
    protected AtomicInteger counter;

    public TransferQueue(final Context context) {
        this.context = context;
        notifier = new TransferNotifier(context);
    }
    
    /**
     * A plain ArrayList. Listeners are called on the notifying thread, and a listener that adds or
     * removes itself during a callback makes the iterator throw.
     */
    private ArrayList listeners = new ArrayList();
    
    public final void addListener(TransferListener listener) {
        listeners.add(listener);
    }
    
    public final void notifyUpdate(TransferInfo item) {
        if (listeners.size()>0) {
            for (Iterator i = listeners.iterator(); i.hasNext(); ) ((TransferListener)i.next()).onUpdate(item);
        }
    }
    
    public final void removeListener(TransferListener listener) {
        listeners.remove(listener);
    }
    
    public final Context getContext() {
        return context;
    }

    public abstract TransferInfo nextItem();

    public abstract boolean hasPendingWork();

    public abstract void reschedule(TransferInfo uploadInfo);

    public abstract void requeue(TransferInfo uploadInfo);

    /**
     * The runner is not stopped at once: requestExit lets it finish pending work and then exit.
     */
    public final void stopRunner() {
        if (runner != null) {
            runner.requestExit();
        }
    }

    public abstract void remove(TransferInfo uploadInfo);

    public abstract void complete(TransferInfo uploadInfo);

    public abstract long nextWakeTime();

    public final void notifyStart() {
        if (listeners.size()>0) {
            for (Iterator i = listeners.iterator(); i.hasNext(); ) ((TransferListener)i.next()).onTransferStart();
        }
    }

    public final void notifyStop() {
        if (listeners.size()>0) {
            for (Iterator i = listeners.iterator(); i.hasNext(); ) ((TransferListener)i.next()).onTransferStop();
        }
    }
    
}
