/*
 * Lists the transfers kept by UploadDownloadService and lets the user view, retry or delete
 * entries. onCreate starts and binds the service and starts HistoryLoaderThread. The service
 * callbacks arrive through TransferListener and are posted to a Handler as UI refreshes and
 * progress updates. A tap or long press selects currentEntry, and the context menu and dialogs 0
 * and 1 then act on that entry. The scroll position and the selected entry are kept across
 * recreation.
 */
package org.alretor.android.yandexphotos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.alretor.android.yandexphotos.util2.ActionBarUtils;
import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.TransferListener;
import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.services.UploadDownloadService;

public class HistoryActivity extends ListActivity implements TransferListener {
	
	/**
	 * Gets its items from service.getQueue(), so any refresh needs the service field to be set.
	 */
	UploadHistoryAdapter adapter;
	/**
	 * Created with the activity, so the runnables posted from transfer callbacks run on the UI
	 * thread.
	 */
	Handler handler = new Handler();
	/**
	 * First visible row saved in the state bundle; -1 means there is nothing to restore.
	 */
	int savedPosition = -1;
	
	final Runnable refreshTask = new HistoryReloadRunnable(this);

	UploadDownloadService service;
	/**
	 * The entry the context menu, dialogs and view action refer to; it is kept across a
	 * configuration change.
	 */
	UploadInfo currentEntry;
	
	private ServiceConnection serviceConnection = new HistoryServiceConnection(this);

