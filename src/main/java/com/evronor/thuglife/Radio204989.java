/*
 * Runs a radio playlist screen: it gets a playlist by building it from resource arrays or by
 * asking a background playlist manager service to load or expand it, shows it in a RecyclerView,
 * and controls playback through intents to a bound AudioService. The playlist and the service meet
 * in onServiceConnected, refreshList and PlaylistManagerReceiver. Each of these may hand this
 * screen's playlist to the service and then fire a pending auto-play request once both exist.
 * Local broadcasts from the audio service drive the title, the time text, the play/pause buttons
 * and a blinking paused indicator. Long-press menu actions set sounds after a write-settings then
 * storage permission chain, share text, fetch track metadata into a progress-then-info dialog
 * pair, and drive the audio cache service. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener and as both PlaylistAdapter callbacks. Row taps arrive in
 * onItemClick, and long-press menus are built in onCreateContextMenu and handled in
 * onContextItemSelected.
 */
public class Radio204989 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * A single instance is shared by every Radio204989. isParentReachable delegates to it with the
     * "material" key.
     */
    private static ThemeChecker helper = new ThemeChecker();

    /**
     * Lowercases the activity type word and appends a suffix, giving "radio_event". It is called
     * next to getActivityTitleForAnalytics after user-started playback, downloads and refreshes.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount
     * reports a different state and counts as unavailable, so setAsRingtone refuses in that case
     * too.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Accent color. It is -1 until onCreate reads it from ThemeColors, and only the share fallback
     * text uses it, through ThemeColors.getLabel.
     */
    int themeColor = -1;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, onCreate restores it, and onPrepareDialog reapplies it after layout.
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides each section whose text
     * is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is
     * parcelled on save, so a recreated activity whose managed progress dialog comes back can
     * restart the fetch in onPrepareDialog. showTrackInfo and the failure paths clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. It is set to null once a result is shown.
     */
    MetadataLoader trackInfoTask;
    /**
     * The uri of the last live stream whose lookup returned no metadata; isNewHtml compares
     * against it so that stream is not queried again. It is volatile, so a write from the metadata
     * callback is visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo fills the dialog texts until the dialog is confirmed or
     * cancelled. onPrepareDialog fills the views only while it is set. When it, or a pending
     * fetch, is restored, onCreate passes a zero max age to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable means the manager service builds the playlist rather than onCreate.
     * autoPlayPending asks for the first track once both playlist and service exist.
     * retainingInstance is set between onRetainCustomNonConfigurationInstance and the next
     * onPause. refreshInProgress means the refresh spinner should start once the menu item exists.
     * refreshNeeded keeps the refresh menu item.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance, refreshInProgress, refreshNeeded;

    protected RecyclerView recyclerView;
    /**
     * Both are created in onCreate. The layout manager supplies the first fully visible row that
     * savePlaybackState stores and restoreScrollPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The bound audio service. It is set in onServiceConnected and cleared only in onDestroy, so
     * it may still refer to the service after onStop unbinds; most uses check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. It may be swapped for the service's own instance when the
     * two match, or replaced by a playlist the manager service delivers.
     */
    private Playlist playlist;
    private CacheSession cacheRef;
    /**
     * One reusable toast, so quick successive messages replace each other instead of queueing.
     * showToast creates it on first use.
     */
    private Toast toast;
    /**
     * Row to play after start-up, taken from the launch intent's AutoPlayTrack extra; -1 means
     * none. Whichever of onServiceConnected or refreshList first finds both a playlist and a
     * service uses it up.
     */
    private int autoPlayTrack;
    /**
     * Local broadcast receivers registered in onStart and unregistered and nulled in onStop. A
     * non-null value means the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh options menu item while the menu includes it, otherwise null.
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * The last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide when to blank the title after a stop.
     */
    private String statusText;
    /**
     * Colors applied to the music controls. applyToolbarColors sets textColor and secondaryColor,
     * and onToolbarSwatchReady sets backgroundColor.
     */
    private int textColor, secondaryColor, backgroundColor;
    /**
     * Long-press menu switches. The three sound options start disabled in the constructor and
     * sharing starts enabled; onCreateContextMenu and onContextItemSelected both check them.
     * blinkVisible is the visibility the blinker applies next.
     */
    private boolean serviceBinding, cacheBound, ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled,
            shareMenuEnabled, blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * Metadata callbacks use it to open and close dialogs.
     */
    private final Handler handler;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it.
     */
    private View trackInfoView;
    /**
     * Looked up only when a Stopped broadcast arrives and dropped in onStop. While it is null,
     * progress goes to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Looked up on first use. playTrack and onStop set titleView to null so it is looked up again.
     */
    private TextView titleView, currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * permissionRequestCode holds the pending sound kind (1, 2 or 3) and permissionSetType the
     * playlist row, both -1 when nothing is pending. They keep the request alive across the trip
     * through the settings screen or the permission dialog.
     */
    private int rotation, permissionRequestCode, permissionSetType;
    private PlayerType playerType;
    /**
     * Set once onServiceConnected runs. serviceBinding marks a bindService call whose connection
     * may not have arrived yet, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    /**
     * Toggles the time text's visibility over and over while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Position refresher that reschedules itself. Each run reposts itself one second later, but
     * only while the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Connections for the audio and cache services, built once in the constructor.
     */
    private ServiceConnection audioConnection, cacheConnection;

    /**
     * Sets the starting values that later code tests for before onCreate runs.
     */
    public Radio204989() {
        // Both text colors start at a fixed default until applyToolbarColors replaces them from
        // the theme or the toolbar swatch.
        textColor = secondaryColor = -536870913;
        // -1 marks no auto-play row, an unknown rotation and no pending permission request.
        autoPlayTrack = rotation = permissionRequestCode = permissionSetType = -1;
        playerType = PlayerType.STREAM;
        ringtoneEnabled = notificationEnabled = alarmEnabled = serviceBound = false;
        shareEnabled = shareMenuEnabled = true;
        blinkVisible = false;
        toast = null;
        serviceBinding = false;
        handler = new Handler();
        // Runs when the audio service binds. It adopts the service's playlist or hands over this
        // one, refreshes the controls, and fires any auto-play request that onCreate recorded.
        audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder exposes the service object through serviceRef. The code below checks
                // the result for null before using it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Refreshes the title, time text and buttons now that state can be read from the
                // service.
                updateFromService();
                // If the service is already paused on this playlist, the time text starts
                // blinking, as a Paused broadcast would make it do.
                if ((audioService != null) && isPlayingPlaylist()) {
                    AudioService.PlaybackState pl = audioService.getState();
                    if (pl == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePl = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced by this screen's, and the
                    // service's autoplay flag is turned off.
                    if ((servicePl == null) || servicePl.size() == 0) {
                        // service has no playlist, hand it ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // service has a playlist, synchronize with it
                        if (playlist.matches(servicePl)) {
                            // When both describe the same playlist, the activity and the adapter
                            // switch to the service's instance, so both sides share one object. A
                            // service playlist that does not match is left alone.
                            playlist = servicePl;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePl);
                            }
                        }
                    }
                    // Auto-play may only interrupt a service that is stopped, or one that is
                    // paused on a different playlist. For example, a service paused on this same
                    // playlist stays paused.
                    boolean idle = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit row from the launch intent wins over the default first-row
                    // request. Either way the request is used up here even if the service was
                    // busy, so refreshList does not retry it.
                    if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is reset; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Points the cache service at the shared cache file and asks it to merge in this
                // screen's own cache file.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.requestMerge("Radio204989_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheRef = null;
            }
        };
        // Each tick flips the time text between visible and invisible. blinkVisible holds the
        // state to apply next, so two ticks make one blink.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position and writes it to the seek bar, when one was found, and to the
        // time text. A position of -1 means none is available and shows "0:00".
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // With -1 the seek bar still gets -1 as its progress while the text shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing means the loop ends by itself on pause or stop.
                    // updateFromService, which a Playing broadcast also calls, starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Same loop, posted through the time view, for when no seek bar has been
                    // found.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)".
     * When hasShareableUri is true, a space and the uri follow. Without a title the uri alone is
     * used. The result is always wrapped in listening_to, even for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, so an item with neither a title nor a uri also formats an empty name into
        // listening_to.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The part in brackets joins whichever of artist, album and year exist with
                // commas. For example, album "B" and year "1999" without an artist give "Song (B,
                // 1999)", a year alone gives "Song (1999)", and all three give "Song (A, B,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // title is missing, use the URL
                String uri = item.uri;
                // An empty or null uri leaves the text empty.
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, nowPlaying);
        return msg;
    }

    /**
     * Sets a ringtone, notification or alarm sound once write-storage permission is held. type is
     * 1, 2 or 3, equal to Menu.FIRST, Menu.FIRST + 1 and Menu.FIRST + 2, and doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back. index is the
     * playlist row, kept in permissionSetType for that callback.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        permissionRequestCode = type;
        permissionSetType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user first confirms a message. Only OK
            // goes on to the actual permission request, using the stored code.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat
                                        .requestPermissions(
                                                Radio204989.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                            }
                            // Cancel, any other button or a dismissal drops the stored type and
                            // row.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionSetType = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionSetType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionSetType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
            // Stops here. The stored values stay set until onRequestPermissionsResult clears them
            // after handling the answer.
            return;
        }
        // permission has been granted, continue as usual
        int which = 0;
        switch (type) {
            case 1:
                which = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(index, which);
                break;
            case 2:
                which = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(index, which);
                break;
            case 3:
                which = RingtoneManager.TYPE_ALARM;
                setAsRingtone(index, which);
                break;
        }
        // The request is complete, so the stored type and row are cleared.
        permissionRequestCode = -1;
        permissionSetType = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist in the background. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long millisecs) {
        // load the saved playlist in the background
        Intent intent = new Intent("com.evronor.thuglife.Radio204989.PlaylistManager.action.LOAD", null, this, Radio204989_PlaylistManager.class);
        // Same file name as in savePlaylist, startExpandPlaylist and the load intent built for
        // download-and-play, so all of them work on one stored playlist.
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204989_playlist.json");
        // Maximum age in milliseconds, passed through to the manager; the callers here give one
        // day or zero.
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Finishes a metadata fetch. It clears the task and the pending item at once, then on the
     * handler's thread closes the progress dialog, composes the dialog texts and shows the track
     * info dialog. With stream info, the title gains the stream's current title and a status block
     * is built; otherwise only the track's own title and description are used.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // show the track info
            final AudioItem track = item;
            final StreamInfo info = streamInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title, album = "", artist = "", year = "", shoutcast, description;
                    // StreamInfo.empty() is compared by identity, so only that shared empty object
                    // counts as no info.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        // shoutcast info was obtained
                        String newLine = System.getProperty("line.separator");
                        // For example, track "Station" with stream title "Now Song" becomes
                        // "Station", two line breaks, then "Now Song". An empty stream title
                        // leaves the track title alone.
                        if (info.getTitle().length() > 0) {
                            title = track.title + newLine + newLine + info.getTitle();
                        } else {
                            title = track.title;
                        }
                        // A non-zero status reads as online. Each following line formats listener
                        // counts or the bitrate into its string resource, separated by line
                        // breaks.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // no shoutcast info, just show what we have...
                        title = track.title;
                        shoutcast = "";
                    }
                    // Artist, album and year stay empty on both paths here, so onPrepareDialog
                    // hides those sections.
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = track.description;
                    // A new track starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views, so they have to be set before this call.
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object, and stores it so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        // Stored by enum name under PLAYLIST_MODE in the shared preference file, which
        // getPlaylistMode reads first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Calls from the options menu pass null and stay silent; the shuffle and repeat indicator
        // buttons pass a label to announce the new mode.
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for the repeat mode. The service gets it through
     * setRepeatMode, the local playlist gets it directly, and the name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Both buttons share one click listener that switches on the button pressed. Back or an
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service
     * holds this screen's playlist. For example, a service playing another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last one that returned no metadata. A null uri
     * counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, which is needed before a sound can be set
     * when canWriteSettings is false. OK opens the system screen for this package with request
     * code 50, and onActivityResult then retries checkStoragePermissionAndSet with the stored type
     * and row. Any other outcome clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionSetType = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evronor.thuglife"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionSetType = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionSetType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionSetType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping track of where playback is. If the service
     * holds a different object that does not match newPlaylist, nothing changes. If it matches,
     * the current row and the service's playback state are carried over before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.ensureLoaded();
                // When the service already holds this screen's current object, no index lookup is
                // needed.
                if (servicePl != playlist) {
                    // only take over the service state when it holds the same playlist
                    if (!servicePl.matches(newPlaylist)) {
                        return;
                    }
                    int pos = servicePl.getCurrentIndex();
                    // The service's own index counts only if it points at the item the service
                    // reports as current. Otherwise that item is searched in newPlaylist, first as
                    // an item and then by uri. For example, index 3 with the current item found at
                    // row 5 of the new list gives 5.
                    if ((pos == -1)
                            || !AudioItem.areSame(servicePl.getItem(pos),
                            audioService.getCurrentItem())) {
                        // look the current item up in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A failed lookup (-1) leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist at all still receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Tints the play, pause and stop buttons and colors the title and time text. A swatch of -1
     * asks for the toolbar theme's primary color; if that theme attribute is missing, textColor
     * keeps its earlier value. secondaryColor starts as textColor and takes the theme's secondary
     * color when it is available. The views are looked up fresh here rather than taken from the
     * cached fields.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int them = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (them != 0) {
                int sw = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, them));
                swatch = sw;
                textColor = sw;
            }
        } else {
            textColor = swatch;
        }
        secondaryColor = textColor;
        int them = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (them != 0) {
            int swatch2 = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, them), textColor);
            secondaryColor = swatch2;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls back
     * to the saved row. It then tries to serve a pending auto-play request. Without a playlist or
     * a service the request stays in place for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio204989));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Same idle rule as onServiceConnected: play only if the service is stopped, or paused
            // on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            }
            // Both kinds of request are used up after one try, even if the service was busy.
            autoPlayPending = false;
        }
    }

    /**
     * A named file that is shared with any other code opening the same name. It is separate from
     * the per-activity getPreferences file that holds the scroll row and playback position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.thuglife.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks in this order: the stored preference, the playlist's mode, the service's mode, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row savePlaybackState recorded, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences. With a playlist it also stores the playback state name and the current index.
     * It runs from onPause and before a refresh, and does nothing without a layout manager.
     */
    private void savePlaybackState() {
        // save the current playback state
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is present and its playlist matches this screen's. The receivers,
     * buttons and blink logic use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null) {
            return (playlist != null) && playlist.matches(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as a phone. Only a reported PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is kept in refreshInProgress, and onCreateOptionsMenu carries it out later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // show the progress once the refresh action exists
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any request kept for later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Pulls state from the service when it is playing this screen's playlist: the title, the time
     * text, the one-second progress loop and the button states. The title is written only while
     * titleView has not been looked up, which is the case after playTrack or onStop cleared it.
     */
    private void updateFromService() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means no position and shows "0:00"; any other value is formatted by
                // TimeFormat.
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static slot rather than the intent, so it is
     * put there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.thuglife.Radio204989.PlaylistManager.action.SAVE", null, this,
                Radio204989_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204989_playlist.json");
        Radio204989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the row. If the adapter yields an item and the service exists,
     * it hands the playlist to the service and starts it with the row as TRACK_INDEX. Without a
     * binding it binds with the same intent; otherwise it refreshes the controls at once. Nothing
     * is sent while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
                startService(intent);
                // Makes the next updateFromService write the new track's title.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it can be restored after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId = R.string.notification_sound;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Runs its checks in order, and each failure shows a long toast and stops: external storage
     * mounted, a playlist present, a valid row with an item, not a live stream, and, for ringtones
     * only, a phone present. The actual work is left to SetRingtoneService, which receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager. An expander with the fixed name, the current
     * shuffle mode and repeat OFF goes into the manager's static slot, and the intent carries the
     * resource array ids for files, titles, descriptions and types. The manager is asked to save
     * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED, or a broadcast ERROR with
     * status ERROR_EXPANDING, stops it.
     */
    private void startExpandPlaylist() {
        // expand the playlist in the background
        Intent intent = new Intent("com.evronor.thuglife.Radio204989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio204989_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio204989/radio_playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio204989_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204989_track_files);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204989_track_titles);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204989_track_descriptions);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204989_track_types);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204989_playlist.json");
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id names the action, which is how onContextItemSelected finds both: 6 is track info, 1
     * ringtone, 2 notification sound, 3 alarm sound and 4 share. Invalid rows get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio204989_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ThemeChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is still stored, the storage step runs; otherwise the stored values are cleared.
     * Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionSetType != -1) {
                        checkStoragePermissionAndSet(permissionRequestCode, permissionSetType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionSetType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the playlist row, as set by
     * onCreateContextMenu. Items with id -1 and unknown groups go to the superclass. Every handled
     * group returns true, even when one of its checks stops it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int gid = item.getGroupId();
        switch (gid) {
            // Groups 1 to 3 become sound types 1 to 3 through Menu.FIRST offsets. Without
            // write-settings access, that request comes first. For example, row 5 in group 1 with
            // access calls checkStoragePermissionAndSet(1, 5).
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Menu.FIRST, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(Menu.FIRST, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Menu.FIRST + 1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(Menu.FIRST + 1, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Menu.FIRST + 2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(Menu.FIRST + 2, menuItemIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuItemIndex);
                        if (item2 != null) {
                            // formatNowPlaying wraps its text in listening_to; the accent color
                            // label is used only if the result is empty.
                            String msg = formatNowPlaying(item2);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            // Records the row as pending and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        pendingTrack = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and then play, for cacheable items that are not live streams. A PLAY intent
            // for the audio service carries the row, the player type, the playlist id, the
            // manager's action prefix, the title and a pending load of the stored playlist. It is
            // wrapped as a PendingIntent and given to the cache service with the download,
            // directly when the service is bound or through a DOWNLOAD intent with autoplay set.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem item3 = playlist.getItem(menuItemIndex);
                if ((item3 == null) || !item3.isCacheable() || item3.type.isLiveStream()) {
                    break;
                }
                // Fresh ids as request codes keep these PendingIntents apart, because
                // PendingIntents that differ only in their extras are treated as the same one.
                int id = IdGenerator.next();
                Playlist pl = playlist;
                String title = item3.title;
                Intent intent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", menuItemIndex);
                intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                if (pl != null) {
                    intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", pl.id);
                }
                intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204989_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.evronor.thuglife.extra.TITLE", title);
                }
                Intent loadIntent = Radio204989_PlaylistManager.createLoadIntent(this, "Radio204989_playlist.json");
                intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                if (pendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item3.uri, false, true, pendingIntent);
                    } else {
                        Intent i = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.evronor.thuglife.extra.FROM_URI", item3.uri);
                        i.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                        i.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(i);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Download only, with the same cacheable and not-live checks, and with autoplay off.
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem item3 = playlist.getItem(menuItemIndex);
                if ((item3 == null) || !item3.isCacheable() || item3.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(item3.uri);
                } else {
                    Intent i = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.evronor.thuglife.extra.FROM_URI", item3.uri);
                    i.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            }
            // Cancelling needs a bound cache service; when it is not bound, nothing happens.
            case 13: {
                if (playlist == null) {
                    break;
                }
                if (audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(menuItemIndex);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            }
            // Both groups start playback of the row just as a tap does.
            case 14:
            case 15: {
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the service plays this playlist and this row is the current
            // one.
            case 16: {
                if ((audioService == null) || (playlist == null) || !(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Stop has the same guard as pause: this playlist in the service and this row current.
            case 17: {
                if ((audioService == null) || (playlist == null) || !(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Clears saved progress for the row. For the current row of the playing playlist, the
            // service's playback is reset as well. In either branch the cache progress goes to 0
            // when the cache service is bound, and the list redraws after either branch runs.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean removed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                    }
                    removed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                    removed = true;
                }
                if (removed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly or, when the service is not bound, through
            // a DELETE intent.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem item3 = playlist.getItem(menuItemIndex);
                if (item3 == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.delete(item3.uri);
                } else {
                    Intent i = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.evronor.thuglife.extra.FROM_URI", item3.uri);
                    startService(i);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the controls, sets up the list, restores dialog and refresh state from a saved
     * bundle and reads auto-play requests from the launch intent. It then gets the playlist in one
     * of three ways: wait for a manager that is already loading or expanding, ask the manager to
     * load the stored file, or build it here from resource arrays. onStart binds the service
     * afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio204989_activity_title);
        // The controls layout is swapped into the stub. An inflated id of NO_ID lets the inflated
        // root keep the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that changes to the content do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" has to stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the menu existed is carried over, and onCreateOptionsMenu
            // starts it.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean startingFromBackground = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The row is read only on a fresh start, so recreating the activity, for example on
            // rotation, does not replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startingFromBackground = intent.getBooleanExtra("fromNotification", false);
        }
        // The default first-track auto-play applies only to a fresh start that did not come from
        // the notification.
        autoPlayPending = (savedInstanceState == null) && !startingFromBackground;
        // A manager that is already busy will broadcast its result, so no second load is started.
        // Expandability is worked out again only on a fresh start, and the spinner shows while an
        // expansion runs.
        if (Radio204989_PlaylistManager.isLoadingOrExpanding(this)) {
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio204989_track_types, R.array.Radio204989_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio204989_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio204989_track_types, R.array.Radio204989_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A restored track info dialog or
                // fetch drops it to zero.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio204989/radio_playlist_0";
                // addTracks fills the expander from the four parallel resource arrays. The
                // playlist is built right here and shown at once, so no manager broadcast follows.
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio204989_track_files, R.array.Radio204989_track_titles, R.array.Radio204989_track_descriptions, R.array.Radio204989_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while metadata
     * loads. Both are managed dialogs, created once and refreshed by onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState search it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. Without a running task the cancel changes nothing else.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists the manager can rebuild. A spinner requested
        // earlier starts now that the item is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any metadata fetch still running and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With an active service, the text comes from its now-playing text, unless that
                // equals no_track, plus the current item's shareable uri. Without one, the
                // playlist's current item is formatted. For example, now-playing "Song" with uri U
                // gives listening_to("Song"), a space, then U.
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(item2);
                }
                // If nothing was found, the share names the accent color label inside
                // listening_to.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Shuffle and repeat choices are applied here but reported as unhandled, so the
            // superclass also receives them. The repeat choices need a playlist.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list row and playback state each time the screen leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch behind
     * the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section below (artist, album, year, stream details, description) follows
                // one rule: a non-empty text shows its heading, line and text, and otherwise all
                // three are hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    View shoutcast, shoutcastheading, shoutcastline, description, descriptionheading, descriptionline, artist, artistheading, artistline, album, albumheading, albumline, year, yearheading, yearline;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // artist
                    artistheading = trackInfoView.findViewById(R.id.artist_heading);
                    artistline = trackInfoView.findViewById(R.id.artist_line);
                    artist = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistheading != null) {
                            artistheading.setVisibility(View.VISIBLE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            ((TextView) artist).setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistheading != null) {
                            artistheading.setVisibility(View.GONE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    // album
                    albumheading = trackInfoView.findViewById(R.id.album_heading);
                    albumline = trackInfoView.findViewById(R.id.album_line);
                    album = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumheading != null) {
                            albumheading.setVisibility(View.VISIBLE);
                        }
                        if (albumline != null) {
                            albumline.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            ((TextView) album).setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumheading != null) {
                            albumheading.setVisibility(View.GONE);
                        }
                        if (albumline != null) {
                            albumline.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    // year
                    yearheading = trackInfoView.findViewById(R.id.year_heading);
                    yearline = trackInfoView.findViewById(R.id.year_line);
                    year = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearheading != null) {
                            yearheading.setVisibility(View.VISIBLE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            ((TextView) year).setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearheading != null) {
                            yearheading.setVisibility(View.GONE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    shoutcastheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastheading != null) {
                            shoutcastheading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            ((TextView) shoutcast).setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastheading != null) {
                            shoutcastheading.setVisibility(View.GONE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    // description
                    descriptionheading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionline = trackInfoView.findViewById(R.id.description_line);
                    description = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionheading != null) {
                            descriptionheading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionline != null) {
                            descriptionline.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            ((TextView) description).setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the views have been laid out
                            // with the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionheading != null) {
                            descriptionheading.setVisibility(View.GONE);
                        }
                        if (descriptionline != null) {
                            descriptionline.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for pendingTrack and returns at once. Each loader reports through a
            // callback that leads to showTrackInfo, or on failure to removing the progress dialog.
            case 3: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // For a live stream, a uri that already returned no metadata skips the network
                    // and is shown with its own title alone.
                    if (track.type.isLiveStream()) {
                        // live streams
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask streamTask = new StreamInfoTask(new MetadataLoader.Callback() {

                                @Override
                                public void onMetadataLoaded(StreamInfo shoutcastInfo) {
                                    if (shoutcastInfo != null) {
                                        // stream metadata is available
                                        showTrackInfo(track, shoutcastInfo);
                                    } else {
                                        // no metadata for this stream, don't ask again
                                        lastBadHtml = track.uri;
                                        // The failure path posts removeDialog, so the dialog
                                        // changes on the handler's thread.
                                        trackInfoTask = null;
                                        pendingTrack = null;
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
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        } else {
                            // we've seen this URL already
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = track;
                        MetadataLoader.Callback listener = new MetadataLoader.Callback() {

                            @Override
                            public void onMetadataLoaded(StreamInfo streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }
                        };
                        // Bundled assets are read through a file descriptor that is opened here;
                        // other uris go to an HTTP lookup.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-null, non-empty playlist folder is put in front of the
                                // uri. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // MP3 files or other streams
                            HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                            trackInfoTask = httpTask;
                            httpTask.execute(track.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types stored by checkStoragePermissionAndSet, and a grant
     * sets the stored row as that kind of sound. An empty result array, which means the request
     * was cancelled, is treated as a refusal. The stored values are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Menu.FIRST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionSetType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Menu.FIRST + 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionSetType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Menu.FIRST + 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionSetType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionSetType = -1;
    }

    /**
     * When the screen comes back from the background, an expandable playlist is refreshed by the
     * manager's stored status: EXPANDED rebuilds it, SAVED reloads the file with a one-day max
     * age, and any other status does nothing. The ad manager is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio204989_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, so the keys have to match there exactly.
     * pendingTrack is written only when set, so a missing key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the info dialog is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, registers the three local
     * receivers, then refreshes the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and player type 3, the same value this
                // screen sets wherever it hands over its playlist. BIND_AUTO_CREATE creates the
                // service if needed, and audioConnection completes the set-up.
                Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only while its field is null, so onStart running again
        // before onStop does not register it twice.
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
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls right away when audioService is already known.
        updateFromService();
    }

    /**
     * Saves the playlist if needed, cancels the cache task, unbinds, unregisters the receivers,
     * stops blinking and forgets cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio204989_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind whose connection has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // A blink may have left the time text invisible, so it is made visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are forgotten, so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Colors the controls to match the toolbar swatch. A background other than -1 paints the
     * music_controls layout, and the text color goes through applyToolbarColors, which itself
     * treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
            if (music != null) {
                music.setBackgroundColor(this.backgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks each playlist item's cache record against the files on disk and the player's state,
     * fixing flags and states, and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // clearCacheFlag holds the cache-allowed policy. When it is false, no cached file
                // counts as present, so every cached entry is marked uncached. autoDownloadFlag
                // turns on downloads of queued items.
                boolean clearCacheFlag = CachePolicy.isCacheAllowed(), autoDownloadFlag = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), so no row matches as current.
                    AudioItem playerTrack = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isCurrent = item.isSameTrack(playerTrack);
                            if (audioCacheService.hasCache(track)) {
                                CacheItem cacheItem = audioCacheService.getItem(track);
                                // A cached entry stays cached only if its file name is non-empty
                                // and that file exists.
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (clearCacheFlag && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(audioCacheService.getCachedPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        // cached file is gone
                                        audioCacheService.setCached(track, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download not yet marked cached is either
                                    // confirmed from its file or reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFlag = false;
                                        if (clearCacheFlag && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File file = new File(audioCacheService.getCachedPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                downloadFlag = true;
                                            }
                                        }
                                        if (downloadFlag) {
                                            audioCacheService.setCached(track, true);
                                        } else {
                                            audioCacheService.setState(track, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Queued items start downloading when auto-download is on.
                                // Otherwise, a PLAYING or STREAMING mark on a row that is not the
                                // current row of the playing playlist is lowered to STOPPED.
                                if (autoDownloadFlag && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING)
                                        || (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !isCurrent) {
                                        // item is not currently playing
                                        audioCacheService.setState(track, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row of the playing playlist is then marked STREAMING,
                            // PLAYING or PAUSED from the service state. A stopped service leaves
                            // its mark as it is.
                            if (playing && isCurrent) {
                                if (audioService.isPlaying()) {
                                    // item is playing, mark it as such...
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(track, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    // item is paused, mark it as such...
                                    audioCacheService.setState(track, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, only check the cached files
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (audioCacheService.hasCache(track)) {
                                CacheItem cacheItem = audioCacheService.getItem(track);
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (clearCacheFlag && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(audioCacheService.getCachedPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        // cached file is gone
                                        audioCacheService.setCached(track, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadFlag = false;
                                        if (clearCacheFlag && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File file = new File(audioCacheService.getCachedPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                downloadFlag = true;
                                            }
                                        }
                                        if (downloadFlag) {
                                            audioCacheService.setCached(track, true);
                                        } else {
                                            audioCacheService.setState(track, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ((playlist != null) && (audioCacheService == null)) {
                // we're not bound yet
            }
            // True when any cache state was written, which makes onPostExecute redraw the list
            // unless the task was cancelled.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(currentState)) {
                    // Preparing shows the new title, shows pause early, stops blinking and resets
                    // progress to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets progress, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is a position in the same units TimeFormat formats, written to
                    // both the seek bar and the time text; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. With the service stopped, a title other than no_track
                // is blanked instead of replaced.
                String nowPlaying = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; a TRACK_CHANGED broadcast passes the filter but changes
                // nothing. A null message leaves the title as it was.
                String message = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; onReceive recognizes both
     * and does nothing with either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces this screen's, a
     * missing stored playlist starts an expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or one matching the previous playlist. Only then is the service given
                // the new instance.
                boolean syncedService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded playlist starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio204989_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first, so a matching service keeps its row and
                    // state. Then the list refreshes and any pending auto-play fires.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // save the playlist
                    savePlaylist();
                    if (syncedService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the pause blink are brought up to date, as in
                    // onServiceConnected.
                    updateFromService();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState pl2 = audioService.getState();
                        if (pl2 == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist to load...can create a new one...
                startExpandPlaylist();
            } else if ("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncedService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio204989_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncedService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshProgress();
            } else if ("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evronor.thuglife.Radio204989.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // STATUS has to name a PlaylistStatus constant; only ERROR_EXPANDING has any
                    // effect.
                    PlaylistStatus ps = PlaylistStatus.valueOf(state);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
