/*
 * Shows the photos of DataManager's current album in a grid and can queue the whole album for
 * download through UploadDownloadService. onCreate reuses a retained GridAdapter or builds one,
 * starts and binds the service, and registers the activity as a DataManager listener. onEvent
 * receives collection results and errors and hands the work to runnables on the UI thread. The
 * download menu item shows a cancelable progress dialog and starts GridRefreshTask on a new
 * thread. queueDownloads turns adapter items into DownloadTask objects and passes the list to the
 * service field, which this class never assigns, so it must be set before a download is queued.
 */
package org.alretor.android.yandexphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.alretor.android.yandexphotos.api.download.DownloadTask;
import org.alretor.android.yandexphotos.util2.ActionBarUtils;
import org.alretor.android.yandexphotos.util2.FileUtils;
import org.alretor.android.yandexphotos.data.CollectionListener;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.User;
import org.alretor.android.yandexphotos.data.YandexPhotosKeyChecker;
import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.services.UploadDownloadService;

/**
 * Listens to grid scrolling and clicks, and to DataManager events through CollectionListener.
 */
public class GridActivity extends Activity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CollectionListener {
	
	GridAdapter photoAdapter;
	private int initialPosition = 0;
	private GridView gridView;

	/**
	 * Set to false when the adapter is handed over on a configuration change; onDestroy passes it
	 * to DataManager.removeListener.
	 */
	private boolean listening = true;

	/**
	 * Makes sure the dialog raised by onScroll appears at most once per activity instance.
	 */
	private boolean scrollDialogShown = false;
	/**
	 * Adapter position where the next queueDownloads scan starts; startCollecting resets it to 0.
	 */
	private int downloadIndex = 0;
	ProgressDialog loadingDialog;
	ProgressDialog downloadDialog;
	
	/**
	 * DownloadTask objects built by queueDownloads, in adapter order, before they are handed to
	 * the service in one batch.
	 */
	private ArrayList pendingItems = new ArrayList();

	/**
	 * True from startCollecting until the batch is queued or an error event stops it.
	 */
	boolean collecting = false;
	
	UploadDownloadService service;
	private ServiceConnection serviceConnection = new GridServiceConnection(this);
	/**
	 * Set only once bindService has been called, so onDestroy unbinds only a connection that was
	 * made.
	 */
	private boolean serviceBound = false;

	/**
	 * Only drops the reference; it does not dismiss the dialog.
	 */
	static void clearLoadingDialog(GridActivity activity) {
		activity.loadingDialog = null;
	}

	static void clearDownloadDialog(GridActivity activity) {
		activity.downloadDialog = null;
	}

	static void cancelLoading(GridActivity activity) {
		activity.collecting = false;
	}

	private void postFinished() {
		runOnUiThread(new GridLoadedTask(this));
	}

	/**
	 * Always begins a fresh batch: earlier pending tasks are discarded and the scan starts again
	 * at position 0.
	 */
	protected final void startCollecting() {
		collecting = true;
		pendingItems.clear();
		downloadIndex = 0;
		queueDownloads();
	}

	@Override
	public final void onEvent(String id, Object data, Object data2) {
		// Event ids are matched as literal strings; any other id is ignored.
		if (id.equals("finishedCollectionSuccess"))
			runOnUiThread(new GridUpdateTask(this));

		else if (id.equals("finishedError")) {
			// An unauthorized user closes the loading dialog and ends the activity, and then falls
			// through to the collecting check like any other error.
			if (data instanceof String && ((String)data).equals("errorUnauthorizedUser")) {
				if (loadingDialog != null)
					loadingDialog.dismiss();
				loadingDialog = null;
				finish();
			}
			if (collecting) {
				collecting = false;
				postFinished();
				pendingItems.clear();
				// The text stored here is what onCreateDialog shows as the message of dialog 3.
				getIntent().putExtra("errorMessage", "id: " + data + ", data: " + data2);
				runOnUiThread(new GridErrorTask(this));
			}
		}
	}

	/**
	 * Builds one DownloadTask per item, from downloadIndex onward, until it meets a placeholder.
	 * On a placeholder it saves that index and returns without queuing anything, so pendingItems
	 * keeps the tasks built so far and the next call resumes at that item. Only when the scan
	 * reaches the end of the adapter is collecting cleared and the whole list passed to
	 * service.enqueueDownloads.
	 */
	protected final void queueDownloads() {
		User user = DataManager.getInstance().getUser();
		Album album = DataManager.getInstance().getCurrentItem();
		for (int index = downloadIndex; index < photoAdapter.getCount(); index++) {
			PhotoData photoData = (PhotoData)photoAdapter.getItem(index);
			if (!photoData.isPlaceholder()) {
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.setTitle(photoData.getTitle());
				downloadTask.setUrl(photoData.getLink("edit-media"));
				
				String albumName = album.getName();
				String photoName = photoData.getTitle();
				
				// The file goes under the app storage directory, in a folder named after the
				// sanitized album name and with the sanitized photo title as its name.
				String downloadPath = FileUtils.getStorageDirectory(getApplicationContext())
					+ FileUtils.sanitizeFileName(albumName)
					+ File.separator
					+ FileUtils.sanitizeFileName(photoName);
				
				// The check ignores case, so a path ending in ".JPG" is left as it is, while one
				// ending in ".png" becomes "….png.jpg".
				if (!downloadPath.toLowerCase().endsWith(".jpg"))
					downloadPath = downloadPath + ".jpg";
				downloadTask.setPath(downloadPath);
				downloadTask.setTimeStamp(System.currentTimeMillis());
				downloadTask.setUserLogin(user.getName());
				downloadTask.album = album.getName();
				
				pendingItems.add(downloadTask);
			} else {
				downloadIndex = index;
				if (downloadIndex == photoAdapter.getCount()) {
					collecting = false;
					postFinished();
					service.enqueueDownloads(pendingItems);
				}
				return;
			}
		}
		collecting = false;
		postFinished();
		service.enqueueDownloads(pendingItems);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_activity);
		DataManager.getInstance().addListener(this);
		DataManager.getInstance().checkKey(getApplicationContext());

