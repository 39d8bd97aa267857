/*
 * Runs playlist work on a background worker. Intents that load a playlist file, expand the loaded
 * playlist from string-array resources, or save it are handled one at a time in onHandleIntent. A
 * cancel intent is caught earlier, in onStartCommand, so it takes effect at once. Each load,
 * expand or save outcome is reported as a local broadcast whose action carries the shared prefix.
 * Each status change is also written to shared preferences, so readStatus and the helpers built on
 * it can answer from any context. The playlist produced by a successful load or expand is kept in
 * a static field that expand and save both work from.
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

public class Radio204993_PlaylistManager extends IntentService {

    /**
     * Action suffixes for incoming intents; each is compared against getActionPrefix() plus the
     * suffix, so a full action reads as the prefix followed by e.g. "action.LOAD".
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Suffixes of the result broadcasts, also joined to getActionPrefix(); a receiver must
     * register for the full prefixed action.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";

    /**
     * Extra keys shared by request and result intents; EXTRA_STATUS carries a PlaylistStatus name,
     * and EXTRA_FILENAME is echoed back so a receiver can match a result to its request.
     */
    private static final String EXTRA_FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load and by each save; onStartCommand and onDestroy flag it cancelled from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Created per expand and kept afterwards, so the cancellation check after a later load also
     * sees its state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static so the playlist outlives this service instance and stays reachable through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Once set by a cancel intent it is never reset for this instance; the load and expand paths
     * check it, the save path does not.
     */
    private volatile boolean cancelled;
    
    public Radio204993_PlaylistManager() {
        super("Radio204993_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a readable file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null,
                context, Radio204993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Runs on the IntentService worker thread one intent at a time, so a load, an expand and a
     * save never overlap; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 86400000 ms, one day; a value of 0 or
                // less disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails before any file access and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel can arrive on the main thread while
                    // load() runs; a cancelled load drops any playlist it produced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting, so a receiver
                        // calling getLoadedPlaylist sees the new one.
                        Radio204993_PlaylistManager.setLoadedPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(resultIntent);                                                              
                    }
                    else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing was loaded, e.g. STALE or
                        // NOT_FOUND as set in loadPlaylist.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expand works on one playlist even if
                // setLoadedPlaylist is called meanwhile.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    Playlist playlist = null;
                    // Each missing resource id reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before the expand started stops it before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from id and name only, so description, genre,
                            // author and image are copied from the base playlist below.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId); 
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesA = res.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.genre = basePlaylist.genre;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.image = basePlaylist.image;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypesA).build();
                            }
                        }
                    }
                    // A cancel sent while expand() ran marks the expander cancelled, and the
                    // result is dropped even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the base playlist before the shared field is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio204993_PlaylistManager.setLoadedPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(resultIntent);                                                              
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expand before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expanding with no loaded playlist is an error that carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist basePlaylist = loadedPlaylist;
                // A null shared playlist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(basePlaylist, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }   
    
    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle immediate cancellation.
        if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still handed to super below, so it is queued like any other and
            // does nothing in onHandleIntent.
            stopSelf();
        }
          
        return super.onStartCommand(intent, flags, startId);
    }    

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result goes through it; local
        // broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A load that is pending or running is cancelled, but not while the status is SAVING,
        // because saves reuse playlistLoader and a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && 
                (playlistLoader.isPending()
                || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }     
    
    /**
     * Every status change goes through here so the field and the persisted "STATUS" value match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * On success it reports SAVED with the filename and returns; a null playlist, a null or empty
     * filename, or an IOException from save() all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Saving reuses playlistLoader, so a cancel intent during the save flags this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }    
    
    /**
     * Returns the playlist only when load() neither failed nor was cancelled and the file is young
     * enough; otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
     * LOADING when load() failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
         Playlist playlist = null;
         playlistLoader = new Playlist.PlaylistLoader();
         if (playlistLoader != null) {
             try {
                 // Taken before load() so the time spent opening does not count toward the file's
                 // age.
                 final long now = System.currentTimeMillis();
                 playlistLoader.load(this, filename);
                 if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                     // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives
                     // timeDiff 90000000, so the result is STALE; a timestamp later than now also
                     // counts as stale.
                     long timeDiff = now - playlistLoader.timestamp;
                     if (maxAgeMillis > 0 && (timeDiff < 0 
                             || timeDiff > maxAgeMillis)) {
                         setStatus(PlaylistStatus.STALE);
                         return playlist;
                     }
                     // AudioService is told only of a fresh playlist, and before the caller
                     // publishes it.
                     playlist = playlistLoader.getPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(playlist);
                     return playlist;
                 }
             } catch (FileNotFoundException e) {
                 setStatus(PlaylistStatus.NOT_FOUND);
             } catch (IOException e) {
                 e.printStackTrace();
                 setStatus(PlaylistStatus.ERROR_LOADING);
             }
         }
         return playlist;
    }
    
    /**
     * commit() writes synchronously, so a readStatus from another component right after setStatus
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The file name is the action prefix without its trailing dot:
        // "com.evronor.thuglife.Radio204993.PlaylistManager".
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }    
    
    private void broadcastPlaylistSaved(String filename) {       
        Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }
    
    /**
     * Failure paths end here; the current status names the cause, and filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {       
        Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }
        broadcaster.sendBroadcast(resultIntent);                                                              
    }    
    
    /**
     * Reads the persisted status, so it works from any component even while the service is
     * stopped; with no stored value it returns UNKNOWN, and a stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {          
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * These helpers read the persisted status on each call, so they report the last value written,
     * even by an instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING 
                        || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING 
                        || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Prefix for every action and, without its final dot, the shared-preferences file name used by
     * saveStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "com.evronor.thuglife.Radio204993.PlaylistManager.";
    }

    // Expose the loaded playlist in a controlled fashion.
    static void setLoadedPlaylist(Playlist playlist) {
        Radio204993_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Returns whatever was last set, or null if nothing has been.
     */
    static Playlist getLoadedPlaylist() {
        return Radio204993_PlaylistManager.loadedPlaylist;
    }
}
