/*
 * Keeps the list of active download tasks and a short history of finished ones, and hands them out
 * through nextItem, nextWakeTime and hasPendingWork to a worker built in startWorker from an
 * UploadRunner and a FileDownloader. addTasks fills the list and wakes or starts that worker, and
 * requeue, remove, reschedule and complete take outcomes back. Progress is posted to notifier as a
 * Message whose arg1 is the active count, arg2 a percentage and obj the task.
 */
package org.alretor.android.yandexphotos.api.download;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.alretor.android.yandexphotos.api.MoveToEndList;
import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferQueue;
import org.alretor.android.yandexphotos.api.UploadRunner;

public final class DownloadManager extends TransferQueue {
	private Comparator comparator;

	private void sendProgress(final int threadCount, final int percentDone, final int msg, final TransferInfo info) {

		if (notifier != null) {
			final Message message = new Message();
			message.what = msg;
			message.arg1 = threadCount;
			message.arg2 = percentDone;
			message.obj = info;
			notifier.sendMessage(message);
		}
	}

	@Override
	public final void onTransferStart() {
		notifyStart();
	}

	/**
	 * Tasks waiting or in progress; its monitor is the lock for the changes made here and for the
	 * picks made by nextItem and nextWakeTime.
	 */
	private final MoveToEndList activeTasks = new MoveToEndList();
	 /**
	  * Up to 25 removed or rescheduled tasks, newest first, locked on itself while they are added
	  * and sorted.
	  */
	 public ArrayList finishedTasks ;

	public DownloadManager(final Context context) {
		super(context);
		finishedTasks = new ArrayList();
		
		comparator = new TaskComparator();
		
		counter = new AtomicInteger(0);
	}

	public final void addTasks(final ArrayList list) {
		DownloadTask task = null;

		synchronized (activeTasks) {
			for (int i = 0; i < list.size(); i++) {
				task = (DownloadTask)list.get(i);
				task.resetNextAttemptTime();
				activeTasks.add(task);
			}

			// Reports the new active count with what 5, and the task sent is the last one in the
			// list, or null when the list is empty.
			sendProgress(activeTasks.size(), 0, 5, task);

		}

		startWorker();
	}

	@Override
	public final void onUpdate(final TransferInfo task) {
		final int callCount = counter.incrementAndGet();

		// only every fifth update is passed on
		if (callCount % 5 == 0) {

			if (task.getTotalBytes() == 0) {
				sendProgress(activeTasks.size(), 0, 5, task);
			} else {
				// For 2048 of 8192 bytes this gives 25, and the zero-total case above keeps a
				// percentage from being computed from a zero total.
				final int percentDone = (int)((float)task.getBytesDone() * 100 / (float)task.getTotalBytes());
				sendProgress(activeTasks.size(), percentDone, 5, task);
			}

			notifyUpdate(task);
		}
	}

	@Override
	public final void onTransferStop() {
		notifyStop();
	}

	@Override
	public final void requeue(final TransferInfo task) {
		synchronized (activeTasks) {
			if (task instanceof DownloadTask) {
				activeTasks.moveToEnd(task);
			}
		}		
	}

	@Override
	public final void remove(final TransferInfo task) {
		synchronized (activeTasks) {
			// The time stamp becomes the finish time. TaskComparator sorts on it.
			task.setTimeStamp(System.currentTimeMillis());
			task.setState(2);
			task.setSuspended(true);
			activeTasks.remove(task);
			sendProgress(activeTasks.size(), 0, 6, task);
		}

		synchronized (finishedTasks) {
			if (task instanceof DownloadTask) {
				finishedTasks.add(task);
			}
			Collections.sort(finishedTasks, comparator);
			// After the newest-first sort the dropped entry has the oldest time stamp, so at most
			// 25 remain.
			if (finishedTasks.size() > 25) {
				finishedTasks.remove(finishedTasks.size() - 1);
			}
		}
		notifyStart();
	}

	@Override
	public final void complete(final TransferInfo task) {
		synchronized (activeTasks) {
			sendProgress(activeTasks.size(), 0, 7, task);
		}
	}

	@Override
	public final void reschedule(final TransferInfo task) {
		synchronized (activeTasks) {
			task.setTimeStamp(System.currentTimeMillis());
			// State 3 and message what 4 are used here, and unlike remove the task is not
			// suspended, though it is still copied into the finished history.
			task.setState(3);

			final boolean contains = activeTasks.contains(task);
			final boolean removed = activeTasks.remove((DownloadTask)task);

			Log.d("DownloadManager", "removed: " + removed + ", contains: " + contains);

			sendProgress(activeTasks.size(), 0, 4, task);
		}

		synchronized (finishedTasks) {
			if (task instanceof DownloadTask) {
				finishedTasks.add(task);
			}
			Collections.sort(finishedTasks, comparator);
			if (finishedTasks.size() > 25) {
				finishedTasks.remove(finishedTasks.size() - 1);
			}
		}
		notifyStart();
	}

	@Override
	public final boolean hasPendingWork() {
		synchronized (activeTasks) {

			return activeTasks.size() > 0;
		}
	}

	@Override
	public final TransferInfo nextItem() {
		synchronized (activeTasks) {
			// An empty list yields the shared IdleTask instead of null.
			return activeTasks.isEmpty() ? IdleTask.getInstance() : (DownloadTask)activeTasks.getFirst();
		}
	}

	@Override
	public final long nextWakeTime() {
		long nextMinRunTime = Long.MAX_VALUE;

		synchronized (activeTasks) {
			for (int i = 0; i < activeTasks.size(); i++) {
				final TransferInfo task = (TransferInfo)activeTasks.get(i);

				Log.v("DownloadManager", task.getClass().getSimpleName() + " " + task.getUploadId() + "nextMinRunTime = " + (task.getNextAttemptTime() - System.currentTimeMillis()));
				nextMinRunTime = Math.min(task.getNextAttemptTime(), nextMinRunTime);
			}
		}
		// Returns the earliest next-attempt time among active tasks, for example 500 for tasks due
		// at 1000 and 500, or 0 when there are none.
		return nextMinRunTime == Long.MAX_VALUE ? 0 : nextMinRunTime;
	}

	public final void stopWorker() {
		if (runner != null) {
			runner.stopRunning();
			// Clearing the field makes the next startWorker build a fresh runner and downloader.
			runner = null;
		}

	}

	public final void startWorker() {
		if (runner != null && runner.isAlive()) {
			// A live runner is woken rather than starting a second one; one that has ended is
			// replaced.
			runner.wakeUp();
			return;
		}
		runner = new UploadRunner(this, new FileDownloader(this));
		runner.start();
	}

	// Waits until no other thread holds the task list lock
	public final void lockLists() {
		synchronized (activeTasks) {
		}
		synchronized (activeTasks) {
		}
	}
}