		// The position opened in the gallery, when given, becomes the grid selection; without the
		// extra it stays 0.
		initialPosition = getIntent().getIntExtra("currentPosition", initialPosition);
		
		// On a configuration change the adapter from onRetainNonConfigurationInstance is reused,
		// so the loaded photos are kept.
		photoAdapter = (GridAdapter)getLastNonConfigurationInstance();
		
		User user = DataManager.getInstance().getUser();
		Album album = DataManager.getInstance().getCurrentItem();
		if (user != null && album != null) {
			
			if (photoAdapter == null) {
				photoAdapter = new GridAdapter(getApplicationContext(), DataManager.getInstance().getCollection(user, album));
				// The loading dialog appears only for an empty new adapter and can be cancelled
				// with the back key.
				if (photoAdapter.getCount() == 0)
					loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
			}

			gridView = (GridView)findViewById(R.id.gridview);
			if (photoAdapter != null) {  
				gridView.setAdapter(photoAdapter);
				// Selected once the grid is laid out: its first layout in touch mode puts the
				// selection back to the first item.
				gridView.post(new GridSelectionTask(gridView, initialPosition));
			}
			gridView.setOnItemClickListener(this);  
			gridView.setOnScrollListener(this);
			
			TextView titleBar = (TextView)findViewById(R.id.title_bar);
			String title = "../" + album.getUserName() + "/" + album.getName();
			if (ActionBarUtils.isHoneycombOrLater()) {
				ActionBarUtils.setActionBarTitle(this, title);
				titleBar.setVisibility(View.GONE);
			} else {
				titleBar.setText(title);
			}
			
			// Starting the service before binding keeps it running after this activity unbinds.
			startService(new Intent(getApplicationContext(), UploadDownloadService.class));
			bindService(new Intent(getApplicationContext(), UploadDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		} else
			finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
			case 3 :
				builder = new AlertDialog.Builder(GridActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.error_title));
				builder.setMessage(getIntent().getStringExtra("errorMessage"));
				builder.setPositiveButton(getString(R.string.close), new GridDismissListener(this));
				dialog = builder.create();
				break;
			case 4 :
				dialog = YandexPhotosKeyChecker.createLiteDialog(this);
				break;
		}
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no current album no menu is shown.
		if (DataManager.getInstance().getCurrentItem() == null)
			return false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_activity_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The progress dialogs are not managed by the activity, so they close with it.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		if (downloadDialog != null)
			downloadDialog.dismiss();
		DataManager.getInstance().removeListener(this, listening);
		if (serviceBound)
			unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		DataManager.getInstance().getQueue().clear();
		Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
		intent.putExtra("currentPosition", position);
		intent.putExtra("albumId", getIntent().getStringExtra("albumId"));
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			case R.id.menu_download_album:
				// The dialog is cancelable, and GridCancelListener gets the cancel; the collecting
				// work runs off the UI thread.
				downloadDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true, new GridCancelListener(this));
				new Thread(new GridRefreshTask(this)).start();
				break;
			case R.id.menu_share_album:
				Album album = DataManager.getInstance().getCurrentItem();
				// The album's alternate URL is put into the send_album_text pattern as argument
				// {0}.
				String body = MessageFormat.format(getString(R.string.send_album_text), album.getAlternateUrl());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/*");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_album_subject));
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(intent, getString(R.string.send_album_title)));
				break;
			default :
				return false;
		}
		return true;
	}

	/**
	 * Hands the adapter to the next instance and turns off the listening flag that onDestroy
	 * passes to DataManager.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		listening = false;
		return photoAdapter;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This uses the grid's own first visible position, not the callback argument. Past
		// position 100, dialog 4 is shown only while DataManager.getStatus() returns 0.
		if (gridView.getFirstVisiblePosition() > 100 && !scrollDialogShown) {
			scrollDialogShown = true;
			if (DataManager.getInstance().getStatus() == 0)
				showDialog(4);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// When getStatus() returns 1 the ad view is hidden every time the activity becomes
		// visible.
		if (DataManager.getInstance().getStatus() == 1) {
			AdView adView = (AdView)findViewById(R.id.ad_layout);
			adView.setVisibility(View.GONE);
		}
	}
}
