/*
 * Lists the streams of a radio playlist in a RecyclerView and controls their playback through a
 * bound AudioService, while a separate playlist manager service loads, expands and saves that
 * playlist in the background and reports back by local broadcast. onStart binds the audio service
 * and registers three broadcast receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them, so service and manager updates reach the controls only between those two
 * calls. The playlist field is shared with the service: when the service already holds a matching
 * playlist the activity adopts that instance, otherwise it pushes its own. Context menu groups map
 * list rows to track info, ringtone setting behind a chain of permission requests, sharing and
 * cache actions. The track info dialog is filled by a background task whose result is posted back
 * through the handler.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

// -----------------------------------------------------------------------------
/**
 * Activity that lists the radio streams of its playlist and controls their
 * playback through the {@link AudioService}.
 */
public class Radio204999 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /**
     * Unused flag that is enabled by default.
     */
    private static boolean enabledByDefault = true;

    /**
     * A ThemeChecker used to find out if the parent activity is reachable.
     */
    private static AndromoActivity.ThemeChecker helper =
            new AndromoActivity.ThemeChecker();

    /**
     * The current swatch color used as the background of the controls.
     */
    private int swatchColor;

    /**
     * A status value that might be displayed.
     */
    private String statusText;

    /**
     * The bound audio service.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * check in onStart keeps a second onStart from registering a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Declaration of whether the audio cache service is bound.
     */
    private boolean audioCacheBound;

    /**
     * The bound audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same onStart/onStop lifecycle as audioServiceReceiver and listens for the two
     * result actions of SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the loaded, expanded, saved and error broadcasts of the playlist manager; the
     * loaded and expanded cases replace the playlist field with the manager's current playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * An object for managing the local broadcasts of audio intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The task used to sync the cache states of the playlist items.
     */
    private SyncCacheTask syncTask;

    /**
     * The current view that displays track information.
     */
    private View trackInfoView;

    /**
     * The scroll position of the "Track Info" text field.
     */
    int trackInfoScrollY;

    /**
     * These track info strings are written by fillTrackInfo, read by onPrepareDialog when dialog 2
     * is shown, and saved and restored with the instance state so the dialog survives recreation.
     * fillTrackInfo sets artist, album and year to empty strings, which hides those rows of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track item for which we are getting its track info.
     */
    AudioItem pendingItem;

    /**
     * The task retrieving track info in the background.
     */
    MetadataLoader trackInfoTask;

    /**
     * The last stream URI whose metadata was requested.
     */
    volatile String lastHtml;

    /**
     * True if the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should be played automatically.
     */
    private boolean autoPlayPending;

    /**
     * True if the configuration is changing, as opposed to the app really
     * stopping.
     */
    private boolean configChanging;

    /**
     * A RecyclerView instance supplies the interior of the list.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager used by the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The Refresh menu item and its progress state.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu checks it
     * and starts the Refresh progress once refreshItem is available. It is also saved in the
     * instance state, so a rebuilt activity resumes the progress display.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the playlist is expandable; onCreateOptionsMenu uses it to decide whether the
     * Refresh item is kept or removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Indicates that the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The current playlist of audio items.
     */
    private Playlist playlist;

    /**
     * Set back to null whenever the audio cache service connection drops.
     */
    private CacheSession cacheSyncPending;

    /**
     * The UI element for the Seek bar field.
     */
    private SeekBar seekBar;

    /**
     * The UI element for the current time field.
     */
    private TextView currentTimeView;

    /**
     * The UI element for the now-playing text.
     */
    private TextView trackTitleView;

    /**
     * The three control buttons are looked up lazily by id and cached here; onCreate attaches this
     * activity as their click listener so onClick dispatches on the view id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resource id of the application name.
     */
    int appNameRes = -1;

    /**
     * The pending permission request (1 ringtone, 2 notification, 3 alarm)
     * and the list item it applies to.
     */
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 means no request is pending. Both fields are reset to -1 after the request
     * completes, is declined in the confirm dialog, is cancelled, or gets a permission result.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused by showToast, so a new message updates the
     * same toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * The current toolbar foreground color.
     */
    private int toolbarColor = 0xdfffffff;

    /**
     * The secondary color derived from the toolbar foreground color.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Declaration of whether the audio service is bound or binding.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds.
     */
    private boolean serviceBinding = false;

    /**
     * Context menu options.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates both the menu entry in onCreateContextMenu and its action in
     * onContextItemSelected.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Of the four context menu options, only Share starts enabled; the other three flags start
     * false, so their entries are not added and their actions are skipped.
     */
    private boolean shareEnabled = true;

    /**
     * Whether to show Share in the action bar.
     */
    private boolean shareActionVisible = true;

    /**
     * Whether the next blink shows the time view.
     */
    private boolean blinkShowNext = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The last display rotation known by this activity.
     */
    private int displayRotation = -1;

    /**
     * The track to play as soon as we have our playlist.
     */
    private int autoPlayTrack = -1;

    // ------------------------------------------------------------------------
    // ServiceConnection for connecting to AudioService.
    // ------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection =
        new ServiceConnection()
    {
        // Reads the AudioService from the binder's serviceRef, marks the connection as bound and
        // syncs the controls. It then reconciles the activity playlist with the service's one and,
        // if the launch asked for it, starts playback. Because binding is asynchronous, this
        // callback and refreshPlaylistAdapter both attempt the pending auto-play, so it happens
        // whichever of the service and the playlist becomes available last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder =
                (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update the UI with our latest state.
            syncPlaybackState();

            // A paused service playing our playlist shows the blinking time, matching what the
            // Paused broadcast would do had the activity been listening when the pause happened.
            if (audioService != null &&
                isPlaylistPlaying() &&
                audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Three cases follow. If the service holds a non-empty playlist that matches ours, the
            // activity adopts the service's instance so both work on one object. If the service
            // holds nothing or an empty list, ours is pushed to it. If it holds a different
            // non-empty playlist, it is left alone and keeps playing that one.
            if (playlist != null && audioService != null)
            {
                // Check for any playlist remaining with the AudioService.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service has been updating, instead of overwriting them with the
                    // activity's fresh copy.
                    if (playlist.matches(servicePlaylist))
                    {
                        // This is the same playlist, so take over the one of
                        // the service.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no usable playlist, so it receives ours, with auto-play
                    // turned off so only the explicit playTrack calls below start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we got here from an intent that wanted to auto-play us,
                // then let's do it.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launching intent takes precedence over the plain
                // autoPlayPending flag. Playback starts only if the service is stopped, or paused
                // on a different playlist; both flags are cleared after this one attempt whether
                // or not playback started. Example: service paused on another activity's playlist,
                // autoPlayTrack 2 → canAutoPlay is true, track 2 plays and autoPlayTrack becomes
                // -1.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without a requested index, a fresh launch starts the first track, under the same
                // stopped-or-paused-elsewhere condition; a service paused on our own playlist is
                // not restarted.
                if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // ------------------------------------------------------------------------
    // ServiceConnection for connecting to AudioCacheService.
    // ------------------------------------------------------------------------
    private ServiceConnection audioCacheConnection =
        new ServiceConnection()
    {
        // Reads the AudioCacheService from the binder, marks it bound and tells it which cache
        // file to use and which per-activity cache file to merge. Until this runs, the context
        // menu cache actions fall back to starting the cache service with intents.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder =
                (ServiceBinder)service;
            audioCacheService = (AudioCacheService)
                    serviceBinder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestMerge("Radio204999_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            // Dropping the connection also discards any pending cache sync session.
            cacheSyncPending = null;
        }
    };

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time view between visible and invisible, so two ticks make
        // one full blink. stopBlinking forces the view visible again, so the blink never leaves it
        // hidden.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkShowNext)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after each tick so the next tick does the opposite.
                blinkShowNext = !blinkShowNext;
            }
        }
    });

    // ------------------------------------------------------------------------
    /**
     * Updates the seek bar and time text once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and writes it to the seek bar and the time text; a position
        // of -1 shows "0:00". The runnable reposts itself one second later only while the service
        // is playing, so the updates stop by themselves after a pause or stop. It posts on the
        // seek bar when there is one and on the current time view otherwise.
        @Override
        public final void run()
        {
            int currentPosition;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();
                    // Example: a position of 83000 ms sets the seek bar progress to 83000 and
                    // shows TimeFormat's text for that value.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(
                                currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The next update is scheduled only while playing; syncPlaybackState restarts
                    // the chain after playback resumes.
                    if (audioService.isPlaying()) seekBar.postDelayed(
                            progressUpdater,
                            1000L);
                    return;
                }

                // Without a seek bar only the time text is updated, and the next update is posted
                // through currentTimeView.
                currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setCurrentTimeText(TimeFormat.format(
                            currentPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) currentTimeView.postDelayed(
                        progressUpdater,
                        1000L);
            }
        }
    };

    // ------------------------------------------------------------------------
    /**
     * Builds the "listening to" text for an item.
     */
    private String buildListeningToText(AudioItem item)
    {
        // Builds the share text for one item and wraps it in the listening_to string. A titled
        // item becomes the title followed by the non-empty details in parentheses, then the URI
        // when hasShareableUri is true. An untitled item uses its URI alone, and a null item or
        // one with neither title nor URI gives an empty value inside the template.
        String artistAlbumTitle = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined with ", " in the order artist, album, year, skipping missing
                // ones. Example: title "Song", no artist, album "Live", year "1999" → "Song (Live,
                // 1999)"; artist only → "Song (Artist)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri())
                {
                    artistAlbumTitle =
                        (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    artistAlbumTitle = title;
                }
            }
            else
            {
                // Items without a title fall back to their URI; an item with neither keeps the
                // empty string set at the top.
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0)
                {
                    artistAlbumTitle = item.uri;
                }
            }
        }
        return getString(
            R.string.listening_to,
            artistAlbumTitle);
    }

    // ------------------------------------------------------------------------
    /**
     * Asks for the external storage permission if needed and then sets the
     * selected item as ringtone, notification or alarm sound.
     * @param requestType   1 for ringtone, 2 for notification, 3 for alarm.
     * @param itemIndex     The position of the item in the playlist.
     */
    private void requestRingtonePermission(int requestType, int itemIndex)
    {
        // The request is stored before any permission check because the result arrives later in
        // callbacks: the rationale dialog uses pendingRingtoneType as the request code, and
        // onRequestPermissionsResult reads pendingItemIndex to know which row to use.
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises showing a rationale, a confirm dialog explains the storage
            // request first; OK asks for the permission, while Cancel, the negative button or a
            // back-press cancel clears the pending request so a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                                  int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to the ringtone,
                                    // notification or alarm type.
                                    ActivityCompat.requestPermissions(
                                        Radio204999.this,
                                        new String[]{
                                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            // No rationale needed: ask directly, again using the type as the request code. The
            // method returns because the result comes later through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestType);
            return;
        }

        // The permission is already granted, so the item is handed over right away: 1 becomes
        // TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM, and any other value does nothing.
        switch (requestType)
        {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(itemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The request was served synchronously, so the pending fields are cleared for the next
        // one.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    // ------------------------------------------------------------------------
    /**
     * Asks the playlist manager to load the saved playlist if it is older
     * than the given age.
     */
    private void loadPlaylistIfStale(long oldness)
    {
        // Sends a LOAD request for the saved playlist file to the playlist manager with a maximum
        // age in milliseconds. The receiver registered in onStart handles the answer:
        // PLAYLIST_LOADED installs the playlist, and PLAYLIST_NOT_LOADED starts a fresh expansion.
        // Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        Intent intent = new Intent(
                "com.evronor.thuglife.Radio204999.PlaylistManager.action.LOAD",
                null,
                this,
                Radio204999_PlaylistManager.class);

        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.FILENAME",
                "Radio204999_playlist.json");

        // The age limit travels as a long extra; onCreate passes 0 when track info is being
        // restored.
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS",
                oldness);

        startService(intent);
    }

    // ------------------------------------------------------------------------
    /**
     * Shows the track info dialog for the item with the retrieved stream
     * information.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Callback of all three track info tasks. The task and pending item are cleared first, so
        // the progress dialog's cancel listener no longer cancels a finished task and
        // onSaveInstanceState stops saving the item as in progress. The dialog work is posted to
        // the handler so it runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is the "getting track info" progress dialog; it is removed before
                    // the info dialog 2 is filled and shown with its scroll position reset to the
                    // top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata has its URI remembered in lastHtml;
                    // onPrepareDialog then skips the network query for that URI next time and
                    // shows the plain item info directly.
                    if (item.type.isLiveStream() &&
                        (info == null || info == StreamInfo.empty()) &&
                        isDifferentFromLastHtml(item.uri))
                    {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Sets the shuffle mode and saves it in the preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode type, String message)
    {
        // Writes the shuffle mode into the activity playlist and the service's playlist (which may
        // be the same object), persists its enum name under PLAYLIST_MODE, and shows the message
        // only when it is non-empty. The options menu passes null, so those changes are silent,
        // while the shuffle indicator passes a toast text. getPlaylistMode reads the saved value
        // back.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = type;
        }
        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = type;
        }

        // The preference write uses commit, which writes synchronously before the toast is shown.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", type.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Sets the repeat mode and saves it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String message)
    {
        // Like setPlaylistMode, but the service's repeat mode is set through
        // audioService.setRepeatMode instead of writing the service playlist directly. The
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers set repeat mode to OFF on each newly
        // delivered playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(type);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = type;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", type.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Fills the fields shown in the track info dialog.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // Prepares the dialog fields from the item and optional stream info. With info, the title
        // is the item title, a blank line and the stream's current title, and the Shoutcast block
        // lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
        // Without info, or with StreamInfo.empty(), only the item title and description remain.
        String shoutcastText;
        if (info != null && info != StreamInfo.empty())
        {
            // Example with the platform separator "\n": item title "Station" and stream title
            // "Song" give "Station\n\nSong"; an empty stream title leaves just "Station".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ?
                    item.title + separator + separator + info.getTitle() :
                    item.title;
            // A non-zero status picks the online text and zero the offline text; the listener
            // counts and bitrate are boxed for the format arguments of their string resources.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners),
                        Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // ------------------------------------------------------------------------
    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument; a
        // back-press or outside touch goes to the cancel listener instead, so each way of closing
        // the dialog reaches one of the two.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // ------------------------------------------------------------------------
    /**
     * Shows the Pause button while playing and the Play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is visible only when the service is playing and it plays our playlist, so playback
        // of another activity's playlist shows Play here. Exactly one of Play and Pause is visible
        // once both buttons are found.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if a cache file exists.
     */
    boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise the service
        // maps the name to a path and the file is checked on disk. SyncCacheTask calls this from
        // its background thread.
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if the URI differs from the last one whose metadata failed.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        // A null URI gives false, so onPrepareDialog shows the plain info without a query. When
        // lastHtml is still null, any non-null URI counts as different.
        return uri != null && !uri.equals(lastHtml);
    }

    // ------------------------------------------------------------------------
    /**
     * Shows a request explaining why we need to write settings for ringtones
     * and opens the settings screen if the user agrees.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        // Stores the pending request and asks the user to grant the system write-settings
        // permission. OK opens the settings screen for this package with request code 50;
        // onActivityResult then resumes through requestRingtonePermission if the permission is now
        // granted. Any other choice clears the pending request.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                        // write-settings page for this one app.
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                            "package:com.evronor.thuglife"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    // ------------------------------------------------------------------------
    /**
     * Pushes a new playlist to the audio service, keeping the track that the
     * service is playing when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the service while keeping the track the
        // service is on. Callers have already stored the new list in playlist, so servicePlaylist
        // differs from it unless the service holds that same object. If the service holds a
        // playlist that does not match the new one, nothing is pushed and the service keeps
        // playing its own. Without any service playlist the new list is pushed as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // Only a separate service instance needs its current track carried over; when the
                // service already holds this object the index is already right.
                if (servicePlaylist != playlist)
                {
                    // The service is on another activity's playlist, so it is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    // The service playlist's index is kept only if it still points at the item the
                    // player is on. Otherwise the player's current item is looked up in the new
                    // list, first as an item and then by URI. Example: the player is on a stream
                    // at index 4 of the old list and the new list has the same URI at index 2, so
                    // index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // Use the track currently in the player if it is
                        // part of the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the adapter shows the right row state for the
                // track carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Shows a toast with the supplied text, but only if the text is non-null
     * and has length.
     */
    private void showToast(String value)
    {
        // Null or empty text shows nothing, which lets callers pass an optional message straight
        // through.
        if (value == null || value.length() == 0) return;

        // The toast starts with empty text and gets its message by setText, so the same instance
        // serves every call.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(value);
            toast.show();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Updates the colors of the controls from the toolbar theme.
     * @param color The foreground color, or -1 to take it from the theme.
     */
    private void applyToolbarColor(int color)
    {
        // A color of -1 means the foreground color comes from the primary color of the style
        // referenced by the toolbar_theme attribute; when resolveAttr gives 0, the previous
        // toolbarColor (0xdfffffff at start) stays. Because opaque white is -1 as an int, passing
        // it also takes the theme path. The accent color is then derived from the same theme
        // style.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveStyle(this, toolbarTheme));
                this.toolbarColor = color;
            }
        }
        else
        {
            this.toolbarColor = color;
        }

        // The secondary color is derived from the toolbar theme.
        this.toolbarAccentColor = this.toolbarColor;
        // The accent starts equal to the foreground color and is replaced by the theme's secondary
        // color only when the toolbar_theme attribute resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.resolveStyle(this, toolbarTheme),
                this.toolbarColor);
        }

        ImageView imageView;
        TextView textView;

        // Play button.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color, so each
            // control icon takes the toolbar foreground color.
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button.
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Now playing text.
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarColor);
        }

        // Current time text.
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarColor);
        }

        // Stop button.
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Sets up a ringtone from the selected track.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        // Validates the request in order — external storage mounted, playlist present, index
        // valid, item not a live stream, and phone service for the ringtone type — showing a long
        // toast and returning at the first failure. Only then is the item, the playlist folder and
        // the type handed to SetRingtoneService, whose result broadcasts go to
        // SetRingtoneReceiver.
        if (! isExternalStorageMounted())
        {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
        {
            item = playlist.getItem(itemIndex);
        }
        if (item == null)
        {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot become ringtones.
        if (item.type.isLiveStream())
        {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone makes no sense without phone service.
        if (! hasPhoneService() &&
            ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Use a SetRingtoneService to handle it in the background.
        Intent intent = new Intent(
                this, SetRingtoneService.class);
        // The whole AudioItem travels as an extra, together with the playlist folder the service
        // needs to locate the track and the RingtoneManager type.
        intent.putExtra(
                "com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM",
                item);
        intent.putExtra(
                "com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);

        startService(intent);
    }

    // ------------------------------------------------------------------------
    /**
     * Updates the current time text.
     */
    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; onStop keeps this reference, unlike
        // trackTitleView and seekBar.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Plays a track of the playlist through the audio service.
     */
    private void playTrack(int position)
    {
        // Moves the playlist selection, then starts the item through the service. The item is read
        // from the adapter, so without an adapter or a row at that position nothing starts
        // although the selection already moved. The service gets the playlist and auto-play off
        // before the play intent is sent with the track index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate before any row can be clicked, so it is not checked for
        // null here.
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ?
                (AudioItem)playlistAdapter.getItem(position) :
                null;
        // Both an item and a connected service are needed; without the service the click only
        // changes the selection.
        if (item != null && audioService != null)
        {
            // Tell the service about this stuff before we start or re-start it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra(
                    "com.evronor.thuglife.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Reset the title so we can sync it with the service.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind;
            // onServiceConnected then syncs the controls, so this path returns early.
            // serviceBinding lets onStart skip a second bind and onStop unbind the pending
            // connection.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // syncPlaybackState refreshes the title only when trackTitleView is null, which is why
            // it was cleared above; setTrackTitle then looks the view up again.
            syncPlaybackState();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Updates the now-playing text.
     */
    private void setTrackTitle(String text)
    {
        // statusText keeps the text even without a view: it is saved in the instance state, and
        // the Stopped and now-playing handlers compare it with the no_track string.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Returns a descriptive string for the type of ringtone.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name for the error toasts; all callers shown
        // pass one of the three constants.
        String name = "";
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        // Any other type is rejected with IllegalArgumentException naming the value.
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Lowercases the fixed class name "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String className = "Radio";

        className = className.toLowerCase();
        String eventName = className + "_event";
        return eventName;
    }

    // ------------------------------------------------------------------------
    /**
     * Launches an intent to expand the playlist in the background.
     */
    private void expandPlaylist()
    {
        // Starts an expansion of the playlist from the track resource arrays in the background. A
        // playlist carrying the name, source, shuffle mode, repeat OFF and owner class is stored
        // in the manager first; unlike the static path in onCreate, no tracks are added here. The
        // manager receives the resource ids of the file, title, description and type arrays, and
        // the Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        Intent intent = new Intent(
                "com.evronor.thuglife.Radio204999.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio204999_PlaylistManager.class);

        // Shuffle mode comes from getPlaylistMode, so the expanded list keeps the user's saved
        // choice.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio204999/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads this playlist through the static setter, since the intent carries only
        // ids and the file name.
        Radio204999_PlaylistManager.setCurrentPlaylist(expander.build());

        // The service needs the resource IDs of the track arrays.
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio204999_track_files);
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio204999_track_titles);
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio204999_track_descriptions);
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio204999_track_types);
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.FILENAME",
                "Radio204999_playlist.json");

        // This saves the expanded playlist after the expansion.
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The progress is shown after the intent is sent; if the menu does not exist yet,
        // showRefreshItem remembers to start it later.
        startService(intent);
        showRefreshItem();
    }

    // ------------------------------------------------------------------------
    /**
     * Binds the current playlist to the list and starts a pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on the first call, passing this activity for its listener roles, and
        // afterwards only swaps the playlist into the existing adapter. The saved scroll position
        // is reapplied each time. When the service is connected it also runs the pending
        // auto-play, the counterpart of the one in onServiceConnected.
        if (recyclerView == null) return;

        // A null playlist is accepted; the adapter is created anyway and receives the real list
        // when a later load or expansion calls this again.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio204999));
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the position in the list.
        restoreListPosition();

        // Without a playlist or a connected service, the auto-play flags stay set for
        // onServiceConnected to use.
        if (playlist == null || audioService == null) return;

        // isPlaying here means the service's playlist matches ours, not that audio is running.
        // Playback starts when the service is stopped, or paused on another playlist. Example:
        // service paused on this playlist → nothing starts, so a paused track is not restarted
        // from the beginning.
        if (autoPlayTrack >= 0)
        {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !isPlaying)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            // Without a pending request there is nothing to do; otherwise track 0 is tried once
            // and the flag cleared below.
            if (!autoPlayPending) return;

            boolean isPlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !isPlaying)
            {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    // ------------------------------------------------------------------------
    /**
     * Gets the preference file shared by the audio activities.
     */
    private SharedPreferences getAppPreferences()
    {
        // A private preference file shared under one name, holding the shuffle and repeat modes;
        // it is separate from getPreferences, which holds the list position.
        return getSharedPreferences(
                "com.evronor.thuglife.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the shuffle mode for the playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The saved preference wins; otherwise the mode comes from the playlist, then from the
        // service, and finally defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null)
            {
                // A stored name that is not a ShuffleMode constant makes valueOf throw
                // IllegalArgumentException.
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        // Example: nothing saved, no playlist yet, service connected in SHUFFLE → SHUFFLE is
        // returned.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Restores the list position saved by saveListPosition().
     */
    private void restoreListPosition()
    {
        // Reads the index written by saveListPosition, defaulting to 0 on the first run, and
        // scrolls the layout manager there.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current position in the list and the player state so they
     * can be restored later.
     */
    private void saveListPosition()
    {
        // Records the first fully visible row, plus the playlist's playback state name and current
        // index. Nothing is stored before the layout manager exists.
        if (layoutManager != null)
        {
            int firstCompletelyVisibleItemPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example during layout or with an empty
            // list, so 0 is stored instead.
            if (firstCompletelyVisibleItemPosition == -1)
            {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(
                        "listIndex",
                        firstCompletelyVisibleItemPosition);

                    // The playlist part is skipped when no playlist has arrived yet, leaving the
                    // earlier values in place.
                    if (playlist != null)
                    {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinking of the time view and leaves it visible.
     */
    private void stopBlinking()
    {
        // Both the timer and the view are required; the view is left visible so the blink cannot
        // end on a hidden time.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if the playlist is playing.
     */
    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist that matches ours, whatever the playback state;
        // false without a service or a playlist. The broadcast receiver and the control handlers
        // use it to ignore another activity's playback.
        return
            audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if write settings permission is granted (always granted before
     * Marshmallow).
     */
    private boolean canWriteSettings()
    {
        // Before API 23 apps may write system settings without the runtime grant, so the check
        // always passes there.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetProgress()
    {
        // The seek bar is looked up if onStop cleared it; the time text goes back to "0:00" even
        // when there is no seek bar.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if the device has phone service.
     */
    private boolean hasPhoneService()
    {
        // A missing telephony manager counts as having phone service; a phone type of
        // PHONE_TYPE_NONE does not. The ringtone menu entry and the ringtone action both depend on
        // this.
        TelephonyManager telManager =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telManager == null ||
                telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    // ------------------------------------------------------------------------
    /**
     * Tests if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return
            Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Shows the progress of the Refresh item, or remembers to do so once the
     * options menu exists.
     */
    private void showRefreshItem()
    {
        // With the menu present, the Refresh item's action view is expanded to show the progress;
        // otherwise the flag asks onCreateOptionsMenu to do it once the item exists.
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Hides the progress of the Refresh item.
     */
    private void hideRefreshItem()
    {
        // Clearing the flag as well keeps a menu created later from starting the progress again.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the blinking of the time view.
     */
    private void startBlinking()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Syncs the controls with the playback state of the service.
     */
    private void syncPlaybackState()
    {
        // Runs only when the service plays our playlist. For an active service it refreshes the
        // title if the cached title view was cleared, shows the position, and restarts
        // progressUpdater while playing; an inactive service shows "0:00". The play and pause
        // buttons follow the service's playing state in both cases.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only after trackTitleView was cleared, by
                // playTrack or onStop, so a title received by broadcast is not overwritten each
                // time.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ?
                        TimeFormat.format(currentPosition) : "0:00");
                // A paused or stopped service schedules no updates, so the time stays frozen at
                // the shown position.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistFile()
    {
        // The playlist is passed through the manager's static setter before the SAVE intent, which
        // carries only the file name.
        Intent intent = new Intent(
                "com.evronor.thuglife.Radio204999.PlaylistManager.action.SAVE",
                null,
                this,
                Radio204999_PlaylistManager.class);
        intent.putExtra(
                "com.evronor.thuglife.PlaylistManager.extra.FILENAME",
                "Radio204999_playlist.json");
        // The manager reads the playlist from this setter, so it must be set before startService.
        Radio204999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ------------------------------------------------------------------------
    /**
     * Invoked when an item in the list has been clicked.
     *
     * @param position  The position of the item within the adapter's data set.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ------------------------------------------------------------------------
    /**
     * Invoked when a context menu should be created for an item in the
     * list.
     *
     * @param menu      The menu for the context menu.
     * @param position  The position of the item within the adapter's data set.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the list position as its item id and the action as its group id (6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
        // Invalid positions or a missing playlist add nothing.
        int groupId;

        if (playlist == null ||
            !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            groupId = 6;
            menu.add(groupId, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also requires phone service, the same condition setRingtoneFromItem checks
        // later.
        groupId = 1;
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(groupId, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        groupId = 2;
        if (notificationSoundEnabled)
        {
            menu.add(groupId, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        groupId = 3;
        if (alarmSoundEnabled)
        {
            menu.add(groupId, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        groupId = 4;
        if (shareEnabled)
        {
            menu.add(groupId, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Returns the name to use for the activity when logging it.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio204999_activity_title);
    }

    // ------------------------------------------------------------------------
    /**
     * Returns the type to use for the activity when logging it.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // ------------------------------------------------------------------------
    /**
     * Returns false: the custom window color is handled automatically.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // ------------------------------------------------------------------------
    /**
     * Returns an array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    // ------------------------------------------------------------------------
    /**
     * Returns false: this activity is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // ------------------------------------------------------------------------
    /**
     * Returns true if the parent can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.check(this, "material");
    }

    // ------------------------------------------------------------------------
    /**
     * Returns true: the toolbar is enabled for the activity.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // ------------------------------------------------------------------------
    /**
     * Handles the return from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, it continues through
        // requestRingtonePermission, which may still ask for storage access; otherwise the pending
        // request is dropped.
        switch (requestCode)
        {
            case 50:
                // Continue the pending request only if the permission was
                // granted.
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 &&
                        pendingItemIndex != -1)
                    {
                        requestRingtonePermission(
                                pendingRingtoneType,
                                pendingItemIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // ------------------------------------------------------------------------
    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id. Play pushes the playlist and starts the current
        // track; pause and stop send the service's actions; previous and next go through the
        // service when it plays our playlist and otherwise only move the selection; the indicators
        // toggle shuffle and cycle the repeat mode.
        if (view == null) return;

        int sourceId = view.getId();
        // Unlike playTrack, Play does nothing without a connected service and does not bind; the
        // track index is the playlist's current index, or 0 without a playlist.
        if (sourceId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.evronor.thuglife.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.evronor.thuglife.extra.PLAYER_TYPE",
                        3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (sourceId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (sourceId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (sourceId == R.id.prev)
        {
            // Previous goes to the service only while it plays our playlist; otherwise the
            // selection moves locally and the list is redrawn to show it.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Change the selected item even though the service is not
                // playing this playlist.
                playlist.previous();

                // recyclerView comes from onCreate, so only the adapter can be missing here.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (sourceId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Change the selected item even though the service is not
                // playing this playlist.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (sourceId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (sourceId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step;
            // without a playlist the cycle starts from OFF.
            Playlist.RepeatMode currentMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode)
            {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Handles the selection of a context menu item of the list.
     *
     * @param item The context menu item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the position of the list item.
        int position = item.getItemId();
        // The item id holds the list position set by onCreateContextMenu; -1 is passed to the base
        // class.
        if (position == -1) return super.onContextItemSelected(item);

        Intent intent;
        // The group id picks the action; groups not listed below go to the base class.
        switch (item.getGroupId())
        {
            // Setting a sound is a chain: on API 23 and later the write-settings grant comes first
            // through the settings screen, then the storage permission, then SetRingtoneService.
            // Example: the settings grant is missing → the settings screen opens, and
            // onActivityResult with code 50 continues with requestRingtonePermission(1, position).
            case 1:
                // Set ringtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                // Set notification sound.
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                // Set alarm sound.
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share.
                if (shareEnabled)
                {
                    // Builds the share text from the item at this position; an empty text falls
                    // back to the listening_to string around the label given by appNameRes.
                    Intent emailIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem sharedItem = this.playlist.getItem(position);
                        if (sharedItem != null)
                        {
                            String listeningTo =
                                buildListeningToText(sharedItem);
                            // Empty only when the listening_to template itself yields an empty
                            // string.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo =
                                    getString(
                                        R.string.listening_to,
                                        ThemeColors.getLabel(
                                            this, appNameRes));
                            }

                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(
                                Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (emailIntent != null)
                    {
                        startActivity(emailIntent);
                    }
                }
                break;

            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // pick and start the track info task.
            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null)
                    {
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 follow the same scheme as those from onCreateContextMenu: the
            // group picks the action and the item id is the list position.
            case 11:
                // Download and play.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded; others are
                    // skipped silently.
                    if (trackItem != null &&
                        trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise resolve to the same one and
                        // carry the first track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;

                        // The play intent carries everything the service needs to start this track
                        // once the download finishes: index, player type, playlist id, the
                        // manager's action prefix, the title and a PendingIntent that reloads the
                        // saved playlist file.
                        Intent playIntent = new Intent(
                                "com.evronor.thuglife.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.evronor.thuglife.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.evronor.thuglife.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra(
                                    "com.evronor.thuglife.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio204999_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.evronor.thuglife.extra.TITLE",
                                    title);
                        }
                        // The load intent for the saved playlist is wrapped in its own
                        // PendingIntent, with a separate fresh request code.
                        Intent loadIntent =
                                Radio204999_PlaylistManager.createLoadIntent(
                                        this, "Radio204999_playlist.json");
                        playIntent.putExtra(
                                "com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        // Flags 0 gives a PendingIntent that can be fired repeatedly and is reused
                        // only for the same request code and intent.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service downloads directly with the play
                            // PendingIntent; otherwise the service is started with a DOWNLOAD
                            // intent carrying the URI, AUTOPLAY true and the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri,
                                        false, true, pendingIntent);
                            }
                            else
                            {
                                // Start the cache service with an intent.
                                intent = new Intent(
                                        "com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evronor.thuglife.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.evronor.thuglife.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.evronor.thuglife.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null &&
                        trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // Download without playback: a bound cache service downloads directly,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                        }
                        else
                        {
                            // Start the cache service with an intent.
                            intent = new Intent(
                                    "com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.evronor.thuglife.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra(
                                    "com.evronor.thuglife.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            case 13:
                // Pause the download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, exactly like a click on it.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing applies only when the service plays our playlist and this row is its current
            // track; other rows are ignored.
            case 16:
                // Pause playback.
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop playback.
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the cache progress of a row to 0. When the row is the service's current track
            // of our playlist, playback is reset first. The list is redrawn when something
            // changed.
            case 18:
                // Remove the cache entry, stopping the item first if it is
                // playing.
                if (audioService != null &&
                    playlist != null)
                {
                    boolean dataChanged = false;
                    // Without a bound cache service, only the current track's playback reset
                    // happens, and the list is still redrawn.
                    boolean currentItem =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                playlist.getUri(position),
                                0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                            playlist.getUri(position),
                            0);
                        dataChanged = true;
                    }

                    if (dataChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file of the row, directly through a bound cache service or by
            // starting it with a DELETE intent.
            case 19:
                // Delete cache file.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(trackItem.uri);
                        }
                        else
                        {
                            // Start the cache service with an intent.
                            intent = new Intent(
                                    "com.evronor.thuglife.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.evronor.thuglife.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item as handled, even when a disabled flag or a missing
        // playlist made it do nothing.
        return true;
    }

    // ------------------------------------------------------------------------
    /**
     * Sets up the controls, the list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls from a ViewStub, sets up the list, restores the track info and menu
        // state, reads the auto-play request from the intent, and either loads the saved
        // expandable playlist or builds the static one from resource arrays. The service is not
        // bound here; onStart does that, and the auto-play runs once both playlist and service
        // exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio204999_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio controls layout; if inflation yields no view the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the later code uses recyclerView without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the field as not yet set; it is filled once here and later used for the share
        // fallback label.
        if (appNameRes == -1)
        {
            appNameRes = ThemeColors.getAccentColor(this);
        }

        // Restore the saved state.
        boolean startAutomatically;
        boolean startForNotification;
        // startAutomatically becomes true when the track info dialog was showing or a track info
        // fetch was in progress, which later forces the saved playlist to load with a maximum age
        // of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            startAutomatically = showingTrackInfo;
            lastHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A restored pendingItem means the progress dialog will be shown again and its fetch
            // restarted.
            if (pendingItem != null) startAutomatically = true;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // The restored now-playing text is shown at once instead of waiting for a service
            // broadcast.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        else
        {
            startAutomatically = false;
        }
        // AutoPlayTrack defaults to -1, meaning no specific track; fromNotification marks launches
        // that should not auto-play.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startForNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            startForNotification = false;
        }
        // Auto-play of the first track is requested only on a fresh launch that did not come from
        // the notification. Example: launched from the home screen → true; recreated after
        // rotation → false.
        this.autoPlayPending = savedInstanceState == null && !startForNotification;

        // See if the playlist manager is busy.
        if (! Radio204999_PlaylistManager.isLoading(this))
        {
            // With the manager idle, expandability is decided from the track type and file arrays:
            // expandable playlists are loaded from the saved file, while static ones are built
            // here at once and bound to the list.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio204999_track_types,
                R.array.Radio204999_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist only if it is older than a day,
                // unless the track info is being restored.
                long maxAge = !showingTrackInfo && !startAutomatically ?
                        86400000L : 0L;
                // Example: a normal launch passes 86400000 ms, so a saved file younger than a day
                // is accepted; restoring the track info passes 0.
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // Create a playlist for the static tracks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio204999/radio_playlist_11";
                expander = expander.addTracks(
                        this,
                        R.array.Radio204999_track_files,
                        R.array.Radio204999_track_titles,
                        R.array.Radio204999_track_descriptions,
                        R.array.Radio204999_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The static playlist is complete at this point, so it is bound to the list
                // without waiting for any broadcast.
                this.playlist = expander.build();

                // Bind the list to our playlist.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is busy and its result arrives by broadcast; only a fresh launch
            // recomputes expandability, since the saved state already holds it after recreation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio204999_track_types,
                    R.array.Radio204999_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The playlist manager is busy. See if it is expanding.
            if (Radio204999_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Let Android know that we want to control music volume level.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(
            R.id.contentAdLayout);
        // The banner is loaded into the content ad layout; onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is kept in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The controls are first tinted from the theme; onToolbarSwatchReady tints them again with
        // the swatch text color.
        applyToolbarColor(-1);
    }

    // ------------------------------------------------------------------------
    /**
     * Creates the track info dialog (2) and the "getting track info"
     * progress dialog (3).
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
        // while the info is fetched. onPrepareDialog fills or starts them before every showing;
        // other ids go to the base class.
        Dialog dialog;

        switch (dialogId)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                // A "getting track info" dialog. Cancelling it cancels the
                // task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with the back key interrupts the running task and removes the dialog;
                // when no task is running, the dialog just closes.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    // ------------------------------------------------------------------------
    /**
     * Inflates the options menu and sets up the Share and Refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the radio menu, shows Share as an action or removes it, and keeps Refresh only
        // for expandable playlists. A progress requested before the menu existed is started here,
        // now that refreshItem is available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareActionVisible is true by default, so Share is shown as an action with its share
        // icon.
        if (this.shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // We need a "Refresh" item only if we have an expandable playlist.
        if (needRefreshAction)
        {
            // Keeping the item reference lets showRefreshItem and hideRefreshItem change its
            // action view later; it is null when the menu has no Refresh item.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the delayed ad load of the base class, the banner is placed in the same content ad
        // layout as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(
            R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled so its callback does not show a dialog after the
        // activity is gone; the service and pending item references are cleared.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    /**
     * Handles the selection of an options menu item.
     *
     * @param item The menu item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu items handled here return true; anything left unhandled goes to the base class. The
        // shuffle items leave handled false, so they are also passed on to the base class.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The list position is saved first so refreshPlaylistAdapter can restore it when the
        // expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Shuffle changes from the menu pass a null message, so no toast is shown.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;

        // The share text comes from, in order: the active service's now-playing text plus its
        // current item's shareable URI, the selected item of our playlist, and finally the
        // listening_to text around the app label. Example: now playing "Song" with a shareable URI
        // u → listening_to("Song") followed by " u".
        case R.id.share:
            // Formulate and execute an ACTION_SEND intent.
            String emailText = "";

            // If the service is started, share its now-playing text.
            if (audioService != null &&
                audioService.isActive())
            {
                // The no_track placeholder is not shared as a title.
                String text = audioService.getNowPlayingText();
                if (text != null &&
                    text.length() > 0 &&
                    ! text.equals(getString(R.string.no_track)))
                {
                    emailText = getString(R.string.listening_to, text);
                }
                // The URI is added even when the text part is empty, so a shareable stream without
                // a title shares its URI alone.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (emailText.length() > 0) emailText += " ";
                    emailText += currentItem.uri;
                }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1)
            {
                // Otherwise share the selected playlist item.
                emailText = buildListeningToText(playlist.getCurrentItem());
            }

            // The fallback keeps the share intent from carrying empty text.
            if (emailText.length() == 0)
            {
                emailText = getString(R.string.listening_to,
                    ThemeColors.getLabel(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
            startActivity(intent);

            handled = true;
            break;

        default:
            break;
        }
        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause, so a later restore returns to the same row.
        super.onPause();
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // pause is due to a configuration change.
        configChanging = false;
    }

    // ------------------------------------------------------------------------
    /**
     * Fills the track info dialog (2) or starts the task that retrieves the
     * track info (3).
     *
     * @param dialogId The ID of the dialog that will be shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // For dialog 2, writes the stored track info into the dialog view: the title is always
        // shown, using a placeholder when empty, and each of artist, album, year, Shoutcast and
        // description shows its heading, divider and text only when it has content. For dialog 3
        // it starts the task that fetches the info, chosen by the kind of item.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            // A restored dialog whose info was already closed is left unfilled.
            if (showingTrackInfo == false) return;

            if (trackInfoView != null)
            {
                TextView textView;

                // Show only the fields that have content.
                textView = (TextView)trackInfoView.findViewById(
                    R.id.title_text);
                // An empty title falls back to the track_has_no_title string so the dialog never
                // shows a blank title row.
                if (textView != null)
                {
                    String value;
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                    {
                        value = trackInfoTitle;
                    }
                    else
                    {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }
                View artistHeading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                    R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(
                    R.id.artist_text);
                // Empty or null fields hide all three views of their section; the same rule
                // repeats for album, year, Shoutcast and description below.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                    R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(
                    R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                    R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(
                    R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                    R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription == null ||
                    trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the previous position.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(
                                        R.id.scrollview);
                        // The saved scroll position is applied through post so it runs after
                        // layout. This happens only when the description is present, since the
                        // scroll restore sits inside that branch.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Dialog 3 needs pendingItem; without it the dialog is removed through the handler,
            // after the current showDialog call returns.
            final AudioItem item = this.pendingItem;
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams query stream metadata, unless the last query for this same URI returned
            // nothing; then the dialog opens at once with empty info.
            if (item.type.isLiveStream())
            {
                // Query the stream metadata unless it already failed for
                // this URI.
                if (isDifferentFromLastHtml(item.uri))
                {
                    pendingItem = item;
                    // The task reports back through showTrackInfo, which clears trackInfoTask and
                    // posts the dialog to the UI thread.
                    StreamInfoTask metadataTask = new StreamInfoTask(
                            info -> showTrackInfo(item, info));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamInfo.empty());
                return;
            }

            // Non-live items need a fetch, so the pending item is kept for a possible save during
            // the fetch.
            pendingItem = item;
            if (item.isAsset())
            {
                // Read the track info from the asset file.
                AssetInfoTask assetTask = new AssetInfoTask(
                        info -> showTrackInfo(item, info));
                trackInfoTask = assetTask;
                try
                {
                    String fileName = item.uri;
                    // Asset paths are relative to the playlist folder. Example: folder "radio" and
                    // URI "intro.mp3" → "radio/intro.mp3"; a null or empty folder uses
                    // "intro.mp3".
                    String assetBasePath = playlist != null ? playlist.folder : null;
                    String filePath =
                            assetBasePath != null && !"".equals(assetBasePath) ?
                            assetBasePath + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(filePath)});
                    return;
                }
                catch (IOException e)
                {
                    // If the asset cannot be opened, the task is dropped and the dialog is shown
                    // with empty info instead.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // All other items are read through HttpMetadataTask using their URI.
            HttpMetadataTask remoteTask = new HttpMetadataTask(
                    info -> showTrackInfo(item, info));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // ------------------------------------------------------------------------
    /**
     * Sets the pending ringtone if the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 come from requestRingtonePermission and match its types; on a grant
        // the stored item is handed to setRingtoneFromItem. Other codes go to the base class, and
        // the pending request is cleared in every case.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Regardless, clear out the ringtone request data.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    // ------------------------------------------------------------------------
    /**
     * Reloads or re-expands an expandable playlist when coming back.
     */
    @Override
    protected void onRestart()
    {
        // An expandable playlist is refreshed when the activity comes back from being stopped: an
        // EXPANDED status triggers a new expansion, and a SAVED status reloads the file only if it
        // is at least a day old.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus =
                    Radio204999_PlaylistManager.getStatus(this);
            // expandPlaylist shows the Refresh progress itself, so the method returns right away.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Load this only if it's been at least a day.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause resets it on the next pause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ------------------------------------------------------------------------
    /**
     * Saves the track info and menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate needs to rebuild the track info dialog and the menu state. A
        // pendingItem is saved only while a fetch is in progress, so the restored progress dialog
        // can start a new one.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // ------------------------------------------------------------------------
    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is reread on every start, so a preference change made elsewhere applies
        // when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we are not already bound or binding.
        if (serviceBound == false && serviceBinding == false)
        {
            // Set before bindService so a second onStart does not bind again while the connection
            // is pending. onStop clears it.
            serviceBinding = true;
            // The START action binds with the player type extra; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent(
                    "com.evronor.thuglife.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.evronor.thuglife.extra.PLAYER_TYPE",
                    3);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create the receiver and register our filter for all audio intents.
        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts through LocalBroadcastManager, so only broadcasts from this process
            // arrive.
            IntentFilter intentFilter =
                    new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.evronor.thuglife.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.evronor.thuglife.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.evronor.thuglife.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver is created once per start; onStop unregisters it and sets it back to
            // null.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }

        // Create the ringtone receiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.evronor.thuglife.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Create the playlist manager receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                        "com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Sync up the controls - they may have changed while our activity
        // was not active.
        syncPlaybackState();
    }

    // ------------------------------------------------------------------------
    /**
     * Saves the playlist, unbinds from the service and unregisters the
     * receivers.
     */
    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync task, unbinds even a connection still being set up, unregisters the three
        // receivers, stops the blink, drops cached views and hides the Refresh progress. onStart
        // redoes each of these steps, so the two must stay paired.
        super.onStop();

        // Static playlists are rebuilt from resources in onCreate, so only expandable ones are
        // written to the file.
        if (playlistExpandable &&
            ! Radio204999_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // A cancelled sync task checks isCancelled between items and skips its list refresh.
        if (this.syncTask != null)
        {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A connection still pending is unbound as well.
        if (serviceBound == true || serviceBinding == true)
        {
            // Unbinding also covers serviceBinding, so a bind still in progress is undone and
            // onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // Clean up some UI stuff.
        trackTitleView = null;
        // Cleared so the next start looks them up again; syncPlaybackState takes the service's
        // title only when trackTitleView is null.
        seekBar = null;
        hideRefreshItem();
    }

    // ------------------------------------------------------------------------
    /**
     * Called when the toolbar swatch is ready.
     * @param swatchColor   The background color, or -1.
     * @param textColor     The color for text elements.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the controls' background as it is; the text color is applied in
        // either case, and a text color of -1 takes the theme color again.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout audioControls = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (audioControls != null)
            {
                audioControls.setBackgroundColor(this.swatchColor);
            }
        }
        // The text color becomes the tint of every control, replacing the theme color set in
        // onCreate.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------------
    /**
     * {@link SetRingtoneReceiver} receives the broadcasts of
     * {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(
                    action))
            {
                return;
            }

            if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    // ------------------------------------------------------------------------
    /**
     * {@link PlaylistManagerReceiver} receives the broadcasts of
     * {@link Radio204999_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces
            // ours with repeat OFF and the saved shuffle mode, is synced with the service and
            // bound to the list; a failed load starts an expansion, and an expansion error hides
            // the Refresh progress.
            String action = intent.getAction();

            if ("com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Push the new playlist to the service only if it plays our
                // playlist or none.
                boolean changePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // changePlaylist is computed above before the field is replaced, so it compares
                // the service's playlist with the old one. Example: the service plays our previous
                // list → true, and the new list is pushed to it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The new playlist is read from the manager's static holder; without one, the
                // field is left as it was.
                Playlist newPlaylist =
                        Radio204999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over to the new list
                    // before the list is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistFile();

                    // The push applies when the service had no playlist or was playing our
                    // previous one.
                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync up the playback state with the service.
                    syncPlaybackState();
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }

            if ("com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without a file save; the expansion intent already asked
                // the manager to save.
                boolean changePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist =
                        Radio204999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The Refresh progress started by expandPlaylist ends here, even when no playlist
                // came back.
                hideRefreshItem();
                return;
            }

            if ("com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.evronor.thuglife.Radio204999.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; an unknown name makes valueOf
                // throw.
                String statusString = intent.getStringExtra(
                        "com.evronor.thuglife.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // ------------------------------------------------------------------------
    /**
     * {@link AudioServiceReceiver} receives the broadcasts of
     * {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies the service's broadcasts to the controls and the list. Everything is ignored
            // while the service plays another playlist, so other audio screens do not change these
            // controls.
            String action = intent.getAction();

            // Ignore the broadcasts if the service is not playing our
            // playlist.
            if (!isPlaylistPlaying()) return;

            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.evronor.thuglife.extra.STATE");
                intent.getIntExtra(
                        "com.evronor.thuglife.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name; a missing or unknown name makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new track's title and the Pause button and resets the
                    // time to "0:00".
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress and clears the title, unless it shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress updates through syncPlaybackState and stops
                    // any blinking.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows Play and blinks the frozen time until playback resumes or
                    // stops.
                    case Paused:
                        // While paused, the time blinks.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after each state change so their state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek position comes in milliseconds, defaulting to 0 when the extra is missing;
            // the seek bar is updated only when it exists.
            if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int msecs = intent.getIntExtra(
                            "com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormat.format(msecs));
                }
                else
                {
                    int msecs = intent.getIntExtra(
                            "com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(msecs));
                }
                return;
            }

            if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // no_track, so a stopped player keeps an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Keep the title empty while stopped.
                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    // A missing or empty text shows the no_track string.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("com.evronor.thuglife.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra(
                        "com.evronor.thuglife.extra.ERROR_MESSAGE");
                // Error messages replace the now-playing title.
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    /**
     * The task used to sync the cache states of the playlist items with the
     * cache files and the player.
     */
    final class SyncCacheTask extends AsyncTask
    {
        /**
         * The {@link Radio204999} that owns this {@link SyncCacheTask}.
         */
        Radio204999 owner;

        /**
         * Runs on a background thread and reconciles each playlist item's cache entry with the
         * cache files, the cache policy and the player. owner must be set before execute. Cached
         * entries whose file is gone are unmarked, downloaded entries are confirmed or reset,
         * queued ones are downloaded when auto-download is on, and the playing item's state comes
         * from the player. It returns whether anything changed, and onPostExecute redraws the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] items)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Both policies are read once per run, so a change during the loop applies from
                // the next run on.
                boolean cachePolicy = CachePolicy.isCacheAllowed();
                boolean queuePolicy = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // When the service plays another playlist, an empty item stands in as now
                    // playing, so no row matches it.
                    boolean isPlaylistPlaying =
                            owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlaylistPlaying ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop's cancel stops the loop
                    // at the next item.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) continue;

                        String key = item.uri;
                        // isNowPlayingItem decides whether the player's state is written to this
                        // item or a stale playing state is cleared.
                        boolean isNowPlayingItem = item.isSameTrack(nowPlayingItem);
                        if (owner.audioCacheService.hasCache(key))
                        {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getItem(key);
                            // A cached entry is unmarked when caching is no longer allowed or its
                            // file no longer exists.
                            if (cacheItem.cached)
                            {
                                // The cache file is gone.
                                if (!(cachePolicy &&
                                      owner.cacheFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes cached when its file is present and
                                // caching is allowed; otherwise its state returns to NONE so it
                                // can be downloaded again.
                                if (cachePolicy &&
                                    owner.cacheFileExists(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setCached(key, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setState(
                                            key,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Complete a queued download, or clean up an item
                            // that is not actually playing.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when auto-download is enabled
                            // and the item is a cacheable non-live track.
                            if (queuePolicy && cacheState ==
                                    CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() &&
                                    !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState ==
                                    CacheItem.CacheState.PLAYING ||
                                 cacheState ==
                                    CacheItem.CacheState.STREAMING) &&
                                (!isPlaylistPlaying || !isNowPlayingItem))
                            {
                                // An item still marked PLAYING or STREAMING that the player is not
                                // on is set to STOPPED.
                                owner.audioCacheService.setState(
                                        key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Take the state of the item being played from the
                        // player.
                        if (isPlaylistPlaying && isNowPlayingItem)
                        {
                            // The player's state wins for the current item: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player writes nothing
                            // here.
                            if (owner.audioService.isPlaying())
                            {
                                CacheItem.CacheState playState;
                                // Streaming playback shows the STREAMING state and local playback
                                // the PLAYING state.
                                if (owner.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                                owner.audioCacheService.setState(key, playState);
                                changed = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setState(
                                        key,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cache files are
                    // checked.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) continue;

                        String key = item.uri;
                        // Items without a cache entry are skipped.
                        if (! owner.audioCacheService.hasCache(key)) continue;

                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(key);
                        // Same file checks as above: a cached entry stays only if caching is
                        // allowed and its file exists, and a downloaded entry becomes cached or
                        // goes back to NONE.
                        if (cacheItem.cached)
                        {
                            if (cachePolicy &&
                                owner.cacheFileExists(cacheItem.fileName))
                            {
                                continue;
                            }
                            owner.audioCacheService.setCached(key, false);
                        }
                        else
                        {
                            if (cacheItem.state !=
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (cachePolicy &&
                                owner.cacheFileExists(cacheItem.fileName))
                            {
                                owner.audioCacheService.setCached(key, true);
                            }
                            else
                            {
                                owner.audioCacheService.setState(
                                        key,
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // Returned as a Boolean object, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only for an uncancelled run that changed something and while the
            // owner still has its list.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
