package org.alretor.android.yandexphotos.api.model;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.alretor.android.yandexphotos.api.MoveToEndList;
import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferQueue;
import org.alretor.android.yandexphotos.api.UploadRunner;
import org.alretor.android.yandexphotos.data.DataAccess;

/**
 * Manages all user image uploads.
 */

public final class UploadManager extends TransferQueue {
    /**
     * Newest first, so trimming the last history entry drops the oldest.
     */
    private Comparator comparator = new PriorityComparator();
    private final MoveToEndList active; //Сюда проталкиваются новые закачки. Бегущие закачки всегда в списке на первом месте
    public ArrayList history;

    /**
     * States: 0 active, 1 cancelled, 2 removed, 3 rescheduled. Active entries are restored from state
     * 0 rows, and history from states 2 and 3.
     */
    public UploadManager(Context context) {
        super(context);
        ArrayList<UploadInfo> pending = DataAccess.getUploadsByState(this.context, new int[]{0});
        MoveToEndList moveToEndList = new MoveToEndList();
        for (UploadInfo uploadInfo : pending)
            moveToEndList.add(uploadInfo);
        this.active = moveToEndList;
        this.history = DataAccess.getUploadsByState(this.context, 2, 3);
        this.counter = new AtomicInteger(0);
    }

    /**
     * Рассылает через обработчик сообщение о состоянии закачки
     *
     * @param count   число активных закачек
     * @param percent процент выполнения
     * @param what    код сообщения
     * @param info    закачка
     */
    private void postStatus(int count, int percent, int what, TransferInfo info) {
        if (this.notifier != null) {
            Message message = new Message();
            message.what = what;
            message.arg1 = count;
            message.arg2 = percent;
            message.obj = info;
            this.notifier.sendMessage(message);
        }
    }

    /**
     * Записывает в базу данных все закачки массива this.active/this.history
     *
     * @param collection массив this.active/this.history, что вызвало это сохранение
     */
    private void persistAll(Collection collection) {
        for (TransferInfo info : (Collection<TransferInfo>) collection)
            DataAccess.saveUpload(this.context, info);
    }

    @Override
    public final void onTransferStart() {
        notifyStart();
    }

    /**
     * Добавляет закачки в список активных. При вставке вызывается postStatus,
     * после чего список активных сохраняется.
     * БЛОКИРОВКА this.active
     *
     * @param uploads массив вставляемых закачек
     */
    public final void enqueue(ArrayList uploads) {
        synchronized (this.active) {
            UploadInfo uploadInfo = null;
            for (int i = 0; i < uploads.size(); i++) {
                uploadInfo = (UploadInfo) uploads.get(i);
                uploadInfo.resetNextAttemptTime();
                this.active.add(uploadInfo);
            }
            postStatus(this.active.size(), 0, 5, uploadInfo);
            persistAll(this.active);
        }
        ensureWorker();
    }

    /**
     * Only every fifth call posts. Example: 300 of 1200 bytes gives 25. A zero total reports 0
     * instead of dividing by zero. The fraction is truncated.
     */
    @Override
    public final void onUpdate(TransferInfo transferInfo) {
        //раз в 5 апдейтов рассылаем обновление
        if (this.counter.incrementAndGet() % 5 == 0) {
            int i;
            if (transferInfo.getTotalBytes() == 0)
                i = 0;
            else {
                float progressPercent = transferInfo.getBytesDone() * 100.0F
                        / transferInfo.getTotalBytes();
                i = (int) progressPercent;
            }
            postStatus(this.active.size(), i, 5, transferInfo);
            notifyUpdate(transferInfo);
        }
    }

    /**
     * The history entry is removed and a separate copy is queued, with state 0, zero bytes and a
     * fresh retry schedule.
     */
    public final void retry(UploadInfo info) {
        synchronized (this.active) {
            info.setSuspended(false);
            synchronized (this.history) {
                this.history.remove(info);
            }
            persistAll(this.active);
        }
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.copyFrom(info);
        uploadInfo.setState(0);
        uploadInfo.setBytesDone(0L);
        synchronized (this.active) {
            uploadInfo.resetNextAttemptTime();
            this.active.add(uploadInfo);
            postStatus(this.active.size(), 0, 5, uploadInfo);
            persistAll(this.active);
        }
        ensureWorker();
    }

    @Override
    public final void onTransferStop() {
        notifyStop();
    }

    /**
     * Moves the item behind the others so they get a turn first. Anything that is not an
     * UploadInfo is ignored.
     */
    @Override
    public final void requeue(TransferInfo info) {
        synchronized (this.active) {
            if (info instanceof UploadInfo) {
                this.active.moveToEnd(info);
            }
        }
    }

