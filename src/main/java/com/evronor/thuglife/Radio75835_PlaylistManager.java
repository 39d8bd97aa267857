package com.evronor.thuglife;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists and reports the results by broadcast.
 */
public class Radio75835_PlaylistManager extends IntentService {
    // Fully qualified name as prefix for intent action
    private static final String ACTION_PREFIX = "com.evronor.thuglife.Radio75835.PlaylistManager.action.";

    // Fully qualified class name as prefix for broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = "com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Keys for passing responses from PlaylistManager service
    private static final String EXTRA_PREFIX = "com.evronor.thuglife.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each manager class has its own preference file and action prefixes, so their statuses and
	 * broadcasts stay apart. The extra keys are the same in both.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.evronor.thuglife.Radio75835.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";


	/**
	 * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// Keep around the currently selected playlist; will be null when none has been loaded or expanded yet.
	private static Playlist currentPlaylist = null;

    // Asynchronous tasks status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Asynchronous task delegates
    private volatile Playlist.PlaylistLoader playlistFile;     // loads and saves playlist data files

    private volatile Playlist.PlaylistExpander expander;       // expands a playlist from resources

    // Flag for canceling asynchronous tasks
    private volatile boolean cancelled;


	// Utility methods used by other threads to learn about status of multi-threaded tasks

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here because an expand may finish with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio75835_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statePreferences = context.getSharedPreferences(
                Radio75835_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_FILENAME, 0);
        if (statePreferences != null) {
            if (statePreferences.contains(Radio75835_PlaylistManager.STATUS_KEY)) {
                // Stored values come only from setStatus, which writes status.name(), so valueOf
                // always receives an enum constant name. Renaming a constant makes valueOf throw
                // IllegalArgumentException for a value written before the rename. A missing key
                // yields UNKNOWN.
                status = PlaylistStatus.valueOf(statePreferences.getString(Radio75835_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


	public Radio75835_PlaylistManager() {
		super("Radio75835_PlaylistManager");
	}

    /**
     * Loads a playlist if file is new
     * @param filename name of the playlist data file
     * @param maxAgeMillis maximum age of the data file; 0 or less accepts any age
     * @return Playlist is loaded successfully; otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Load from data file if it exists and is recent enough
                long checkTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Task may have been cancelled while waiting on PlaylistStore.load()...
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // If the playlist data file exists, check how old it is
                    long dataFileAge = checkTime - playlistFile.timestamp;
                    // Age is measured from the time taken before load, and a negative age (a
                    // timestamp later than that time) also counts as stale. Example: with
                    // maxAgeMillis 86,400,000 and a file saved 25 hours earlier, the age is
                    // 90,000,000, which exceeds the limit, so the status is STALE and the result
                    // is null.
                    if (maxAgeMillis > 0L && (dataFileAge < 0L || dataFileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Restore playlist from previously saved data file
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, its superclass, or NOT_FOUND would
                // never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
        // an error broadcast carrying the filename when there is one.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    // Save to data file
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Set up and send broadcast intent to notify the app that the playlist has been saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);

                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save in shared preferences to update other threads about status of a playlist task.
        SharedPreferences statePreferences = getSharedPreferences(
                Radio75835_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_FILENAME, 0);
        if (statePreferences != null) {
            SharedPreferences.Editor stateEditor = statePreferences.edit();
            if (stateEditor != null) {
                stateEditor.putString(Radio75835_PlaylistManager.STATUS_KEY, status.name());
                // commit() writes synchronously, so readStatus on another thread sees the new
                // value once this returns. For that reason every broadcast is sent after its
                // setStatus.
                stateEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Set up and send broadcast intent to notify the app that an error occurred
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first or the broadcast reports
        // the previous cause.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
	public void onDestroy() {
        // While the status is SAVING the store is left to finish its write; only a busy load is
        // cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // Cancel PlaylistStore if it is still busy
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
	}

	/**
	 * Handles cancel requests immediately, before queued work reaches
	 * onHandleIntent(Intent).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent runs on the worker thread, which is
                // why this flag and the delegates are volatile. The flag is never cleared, so
                // every later LOAD or EXPAND handled by this instance reports cancellation.
                cancelled = true;
                // Tell PlaylistStore to abort a load process if one is running
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Tell PlaylistBuilder to abort an expand process if one is running
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The cancel intent still goes to super, so it is queued like any other and reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            Intent resultIntent = null;
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. An explicit 0 or negative
                // value accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);  // default to 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from onStartCommand or from either delegate. Any of
                    // the three makes the load report CANCELLED_LOADING instead of a result.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Set up and send broadcast intent to notify the app that the playlist has been loaded...
                            if (playlist != null) {
                                resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist gets the loaded one.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                            }
                        }
                        else {
                            // Set up and send broadcast intent to notify the app that the playlist has not been loaded
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell an outdated file from a missing one.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                if (resultIntent != null) {
                    sendBroadcast(resultIntent);
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a setCurrentPlaylist call from another thread cannot
                // swap the playlist mid-expansion.
                final Playlist playlistSoFar = currentPlaylist;
                if (playlistSoFar != null) {
                    String playlistId = playlistSoFar.id;
                    // All four ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    if (!"".equals(filename)) {
                        // Saving is only requested when the filename is not the empty string.
                        // savePlaylist still turns a null or empty name into ERROR_SAVING.
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    // Try to expand the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSoFar.id);
                        return;
                    }
                    else if (playlistSoFar != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistSoFar.id, playlistSoFar.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.ownerClassName = playlistSoFar.ownerClassName;
                                expander.description = playlistSoFar.description;
                                expander.image = playlistSoFar.image;
                                expander.genre = playlistSoFar.genre;
                                expander.addTracks(playlistSoFar.files, playlistSoFar.titles, playlistSoFar.descriptions, playlistSoFar.trackTypes);
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Check whether expand playlist was cancelled while attempting to expand playlist
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Set up and send broadcast intent to notify the app that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as after a load, so receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        }
                        if (resultIntent != null) {
                            sendBroadcast(resultIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or ERROR.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
                // Set before anything else so onDestroy sees SAVING and leaves the store running.
                setStatus(PlaylistStatus.SAVING);
                // Treat like a synchronous task that runs on the service's worker thread
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
                // Cancel flag was already set by onStartCommand()
			}
		}
	}

}
