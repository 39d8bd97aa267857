/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if its age is within the limit, EXPAND adds tracks from four string-array resources to the
 * current playlist, and SAVE writes the current playlist to a named file. Every step records a
 * PlaylistStatus in a field and in a private preferences file read by the static status helpers.
 * The playlist produced by LOAD or EXPAND lives in a static field shared by all instances of this
 * class. Outcomes go out only as broadcasts, with extras for the file name, playlist id or status
 * name. CANCEL is handled in onStartCommand, so it can flag the loader and expander during another
 * job.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs playlist operations in background: loads and saves the playlists,
 * and expands a partial playlist into a full one using string array resources.
 * The current operation status is kept in the shared preferences and reported
 * to clients through broadcasts.
 *
 * @see Playlist
 * @see PlaylistStore
 * @see PlaylistBuilder
 */
public class Radio75837_PlaylistManager extends IntentService
{
    /**
     * Static, so it survives the service being destroyed and links a LOAD to a later EXPAND or
     * SAVE; setCurrentPlaylist can also replace it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest loader used for a load or save; volatile because the main thread sets its state
     * during a cancel while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Latest expander, kept so a CANCEL on the main thread can stop a running expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets it, and this class never clears it, so the same instance then
     * reports every later LOAD and EXPAND as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast put its name
     * in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default (parameterless) constructor of the {@code Radio75837_PlaylistManager} class.
     */
    public Radio75837_PlaylistManager()
    {
        super("Radio75837_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads a playlist through the playlist store.
     * @param playlistId The filename (without path) from where to load
     *                   the playlist.
     * @param maxPlaylistAgeMillis The max authorized age of the playlist.
     *                             A value that is not positive indicates that
     *                             no limit is specified.
     * @return The loaded playlist, or {@code null} if it couldn't load or
     * if it is stale.
     * @see Playlist
     */
    private Playlist loadPlaylist(String playlistId, long maxPlaylistAgeMillis)
    {
        Playlist playlist = null;
        // Storing the new loader in the field lets a CANCEL during this load reach it.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            try
            {
                // Taken before loading, so the playlist age is counted from when loading started.
                long timeMs = System.currentTimeMillis();
                playlistStore.load(this, playlistId);

                // On a cancelled or failed load no status is set here and null is returned,
                // leaving the status at LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // The loaded playlist is stale?
                    long ageMs = timeMs - playlistStore.timestamp;
                    // Example: max age 1000 ms and a timestamp 400 ms before timeMs gives ageMs
                    // 400, so the playlist is FRESH and returned; 1500 ms would give STALE and
                    // null; a future timestamp is negative and also STALE; a max age of 0 or less
                    // skips the test.
                    if ((maxPlaylistAgeMillis > 0) && ((ageMs < 0) || (ageMs > maxPlaylistAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Return the loaded playlist
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // A missing file gets its own status, NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus wrote to this service's preferences, returning UNKNOWN when none
     * is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.evronor.thuglife.Radio75837.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // valueOf throws IllegalArgumentException unless the stored text is exactly a
            // PlaylistStatus name.
            if (settings.contains("STATUS"))
                 status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the provided playlist as current playlist, the one currently
     * being manipulated.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist through the playlist store.
     *
     * @param playlist The playlist to save.
     * @param playlistId The filename (without path) where to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistId)
    {
        // Saving needs a playlist and a non-empty name; otherwise control falls to ERROR_SAVING
        // below.
        if ((playlist != null) && (playlistId != null) && (!"".equals(playlistId)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write; while the status is SAVING, onDestroy does
            // not flag it as cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null)
            {
                try
                {
                    // send the playlist to be saved
                    playlistStore.save(this, playlistId);

                    // Only reached when save did not throw; the return skips the error handling
                    // below.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentSaved = new Intent();
                    intentSaved.setAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", playlistId);

                    sendBroadcast(intentSaved);

                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // Covers both an invalid argument and an IOException from save; the file name in the
        // broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistId, null);
    }

    /**
     * Keeps the status in the field and in the preferences so readStatus sees it from any
     * component.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;

        SharedPreferences settings = getSharedPreferences("com.evronor.thuglife.Radio75837.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                // Synchronous write, so the new status is visible to readStatus once this returns.
                editor.commit();
            }
        }
    }

    /**
     * One ERROR broadcast serves all failed or cancelled jobs; receivers tell them apart by the
     * status extra, and null arguments add no extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so callers must call setStatus before this.
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * These helpers read the stored status rather than the field, so they need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // On shutdown a save is left to finish; otherwise a pending or running load is flagged as
        // cancelled, and a pending or running expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isRunning() || playlistStore.isPending())
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Perform the cancellation
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called by IntentService on its single worker thread, so intents run one after another.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.evronor.thuglife.Radio75837.PlaylistManager.action.LOAD".equals(action))
            {
                // Marked before validating the name, so even the early-failure path starts from
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String playlistId = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
                // 86400000 ms is the default max age; a caller can pass 0 or less to accept a
                // playlist of any age.
                final long maxAgeMillis = intent.getLongExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistId != null && !"".equals(playlistId))
                {
                    playlist = loadPlaylist(playlistId, maxAgeMillis);

                    // Any cancel flag discards the result, even a playlist that loaded, and
                    // reports CANCELLED_LOADING.
                    if (cancelRequested ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistId, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Set before broadcasting, so receivers reading getCurrentPlaylist
                                // get the loaded playlist.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", playlistId);
                                sendBroadcast(intentLoaded);
                            }
                        }
                        else
                        {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                            // failed without an exception.
                            intentNotLoaded.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());
                            intentNotLoaded.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", playlistId);
                            sendBroadcast(intentNotLoaded);
                        }
                    }
                }
                else
                {
                    // A null or empty file name is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId, null);
                }
            }
            else if ("com.evronor.thuglife.Radio75837.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expansion works on currentPlaylist as it is when this intent runs, not when it
                // was sent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist fullPlaylist = null;

                // Acquire current playlist (the partial one, the "thin" one)
                final Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist != null)
                {
                    final String partialPlaylistId = partialPlaylist.id;

                    // Resource ids of the string arrays holding the extra tracks' files, titles,
                    // descriptions and types; each missing extra gives 0.
                    final int filesResId =
                                intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
                                        0);
                    final int titlesResId = 
                                intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
                                        0);
                    final int descriptionsResId = 
                                intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0);
                    final int trackTypesResId =
                                intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        0);
                    final String playlistId = 
                                intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
                    // Decided before expanding; a missing file name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveCurrentPlaylist =
                                (!"".equals(playlistId)) &&
                                intent.getBooleanExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                    // An earlier cancel ends the job before any resources are read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    }
                    else
                        if (partialPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander reuses the partial playlist's id and name, so the
                                // expanded playlist keeps the same id.
                                playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                                if (playlistExpander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.ownerClassName = partialPlaylist.ownerClassName;
                                    playlistExpander.description = partialPlaylist.description;
                                    playlistExpander.mode = partialPlaylist.mode;
                                    playlistExpander.image = partialPlaylist.image;
                                    // Existing tracks go in first, and the resource tracks are
                                    // appended after them.
                                    playlistExpander.addTracks(partialPlaylist.files, partialPlaylist.titles, partialPlaylist.descriptions, partialPlaylist.trackTypes);
                                    fullPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                                        .build();
                                }
                            }
                        }

                    // signal user canceled event
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // Reached when the expander was cancelled during the build; its result is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                    else
                        if (fullPlaylist != null)
                        {
                            // Set before the optional save, which then moves the status on to
                            // SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (fullPlaylist != null)
                            {
                                // signal expanding done event
                                Intent intentExpanded = new Intent();
                                intentExpanded.setAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Replaced only here; every failure path leaves the partial
                                // playlist in place.
                                currentPlaylist = fullPlaylist;
                                intentExpanded.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
                                sendBroadcast(intentExpanded);
                            }

                            // save the expanded playlist, if requested
                            if (saveCurrentPlaylist)
                            {
                                // Follows PLAYLIST_EXPANDED with its own PLAYLIST_SAVED or ERROR
                                // broadcast.
                                savePlaylist(fullPlaylist, playlistId);
                            }
                        }
                        else
                        {
                            // Reached when getResources returned null or no expander was created.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, partialPlaylistId);
                        }
                }
                else
                {
                    // With no current playlist there is no id or file name to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.evronor.thuglife.Radio75837.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again and turns a null currentPlaylist or a missing
                // name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.evronor.thuglife.Radio75837.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Handles the cancel request as soon as it arrives, before it is queued
     * for {@code onHandleIntent}: marks the ongoing operations as cancelled
     * and stops the service.
     *
     * @param intent The intent that causes the cancel event.
     * @param startFlags Service start flags.
     * @param startId A unique integer representing the started request.
     */
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId)
    {
        // Called on the main thread for each start request, before the intent is queued for
        // onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.evronor.thuglife.Radio75837.PlaylistManager.action.CANCEL".equals(action))
            {
                // Read by the worker thread at its next check in onHandleIntent.
                cancelRequested = true;

                // Inform playlist store that the operation is canceled
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                // Perform the cancellation
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stops the service after the current intent; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf(); // shut down the service
            }
        }

        // The CANCEL intent is still queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, startFlags, startId);
    }
}
