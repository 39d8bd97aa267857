/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A load reads a playlist file, can
 * reject it by age, and makes it the static current playlist. An expand builds a new playlist from
 * that current one plus tracks from four string-array resources, and can chain a save. A save
 * writes the current playlist to a named file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers can report progress to other
 * components without a service instance. Cancel requests are caught in onStartCommand on the main
 * thread, where they flag the running loader or expander and stop the service.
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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a worker thread and reports the results through local broadcasts.
 *
 * @see android.app.IntentService
 */
public class Radio204995_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name is this prefix plus a suffix; extras use their own prefix, so
	 * receivers must match these exact keys.
	 */
	private static final String ACTION_PREFIX = "com.evronor.thuglife.Radio204995.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.evronor.thuglife.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored in this preferences file under STATUS_KEY as the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.evronor.thuglife.Radio204995.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the loaded playlist outlives each service instance and is shared through
	 * getCurrentPlaylist; an expand request needs an earlier load or expand to have set it.
	 */
	private static Playlist currentPlaylist;

	public Radio204995_PlaylistManager() {
		super("Radio204995_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
	 * intent built without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio204995_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the parsed playlist, or null when the loader was cancelled or the file is too old,
	 * missing or unreadable; in each null case except cancellation the reason is left in status
	 * for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		try {
			// The time is taken before loading, so time spent in load does not count toward the
			// age.
			long curTime = System.currentTimeMillis();
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				playlistFile.load(this, filename);
				// cancelled
				if (playlistFile.isCancelled()) {
					return null;
				}
				// Example: curTime 10000, timestamp 4000 and max age 5000 give age 6000, which is
				// stale; a negative age, from a timestamp later than now, is stale as well.
				long age = curTime - playlistFile.timestamp;
				if (maxAgeInMillisecs > 0) {
					if (age < 0 || age > maxAgeInMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; the stored text must be an exact
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String name = PREFS_NAME;
		SharedPreferences sp = context.getSharedPreferences(name, 0);
		if (sp != null) {
			if (sp.contains(STATUS_KEY)){
				result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
	 * otherwise a loader wrapping the playlist writes it and SAVED is broadcast with the filename,
	 * or ERROR_SAVING on an I/O failure.
	 */
	private void savePlaylist(Playlist curPlaylist, String filename) {
		if (curPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field so onDestroy can see it; onDestroy leaves it alone while status
		// is SAVING.
		playlistFile = new Playlist.PlaylistLoader(curPlaylist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Field and preferences are updated together; commit writes synchronously, so a loadStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveBroadcast = new Intent();
		saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		saveBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveBroadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		String name = PREFS_NAME;
		SharedPreferences sp = getSharedPreferences(name, 0);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the failing status first, as each
	 * call here does; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper and report the last status written, even by a service that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since onHandleIntent and the broadcast helpers
		// send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				// don't abort while the playlist is being saved
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// An expander that is pending or running is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @param intent of form {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load,
			// including the filename check.
			setStatus(PlaylistStatus.LOADING);
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A cancelled load also returns null, so cancellation is tested before the null check
			// to report CANCELLED_LOADING instead of NOT_LOADED.
			Playlist playlist = loadPlaylist(filename, maxAge);
			// If cancelled then report it as an error
			if (cancelled 
					|| (playlistFile != null && playlistFile.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers calling
					// getCurrentPlaylist already get it.
					setCurrentPlaylist(playlist);
					loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedBroadcast);
				}
			} else {
				// The status extra carries the reason set in loadPlaylist, such as STALE or
				// NOT_FOUND.
				Intent notLoadedBroadcast = new Intent();
				notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedBroadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expanding starts from the current playlist; without one it fails at once with
			// ERROR_EXPANDING and no id.
			Playlist curPlaylist = getCurrentPlaylist();
			String currentPlaylistId = null;
			if (curPlaylist != null) {
				currentPlaylistId = curPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four array ids must be supplied, since the 0 default is not a valid resource id
			// for getStringArray.
			int filesResId = 
					intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
			int titlesResId = 
					intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
			int descResId = 
					intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = 
					intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			boolean save = 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns saving off; a null one leaves it on, and savePlaylist then
			// ends with ERROR_SAVING after the EXPANDED broadcast.
			if ("".equals(filename)) {
				save = false;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else if (curPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// The new playlist keeps the current one's id, name, description, image, genre
					// and options, with tracks added from the four arrays.
					expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = curPlaylist.description;
						expander.image = curPlaylist.image;
						expander.genre = curPlaylist.genre;
						expander.options = curPlaylist.options;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel from onStartCommand during addTracks or build is caught here, so neither
			// the EXPANDED broadcast nor the save follows.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist as it was before expanding; the expanded one
				// becomes current just below.
				AudioService.onPlaylistExpanded(curPlaylist);
				if (playlist != null) {
					Intent expandedBroadcast = new Intent();
					expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, 
							playlist.id);
					broadcastManager.sendBroadcast(expandedBroadcast);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so status
				// goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// ACTION_SAVE always writes the current playlist; a null one fails inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, before the worker reaches it, so a
	 * cancel can flag a load or expand already running; the cancel intent is still passed to super
	 * and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which quits the worker's queue, so requests queued
				// behind the running one are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
