/*
 * Up navigation tries the class names from getParentClassNamesArray in order and keeps the first
 * one that the package manager knows as an activity of this package. onOptionsItemSelected
 * restarts that activity with FLAG_ACTIVITY_CLEAR_TOP and finishes the current screen. onCreate
 * shows the Up arrow only when isParentReachable says so, and subclasses usually answer that
 * through a shared ParentChecker, which caches the answer. Subclasses also supply the layout, the
 * toolbar switch, the swatch colours and the analytics names.
 */
package com.Tortera.malay;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the playlist screens. onCreate sets the screen's content view, makes its Toolbar (id toolbar)
 * the action bar, and shows the Up arrow when a parent activity named by getParentClassNamesArray is
 * part of the app.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached. The answer is worked out once and kept, which is
	 * why each screen holds its checker in a static field.
	 */
	public static class ParentChecker
	{
		/**
		 * Null until the first isReachable call. Nothing here resets it afterwards, so that answer
		 * stands for every later caller that shares this checker.
		 */
		private Boolean reachable;

		/** style is the navigation style; "material", the only one, is the action bar's Up arrow. */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// The style argument is never read. Only the first activity passed in decides the
			// cached result.
			if (reachable == null)
				reachable = activity.findParentClassName() != null;
			return reachable;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The screens look up their views right after this returns
		setContentView();

		// When the layout has no view with this id, neither branch runs and no action bar is set
		// from a toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				// isParentReachable is asked once per creation, so the arrow keeps whatever it
				// says at this moment.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
				toolbar.setVisibility(View.GONE);
		}
	}

	/** Sets the screen's layout; onCreate calls it first. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		// The action bar follows the activity's title
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once the screen has added its items. withBaseItems asks for
	 * this base's own items, and it has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems)
	{
		// inflater and withBaseItems are not read. The result is whatever the framework's
		// onCreateOptionsMenu returns for the menu the caller has already filled.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the parent activity, brought back to the top of its task. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the id the action bar gives its Up arrow.
		if (item.getItemId() == android.R.id.home) {
			String parent = findParentClassName();
			if (parent != null) {
				// CLEAR_TOP brings back an existing parent in the task instead of stacking a new
				// copy above it, and finish() closes this screen in either case.
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		// Any other item, and Up when no parent resolves, goes to the framework's handling.
		return super.onOptionsItemSelected(item);
	}

	/** The first name of getParentClassNamesArray that is an activity of this app, or null. */
	private String findParentClassName()
	{
		// Names are tried in array order, so the first declared activity wins. An empty array
		// gives null.
		for (String name : getParentClassNamesArray()) {
			try {
				// getActivityInfo throws NameNotFoundException when no activity of that name is
				// declared in this package, so reaching the return means the class can be started.
				getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
				return name;
			}
			catch (PackageManager.NameNotFoundException e) {
				// Not an activity of this app
			}
		}
		// With null, the Up item falls through in onOptionsItemSelected, and a ParentChecker
		// reports the parent as unreachable.
		return null;
	}

	/** Fully qualified class names of the activities this screen's Up arrow may lead to. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * The answer decides whether onCreate shows the Up arrow.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * false hides the toolbar instead of making it the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** True when the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called with the colours of a toolbar swatch (background, foreground; Color.WHITE for none) when one
	 * is ready. Nothing in this app makes a swatch, so the screens keep their theme colours.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	/**
	 * Called when an ad may be loaded after the screen has started. The ad service that would call it is
	 * not part of this app (AdHelper is a stand-in).
	 */
	public void onDelayedAdLoad()
	{
	}
}
