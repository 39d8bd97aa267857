/*
 * Opens each ActionBarSherlock-era screen by intent and checks its list, playback controls, menus,
 * context actions and dialogs against one shared AudioService. A StationServer starts once per
 * class, and a default ProxySelector sends any URI on port 8015 to it; the old selector is put
 * back afterwards. setUp makes every bind to AudioService reach the test's service and makes
 * AsyncTasks run inline. run then delivers the services the screens start, all on the test thread.
 * Loops over BUILT or EXPANDED reuse that service across screens, so some tests call resetPlayback
 * first.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * The older (ActionBarSherlock) screens' jobs, as Android starts a screen by intent. Each screen
 * is its own code, so each job runs on every screen it reaches. The track arrays name the station
 * stand-in at localhost:8015.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	/** The screens whose tracks are built from their arrays, and those whose manager expands an .m3u. */
	private static final List<Class<? extends ListActivity>> BUILT = List.of(Radio75831.class, Radio75834.class,
			Radio75836.class, Radio75837.class);
	/**
	 * On opening, each of these screens lists two rows, and the first is a live stream on
	 * localhost:8015.
	 */
	private static final List<Class<? extends ListActivity>> EXPANDED = List.of(Radio75833.class, Radio75835.class,
			Radio75838.class);

	/**
	 * Shared by every test in the class, and stopped once at the end.
	 */
	private static StationServer station;
	/**
	 * Holds the selector that was the default before the class started. It handles every port but
	 * 8015 and is restored by stopStation.
	 */
	private static ProxySelector proxySelector;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects each screen opened in a test so that close can take them all through pause, stop
	 * and destroy.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private AudioService service;

	/**
	 * The stand-in serves on a port of its own, and the track arrays' address localhost:8015 is
	 * reached through it as through a proxy, so other builds on this machine can use port 8015.
	 */
	@BeforeClass
	public static void startStation() throws IOException {
		station = new StationServer(0).start();
		// The proxy points at whatever port the server reports, so the tracks can keep their fixed
		// address.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", station.getPort()));
		proxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getPort() == 8015 ? List.of(proxy) : proxySelector.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@AfterClass
	public static void stopStation() {
		// The earlier selector is restored before the server stops, so nothing is routed to a port
		// that is closing.
		ProxySelector.setDefault(proxySelector);
		station.stop();
	}

	@Before
	public void setUp() {
		// Every track reports 60 seconds with no preparation delay, so a prepare completes as soon
		// as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// AsyncTasks run on the calling thread as soon as they are executed, so a screen's
		// background work is done before the test checks the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Every bind to AudioService returns a ServiceBinder built on this same service, so the
		// screens and the test observe one player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				new ServiceBinder<AudioService>(service));
	}

	@After
	public void close() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The explicit intent starts the screen the way a launch by intent would. run then delivers
	 * the services the screen started, so its tracks are loaded and playback has begun before the
	 * screen is returned.
	 */
	private <A extends ListActivity> A open(Class<A> screen) {
		ActivityController<A> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		opened.add(controller);
		run();
		return controller.get();
	}

	/** Runs what the screens started: the audio service's commands and the playlist managers' jobs. */
	private void run() {
		// Idling first runs the work the screen posted, which may start services.
		idle();
		// Each delivery may start more services, so the loop drains the queue until it is empty,
		// idling after each one. A started service that is neither AudioService nor a playlist
		// manager is taken off the queue and not run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				try {
					// The manager is created as an IntentService from its class name, and
					// handleIntent runs its job on this thread before the service is destroyed.
					Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent)
							.create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					// A manager class that cannot be found fails the test.
					throw new AssertionError(e);
				}
			}
			idle();
		}
	}

	/**
	 * Runs every task already due on the main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rows(ListActivity screen) {
		// A screen with no adapter yet counts as zero rows, so the count assertion fails instead
		// of a NullPointerException.
		return screen.getListAdapter() == null ? 0 : screen.getListAdapter().getCount();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The click runs synchronously. Any service it starts waits in the queue until run is called.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** The screen's options menu, built by the screen from its menu resources. */
	private static Menu menu(Activity screen) throws Exception {
		// The framework's internal MenuBuilder is created by class name, with the screen as its
		// Context. The screen fills it through onCreatePanelMenu for the options panel.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(android.content.Context.class)
				.newInstance(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		idle();
		return menu;
	}

	private static void select(Activity screen, Menu menu, int id) {
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	/** A track's context-menu action: the group is the action, the item id the list position. */
	private static void contextAction(Activity screen, int group, int position) {
		// The item id doubles as the list position. The tests use group 3 to set a track as a
		// sound, 4 to share it and 6 to show stream info.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		idle();
	}

	/** A fresh screen lists its tracks and, once bound to the idle service, plays the first. */
	@Test
	public void opensWithItsTracksAndPlaysTheFirst() {
		for (Class<? extends ListActivity> screen : BUILT) {
			// The shared service is reset before each screen so that each one opens against an
			// idle player.
			service.resetPlayback();
			ListActivity opened = open(screen);

			// The expected row count is the length of the screen's own array; for Radio75831 that
			// is the resource Radio75831_track_files.
			int tracks = app.getResources().getStringArray(id(screen, "track_files")).length;
			assertEquals(screen.getSimpleName(), tracks, rows(opened));
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
			assertTrue(screen.getSimpleName(), ((AudioItem) opened.getListAdapter().getItem(0)).isSameTrack(service.getCurrentItem()));
		}
	}

	/** Opened while another screen's playlist is paused, a screen plays its own first track. */
	@Test
	public void playsItsFirstTrackOverAnotherScreensPausedPlaylist() {
		// Radio75834 is paused first, so Radio75831 opens while another playlist holds the
		// service.
		click(open(Radio75834.class), R.id.pause);
		run();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());

		ListActivity opened = open(Radio75831.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(((AudioItem) opened.getListAdapter().getItem(0)).isSameTrack(service.getCurrentItem()));
	}

	@Test
	public void opensWithItsPlaylistExpandedByItsManagerAndSaved() {
		for (Class<? extends ListActivity> screen : EXPANDED) {
			// The service is reset before each screen, so each expansion starts from an idle
			// player.
			service.resetPlayback();
			ListActivity opened = open(screen);

			assertEquals(screen.getSimpleName(), 2, rows(opened));
			AudioItem stream = (AudioItem) opened.getListAdapter().getItem(0);
			assertTrue(stream.uri, stream.type.isLiveStream() && stream.uri.startsWith("http://localhost:8015/"));
			// The expansion is saved in the app's files directory under the screen's simple name,
			// for example Radio75833_playlist.json.
			assertTrue(screen.getSimpleName(), app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
			// the expanded playlist plays, and the player's notification opens its screen again
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
			// The notification's content intent must reopen the screen whose playlist is playing.
			Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
			assertEquals(screen.getName(), reopen.getComponent().getClassName());
		}
	}

	@Test
	public void playsTheTrackTappedAndShowsIt() {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			// Row 1 is tapped so that the playing track differs from the one a fresh screen plays
			// first.
			tap(opened, 1);

			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
			AudioItem tapped = (AudioItem) opened.getListAdapter().getItem(1);
			assertTrue(screen.getSimpleName(), tapped.isSameTrack(service.getCurrentItem()));
			assertEquals(screen.getSimpleName(), tapped.title, text(opened, R.id.track_title));
			assertEquals(View.VISIBLE, opened.findViewById(R.id.pause).getVisibility());
			assertEquals(View.GONE, opened.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void pausesAndBlinksTheTimeThenResumes() {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			tap(opened, 1);

			click(opened, R.id.pause);
			run();
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Paused, service.getState());
			assertEquals(View.VISIBLE, opened.findViewById(R.id.play).getVisibility());
			View time = opened.findViewById(R.id.time_current);
			// 600 ms after the pause, the elapsed-time view is hidden.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(screen.getSimpleName(), View.INVISIBLE, time.getVisibility());

			click(opened, R.id.play);
			run();
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
			// 1200 ms after playing resumes, the elapsed-time view is shown again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
			assertEquals(screen.getSimpleName(), View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void stopsFromTheButtonAndTheMenu() throws Exception {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			tap(opened, 1);
			click(opened, R.id.stop);
			run();
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Stopped, service.getState());
			// After a stop the elapsed time reads "0:00".
			assertEquals(screen.getSimpleName(), "0:00", text(opened, R.id.time_current));

			// Row 1 is played again so that the menu's stop item has something to stop.
			tap(opened, 1);
			select(opened, menu(opened), R.id.stop);
			run();
			assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Stopped, service.getState());
		}
	}

	@Test
	public void movesToTheNextAndPreviousTrack() {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			tap(opened, 0);

			click(opened, R.id.next);
			run();
			assertTrue(screen.getSimpleName(), ((AudioItem) opened.getListAdapter().getItem(1)).isSameTrack(service.getCurrentItem()));
			click(opened, R.id.prev);
			run();
			assertTrue(screen.getSimpleName(), ((AudioItem) opened.getListAdapter().getItem(0)).isSameTrack(service.getCurrentItem()));
		}
	}

	@Test
	public void shufflesAndRepeatsFromTheIndicatorsAndTheMenu() throws Exception {
		// All screens share this one preferences file, where the shuffle and repeat choices are
		// saved.
		SharedPreferences prefs = app.getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			tap(opened, 0);

			// No run is needed: the indicator changes the service's playlist directly and saves
			// "SHUFFLE" under PLAYLIST_MODE.
			click(opened, R.id.indicator_shuffle_box);
			assertEquals(screen.getSimpleName(), Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
			assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
			select(opened, menu(opened), R.id.shuffle_mode_off);
			assertEquals(screen.getSimpleName(), Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

			// The repeat indicator moves to ONE_TRACK, and the menu then picks ALL_TRACKS, which
			// is saved under REPEAT_MODE.
			click(opened, R.id.indicator_repeat_box);
			assertEquals(screen.getSimpleName(), Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
			select(opened, menu(opened), R.id.repeat_mode_all);
			assertEquals(screen.getSimpleName(), Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
			assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void showsALiveStreamsInfoFromItsStatusPage() {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			// Row 0 holds a stream, and group 6 opens its info dialog.
			contextAction(opened, 6, 0);

			AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(screen.getSimpleName(), info.isShowing());
			AudioItem stream = (AudioItem) opened.getListAdapter().getItem(0);
			assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith(stream.title));
			// The dialog's status line must begin with the online status string, which requires
			// the status page to be fetched through the proxy.
			assertTrue(screen.getSimpleName() + text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
			assertEquals(stream.description, text(info, R.id.description_text));
		}
	}

	/**
	 * The screens' ringtone, notification and alarm flags are false in the first commit and nothing
	 * sets them, so the test switches the alarm flag on as a build that offers the entry would.
	 */
	@Test
	public void setsATrackAsAlarmSoundAndRefusesALiveStream() throws Exception {
		// External storage is reported as mounted for setting a track as a sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each flag name lines up with BUILT by index: Radio75831 uses alarmEnabled, Radio75834
		// alarmAllowed, Radio75836 canSetAlarm and Radio75837 alarmEnabled.
		String[] alarmFlags = {"alarmEnabled", "alarmAllowed", "canSetAlarm", "alarmEnabled"};
		for (int i = 0; i < BUILT.size(); i++) {
			ListActivity opened = open(BUILT.get(i));
			Field flag = BUILT.get(i).getDeclaredField(alarmFlags[i]);
			flag.setAccessible(true);
			flag.setBoolean(opened, true);

			// Group 3 on row 1, a track file, starts SetRingtoneService with that track and
			// TYPE_ALARM. The intent is read straight from the queue without run.
			contextAction(opened, 3, 1);
			Intent set = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			AudioItem track = set.getParcelableExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM");
			assertTrue(BUILT.get(i).getSimpleName(), track.isSameTrack((AudioItem) opened.getListAdapter().getItem(1)));
			assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", 0));

			// On row 0, a live stream, nothing is started and a toast names the alarm sound it
			// refused.
			contextAction(opened, 3, 0);
			assertEquals(null, shadowOf(app).getNextStartedService());
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sharesWhatATrackIs() {
		for (Class<? extends ListActivity> screen : BUILT) {
			ListActivity opened = open(screen);
			// Group 4 on row 1 starts an ACTION_SEND whose text is the listening_to string filled
			// with the title and the URI, joined by a space.
			contextAction(opened, 4, 1);

			Intent shared = shadowOf(app).getNextStartedActivity();
			assertEquals(screen.getSimpleName(), Intent.ACTION_SEND, shared.getAction());
			AudioItem track = (AudioItem) opened.getListAdapter().getItem(1);
			assertEquals(app.getString(R.string.listening_to, track.title + " " + track.uri), shared.getStringExtra(Intent.EXTRA_TEXT));
		}
		// the track's other tags follow its title in parentheses
		ListActivity opened = open(Radio75835.class);
		AudioItem track = (AudioItem) opened.getListAdapter().getItem(1);
		// The year is set on the adapter's own item before sharing, so the shared text is built
		// from that item at share time.
		track.year = "1999";
		contextAction(opened, 4, 1);
		assertEquals(app.getString(R.string.listening_to, track.title + " (1999) " + track.uri),
				shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshesAnExpandedPlaylistThroughItsManager() throws Exception {
		for (Class<? extends ListActivity> screen : EXPANDED) {
			ListActivity opened = open(screen);
			Menu menu = menu(opened);
			assertNotNull(screen.getSimpleName(), menu.findItem(R.id.refresh));
			// The saved file is deleted first, so its presence afterwards proves that the refresh
			// saved it again.
			assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").delete());

			select(opened, menu, R.id.refresh);
			// Before run delivers the manager's job, the refresh item shows an action view.
			assertNotNull(menu.findItem(R.id.refresh).getActionView());
			run();
			assertEquals(screen.getSimpleName(), 2, rows(opened));
			assertTrue(screen.getSimpleName(), app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
		}
		// A screen built from arrays has no refresh item.
		assertEquals(null, menu(open(Radio75831.class)).findItem(R.id.refresh));
	}

	@Test
	public void tellsAboutTheAppFromTheDefaultMenu() throws Exception {
		ListActivity opened = open(Radio75836.class);
		select(opened, menu(opened), R.id.about);

		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The about message is formatted with "1.0".
		assertEquals(app.getString(R.string.about_message, "1.0"), shadowOf(about).getMessage().toString());
	}

	private void tap(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// Position and id are both the row index. run then delivers the play command the tap
		// started.
		list.performItemClick(null, position, position);
		run();
	}

	private int id(Class<?> screen, String array) {
		// Builds the name from the screen and array names, for example "Radio75831_track_files".
		// getIdentifier returns 0 when no such array exists.
		return app.getResources().getIdentifier(screen.getSimpleName() + "_" + array, "array", app.getPackageName());
	}
}
