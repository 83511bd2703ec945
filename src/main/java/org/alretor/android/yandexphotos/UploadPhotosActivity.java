/*
 * Prepares a batch of images handed over by an intent and queues it with the upload service.
 * Images come from one shared stream, a multiple share, or a "data" list of bundles. Each is
 * resolved through MediaStore or the file itself, kept only if its mime type contains "image", and
 * sorted with TimeComparator. Selecting a gallery item rebinds four listeners so the title, access
 * and checkbox controls edit that item. Choosing a user asks DataManager for albums, whose results
 * return through onEvent, and the upload button stamps every item and enqueues them.
 */
package org.alretor.android.yandexphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.alretor.android.yandexphotos.api.model.TimeComparator;
import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.util2.ActionBarUtils;
import org.alretor.android.yandexphotos.util2.FileUtils;
import org.alretor.android.yandexphotos.data.YandexPhotosKeyChecker;
import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.CollectionListener;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.HttpStatusException;
import org.alretor.android.yandexphotos.data.User;
import org.alretor.android.yandexphotos.services.UploadDownloadService;

/**
 * Acts as listener for its own button clicks, spinner and gallery selections, and DataManager
 * events, so each callback branches on view id or adapter identity.
 */
public class UploadPhotosActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CollectionListener {

	/**
	 * Holds only users with a non-empty password, in DataAccess order; spinner positions index
	 * straight into it, and onStart shows login dialog 0 when it is empty.
	 */
	private ArrayAdapter usersAdapter;
	/**
	 * Replaced as a whole by applyAlbums each time an album list arrives, and null until the first
	 * list does.
	 */
	ArrayAdapter albumsAdapter;

	/**
	 * Either built from the intent's images or taken back from getLastNonConfigurationInstance, so
	 * per-item edits survive a configuration change.
	 */
	private UploadGalleryAdapter galleryAdapter;


	/**
	 * This and the three listeners below each point at the gallery item currently selected;
	 * onItemSelected retargets them together.
	 */
	private UploadTextListener titleWatcher;

	private UploadSpinnerListener accessChangeListener;

	private UploadCheckListener commentsListener;

	private UploadOptionListener hideOriginalListener;

	private ArrayAdapter accessAdapter;

	private EditText titleField;

	private TextView counterView;

	private Spinner accessSpinner;

	private CheckBox disableCommentsBox;

	private CheckBox hideOriginalBox;

	/**
	 * Cleared by onRetainNonConfigurationInstance, so a destroy caused by a configuration change
	 * skips saving the image cache and stopping the service.
	 */
	private boolean saveOnDestroy = true;

	/**
	 * Used to queue uploads in onClick and to call stopIfIdle in onDestroy, where it may still be
	 * null.
	 */
	UploadDownloadService service;

    private ServiceConnection serviceConnection = new UploadServiceConnection(
            this);

	/**
	 * Package-visible so helper runnables can reach it; clearProgressDialog only drops the
	 * reference, while onStart and onDestroy dismiss it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Reads from the same private preferences file that onDestroy writes; a missing key yields
	 * null, which selectSpinnerItem treats as no match.
	 */
	final String getSetting(final String key) {
		return getSharedPreferences("GeneralAppSettings", Context.MODE_PRIVATE).getString(key,
				null);
	}

