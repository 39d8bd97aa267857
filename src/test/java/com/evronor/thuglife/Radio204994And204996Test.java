package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** Radio204994 and Radio204996: track info from a track's context menu, and the first track played on opening. */
@RunWith(RobolectricTestRunner.class)
public class Radio204994And204996Test {

	@Rule
	public final ScreenRig rig = new ScreenRig();
	private final Application app = rig.app;
	private StationServer revived;

	@Before
	public void setUp() {
		// The lookups run as soon as they are started; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		if (revived != null) {
			revived.stop();
		}
		DataSource.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen as the start does, running the playlist manager's load and expand and the service's requests. */
	private <T extends Activity> T open(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		rig.runStartedServices();
		// a frame later the list has laid out its rows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	private static AudioItem track(Activity screen, int position) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/**
	 * Long-presses the track's row and picks "Track info"; returns the track info dialog if it shows. Robolectric's
	 * removeDialog forgets a dialog without closing it, so the progress dialog counts as closed once it is forgotten;
	 * and it prepares a dialog only when it creates it (Android prepares it at each show), so the info dialog of an
	 * earlier request is forgotten first.
	 */
	private Dialog trackInfo(Activity screen, int position) {
		screen.removeDialog(2);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(R.string.audio_context_menu_track_info).equals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
		assertNull("progress dialog closed", shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		return info != null && info.isShowing() ? info : null;
	}

	/** The text of a section of the track info dialog, or null when the section is hidden. */
	private static String text(Dialog info, int id) {
		TextView view = (TextView) info.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertNoTags(Dialog info) {
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void liveStreamShowsWhatTheStationIsPlayingAndItsStatus() throws Exception {
		Radio204994 screen = open(Radio204994.class);

		Dialog info = trackInfo(screen, 0);

		String[] title = text(info, R.id.title_text).split("\n\n");
		assertEquals("Midwest Radio", title[0]);
		assertTrue(title[1], Arrays.asList("Windy City Flow", "Heartland Hustle", "Lake Shore Drive").contains(title[1]));
		String[] status = text(info, R.id.shoutcast_text).split("\n");
		assertEquals("On the air", status[0]);
		assertTrue(status[1], status[1].startsWith("Listeners: "));
		assertEquals("Maximum listeners: 200", status[3]);
		assertEquals("Bitrate: 64 kbit/s", status[4]);
		assertEquals("Chicago and beyond, live", text(info, R.id.description_text));
		assertNoTags(info);
	}

	@Test
	public void assetTrackShowsItsTitleTag() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor intro = app.getAssets().openFd("Radio204994/radio_playlist_6/intro.mp3");
		DataSource source = DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength());
		intro.close();
		// the tags of the asset, which Robolectric's retriever cannot read from the file
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Thug Life Radio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Idents");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		Radio204994 screen = open(Radio204994.class);

		Dialog info = trackInfo(screen, 1);

		assertEquals("Intro\n\nIntro", text(info, R.id.title_text));
		// a file's lookup fills no station counts: the screen shows them as a station off the air
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Off the air\n"));
		assertEquals("Station ident, played from the app", text(info, R.id.description_text));
		assertNoTags(info);
	}

	@Test
	public void unreachableStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
		Radio204994 screen = open(Radio204994.class);
		int port = freePort();
		// the station's server is down: nothing listens on its port
		track(screen, 0).uri = "http://localhost:" + port + "/midwest/stream";

		Dialog info = trackInfo(screen, 0);
		assertEquals("Midwest Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Chicago and beyond, live", text(info, R.id.description_text));
		info.cancel();
		idle();

		// back up, but the screen does not ask it again
		revived = new StationServer(port).start();
		info = trackInfo(screen, 0);
		assertEquals("Midwest Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void fileOnAServerShowsItsTitleTag() throws Exception {
		String hustle = "http://localhost:8015/files/hustle.mp3";
		DataSource source = DataSource.toDataSource(hustle, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hustle");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Street Poets");
		Radio204996 screen = open(Radio204996.class);

		Dialog info = trackInfo(screen, 2);

		assertEquals("Hustle\n\nHustle", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Off the air\n"));
		assertEquals("Street Poets, Grind Season (2015)", text(info, R.id.description_text));
		assertNoTags(info);
	}

	@Test
	public void failedLookupClosesTheProgressAndTheNextShowsTheTrackAlone() throws Exception {
		Radio204996 screen = open(Radio204996.class);
		int port = freePort();
		// the station's server is down: nothing listens on its port
		track(screen, 1).uri = "http://localhost:" + port + "/southside/stream";

		assertNull(trackInfo(screen, 1));
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());

		// back up, but the screen does not ask it again
		revived = new StationServer(port).start();
		Dialog info = trackInfo(screen, 1);
		assertNotNull(info);
		assertEquals("Southside Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Dirty south, live", text(info, R.id.description_text));
	}

	@Test
	public void expandedPlaylistShowsAndItsFirstTrackPlaysOnOpening() throws Exception {
		Radio204996 screen = open(Radio204996.class);

		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("http://localhost:8015/westside/stream", track(screen, 0).uri);
		assertTrue(rig.audioService.isPlaying());
		assertEquals("Westside Radio", rig.audioService.getCurrentItem().title);
		assertEquals("Westside Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
