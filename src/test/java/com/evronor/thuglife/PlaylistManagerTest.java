/*
 * Runs the playlist managers' load, expand, save and cancel jobs against each of the twelve
 * manager classes, which it finds by name through reflection. For each job it checks the status
 * the manager stores in shared preferences and the local broadcasts it sends. An HTTP server on
 * port 8015, shared by the whole class, serves the station URLs that expand fetches. A receiver
 * registered per test collects every manager broadcast into broadcasts in arrival order. handle
 * calls a manager's onHandleIntent on the test thread and then idles the main looper, so the
 * broadcasts arrive before the assertions. Most jobs first need a saved playlist file, or a
 * current playlist set through the manager's static setter.
 */
package com.evronor.thuglife;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import station.StationServer;

/**
 * The playlist managers' jobs, started as the radio screens start them. Every manager runs each job,
 * since each is its own code. The track arrays name the station stand-in on port 8015.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Suffixes added to "Radio2049" to name the screens, manager classes, actions, playlist files
	 * and resource arrays. For example, "91" gives Radio204991_PlaylistManager and
	 * Radio204991_playlist.json.
	 */
	private static final String[] MANAGERS = {"88", "89", "90", "91", "92", "93", "94", "95", "96", "97", "98", "99"};
	/**
	 * Extra keys share this prefix for every manager; only action and broadcast names carry the
	 * screen's name (see prefix).
	 */
	private static final String EXTRA = "com.evronor.thuglife.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The L keeps the product in long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Static so that one server serves every test in the class. It stays null when the port could
	 * not be bound, and stopStation then skips it.
	 */
	private static StationServer station;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> started = new ArrayList<>();

	@BeforeClass
	public static void startStation() throws IOException {
		try {
			station = new StationServer(8015).start();
		} catch (BindException e) {
			// the port's stand-in is already serving (another build on this machine)
		}
	}

	@AfterClass
	public static void stopStation() {
		if (station != null) {
			station.stop();
		}
	}

	@Before
	public void listen() {
		// Twelve managers × five broadcast names gives sixty actions.
		IntentFilter filter = new IntentFilter();
		for (String n : MANAGERS) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix(n) + "broadcast." + name);
			}
		}
		// An intent filter rejects any intent carrying a category the filter lacks, so broadcasts
		// in the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers through the main looper. broadcasts therefore fills only
		// when that looper is idled, as handle does.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stopManagers() {
		// Destroys every manager created in this test, so the next test's manager calls build new
		// ones.
		for (ServiceController<?> controller : started) {
			controller.destroy();
		}
	}

	@Test
	public void loadHandsOnAFreshPlaylistFile() throws Exception {
		for (String n : MANAGERS) {
			// Uses screen 89's arrays for every manager. The file is written just before loading,
			// so it is well within the one-day maximum age.
			Playlist saved = build(n, "89");
			new Playlist.PlaylistLoader(saved).save(context, file(n));

			handle(n, load(n, DAY));

			assertEquals(n, PlaylistStatus.FRESH, status(n));
			Intent loaded = last(n, "PLAYLIST_LOADED");
			assertEquals(n, saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(n, file(n), loaded.getStringExtra(EXTRA + "FILENAME"));
		}
	}

	@Test
	public void loadRefusesStaleMissingAndUnreadableFiles() throws Exception {
		for (String n : MANAGERS) {
			new Playlist.PlaylistLoader(build(n, "89")).save(context, file(n));
			// Last modified two days ago is older than the one-day maximum (2 × 86,400,000 >
			// 86,400,000 ms), so the load reports STALE.
			assertTrue(context.getFileStreamPath(file(n)).setLastModified(System.currentTimeMillis() - 2 * DAY));
			handle(n, load(n, DAY));
			assertReported(n, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

			// Each step replaces the file left by the step before: first no file at all, then a
			// truncated JSON document.
			assertTrue(context.getFileStreamPath(file(n)).delete());
			handle(n, load(n, DAY));
			assertReported(n, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

			try (FileOutputStream out = context.openFileOutput(file(n), Context.MODE_PRIVATE)) {
				out.write("{\"items\": [".getBytes("UTF-8"));
			}
			handle(n, load(n, DAY));
			assertReported(n, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		}
	}

	@Test
	public void expandPutsTheStationsStreamsInPlaceOfTheirPlaylistsAndSaves() throws Exception {
		for (String n : MANAGERS) {
			// Manager 95 expands with screen 88's arrays; every other manager uses its own.
			String screen = n.equals("95") ? "88" : n;
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
			expander.name = "Radio2049" + n + "/radio_playlist";
			// A playlist with no tracks. Only its id is checked, as the id that PLAYLIST_EXPANDED
			// must report.
			Playlist base = expander.build();
			setCurrentPlaylist(n, base);

			// With SAVE_AFTER_EXPANDING the job also writes the file, so PLAYLIST_SAVED is the
			// last broadcast.
			handle(n, expand(n, screen).putExtra(EXTRA + "FILENAME", file(n)).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

			assertEquals(n, base.id, last(n, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertReported(n, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(context, file(n));
			Playlist expanded = loader.getPlaylist(context);
			String[] files = array(screen, "files");
			String[] titles = array(screen, "titles");
			String[] types = array(screen, "types");
			assertEquals(n, files.length, expanded.size());
			boolean expandable = false;
			for (int i = 0; i < files.length; i++) {
				AudioItem item = expanded.getItem(i);
				assertEquals(n, titles[i], item.title);
				if (types[i].equals("playlist")) {
					expandable = true;
					assertEquals(n, files[i].replace("/listen.m3u", "/stream"), item.uri);
					assertTrue(n, item.type.isLiveStream());
				} else {
					assertEquals(n, files[i], item.uri);
				}
			}
			// isExpandable must be true exactly when at least one track has the playlist type.
			assertEquals(n, expandable, Playlist.isExpandable(context, id(screen, "types"), id(screen, "files")));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndRefusesWithoutAFileName() throws Exception {
		for (String n : MANAGERS) {
			Playlist current = build(n, "93");
			setCurrentPlaylist(n, current);

			// The save job writes whatever playlist was set before it; the intent only names the
			// file.
			handle(n, action(n, "SAVE").putExtra(EXTRA + "FILENAME", file(n)));

			assertEquals(n, file(n), assertReported(n, "PLAYLIST_SAVED", PlaylistStatus.SAVED).getStringExtra(EXTRA + "FILENAME"));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(context, file(n));
			Playlist saved = loader.getPlaylist(context);
			// Reloading must give back the same playlist, including the asset flag of item 1.
			assertTrue(n, saved.matches(current));
			assertEquals(n, current.size(), saved.size());
			assertEquals(n, current.getUri(1), saved.getUri(1));
			assertTrue(n, saved.getItem(1).isAsset());

			// Without a FILENAME extra the job reports ERROR with ERROR_SAVING.
			handle(n, action(n, "SAVE"));
			assertReported(n, "ERROR", PlaylistStatus.ERROR_SAVING);
		}
	}

	@Test
	public void cancelTurnsTheJobsThatFollowIntoCancelledOnes() throws Exception {
		for (String n : MANAGERS) {
			new Playlist.PlaylistLoader(build(n, "89")).save(context, file(n));
			IntentService manager = manager(n);
			// CANCEL goes through onStartCommand, the path startService takes, instead of handle.
			// manager(n) returns the same instance below, so the cancel holds for the jobs that
			// follow.
			manager.onStartCommand(action(n, "CANCEL"), 0, 1);

			// A maximum age of 0 would otherwise make the file stale, yet the expected status is
			// CANCELLED_LOADING.
			handle(n, load(n, 0));
			assertReported(n, "ERROR", PlaylistStatus.CANCELLED_LOADING);
			setCurrentPlaylist(n, build(n, "89"));
			// Counting first lets the check below prove the expand sent exactly one broadcast.
			int before = broadcasts.size();
			handle(n, expand(n, n.equals("95") ? "88" : n));
			// one report, and the status stays as it says
			assertEquals(n, before + 1, broadcasts.size());
			assertEquals(n, PlaylistStatus.CANCELLED_EXPANDING, status(n));
			assertEquals(n, prefix(n) + "broadcast.ERROR", broadcasts.get(before).getAction());
			assertEquals(n, PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(before).getStringExtra(EXTRA + "STATUS"));
			// broadcasts grows across the loop, so this also checks again every manager handled
			// earlier.
			for (Intent broadcast : broadcasts) {
				assertFalse(n, broadcast.getAction().endsWith("PLAYLIST_LOADED") || broadcast.getAction().endsWith("PLAYLIST_EXPANDED"));
			}
		}
	}

	@Test
	public void expanderStopsWhenCancelledAndFailsWhenAStationIsUnreachable() throws Exception {
		// Port 0 picks a free port. The socket accepts the expander's connection but never
		// answers, so build stays waiting for a reply.
		try (ServerSocket silentStation = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Playlist.PlaylistExpander expander = stationPlaylist(silentStation.getLocalPort());
			// build runs on its own thread so that cancel can be called while it waits.
			FutureTask<Playlist> building = new FutureTask<>(expander::build);
			new Thread(building).start();
			// accept returns once the expander has connected, so cancel lands while its request is
			// under way. build must then return null within five seconds.
			try (Socket request = silentStation.accept()) {
				expander.cancel();
				assertNull(building.get(5, TimeUnit.SECONDS));
				assertTrue(expander.isCancelled());
			}
		}

		int closedPort;
		// The port is bound and closed at once, so nothing listens on it. build then returns null
		// without being cancelled.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = gone.getLocalPort();
		}
		Playlist.PlaylistExpander expander = stationPlaylist(closedPort);
		assertNull(expander.build());
		assertFalse(expander.isCancelled());
	}

	private static Playlist.PlaylistExpander stationPlaylist(int port) {
		// One playlist-type track pointing at a station's listen.m3u on the given port.
		return new Playlist.PlaylistExpander("id", "name").addTracks(new String[] {"http://localhost:" + port + "/westside/listen.m3u"},
				new String[] {"Westside Radio"}, new String[] {""}, new String[] {"playlist"});
	}

	private static String prefix(String n) {
		// The trailing dot lets action., broadcast. and the names follow. Without it the text is
		// the manager's shared-preferences name (see status).
		return "com.evronor.thuglife.Radio2049" + n + ".PlaylistManager.";
	}

	private static String file(String n) {
		return "Radio2049" + n + "_playlist.json";
	}

	/** A playlist built, as the screens build theirs, from a non-expandable screen's arrays. */
	private Playlist build(String n, String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.name = "Radio2049" + n + "/radio_playlist";
		return expander.addTracks(context, id(screen, "files"), id(screen, "titles"), id(screen, "descriptions"),
				id(screen, "types")).build();
	}

	private int id(String screen, String array) {
		// getIdentifier returns 0 when no such array exists. The assertion reports which screen
		// and array were missing.
		int id = context.getResources().getIdentifier("Radio2049" + screen + "_track_" + array, "array", context.getPackageName());
		assertTrue(screen + " " + array, id != 0);
		return id;
	}

	private String[] array(String screen, String array) {
		return context.getResources().getStringArray(id(screen, array));
	}

	private Intent action(String n, String action) throws ClassNotFoundException {
		// An explicit intent addressed to the screen's manager class.
		return new Intent(prefix(n) + "action." + action, null, context, managerClass(n));
	}

	private Intent load(String n, long maxAgeMillis) throws ClassNotFoundException {
		return action(n, "LOAD").putExtra(EXTRA + "FILENAME", file(n)).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private Intent expand(String n, String screen) throws ClassNotFoundException {
		return action(n, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", id(screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", id(screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(screen, "types"));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> managerClass(String n) throws ClassNotFoundException {
		return (Class<? extends IntentService>) Class.forName("com.evronor.thuglife.Radio2049" + n + "_PlaylistManager");
	}

	/** The manager of this test's jobs for screen n, created as startService creates it. */
	private IntentService manager(String n) throws ClassNotFoundException {
		// Reuses the manager already created in this test, so state such as a cancel carries over
		// to later jobs.
		for (ServiceController<?> controller : started) {
			if (controller.get().getClass() == managerClass(n)) {
				return (IntentService) controller.get();
			}
		}
		ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass(n)).create();
		started.add(controller);
		return controller.get();
	}

	/** Runs the job on this thread as the manager's worker thread runs it, and delivers its broadcasts. */
	private void handle(String n, Intent intent) throws Exception {
		IntentService manager = manager(n);
		// getDeclaredMethod searches only the concrete class, so each manager must declare
		// onHandleIntent itself. setAccessible allows calling it even though it is protected.
		Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// Runs the main looper's queued tasks, which deliver the job's local broadcasts to the
		// receiver.
		shadowOf(getMainLooper()).idle();
	}

	/** The screens hand the playlist to save or expand over through the manager's static setter. */
	private static void setCurrentPlaylist(String n, Playlist playlist) throws Exception {
		// Takes the first static method whose name starts with "set" and whose only parameter is a
		// Playlist. If there is none, the test fails.
		for (Method method : managerClass(n).getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
					&& method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class) {
				method.setAccessible(true);
				method.invoke(null, playlist);
				return;
			}
		}
		throw new AssertionError("no playlist setter in " + n);
	}

	private PlaylistStatus status(String n) {
		// For "91" the preferences are "com.evronor.thuglife.Radio204991.PlaylistManager". A
		// missing STATUS reads as "UNKNOWN", which valueOf turns into that constant.
		return PlaylistStatus.valueOf(context.getSharedPreferences(prefix(n).substring(0, prefix(n).length() - 1),
				Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
	}

	private Intent last(String n, String broadcast) {
		// Scans from the end, so it returns the most recent matching broadcast.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(prefix(n) + "broadcast." + broadcast)) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError(n + ": no " + broadcast + " in " + broadcasts);
	}

	/** The status is stored and, for all but the saved broadcast, sent with the last broadcast. */
	private Intent assertReported(String n, String broadcast, PlaylistStatus expected) {
		assertEquals(n, expected, status(n));
		// The most recent broadcast from any manager, so it must come from the job just handled.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(n, prefix(n) + "broadcast." + broadcast, last.getAction());
		if (expected != PlaylistStatus.SAVED) {
			assertEquals(n, expected.name(), last.getStringExtra(EXTRA + "STATUS"));
		}
		return last;
	}
}
