/*
 * Shows one album's photos in a swipe Gallery, taking the user and album from the DataManager
 * singleton and the start position from the "currentPosition" extra. Back returns that position to
 * GridActivity. The share and save dialogs list the photo's size variants and pass the chosen one
 * to GalleryPhotoDialogListener. startDownload opens a progress dialog that onEvent then updates
 * from DataManager's progress events. The adapter survives configuration changes, and
 * retainOnDestroy decides whether the download queue is cleared.
 */
package org.alretor.android.yandexphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.CancelToken;
import org.alretor.android.yandexphotos.data.CollectionListener;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.PhotoVariant;
import org.alretor.android.yandexphotos.data.User;
import org.alretor.android.yandexphotos.data.YandexPhotosKeyChecker;
import org.alretor.android.yandexphotos.util2.ActionBarUtils;
import org.alretor.android.yandexphotos.util2.FileUtils;

public class GalleryActivity extends Activity implements AdapterView.OnItemSelectedListener, CollectionListener {
	
	/**
	 * Becomes false only in onRetainNonConfigurationInstance, and the queue is cleared in
	 * onDestroy only while it is true.
	 */
	private boolean retainOnDestroy = true;	
	private int initialPosition = 0;
	/**
	 * Shown in the progress dialog's title and written to the intent extras in onDestroy.
	 */
	private String downloadPath = "";

	/**
	 * Package access lets helper classes drop the cancel token, for example once the dialog's
	 * cancel button is pressed.
	 */
	static void clearDownloader(GalleryActivity activity) {
		activity.downloader = null;
	}

	@Override
	public final void onEvent(String eventName, Object data, Object data2) {
		// "finishedCollectionSuccess" refreshes the view, "errorMessage" passes data2 to
		// GalleryErrorTask, and progress events carry the percentage in data2. Work touching views
		// is posted with runOnUiThread.
		if (eventName.equals("finishedCollectionSuccess")) {
			runOnUiThread(new GalleryRefreshTask(this));
		} else if (eventName.equals("errorMessage")) {			
			runOnUiThread(new GalleryErrorTask(this, data2));
		} else if (eventName.equals("changedItemDownloadProgress")) {
			Log.d(GalleryActivity.class.getSimpleName(), "eventUpdate(), (data instanceof Integer): " + (data2 instanceof Integer) + ", " + downloadDialog + ")");			
			if (downloadDialog == null) {
				// If no dialog exists yet and progress is already above 95, no dialog is shown
				// because the download is nearly done. A first event of 97 shows nothing, while 50
				// posts GalleryDelayedDialogTask.
				if ((data2 instanceof Integer) && (((Integer)data2) > 95)) {
					Log.d(GalleryActivity.class.getSimpleName(), "eventUpdate(), skip showDialog(DIALOG_DOWNLOAD_PROGRESS)");
				} else {					
					runOnUiThread(new GalleryDelayedDialogTask(this));
				}				
			} else if ((data2 instanceof Integer) && (downloadDialog != null)) {
				Integer value = (Integer)data2;
				ProgressBar bar = (ProgressBar)downloadDialog.findViewById(R.id.current_download);
				Log.d(GalleryActivity.class.getSimpleName(), "eventUpdate(), progressBar: " + bar);
				if (bar != null) {
					bar.setProgress(value);
				}
				// dismiss keeps the managed dialog cached, so the next showDialog reuses it and
				// onPrepareDialog refreshes its title.
				if (value == 100) {
					downloadDialog.dismiss();
				}
			}
		}
	}

	static final int DIALOG_SHARE = 1;
	static final int DIALOG_SAVE = 0;
	static final int DIALOG_DOWNLOAD_PROGRESS = 2;
	static final int DIALOG_ERROR = 3;
	private static final int DIALOG_DOWNLOAD_KEY = 4;
	
	GalleryAdapter adapter;
	Dialog downloadDialog;
	CancelToken downloader;
	
