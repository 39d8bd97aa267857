/*
 * Drives the radio screens under Robolectric and checks that their play and pause buttons, title
 * line, elapsed-time label and seek bar follow the state of the AudioService held by the ScreenRig
 * rule. Each helper that acts on a screen (open, tap, click) then calls rig.runStartedServices, so
 * the service handles the screen's startService requests before the next assertion. idleFor moves
 * the paused main looper's clock forward, which runs the timed work: elapsed-time updates and the
 * blinking while paused. Playback started outside a screen, and a track whose source fails, are
 * driven through the same rig.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;


/**
 * The radio screens' playback: a tapped track plays; play, pause, stop, previous and next; the seek bar and
 * elapsed time; the title line; the elapsed time blinks while paused. The screens are opened as the start
 * opens them; their startService requests reach the bound AudioService (and Radio204990's playlist manager),
 * whose broadcasts the screens receive.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {
	/**
	 * A JUnit rule on an instance field, so every test gets a new rig, with its own application
	 * and bound AudioService.
	 */
	@Rule
	public final ScreenRig rig = new ScreenRig();

	@Test
	public void tappedTrackPlaysAndTheControlsFollowTheService() {
		Activity screen = open(Radio204991.class);
		TextView time = screen.findViewById(R.id.time_current);

		// Row 1 is the track titled Loyalty. The play request reaches the service only through the
		// runStartedServices call inside tap.
		tap(screen, 1);
		assertEquals("Loyalty", text(screen, R.id.track_title));
		assertTrue(rig.audioService.isPlaying());
		assertPlaying(screen, true);
		// A little over two seconds, so the update for the second second has run before the label
		// is read. The label shows whole seconds as m:ss.
		idleFor(2100);
		assertEquals("0:02", time.getText().toString());

		click(screen, R.id.pause);
		assertTrue(rig.audioService.isPaused());
		assertPlaying(screen, false);
		// While paused the label turns invisible after half a second and visible again after the
		// next half second.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(screen, R.id.play);
		assertTrue(rig.audioService.isPlaying());
		assertPlaying(screen, true);
		idleFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The label resumes from 0:02 and adds one second of play, so the paused second was not
		// counted.
		assertEquals("0:03", time.getText().toString());

		click(screen, R.id.next);
		assertEquals("Hustle", text(screen, R.id.track_title));
		assertEquals("0:00", time.getText().toString());
		// Next then previous returns to index 1, both in the service's playlist and on the title
		// line.
		click(screen, R.id.prev);
		assertEquals("Loyalty", text(screen, R.id.track_title));
		assertEquals(1, rig.audioService.getPlaylist().getCurrentIndex());

		// Stop clears the title and resets the time to 0:00 but keeps the playlist's current index
		// for the next play.
		click(screen, R.id.stop);
		assertTrue(rig.audioService.isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", time.getText().toString());
		assertPlaying(screen, false);

		// Play takes up the playlist's current track; the seek bar follows the position.
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// After stop, play starts the current track again from 0:00.
		click(screen, R.id.play);
		assertEquals("Loyalty", text(screen, R.id.track_title));
		idleFor(1000);
		assertEquals("0:01", time.getText().toString());
		assertTrue(seekBar.getProgress() > 0);
		click(screen, R.id.stop);
		// Stop returns the seek bar to 0 as well as the label.
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void trackThatCannotBePlayedPutsTheServiceErrorOnTheTitleLine() {
		// Robolectric's ShadowMediaPlayer throws this IOException when a player is given that URL,
		// so row 2 (Hustle) cannot be played.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8015/files/hustle.mp3"),
				new IOException("not found"));
		Activity screen = open(Radio204991.class);

		tap(screen, 2);
		assertTrue(rig.audioService.isStopped());
		assertEquals(screen.getString(R.string.unable_to_play_track, "Hustle"), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertPlaying(screen, false);
	}

	@Test
	public void anotherScreensPlaybackLeavesTheControlsAlone() {
		Activity screen = open(Radio204991.class);
		click(screen, R.id.stop);
		// A one-track playlist with an id other than the screen's. setPlaylist plus a direct
		// onStartCommand plays it the way another screen's request would, without going through
		// this screen.
		Playlist other = new Playlist.PlaylistExpander("other", "other").addTracks(
				new String[] {"http://localhost:8015/files/grind.mp3"}, new String[] {"Grind"}, new String[] {""},
				new String[] {"file"}).build();
		rig.audioService.setPlaylist(other);
		rig.audioService.onStartCommand(new Intent(rig.audioService.getPlayAction(), null, rig.app, AudioService.class), 0, 1);
		idleFor(1000);
		assertTrue(rig.audioService.isPlaying());
		// The screen shows neither the title nor the pause button for a playlist it does not own.
		assertEquals("", text(screen, R.id.track_title));
		assertPlaying(screen, false);

		// next moves only this screen's selection
		click(screen, R.id.next);
		// Two presses of next leave row 2 of this screen's list activated, while the service keeps
		// playing Grind.
		click(screen, R.id.next);
		assertTrue(rig.audioService.isPlaying());
		assertEquals("Grind", rig.audioService.getCurrentItem().title);
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
	}

	@Test
	public void expandedPlaylistOfRadio204990PlaysTheTappedStream() {
		Activity screen = open(Radio204990.class);
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Three rows after the manager has expanded the playlist.
		assertEquals(3, list.getAdapter().getItemCount());

		tap(screen, 0);
		// Row 0 plays the expanded stream URI, not the playlist file it came from.
		assertEquals("http://localhost:8015/southside/stream", rig.audioService.getCurrentItem().uri);
		assertEquals("Southside Radio", text(screen, R.id.track_title));
		assertPlaying(screen, true);
		click(screen, R.id.pause);
		assertPlaying(screen, false);
		idleFor(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(screen, R.id.stop);
		assertEquals("", text(screen, R.id.track_title));
		// Stop during the blink leaves the label visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	private Activity open(Class<? extends Activity> screen) {
		// setup runs the activity through create, start and resume. runStartedServices then
		// delivers the startService requests made on the way.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		rig.runStartedServices();
		return activity;
	}

	private void idleFor(long millis) {
		// Runs every main-looper task that falls due within the given time, in time order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(Activity screen, int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
		// must be on screen.
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		rig.runStartedServices();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		rig.runStartedServices();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Pause is shown while this screen's track plays, play otherwise. */
	private static void assertPlaying(Activity screen, boolean playing) {
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