	// Reloads the entries from the service and restores the saved scroll position once.
	void reloadList() {
		adapter.setItems(service.getQueue());
		if (savedPosition != -1) {
			((ListView)findViewById(android.R.id.list)).setSelection(savedPosition);
			savedPosition = -1;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * An entry counts as in progress while bytes done are below the getTotalBytes value.
	 */
	private static boolean isInProgress(TransferInfo info) {
		return info.getBytesDone() < info.getTotalBytes();
	}

	/**
	 * Does nothing when there is no selected entry or when its MIME type is the empty string.
	 * FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack.
	 */
	private void openEntry() {
		if (currentEntry == null)
			return;
		Log.v("HistoryActivity", "Image uri is: " + currentEntry.getUri().toString());
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String mimeType = currentEntry.getMimeType();
		Log.v("HistoryActivity", "mimeType: " + mimeType);
		if (!"".equals(mimeType)) {
			intent.setDataAndType(currentEntry.getUri(), mimeType);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	@Override
	public final void onTransferStart() {
		// Posting the shared refreshTask reloads the list on the UI thread; deletion and history
		// clearing call this too.
		handler.post(refreshTask);
	}
	
	@Override
	public final void onTransferStop() {

	}
	
	@Override
	public final void onUpdate(TransferInfo info) {
		// Percent, capped at 100: 512 of 2048 bytes gives 25. When getTotalBytes is zero and some
		// bytes are done the result is 100; with no bytes done it is NaN, which casts to 0.
		handler.post(new ProgressBarUpdater(this, info.getUploadId(), (int)Math.min(100, info.getBytesDone() * 100.0f / info.getTotalBytes())));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items are added by title resource without ids, so the click is matched by comparing
		// titles. "alert_dialog_title" opens the delete confirmation, dialog 0, and "retry_upload"
		// opens dialog 1.
		if (item.getTitle().equals(getString(R.string.retry_upload)))
			showDialog(1);
		else if (item.getTitle().equals(getString(R.string.alert_dialog_title)))
			showDialog(0);
		else if (item.getTitle().equals(getString(R.string.view)))
			openEntry();
		else if (item.getTitle().equals(getString(R.string.delete_entry))) {
			// Removes the entry from the service, updates the adapter at once, and then posts a
			// full reload.
			if (currentEntry != null) {
				service.removeItem(currentEntry);
				adapter.setItems(service.getQueue());
				onTransferStart();
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);

		
		// On Honeycomb or later the action bar holds the title and the layout's title bar is
		// hidden; before that the title bar shows it.
		TextView titleBar = (TextView)findViewById(R.id.title_bar);
		if (ActionBarUtils.isHoneycombOrLater()) {
			ActionBarUtils.setActionBarTitleAndUp(this, R.string.uploads, true);
			titleBar.setVisibility(View.GONE);
		} else {
			titleBar.setText(R.string.uploads);
		}
		
		adapter = new UploadHistoryAdapter(getApplicationContext(), DataManager.getInstance().getStorage(getApplicationContext()));
		this.setListAdapter(adapter);
		ListView listView = (ListView)findViewById(android.R.id.list);
		registerForContextMenu(listView);
		listView.setOnItemLongClickListener(new HistoryItemLongClickListener(this));
		// Each divider is one pixel high and fades from transparent to white and back across the
		// row.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT });
    	listView.setDivider(gradientDrawable);
    	listView.setDividerHeight(1);
    	// This value is applied once by reloadList, after the service list has loaded.
    	if (savedInstanceState != null)
			savedPosition = savedInstanceState.getInt("firstVisiblePosition", -1);

    	currentEntry = (UploadInfo)getLastNonConfigurationInstance();
    	
    	startService(new Intent(getApplicationContext(), UploadDownloadService.class));
    	bindService(new Intent(getApplicationContext(), UploadDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    	
    	HistoryLoaderThread loaderThread = new HistoryLoaderThread(this);
    	loaderThread.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// "View" is always offered. A suspended entry adds retry and delete; an entry that is
		// neither in progress nor ready adds delete; any other entry adds the title that leads to
		// dialog 0.
		menu.add(R.string.view);
		if (currentEntry != null) {
			if (currentEntry.isSuspended()) {
				menu.add(R.string.retry_upload);
				menu.add(R.string.delete_entry);
			} else if (!isInProgress(currentEntry) && !currentEntry.isReady())
				menu.add(R.string.delete_entry);
			else
				menu.add(R.string.alert_dialog_title);
		}
		// A menu with only "View" means no entry is selected.
		if (menu.size() == 1)
			openEntry();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = new AlertDialog.Builder(HistoryActivity.this)
					.setTitle(R.string.alert_dialog_title)
					.setPositiveButton(R.string.alert_dialog_yes, new DeleteItemClickListener(this))
					.setNegativeButton(R.string.alert_dialog_no, new DeleteCancelClickListener(this))
					.create();
				break;
			case 1:
				dialog = new AlertDialog.Builder(HistoryActivity.this)
					.setTitle(R.string.retry_upload)
					.setPositiveButton(R.string.alert_dialog_yes, new ConfirmItemClickListener(this))
					.setNegativeButton(R.string.alert_dialog_no, new ConfirmCancelClickListener(this))
					.create();
				break;
		}
		return dialog;
	}

					
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_activity_menu, menu);
		return true;
	};

	@Override
	protected void onDestroy() {
		// The service may not be connected yet, so its calls are guarded; it was bound in
		// onCreate, so unbinding always follows.
		super.onDestroy();
		adapter.release();
		if (service != null) {
			service.stopIfIdle();
			service.removeListener(this);
		}
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// An entry that is not suspended, not in progress and not ready opens at once; all others
		// show the context menu.
		currentEntry = (UploadInfo)l.getItemAtPosition(position);
		
		if (!currentEntry.isSuspended() && !isInProgress(currentEntry) && !currentEntry.isReady()) {
			openEntry();
			return;
		}
		
		openContextMenu(l);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			case R.id.menu_clear_history :
				// Clearing history takes the same update-then-reload path as deleting one entry.
				// Every menu item counts as handled.
				service.clearHistory();
				adapter.setItems(service.getQueue());
				onTransferStart();
				break;
		}
		return true;
	};

	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentEntry;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the first visible row so that onCreate and reloadList can scroll back to it.
		ListView list = (ListView)findViewById(android.R.id.list);
		outState.putInt("firstVisiblePosition", list.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}
}
