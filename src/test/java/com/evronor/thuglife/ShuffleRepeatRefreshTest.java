/*
 * Checks shuffle, repeat and the toolbar's refresh, go to current track and stop, with the rig's
 * AudioService acting as the player. open delivers the services a screen starts, so the service is
 * already playing before any click. Indicator clicks and menu mode choices change the service and
 * the saved preferences directly. Refresh and stop start further services, which must be run
 * through the rig before their effect shows; a refresh that is never run can instead be ended by
 * an error broadcast sent by hand. This class's idle runs pending main-looper tasks without moving
 * the clock.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;



/**
 * Shuffle and repeat (Radio204993) and the options menu's refresh, go to current track and stop (Radio204992, whose
 * playlist names the station's .m3u and so is expanded by its manager), on the screens as the start opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatRefreshTest {

	@Rule
	public final ScreenRig rig = new ScreenRig();

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuGoToThePlayerAndThePreferences() {
		Radio204993 screen = open(Radio204993.class);
		assertTrue(rig.audioService.isPlaying());
		// The screens save the shuffle and repeat modes in this preferences file, under
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = rig.app.getSharedPreferences("com.evronor.thuglife.AudioActivity", Context.MODE_PRIVATE);

		// The screen starts in sequential order, so the first shuffle click turns shuffle on,
		// saves SHUFFLE and shows the "on" toast.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audioService.getShuffleMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// The first repeat click moves from no repeat to repeating the current track.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audioService.getPlaylist().repeatMode);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// performIdentifierAction runs each item as if the user chose it, leaving sequential order
		// with all tracks repeating.
		Menu menu = menu(screen);
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audioService.getPlaylist().repeatMode);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// the indicators go on from the mode that is set: repeat all turns off, shuffle on and off again
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, rig.audioService.getPlaylist().repeatMode);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audioService.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// a playlist built from the arrays alone has nothing to expand: no refresh
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void refreshGoToCurrentTrackAndStopFromTheMenu() {
		Radio204992 screen = open(Radio204992.class);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list holds two rows before any refresh.
		assertEquals(2, list.getAdapter().getItemCount());
		// Tapping row 1 only starts a play command; Grind becomes current after the rig delivers
		// it.
		list.getChildAt(1).performClick();
		rig.runStartedServices();
		assertEquals("Grind", rig.audioService.getCurrentItem().title);
		Playlist played = rig.audioService.getPlaylist();

		Menu menu = menu(screen);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Refresh expands the item's action view, which stays expanded until the manager reports
		// back.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		// Delivering the manager's start runs the expansion, and the finished result collapses the
		// action view.
		rig.runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		// the expanded copy replaces the played one with the played track still current, and the list shows it
		assertNotSame(played, rig.audioService.getPlaylist());
		assertEquals(1, rig.audioService.getPlaylist().getCurrentIndex());
		assertSame(rig.audioService.getPlaylist().getItem(1), ((PlaylistAdapter) list.getAdapter()).getItem(1));
		assertTrue(rig.audioService.isPlaying());
		assertTrue(list.getChildAt(1).isActivated());

		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Stop goes through a service start as well. Once it is delivered, play shows, pause is
		// gone and the elapsed time reads 0:00.
		menu.performIdentifierAction(R.id.stop, 0);
		rig.runStartedServices();
		assertTrue(rig.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void aRefreshThatCannotExpandStopsTheSpinnerAndKeepsThePlaylist() {
		Radio204992 screen = open(Radio204992.class);
		Playlist shown = rig.audioService.getPlaylist();
		// Both calls to menu(screen) return the toolbar's same menu, so this item is the one
		// refresh acts on.
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		// The started services are not run, so the manager never fetches anything, and the error
		// broadcast below ends the refresh instead.
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());

		// what the manager reports when the station's playlist can't be fetched
		LocalBroadcastManager.getInstance(rig.app).sendBroadcast(
				new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
		// LocalBroadcastManager delivers through the main looper, so the receiver runs only after
		// this idle.
		idle();
		assertFalse(refresh.isActionViewExpanded());
		assertSame(shown, rig.audioService.getPlaylist());
		assertTrue(rig.audioService.isPlaying());
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** Opens the screen as the start does and runs what it starts. */
	private <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		rig.runStartedServices();
		return activity;
	}

	private static Menu menu(Activity screen) {
		// The screens keep their options menu on the toolbar.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
