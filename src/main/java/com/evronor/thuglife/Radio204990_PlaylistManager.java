/*
 * Runs playlist requests one at a time on a background worker thread: load a stored playlist,
 * expand the loaded one from string-array resources, save it, or cancel. The playlist produced is
 * kept in a static field, so an expand or save request works on whatever an earlier load or expand
 * left there. Each state change is written to private SharedPreferences, so other components can
 * query progress through readStatus and the is… helpers without holding a service instance.
 * Results go out as local broadcasts. A cancel request is handled when it arrives, not in queue
 * order, by flagging the loader and expander that the worker checks.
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

public class Radio204990_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and preference names use this prefix, but the extra keys below use a
	 * different literal prefix, so senders and receivers must use the constants rather than
	 * rebuild the strings.
	 */
	private static final String PACKAGE_SPACE = "com.evronor.thuglife.Radio204990.";

	/**
	 * Private preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFS_NAME = PACKAGE_SPACE + "PlaylistManager";
	
	public static final String ACTION_CANCEL = PACKAGE_SPACE + "PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_SPACE + "PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = PACKAGE_SPACE + "PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_SPACE + "PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = PACKAGE_SPACE + "PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_SPACE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_SPACE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_SPACE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_SPACE + "PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives each service instance between requests; only a successful load or
	 * expand replaces it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper relies
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/** Set when a cancel request reaches the service. */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status; always change it through setStatus so the persisted value
	 * stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio204990_PlaylistManager() {
		super("Radio204990_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio204990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable; on cancel or failure the status is left as the caller set it. Example: maxAge
	 * 86400000 and a timestamp 90000000 ms old gives timeDiff above maxAge, so STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return loadedPlaylist;
		}

		try {
			
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			final long timeDiff = now - loader.timestamp;
			// A negative difference, meaning a timestamp in the future, is treated as stale as
			// well.
			if (maxAgeMilliSecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is notified before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(loadedPlaylist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	public static String getPreferencePrefix() {
		return PACKAGE_SPACE + "PlaylistManager.";
	}

	/**
	 * Reads the persisted value rather than the field, so it works with no running service; if the
	 * key is absent the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			result = prefs.contains("STATUS") ? 
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :  PlaylistStatus.UNKNOWN;
		}
		
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field loader; onDestroy leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(key, status.name());
		// commit writes synchronously on the calling thread, so a readStatus call made right after
		// sees the new value.
		edit.commit();
	}


	/**
	 * The extra carries the current status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last state the service wrote,
	 * even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		final PlaylistStatus status = Radio204990_PlaylistManager.readStatus(ctxt);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus status = Radio204990_PlaylistManager.readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus status = Radio204990_PlaylistManager.readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a loader still at work unless we're saving, and any expander still at work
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
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Step 1, load playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, load files not older than 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 3600l * 1000l);
				
				final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel may arrive on the main thread during the load; it wins over a playlist
				// that did load, and loadedPlaylist is then left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist that a later expand
						// uses.
						loadedPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					return;
				} 
				
				final Intent outIntent = new Intent();
				outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so the receiver
				// can tell why nothing was loaded.
				outIntent.putExtra(EXTRA_STATUS, status.name());
				outIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outIntent);
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Step 2, expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier load or expand; without one the
				// request ends with ERROR_EXPANDING and no playlist id.
				final Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// The four resource ids default to 0, so the sender must supply each one for
					// getStringArray to find an array.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only if the extra is true and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources rc = getResources();
						if (rc != null) {
							// Create the expander object before, so we can cancel it during the lengthy operation it does
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = rc.getStringArray(filesId);
								final String[] titles = rc.getStringArray(titlesId);
								final String[] descriptions =  rc.getStringArray(descriptionsId);
								final String[] trackTypes = rc.getStringArray(trackTypesId);
								expander.author = sourcePlaylist.author;
								expander.info = sourcePlaylist.info;
								expander.location = sourcePlaylist.location;
								expander.image = sourcePlaylist.image;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								// Builds the new playlist from the four arrays, copying the source
								// playlist's author, info, location, image and owner class name.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the expand, so work cancelled midway is dropped and
					// loadedPlaylist keeps the source playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// request writes the expanded version.
							loadedPlaylist = playlist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first, then SAVED or an error.
						if (save) {
							savePlaylist(playlist, filename);
						}
						
						return;
					} 

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

			} else if (ACTION_SAVE.equals(action)) {
				// Optional Step 3, save playlist
				setStatus(PlaylistStatus.SAVING);
			
				// Saves whatever the last successful load or expand left, which may be null and
				// then ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
					
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives, so a cancel reaches the work in progress
		// at once instead of waiting behind it in the queue; stopSelf then leads to onDestroy,
		// which cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, the cancel included, is still passed on and queued; onHandleIntent ignores
		// a cancel action.
		return super.onStartCommand(intent, flags, startId);
	}
}