    /**
     * Переносит закачку из списка активных в историю с состоянием 2.
     * Дополнительно вызывает уведомление через postStatus и notifyStart
     *
     * @param info закачка, которую удаляем
     */
    @Override
    public final void remove(TransferInfo info) {
        synchronized (this.active) {
            info.setTimeStamp(System.currentTimeMillis());
            info.setState(2);
            info.setSuspended(true);
            this.active.remove(info);
            persistAll(this.active);
            postStatus(this.active.size(), 0, 6, info);
        }
        // Only an UploadInfo is added to history, but the list is still sorted, trimmed and saved
        // either way.
        synchronized (this.history) {
            if (info instanceof UploadInfo) {
                this.history.add(info);
            }
            Collections.sort(this.history, comparator);
            if (this.history.size() > 25)
                this.history.remove(-1 + this.history.size());
            persistAll(this.history);
        }
        notifyStart();
    }

    @Override
    public final void complete(TransferInfo info) {
        synchronized (this.active) {
            postStatus(this.active.size(), 0, 7, info);
        }
    }

    /**
     * Переносит закачку из списка активных в историю с состоянием 3.
     * Дополнительно вызывает уведомление через postStatus и notifyStart
     *
     * @param info откладываемая закачка
     */
    @Override
    public final void reschedule(TransferInfo info) {
        synchronized (this.active) {
            info.setTimeStamp(System.currentTimeMillis());
            info.setState(3);
            this.active.remove(info);
            persistAll(this.active);
            postStatus(this.active.size(), 0, 4, info);
        }
        synchronized (this.history) {
            if (info instanceof UploadInfo) {
                this.history.add(info);
            }
            Collections.sort(this.history, this.comparator);
            if (this.history.size() > 25)
                this.history.remove(-1 + this.history.size());
            persistAll(this.history);
        }
        notifyStart();
    }

    /**
     * Отмена закачки. Убирает закачку из списка активных и удаляет её из базы данных.
     * Дополнительно вызывает уведомление через postStatus
     *
     * @param info отменяемая закачка
     */
    public final void cancel(TransferInfo info) {
        synchronized (this.active) {
            info.markDone();
            info.setState(1);
            this.active.remove(info);
            postStatus(this.active.size(), 0, 7, info);
            DataAccess.deleteUpload(this.context, info);
        }
    }

    @Override
    public final boolean hasPendingWork() {
        synchronized (this.active) {
            return this.active.size() > 0;
        }
    }

    @Override
    public final TransferInfo nextItem() {
        UploadInfo uploadInfo;
        synchronized (this.active) {
            if (this.active.isEmpty())
                uploadInfo = EmptyUploadInfo.getInstance();
            else {
                uploadInfo = (UploadInfo) this.active.getFirst();
            }
        }
        return uploadInfo;
    }

    /**
     * The database row is deleted even when the entry is not in the list.
     */
    public final void removeHistory(TransferInfo info) {
        synchronized (this.history) {
            if (this.history.contains(info))
                this.history.remove(info);
        }
        DataAccess.deleteUpload(this.context, info);
    }

    /**
     * Из всех активных закачек выбирает самую раннюю по NextRun и отдает ее время,
     * либо 0, если активных закачек нет
     */
    @Override
    public final long nextWakeTime() {
        synchronized (this.active) {
            long l = Long.MAX_VALUE;
            for (int i = 0; i < this.active.size(); i++) {
                TransferInfo transferInfo = (TransferInfo) this.active.get(i);
                Log.v("UploadManager",
                        "UploadInfo " + transferInfo.getUploadId() + "nextMinRunTime = " + (transferInfo.getNextAttemptTime() - System.currentTimeMillis()));
                l = Math.min(transferInfo.getNextAttemptTime(), l);
            }
            if (l == Long.MAX_VALUE)
                l = 0L;
            return l;
        }
    }

    /**
     * Deletes every row in states 2 and 3, not only the entries in the list.
     */
    public final void clearHistory() {
        synchronized (this.history) {
            this.history.clear();
        }
        DataAccess.deleteUploadsByState(this.context, 2, 3);
    }

    public final void stopWorker() {
        if (this.runner != null) {
            this.runner.stopRunning();
            this.runner = null;
        }
    }

    /**
     * Keeps one runner: a live one is woken, not replaced; one that has ended is replaced.
     */
    public final void ensureWorker() {
        if (this.runner != null && this.runner.isAlive())
            this.runner.wakeUp();
        else {
            this.runner = new UploadRunner(this, new HttpUploader(this));
            this.runner.start();
        }
    }

    /**
     * Сохраняет все массивы с историей и активными закачками
     * ВНИМАНИЕ, блокировка!
     */
    public final void saveState() {
        synchronized (this.active) {
            persistAll(this.active);
        }
        synchronized (this.history) {
            persistAll(this.history);
        }
    }

    /**
     * Сборка всех активных и отложенных закачек с их сортировкой.
     */
    public final ArrayList getAllUploads() {
        // Returns a new list, so callers can change it without touching the queues. If sorting
        // fails, the error is logged and the list comes back unsorted.
        ArrayList allUploads;
        synchronized (this.active) {
            allUploads = new ArrayList(this.active);
        }
        synchronized (this.history) {
            allUploads.addAll(this.history);
        }
        try {
            Collections.sort(allUploads, this.comparator);
        } catch (Exception sortException) {
            sortException.printStackTrace();
        }
        return allUploads;
    }
}
