/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step's status is kept in a
 * field and also persisted to SharedPreferences, so other components can poll it through
 * readStatus and the is...() helpers without binding to the service. A load reads a file through
 * PlaylistLoader and rejects it when it is too old. An expand merges resource string arrays into
 * the static currentPlaylist through PlaylistExpander and may save the result, and a save writes
 * currentPlaylist out. A cancel request is handled on the main thread in onStartCommand, which
 * flags the running loader or expander; the worker rechecks those flags after each long step.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio204989_PlaylistManager extends IntentService {
	// Intent actions
	static final String ACTION_PREFIX = "com.evronor.thuglife.Radio204989.PlaylistManager.action.";
	static final String BROADCAST_PREFIX = "com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.";
	/**
	 * Actions the service accepts; results go out under the separate BROADCAST_PREFIX actions,
	 * always with CATEGORY_DEFAULT.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Intent extras
	static final String EXTRA_PREFIX = "com.evronor.thuglife.PlaylistManager.extra.";
	/**
	 * Resource IDs of string arrays that the expand step merges into the current playlist; a
	 * missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; a null filename still lets it
	 * through, and savePlaylist then reports ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less turns the age check off; an absent extra falls back to MILLISECS_IN_DAY
	 * in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// default values
	static final long MILLISECS_IN_DAY = 24L * 60L * 60L * 1000L;

	// Preferences
	static final String PREFS = "com.evronor.thuglife.Radio204989.PlaylistManager";
	/**
	 * Key under which the status enum's name() is stored, so valueOf can rebuild it later.
	 */
	static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio204989_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Radio204989_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Convenience method for creating an intent to load a playlist.
	 *
	 * @param context the calling context.
	 * @param filename the filename of the file containing the playlist.
	 * @return the Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD,null, context, Radio204989_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so a load started from this intent never ends up STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 *
	 * @param filename
	 *            the filename of the file containing the playlist.
	 * @param maxAgeMillisecs
	 *            the maximum age of the playlist in milliseconds. If the
	 *            playlist is older, returns <code>null</code>.
	 *
	 * @return the loaded playlist or <code>null</code> if it exceeds the
	 *         maximum age or an error was encountered.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load()
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus retStatus = null;
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns without changing status, which stays LOADING; onHandleIntent then sees
				// the cancel, or broadcasts NOT_LOADED for a failure.
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading cancelled or failed
					return null;
				}
				long playlistAge = currentTime - loader.timestamp;
				// A negative age means the timestamp lies in the future, and that counts as stale
				// too. Example: with maxAge 86,400,000, a playlist saved 172,800,000 ms ago gives
				// age > max, so STALE is set and null is returned.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent publishes it
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				retStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				retStatus = PlaylistStatus.ERROR_LOADING;
			}
			// retStatus is set only by the two catch blocks, so the success and early-return paths
			// keep the status they already set.
			if (retStatus != null) {
				setStatus(retStatus);
			}
		}

		return playlist;
	}

	/**
	 * Works from any ContextWrapper, reading whatever the last instance persisted; it gives
	 * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Unlike ACTION_PREFIX, this string has no trailing "action." segment.
	 */
	public static String getActionPrefix() {
		return "com.evronor.thuglife.Radio204989.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast, as does an IOException; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy must not cancel it during a save; the
			// SAVING check there depends on this.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes both to the field and to preferences, so static pollers such as
	 * isExpanding see the same state as this instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(final String pref, final PlaylistStatus status) {
		SharedPreferences prefs = Radio204989_PlaylistManager.this.getSharedPreferences(Radio204989_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit() writes synchronously, so the persisted status is in place before the
				// broadcast that usually follows.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus before this; filename
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status rather than the instance field, so they work
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio204989_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio204989_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio204989_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because the field then holds the save loader from
		// savePlaylist.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on its single worker thread, so requests never overlap; only a
		// cancel arrives concurrently, through onStartCommand.
		if (intent != null) {
			Intent broadcastIntent = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio204989_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(Radio204989_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio204989_PlaylistManager.MILLISECS_IN_DAY);
				Playlist newPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					// no filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load because a cancel from the main thread can land while
				// load() runs; any one of the three signals ends the request as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// loading cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null here means the playlist was stale, not found, or failed to load; the
				// status left by loadPlaylist goes out in EXTRA_STATUS.
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio204989_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers that call
						// getCurrentPlaylist already get the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio204989_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The ID is captured up front so that every later error broadcast can name the
				// playlist.
				String playlistId = playlist.id;	// in case of error
				// All four IDs must point to string arrays, because getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, such as the default
				// 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio204989_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(Radio204989_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					// expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that a cancel on the main thread can reach it
						// during expand().
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(trackTitlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// The expander is seeded with the playlist's existing arrays, and
							// expand() then merges the resource arrays into a MapBuilder that
							// builds the new playlist.
							currentExpander.files = playlist.files;
							currentExpander.descriptions = playlist.descriptions;
							currentExpander.titles = playlist.titles;
							currentExpander.trackTypes = playlist.trackTypes;
							Playlist.MapBuilder mapBuilder = currentExpander.expand(files, titles, descriptions, types);
							newPlaylist = mapBuilder.build();
						}
					}
				}
				// Rechecked because a cancel may arrive while expand() runs; in that case the
				// built playlist is thrown away and currentPlaylist is left unchanged.
				if (expander != null && expander.isCancelled()) {
					// expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				}
				else {
					// expansion error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio204989_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the new playlist is published before EXPANDED is broadcast.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(Radio204989_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				// Saves whatever currentPlaylist holds now; a null playlist or filename ends in
				// ERROR_SAVING.
				String filename = intent.getStringExtra(Radio204989_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)	{
		// Runs on the main thread as soon as the intent arrives, so a cancel can reach a load or
		// expansion that is still running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel any running load or expansion
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent is still passed to super afterwards; onHandleIntent ignores CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
