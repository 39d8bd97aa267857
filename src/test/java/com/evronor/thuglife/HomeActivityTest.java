/*
 * Checks that HomeActivity lists the eleven screen classes in SCREENS, in order and by title, and
 * starts the one tapped. It also checks that a screen's Up item returns to HomeActivity and
 * finishes the screen.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The order of this array must match the list rows, because both the title check and the tap
	 * at position 3 rely on it.
	 */
	private static final Class<?>[] SCREENS = {Radio204988.class, Radio204989.class, Radio204990.class,
			Radio204991.class, Radio204992.class, Radio204993.class, Radio204994.class, Radio204996.class,
			Radio204997.class, Radio204998.class, Radio204999.class};

	@Test
	public void launcherListsTheCurrentScreensAndOpensTheTappedOne() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.screens);

		assertEquals(SCREENS.length, list.getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			// Each title resource is found by reflection from the class name. Radio204991, for
			// example, looks up the field R.string.Radio204991_activity_title.
			int title = R.string.class.getField(SCREENS[i].getSimpleName() + "_activity_title").getInt(null);
			assertEquals(home.getString(title), list.getItemAtPosition(i).toString());
		}
		assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());

		// Position 3 in SCREENS is Radio204991, so that is the activity expected to start.
		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Radio204991.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenLeadsToTheHomeScreen() {
		// Any data source reports 30 seconds with no preparation delay, so playback the screen
		// triggers can prepare without a registered URI.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// When the screen binds to AudioService it gets the binder of a service created here, so
		// it works without a real service connection.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		Radio204991 screen = Robolectric.buildActivity(Radio204991.class).setup().get();
		// The action bar has to show the Up affordance for the home item to mean anything.
		assertEquals(true, (screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(true, screen.isFinishing());
	}
}
