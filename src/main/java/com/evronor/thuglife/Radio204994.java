/*
 * Shows a radio playlist in a RecyclerView and drives the bound AudioService, both through intents
 * and through direct calls. Service broadcasts keep the play/pause buttons, time label, seek bar
 * and title line in step with playback. onStart binds the playback service and registers the local
 * receivers, and onStop undoes both, so every service call must allow for a null audioService. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Radio204994_PlaylistManager, whose broadcasts install the result through syncServicePlaylist and
 * setupPlaylistView. A request to set a track as a ringtone, notification or alarm sound is
 * carried in pendingRequestCode and pendingRequestType through the confirm dialogs, the system
 * settings screen and the permission callbacks.
 */
package com.evronor.thuglife;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evronor.thuglife.AudioService.PlaybackState;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that also handles its own control-button clicks, row clicks and row context menus from
 * PlaylistAdapter. Nearly all state lives in instance fields that the lifecycle methods, the
 * receivers and the service callbacks all read and write, so each of them checks for null before
 * touching a view or a service.
 */
public class Radio204994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen. isParentReachable asks it whether the "material"
     * check passes for this activity.
     */
    private static ThemeChecker themeHelper = new ThemeChecker();

    /* Theme colors */
    private int toolbarColor;
    /**
     * WHITE works as an "unset" marker: onCreate asks ThemeColors for the theme accent only while
     * the value is still WHITE. The accent later picks the fallback label for shared text when no
     * track text can be built.
     */
    int accentColor = Color.WHITE;

    /**
     * Together these two fields describe one pending "set as sound" request. The code holds the
     * action (1 ringtone, 2 notification, 3 alarm) and the type holds the track position. A value
     * of -1 means nothing is pending, and every exit path of the permission flow resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Default ARGB colour for the control bar. applyToolbarColors overwrites it with the toolbar
     * theme colour or with the swatch text colour.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * True from the bindService call in onStart or playTrack until onStop. Together with
     * serviceBound it stops onStart from binding a second time while the connection callback is
     * still pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again. Ringtone, notification and alarm start false, so
     * only the info and share entries appear unless the flags are changed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the time label. BlinkerRunnable flips it after
     * every tick.
     */
    private boolean labelVisible = false;
    private boolean cacheBound;

    /* Text to show in the track title field */
    private String statusText;

    /**
     * Created with the activity on the UI thread. Loader callbacks and failure paths post dialog
     * changes through it, so removeDialog and showDialog run on that thread.
     */
    final private Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent extra, with -1 meaning none. The first of
     * onServiceConnected or setupPlaylistView that has both a playlist and a service consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Receives the playback service on bind. Its work is to re-sync the UI and the playlist with
     * the service and then run any auto-play request from launch.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service, and the result can be null, which is
            // why every use below checks audioService first.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Broadcasts sent while the activity was unbound were missed, so the title, time and
            // buttons are rebuilt from the service's current state.
            updatePlaybackUi();
            // If the service is paused on this playlist, the time label starts blinking, just as
            // it does when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the displayed playlist with the one held by the service
            if (playlist != null && audioService != null) {
                Playlist refreshedPlaylist = audioService.getPlaylist();

                // A service with no playlist, or with an empty one, takes ours. Player type 3 and
                // auto-play off are set each time this screen hands a playlist to the service.
                if (refreshedPlaylist == null || refreshedPlaylist.size() == 0) {
                    // The service has no playlist; hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Check whether the service holds this playlist
                    if (playlist.matches(refreshedPlaylist)) {
                        // It does, update our local copy to match
                        playlist = refreshedPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(refreshedPlaylist);
                        }
                    }
                }

                // Auto-play may start only if the service is stopped, or if it is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so the user's paused position is not replaced by track 0.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index wins over the generic auto-play flag. Both are cleared
                // whether or not a track started, so a later reconnect never repeats the
                // auto-play.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // After binding, the cache service is pointed at the shared cache file and asked to
            // merge this screen's own cache file into it. cacheBound records that the connection
            // is live.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestMerge("Radio204994_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping cacheRequest when the cache service goes away means no stale session
            // outlives its service.
            cacheRequest = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs BlinkerRunnable repeatedly while playback of this playlist is paused. Every stop()
     * below is followed by making the time label visible, so a blink never leaves the label
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkerRunnable());

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshes the elapsed time once, then schedules itself again after 1000 ms only while the
     * service reports playing. After a pause or stop the chain ends by itself, and
     * updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position. The label then shows
                    // "0:00" instead of a formatted time.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text label is updated, and the label's view is
                    // used to post the next tick.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Playlist shown by the list. It can be replaced by the service's matching instance, by a
     * manager result or by the resource-built one, so other code always reads the field again and
     * never keeps a copy.
     */
    private Playlist playlist;
    private CacheSession cacheRequest;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Indicates that, as soon as the refresh action appears in the Action Bar, the progress indicator should start
     * spinning.
     */
    private boolean startProgressWhenReady;

    /**
     * Indicates that we need to display a refresh button.
     */
    private boolean needRefreshAction;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again on each
     * pause.
     */
    private boolean retainingInstance;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    // Music Information
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * True when the resource arrays describe a playlist that needs expanding. Such a playlist goes
     * through the manager service and gets a refresh action; it is also saved on stop and reloaded
     * on restart.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once the service and the playlist are both ready.
     */
    private boolean autoPlayPending;

    /**
     * trackInfoItem is the track whose metadata lookup or progress dialog is under way. infoTask
     * is the running loader, kept so that cancel and destroy can stop it.
     */
    AudioItem trackInfoItem;
    MetadataLoader infoTask;
    /**
     * Live-stream URL whose last metadata lookup returned null. It is volatile because a loader
     * callback writes it and the UI thread reads it.
     */
    volatile String lastFailedUrl;

    /**
     * Returns true only for a non-null URL that differs from the last failed one. For example,
     * with lastFailedUrl "u1", asking about "u1" gives false, so onPrepareDialog shows empty info
     * without retrying the network.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips the time label. labelVisible starts false, so the first tick hides the label
     * and the second shows it again, which gives a blink with the BlinkTimer's period.
     */
    private class BlinkerRunnable implements Runnable {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((labelVisible ? View.VISIBLE : View.INVISIBLE));
                labelVisible = !labelVisible;
            }
        }

    }

    /**
     * Mirrors playback broadcasts from AudioService onto the controls. Any broadcast is dropped
     * unless the service currently holds a playlist matching this screen's, so playback of another
     * screen's playlist never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);

                // The extra must hold the exact name of a PlaybackState constant. Enum valueOf
                // throws for a null or unknown name.
                switch (PlaybackState.valueOf(stateName)) {

                // A new track is loading: the title switches to the service's text, the pause
                // button shows, blinking stops, and the time resets to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        // onStop sets seekBar to null, so the view is looked up again before its
                        // progress is reset.
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Clear the track title unless it already shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi refreshes the time and re-posts progressUpdater, which keeps
                // the clock running while playing.
                case Playing:
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so that the playing, paused or stopped
                // marker on the current row follows the service. onCreate has already set
                // recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position arrives in milliseconds-based units as TimeFormat expects it,
                // and a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the "no track" string. When the service is
                // stopped, any other text is blanked unless the line already shows "no track". For
                // example, stopped with "Song A" showing and "Song B" arriving, the title becomes
                // "".
                String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line, and a null message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install a new playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh spinner. Any
     * other action registered in onStart is ignored here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds one matching ours, and in that case the service
                // is given the new one.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                // getPlaybackMode still sees the old playlist at this point, so the new playlist
                // keeps the current shuffle mode, while repeat is reset to OFF.
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio204994_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: syncServicePlaylist carries the service's current index
                    // and state into the new playlist, then the list is rebuilt, then the result
                    // is saved through the manager.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The state is re-applied because the list now holds a new playlist object;
                    // the blinker restarts if the service is paused on it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, for example one older than the requested
                // maximum age, so a new expansion from the resource arrays is started.
                expandPlaylist();
            } else if ("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();

                // Same install sequence as LOADED, but with no save here, because expandPlaylist
                // already asks the manager to save after expanding.
                Playlist loadedPlaylist = Radio204994_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was loaded, so a finished expansion
                // never leaves it running.
                stopRefreshAnimation();
            } else if ("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant. Only a failure while
                    // expanding stops the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records for every playlist track with the files on
     * disk and with what the service is playing. The activity field must be set before execute.
     * The task returns a Boolean telling whether any record changed, and onPostExecute redraws the
     * list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio204994 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return playlistChanged;
            }

            // When isCacheAllowed returns false, every fileExists test below is false, so a track
            // marked cached is marked uncached and a DOWNLOADED one is reset to NONE.
            final boolean haveConnection = CachePolicy.isCacheAllowed();
            final boolean haveWiFi = CachePolicy.isAutoDownloadEnabled();

            boolean isPlaying = false;
            AudioItem serviceCurrentItem;
            boolean isSameServiceTrack;

            if (activity.audioService != null) {
                // Here isPlaying means that the service holds this playlist, whatever its playback
                // state. Only then is the service's current item used to spot the active track.
                isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                if (isPlaying) {
                    serviceCurrentItem = activity.audioService.getCurrentItem();
                } else {
                    serviceCurrentItem = AudioItem.empty();
                }

                final int trackCount = activity.playlist.size();

                // isCancelled is checked on every iteration, so a cancel from onStop ends the loop
                // at the next track and does not wait for the whole playlist.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        isSameServiceTrack = item.isSameTrack(serviceCurrentItem);

                        if (activity.audioCacheService.hasCache(id)) {
                            // Current status
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            // A record flagged as cached whose file name is empty or whose file no
                            // longer exists is flipped to uncached.
                            if (cacheItem.cached) {
                                // Item is marked as cached; check the file is still there
                                boolean fileExists = (haveConnection && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                                .exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(id, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (haveConnection && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                                .exists());
                                if (fileExists) {
                                    activity.audioCacheService.setCached(id, true);
                                } else {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                }

                                playlistChanged = true;
                            }

                            CacheItem.CacheState currentStatus = cacheItem.state;
                            // Queued tracks start downloading only when auto-download is enabled,
                            // and only for cacheable tracks that are not live streams.
                            if (haveWiFi && currentStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (currentStatus == CacheItem.CacheState.PLAYING
                                    || currentStatus == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isSameServiceTrack) {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // This runs even for tracks without a cache record. The service's current
                        // track is marked STREAMING, PLAYING or PAUSED to match the service; a
                        // stopped service changes nothing.
                        if (isPlaying && isSameServiceTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }

            } else {
                // No audio service bound; only check the cached files
                final int trackCount = activity.playlist.size();

                // Without a service only the file checks run, and no playback marks are touched.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        if (activity.audioCacheService.hasCache(id)) {
                            // Current status
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if (cacheItem.cached) {
                                // Item is marked as cached; check the file is still there
                                boolean fileExists = (haveConnection && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                                .exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(id, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (haveConnection && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                                .exists());
                                if (fileExists) {
                                    activity.audioCacheService.setCached(id, true);
                                } else {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so the cast to Boolean holds for every
            // path.
            Boolean playlistChanged = (Boolean)result;
            if (!isCancelled() && playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio204994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that count as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the theme check for "material" passes.
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses,
     * joined by ", " and with empty parts skipped, then the URI when it is shareable. For example,
     * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A track
     * without a title uses its URI alone. The result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackShoutcast = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
                boolean hasDetails = (hasAlbum || hasArtist || hasShoutcast);

                // Add full title
                nowPlayingText += trackTitle;
                if (hasDetails) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", ";
                            nowPlayingText += trackArtist;
                        }
                        if (hasShoutcast) {
                            nowPlayingText += ", ";
                            nowPlayingText += trackShoutcast;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasShoutcast) {
                            nowPlayingText += ", ";
                            nowPlayingText += trackShoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlayingText += trackShoutcast;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String trackArtist = item.uri;
                if (trackArtist != null && trackArtist.length() > 0) {
                    nowPlayingText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Step one for a sound request when the app may not write system settings. The request is
     * remembered, then a dialog is shown. OK opens the system screen for this package with request
     * code 50, and onActivityResult continues from there. Cancel, back or dismiss clears the
     * request.
     */
    private void requestWriteSettingsPermission(int action, int index) {
        pendingRequestCode = action;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // showConfirmDialog gives this same listener to both buttons, so the
                        // button code decides between going on and giving up.
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.evronor.thuglife"));
                            startActivityForResult(permissionIntent, 50);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Step two: makes sure external storage may be written, then sets the track as a sound. The
     * request code passed to requestPermissions equals the action, so onRequestPermissionsResult
     * can map it back.
     */
    private void requestStorageForSound(int action, int index) {
        pendingRequestCode = action;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the permission request is held
            // back until the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(
                                                    Radio204994.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                    return;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }

            // Otherwise request permission. Result comes back in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
        } else {
            // Permission granted; run handler
            switch (action) {
            case 1:
                setItemAsSound(index, 1);
                break;

            case 2:
                setItemAsSound(index, 2);
                break;

            case 3:
                setItemAsSound(index, 4);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * The first two keys are read from the launching intent; the rest are keys of the saved-state
     * bundle. Renaming any of them drops that value the next time the activity is recreated.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_BEING_ANALYZED = "GettingTrackInfo";
    private static final String EXTRA_LAST_FAILED_URL = "LastBad7Html";

    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String EXTRA_TRACK_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission was granted and
        // a request is still pending, the storage step resumes; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageForSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up controls, list and colours, restores dialog and refresh state, and then picks how
     * the playlist is obtained. Binding to the service waits for onStart, so audioService is still
     * null during this method.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio204994_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub becomes the radio control bar. With NO_ID the inflated layout keeps its own
            // root id, which onToolbarSwatchReady uses to find the bar again.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; receivers and click handlers later call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if (accentColor == Color.WHITE) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean showingInfo = false;

        boolean startProgress = false;
        boolean requireRefresh = false;
        boolean isExpandable = false;

        // Restore member variables
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_FAILED_URL);

            // Used by onPrepareDialog
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_TRACK_BEING_ANALYZED);
            // The dialog is treated as active if it was open or if a metadata lookup was still
            // running when the activity was destroyed.
            showingInfo = showingTrackInfo || (trackInfoItem != null);

            infoTitle = savedInstanceState.getString(EXTRA_TRACK_TITLE);
            infoAlbum = savedInstanceState.getString(EXTRA_TRACK_ALBUM);
            infoArtist = savedInstanceState.getString(EXTRA_TRACK_ARTIST);
            infoYear = savedInstanceState.getString(EXTRA_TRACK_YEAR);
            infoShoutcast = savedInstanceState.getString(EXTRA_TRACK_SHOUTCAST);
            infoDescription = savedInstanceState.getString(EXTRA_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The title is restored right away so that the control bar shows the old text before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            requireRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            isExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        startProgressWhenReady = startProgress;
        needRefreshAction = requireRefresh;
        playlistExpandable = isExpandable;

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Enable auto-play unless restoring from a saved instance or launched from a notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load the playlist unless the playlist manager is already working on it
        if (!Radio204994_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its saved file with a maximum age of 24 * 60 *
            // 60 * 1000 = 86,400,000 ms. When the info dialog is being restored the age is 0,
            // which sends the request with no allowed age.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio204994_track_types,
                    R.array.Radio204994_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long expiryTime = (showingInfo ? 0 : 24 * 60 * 60 * 1000);

                loadPlaylist(expiryTime);
            } else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio204994/radio_playlist_6";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Radio204994_track_files, R.array.Radio204994_track_titles,
                                R.array.Radio204994_track_descriptions,
                                R.array.Radio204994_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                setupPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch recomputes these flags; a restored
            // instance keeps the values it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio204994_track_types,
                        R.array.Radio204994_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh spinner as soon we can
            if (Radio204994_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing WHITE makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the indeterminate progress dialog shown while
     * metadata loads. Each dialog is built once by the framework and refilled in onPrepareDialog
     * every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog clears the flag, so onSaveInstanceState no
                            // longer asks for it to come back after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            dialog = builder.create();
            break;

        case 3:
            ProgressDialog dlg = new ProgressDialog(this);

            dialog = dlg;

            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress dialog stops the loader and forgets the item.
                    // removeDialog drops the cached instance, so the next showDialog(3) builds a
                    // new one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;

                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is always shown as a toolbar action when enabled. The refresh item is kept only for
     * expandable playlists, and its reference is stored so that a spinner requested before the
     * menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This is the base activity's three-argument overload, which receives the inflater as
        // well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * showToast serves as the "handled" flag: when it is set, the item counts as consumed without
     * asking the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean showToast = false;

        switch (menuItemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            showToast = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                showToast = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                showToast = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                showToast = true;
            }
            break;

        case R.id.refresh:
            // The scroll position and playback state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            showToast = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass()));
            }
            showToast = true;
            break;

        // Share text comes first from the service's current track: its text, unless it is the "no
        // track" string, plus a shareable URI. Without a service track it comes from the
        // playlist's current item. When still empty it becomes the listening_to string with the
        // theme label chosen by accentColor.
        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                int position = playlist.getCurrentIndex();
                if (position != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ThemeColors.getLabel(this, accentColor));
            }

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            this.startActivity(sendIntent);
            showToast = true;
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return showToast || super.onOptionsItemSelected(item);
    }

    /**
     * Persisting on every pause keeps the scroll position and track index current even if the
     * process is killed while in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For dialog 2 the info fields are copied in, and every section whose value is empty has its
     * heading, rule and text hidden. For dialog 3 the metadata loader that fits the track is
     * started. The loader's callback goes to showTrackInfo, which closes dialog 3 and opens dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;

                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title)));
                }

                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewBar = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewBar = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewBar = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewBar = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewBar = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has been laid out with its new text; scrolling earlier would have no
                        // effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewBar != null) {
                        viewBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                MetadataLoader.Callback callback;
                // A live stream is queried over the network only if its URL is not the last one
                // that failed. A null result records the URL, so the next request for it shows
                // empty info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewFailedUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        callback = new MetadataLoader.Callback() {
                            @Override
                            public void onMetadataLoaded(final StreamInfo info) {
                                if (info == null) lastFailedUrl = audioItem.uri;
                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask loadCallback = new StreamInfoTask(callback);
                        infoTask = loadCallback;
                        loadCallback.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }

                    return;
                } else {
                    trackInfoItem = audioItem;
                    callback = new MetadataLoader.Callback() {
                        @Override
                        public void onMetadataLoaded(final StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // A bundled asset is opened relative to the playlist folder when one is set.
                    // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String url = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);

                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(url);

                            // Send it to the task
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ie) {
                            // When the asset cannot be opened, the tracking state is cleared and
                            // dialog 3 is swapped for the info dialog with empty metadata, all
                            // posted to the handler.
                            ie.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        // Anything else is treated as an HTTP source and its metadata is read from
                        // its URI.
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // Without a track there is nothing to load, so closing the progress dialog is
                // posted to run after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes 1 to 3 are the actions that requestStorageForSound passed on, and the
     * track position comes from pendingRequestType. The pending request is cleared afterwards in
     * every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingRequestType, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingRequestType, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingRequestType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Coming back to an expandable playlist, the ad state is reset, and the manager's stored
     * status decides the next step: expanded data is expanded again, and a saved file is reloaded
     * with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio204994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is open. Otherwise the field keeps its
     * old value and is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_TRACK_BEING_ANALYZED, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_FAILED_URL, lastFailedUrl);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View wrappingView = trackInfoView.findViewById(R.id.scrollview);
            if (wrappingView != null) {
                trackInfoScrollY = wrappingView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_TITLE, infoTitle);
        outState.putString(EXTRA_TRACK_ALBUM, infoAlbum);
        outState.putString(EXTRA_TRACK_ARTIST, infoArtist);
        outState.putString(EXTRA_TRACK_YEAR, infoYear);
        outState.putString(EXTRA_TRACK_SHOUTCAST, infoShoutcast);
        outState.putString(EXTRA_TRACK_DESCRIPTION, infoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 3, and registers each local
     * receiver once. The null checks pair with onStop, which unregisters the receivers and sets
     * them to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to this app's service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Actions in these filters with no branch in their receiver are received and ignored.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio204994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the playback controls
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: the playlist is saved when the manager is not already saving or expanding
     * it, the cache sync is cancelled, the service is unbound, and the receivers are removed. The
     * time label is made visible so that a stopped blink never leaves it hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlists if necessary
        if (playlistExpandable && !Radio204994_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any asynchronous tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service and remove receivers
        if (serviceBound || serviceBinding) {
            // Also unbinds when the connection callback has not arrived yet. Both flags are
            // cleared, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clear references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * WHITE from the swatch means no usable colour was found, so the control bar keeps its
     * background and only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatchColor, int textSwatchColor) {
        if (mainSwatchColor != Color.WHITE) {
            toolbarColor = mainSwatchColor;

            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * WHITE again means no colour was given, so the primary colour of the toolbar theme style is
     * used, when that attribute resolves. The chosen colour tints the play, pause and stop icons
     * and colours the title and time text.
     */
    private void applyToolbarColors(int textColor2) {
        int resId;

        // Set toolbar colors; use the theme's text color unless one was given
        if (textColor2 == Color.WHITE) {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, resId));
            }
        } else {
            textColor = textColor2;
        }

        tintColor = textColor;

        // Determine color for the accent
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, resId), textColor);
        }

        // Update bottom controls (replace text color for track title, time, media controls)
        ImageView imageButton;
        imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageButton = (ImageView)findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons go to the same listener, and back or outside touch goes to onCancel; callers
     * must reset their pending state in both places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onPositiveButtonClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClick)
                .setNegativeButton(android.R.string.cancel, onPositiveButtonClick).setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Pause is shown only when playback is active and the service holds this playlist; otherwise
     * play is shown. For example, a service playing another screen's playlist still leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isTrackPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isTrackPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and for type 1 the device has telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failure
     * ends with a toast.
     */
    private void setItemAsSound(int position, int type) {
        // External storage is needed to save the sound
        if (!isExternalStorageReady()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item and its playlist
        AudioItem item = null;

        if (playlist != null) {
            item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                // It wasn't possible to get the selected item
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // There's no playlist, can't get item
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
     * info dialog. When real stream info exists, the stream title is added under the track title
     * after two line breaks, and status, listener counts and bitrate go into the shoutcast
     * section. Artist, album and year are always blanked, and the description comes from the
     * track.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";

                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            infoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + info.getTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }

                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        infoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoShoutcast = shoutcastInfo;
                    infoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /*
     * Hands the new playlist to the service, keeping the service's current track and state if it holds
     * the same playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field before calling, so the identity
        // test below compares the service's instance with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service holds a different, non-matching playlist, the method returns
                // without handing anything over, so another screen's playback is left alone.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the index of the currently playing item
                    int position = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only when it still points at the item being
                    // played; otherwise the item is searched for in the new playlist, first by
                    // identity and then by URI. For example, a stale index 2 with the current item
                    // found at index 5 sets index 5 on the new playlist.
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        // Find the new position of the current playing track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);

                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new playlist takes the service's state, so the rows show the same playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The group id of each entry is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id is the row position. An invalid position adds nothing, so the menu
     * stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            // GUI doesn't match data
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * A negative position means that the row no longer maps to a playlist entry.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            // GUI doesn't match data
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            // The item id carries the track position, and the group id carries the action. Groups
            // 1 to 4 and 6 match the items built in onCreateContextMenu.
            switch (item.getGroupId()) {

            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // When the app may not write system settings, the write-settings request comes
                // first; otherwise the storage-permission step runs directly.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSound(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSound(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSound(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share the track
                if (!shareAllowed) {
                    return true;
                }

                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    ThemeColors.getLabel(this, accentColor));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                    } else {
                        // GUI does not match data
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No playlist contains selected track
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // Otherwise, with flags 0, a matching earlier PendingIntent would be
                        // returned and its extras reused.
                        int requestCode = IdGenerator.next();

                        // The play intent carries the track index, the player type, the playlist
                        // id, the manager's action prefix, the title and a pending intent that
                        // reloads the saved playlist file. With these the service can play the
                        // download even when this screen is gone.
                        Playlist targetPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // Construct play intent
                        Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);

                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", targetPlaylist.id);
                        }

                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio204994_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.evronor.thuglife.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio204994_PlaylistManager.createLoadIntent(this,
                                "Radio204994_playlist.json");
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pi != null) {
                            // When bound, the cache service is called directly with the play
                            // intent to use after the download. Otherwise a DOWNLOAD intent with
                            // AUTOPLAY true starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same routing as the previous case, but without a play intent, so the track is only
            // stored.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16:
                // Pause, only if this is the service's current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass()));
                }
                break;

            case 17:
                // Stop, only if this is the service's current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                break;

            // Resets playback progress to zero. For the service's current track the player is also
            // reset. Rows redraw only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActive = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        isActive = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        isActive = true;
                    }

                    if (isActive) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Remove the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.evronor.thuglife.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The current index is set first, even when no service is bound yet. Playback starts only if
     * the adapter has an item at that position and the service exists: the service gets this
     * playlist and a PLAY intent with the index.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;

        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem audioItem = null;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes the next updatePlaybackUi set the title from the
            // service.
            trackTitleView = null;

            // When the service is not bound yet, binding reuses the PLAY intent;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores a fresh playlist shell with the current shuffle mode in the manager's loaded-playlist
     * slot, then asks the manager to fill it from the resource arrays and save it to the JSON
     * file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.evronor.thuglife.Radio204994.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio204994_PlaylistManager.class);

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(Radio204994.this);
        expander.name = "Radio204994/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio204994_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio204994_track_files);
        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio204994_track_titles);
        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio204994_track_descriptions);
        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio204994_track_types);
        playlistIntent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.FILENAME",
                "Radio204994_playlist.json");
        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Loads playlist.
     * 
     * @param refreshTime
     *            maximum age of the saved playlist file, in milliseconds.
     */
    private void loadPlaylist(long refreshTime) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // starts an expansion.
        Intent intent = new Intent("com.evronor.thuglife.Radio204994.PlaylistManager.action.LOAD", null,
                this, Radio204994_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204994_playlist.json");
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTime);
        startService(intent);
    }

    /**
     * The adapter is created only once and later just gets the new playlist, which keeps the
     * list's scroll state and listeners. Auto-play follows the same rules as onServiceConnected.
     * With no service yet, the requests stay set for onServiceConnected to handle.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {

            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio204994);
            recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                // Play the requested track unless the service is busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (autoPlayPending) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the method returns and the flags are left
                    // unchanged.
                    return;
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the saved shuffle and repeat modes, under the keys
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Mode in order of preference: the local playlist's, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then stores the mode's name. mode must not be null, because its name is
     * written. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the repeat mode itself, and the local playlist and preferences keep a
     * copy, so the indicator button can cycle from playlist.repeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Reuses a single toast so that messages replace each other
    private void showToast(String message) {
        // The single toast is created once with empty text and then has its text replaced, so
        // quick taps update one message and do not queue several.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws for any other value. Callers convert
     * action 3 to type 4 before calling.
     */
    private String getSoundTypeName(int audioItemType) {
        int soundTypeId;
        switch (audioItemType) {
        case 1:
            soundTypeId = R.string.ringtone;
            break;

        case 2:
            soundTypeId = R.string.notification_sound;
            break;

        case 4:
            soundTypeId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + audioItemType);
        }

        return getString(soundTypeId);
    }

    /**
     * Event name built from the activity type, giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    // Restores the saved scroll position of the list
    private void restoreScrollPosition() {
        // Reads the first row saved by savePlaybackState from this activity's own preferences.
        // With nothing saved it scrolls to row 0.
        int itemIndex = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            itemIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /*
     * Save the list position and playback state
     */
    private void savePlaybackState() {
        final String SAVED_CURRENT_INDEX = "currentTrack";
        final String SAVED_BROWSE_LIST_INDEX = "listIndex";
        final String SAVED_PLAYER_STATE = "playerState";

        if (layoutManager != null) {
            // Index of first visible row is start item for new browse view
            int startItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startItem == -1) {
                startItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SAVED_BROWSE_LIST_INDEX, startItem);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and the service's playlist matches ours.
     * Receivers and controls use this to ignore other screens' playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService
                .getPlaylist()));
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the Stopped
     * check still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private TextView trackTitleView;

    /**
     * From API 23 writing system settings needs an explicit user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * Defaults to true when no telephony manager is available. Only a phone type of NONE counts as
     * missing telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The time view is looked up on first use and kept until the activity is destroyed; onStop
     * leaves it in place.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * When the refresh item exists its action view is expanded now. Otherwise a flag is set, and
     * onCreateOptionsMenu starts the spinner once the item appears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it when the option appears in the Toolbar
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared as well, so a menu created later does not start a spinner that
     * is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        // Play hands the playlist to the service and starts the current index, or 0 without a
        // playlist.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.prev:
            // Previous and next go through the service when it is on this playlist. Otherwise only
            // the local cursor moves and the rows redraw, so the next play starts from the new
            // index.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService
                        .getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                        .getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes
        // SEQUENTIAL.
        case R.id.indicator_shuffle:
            switch (getPlaybackMode()) {
            case SEQUENTIAL:
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            case SHUFFLE:
            default:
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;
            }
            break;

        case R.id.indicator_repeat:
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
            // each step; a missing playlist or mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;
        }
    }

    /**
     * The playlist goes to the manager through its static loaded-playlist slot, and the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.evronor.thuglife.Radio204994.PlaylistManager.action.SAVE", null,
                this, Radio204994_PlaylistManager.class);
        playlistIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME",
                "Radio204994_playlist.json");
        Radio204994_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only while the title view is not cached. The time shows the service position or "0:00", and
     * progressUpdater is queued 1000 ms later while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
