package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;

import station.StationServer;

/**
 * Shuffle and repeat (Radio204993) and the options menu's refresh, go to current track and stop (Radio204992, whose
 * playlist names the station's .m3u and so is expanded by its manager), on the screens as the start opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatRefreshTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer station;
	private AudioService player;

	@Before
	public void setUp() throws IOException {
		try {
			station = new StationServer(8015).start();
		} catch (BindException e) {
			// the port's stand-in is already serving (another build on this machine)
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		if (station != null) {
			station.stop();
		}
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuGoToThePlayerAndThePreferences() {
		Radio204993 screen = open(Radio204993.class);
		assertTrue(player.isPlaying());
		SharedPreferences prefs = app.getSharedPreferences("com.evronor.thuglife.AudioActivity", Context.MODE_PRIVATE);

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		Menu menu = menu(screen);
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// a playlist built from the arrays alone has nothing to expand: no refresh
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void refreshGoToCurrentTrackAndStopFromTheMenu() {
		Radio204992 screen = open(Radio204992.class);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		list.getChildAt(1).performClick();
		runStartedServices();
		assertEquals("Grind", player.getCurrentItem().title);
		Playlist played = player.getPlaylist();

		Menu menu = menu(screen);
		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		// the expanded copy replaces the played one with the played track still current, and the list shows it
		assertNotSame(played, player.getPlaylist());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertSame(player.getPlaylist().getItem(1), ((PlaylistAdapter) list.getAdapter()).getItem(1));
		assertTrue(player.isPlaying());
		assertTrue(list.getChildAt(1).isActivated());

		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu.performIdentifierAction(R.id.stop, 0);
		runStartedServices();
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void aRefreshThatCannotExpandStopsTheSpinnerAndKeepsThePlaylist() {
		Radio204992 screen = open(Radio204992.class);
		Playlist shown = player.getPlaylist();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());

		// what the manager reports when the station's playlist can't be fetched
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
		idle();
		assertFalse(refresh.isActionViewExpanded());
		assertSame(shown, player.getPlaylist());
		assertTrue(player.isPlaying());
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** Opens the screen as the start does and runs what it starts. */
	private <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		runStartedServices();
		return activity;
	}

	/** Hands each started intent to the player or runs it in Radio204992's playlist manager, until none is left. */
	private void runStartedServices() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (service.equals(Radio204992_PlaylistManager.class.getName())) {
				Robolectric.buildService(Radio204992_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