	/**
	 * downloadPath must be set first because building and preparing the progress dialog reads it.
	 * The dialog is shown before the download starts, so downloadDialog already exists when
	 * progress events arrive.
	 */
	public final void startDownload(String url, String destination) {
		downloadPath = destination;
		showDialog(DIALOG_DOWNLOAD_PROGRESS);		
		downloader = DataManager.getInstance().downloadFile(url, destination);		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        // Starts at the first photo when the extra is absent.
        initialPosition = getIntent().getIntExtra("currentPosition", initialPosition);
        downloadPath = getIntent().getStringExtra("downloadFilePath");
        DataManager.getInstance().addListener(this);
		DataManager.getInstance().checkKey(getApplicationContext());
		adapter = (GalleryAdapter)getLastNonConfigurationInstance();
		User user = DataManager.getInstance().getUser();
		Album currentItem = DataManager.getInstance().getCurrentItem();		
		if (adapter == null) {			
			// Built from the DataManager collection for the current user and album, but only when
			// no retained adapter came back.
			adapter = new GalleryAdapter(getApplicationContext(), DataManager.getInstance().getCollection(user, currentItem));
		}		
		Gallery gallery = (Gallery)findViewById(R.id.gallery);
		gallery.setOnItemSelectedListener(this);
		if (adapter != null) {			
			gallery.setAdapter(adapter);
			gallery.setSelection(initialPosition);
			TextView counter = (TextView)findViewById(R.id.counter);
			// The counter is 1-based: position 0 of 20 photos reads "1/20".
			counter.setText((initialPosition + 1) + "/" + adapter.getCount());
		}
		TextView title = (TextView)findViewById(R.id.title_bar);
		// The title reads "../" + user name + "/" + album name.
		String titleText = "../" + currentItem.getUserName() + "/" + currentItem.getName();
		if (ActionBarUtils.isHoneycombOrLater()) {
			ActionBarUtils.setActionBarTitle(this, titleText); 
			title.setVisibility(View.GONE);
		} else {
			title.setText(titleText);
		}
    }
    
    private boolean keyCheckShown = false;
    @Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		Gallery gallery = (Gallery)findViewById(R.id.gallery);
		TextView counter = (TextView)findViewById(R.id.counter);
		counter.setText((gallery.getSelectedItemPosition() + 1) + "/" + adapter.getCount());
		
