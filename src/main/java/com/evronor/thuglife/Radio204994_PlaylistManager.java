/*
 * An IntentService that loads a playlist file, expands it with track data from string-array
 * resources, and saves it, all on the service's single worker thread. Each step sets a
 * PlaylistStatus. setStatus writes it to shared preferences so the static helpers such as
 * isLoadingOrExpanding can read it without the service. Each step ends with a local broadcast of
 * its result or Broadcast_ERROR. The current playlist lives in a static field: a load or
 * setLoadedPlaylist must fill it before ACTION_EXPAND or ACTION_SAVE can use it. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, flagging the loader and expander the worker is
 * using.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio204994_PlaylistManager extends IntentService
{
    /** Action: load playlist */
    public static final String ACTION_LOAD = "com.evronor.thuglife.Radio204994.PlaylistManager.action.LOAD";

    /** Action: expand raw playlist */
    public static final String ACTION_EXPAND = "com.evronor.thuglife.Radio204994.PlaylistManager.action.EXPAND";

    /** Action: save playlist */
    public static final String ACTION_SAVE = "com.evronor.thuglife.Radio204994.PlaylistManager.action.SAVE";

    /** Action: cancel load/expand/save */
    public static final String ACTION_CANCEL = "com.evronor.thuglife.Radio204994.PlaylistManager.action.CANCEL";

    /** Playlist filename. */
    public static final String FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";

    /** Save after expanding? Type: {@code boolean}, default: {@code false} */
    public static final String SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Maximum age of loaded playlist in milliseconds. If the loaded playlist is older than this value,
     * the status becomes {@link PlaylistStatus#STALE} and no playlist is returned. Zero disables the check.
     * Default: one day, {@code 60 * 60 * 24 * 1000} = 86400000. */
    public static final String MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /** Extras */
    public static final String STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
    /**
     * Playlist id extra, sent with the loaded, expanded and error broadcasts.
     */
    public static final String PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The four *_RES_ID extras name string-array resources that ACTION_EXPAND reads; each is read
     * with default 0 when absent.
     */
    public static final String FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /** Actions for Broadcasts */
    public static final String Broadcast_PLAYLIST_LOADED = "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries STATUS, which tells why nothing was loaded, and FILENAME.
     */
    public static final String Broadcast_PLAYLIST_NOT_LOADED = "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries PLAYLIST_ID of the expanded playlist.
     */
    public static final String Broadcast_PLAYLIST_EXPANDED = "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries FILENAME of the written file.
     */
    public static final String Broadcast_PLAYLIST_SAVED = "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries STATUS, plus FILENAME and PLAYLIST_ID when they are known.
     */
    public static final String Broadcast_ERROR = "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.ERROR";


    /** Loaded playlist */
    private static Playlist loadedPlaylist;


    /** Playlist file loader/saver */
    private volatile Playlist.PlaylistLoader fileHandler;

    /**
     * Load the playlist.
     * @param filename playlist file
     * @param maxAgeMilliSecs maximum age, zero or less for no limit
     * @return the loaded playlist, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null unless the file loads, is neither cancelled nor failed, and passes the age
        // check.
        Playlist res = null;
        // A new loader per load means a cancel from onStartCommand reaches the load now running.
        fileHandler = new Playlist.PlaylistLoader(); // reset loader state
        if (fileHandler == null) {
            return res;
        }
        try {
            // Age is measured from this moment, taken before loading, to the loader's timestamp.
            long now = System.currentTimeMillis();
            fileHandler.load(this, filename);
            // On cancel or failure the status is left as the caller set it, and null is returned.
            if (fileHandler.isCancelled()) {
                // Cancelled
            } else if (fileHandler.hasFailed()) {
                // Failed
            } else {
                // Example: limit 86400000 and timestamp 90000000 ms before now gives age 90000000,
                // over the limit, so the result is STALE and null. A timestamp in the future gives
                // a negative age, which is also stale. A limit of 0 or less accepts any age.
                long maxAge = now - fileHandler.timestamp;
                if (maxAgeMilliSecs > 0  &&  (maxAge < 0  ||  maxAge > maxAgeMilliSecs)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Success
                    res = fileHandler.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(res);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return res;
    }

    /**
     * Expands the loaded playlist with the track resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio204994_PlaylistManager() {
        super("Radio204994_PlaylistManager");
    }

    /**
     * Local broadcast manager for the result broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     *
     * @param context
     * @param filename playlist file
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service with no data URI.
        Intent intent = new Intent(ACTION_LOAD
                , null
                , context
                , Radio204994_PlaylistManager.class);
        intent.putExtra(Radio204994_PlaylistManager.FILENAME, filename);
        // A maximum age of 0 turns off the staleness check; without this extra onHandleIntent
        // defaults to one day.
        intent.putExtra(Radio204994_PlaylistManager.MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /** Current status */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the last saved status from the shared preferences.
     * @param  cw
     * @return the saved status, or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // A missing key yields UNKNOWN. A stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one in saveStatus.
        SharedPreferences prefs = cw.getSharedPreferences("com.evronor.thuglife.Radio204994.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return res;
    }

    /**
     * The prefix shared by the ACTION_* and Broadcast_* strings; the extras use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.evronor.thuglife.Radio204994.PlaylistManager.";
    }

    /**
     * Seeds the static playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio204994_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String   action         = null;

        Playlist playlist              = null; // from PlaylistLoader
        Playlist expandedPlaylist = null; // expanded playlist
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // The default of one day applies only when the extra is absent.
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any file access.
            if (filename == null  ||  "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = this.loadPlaylist(filename, maxAge);

            // A cancel outranks a successful load, although loadPlaylist may already have passed
            // the playlist to AudioService.
            if (cancelled  ||
                    fileHandler != null  &&  fileHandler.isCancelled() ||
                    expander != null  &&  expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // Broadcast the result; a loaded playlist becomes {@link #loadedPlaylist}
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored statically so later EXPAND and SAVE intents and getLoadedPlaylist
                        // see it.
                        Radio204994_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed.
                    broadcastIntent.putExtra(STATUS, this.status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
           }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            /*
             * Get the playlist basics from {@link #loadedPlaylist}
             * and read in the playlist resources.
             */
            playlist = this.loadedPlaylist;
            // Expanding needs a playlist from an earlier load or from setLoadedPlaylist.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            // This cancel check runs before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The expander starts from id and name; the copied metadata then carries over
                    // to the built playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // The four arrays are passed to expand in the order files, titles,
                        // descriptions, track types.
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.image = playlist.image;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion outranks a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
                    // the expanded version.
                    Radio204994_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Saving runs after the expanded broadcast and sends its own saved or error
                    // broadcast. It replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Reached when there are no Resources or when expansion built nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever the static playlist holds at this moment.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist (Radio204994_PlaylistManager.loadedPlaylist
                    , intent.getStringExtra(FILENAME)
            );
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand(Intent, int, int).
        }
    }

    /**
     * Save the playlist object to local file.
     * If not successful, set status and broadcast error.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces fileHandler, so a cancel arriving now touches the saver; onDestroy
            // leaves it alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                // An IOException here becomes ERROR_SAVING plus an error broadcast.
                fileHandler.save(this, filename);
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
     * Set when a cancel action arrives.
     */
    private volatile boolean cancelled;

    /**
     * Handles the cancel action at once, before the queued intents:
     * stops the current loading and/or expanding job and the service.
     * @param intent Intent passed by {@link Context#startService(Intent)}
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued. The volatile fields
        // carry the cancel to the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service; onDestroy then cancels a pending or running loader or
            // expander.
            stopSelf();
        }
        // The cancel intent is still handed to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and the not-loaded broadcast; the persisted copy feeds
        // readStatus.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     *
     * @param filename may be {@code null}
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus after setStatus returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.Radio204994.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts {@link #Broadcast_ERROR} with the current status.
     * @param filename May be {@code null}
     * @param playlistId Added to bundle, may be {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers set the status before broadcasting.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if expanding.
     * @param cw
     * @return
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the last persisted status, which holds until the next setStatus.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading and/or expanding.
     * @param cw
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING, from the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop the intent service, stopping a running load or expansion too.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&  fileHandler != null  &&
                (fileHandler.isPending()  ||  fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
