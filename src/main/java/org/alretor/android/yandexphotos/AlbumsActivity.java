/*
 * Shows the stored users as list rows with their albums under them, and adds users through an
 * OAuth browser round trip whose result comes back to onCreate as a URL fragment. onStart calls
 * reloadAlbums, which re-reads the users from DataAccess and asks the DataManager singleton to
 * fetch albums. DataManager reports back through onEvent, and each result is posted with
 * runOnUiThread as a small task object, so the handlers run on the UI thread whichever thread
 * raised the event. Long clicks set selectedItem before the context menu reads it. The adapter
 * survives configuration changes through onRetainNonConfigurationInstance, and clearOnDestroy
 * records which kind of destroy is happening.
 */
package org.alretor.android.yandexphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Vector;

import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.CollectionListener;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.HttpStatusException;
import org.alretor.android.yandexphotos.data.User;
import org.alretor.android.yandexphotos.util2.ActionBarUtils;
import org.alretor.android.yandexphotos.util2.FileUtils;

public class AlbumsActivity extends ListActivity implements AdapterView.OnItemLongClickListener, CollectionListener {
	/**
	 * Stays true unless onRetainNonConfigurationInstance runs. When it is false, onDestroy skips
	 * saving the image cache and passes false to removeListener.
	 */
	private boolean clearOnDestroy = true;

	// Opens the OAuth page in the browser and closes the calling screen; the state comes back to
	// this activity's onCreate as the user name
	static void requestAuthorization(Activity activity, String state) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// With response_type=token the token comes back in the redirect URL's fragment, not its
		// query string, which is why onCreate reads getEncodedFragment.
		intent.setDataAndType(Uri.parse("https://m.oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID&state="
				+ state), "text/html");
		// NO_HISTORY keeps the browser page off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Package access lets helper classes drop the dialog reference, for example after it is
	 * cancelled, so reloadAlbums does not dismiss a stale dialog.
	 */
	static void clearProgressDialog(AlbumsActivity activity) {
		activity.progressDialog = null;
	}

	@Override
	public final void onEvent(String eventName, Object data, Object data2) {
		// For "finishedAlbumSuccess" both payloads go to AlbumsAddUserTask. For "finishedError"
		// data is an error key and data2 holds the detail.
		if (eventName.equals("finishedAlbumSuccess")) {
			runOnUiThread(new AlbumsAddUserTask(this, data, data2));
		} else if (eventName.equals("finishedError") && (data instanceof String)) {
			String error = (String)data;
			if (error.equals("errorCantFindUsers")) {
				runOnUiThread(new AlbumsNoUsersErrorTask(this, data2));
			} else if (error.equals("errorUnauthorizedUser")) {
				if (data2 instanceof HttpStatusException) {
					HttpStatusException status = (HttpStatusException)data2;
					// The handling is chosen by matching substrings in the HTTP error message.
					// "expired_token" goes to AlbumsErrorDialogTask, and "Wrong…Authorization" or
					// "Access…denied" go to AlbumsInfoDialogTask. Any other unauthorized message
					// is ignored.
					if (status.getMessage().indexOf("expired_token") != -1) {
						runOnUiThread(new AlbumsErrorDialogTask(this));
					} else if ((status.getMessage().indexOf("Wrong") != -1 && status.getMessage().indexOf("Authorization") != -1) ||
							   (status.getMessage().indexOf("Access") != -1 && status.getMessage().indexOf("denied") != -1)) {
						runOnUiThread(new AlbumsInfoDialogTask(this));
					}
				}
			}
		}
	}
		
	/**
	 * If restart is true the adapter is emptied, so every album is fetched again. If there are no
	 * users, login dialog 0 opens instead of a fetch. If the adapter already has rows, for example
	 * after a rotation hands back the retained adapter, nothing is fetched and no spinner is
	 * shown.
	 */
	public final void reloadAlbums(boolean restart) {
		users.removeAllElements();		
		users = DataAccess.getUsers(getApplicationContext());
		if (restart) {
			adapter.clearItems();
		}
		if (users.size() == 0) {
			showDialog(0);
		} else if (adapter.getCount() == 0) {
			DataManager.getInstance().fetchAlbums(users);
			// The old spinner is dismissed before a new one replaces it, so two progress windows
			// never stack.
			if (progressDialog != null) {
				progressDialog.dismiss();				
			}
			progressDialog = null;
		    // The spinner is indeterminate and cancelable, and cancelling it goes to
		    // AlbumsCancelListener.
		    progressDialog = ProgressDialog.show(AlbumsActivity.this, "", getString(R.string.loading), true, true);
		    progressDialog.setOnCancelListener(new AlbumsCancelListener(this));
		}
	}
	