		// After the selection passes index 100, the key dialog is shown once per activity
		// instance, and only when DataManager's status is 0.
		if (gallery.getSelectedItemPosition() > 100 && !keyCheckShown) {
			keyCheckShown = true;
			if (DataManager.getInstance().getStatus() == 0) {
				showDialog(DIALOG_DOWNLOAD_KEY);
			}
		}
	}
	
    @Override
	public void onNothingSelected(AdapterView parent) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back starts GridActivity with the shown photo's position and finishes this activity, so
		// the grid can open at that photo.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), GridActivity.class);
			intent.putExtra("currentPosition", ((Gallery)findViewById(R.id.gallery)).getSelectedItemPosition());
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_share_photo: {
				// Built anew, so the sizes and the file name are the shown photo's.
				removeDialog(DIALOG_SHARE);
				showDialog(DIALOG_SHARE);
				break;
			}
			case R.id.menu_download_image: {
				removeDialog(DIALOG_SAVE);
				showDialog(DIALOG_SAVE);
				break;
			}				
			default:
		        return false;
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		Gallery gallery = (Gallery)findViewById(R.id.gallery);
		if (gallery == null) {
			return false;
		}
		// The menu is inflated only while a photo is selected, and returning false shows no menu.
		PhotoData selected = (PhotoData)gallery.getSelectedItem();
		if (selected == null) {
			return result;
		}

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.gallery_activity_menu, menu);	    
	    result = true;
	    
		return result;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainOnDestroy = false;
		return adapter;
	}
	
	@Override
	protected void onDestroy() {
		Gallery gallery = (Gallery)findViewById(R.id.gallery);
		// Position and download path are written to this activity's intent as extras.
		getIntent().putExtra("currentPosition", gallery.getSelectedItemPosition());
		getIntent().putExtra("downloadFilePath", downloadPath);
		DataManager.getInstance().removeListener(this, retainOnDestroy);
		if (retainOnDestroy) {
			// The download queue is emptied only when the activity really ends, not on a
			// configuration change.
			DataManager.getInstance().getQueue().clear();
		}
		super.onDestroy();		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show of a managed dialog, so a cached progress or error dialog picks up
		// the current path or message.
		switch (id) {
			case DIALOG_DOWNLOAD_PROGRESS: {
				TextView title = (TextView)dialog.findViewById(R.id.dialog_title);				
				title.setText(getString(R.string.download_title) + "\n" + downloadPath);
				break;
			}
			case DIALOG_ERROR: {
				if (dialog instanceof AlertDialog) {
					((AlertDialog)dialog).setMessage(getIntent().getStringExtra("errorMessage"));
				}
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DIALOG_SHARE:
			case DIALOG_SAVE: {
				Gallery gallery = (Gallery)findViewById(R.id.gallery);
				PhotoData data = (PhotoData)gallery.getSelectedItem();					
				// The file lies in the storage directory and is named after the sanitized title.
				// ".jpg" is appended unless the name already ends with it in any case: "Sunset"
				// becomes "Sunset.jpg", while "a.JPG" is kept.
				final String downloadFile = 
					FileUtils.getStorageDirectory(this.getApplicationContext()) + FileUtils.sanitizeFileName(data.getTitle());
				String fileName  = null;
				if (!downloadFile.toLowerCase().endsWith(".jpg")) {
					fileName = downloadFile + ".jpg";
				} else {
					fileName = downloadFile;
				}
				
				final Vector photos = data.getVariants();
				// Labels read "widthxheight" in variant order, so item i matches photos element i.
				// The dialog id passed to the listener tells share from save.
				final String[] sizes = new String[photos.size()];
				for (int i = 0; i < sizes.length; i++) {
					sizes[i] = "" + ((PhotoVariant)photos.elementAt(i)).getWidth() + "x" + ((PhotoVariant)photos.elementAt(i)).getHeight();
				}			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    	    builder.setTitle(getString(R.string.select_image_sizes));
	    	    builder.setItems(sizes, new GalleryPhotoDialogListener(this, id, photos, fileName));
				dlg = builder.create();
				break;
			}
			case DIALOG_DOWNLOAD_PROGRESS: {
				// A progress dialog that is still open is dismissed before a new one replaces it.
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.download_dialog, (ViewGroup)findViewById(R.id.layout_root));
				final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.current_download);
				progressBar.setProgress(0);
				TextView title = (TextView)layout.findViewById(R.id.dialog_title);
				// The layout's own title text is kept, and the path goes on a new line.
				title.setText(title.getText() + "\n" + downloadPath);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				builder.setPositiveButton(getString(R.string.cancel), new GalleryClearListener(this));
				downloadDialog = builder.create();
				dlg = downloadDialog;
				break;
			}
			case DIALOG_ERROR: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle(getString(R.string.error_title));
	    	    builder.setMessage(getIntent().getStringExtra("errorMessage"));
	    	    builder.setPositiveButton(getString(R.string.close), new GalleryDismissListener(this));
	        	dlg = builder.create();
				break;
			}
			case DIALOG_DOWNLOAD_KEY: {
				dlg = YandexPhotosKeyChecker.createLiteDialog(this);
				break;
			}
		}
		if (dlg != null) {
			// Touches outside the dialog never close it.
			dlg.setCanceledOnTouchOutside(false);
		}
		return dlg;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// When DataManager's status is 1 the ad view is hidden.
		if (DataManager.getInstance().getStatus() == 1) {
			AdView adLayout = (AdView)this.findViewById(R.id.ad_layout);
			adLayout.setVisibility(View.GONE);
		}
	}
}