	/**
	 * Returns the launching intent's images, possibly none, after addImagesFromUri has filtered
	 * them and TimeComparator has ordered them.
	 */
	private ArrayList getIntentImages() {
		ArrayList<UploadInfo> list = new ArrayList<UploadInfo>();
		// ACTION_SEND carries one stream Uri in its extras; the multiple form below is compared
		// ignoring case.
		if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
			Uri uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
			addImagesFromUri(uri, list);
        } else if (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris)
                addImagesFromUri(uri, list);
		} else {
            // Any other action reads a "data" list of bundles, each holding its Uri under "uri"; a
            // missing list leaves the result empty.
            final ArrayList<Bundle> bundles = getIntent()
                .getParcelableArrayListExtra("data");
            if (bundles != null) {
                for (Bundle bundle : bundles) {
                    Uri uri = bundle.getParcelable("uri");
                    addImagesFromUri(uri, list);
                }
            }
        }

        // Sorting after all routes makes the gallery order independent of the order in which the
        // intent listed the images.
        Collections.sort(list, new TimeComparator());

		return list;
	}

	/**
	 * The mime type is kept through setMimeType and the byte size through setTotalBytes, and
	 * visibility starts at 0.
	 */
	private static UploadInfo createPhotoItem(
			final String mimeType, final int size, final Uri uri,
			final String title, final long sortTime) {
		UploadInfo item = new UploadInfo();
		item.setMimeType(mimeType);
		item.setUri(uri);
		item.setTotalBytes(size);
		item.setTitle(title);
        item.setVisibility(0);
		item.setSortTime(sortTime);
		return item;
	}

	/**
	 * Appends at most one UploadInfo per Uri to dest; a Uri that can't be resolved, or whose mime
	 * type lacks "image", adds nothing.
	 */
	private void addImagesFromUri(final Uri uri, final ArrayList dest) {

		// A content Uri is queried directly for file path, mime type, size, display name and date
		// added, and only the first row is used.
		if (uri.getScheme().equals("content")) {
			final String[] projection = new String[] {
                    MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATE_ADDED, };
			final Cursor cursor = getContentResolver().query(uri, projection,
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String path = cursor.getString(0);
					// Without a file path the item is dropped, since the upload item keeps a file
					// Uri built from that path.
					if (path == null) {
						cursor.close();
						return;
					}
					Uri fileUri = Uri.fromFile(new File(path));
					final String mimeType = cursor.getString(1);
					int size = cursor.getInt(2);
					// A size of 0 from the provider falls back to the file length, cast to int; a
					// missing file gives 0 again.
					if (size == 0) {
						File file = new File(cursor.getString(0));
						size = (int) file.length();
					}
					final String title = cursor.getString(3);
					// Substring test: "image/jpeg" passes, while "video/mp4" or a null type is
					// skipped.
					if (mimeType != null && mimeType.indexOf("image") != -1) {
						dest.add(createPhotoItem(mimeType, size, fileUri,
								title, cursor.getLong(4)));
					}
				}
				cursor.close();
			}
		} else {
			// Any other scheme is treated as a file path and looked up by its DATA column in the
			// external images table.
			final String where = MediaStore.Images.Media.DATA + "=?";

			final String[] projection = new String[] {
                    MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATE_ADDED, };

			final Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					where, new String[] { uri.getPath() }, null);

			if (cursor == null || cursor.getCount() == 0) {
				// external provider doesn't know about file
				File file = new File(uri.getPath());
				int size = (int) file.length();
				String title = file.getName();
				// The mime type comes from the last path segment's extension, e.g. "IMG_1.jpg"
				// gives "jpg" and then "image/jpeg"; an unknown extension gives null and drops the
				// file.
				String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(
								MimeTypeMap.getFileExtensionFromUrl(uri
										.getLastPathSegment()));
				if (mimeType != null && mimeType.indexOf("image") != -1) {
					dest.add(createPhotoItem(mimeType, size, uri, title,
							file.lastModified()));
				}
			} else {
				// Only the first matching row is read; here the item keeps the Uri as passed
				// rather than a rebuilt file Uri.
				cursor.moveToFirst();
				final String mimeType = cursor.getString(0);
				int size = cursor.getInt(1);
				if (size == 0) {
					File file = new File(uri.getPath());
					size = (int) file.length();
				}
				final String title = cursor.getString(2);
				if (mimeType != null && mimeType.indexOf("image") != -1) {
					dest.add(createPhotoItem(mimeType, size, uri, title,
							cursor.getLong(3)));
				}
			}

			// Closed after either branch, including the file-only branch when the query returned
			// an empty cursor.
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Selects the first item whose toString equals name; a null name or no match leaves the
	 * spinner's selection as it was.
	 */
	private static void selectSpinnerItem(final Spinner spinner,
			final ArrayAdapter adapter, final String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(name)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	// Fills the albums spinner and restores the last selected album.
	static void applyAlbums(final UploadPhotosActivity activity, final Vector albums) {
		// A new adapter per call means a fresh album list replaces the previous user's albums
		// rather than adding to them.
		activity.albumsAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
		activity.albumsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < albums.size(); i++) {
			activity.albumsAdapter.add((Album) albums.elementAt(i));
		}
		Spinner albumsSpinner = (Spinner) activity.findViewById(R.id.albums);
		albumsSpinner.setAdapter(activity.albumsAdapter);
		selectSpinnerItem(albumsSpinner, activity.albumsAdapter,
				activity.getSetting("lastSelectedAlbum"));
	}

	/**
	 * Drops the reference only; it does not dismiss the dialog.
	 */
	static void clearProgressDialog(final UploadPhotosActivity activity) {
		activity.progressDialog = null;
	}

	/**
	 * Routes DataManager events to UI-thread runnables; runOnUiThread runs at once when already on
	 * the UI thread and posts otherwise.
	 */
	@Override
	public final void onEvent(final String event, final Object data,
			final Object extra) {
		if (event.equals("finishedAlbumSuccess"))
			runOnUiThread(new UploadFinishTask(this, data, extra));
		else if (event.equals("finishedError")
				&& data instanceof String) {
			// Error events carry a String tag in data and the cause in extra; events whose data
			// isn't a String are ignored.
			String tag = (String) data;
			if (tag.equals("errorCantFindUsers"))
				runOnUiThread(new UploadErrorRunnable(this, extra));
			else {
				if (tag.equals("errorUnauthorizedUser")
						&& extra instanceof HttpStatusException) {
					HttpStatusException exception = (HttpStatusException) extra;
					// Matching is by substring: "expired_token" leads to the delayed progress
					// dialog. Because && binds tighter than ||, either "Wrong" with
					// "Authorization" or "Access" with "denied" leads to the error dialog, so
					// "Access denied" matches and other texts are ignored.
					if (exception.getMessage().indexOf("expired_token") != -1)
						runOnUiThread(new DelayedProgressDialogRunnable(this));
					else if (exception.getMessage().indexOf("Wrong") != -1
							&& exception.getMessage().indexOf("Authorization") != -1
							|| exception.getMessage().indexOf("Access") != -1
							&& exception.getMessage().indexOf("denied") != -1)
						runOnUiThread(new DelayedErrorDialogRunnable(this));
				}
			}
		}
	}

	/**
	 * Handles the upload button and the expander that shows or hides the details panel.
	 */
	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.upload_button) {
			// Status 0 shows dialog 4 instead of uploading, status 1 uploads to the selected album,
			// and any other status, or no album to select, does nothing.
			if (DataManager.getInstance().getStatus() == 0) {
				showDialog(4);
			} else if (DataManager.getInstance().getStatus() == 1 && ((Spinner) findViewById(R.id.albums)).getSelectedItem() != null) {
				// User and album are read by spinner position from their adapters, so both
				// adapters must still hold the items the spinners show.
				Spinner usersSpinner = (Spinner) findViewById(R.id.users);
				User user = (User) usersAdapter.getItem(usersSpinner
						.getSelectedItemPosition());
				Spinner albumsSpinner = (Spinner) findViewById(R.id.albums);
				Album album = (Album) albumsAdapter.getItem(albumsSpinner
						.getSelectedItemPosition());
				// The album URL becomes each item's destination, while the album name is stored as
				// its label.
				final String albumURL = album.getUrl();

				final String albumTitle = album.getName();
				final ArrayList<UploadInfo> uploadItems = new ArrayList<UploadInfo>();
				// Each gallery item is stamped with the user name (via setUserLogin), the album
				// title and URL, and the current time (via setTimeStamp). All items are then queued in
				// one call.
				for (int pos = 0; pos < galleryAdapter.getCount(); pos++) {
					UploadInfo upload = galleryAdapter.getUpload(pos);
					upload.setUserLogin(user.getName());
					upload.album = albumTitle;
					upload.setDestUrl(albumURL);
					upload.setTimeStamp(System.currentTimeMillis());
					uploadItems.add(upload);
				}
				// The service was started as well as bound in onCreate, so it outlives this
				// activity, which closes right after queueing.
				service.enqueueUploads(uploadItems);

				finish();
			}
		} else if (view.getId() == R.id.more) {
			ImageView image = (ImageView) findViewById(R.id.more_image);
			LinearLayout panel = (LinearLayout) findViewById(R.id.details);
			// GONE also removes the panel from the layout, and the expander icon mirrors the new
			// state.
			if (panel.getVisibility() == View.VISIBLE) {
				panel.setVisibility(View.GONE);
				image.setImageResource(R.drawable.expander_ic_minimized);
			} else {
				panel.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.expander_ic_maximized);
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload_photos_activity);

		// On Honeycomb and later the action bar shows the title, so the layout's own title bar, if
		// present, is hidden.
		if (ActionBarUtils.isHoneycombOrLater()) {
			ActionBarUtils.setActionBarTitleAndUp(this, R.string.app_name,
					false);
			View titleBar = findViewById(R.id.title_bar);
			if (titleBar != null)
				titleBar.setVisibility(View.GONE);
		}

		final DataManager dataManager = DataManager.getInstance();
		// Registered before any DataManager request so results reach onEvent; onDestroy removes it
		// again.
		dataManager.addListener(this);
		DataManager.checkKey(getApplicationContext());

		// Non-null only when a previous instance handed back its adapter during a configuration
		// change.
		galleryAdapter = (UploadGalleryAdapter) getLastNonConfigurationInstance();

		usersAdapter = new ArrayAdapter(this, R.layout.spinner_item);
		usersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Vector<User> users = DataAccess.getUsers(getApplicationContext());

		for (int i = 0; i < users.size(); i++) {
			User user = users.elementAt(i);
			// Users with an empty password are left out and can't be chosen.
			if (user.hasEmptyPassword())
				continue;
			usersAdapter.add(user);
		}

		Spinner usersSpinner = (Spinner) this.findViewById(R.id.users);
		usersSpinner.setAdapter(usersAdapter);
		// Selecting a user calls onItemSelected, which fetches that user's albums.
		usersSpinner.setOnItemSelectedListener(this);

		String lastUser = getSetting("lastSelectedUser");
		// Restores the user that was selected when the activity was last destroyed.
		selectSpinnerItem(usersSpinner, usersAdapter, lastUser);

		titleField = (EditText) findViewById(R.id.title);
		counterView = (TextView) findViewById(R.id.counter);

		// Each listener receives this activity; the item it edits is set later by onItemSelected.
		titleWatcher = new UploadTextListener(this);
		accessChangeListener = new UploadSpinnerListener(this);
		commentsListener = new UploadCheckListener(this);
		hideOriginalListener = new UploadOptionListener(this);

		accessSpinner = (Spinner) findViewById(R.id.access);
		accessAdapter = ArrayAdapter.createFromResource(this,
				R.array.access_array, android.R.layout.simple_spinner_item);
		accessAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accessSpinner.setAdapter(accessAdapter);
		accessSpinner.setVisibility(View.VISIBLE);

		disableCommentsBox = (CheckBox) findViewById(R.id.disable_comments);
		hideOriginalBox = (CheckBox) findViewById(R.id.hide_original);
		Button uploadButton = (Button) findViewById(R.id.upload_button);
		uploadButton.setOnClickListener(this);
		LinearLayout moreButton = (LinearLayout) findViewById(R.id.more);
		moreButton.setOnClickListener(this);

		Gallery gallery = (Gallery) findViewById(R.id.gallery);

		// Images are read from the intent only on a fresh start, so a rotation keeps the retained
		// items and their edits.
		if (galleryAdapter == null)
			galleryAdapter = new UploadGalleryAdapter(getApplicationContext(),
					getIntentImages(), dataManager
							.getStorage(getApplicationContext()));

		gallery.setAdapter(galleryAdapter);
		// Gallery selections share onItemSelected with the users spinner and are told apart by
		// adapter.
		gallery.setOnItemSelectedListener(this);

		// With no image passing the filters there is nothing to upload, so the button stays
		// disabled.
		uploadButton.setEnabled(galleryAdapter.getCount() > 0);

		// Starting the service before binding keeps it running after unbindService in onDestroy;
		// the binding supplies the service reference.
		this.startService(new Intent(this.getApplicationContext(),
				UploadDownloadService.class));

        this.bindService(new Intent(this.getApplicationContext(),
                UploadDownloadService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
	}

	/**
	 * Builds managed dialogs by id. The activity creates each once and reuses it, so dialog 1
	 * reads its message from the intent only the first time, and unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			LayoutInflater factory1 = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with the activity's layout_root view as parent, and the private-access box
			// below is forced on and locked.
			final View textEntryView1 = factory1.inflate(
                    R.layout.login_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			EditText loginText1 = (EditText) textEntryView1
					.findViewById(R.id.user_login);
			final CheckBox privateBox1 = (CheckBox) textEntryView1
					.findViewById(R.id.enable_private_access);
			privateBox1.setChecked(true);
			privateBox1.setEnabled(false);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(
					this);
			builder1.setView(textEntryView1);
			builder1.setPositiveButton(getString(R.string.ok),
					new UploadWithNameListener(this, privateBox1, loginText1));
			builder1.setNegativeButton(getString(R.string.cancel),
					new DismissAndFinishListener(this));
			dialog = builder1.create();
			dialog.setTitle(R.string.login_dlg_title);
			break;

		case 1:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					this);
			builder2.setIcon(android.R.drawable.ic_dialog_alert);
			builder2.setTitle(getString(R.string.error_title));
			builder2.setMessage(getIntent().getStringExtra("errorMessage"));
			builder2.setPositiveButton(getString(R.string.close),
					new UploadDismissListener(this));
			dialog = builder2.create();
			break;

		case 2:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(
					this);
			builder3.setIcon(android.R.drawable.ic_dialog_alert);
			builder3.setTitle(getString(R.string.error_title));
			builder3.setMessage(getString(R.string.error_expired_token));
			builder3.setPositiveButton(getString(R.string.yes),
					new RetryLastUploadListener(this));
			builder3.setNegativeButton(getString(R.string.no),
					new UploadErrorDismissListener(this));
			dialog = builder3.create();
			break;

		case 3:
			AlertDialog.Builder builder4 = new AlertDialog.Builder(
					this);
			builder4.setIcon(android.R.drawable.ic_dialog_alert);
			builder4.setTitle(getString(R.string.error_title));
			builder4.setMessage(getString(R.string.error_unauthorized));
			builder4.setPositiveButton(getString(R.string.yes),
					new RetryUploadListener(this));
			builder4.setNegativeButton(getString(R.string.no),
					new UploadCancelDismissListener(this));
			dialog = builder4.create();
			break;

		case 4:
			dialog = YandexPhotosKeyChecker.createLiteDialog(this);
			break;
        }

		// No dialog built here closes on an outside touch.
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Dismissing first keeps a showing dialog from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		Spinner usersSpinner = (Spinner) findViewById(R.id.users);
		// A position of -1 means nothing is selected, and the matching preference is then left
		// unchanged.
		User currentUser = usersSpinner.getSelectedItemPosition() != -1 ? (User) usersAdapter
				.getItem(usersSpinner.getSelectedItemPosition())
				: null;

		Spinner albumsSpinner = (Spinner) findViewById(R.id.albums);
		Album currentAlbum = albumsSpinner.getSelectedItemPosition() != -1 ? (Album) albumsAdapter
				.getItem(albumsSpinner.getSelectedItemPosition())
				: null;

		final SharedPreferences.Editor editor = getSharedPreferences(
				"GeneralAppSettings", Context.MODE_PRIVATE).edit();
		if (currentUser != null)
			editor.putString("lastSelectedUser", currentUser.getName());
		if (currentAlbum != null)
			editor.putString("lastSelectedAlbum", currentAlbum.getName());
		// commit writes synchronously, so the choices are stored before the activity is gone.
		editor.commit();

		// Skipped when the activity is only being recreated, since the same batch carries on in
		// the next instance.
		if (saveOnDestroy) {
			DataAccess.saveImageCache(FileUtils
					.getStorageDirectory(getApplicationContext()), DataManager
					.getInstance().getStorage(getApplicationContext()));
			if (service != null)
				service.stopIfIdle();
		}
		// The flag is passed on, so DataManager also learns whether this destroy follows a
		// configuration change.
		DataManager.getInstance().removeListener((CollectionListener) this,
				saveOnDestroy);
		this.unbindService(this.serviceConnection);
		super.onDestroy();
	}

	/**
	 * Both the users spinner and the gallery report here, told apart by which adapter the view
	 * holds.
	 */
	@Override
	public void onItemSelected(final AdapterView parent,
			final View view, final int position, final long id) {
		if (parent.getAdapter() == usersAdapter) {
			Vector<User> param = new Vector<User>();
			param.add((User) usersAdapter.getItem(position));
			DataManager.getInstance().fetchAlbums(param);
		} else if (parent.getAdapter() == galleryAdapter) {
			UploadInfo uploadRequest = galleryAdapter.getUpload(position);
			if (uploadRequest != null) {
				// Listeners are detached before the controls get the new item's values, so the
				// programmatic setText, setChecked and selection changes aren't written back into
				// any item.
				titleField.removeTextChangedListener(titleWatcher);
				disableCommentsBox.setOnCheckedChangeListener(null);
				hideOriginalBox.setOnCheckedChangeListener(null);
				accessSpinner.setOnItemSelectedListener(null);
				titleField.setText(uploadRequest.getTitle());
				// Each listener is then pointed at the new item and reattached, so later user
				// edits go only to it.
				titleWatcher.setUpload(uploadRequest);
				titleField.addTextChangedListener(titleWatcher);
				selectSpinnerItem(accessSpinner, accessAdapter,
                        uploadRequest.getVisibility());
				accessChangeListener.setUpload(uploadRequest);
				accessSpinner.setOnItemSelectedListener(accessChangeListener);
				disableCommentsBox.setChecked(uploadRequest
						.isDisableComments());
				commentsListener.setUpload(uploadRequest);
				disableCommentsBox.setOnCheckedChangeListener(commentsListener);
				hideOriginalBox.setChecked(uploadRequest.isHideOriginal());
				hideOriginalListener.setUpload(uploadRequest);
				hideOriginalBox.setOnCheckedChangeListener(hideOriginalListener);
			}

            Gallery gallery = (Gallery) findViewById(R.id.gallery);
			// Shows a one-based position, e.g. the third of five images reads "3/5".
			counterView.setText((gallery.getSelectedItemPosition() + 1) + "/"
					+ galleryAdapter.getCount());
		}
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {
	}

	/**
	 * Runs before a destroy for a configuration change. Clearing saveOnDestroy makes onDestroy
	 * skip the cache save and stopIfIdle, and onCreate picks up the returned adapter.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		saveOnDestroy = false;
		return galleryAdapter;
	}

	@Override
	public void onStart() {
		super.onStart();

		// With no usable user, login dialog 0 is shown instead of fetching albums.
		if (usersAdapter.getCount() == 0)
			showDialog(0);
		else {
			Spinner spinner = (Spinner) findViewById(R.id.users);
			Vector<User> param = new Vector<User>();
			// Albums are requested again for the selected user each time the activity starts.
			param.add((User) usersAdapter.getItem(spinner
					.getSelectedItemPosition()));
			DataManager.getInstance().fetchAlbums(param);

			// Any earlier dialog is closed before a new indeterminate one is shown, so repeated
			// starts don't stack dialogs.
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = null;

			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.loading), true);
		}
	}

}
