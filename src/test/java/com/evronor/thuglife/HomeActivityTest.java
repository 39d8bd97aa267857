package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static final Class<?>[] SCREENS = {Radio204988.class, Radio204989.class, Radio204990.class,
			Radio204991.class, Radio204992.class, Radio204993.class, Radio204994.class, Radio204996.class,
			Radio204997.class, Radio204998.class, Radio204999.class};

	@Test
	public void launcherListsTheCurrentScreensAndOpensTheTappedOne() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.screens);

		assertEquals(SCREENS.length, list.getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			int title = R.string.class.getField(SCREENS[i].getSimpleName() + "_activity_title").getInt(null);
			assertEquals(home.getString(title), list.getItemAtPosition(i).toString());
		}
		assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());

		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Radio204991.class.getName(), started.getComponent().getClassName());
	}
}