	LayoutInflater inflater;	
	AlbumsListAdapter adapter;
	ProgressDialog progressDialog;
	
	/**
	 * Raw Vector of users, replaced by a new list from DataAccess on every reload.
	 */
	Vector users = new Vector();
	
	@Override
	public void onStart() {
		super.onStart();
		reloadAlbums(false);
	}
	
	/**
	 * Set by onItemLongClick before the context menu is built and by onListItemClick.
	 * onCreateContextMenu and onContextItemSelected rely on it holding the row that was pressed.
	 */
	private Object selectedItem = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View sender, ContextMenu.ContextMenuInfo menuInfo) {
		if (selectedItem instanceof User) {
			menu.add(R.string.menu_delete_user);
			// The private-access entry is offered only when a non-empty token is stored. A null
			// token and "" both count as none.
			if (((User)selectedItem).getPassword() != null && !((User)selectedItem).getPassword().equals("")) {
				menu.add(R.string.menu_delete_private_access);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu items were added without ids, so they are told apart by comparing titles with
		// the same string resources.
		if (item.getTitle().equals(this.getString(R.string.menu_delete_user))) {
			DataAccess.deleteUser(getApplicationContext(), (User)selectedItem);
			reloadAlbums(true);
			return true;
		} else if (item.getTitle().equals(this.getString(R.string.menu_delete_private_access))) {
			User usr = (User)selectedItem;
			// The token is cleared to "" rather than removed. The check in onCreateContextMenu
			// treats "" as no private access.
			usr.setPassword("");
			DataAccess.saveUser(getApplicationContext(), usr);
			reloadAlbums(true);
			return true;
		}
		return false;
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_activity);    	
    	inflater = LayoutInflater.from(getApplicationContext());
    	// On Honeycomb and later the action bar shows the title, so the layout's own title bar is
    	// hidden.
    	if (ActionBarUtils.isHoneycombOrLater()) {
    		ActionBarUtils.setActionBarTitleAndUp(this, R.string.app_name, false);
    		View title = this.findViewById(R.id.title_bar);
    		if (title != null) {
    			title.setVisibility(View.GONE);
    		}
    	}
    	DataManager.getInstance().addListener(this);
		DataManager.getInstance().checkKey(getApplicationContext());
		// Returns the adapter handed over by onRetainNonConfigurationInstance before a
		// configuration change. It is null on a fresh start.
		adapter = (AlbumsListAdapter)getLastNonConfigurationInstance();
		if (adapter == null) {
			adapter = new AlbumsListAdapter(this);
		}
		setListAdapter(adapter);
		final ListView lst = (ListView)this.findViewById(android.R.id.list);
		lst.setOnItemLongClickListener(this);
		this.registerForContextMenu(lst);
		// The divider fades from transparent at both ends to white in the middle and is 1 pixel
		// high.
		lst.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x00000000, 0xffffffff, 0x00000000}));
		lst.setDividerHeight(1);
		
		Uri uri = getIntent().getData();
		if (uri != null) {
			String state = null;
			String authToken = null;
			// Reads the value after the first "state" and its "=", up to the next "&" or the end.
			// For example, in "access_token=abc&state=bob" the state is "bob", and the token is
			// substring(13, 16) = "abc".
			String data = uri.getEncodedFragment().toString();
			int idx = data.indexOf("state"); 
			if (idx != -1) {
				int idxEq = data.indexOf("=", idx);
				if (idxEq != -1) {
					int idxAmp = data.indexOf("&", idxEq + 1);
					if (idxAmp != -1) {
						state = data.substring(idxEq + 1, idxAmp);
					} else {
						state = data.substring(idxEq + 1);
					}
				}
			}
			// A user is saved only when a state was found. If the fragment has no access_token,
			// the saved password stays null.
			if (state != null) {
				User newUser = new User(state);
				data = uri.getEncodedFragment().toString();
				idx = data.indexOf("access_token"); 
				if (idx != -1) {
					int idxEq = data.indexOf("=", idx);
					if (idxEq != -1) {
						int idxAmp = data.indexOf("&", idxEq + 1);
						if (idxAmp != -1) {
							authToken = data.substring(idxEq + 1, idxAmp);
						} else {
							authToken = data.substring(idxEq + 1);
						}
					}
				}
				// The OAuth token is kept in the user's password field.
				newUser.setPassword(authToken);
				DataAccess.saveUser(getApplicationContext(), newUser);
			}
		}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
			case R.id.menu_add_user:
				showDialog(0);
				break;
			case R.id.menu_refresh:
				reloadAlbums(true);
				break;				
			case R.id.menu_about:
				Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(intent);
				break;	
			case R.id.menu_upload_history:
				Intent histIntent = new Intent(getApplicationContext(), HistoryActivity.class);
				startActivity(histIntent);			
				break;			
			default:
				return false;
		}
		return true;
	}
	
	public Object onRetainNonConfigurationInstance() {
		// A configuration change is under way, so onDestroy must keep the shared data.
		clearOnDestroy = false;
		return adapter;
	}

	@Override
	protected void onDestroy() {
		if (clearOnDestroy) {
			// The image cache is saved only when the activity really ends, not when it is
			// recreated.
			DataAccess.saveImageCache(FileUtils.getStorageDirectory(getApplicationContext()), DataManager.getInstance().getStorage(getApplicationContext()));
		}
		DataManager.getInstance().removeListener(this, clearOnDestroy);		
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView list, View view, int idx, long id) {
		selectedItem = adapter.getItem(idx);
		// Returning false lets the framework go on and open the context menu registered in
		// onCreate.
		return false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectedItem = adapter.getItem(position);
		if (selectedItem instanceof Album) {
			User user = null;
			// Walks upward from the clicked album to the nearest User row. The owner is taken to
			// be the user listed above its albums.
			for (int i = position; i >= 0; i--) {
				if (adapter.getItem(i) instanceof User) {
					user = (User)adapter.getItem(i);
					break;
				}
			}
			Intent intent = new Intent(getApplicationContext(), GridActivity.class);			
			// User and album reach GridActivity through the DataManager singleton, so both must be
			// set before startActivity.
			DataManager.getInstance().setUser(user);
			DataManager.getInstance().setCurrentItem((Album)selectedItem);
			startActivity(intent);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0: {
				LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.login_dialog, (ViewGroup)findViewById(R.id.layout_root));
				final EditText input = (EditText)layout.findViewById(R.id.user_login);
				final CheckBox privateAccess = (CheckBox)layout.findViewById(R.id.enable_private_access);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				builder.setPositiveButton(getString(R.string.ok), new AlbumsAddUserDialogListener(this, privateAccess, input));
	    	    builder.setNegativeButton(getString(R.string.cancel), new AlbumsEmptyExitListener(this));
				dialog = builder.create();
				dialog.setTitle(R.string.login_dlg_title);
				break;
			}
			case 1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle(getString(R.string.error_title));
	    	    builder.setMessage(getIntent().getStringExtra("errorMessage"));
	    	    builder.setPositiveButton(getString(R.string.close), new AlbumsDismissDialogListener(this));
	        	dialog = builder.create();
				break;
			}
			
			case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle(getString(R.string.error_title));
	    	    builder.setMessage(getString(R.string.error_expired_token));
	    	    builder.setPositiveButton(getString(R.string.yes), new AlbumsRemoveUserListener(this));
	    	    builder.setNegativeButton(getString(R.string.no), new AlbumsDismissListener(this));
	    	    dialog = builder.create();
				break;
			}
			case 3: {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    builder.setTitle(getString(R.string.error_title));
	    	    builder.setMessage(getString(R.string.error_unauthorized));
	    	    builder.setPositiveButton(getString(R.string.yes), new AlbumsUnlinkUserListener(this));
	    	    builder.setNegativeButton(getString(R.string.no), new AlbumsCancelDialogListener(this));		    	    
	    	    dialog = builder.create();
				break;
			}
		}
		if (dialog != null) {
			// Touches outside the dialog never close it, so only its buttons end it.
			dialog.setCanceledOnTouchOutside(false);
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.albums_activity_menu, menu);
	    return true;
	}
}
