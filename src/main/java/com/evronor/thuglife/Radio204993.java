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

/**
 * The audio activity.
 */
public class Radio204993 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle key for trackInfoItem, the item whose details are still being fetched; finding it on
     * restore tells onCreate that a lookup was in progress.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, the uri of the last live stream whose metadata lookup returned
     * nothing, so that stream is not queried again after recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    private static boolean autoEnabled = true;

    /**
     * Name of the private SharedPreferences file opened by getPrefs; it keeps the shuffle and
     * repeat choices across launches, separate from the activity-private preferences that hold the
     * list scroll position.
     */
    private static final String STATE_FILE = "com.evronor.thuglife.AudioActivity";
    /**
     * Preference keys whose values are enum name() strings; getPlaylistMode turns the shuffle
     * value back into a constant with valueOf.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name given to the playlist manager for every load, save and expand, and to the load
     * intent embedded in the download-then-play pending intent, so all of them read and write the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio204993_playlist.json";

    /**
     * These three codes do several jobs at once: they are the values of pendingType, the request
     * codes passed to requestPermissions, and the context menu group ids 1 to 3, which lets
     * onRequestPermissionsResult map a result straight back to a ringtone type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system screen that grants write-settings access; onActivityResult
     * matches on it to resume the pending ringtone request.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs: LOAD_TRACK_INFO_DIALOG is the spinner shown while metadata
     * loads, and onPrepareDialog starts the load when it appears; DIALOG_TRACK_INFO shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int LOAD_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys that carry the track-info dialog's open flag, texts and scroll offset through
     * recreation, so the dialog can be filled again from these fields.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";

    /**
     * Intent extra naming a track to start on launch; onCreate reads it with -1 as the value for
     * "none".
     */
    private static final String AUTO_PLAY_INDEX = "AutoPlayTrack";

    // UI
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView; it is read from the view in
     * onSaveInstanceState and applied again in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; they are filled by showTrackInfo or the file metadata
     * callback and read by onPrepareDialog, where a null or empty value hides that section's
     * heading, line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being loaded; it is set when "track info" is chosen and cleared once
     * the result or a failure is handled, on cancel, and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is kept so the spinner's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoader loadTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty; volatile makes a write
     * from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    private String statusText; // Status text, for save and restore
    /**
     * Background color taken from the toolbar swatch and applied to the music controls container.
     */
    private int toolbarColor;

    /**
     * -1 stands for "not yet resolved"; onCreate replaces it with the accent color, which the
     * share fallback label is built from.
     */
    private int themeColor = -1;

    // Pending ringtone request
    private int pendingType = -1;
    /**
     * Item index paired with pendingType for a ringtone request that waits on a permission dialog
     * or the settings screen; -1 in both means nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // for saving and restoring scroll position in playlist

    // Miscellaneous
    private boolean autoPlayPending; // true if we still need to auto-play
    /**
     * Track index from the launch intent; it is consumed once, by whichever of onServiceConnected
     * or refreshPlaylistAdapter first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * overwrites it when an explicit color is given or the toolbar theme resolves.
     */
    private int currentColor = -536870913;
    /**
     * Secondary tint derived in applyToolbarColor from the toolbar theme style, falling back to
     * currentColor.
     */
    private int currentSecondaryColor = -536870913;

    /**
     * Flags that decide which context menu entries onCreateContextMenu adds and which choices
     * onContextItemSelected acts on; ringtone, notification and alarm start false, share starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, which keeps onStart and playTrack from binding twice, and onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Service instance unwrapped from the binder; it is null until the connection arrives and is
     * cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection for the player service: on connect it shares a playlist with the service and
     * consumes any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Unwraps the service from the binder's reference; the result is null-checked below
            // before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws the controls now that the service's state can be read.
            updatePlaybackUi();

            if (audioService != null) {
                // When the service holds this playlist and is paused, the time text starts
                // blinking, matching the Paused branch of AudioServiceReceiver.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // If the service has no playlist yet it gets this one; if it already holds a matching
            // one, the activity adopts the service's instance so both work on the same object,
            // current index and playback state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist; a service that is playing anything, or is paused on this playlist, is
                // left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit index wins over the plain auto-play of track 0. Both flags are
                // cleared even when playback was not allowed, so auto-play is tried only once; for
                // example, AutoPlayTrack=4 with a stopped service plays track 4, while a playing
                // service leaves it untouched and still clears the request.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service reached through cacheConnection; the context menu's cache commands call it
     * directly when it is set and fall back to intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheHandle;
    private boolean cacheBound;
    /**
     * On connect this selects the shared cache file and asks the service to merge this activity's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestMerge("Radio204993_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheHandle with the connection keeps any later user from holding a session
            // of a disconnected service.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Visibility flag flipped by the blink runnable on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posting through it runs dialog work
     * on that thread even when a metadata callback arrives elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; saved across recreation so onCreate can skip recomputing it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    /**
     * Refresh menu item; it is null until the options menu is created or when the menu has no
     * refresh action, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity title string.
        return getString(R.string.Radio204993_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false tells the superclass this activity does not take over window coloring.
        return false;
    }

    /**
     * Overridden with an empty body, so the superclass handling of this callback does not run for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type label and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart registers every receiver through
        // it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio204993_activity_title);

        // Replaces the stub with the radio control layout; NO_ID leaves the inflated root with the
        // id from its own layout instead of the stub's id, and the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if not already cached, and wired only if the
        // layout has it, so a layout without one of them still works.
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

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, which lets it skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is resolved once, from the accent color, and used later for the share
        // fallback label.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state; a non-null saved trackInfoItem marks an unfinished
        // lookup, which later decides the playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again in the title view and re-stored by
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Update the new UI (from the previous state) after we've been recreated
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Reads the auto-play index and whether the launch came from the notification.
        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_INDEX, -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch that did not come from the notification;
        // recreation or returning through the notification never restarts playback by itself.
        autoPlayPending = savedInstanceState == null  &&  !isFromNotification;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the playlist; only a fresh instance must recompute the expandable flag,
        // since a recreated one restored it from the bundle.
        boolean playlistManagerAlreadyRunning = Radio204993_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistManagerAlreadyRunning) {
            // Was the playlist manager recreated, e.g. a configuration change while busy saving or loading a playlist?
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio204993_track_types,
                        R.array.Radio204993_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, which waits for the menu through
            // startProgressWhenReady if it is not built yet.
            if (Radio204993_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Without a running manager the playlist source is decided here: expandable playlists
            // are loaded from the saved file, others are built at once from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio204993_track_types,
                    R.array.Radio204993_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists. The saved playlist
                // is requested with a maximum age of 0 while track info is shown or loading, and
                // of 86400000 ms (24 hours) otherwise.
                needRefreshAction = true;
                // load saved playlist
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed playlist is built straight from the file, title, description and type
                // arrays, with repeat off, shuffle taken from the saved preference and this class
                // recorded as the owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio204993/radio_playlist_5";
                Playlist.PlaylistExpander resourceBuilder =
                        builder.addTracks(this,
                                R.array.Radio204993_track_files,
                                R.array.Radio204993_track_titles,
                                R.array.Radio204993_track_descriptions,
                                R.array.Radio204993_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // Installing the adapter can also start the pending auto-play if the service is
                // already connected.
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad container.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation when a default display is available.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme until a swatch color
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again when the superclass signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }


    /**
     * Starts the media player service and plays a track.
     */
    private void playTrack(int trackIndex) {
        // The new index is recorded on the playlist even when playback cannot start yet, so the
        // list and a later Play use it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter; nothing is started when that row has no item
        // or the service is not connected yet.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);
        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist and told the player type before the play action
        // starts, so the track index in the intent refers to this playlist; startService keeps the
        // service running after unbinding.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio204993.this, audioService.getClass());
        playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing the cached view makes updatePlaybackUi fetch it again and reload the
        // now-playing title, since it sets the title only when this is null.
        trackTitleView = null;

        // When not bound yet, the connection callback will refresh the UI; otherwise the refresh
        // happens now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Called when the user interface needs to be updated
     * based on the state of the audio player service or playlist.
     */
    private void updatePlaybackUi() {
        // Updates the controls only when the service is playing this playlist: the title is
        // reloaded when the cached view was dropped, a position of -1 shows "0:00", and while
        // playing a progressUpdater tick is scheduled 1000 ms later.
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        timeText = TimeFormat.format(currentPos);
                        setCurrentTimeText(timeText);
                    } else {
                        timeText = "0:00";
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1 * 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whatever its play state; the
     * service's playlist may be null, and matches is called with it as given.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is on and it is this playlist; otherwise the
        // play button shows, so exactly one of the two is visible when both exist.
        boolean showPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached title view; null forces a fresh lookup and also tells updatePlaybackUi to reload the
     * now-playing title.
     */
    private TextView trackTitleView;

    /**
     * Shows the given status text as the track title.
     */
    private void setTrackTitle(String text) {
        // The text is kept in statusText so onSaveInstanceState can restore it and the Stopped
        // branch can compare with it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar, looking it up if needed, and the time text to zero.
     */
    private void setSeekZero() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    @Override
    public void onClick(View view) {
        // Routes clicks on the play, pause, stop, previous, next, shuffle and repeat controls; all
        // service actions go through startService intents built from the service's own action
        // strings.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; with no bound service the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Start playing the current track of the playlist
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio204993.this, audioService.getClass());
                int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", initialTrack);
                startIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio204993.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio204993.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service only when it is on this playlist; otherwise
            // just the local current index moves and the rows are redrawn, and with no playlist a
            // toast explains it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio204993.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio204993.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-initiated for the playlist's advance logic.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the saved preference, and
            // names the new state in a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null mode
            // counts as OFF, so the first tap then gives ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored before a row click
        // starts playback.
        if (position < 0) {
            return; // ignore invalid position
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the repeat mode to the service and the playlist, then commits its name synchronously
     * to the preferences file; the toast appears only for a non-empty message, so the options
     * menu, which passes null, changes it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on both this playlist and the service's playlist object, which can be the same
     * instance, and saves it like setRepeatMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty or null messages are dropped; otherwise the single Toast is created once and its text
     * replaced, so repeated taps update the visible toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Opens the file that holds the shuffle and repeat preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the saved preference first, then the playlist, then the service,
     * then SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(STATE_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row index saved by saveListState, 0 if none, from the activity-private
     * preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, with a playlist, its
     * playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before Android M, write-settings access needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private void startRefreshAnimation() {
        // Without the menu item the spinner cannot start yet, so the flag asks onCreateOptionsMenu
        // to start it once the item exists.
        boolean readyToStart = refreshMenuItem != null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = !readyToStart;
    }

    /**
     * Collapses the spinner if shown and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the share text for the given track.
     */
    private String getListeningToText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, adds the uri when it is
        // shareable, and passes it to the listening_to format; with title "Song", artist "A" and
        // year "1999" the text is "Song (A, 1999)", and with a shareable uri a space and the uri
        // follow; without a title the uri alone is used.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the ringtone once the storage permission is granted, asking for it if needed.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // Stores the request first because the permission dialogs answer asynchronously; when
        // storage permission is missing it either shows the rationale or requests directly, using
        // the type as the request code so onRequestPermissionsResult can tell which sound to set.
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // pendingType equals the type stored above, so the result
                                    // arrives with the same request code.
                                    ActivityCompat.requestPermissions(Radio204993.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                } else {
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission already granted, the request code is mapped to its RingtoneManager type
        // and the sound is set at once.
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared once handled so a later result does not repeat it.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        // Stores the request and asks the user before opening the system write-settings screen for
        // this package; the answer comes back through onActivityResult with RESULT_WRITE_SETTINGS,
        // while declining clears the request.
        pendingType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.evronor.thuglife"));
                            startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        } else {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Starts the service that sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist present, the index valid, the item not
        // a live stream, and for the ringtone type a phone present; each failure shows a toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's folder and the ringtone type go to SetRingtoneService, which
        // reports back through the broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Called when the user returns from the system screen for modifying system settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen with access granted resumes the stored request at the
        // storage-permission step; without access the request is dropped.
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pending ringtone types; a grant sets the sound for the stored
     * item, and the pending request is cleared afterwards whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        // For expandable playlists the manager's last status decides the reload: EXPANDED starts
        // loadDefaultPlaylist, SAVED loads the stored file with a 24-hour maximum age, and other
        // statuses load nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio204993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // load the playlist we just expanded
                loadDefaultPlaylist();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the instance is being kept through a configuration change; onPause clears the
        // flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the system is about to start resuming a previous activity,
     * but not killed by the system to reclaim resources.
     */
    @Override
    public void onPause() {
        // Saves the scroll and playback position every time the activity leaves the foreground.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * Called to save the state of the activity in case it gets killed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending item is saved only while a lookup runs, so its presence on restore means one
        // was in progress.
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the activity because it may get destroyed and re-created.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        // Put the current state of the UI in the bundle, to restore it after we're recreated,
        // or when we return from a configuration change
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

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

                if (ringtoneAllowed && isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position; -1 means the item did not come from this menu and
        // goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id chooses the action: 1 to 4 and 6 match onCreateContextMenu, while 11 to 19
        // cover playback and cache commands.
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Showing the loading dialog is what starts the lookup, because
                        // onPrepareDialog launches the task for trackInfoItem.
                        trackInfoItem = item;
                        showDialog(LOAD_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1: // ringtone
                // Ringtone, notification and alarm first need write-settings access; when it is
                // missing the settings screen is requested, and otherwise the storage-permission
                // step follows.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // share
                // Shares the track's "listening to" text as plain text, using the label of
                // themeColor if the text comes out empty.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningTo = getListeningToText(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download, then play
                // Only cacheable, non-live items are downloaded; the play intent carries the
                // track, player type, playlist id, the manager's action prefix and the title, plus
                // a pending intent that reloads the saved playlist.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from IdGenerator.next().
                        // With flags 0, a reused code and an equal intent would return an existing
                        // PendingIntent that keeps its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio204993_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.thuglife.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio204993_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 let the system return an existing PendingIntent for an equal
                        // intent and code; a null result means the download is not started and a
                        // toast explains it.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a DOWNLOAD intent with the uri, the autoplay flag and
                            // the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                // A plain download follows the same two paths without any autoplay intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                // Groups 14 and 15 both play the chosen row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // remove from cache
                // Removing the current track from cache resets playback first, then sets its cache
                // progress to 0; other tracks only have their progress reset, and a change redraws
                // the rows.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true even when a
            // guard skipped the work.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clears the loading state at once; the dialog swap is posted to uiHandler so it runs on
        // the UI thread.
        loadTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOAD_TRACK_INFO_DIALOG);
                    // A null or empty stream result shows only the item's title and no stream
                    // section; otherwise the stream title goes two line breaks below the item
                    // title, and status, listeners, peak, maximum and bitrate fill the stream
                    // section one per line.
                    if (streamInfo == null  ||  streamInfo == StreamInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (streamInfo.getTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + streamInfo.getTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + eol +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Live streams have no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri differs from the last stream that returned nothing; onPrepareDialog uses
     * it to skip querying a stream known to fail.
     */
    private boolean isNewBadHtml(String html) {
        return html != null  &&  !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's cached path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the shared checker accepts the "material"
        // theme.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void loadDefaultPlaylist() {
        // Starts an expansion: a template playlist with this activity's name, shuffle, repeat and
        // owner is handed to the manager through its static slot, the intent carries the four
        // resource array ids and the file name, and the result is saved after expanding and
        // reported as PLAYLIST_EXPANDED.
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.evronor.thuglife.Radio204993.PlaylistManager.action.EXPAND");
        downloadIntent.setClass(getApplicationContext(), Radio204993_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio204993/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio204993_PlaylistManager.setLoadedPlaylist(builder.build());

        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204993_track_files);
        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204993_track_titles);
        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204993_track_descriptions);
        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204993_track_types);

        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        downloadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(downloadIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the stored playlist no older than maxAge ms; it answers
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to loadDefaultPlaylist.
        Intent intent = new Intent("com.evronor.thuglife.Radio204993.PlaylistManager.action.LOAD");
        intent.setClass(this, Radio204993_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no background color; otherwise the controls container takes the swatch color,
        // and the text color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout back = (LinearLayout)findViewById(R.id.music_controls);
            if (back != null) {
                back.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    private void applyToolbarColor(int titleTextColor) {
        // -1 means "derive from the toolbar theme"; when that attribute does not resolve,
        // currentColor keeps its previous value.
        if (titleTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, resId));
                currentColor = titleTextColor;
            }
        } else {
            currentColor = titleTextColor;
        }

        // The secondary color starts equal to the primary and is replaced by the theme's secondary
        // color when the theme resolves.
        currentSecondaryColor = currentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            currentSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, resId), currentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time text colored
        // with the same value, each only if the view exists.
        View btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            ((ImageView)btn).setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            ((ImageView)btn).setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(currentColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(currentColor);
        }
        btn = (ImageView)findViewById(R.id.stop);
        if (btn != null) {
            ((ImageView)btn).setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is kept as a toolbar action or removed; the refresh item is kept only
        // when needRefreshAction is set, and a deferred spinner request starts here now that the
        // item exists.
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so they also reach the superclass; repeat entries
        // count as handled only with a playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // Refresh saves the list position first, then starts a new expansion.
                saveListState();
                loadDefaultPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                handled = true;
                // Share the current track
                String listeningTo = "";
                // Sharing prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's uri when shareable; without an
                // active service it uses the playlist's current item, and an empty result falls
                // back to the label of themeColor.
                if (audioService != null  &&  audioService.isActive()) {
                    String p = audioService.getNowPlayingText();
                    if (p != null  &&  p.length() > 0  &&  !p.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, p);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null  &&  nowPlaying.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += nowPlaying.uri;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ThemeColors.getLabel(this, themeColor));
                }
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("text/plain");
                mailIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(mailIntent);
                break;
            default:
                break;
        }
        return handled  ||  super.onOptionsItemSelected(item);
    }

    /**
     * Creates various types of dialogs.
     *
     * @param id the dialog identifier.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The loading dialog is an indeterminate spinner whose cancel stops the metadata task and
        // forgets the item; the info dialog keeps its inflated view in trackInfoView for
        // onPrepareDialog and for saving the scroll offset.
        Dialog dialog;

        switch (id) {
            case LOAD_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so the info dialog is refilled from the track
        // fields and showing the loading dialog starts a new lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section shows its heading, line and text only for a non-empty value and
                // hides all three otherwise; a missing title shows the track_has_no_title string.
                if (showingTrackInfo  &&  trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackTitle != null  &&  trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null  &&  trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null  &&  trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null  &&  trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null  &&  trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null  &&  trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the ScrollView has laid out its new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case LOAD_TRACK_INFO_DIALOG: {
                // The item is copied into a final local so the callbacks use it even after the
                // field is cleared.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // For a live stream a metadata task runs only if its uri is not the last one
                    // that failed; a null or empty result records the uri as failed before showing
                    // it.
                    if (infoItem.type.isLiveStream()) { // if a live stream
                        if (isNewBadHtml(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new MetadataLoader.Callback() {
                                @Override
                                public void onMetadataLoaded(StreamInfo streamInfo) {
                                    if (streamInfo == null  ||  streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = infoItem.uri;
                                    }
                                    showTrackInfo(infoItem, streamInfo);
                                }
                            });
                            loadTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    } else { // a file
                        // Files get tag metadata through the shared listener, which clears the
                        // loading state and posts the dialog swap to the UI thread.
                        trackInfoItem = infoItem;
                        MetadataLoader.Callback listener = new MetadataLoader.Callback() {
                            @Override
                            public void onMetadataLoaded(StreamInfo info) {
                                // A null result is treated as empty tags, so every field below is
                                // read from a non-null object.
                                final StreamInfo tags = info != null ? info : StreamInfo.empty(); final String title = tags.getTitle(), album = tags.album, artist = tags.artist, year = tags.year;
                                loadTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                                            // The tag title is used when present, otherwise the
                                            // playlist item's own title.
                                            trackTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets open relative to the playlist's folder when it is non-empty, so
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; otherwise the uri is
                        // used as the path.
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                String name = infoItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null  &&  !"".equals(path)) {
                                    path += "/" + name;
                                }
                                else {
                                    path = name;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(infoItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else { // a remote file
                            // Remote files are read over HTTP by a separate task.
                            HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                            loadTask = httpTask;
                            httpTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no item to load, the spinner is removed on the next UI loop pass
                    // instead of while it is being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(LOAD_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound  &&  !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.evronor.thuglife.audio.action.START", null, Radio204993.this, AudioService.class);
            startIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls now, since broadcasts sent while stopped were missed.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user,
     * because another activity has been resumed and is covering this one.
     *
     * This may happen because the current activity is being destroyed,
     * or because another one is being started and is in the foreground.
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds, and unregisters every receiver, matching what onStart set up.
        super.onStop();

        if (playlistExpandable  &&  !Radio204993_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops blinking and forces the time visible, since a blink tick could have left it
        // hidden.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next start looks them up again; the spinner is collapsed
        // and any deferred start cancelled.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * This is called just before the activity is destroyed or recreated.
     * Release all resources except the saved state.
     */
    @Override
    public void onDestroy() {
        // A metadata task still running is cancelled so it cannot post dialog work to a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;

        // The service reference is cleared before the superclass finishes destruction.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Receives state broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is on this playlist, then updates the
         * controls for state changes, position updates, now-playing text and errors.
         */
        @Override
        public void onReceive(final Context context, final Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                final String state = receivedIntent.getStringExtra("com.evronor.thuglife.extra.STATE");
                receivedIntent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing reloads the title, shows the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons, stops blinking, and blanks the title
                    // unless it is the no_track placeholder.
                    case Stopped:
                        setSeekZero();
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so each row's state indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when present and always update the time text.
                if (seekBar != null) {
                    int seekPosition = receivedIntent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = receivedIntent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the no_track placeholder; a non-empty one is
                // blanked while the service is stopped, unless the title already shows that
                // placeholder.
                String nowPlaying = receivedIntent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null  ||  nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String message = receivedIntent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Blinks the current time while a track is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Periodically update UI while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String timeText;
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        timeText = TimeFormat.format(currentPos);
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(timeText);
                    } else {
                        timeText = "0:00";
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
                else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static slot, then the SAVE action tells it
     * to write that object to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.thuglife.Radio204993.PlaylistManager.action.SAVE");
        intent.setClass(this, Radio204993_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio204993_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that the service is playing.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the now-playing item is searched by identity, then by uri.
                    // For example, with index 3 holding a different item and the now-playing item
                    // found at 5, the current index becomes 5.
                    int serviceTrack = servicePlaylist.getCurrentIndex();

                    // If the index in the list is not the same as the one in the service,
                    // look for the item that the service is playing
                    if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            serviceTrack = newPlaylist.indexOf(nowPlaying);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results: a loaded or expanded playlist replaces `playlist`, a
         * failed load falls back to expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, final Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if ("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or one matching
                // the outgoing playlist, so it should follow the replacement.
                boolean isCurrentPlaylistPlaying =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio204993_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist gets repeat off and the saved shuffle mode, goes to the
                    // service, is shown, and is saved back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        // Restarts blinking when the service is on this playlist and paused.
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadDefaultPlaylist();
            } else if ("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted in the same way, without saving here, since
                // expansion was requested with SAVE_AFTER_EXPANDING.
                boolean isCurrentPlaylistPlaying =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio204993_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evronor.thuglife.Radio204993.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything; valueOf throws for a name that
                // is not a PlaylistStatus constant.
                String statusName = receivedIntent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, and then consumes any pending auto-play under the same rules
     * as onServiceConnected, covering the case where the playlist arrives after the service.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio204993));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playerPlaylistIsPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist;
                // the request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaylistIsPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playerPlaylistIsPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaylistIsPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the two ringtone service actions registered in onStart; neither branch changes
         * any state.
         */
        @Override
        public void onReceive(Context context, final Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player off the main thread, then
     * redraws the list if anything changed; `activity` must be set before execute, since both
     * methods dereference it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio204993 activity;

        /**
         * Update the UI on the main thread after the background task has finished.
         */
        @Override
        protected void onPostExecute(Object cacheState) {
            // The background result is a Boolean change flag; a cancelled task leaves the list as
            // it is.
            Boolean changed = (Boolean) cacheState;
            if (!isCancelled()) {
                if (changed  &&  activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Synchronizes the cache states of the playlist items with the cache and the player.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            // Works only with both a playlist and a bound cache service; whether cached files
            // count and whether queued items download come from CachePolicy.
            boolean changes = false;
            if (activity.playlist != null  &&  activity.audioCacheService != null) {
                boolean useFile = CachePolicy.isCacheAllowed();
                boolean shouldPrequeueNext = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // now-playing track so no row matches it.
                    AudioItem nowPlaying = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();
                    // Each item is checked in turn, stopping early on cancel: a cached record with
                    // no file becomes uncached, a DOWNLOADED record becomes cached or drops to
                    // NONE depending on the file, and a queued item downloads when auto-download
                    // is on.
                    for (int i = 0; i < audioItemCount  &&  !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            boolean cacheItemExists = activity.audioCacheService.hasCache(uri);
                            if (cacheItemExists) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileAvailable = useFile && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        // deleted outside the cache service or streamed item cached by mistake
                                        activity.audioCacheService.setCached(uri, false);
                                        changes = true;
                                    }
                                } else {
                                    // if cache item is supposedly not streamed but downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = useFile && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (fileAvailable) {
                                            // downloaded
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            // deleted outside the cache service
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (shouldPrequeueNext && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!inPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The now-playing track is marked STREAMING or PLAYING while the
                            // service plays and PAUSED while paused.
                            if (inPlaylist  &&  isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setState(uri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    changes = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; `continue` skips records that
                    // need no change, so only real updates set the change flag.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount  &&  !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean cacheItemExists = activity.audioCacheService.hasCache(uri);
                            if (cacheItemExists) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileAvailable = useFile && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        // deleted outside the cache service or streamed item cached by mistake
                                        activity.audioCacheService.setCached(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // if cache item is supposedly not streamed but downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = useFile && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (fileAvailable) {
                                            // downloaded
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            // deleted outside the cache service
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            return changes;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Its onReceive has an empty body, so a delivered broadcast changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }
}
