/*
 * Drives a radio playlist screen. It gets its playlist either by building it straight from
 * resource arrays or through the Radio204990_PlaylistManager service, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and cache commands to AudioService and AudioCacheService.
 * onStart binds AudioService and registers three local broadcast receivers. onStop unbinds,
 * unregisters them and saves the playlist, so service broadcasts reach the screen only between
 * those two calls. Several callers share the playlist field, the bound audioService reference and
 * the autoplay request fields: the playback connection callback, the receivers and
 * refreshPlaylistView, and whichever of them first holds both a playlist and a service consumes
 * the autoplay request. Context-menu actions send ringtone requests through write-settings and
 * storage permission steps before SetRingtoneService runs, and send track details through a
 * progress dialog, a background metadata task and an info dialog.
 */
package com.evronor.thuglife;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and serves as both item-click and context-menu listener for the PlaylistAdapter built in
 * refreshPlaylistView. So every user action on the list or controls lands in a method of this
 * class.
 */
public class Radio204990 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the player is doing. doInBackground returns a Boolean that is true when any
     * entry was written, and onPostExecute refreshes the list only in that case, so a pass that
     * changes nothing costs no redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set to the activity before execute; every step of doInBackground reads the
         * playlist and both services through this reference.
         */
        Radio204990 owner;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean equipped = false;
            // Without a playlist or a bound cache service there is nothing to check, so the pass
            // ends at once with false and leaves the list alone.
            if ((this.owner.playlist == null) || (this.owner.audioCacheService == null)) {
                if (this.owner.playlist != null) {
                    AudioCacheService audioCacheService = this.owner.audioCacheService;
                }
                return Boolean.valueOf(false);
            }
            // Both policy flags are read once per pass, so a policy change takes effect on the
            // next pass rather than midway through the loop.
            boolean enabled = CachePolicy.isCacheAllowed();
            boolean canDownload = CachePolicy.isAutoDownloadEnabled();
            // Two loops follow. With a bound audio service the pass also tracks playback states;
            // without one it only checks that cached files still exist.
            if (this.owner.audioService != null) {
                // When the service is on some other playlist, currentItem becomes
                // AudioItem.empty(), and the playing-state block below is skipped anyway because
                // it needs playlistIsSame.
                boolean playlistIsSame = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                AudioItem currentItem = playlistIsSame ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is polled at the top of each item, so the cancel(true) in
                    // onStop stops the walk between items; a cancelled task then gets onCancelled
                    // instead of onPostExecute.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem listItem = this.owner.playlist.getItem(i);
                    if (listItem != null) {
                        String path = listItem.uri;
                        boolean sameTrack = listItem.isSameTrack(currentItem);
                        if (this.owner.audioCacheService.hasCache(path)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                // A kept entry stays valid only while caching is allowed and its
                                // non-empty path resolves through getCachedPath to a file that exists.
                                // Otherwise the keep flag is dropped.
                                boolean validCacheFile = (!enabled || this.owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(path)).exists()) ? false : true;
                                if (!validCacheFile) {
                                    this.owner.audioCacheService.setCached(path, false);
                                    equipped = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheFile2 = (!enabled || this.owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(path)).exists()) ? false : true;
                                if (validCacheFile2) {
                                    this.owner.audioCacheService.setCached(path, true);
                                } else {
                                    this.owner.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                                equipped = true;
                            }
                            // The state is read from the cacheItem fetched at the top of this
                            // iteration, not from the cache service after the writes above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on, and
                            // only for cacheable items that are not live streams, because a live
                            // stream has no finite file to store.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                    this.owner.audioCacheService.download(listItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsSame || !sameTrack) {
                                    this.owner.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    equipped = true;
                                }
                            }
                        }
                        // This block runs even when the item had no cache entry. The service's
                        // current track is marked STREAMING or PLAYING to match the player, or
                        // PAUSED when paused; a track that is neither keeps its state.
                        if (playlistIsSame && sameTrack) {
                            if (this.owner.audioService.isPlaying()) {
                                AudioCacheService audioCacheService2 = this.owner.audioCacheService;
                                CacheItem.CacheState state;
                                if (this.owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                audioCacheService2.setState(path, state);
                                equipped = true;
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                equipped = true;
                            }
                        }
                    }
                }
                return Boolean.valueOf(equipped);
            }
            // No audio service is bound, so only the file-validity rules from the first loop apply
            // here; playing and paused marks are left as they are.
            int count2 = this.owner.playlist.size();
            for (int i2 = 0; i2 < count2; i2++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem listItem2 = this.owner.playlist.getItem(i2);
                if (listItem2 != null) {
                    String path2 = listItem2.uri;
                    if (this.owner.audioCacheService.hasCache(path2)) {
                        CacheItem cacheItem2 = this.owner.audioCacheService.getItem(path2);
                        // Valid kept entries and entries that are neither kept nor DOWNLOADED skip
                        // to the next item via continue. As a result equipped below is set only
                        // after one of the three writes.
                        if (cacheItem2.cached) {
                            boolean validCacheFile3 = (!enabled || this.owner.audioCacheService == null || cacheItem2.fileName == null || cacheItem2.fileName.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(path2)).exists()) ? false : true;
                            if (validCacheFile3) {
                                continue;
                            }
                            this.owner.audioCacheService.setCached(path2, false);
                        } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean validCacheFile4 = (!enabled || this.owner.audioCacheService == null || cacheItem2.fileName == null || cacheItem2.fileName.length() <= 0 || !new File(this.owner.audioCacheService.getCachedPath(path2)).exists()) ? false : true;
                            if (validCacheFile4) {
                                this.owner.audioCacheService.setCached(path2, true);
                            } else {
                                this.owner.audioCacheService.setState(path2, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        equipped = true;
                    }
                }
            }
            return Boolean.valueOf(equipped);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Every return path in doInBackground yields a Boolean, so the cast holds. The refresh
            // is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Every broadcast is ignored while the service is playing some other playlist, so this
     * screen's buttons, title and seek bar follow only its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio204990.this.isPlayingThisPlaylist()) {
                if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                    intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other name and for null.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, any pause blinking ends with the time left visible, and
                        // the position resets to 0:00.
                        case Preparing:
                            if (Radio204990.this.audioService != null) {
                                Radio204990.this.setTrackTitle(Radio204990.this.audioService.getNowPlayingText());
                            }
                            Radio204990.this.updateControls(true);
                            if (!(Radio204990.this.progressBlinker == null || Radio204990.this.timeCurrentView == null)) {
                                Radio204990.this.progressBlinker.stop();
                                Radio204990.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio204990.this.seekBar != null) {
                                Radio204990.this.seekBar.setProgress(0);
                            }
                            Radio204990.this.setTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        // The title is cleared unless it already shows the no_track text, which
                        // stays on screen.
                        case Stopped:
                            if (Radio204990.this.seekBar == null) {
                                Radio204990.this.seekBar = (SeekBar) Radio204990.this.findViewById(com.evronor.thuglife.R.id.seekbar);
                            }
                            if (Radio204990.this.seekBar != null) {
                                Radio204990.this.seekBar.setProgress(0);
                            }
                            Radio204990.this.setTimeText("0:00");
                            Radio204990.this.updateControls(false);
                            if (!(Radio204990.this.progressBlinker == null || Radio204990.this.timeCurrentView == null)) {
                                Radio204990.this.progressBlinker.stop();
                                Radio204990.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio204990.this.statusText != null && !Radio204990.this.statusText.equals(Radio204990.this.getString(com.evronor.thuglife.R.string.no_track))) {
                                Radio204990.this.setTrackTitle("");
                            }
                            break;
                        // updateNowPlayingUi also schedules progressUpdater while the service
                        // plays, which keeps the time ticking after this broadcast.
                        case Playing:
                            Radio204990.this.updateNowPlayingUi();
                            Radio204990.this.updateControls(true);
                            if (!(Radio204990.this.progressBlinker == null || Radio204990.this.timeCurrentView == null)) {
                                Radio204990.this.progressBlinker.stop();
                                Radio204990.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused playback shows the play button and starts the blinker, which
                        // toggles the elapsed time's visibility until a later state stops it.
                        case Paused:
                            Radio204990.this.updateControls(false);
                            if (Radio204990.this.progressBlinker != null) {
                                Radio204990.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so row indicators such as
                    // the playing mark follow the new state.
                    RecyclerView.Adapter adapter = Radio204990.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio204990.this.seekBar != null) {
                        int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                        Radio204990.this.seekBar.setProgress(position);
                        Radio204990.this.setTimeText(TimeFormat.format(position));
                        return;
                    }
                    Radio204990.this.setTimeText(TimeFormat.format(intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0)));
                } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio204990.this.getString(com.evronor.thuglife.R.string.no_track);
                    } else if (!(Radio204990.this.audioService == null || Radio204990.this.audioService.getState() != AudioService.PlaybackState.Stopped || Radio204990.this.statusText == null || Radio204990.this.statusText.equals(Radio204990.this.getString(com.evronor.thuglife.R.string.no_track)))) {
                        text = "";
                    }
                    Radio204990.this.setTrackTitle(text);
                } else if (!"com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action) && "com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio204990.this.setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Handles the replies of Radio204990_PlaylistManager. A loaded or expanded playlist is not
     * carried in the intent but taken from the manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsVisible;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus status;
            if ("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsVisible is true when a service is bound and it either has no playlist
                // or has one matching ours. Example: bound service with a null playlist gives
                // true; no bound service gives false.
                playlistIsVisible = false;
                if (!(Radio204990.this.audioService == null || (Radio204990.this.audioService.getPlaylist() != null && !Radio204990.this.audioService.getPlaylist().matches(Radio204990.this.playlist)))) {
                    playlistIsVisible = true;
                }
                // A freshly loaded playlist always starts with repeat OFF and with the shuffle
                // mode from getPlayOrder, which prefers the saved preference.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio204990.this.getPlayOrder();
                Playlist playlist = Radio204990_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio204990.this.playlist = playlist;
                    Radio204990.this.playlist.repeatMode = repeatMode;
                    Radio204990.this.playlist.shuffleMode = shuffleMode;
                    // The order matters: inlinePlaylistSelect carries over the service's current
                    // index before the adapter redraws, and savePlaylist then puts the adopted
                    // copy back in the manager's slot and writes it.
                    Radio204990.this.inlinePlaylistSelect(Radio204990.this.playlist);
                    Radio204990.this.refreshPlaylistView();
                    Radio204990.this.savePlaylist();
                    if (playlistIsVisible) {
                        Radio204990.this.audioService.setPlaylist(Radio204990.this.playlist);
                        Radio204990.this.audioService.playerType = 3;
                    }
                    Radio204990.this.updateNowPlayingUi();
                    // The blinker restarts when the service is paused on this playlist, as it
                    // would after onServiceConnected.
                    if (!(Radio204990.this.audioService == null || !Radio204990.this.isPlayingThisPlaylist() || Radio204990.this.audioService.getState() != AudioService.PlaybackState.Paused || Radio204990.this.progressBlinker == null)) {
                        Radio204990.this.progressBlinker.start();
                    }
                }
            } else if ("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the screen falls back to expanding one from
                // the resource arrays.
                Radio204990.this.expandPlaylist();
            } else if ("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save, since expandPlaylist
                // already asked the manager to save after expanding. The refresh spinner is hidden
                // even when no playlist came back.
                playlistIsVisible = false;
                if (!(Radio204990.this.audioService == null || (Radio204990.this.audioService.getPlaylist() != null && !Radio204990.this.audioService.getPlaylist().matches(Radio204990.this.playlist)))) {
                    playlistIsVisible = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio204990.this.getPlayOrder();
                Playlist loadedPlaylist = Radio204990_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio204990.this.playlist = loadedPlaylist;
                    Radio204990.this.playlist.repeatMode = repeatMode;
                    Radio204990.this.playlist.shuffleMode = shuffleMode;
                    Radio204990.this.inlinePlaylistSelect(Radio204990.this.playlist);
                    Radio204990.this.refreshPlaylistView();
                    if (playlistIsVisible) {
                        Radio204990.this.audioService.setPlaylist(Radio204990.this.playlist);
                        Radio204990.this.audioService.playerType = 3;
                    }
                }
                Radio204990.this.hideRefreshAction();
            } else if (!"com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status2 = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (status2 != null) {
                    status = PlaylistStatus.valueOf(status2);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio204990.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evronor.thuglife.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it to check the "material" value against
     * this activity.
     */
    private static AndromoActivity.ThemeChecker libraryState = new AndromoActivity.ThemeChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share actions use it
     * to pick a fallback label when there is no track text.
     */
    int accentColor = -1;
    private boolean alarmAllowed = false;
    private AudioCacheService audioCacheService;
    /**
     * The item whose details are being fetched. Metadata callbacks compare against it by identity
     * and drop results once it has been cleared or replaced. It is saved as a parcelable across
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True only on a fresh launch that is not from a notification. It asks for track 0 to play
     * once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It wins over
     * autoPlayPending, and it is reset whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    // Makes the elapsed time blink while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio204990.this.timeCurrentView == null) {
                return;
            }
            // Each tick applies the current flag and then flips it, so the time label alternates
            // between visible and invisible on every run.
            if (Radio204990.this.blinkVisible) {
                Radio204990.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                Radio204990.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Radio204990.this.blinkVisible = !Radio204990.this.blinkVisible;
        }
    });
    private boolean blinkVisible = false;
    private CacheSession cacheBinder;
    private boolean cacheBound;
    /**
     * The cache service is taken from the binder's serviceRef. The current cache file is selected
     * before the merge request names this screen's own cache file. A disconnect only clears the
     * bound flag and the binder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio204990.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio204990.this.cacheBound = true;
            Radio204990.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio204990.this.audioCacheService.requestMerge("Radio204990_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio204990.this.cacheBound = false;
            Radio204990.this.cacheBinder = null;
        }
    };
    /**
     * Cancelled and dropped in onStop so a sync pass never outlives the screen's visible period.
     */
    private CacheSyncTask cacheSyncTask;
    private int themeColor = -536870913;
    private int textColor = -536870913;

    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity and tied to the main looper, so runnables posted from metadata
     * callbacks show and remove dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared once a result is shown.
     */
    MetadataLoader infoTask;
    /**
     * Volatile so a write from a metadata callback is seen by the thread that next checks it. It
     * holds the uri of the last live stream whose metadata came back null; isNewHtml refuses to
     * fetch that uri again, and the value survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * This pair remembers a ringtone request while the permission dialogs and the system settings
     * screen are open; -1 in either means nothing is pending. The result handlers use them, then
     * reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    protected RecyclerView playlistView;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On connect the service reference is stored, the UI is synced and the playlists are
     * reconciled, after which any autoplay request is handled. A disconnect only clears
     * serviceBound and keeps the last service reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio204990.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio204990.this.serviceBound = true;
            Radio204990.this.updateNowPlayingUi();
            // If the service is already paused on this playlist, the blinker starts so the paused
            // time blinks right after binding.
            if (!(Radio204990.this.audioService == null || !Radio204990.this.isPlayingThisPlaylist() || Radio204990.this.audioService.getState() != AudioService.PlaybackState.Paused || Radio204990.this.progressBlinker == null)) {
                Radio204990.this.progressBlinker.start();
            }
            // Three cases. If the service has no playlist or an empty one, ours is given to it. If
            // the service holds a matching playlist, that instance is adopted and pushed to the
            // adapter, so index and state are shared. If it holds a different playlist, it is left
            // playing that one.
            if (Radio204990.this.playlist != null && Radio204990.this.audioService != null) {
                Playlist playlist = Radio204990.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio204990.this.audioService.setPlaylist(Radio204990.this.playlist);
                    Radio204990.this.audioService.playerType = 3;
                    Radio204990.this.audioService.setAutoPlay(false);
                } else if (Radio204990.this.playlist.matches(playlist)) {
                    Radio204990.this.playlist = playlist;
                    Radio204990.this.audioService.playerType = 3;
                    Radio204990.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio204990.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay may interrupt only a stopped service, or one paused on another
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused track is kept.
                boolean canAutoPlay = Radio204990.this.audioService.isStopped() || (Radio204990.this.audioService.isPaused() && !Radio204990.this.playlist.matches(Radio204990.this.audioService.getPlaylist()));
                // An explicit track index takes precedence over the generic pending request. Both
                // requests are cleared after one attempt, so autoplay fires at most once per
                // launch.
                if (Radio204990.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio204990.this.playTrack(Radio204990.this.autoPlayTrack);
                    }
                    Radio204990.this.autoPlayTrack = -1;
                    Radio204990.this.autoPlayPending = false;
                } else if (Radio204990.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio204990.this.playTrack(0);
                    }
                    Radio204990.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio204990.this.serviceBound = false;
        }
    };
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when no view was found. It is saved across
     * recreation and compared with the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private android.widget.SeekBar seekBar;
    private android.widget.TextView timeCurrentView;
    private android.widget.TextView trackTitleView;
    /**
     * Together with serviceBindRequested this keeps onStart and playTrack from binding twice;
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int displayRotation = -1;
    private int toolbarSwatch;
    private boolean retainedInstance;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true only for expandable playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * These trackInfo fields hold the content of the info dialog (id 2). onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation, so a rotated dialog
     * shows the same text.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    private View trackInfoView;

    /**
     * Builds the share text for an item. With a title, any of album, artist and year are added in
     * that order inside parentheses; without a title the uri is used; a null item gives an empty
     * string. The result is wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listenText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = date != null && date.length() > 0;
                // Example: title "Song", album "A", no artist, year "1999" builds "Song (A,
                // 1999)". With only a year it is "Song (1999)". With none of the three the title
                // stands alone.
                if (haveAlbum || haveArtist || haveYear) {
                    String albumInfo = trackTitle + " (";
                    if (haveAlbum) {
                        albumInfo = albumInfo + album;
                        if (haveArtist) {
                            albumInfo = albumInfo + ", " + artist;
                        }
                        if (haveYear) {
                            albumInfo = new StringBuilder().append(albumInfo).append(", ").append(date).toString();
                        }
                    } else if (haveArtist) {
                        albumInfo = albumInfo + artist;
                        if (haveYear) {
                            albumInfo = new StringBuilder().append(albumInfo).append(", ").append(date).toString();
                        }
                    } else if (haveYear) {
                        albumInfo = new StringBuilder().append(albumInfo).append(date).toString();
                    }
                    trackTitle = new StringBuilder().append(albumInfo).append(")").toString();
                }
                // For cacheable items the uri is added after a space, so the shared text points at
                // the file as well as naming it.
                if (item.isCacheable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = new StringBuilder().append(trackTitle).append(" ").toString();
                    }
                    trackTitle = new StringBuilder().append(trackTitle).append(item.uri).toString();
                }
                listenText = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                listenText = item.uri;
            }
        }
        return getString(com.evronor.thuglife.R.string.listening_to, new Object[]{listenText});
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeName
     * names as ringtone, notification sound and alarm sound. If the permission is already granted
     * (0), the ringtone is set at once and the pending pair cleared. Otherwise a rationale dialog
     * or a direct request follows, and the answer arrives in onRequestPermissionsResult.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(com.evronor.thuglife.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -1 and -2 are the dialog's positive and negative buttons. OK asks for the
                    // permission under the saved request code and keeps the pending pair for the
                    // result handler; Cancel and any other button drop it.
                    switch (which) {
                        case -2:
                            Radio204990.this.pendingRequestCode = -1;
                            Radio204990.this.pendingTrackIndex = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Radio204990.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio204990.this.pendingRequestCode);
                            return;
                        default:
                            Radio204990.this.pendingRequestCode = -1;
                            Radio204990.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio204990.this.pendingRequestCode = -1;
                    Radio204990.this.pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the manager service to load the stored playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when it is restoring track info and 86400000 (24 hours)
     * otherwise. The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evronor.thuglife.Radio204990.PlaylistManager.action.LOAD", null, this, Radio204990_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204990_playlist.json");
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending task and item first, so any further callback for this item fails its
     * identity check. The dialog work is then posted to the handler: the progress dialog (3) is
     * removed, the fields are filled and the info dialog (2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio204990.this.removeDialog(3);
                    String lineEnd;
                    // No stream info, or the StreamInfo.empty() value, leaves only the item's
                    // title and an empty status block, so onPrepareDialog hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        Radio204990.this.trackInfoTitle = item.title;
                        Radio204990.this.trackInfoShoutcast = "";
                    } else {
                        String trackTitle = item.title;
                        lineEnd = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line.
                        // Example: "Radio" and "Song" give "Radio", an empty line, then "Song",
                        // using the system line separator.
                        if (info.getTitle().length() > 0) {
                            trackTitle = new StringBuilder().append(trackTitle).append(lineEnd).append(lineEnd).append(info.getTitle()).toString();
                        }
                        Radio204990.this.trackInfoTitle = trackTitle;
                        // A non-zero status counts as online. The block lists status, current
                        // listeners against the cap, peak, max and bitrate, one per line.
                        int statusRes = info.status != 0 ? com.evronor.thuglife.R.string.metadata_status_online : com.evronor.thuglife.R.string.metadata_status_offline;
                        Radio204990.this.trackInfoShoutcast = new StringBuilder().append(Radio204990.this.getString(statusRes)).append(lineEnd).append(Radio204990.this.getString(com.evronor.thuglife.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineEnd).append(Radio204990.this.getString(com.evronor.thuglife.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineEnd).append(Radio204990.this.getString(com.evronor.thuglife.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineEnd).append(Radio204990.this.getString(com.evronor.thuglife.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    Radio204990.this.trackInfoArtist = "";
                    Radio204990.this.trackInfoAlbum = "";
                    Radio204990.this.trackInfoYear = "";
                    Radio204990.this.trackInfoDescription = item.description;
                    Radio204990.this.trackInfoScrollY = 0;
                    Radio204990.this.showingTrackInfo = true;
                    Radio204990.this.showDialog(2);
                    Radio204990.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is set on this screen's playlist and on the service's playlist, which may be the
     * same object, then stored under PLAYLIST_MODE with commit. The options menu passes null text
     * for a silent change, while the shuffle button passes a toast message.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist audioPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to this screen's playlist
     * directly, and is stored under REPEAT_MODE. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void inlinePlaylistSelect(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service holds a separate but matching playlist, its current track is
                // found again in the new list. Example: if the service's index is -1 or points at
                // an item other than the one playing, the playing item is looked up by identity,
                // then by uri, so index 5 of the new list may be selected.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A non-matching service playlist ends the method here, so the service
                        // keeps playing its own playlist and is not handed this one.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service has no playlist, when its playlist is this same object, or
            // after a matching one was reconciled; in each case the service takes the new
            // playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when mustPlay is true and the service is on this playlist;
     * otherwise the play button shows. So exactly one of the two is visible once both are found.
     * Missing buttons are looked up lazily.
     */
    private void updateControls(boolean mustPlay) {
        boolean playing;
        if (!mustPlay || !isPlayingThisPlaylist()) {
            playing = false;
        } else {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or for the uri recorded in lastBadHtml, so a stream whose
     * metadata failed once is not fetched again.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50. The pending
     * pair is kept so onActivityResult can resume with the storage permission step; Cancel and
     * back clear it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.evronor.thuglife.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio204990.this.pendingRequestCode = -1;
                        Radio204990.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evronor.thuglife"));
                        Radio204990.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio204990.this.pendingRequestCode = -1;
                        Radio204990.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio204990.this.pendingRequestCode = -1;
                Radio204990.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily with the short duration (0) and reused, so each new message
     * replaces the text of the same toast. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the primary color from the toolbar_theme attribute; if that attribute
     * resolves to 0, themeColor keeps its earlier value. textColor starts as themeColor and
     * becomes the theme's secondary color when the attribute resolves. The buttons, title and time
     * label are then tinted with themeColor.
     */
    private void applyToolbarTheme(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveAttr(this, com.evronor.thuglife.R.attr.toolbar_theme);
            if (theme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, theme));
            }
        } else {
            this.themeColor = color;
        }
        this.textColor = this.themeColor;
        theme = ThemeUtils.resolveAttr(this, com.evronor.thuglife.R.attr.toolbar_theme);
        if (theme != 0) {
            this.textColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, theme), this.themeColor);
        }
        ImageView playImage = (ImageView) findViewById(com.evronor.thuglife.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(com.evronor.thuglife.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.evronor.thuglife.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(com.evronor.thuglife.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(com.evronor.thuglife.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each failing with its own long toast: mounted storage, a playlist,
     * a valid index, not a live stream, and a phone unless the type is not 1. Example: a device
     * without telephony can set a notification sound (2) but gets the Wi-Fi message for a ringtone
     * (1).
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist audioPlaylist = this.playlist;
            if (audioPlaylist != null) {
                AudioItem item = audioPlaylist.isValidIndex(trackIndex) ? audioPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.evronor.thuglife.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
                        return;
                    } else if (isPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, com.evronor.thuglife.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, com.evronor.thuglife.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, com.evronor.thuglife.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(com.evronor.thuglife.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
    }

    /**
     * The label is looked up lazily because onStop does not keep it, and a missing view makes the
     * call a no-op.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(com.evronor.thuglife.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on this screen's playlist before the playlist goes to the service, so the
     * service starts from the chosen track. The item comes from the adapter, so playlistView must
     * exist; nothing is sent when the item or the service is missing.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter plsAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if (plsAdapter != null) {
            item = (AudioItem) plsAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi set the title from the
            // service's now-playing text. If the service is not bound yet, the play intent itself
            // is used to bind.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateNowPlayingUi();
            } else {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection, 1);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.evronor.thuglife.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException. This
     * method also runs inside the failure toasts of setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case 1:
                res = com.evronor.thuglife.R.string.ringtone;
                break;
            case 2:
                res = com.evronor.thuglife.R.string.notification_sound;
                break;
            case 4:
                res = com.evronor.thuglife.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(res);
    }

    /**
     * Returns "radio_event", from the lowercased activity type and a fixed suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager's static slot is seeded with a builder that has name, modes and id but no
     * tracks. The resource array ids are passed for the service to expand from, and it is asked to
     * save afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evronor.thuglife.Radio204990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio204990_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio204990/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio204990_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", com.evronor.thuglife.R.array.Radio204990_track_files);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", com.evronor.thuglife.R.array.Radio204990_track_titles);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evronor.thuglife.R.array.Radio204990_track_descriptions);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evronor.thuglife.R.array.Radio204990_track_types);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204990_playlist.json");
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls swap in the current playlist. The stored scroll position is restored in both cases.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            PlaylistAdapter adapter;
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.evronor.thuglife.R.layout.audio_list_row_radio204990));
            } else {
                adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            // Autoplay is decided only when both a playlist and a service are present; otherwise
            // the request stays for onServiceConnected or a later refresh.
            if (!(this.playlist == null || this.audioService == null)) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameAsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or is paused on some other
                    // playlist, so a service that is busy playing is not interrupted. The autoplay
                    // request is consumed either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    // Same rule as for an explicit track, but starting from track 0.
                    // autoPlayPending is cleared below whether or not playback began.
                    boolean sameAsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsPlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named file shared by instances of the activity, separate from the activity-private
     * getPreferences file that holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
    }

    /**
     * Order of sources: saved PLAYLIST_MODE, then this screen's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when none was saved; nothing happens before the
     * layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int item = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(item);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). When a
     * playlist exists, its playback state name and current index are stored too.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it;
     * the receivers and control updates use this to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * From API 23 on, changing system sound settings needs the user's write-settings grant; older
     * versions report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone; otherwise only a phone type other than none
     * (0) does.
     */
    private boolean isPhone() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr == null || tMgr.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu item exists; before the menu is built,
     * the request is deferred to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. When active, the title is set from the
     * service only if the title view was dropped, a position of -1 shows 0:00, and progressUpdater
     * is scheduled 1000 ms ahead while playing. The controls then follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (!(this.audioService == null || !isPlayingThisPlaylist() || this.audioService == null)) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int playbackPosition = this.audioService.getPosition();
                setTimeText(playbackPosition != -1 ? TimeFormat.format(playbackPosition) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The current playlist is put in the manager's static slot before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evronor.thuglife.Radio204990.PlaylistManager.action.SAVE", null, this, Radio204990_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204990_playlist.json");
        Radio204990_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int clickPosition) {
        // Negative positions, such as a click on no row, start nothing.
        if (clickPosition >= 0) {
            playTrack(clickPosition);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row position;
     * onContextItemSelected dispatches on both. Ringtone also needs isPhone, and each sound action
     * needs its allowed flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.evronor.thuglife.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.evronor.thuglife.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0, com.evronor.thuglife.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.evronor.thuglife.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.evronor.thuglife.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, com.evronor.thuglife.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.evronor.thuglife.R.string.Radio204990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.evronor.thuglife.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return libraryState.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If the grant is now present and a request is
     * pending, it continues to the storage permission step; otherwise the pending pair is dropped.
     * Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 with no playlist. Prev and next go to the service only
     * while it plays this playlist; otherwise just the local cursor moves and the list redraws.
     * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == com.evronor.thuglife.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.evronor.thuglife.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.evronor.thuglife.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.evronor.thuglife.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evronor.thuglife.R.string.error_no_playlist, 1).show();
                }
            } else if (id == com.evronor.thuglife.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evronor.thuglife.R.string.error_no_playlist, 1).show();
                }
            } else if (id == com.evronor.thuglife.R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.evronor.thuglife.R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evronor.thuglife.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.evronor.thuglife.R.id.indicator_repeat) {
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evronor.thuglife.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evronor.thuglife.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evronor.thuglife.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Item id -1 goes to the superclass; otherwise the item id is a row position. Groups 1 to 4
     * come from onCreateContextMenu, and 6 opens track info. Groups 11 to 19 run cache and
     * playback actions, and unknown groups fall through to the superclass.
     */
    @Override
    @SuppressWarnings({"deprecation"})
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent;
        String text;
        AudioItem audioItem;
        int duration;
        // Group 6 is handled in the else branch at the end: the item is stored and the progress
        // dialog (3) shown, and onPrepareDialog starts the fetch for that item.
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Each sound type first needs the write-settings grant and then the storage
                    // permission; without the grant, the settings dialog runs first and
                    // onActivityResult continues the chain.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                // An empty text falls back to the listening_to format filled with
                                // the ThemeColors label for accentColor.
                                if (text.length() == 0) {
                                    text = getString(com.evronor.thuglife.R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.accentColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                duration = com.evronor.thuglife.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, duration, 1).show();
                            }
                        } else {
                            duration = com.evronor.thuglife.R.string.error_no_playlist;
                            Toast.makeText(this, duration, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download, then play. The PLAY intent is wrapped in a PendingIntent with
                        // a fresh IdGenerator request code, so requests for different tracks do
                        // not reuse one PendingIntent. A second PendingIntent lets the service
                        // reload the playlist file. A bound cache service is called directly;
                        // otherwise a DOWNLOAD intent carries the autoplay extras.
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    int requestId = IdGenerator.next();
                                    Playlist pl = this.playlist;
                                    String trackTitle = audioItem.title;
                                    intent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                                    if (pl != null) {
                                        intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", pl.id);
                                    }
                                    intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204990_PlaylistManager.getPreferencePrefix());
                                    if (!(trackTitle == null || trackTitle.isEmpty())) {
                                        intent.putExtra("com.evronor.thuglife.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Radio204990_PlaylistManager.createLoadIntent(this, "Radio204990_playlist.json");
                                    intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
                                    if (autoPlayIntent != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                        break;
                                    }
                                    Toast.makeText(this, com.evronor.thuglife.R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }
                            break;
                        // Download only, with AUTOPLAY false when the cache service is started
                        // through an intent.
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                                        startService(intent);
                                        break;
                                    }
                                    this.audioCacheService.download(audioItem.uri);
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service; without one the request is
                        // dropped.
                        case 13:
                            if (!(this.playlist == null || this.audioCacheService == null)) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause (16) and stop (17) are sent only when the service plays this
                        // playlist and the index is valid, so the menu cannot stop some other
                        // playlist.
                        case 16:
                            if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isValidIndex(itemId))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case 17:
                            if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isValidIndex(itemId))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                            break;
                        // Resets a track's saved progress to 0. On the service's own playlist,
                        // playback is reset as well. The list redraws only when something was
                        // reset.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.resetPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Deletes the cached file, through the bound service or else through a
                        // DELETE intent to the cache service.
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.audioCacheService == null) {
                                        intent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        break;
                                    }
                                    this.audioCacheService.delete(audioItem.uri);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                this.trackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.evronor.thuglife.R.string.Radio204990_activity_title);
        // The stub is inflated with the radio controls layout; an inflated id of -1 lets the
        // inflated view keep its own layout id. The buttons are looked up only after this step.
        ViewStub stub = (ViewStub) findViewById(com.evronor.thuglife.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.evronor.thuglife.R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(com.evronor.thuglife.R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }
        boolean showAutoPlay;
        // On recreation the track info, last failed stream, title and menu flags return.
        // showAutoPlay is true when an info dialog was showing or loading, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showAutoPlay = this.showingTrackInfo | (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showAutoPlay = false;
        }
        boolean restoredState = false;
        intent = getIntent();
        if (intent != null) {
            // Example: a plain launch has no saved state and fromNotification false, so
            // autoPlayPending becomes true and, with AutoPlayTrack absent (-1), track 0 plays once
            // everything is ready, unless the service is busy.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            restoredState = intent.getBooleanExtra("fromNotification", false);
        }
        boolean z = savedInstanceState == null && !restoredState;
        this.autoPlayPending = z;
        // If the manager is idle, an expandable playlist is loaded through it and any other
        // playlist is built at once from the resource arrays. If it is busy, the pending broadcast
        // will deliver the playlist, so only the flags are recomputed on a fresh start and the
        // spinner shown while expanding.
        if (!Radio204990_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.evronor.thuglife.R.array.Radio204990_track_types, com.evronor.thuglife.R.array.Radio204990_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || showAutoPlay) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio204990/radio_playlist_1";
                builder = builder.addTracks(this, com.evronor.thuglife.R.array.Radio204990_track_files, com.evronor.thuglife.R.array.Radio204990_track_titles, com.evronor.thuglife.R.array.Radio204990_track_descriptions, com.evronor.thuglife.R.array.Radio204990_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.evronor.thuglife.R.array.Radio204990_track_types, com.evronor.thuglife.R.array.Radio204990_track_files);
            }
            if (Radio204990_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.evronor.thuglife.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colors from the theme until onToolbarSwatchReady
        // supplies a primary color.
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 is the track info dialog; OK or cancel clears showingTrackInfo so it is not restored.
     * Id 3 is the indeterminate progress dialog; cancelling it stops the running task and removes
     * the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.evronor.thuglife.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.evronor.thuglife.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio204990.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio204990.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog dialogPrg = (ProgressDialog) dialog;
                dialogPrg.setMessage(getString(com.evronor.thuglife.R.string.getting_track_info));
                dialogPrg.setIndeterminate(true);
                dialogPrg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio204990.this.infoTask != null) {
                            Radio204990.this.infoTask.cancel(true);
                            Radio204990.this.infoTask = null;
                            Radio204990.this.trackInfoItem = null;
                            Radio204990.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item always shows in the bar (2). The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.evronor.thuglife.R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.evronor.thuglife.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.evronor.thuglife.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evronor.thuglife.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(com.evronor.thuglife.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.evronor.thuglife.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.evronor.thuglife.R.id.contentAdLayout));
    }

    /**
     * Any running metadata task is cancelled and references are dropped so no callback acts on
     * this instance after it is gone.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before re-expanding. Share uses the service's now-playing
     * text, skipping the no_track text, plus the uri of a cacheable current item; without an
     * active service it describes the playlist's current item. The shuffle items leave handled
     * false, so they still reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;
        Intent intent;
        switch (id) {
            case com.evronor.thuglife.R.id.goto_current_track:
                Toast.makeText(this, com.evronor.thuglife.R.string.no_current_track, 1).show();
                return true;
            case com.evronor.thuglife.R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case com.evronor.thuglife.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.evronor.thuglife.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.evronor.thuglife.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.evronor.thuglife.R.id.share:
                String shareText = "";
                String testText;
                if (this.audioService != null && this.audioService.isActive()) {
                    testText = this.audioService.getNowPlayingText();
                    if (testText != null && testText.length() > 0 && !testText.equals(getString(com.evronor.thuglife.R.string.no_track))) {
                        shareText = getString(com.evronor.thuglife.R.string.listening_to, new Object[]{testText});
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isCacheable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if (this.playlist == null || this.playlist.getCurrentIndex() == -1) {
                    shareText = "";
                } else {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                testText = shareText;
                if (testText.length() == 0) {
                    testText = getString(com.evronor.thuglife.R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.accentColor)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", testText);
                startActivity(intent);
                return true;
            case com.evronor.thuglife.R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.evronor.thuglife.R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.evronor.thuglife.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here keeps the scroll and player state even if the activity is later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainedInstance = false;
    }

    /**
     * For id 2, each of the artist, album, year, stream status and description sections is hidden
     * when its text is empty. The description restores its scroll through post, so it runs after
     * layout. For id 3, the metadata fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(com.evronor.thuglife.R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeadingView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.artist_heading);
                View artistSeparatorView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.artist_line);
                TextView artistInfoView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.GONE);
                    }
                    if (artistInfoView != null) {
                        artistInfoView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(0);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(0);
                    }
                    if (artistInfoView != null) {
                        artistInfoView.setText(this.trackInfoArtist);
                        artistInfoView.setVisibility(0);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.album_heading);
                View albumSeparatorView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.album_line);
                TextView albumInfoView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.GONE);
                    }
                    if (albumInfoView != null) {
                        albumInfoView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(0);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(0);
                    }
                    if (albumInfoView != null) {
                        albumInfoView.setText(this.trackInfoAlbum);
                        albumInfoView.setVisibility(0);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.year_heading);
                View yearSeparatorView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.year_line);
                TextView yearInfoView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.GONE);
                    }
                    if (yearInfoView != null) {
                        yearInfoView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(0);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(0);
                    }
                    if (yearInfoView != null) {
                        yearInfoView.setText(this.trackInfoYear);
                        yearInfoView.setVisibility(0);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.shoutcast_heading);
                View shoutcastSeparatorView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.shoutcast_line);
                TextView shoutcastInfoView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.GONE);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(0);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(0);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setText(this.trackInfoShoutcast);
                        shoutcastInfoView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.description_heading);
                View descriptionSeparatorView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.evronor.thuglife.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio204990.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream whose uri failed before skips the network and shows the info
                // dialog with empty stream info. A null result marks the uri in lastBadHtml before
                // the dialog is shown.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataLoader.Callback metadataCallback = new MetadataLoader.Callback() {
                            @Override
                            public final void onMetadataLoaded(StreamInfo result) {
                                // The identity check drops results that arrive after the request
                                // was cancelled or replaced by a newer item.
                                if (item != Radio204990.this.trackInfoItem) {
                                    return;
                                }
                                if (result != null) {
                                    Radio204990.this.showTrackInfo(item, result);
                                    return;
                                }
                                Radio204990.this.lastBadHtml = item.uri;
                                Radio204990.this.showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                MetadataLoader.Callback metadataCallback2 = new MetadataLoader.Callback() {
                    @Override
                    public final void onMetadataLoaded(final StreamInfo result) {
                        if (item != Radio204990.this.trackInfoItem) {
                            return;
                        }
                        Radio204990.this.infoTask = null;
                        Radio204990.this.trackInfoItem = null;
                        if (Radio204990.this.handler != null) {
                            Radio204990.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio204990.this.removeDialog(3);
                                    Radio204990.this.trackInfoTitle = (result != null && result.getTitle().length() > 0) ? result.getTitle() : item.title;
                                    Radio204990.this.trackInfoArtist = result != null ? result.artist : "";
                                    Radio204990.this.trackInfoAlbum = result != null ? result.album : "";
                                    Radio204990.this.trackInfoYear = result != null ? result.year : "";
                                    Radio204990.this.trackInfoShoutcast = "";
                                    Radio204990.this.trackInfoDescription = item.description;
                                    Radio204990.this.trackInfoScrollY = 0;
                                    Radio204990.this.showingTrackInfo = true;
                                    Radio204990.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3". If opening fails, the request is cleared and the
                // progress dialog removed. Items that are not assets are fetched over HTTP.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataCallback2);
                    this.infoTask = task;
                    try {
                        String assetUrl = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + assetUrl : assetUrl;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio204990.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                HttpMetadataTask httpTask = new HttpMetadataTask(metadataCallback2);
                this.infoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio204990.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant result of 0 means granted. An empty result array, from an interrupted request,
     * counts as denied. The pending pair is cleared after every result, including codes this
     * screen does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status starts a new expansion,
     * SAVED reloads with a 24-hour max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio204990_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @SuppressWarnings({"deprecation"})
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. The info dialog's scroll offset is read from the live
     * view only while that dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.evronor.thuglife.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The service is bound with the START action and auto-create (1), unless already bound or
     * requested. Each receiver is registered once, guarded by its null check, so a repeated
     * onStart does not register it twice. The final UI sync covers a service that is already
     * bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.evronor.thuglife.Radio204990.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter2);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * An expandable playlist is saved only when the manager is not already saving or expanding.
     * Then the sync task is cancelled, the service unbound and the receivers removed. The time
     * label is left visible, and the cached title and seek bar views are dropped so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio204990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 keeps the controls' current background. The primary color always goes to
     * applyToolbarTheme, where -1 means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            LinearLayout audioControlsView = (LinearLayout) findViewById(com.evronor.thuglife.R.id.music_controls);
            if (audioControlsView != null) {
                audioControlsView.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.evronor.thuglife.R.layout.audio_main);
    }

    // Refreshes seek bar and elapsed time once a second while playing
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio204990.this.audioService != null) {
                int playbackPosition;
                if (Radio204990.this.seekBar != null) {
                    // With a seek bar, both bar and label follow the service position, and -1
                    // shows 0:00. The runnable reposts itself 1000 ms later only while isPlaying,
                    // so pausing or stopping ends the chain until updateNowPlayingUi schedules it
                    // again.
                    playbackPosition = Radio204990.this.audioService.getPosition();
                    if (playbackPosition != -1) {
                        Radio204990.this.seekBar.setProgress(playbackPosition);
                        Radio204990.this.setTimeText(TimeFormat.format(playbackPosition));
                    } else {
                        Radio204990.this.seekBar.setProgress(playbackPosition);
                        Radio204990.this.setTimeText("0:00");
                    }
                    if (Radio204990.this.audioService.isPlaying()) {
                        Radio204990.this.seekBar.postDelayed(Radio204990.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar, only the label is updated and the next tick is posted on the
                // time view instead.
                playbackPosition = Radio204990.this.audioService.getPosition();
                if (playbackPosition != -1) {
                    Radio204990.this.setTimeText(TimeFormat.format(playbackPosition));
                } else {
                    Radio204990.this.setTimeText("0:00");
                }
                if (Radio204990.this.audioService.isPlaying()) {
                    Radio204990.this.timeCurrentView.postDelayed(Radio204990.this.progressUpdater, 1000);
                }
            }
        }
    };
}
