/*
 * Subclasses supply the layout, the parent class names and the flags that onCreate reads: a detail
 * screen gets a style laid over its theme, the layout is set, and the action bar either shows an
 * Up arrow or is hidden. Pressing Up asks findParent for the first loadable parent and returns to
 * it. ParentChecker uses the same lookup, so both agree on whether a parent exists.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: sets the layout through {@link #setContentView()}, sets up the toolbar
 * and handles Up navigation to the first parent screen that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent it can go up to.
	 */
	public static class ParentChecker {

		/**
		 * @param activity the screen asking
		 * @param style the UI style of the screen; every style has the same parents
		 * @return true when a class named in the screen's parent list exists
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// The style argument is not read; only findParent decides.
			return findParent(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			// Applied before super.onCreate and setContentView so that the views inflated from the
			// layout already see the overriding style.
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar takes its colours from the theme; no screen supplies a colour swatch of its own.
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets this screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** @return class names of the hierarchical parent activities of this activity */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** @return the style laid over the theme of a detail screen */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Called once the toolbar's colours are known.
	 * @param toolbarColor the toolbar's background colour, or -1 for none
	 * @param textColor the toolbar's text colour, or -1 for none
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is taken over only when the subclass reports a reachable parent and findParent finds
		// one; otherwise the superclass handles the item.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Class<?> parent = findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP closes the screens above an existing parent in the task, so Up does
				// not stack another copy on top of them; finish then closes this screen too.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** @return the first class of the activity's parent list that exists, or null */
	static Class<?> findParent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> cls = Class.forName(name);
					// A name counts only if it loads as an Activity and is not the caller's own
					// class. Names that fail to load are skipped, so with two names where only the
					// second loads, the parent is the second.
					if (Activity.class.isAssignableFrom(cls) && cls != activity.getClass()) {
						return cls;
					}
				} catch (ClassNotFoundException e) {
					// not part of this app; try the next one
				}
			}
		}
		return null;
	}
}
