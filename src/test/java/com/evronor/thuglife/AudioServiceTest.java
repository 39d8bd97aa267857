/*
 * Tests AudioService under Robolectric, with ShadowMediaPlayer in place of a real player. Each
 * test hands intents straight to onStartCommand and then moves the main looper's clock forward
 * with idle. setUp registers one local receiver that appends every broadcast of five actions to
 * the shared broadcasts list. Tests read that list through last, which leaves it intact, and
 * states, which empties it. A state sequence asserted after states therefore covers only what was
 * broadcast since the previous states call.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the Android framework, so the service, its notification and the main looper
 * all run on the JVM thread of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * These URIs are the keys that setUp registers with ShadowMediaPlayer. playlist turns their
	 * last path segment into the titles one.mp3 and two.mp3.
	 */
	private static final String ONE = "http://localhost/one.mp3";
	private static final String TWO = "http://localhost/two.mp3";

	/**
	 * Holds broadcasts in the order the receiver gets them. states empties it, so it only ever
	 * holds what arrived since the last states call.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * A new service is created for each test, so no playlist or player state carries over from one
	 * test to the next.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
		filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
		filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
		filter.addAction("com.evronor.thuglife.broadcast.ERROR");
		// An intent that has categories matches only if the filter lists each of them, so the
		// default category is added here as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper. The
		// list therefore fills only when a test idles the looper, which is why an idle call
		// follows each send before the broadcasts are checked.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// MediaInfo takes a duration and a preparation delay, so each track lasts 5000 ms and
		// finishes preparing 100 ms after prepareAsync. That is why idle(0) still sees Preparing
		// and idle(200) sees Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(5000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(5000, 100));
		// create only runs onCreate. Commands reach the service through send, which calls
		// onStartCommand directly.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private Playlist playlist(String id, String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = uris[i].substring(uris[i].lastIndexOf('/') + 1);
			types[i] = "file";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		expander.ownerClassName = HomeActivity.class.getName();
		return expander.addTracks(uris, titles, new String[uris.length], types).build();
	}

	/**
	 * A negative index leaves out the TRACK_INDEX extra, so the service picks the track itself.
	 * Every call uses start id 1.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (index >= 0) {
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs every task that falls due up to
	 * then. idle(0) runs only the tasks that are already due.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The STATE extras of the STATE_CHANGED broadcasts received since the last call. */
	private String states() {
		StringBuilder states = new StringBuilder();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.append(intent.getStringExtra("com.evronor.thuglife.extra.STATE")).append(' ');
			}
		}
		// Every broadcast is dropped here, not only the state changes, so a last call made after
		// states sees only broadcasts that came later.
		broadcasts.clear();
		// trim removes the trailing separator, so "Preparing Playing " becomes "Preparing
		// Playing". An empty list gives "".
		return states.toString().trim();
	}

	/**
	 * Returns the latest matching broadcast since the last states call, or null if there is none.
	 * It does not clear the list.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.evronor.thuglife.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playPauseNextAndStopDriveThePlayerAndTellTheScreens() {
		Playlist playlist = playlist("p", ONE, TWO);
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		// Delivers the queued broadcasts without moving past the 100 ms preparation, so the
		// service is still preparing but has already announced the title.
		idle(0);
		assertTrue(service.isPreparing());
		assertEquals("one.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT"));
		idle(200);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// The notification's content intent has to open the playlist's owner class and be marked
		// as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent owner = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), owner.getComponent().getClassName());
		assertTrue(owner.getBooleanExtra("fromNotification", false));
		idle(1000);
		assertTrue(last("POSITION_CHANGED").getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", -1) > 0);
		assertEquals("Preparing Playing", states());

		// idle(0) settles the pause. The position read then must stay the same across a further
		// 1000 ms of looper time.
		send(service.getPauseAction(), -1);
		idle(0);
		int paused = service.getPosition();
		idle(1000);
		assertEquals(paused, service.getPosition());
		// Playing the current index while paused resumes the track. The states read "Paused
		// Playing" with no Preparing, and the position does not go back below where it paused.
		send(service.getPlayAction(), 0);
		idle(0);
		assertEquals("Paused Playing", states());
		assertTrue(service.getPosition() >= paused);

		send(service.getNextAction(), -1);
		idle(200);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(TWO, service.getCurrentItem().uri);
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals("Preparing Playing", states());

		// Stop clears the current track, reports position -1 and takes the service out of the
		// foreground.
		send(service.getStopAction(), -1);
		idle(0);
		assertEquals("Stopped", states());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void trackPausedWhilePreparingStartsOnlyWhenPlayedAgain() {
		service.setPlaylist(playlist("p", ONE, TWO));
		// The pause is sent before any idling, so it reaches the service while the track is still
		// preparing. After 1000 ms the track is paused at position 0, and only the second play
		// starts it.
		send(service.getPlayAction(), -1);
		send(service.getPauseAction(), -1);
		idle(1000);
		assertTrue(service.isPaused());
		assertEquals(0, service.getPosition());

		send(service.getPlayAction(), -1);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(ONE, service.getCurrentItem().uri);
		assertEquals("Preparing Paused Playing", states());
	}

	@Test
	public void finishedTrackAdvancesToTheNextAndTheLastOneStopsWithoutRepeat() {
		Playlist playlist = playlist("p", ONE, TWO);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// ONE prepares until 100 ms and plays until 5100 ms, then TWO prepares until 5200 ms. The
		// second idle(5200) runs to 10400 ms, past TWO's end at 10200 ms, and with repeat off the
		// service stops.
		idle(5200);
		assertEquals(TWO, service.getCurrentItem().uri);
		idle(5200);
		assertTrue(service.isStopped());
		assertEquals("Preparing Playing Preparing Playing Stopped", states());
	}

	@Test
	public void assetTrackPlaysFromThePlaylistFolder() {
		// The provider answers for any data source, which covers the source the service builds for
		// an asset track; the URI keys registered in setUp do not.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 100));
		String folder = "Radio204989/radio_playlist_0";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(folder, folder);
		Playlist playlist = expander.addTracks(new String[] {"intro.mp3"}, new String[] {"Intro"}, new String[1],
				new String[] {"asset"}).build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		idle(200);
		// An asset track plays without counting as streaming, and no error broadcast is sent.
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertNull(last("ERROR"));
	}

	@Test
	public void trackThatFailsStopsTheServiceAndReportsTheErrorAfterTheStop() {
		// This entry replaces the one setUp registered for TWO. It plays normally and then raises
		// an IO error 50 ms into playback, around 150 ms on the clock. ONE instead fails with an
		// IOException when its data source is set.
		MediaInfo dropped = new MediaInfo(5000, 100);
		dropped.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), dropped);
		ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("no such file"));
		service.setPlaylist(playlist("p", TWO, ONE));

		send(service.getPlayAction(), 0);
		idle(300);
		assertTrue(service.isStopped());
		// Stopped comes first: the screens blank the title on Stopped, then show the error in it.
		assertEquals("com.evronor.thuglife.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals("Unable to play two.mp3", last("ERROR").getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE"));
		assertEquals("Preparing Playing Stopped", states());

		// ONE never gets past setting its data source, so "Playing" is missing from the states and
		// the service stops again.
		send(service.getPlayAction(), 1);
		idle(300);
		assertTrue(service.isStopped());
		assertEquals("Unable to play one.mp3", last("ERROR").getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE"));
		assertEquals("Preparing Stopped", states());
	}

	@Test
	public void playRequestForAPlaylistTheServiceLacksLoadsItAndPlaysWhenLoaded() {
		Context context = RuntimeEnvironment.getApplication();
		// The load service is named only by strings, and its intent travels inside the
		// PendingIntent extra.
		Intent load = new Intent("com.evronor.thuglife.Radio204998.PlaylistManager.action.LOAD")
				.setClassName(context, "com.evronor.thuglife.Radio204998_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
				.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", 1)
				.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", "q")
				.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
		// With no playlist matching "q", the service starts the load intent and keeps no playlist
		// for now.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertNull(service.getPlaylist());

		// Once a playlist with the requested id "q" is loaded, the stored request plays index 1,
		// which is TWO.
		AudioService.onPlaylistLoaded(playlist("q", ONE, TWO));
		idle(200);
		assertTrue(service.isPlaying());
		assertEquals(TWO, service.getCurrentItem().uri);
	}
}
