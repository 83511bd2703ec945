/*
 * Shows the app information screen, with the installed version name filled into the info_text
 * string. On Honeycomb or later the action bar title and up button take the place of the layout's
 * title bar, and the home item closes the activity.
 */
package org.alretor.android.yandexphotos;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;

import org.alretor.android.yandexphotos.util2.ActionBarUtils;

public class InfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		if (ActionBarUtils.isHoneycombOrLater()) {
			ActionBarUtils.setActionBarTitleAndUp(this, R.string.app_name, true);
			View titleBar = findViewById(R.id.title_bar);
			if (titleBar != null)
				titleBar.setVisibility(View.GONE);
		}
		TextView infoTextView = (TextView)findViewById(R.id.info_text);
		// If the package lookup or formatting fails, the exception is only printed and the text
		// view keeps its text from the layout.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo("org.alretor.android.yandexphotos", 0);
			String versionName = packageInfo.versionName;
			infoTextView.setText(" " + MessageFormat.format(getString(R.string.info_text), versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled; any other item returns false.
		boolean result = false;
		
		switch(item.getItemId()) {
			case android.R.id.home :
				finish();
				result = true;
				break;
		}
		return result;
	}
}
