/*
 * Builds the list from two parallel arrays: titles shown in order, and class names started by
 * position on a tap. All other overrides only configure the base activity for the root screen:
 * analytics labels, toolbar, no parent and no custom window colour.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen that starts the app: one entry per screen, starting the tapped one.
 */
public class HomeActivity extends AndromoActivity {

	/**
	 * SCREENS and TITLES must stay the same length and order, because a tapped list position
	 * indexes SCREENS directly.
	 */
	static final String[] SCREENS = {
			"Gallery119949", "Gallery119950", "Gallery119952", "Gallery119953", "Audio243387", "Audio243389"};

	static final int[] TITLES = {
			R.string.Gallery119949_activity_title, R.string.Gallery119950_activity_title,
			R.string.Gallery119952_activity_title, R.string.Gallery119953_activity_title,
			R.string.Audio243387_activity_title, R.string.Audio243389_activity_title};

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class name is the package name, a dot and the entry, so position 0 starts
				// the Gallery119949 activity of this package.
				startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + SCREENS[position]));
			}
		});
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Read from a resource array rather than written in code, so the parent list can change
		// without editing this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
