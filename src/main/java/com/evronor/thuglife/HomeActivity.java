/*
 * At creation reads the activities declared in the package's manifest and keeps those that extend
 * AndromoActivity, except itself, in manifest order, listing their labels. screens and titles are
 * filled side by side, so a list position indexes both; any declared class that fails to load
 * stops the screen with an IllegalStateException.
 */
package com.evronor.thuglife;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen (R.array.activity_000_classes names it): lists the radio screens that the
 * manifest declares as AndromoActivity screens, by their titles, and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {

	/**
	 * Filled only in onCreate, in the same order as the adapter's titles.
	 */
	private final List<Class<?>> screens = new ArrayList<Class<?>>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		List<CharSequence> titles = new ArrayList<CharSequence>();
		PackageManager pm = getPackageManager();
		try {
			ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// Every declared activity is loaded, not just screens, so a missing class fails
				// the whole list.
				Class<?> screen = Class.forName(info.name);
				if (AndromoActivity.class.isAssignableFrom(screen) && screen != getClass()) {
					screens.add(screen);
					titles.add(info.loadLabel(pm));
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}

		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is valid in screens because titles were added in step with
				// it.
				startActivity(new Intent(HomeActivity.this, screens.get(position)));
			}
		});
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}
}
