package com.evronor.thuglife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass inflates its layout in setContentView(), and this class
 * sets up the toolbar, its colours, up navigation to the parent screen and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private boolean adLoadPosted;

	/** Inflates the screen's own layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the screens that up navigation leads to; the first one found is used. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called once the toolbar's colours are known: its background, and its text colour or -1. */
	protected void onToolbarSwatchReady(int swatchColor, int overrideColor) {
	}

	/** Called after the screen has come up, so that ads load after its content. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable() && getParentClass() != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
			onToolbarSwatchReady(primary.data, -1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics: a plain stand-in that sends nothing; the screen's names are read as a real
		// tracker would read them.
		getActivityTypeForAnalytics();
		getActivityTitleForAnalytics();
		if (!adLoadPosted) {
			adLoadPosted = true;
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						onDelayedAdLoad();
					}
				}
			});
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** The screens' options menus end here once they have added their own items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					if (parent != getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// not in this build; try the next one
				}
			}
		}
		return null;
	}

	/** Tells whether an activity's theme is the named one, or derives from it by name. */
	public static class ThemeChecker {

		public boolean check(Context context, String themeName) {
			if (!(context instanceof Activity)) {
				return false;
			}
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(
						((Activity) context).getComponentName(), 0);
				int theme = info.getThemeResource();
				return theme != 0 && context.getResources().getResourceEntryName(theme)
						.toLowerCase().contains(themeName.toLowerCase());
			} catch (PackageManager.NameNotFoundException | android.content.res.Resources.NotFoundException e) {
				return false;
			}
		}
	}
}
