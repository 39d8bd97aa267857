/*
 * Opens Radio204988, whose playlist is loaded and expanded by its manager, and Radio204989, which
 * is built from arrays. For each it checks the rows and that the first track plays. It also checks
 * that reopening a screen from AudioService's notification, or opening it again while its playlist
 * plays, starts no new PLAY and leaves playback running. The ScreenRig rule supplies the service
 * and delivers started services; run records each delivered action in started, so tests can assert
 * what was sent and in what order.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;


/**
 * Opening a radio screen and reopening it from AudioService's notification, with the
 * station stand-in serving the tracks. Android's delivery of started services is played by run():
 * the playlist manager runs its job on this thread, AudioService gets its command.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {

	/**
	 * A new rig is built for each test.
	 */
	@Rule
	public final ScreenRig rig = new ScreenRig();
	/** The actions of the intents that the screens started, in order. */
	private final List<String> started = new ArrayList<>();

	@Test
	public void expandableScreenLoadsExpandsListsAndPlaysItsFirstTrack() {
		Radio204988 screen = Robolectric.buildActivity(Radio204988.class).setup().get();
		run();

		// LOAD comes first, then EXPAND; for "88" the first action is
		// "com.evronor.thuglife.Radio204988.PlaylistManager.action.LOAD".
		assertEquals(prefix("88") + "action.LOAD", started.get(0));
		assertEquals(prefix("88") + "action.EXPAND", started.get(1));
		// the .m3u entry is expanded into the stream it lists, the file stays
		assertRows(screen, "Westside Radio", "Hustle");
		// The first entry now holds the stream URI that the .m3u listed.
		assertEquals("http://localhost:8015/westside/stream", rig.audioService.getPlaylist().getUri(0));
		assertPlaysFirstTrack(screen, "Westside Radio");
	}

	@Test
	public void screenWithoutPlaylistEntriesIsBuiltFromItsArraysAndPlaysItsFirstTrack() {
		Radio204989 screen = Robolectric.buildActivity(Radio204989.class).setup().get();
		run();

		// A screen built from its arrays starts no playlist manager action.
		assertFalse(started.toString(), started.toString().contains("PlaylistManager"));
		assertRows(screen, "Eastside Radio", "Grind", "Intro");
		assertPlaysFirstTrack(screen, "Eastside Radio");
	}

	@Test
	public void expandableScreenReopenedFromTheNotificationShowsWhatPlaysWithoutPlayingAgain() {
		reopenFromNotification(Radio204988.class, "Westside Radio");
		// the reopened screen takes its playlist from the file the expansion saved
		assertTrue(started.toString(), started.contains(prefix("88") + "action.LOAD"));
		assertFalse(started.toString(), started.contains(prefix("88") + "action.EXPAND"));
	}

	@Test
	public void screenBuiltFromArraysReopenedFromTheNotificationShowsWhatPlaysWithoutPlayingAgain() {
		reopenFromNotification(Radio204989.class, "Eastside Radio");
	}

	@Test
	public void screenOpenedAgainWhileItsPlaylistPlaysLeavesItPlaying() {
		// The first screen is destroyed after playing starts, and started is cleared, so only what
		// the second opening sends gets checked.
		ActivityController<Radio204989> first = Robolectric.buildActivity(Radio204989.class).setup();
		run();
		first.pause().stop().destroy();
		run();
		started.clear();
		Robolectric.buildActivity(Radio204989.class).setup();
		run();

		assertFalse(started.toString(), started.contains("com.evronor.thuglife.audio.action.PLAY"));
		assertTrue(rig.audioService.isPlaying());
	}

	/** Opens the screen, which plays its first track; leaves it; opens what the notification opens. */
	private void reopenFromNotification(Class<? extends Activity> screenClass, String firstTitle) {
		// The first screen is destroyed while its track plays, so the notification is the only way
		// back to it.
		ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
		run();
		assertTrue(rig.audioService.isPlaying());
		first.pause().stop().destroy();
		run();

		Notification notification = shadowOf(rig.audioService).getLastForegroundNotification();
		assertNotNull(notification.contentIntent);
		// The reopening intent must name the screen class and carry fromNotification true.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		// Clearing started leaves only the actions the reopened screen sends.
		started.clear();
		Activity screen = Robolectric.buildActivity(screenClass, reopen).setup().get();
		run();

		assertFalse(started.toString(), started.contains("com.evronor.thuglife.audio.action.PLAY"));
		assertTrue(rig.audioService.isPlaying());
		// The reopened screen shows the track that is already playing: index 0 with its title, and
		// the pause button visible.
		assertEquals(0, rig.audioService.getPlaylist().getCurrentIndex());
		assertEquals(firstTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	private void assertRows(Activity screen, String... titles) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Laying the list out at 1080 by 1920 makes the layout manager create row views.
		// findViewByPosition returns null for rows that were not laid out, so every title checked
		// must fit in that area.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			View row = list.getLayoutManager().findViewByPosition(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
	}

	private void assertPlaysFirstTrack(Activity screen, String title) {
		assertTrue(started.toString(), started.contains("com.evronor.thuglife.audio.action.PLAY"));
		assertTrue(rig.audioService.isPlaying());
		assertEquals(0, rig.audioService.getPlaylist().getCurrentIndex());
		assertEquals(title, rig.audioService.getCurrentItem().title);
		// The playlist's owner is the screen that started it, which is the class the notification
		// reopens.
		assertEquals(screen.getClass().getName(), rig.audioService.getPlaylist().ownerClassName);
		assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	/** Delivers what the screens started, as Android would; notes their actions but for the screens' binds. */
	private void run() {
		for (Intent intent : rig.runStartedServices()) {
			if (!intent.getAction().endsWith("audio.action.START")) {
				started.add(intent.getAction());
			}
		}
	}

	private static String prefix(String n) {
		// Turns the last two digits of a screen's number into its manager's action prefix; "88"
		// gives "com.evronor.thuglife.Radio204988.PlaylistManager.".
		return "com.evronor.thuglife.Radio2049" + n + ".PlaylistManager.";
	}
}
