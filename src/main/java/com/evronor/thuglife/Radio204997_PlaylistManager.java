/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * keeps the resulting playlist in a static field that other code reads through getCurrentPlaylist.
 * Each step writes a PlaylistStatus to a volatile field and to private shared preferences, so
 * readStatus and the is... helpers can check progress without binding to the service. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. Cancel intents are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander so
 * the worker can stop early and report a cancelled status.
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
public class Radio204997_PlaylistManager extends IntentService {
	/**
	 * Intent actions this service accepts; onHandleIntent and onStartCommand match incoming
	 * requests against them.
	 */
	private static final String ACTION_BASE =
			"com.evronor.thuglife.Radio204997.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/**
	 * Keys for intent extras, shared by incoming requests and outgoing broadcasts; EXPAND reads
	 * the four resource-id keys as string-array resources.
	 */
	private static final String EXTRA_BASE =
			"com.evronor.thuglife.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        	EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent through broadcaster; receivers tell outcomes apart by
     * these.
     */
    private static final String BCAST_BASE =
    	"com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED =
    	BCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
		BCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
			BCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
    		BCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = BCAST_BASE + "ERROR";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS, stored as
     * the enum constant's name.
     */
    private static final String PREF_BASE =
    	"com.evronor.thuglife.Radio204997.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared across service instances and threads: a successful load or expand
	 * sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared in this instance, so later load or expand requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
	public Radio204997_PlaylistManager() {
		super("Radio204997_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist from disk
	 * without an age limit. If the service is already performing a task this
	 * action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio204997_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0L overrides the one-day default that onHandleIntent uses when this extra
        // is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
    /**
     * Returns the playlist only when the loader finishes without being cancelled or failing and
     * the file is within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status left at LOADING when the loader was cancelled or failed
     * without throwing. The loader is stored in the field so a cancel intent can reach it during
     * the load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Check if the file exists, and if it's not too old, otherwise return
    	// null.
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		PlaylistStatus st;
	    	try {
				// The time is read before loading, so the age is measured from the start of the
				// load.
				long currTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist; a max age of 0 or less
					// means no limit.
					long ageMillis = currTimeMillis - loader.timestamp;
					// Example: with maxAge 86,400,000 ms, a timestamp two days old gives ageMillis
					// 172,800,000, which is larger, so the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAge > 0
							&& (ageMillis < 0 || ageMillis > maxAge)) {
				    	setStatus(PlaylistStatus.STALE);
				    	return playlist;
					}
	    			// Load the playlist.
	    	    	playlist = loader.getPlaylist(this);
	    	    	setStatus(PlaylistStatus.FRESH);
	    	    	// AudioService is told about the playlist here, before onHandleIntent stores
	    	    	// it in currentPlaylist and broadcasts it.
	    	    	AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
	    	} catch (FileNotFoundException fnfe) {
	    		st = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		st = PlaylistStatus.ERROR_LOADING;
	    	}
	    	setStatus(st);
    	}
    	return playlist;
    }

    // Returns the last known status of the playlist manager, or UNKNOWN if not
    // known.
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs =
    		ctxWrapper.getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
    		// constant.
    		status = PlaylistStatus.valueOf(
    				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getPrefix() {
		return PREF_BASE + ".";
	}
    
    // Sets the static currentPlaylist.
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

    // Saves the given playlist to a file with the given filename.
    private void savePlaylist(Playlist pl, String filename) {
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING with an error broadcast; an IOException from save ends the same way after
    	// its trace is printed.
    	if (pl != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	// Save the playlist to the given file.
	    	loader = new Playlist.PlaylistLoader(pl);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
		    	loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
		    	return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Every status change goes both to the in-memory field, which broadcasts use, and to
     * preferences, which readStatus uses.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatus(PREF_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value; the
     * worker thread waits for the disk write.
     */
    private void putStatus(String name, PlaylistStatus status) {
    	SharedPreferences prefs =
    		getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);
    	if (prefs == null) {
    		return;
    	}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(name, status.name());
			editor.commit();
		}
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {    
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctxWrapper) {
    	return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = readStatus(ctxWrapper);
    	return (status == PlaylistStatus.LOADING
        		|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = readStatus(ctxWrapper);
    	return (status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write is not interrupted; a pending
		// or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Loading a playlist.
    		setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// createLoadIntent always sets 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPl = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the null test, so a cancelled load reports
			// CANCELLED_LOADING through the error broadcast rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			// or LOADING when the loader failed without throwing.
			if (newPl == null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcastIntent);
				return;
			}
			if (newPl != null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced only on success, so a failed load keeps the
				// previous one.
				currentPlaylist = newPl;
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
	    		broadcaster.sendBroadcast(bcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding the current playlist adding the specified tracks.
    		setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = pl.id;
    		// Missing extras default to 0, which names no resource, so getStringArray below throws
    		// Resources.NotFoundException for them.
    		int audioFilesResourceId =
    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int audioTitlesResourceId =
    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int audioDescriptionsResourceId =
    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResourceId =
    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename =
    			intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; with the flag set, savePlaylist then rejects it
			// and reports ERROR_SAVING after the EXPANDED broadcast. An empty filename turns the
			// save off.
			boolean saveAfterExpanding = !"".equals(filename)
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPl = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else {
	        	Resources res = getResources();
	        	if (res != null) {
		    		// The expander starts from the current playlist's id and name and copies its
		    		// author, genre, description and image, so the built playlist keeps that
		    		// metadata along with the tracks from the four arrays.
		    		expander = new Playlist.PlaylistExpander(
		    				pl.id, pl.name);
		        	if (expander != null) {
			        	String[] audioFiles =
			        			res.getStringArray(audioFilesResourceId);
			        	String[] audioTitles =
			        			res.getStringArray(audioTitlesResourceId);
			        	String[] audioDescriptions =
			        			res.getStringArray(audioDescriptionsResourceId);
			        	String[] trackTypes =
			        			res.getStringArray(trackTypesResourceId);
			        	expander.author = pl.author;
			        	expander.genre = pl.genre;
			        	expander.description = pl.description;
			        	expander.image = pl.image;
			        	newPl = expander.addTracks(
			        			audioFiles, audioTitles,
			        			audioDescriptions, trackTypes).build();
		        	}
	        	}
			}
			// A cancel that arrives during addTracks or build is caught here and reported as
			// CANCELLED_EXPANDING with the id of the playlist being expanded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives pl, the playlist read before expansion; currentPlaylist is
				// switched to newPl just below.
				AudioService.onPlaylistExpanded(pl);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPl != null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPl;
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
				broadcaster.sendBroadcast(bcastIntent);
			}
			// The save runs only after the expanded playlist is stored and broadcast, and it sets
			// its own statuses, so the final status becomes SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(newPl, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saving the current playlist.
    		setStatus(PlaylistStatus.SAVING);
			Playlist pl = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so a cancel takes effect while an earlier request is still being handled.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Force-cancel the loader if it exists.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super for queueing, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
