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
public class Radio204991_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service and outliving each one. It is replaced only after a
	 * load or expand succeeds, so a failed or cancelled request keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;

    /**
     * The status is persisted here as well as held in a field, so the static is*() checks can read
     * it from outside the running service.
     */
    private static final String PREFS_NAME =
            "com.evronor.thuglife.Radio204991.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.evronor.thuglife.Radio204991.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evronor.thuglife.Radio204991.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.evronor.thuglife.Radio204991.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evronor.thuglife.Radio204991.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.evronor.thuglife.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so once set it marks every later request on
     * this instance as cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Radio204991_PlaylistManager() {
        super("Radio204991_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
                                   final String fileName) {
        Intent i = new Intent(ACTION_LOAD,
                              null,
                              context,
                              Radio204991_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);

        // A max age of 0 turns off the staleness check in loadPlaylist(). When this extra is
        // absent, the default is one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf() throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                                                                      Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of the actions handled and broadcast by this service.
     *
     * @return The prefix used in actions.
     */
    public static String getPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string. The EXTRA_ keys lack the
        // "Radio204991." part and do not match it.
        return "com.evronor.thuglife.Radio204991.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio204991_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio204991_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus() call even when the asking
     * component has no reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called once at the service's creation.
     * We use it to create the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called once at the service's finish.
     * We use it to:
     * - stop all asynchronous threads started by this service
     */
    @Override
    public void onDestroy() {
        // Don't interrupt an ongoing save.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the intents sent to the service.
     *
     * We handle the following actions:
     * - ACTION_LOAD: loads the playlist from the file named in EXTRA_FILENAME
     * - ACTION_EXPAND: expands the current playlist with the files listed in
     *   the specified resources, and optionally saves the expanded playlist
     * - ACTION_SAVE: saves the current playlist to a file, with
     *   a name specified as EXTRA_FILENAME
     *
     * @param intent The Intent that was used to start the service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action and is ignored.
        if (!(intent != null)) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before any work starts, so isLoadingOrExpanding() reports true for the
            // whole load.
            this.setStatus(PlaylistStatus.LOADING);

            // The playlist we're trying to load is identified by
            // the parameter FILENAME.
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. createLoadIntent() always sends 0, which disables the age
            // check.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);

            Playlist playlist = null;
            // A null or empty name is reported as ERROR_LOADING without creating a loader.
            if (fileName != null && !"".equals(fileName)) {
                // Load the playlist
                playlist = loadPlaylist(fileName,
                                        maxAgeMillisecs);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            // Check if the loading has been cancelled
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                // Any one of these counts as a cancel: the flag, a cancelled loader, or a cancelled
                // expander left on this instance.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            // Null covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a loader that failed
            // without an exception, in which case the status is still LOADING.
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast, so receivers calling getCurrentPlaylist() see the new
                // playlist.
                Radio204991_PlaylistManager.currentPlaylist = playlist;

                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // Playlist not loaded, send a broadcast with fail
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the status name so receivers can tell STALE from NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to a file identified by the parameter
            // FILENAME.
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist currentPlaylist = Radio204991_PlaylistManager.getCurrentPlaylist();

            // With no current playlist or no file name, savePlaylist() reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, fileName);
        }  else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist, expand it, and optionally save
            // the expanded version to a file
            Playlist currentPlaylist = Radio204991_PlaylistManager.getCurrentPlaylist();

            // Stays null when there is no current playlist, and the error broadcast then carries
            // no id.
            String id = null;
            if (currentPlaylist != null) {
                id = currentPlaylist.id;
            }

            // All four ids must be given. They default to 0, which is not a valid resource id, and
            // getStringArray() throws Resources.NotFoundException for it.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A missing file name gives null, and !"".equals(null) is true. shouldSave can then be
            // true, and savePlaylist() reports ERROR_SAVING.
            final boolean shouldSave =
            		(!"".equals(fileName)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (!(currentPlaylist != null)) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            } else if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            } else {
            	final Resources res = this.getResources();
                if (res != null) {
                    // Takes the id and name, and below the file location fields, from the
                    // current playlist. The expanded playlist is therefore saved alongside the
                    // original.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                  currentPlaylist.name);
                    if (this.expander != null) {
                        String[] files =
                                res.getStringArray(filesResId);
                        String[] titles =
                                res.getStringArray(titlesResId);
                        String[] descriptions =
                        		res.getStringArray(descriptionsResId);
                        String[] trackTypes =
                        		res.getStringArray(trackTypesResId);

                        this.expander.folder = currentPlaylist.folder;
                        this.expander.name = currentPlaylist.name;
                        this.expander.prefix = currentPlaylist.prefix;
                        this.expander.extension = currentPlaylist.extension;
                        expandedPlaylist = this.expander.addTracks(files,
                                                                    titles,
                                                                    descriptions,
                                                                    trackTypes)
                                .build();
                    }
                }
            }

            // Check if the expanding has been cancelled
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // Receives the pre-expansion object, because the static is replaced only after
                // this call.
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (expandedPlaylist != null) {
                    // Playlist expanded, send a broadcast with success
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    Radio204991_PlaylistManager.currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    this.broadcastManager.sendBroadcast(expandedIntent);
                }

                // savePlaylist() overwrites the status with SAVING and then SAVED or ERROR_SAVING,
                // so EXPANDED stays persisted only briefly.
                if (shouldSave) {
                	this.savePlaylist(expandedPlaylist,
                            fileName);
                }
            } else {
                // Playlist not expanded, send a broadcast with fail
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Called when the service receives a Context.startService()
     * request, before the intent is queued for onHandleIntent().
     *
     * We use this method to:
     * - handle the ACTION_CANCEL action, which can interrupt an ongoing
     *   async task (either loading or expanding), and it also stops
     *   the service
     *
     * @param intent The Intent that was used to start the service.
     * @param flags The flags parameter that was provided to startService().
     * @param startId The startId parameter that was provided
     *                to startService().
     * @return The integer that indicates what to do if the service is killed
     *         before having explicitly stopped itself.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread before the intent is queued. A cancel can therefore reach a
        // loader or expander that the worker thread is busy with.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first so the worker's checks after load() or build() report a cancel even if
                // the loader or expander is null.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf() without an id stops the service even with intents queued.
                // IntentService's onDestroy() then quits its looper, so those intents are dropped.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the specified file.
     *
     * This method is called within onHandleIntent().
     *
     * @param fileName The name of the file from which to load the playlist.
     * @param maxAgeMillisecs The maximum age in milliseconds: if
     *                        the file from which the playlist is loaded
     *                        is older than this value, the playlist is not
     *                        loaded and the PlaylistStatus.STALE status
     *                        is indicated.
     * @return The Playlist object, or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus status;

            try {
                // Taken before load(), so time spent loading does not count towards the age.
                // Example: start 100,000,000 and timestamp 10,000,000 give age 90,000,000, more
                // than one day (86,400,000), so the playlist is STALE.
                long millisecsAtStart = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMilliseconds =
                            millisecsAtStart - loader.timestamp;
                    // A maxAgeMillisecs of 0 or less disables the check. A negative age, from a
                    // timestamp in the future, is always stale.
                    if (maxAgeMillisecs > 0 &&
                            (ageInMilliseconds < 0 ||
                            ageInMilliseconds > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        // A stale file is never read, and null is returned with status STALE.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);

                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent() replaces the static current
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }

        return playlist;
    }

    /**
     * Sets the current state of the playlist loading or expanding.
     *
     * @param status The new status of the loading/expanding.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // commit() blocks the worker thread until the value is written, unlike apply().
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Saves a playlist to the specified file.
     *
     * This method is called within onHandleIntent().
     *
     * @param playlist The playlist to be saved.
     * @param fileName The name of the file to which the playlist should
     *                 be saved.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Reassigns the shared loader field, so cancel and onDestroy() act on this save loader
            // from now on.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(fileName);

                // Successfully saved
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on any missing argument or on an IOException from save().
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Notifies through a broadcast intent that the playlist has been
     * successfully saved.
     *
     * This method is called within savePlaylist().
     *
     * @param fileName The name of the file to which
     *                 the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String name,
                                final PlaylistStatus value) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, value.name());

                editor.commit();
            }
        }
    }

    /**
     * Notifies through a broadcast intent that there was an error when
     * loading, expanding or saving a playlist.
     *
     * This method is called within onHandleIntent() and savePlaylist().
     *
     * @param fileName The name of the file from which the playlist was loaded,
     *                 or to which it should be saved.
     * @param playlistId The id of the playlist that has been loaded or expanded.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included. The file name and id are added only when non-null, so
        // receivers must allow them to be absent.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
