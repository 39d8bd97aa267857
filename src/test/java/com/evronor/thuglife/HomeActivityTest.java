package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherListsTheBuiltScreensAndOpensTheTappedOne() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.screens);

		int screens = 0;
		for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			if (AndromoActivity.class.isAssignableFrom(Class.forName(info.name)) && !info.name.equals(HomeActivity.class.getName())) {
				assertEquals(info.loadLabel(home.getPackageManager()).toString(), list.getItemAtPosition(screens).toString());
				screens++;
			}
		}
		assertEquals(screens, list.getCount());
		assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());

		if (screens > 0) {
			shadowOf(list).performItemClick(0);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertTrue(AndromoActivity.class.isAssignableFrom(Class.forName(started.getComponent().getClassName())));
		}
	}
}
