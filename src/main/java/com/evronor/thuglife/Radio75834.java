/*
 * Shows a list of audio tracks built from resource arrays and drives playback through a bound
 * AudioService, keeping the controls, title and time display in step with the service's local
 * broadcasts. When the track list is expandable, the playlist is not built here: a request goes to
 * Radio75834_PlaylistManager to load a saved JSON playlist or to expand one, and
 * PlaylistManagerReceiver installs the result on the activity and hands it to the service. The
 * fields playlist, audioService and cacheService are shared by the menus, click handlers and
 * receivers, and every use checks them for null because binding and loading finish at
 * unpredictable times. onStart binds the service and registers the three receivers, and onStop
 * undoes all of it. Track details go through a fixed sequence: a context-menu choice stores the
 * track and shows a progress dialog, onPrepareDialog starts a loader for it, and the saved fields
 * are then shown in the track info dialog.
 */
package com.evronor.thuglife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import com.evronor.thuglife.Playlist.AdvanceMode;
import com.evronor.thuglife.Playlist.PlaylistSource;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

/**
 * The activity is its own click listener for the transport buttons and shuffle/repeat indicators,
 * so every control funnels into onClick and is told apart by view id.
 */
public class Radio75834 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Named preferences file that holds the shuffle and repeat modes; the list scroll keys and
     * player state below go to the activity's own getPreferences(0) store instead.
     */
    private static final String PREFS_NAME = "com.evronor.thuglife.AudioActivity";
    /**
     * Adapter position of the first visible row, written by savePlayerState and read back by
     * bindListAdapter.
     */
    private static final String PREFS_LIST = "listIndex";
    /**
     * Pixel offset of the first visible row's top edge, paired with PREFS_LIST so
     * setSelectionFromTop can restore the exact scroll.
     */
    private static final String PREFS_TOP = "listTop";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Stores ShuffleMode.name(), so renaming an enum constant would orphan previously saved
     * values.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it every time it is shown.
     */
    static final int DIALOG_ERROR = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu constants are used as menu group ids, while the item id carries the list row,
     * so onContextItemSelected switches on the group to pick the action.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE_ONLY = 12;
    private static final int MENU_UNCACHE = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR_TRACK = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Views cached on first lookup; onStop and playTrack reset some of them to null so the next
     * update looks them up again in the current layout.
     */
    private TextView trackTitleView = null;
    TextView timeView = null;
    SeekBar seekBar = null;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    String statusText = null;

    private ImageView artView;
    /**
     * Playlist shown in the list; it may be a different object from the one the service is
     * playing, which isPlayingPlaylist compares.
     */
    Playlist playlist = null;
    /**
     * Bound audio service, or null until the connection delivers it and again after onDestroy;
     * each caller checks for null before use.
     */
    AudioService audioService = null;
    AudioCacheService cacheService;
    /**
     * Broadcast receivers are created and registered in onStart only while these fields are null,
     * and onStop unregisters them and sets them back to null.
     */
    private Radio75834.AudioServiceReceiver audioReceiver;
    private Radio75834.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;
    /**
     * serviceBound and bindRequested together keep onStart and playTrack from calling bindService
     * twice; onStop calls unbindService when either is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private static boolean sAutoPlayEnabled = true;
    /**
     * Flags that decide which context-menu entries appear and which actions onContextItemSelected
     * carries out; with these starting values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share action provider stays in the options menu; when false the share
     * item is removed during menu creation.
     */
    private boolean shareVisible = false;
    /**
     * True only after a fresh create without saved state; bindListAdapter uses it once to start
     * track 0 if the service is idle or paused on another list, then clears it.
     */
    boolean needsInitialSync;
    boolean skipAutoStart = false;
    /**
     * Track whose details are being fetched; saved under "GettingTrackInfo" so a rotation during
     * the fetch restores it.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track details; onDestroy cancels it so a late result is not
     * delivered to a destroyed activity.
     */
    MetadataLoader<?> trackInfoLoader;
    private MetadataLoader<?> trackInfoTask;
    /**
     * The showingTrackInfo flag and the trackInfo strings are what the track info dialog displays;
     * onSaveInstanceState writes them and onCreate reads them back under matching keys.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    android.os.AsyncTask pendingTask;
    /**
     * Scroll position of the track info dialog's scroll view, saved while the dialog is showing
     * and reapplied after its text is laid out.
     */
    int trackInfoScrollY;
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * -1 means no theme color has been chosen yet; onCreate then takes it from
     * ThemeColors.getAccentColor.
     */
    int themeStyle = -1;
    /**
     * The refresh item exists only after onCreateOptionsMenu; progressPending records a spinner
     * request that arrived before then so the menu can show it when created.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Set when the resource track list can be expanded through the playlist manager; it decides
     * loading versus direct building in onCreate and whether onRestart and onStop talk to the
     * manager.
     */
    private boolean playlistExpandable;
    private final Handler uiHandler = new Handler();
    private static ActionBarStyler backgroundProvider = new ActionBarStyler();
    private int lastRotation = -1;
    /**
     * Added to list positions to get playlist indices; for example, with an offset of 0, row 3 is
     * playlist item 3.
     */
    private int listOffset;
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection secondaryConnection = new AudioCacheServiceConnection(this);
    private Parcelable listState;
    /**
     * Set when a configuration change retains the instance, and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Started when playback pauses on this list and stopped on the other states; the Paused and
     * playlist-loaded paths start it.
     */
    BlinkTimer progressTicker = new BlinkTimer(new TickCallback(this));
    /**
     * Posted on the time view one second ahead by updatePlaybackUi while the service is playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);
    boolean audioReady;

    /**
     * Validates each precondition in turn (external storage mounted, playlist present, index
     * valid, not a live stream, telephony for ringtones) and shows a toast for the first one that
     * fails; only when all pass is SetRingtoneService started, and it reports back through
     * SetRingtoneReceiver.
     */
    private void assignSound(int position, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices whose phone type is PHONE_TYPE_NONE cannot ring, so only the
                        // ringtone type is refused there; notification and alarm sounds still go
                        // ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist's folder and the
                            // RingtoneManager type, enough to find the file and pick which default
                            // sound to replace.
                            ringtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one track: the title, then any non-empty album, artist and year in
     * parentheses separated by commas, then the URI when it is shareable. For example, title
     * "Song", album "A", empty artist and year "1999" give "Song (A, 1999)". With no title the URI
     * alone is used, or empty text if that is missing too. The result is always passed through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String playing;
        boolean singer;
        boolean composer;
        boolean arranger;

        if (item != null) {
            playing = item.title;
            if (playing != null && playing.length() > 0) {
                String singerStr = item.album;
                String composerStr = item.artist;
                String arrangerStr = item.year;
                singer = singerStr != null && singerStr.length() > 0;
                composer = composerStr != null && composerStr.length() > 0;
                arranger = arrangerStr != null && arrangerStr.length() > 0;
                // The flags are tested in album, artist, year order so that commas only go between
                // parts that are present; a lone artist gives "(Artist)" with no leading comma.
                if (singer || composer || arranger) {
                    playing += " (";
                    if (singer) {
                        playing += singerStr;
                        if (composer) {
                            playing += ", " + composerStr;
                        }
                        if (arranger) {
                            playing += ", " + arrangerStr;
                        }
                    } else if (composer) {
                        playing += composerStr;
                        if (arranger) {
                            playing += ", " + arrangerStr;
                        }
                    } else if (arranger) {
                        playing += arrangerStr;
                    }
                    playing += ")";
                }
                // The URI is only added when the item says it can be shared, separated from the
                // title by one space.
                if (item.hasShareableUri()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += item.uri;
                }
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    playing = item.uri;
                } else {
                    playing = "";
                }
            }
        } else {
            playing = "";
        }
        playing = getString(R.string.listening_to, playing);

        return playing;
    }

    /**
     * Asks the playlist manager to load the saved playlist unless it is older than the given age.
     */
    private void loadPlaylist(long howOldMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver; the age limit travels with the request so the manager can judge
        // the saved file.
        Intent intent = new Intent("com.evronor.thuglife.Radio75834.PlaylistManager.action.LOAD", null, this,
                Radio75834_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75834_playlist.json");
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", howOldMilliseconds);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist on later calls, then restores the saved scroll. Called after the playlist is built
     * in onCreate and after each load or expansion broadcast.
     */
    void bindListAdapter(ListView lv) {
        if (lv == null) { return; }
        if (getListAdapter() == null) {
            // Set custom track list adapter
            setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_radio75834));
        } else {
            // The cast assumes the only adapter ever set is the TrackListAdapter created above.
            TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scrolling...
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt(PREFS_LIST, 0);
            int listTop = settings.getInt(PREFS_TOP, 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // On the first bind after a fresh create, playback starts at track 0 when the service is
        // stopped, or when it is paused on a different playlist; a service paused on this same
        // list is left alone so resuming keeps its position.
        if (needsInitialSync && playlist != null && audioService != null) {
            final boolean playerListSynced = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playerListSynced)) {
                playTrack(0);
            }
            needsInitialSync = false;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be separate objects, then persists the mode name and optionally shows a toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                playerList.shuffleMode = mode;
            }
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(PREFS_PLAYLIST_MODE, mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showStatusToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode instead of
     * by changing its playlist directly.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(PREFS_REPEAT_MODE, mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showStatusToast(toastText);
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid taps replace its text instead of queueing a
     * series of toasts.
     */
    private void showStatusToast(final String message) {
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
     * Pause is shown only when the caller says playback is active and the service is on this
     * activity's playlist; in every other case the play button is shown, so the pair never shows
     * both.
     */
    private void updatePlayPauseButtons(boolean showing) {
        boolean show = showing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether the cache holds a file for the given URI.
     */
    final boolean isCached(String uri) {
        // False when the cache service is unbound or the URI is empty; otherwise the service maps
        // the URI to a local path and the file's presence decides.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Moves the playlist cursor to the index, hands the playlist to the service and starts its
     * play action for that track. The adapter must already be set, because the item is read from
     * it. If the service is not yet bound, binding is requested with the same intent and the UI
     * refreshes once it connects; otherwise the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off before the explicit play request so the service plays only
            // the chosen track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next update
            trackTitleView = null;
            // bindRequested is set before binding so that onStart, which checks the same flags,
            // does not bind a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTimeText(String timeStr) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeStr);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type is rejected
     * with IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String soundTypeName(final int type) {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is updated before the view lookup so the text survives into saved state even when
     * the title view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the playlist shell (name, source, modes, owner class) and stores it as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save
     * the result. The filled list comes back through a PLAYLIST_EXPANDED broadcast, and the
     * refresh spinner shows until then.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.evronor.thuglife.Radio75834.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75834_PlaylistManager.class);
        Playlist.PlaylistExpander plb = new Playlist.PlaylistExpander(this);
        ShuffleMode sm = currentShuffleMode();
        plb.name = "Radio75834/radio_playlist_402707_389039_75834";
        plb.source = PlaylistSource.AUTOMATIC;
        plb.shuffleMode = sm;
        plb.repeatMode = RepeatMode.OFF;
        plb.ownerClassName = getClass().getName();
        Playlist newPlaylist = plb.build();
        // If the builder returns null, the user is told and the list is rebound to the existing
        // playlist so it still shows something.
        if (newPlaylist != null) {
            Radio75834_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75834_track_files);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75834_track_titles);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75834_track_descriptions);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75834_track_types);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75834_playlist.json");
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * The activity's playlist takes priority, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    final ShuffleMode currentShuffleMode() {
        ShuffleMode sm = null;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return sm;
    }

    /**
     * Saves the list position as the first visible row plus its top pixel offset; for example, row
     * 5 scrolled 20 pixels up stores 5 and -20, which setSelectionFromTop restores exactly. An
     * empty list stores offset 0. The playlist's playback state and current index are saved too
     * when a playlist exists.
     */
    private void savePlayerState() {
        int i = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putInt(PREFS_LIST, i);
                prefs.putInt(PREFS_TOP, top);
                if (playlist != null) {
                    prefs.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    prefs.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                prefs.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's, which gates UI
     * updates and decides whether prev/next go to the service.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Defaults to true when the telephony service is unavailable, so only a reported phone type of
     * PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }

        return telephony;
    }

    /**
     * Builds the text to share, in this order: the service's now-playing text and current
     * shareable URI while the service is active; else the playlist's current item through
     * describeItem; else a generic label for the theme. The now-playing text is skipped when it
     * equals the no_track string.
     */
    private Intent buildShareIntent() {
        Intent shareIntent;
        String playing = "";

        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                playing = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (playing.length() > 0) {
                    playing += " ";
                }
                playing += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            playing = describeItem(playlist.getCurrentItem());
        }

        if (playing.length() == 0) {
            playing = getString(R.string.listening_to, ThemeColors.getLabel(this, themeStyle));
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, playing);

        return shareIntent;
    }

    /**
     * If the refresh item does not exist yet, the request is only remembered; onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // not ready yet
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a spinner requested before the menu existed
     * will not appear later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes title, time and buttons only while the service plays this list. The title is
     * fetched only when the view cache is empty, which playTrack and onStop arrange. A position of
     * -1 shows "0:00". While playing, positionUpdater is posted for one second later.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormat.format(time));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent is sent, because
     * the request itself carries only the filename.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.evronor.thuglife.Radio75834.PlaylistManager.action.SAVE", null, this,
                Radio75834_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75834_playlist.json");
        Radio75834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes every control click by view id. Play starts the playlist's current index, or 0
     * without a playlist. Prev and next go to the service when it plays this list; otherwise they
     * move the local cursor and redraw rows. The shuffle box toggles between SEQUENTIAL and
     * SHUFFLE.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without service playback on this list, only the highlighted track moves; nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // counts as OFF, so the first tap asks for ONE_TRACK, which still reaches the
                // service.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * Menu items carry the list row as their item id and the action as their group id; listOffset
     * turns the row into a playlist index. An item id of -1, or an unknown group, goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean success = true;

        AudioItem track;

        final int groupId;
        final int plainItemId = item.getItemId();
        if (plainItemId != -1) {
            final int itemNum = plainItemId + listOffset;
            groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                case MENU_RINGTONE:
                    // Each sound action is also gated by its flag here, not only when the menu is
                    // built.
                    if (ringtoneAllowed) assignSound(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    if (notificationAllowed) assignSound(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    if (alarmAllowed) assignSound(itemNum, RingtoneManager.TYPE_ALARM);
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        track = playlist.getItem(itemNum);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The track is stored before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the loader.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_SHARE:
                    // Shares the chosen row's description rather than the track that is playing,
                    // and falls back to the generic label when the description is empty.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemNum);
                            if (selected != null) {
                                String playing = describeItem(selected);
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to, ThemeColors.getLabel(this, themeStyle));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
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
                case MENU_PLAY_NOW:
                    playTrack(itemNum);
                    break;
                case MENU_PLAY_NEXT:
                    playTrack(itemNum);
                    break;
                case MENU_PAUSE:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track, so they cannot interrupt a different list or
                    // track.
                    if (audioService != null && playlist != null) {
                        final boolean onServiceList = playlist.matches(audioService.getPlaylist());
                        if (onServiceList && playlist.isCurrentIndex(itemNum)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        final boolean onServiceList = playlist.matches(audioService.getPlaylist());
                        if (onServiceList && playlist.isCurrentIndex(itemNum)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Only cacheable, non-live tracks are downloaded. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent starts AudioCacheService. The third
                // download argument and the AUTOPLAY extra are true here, and false in the
                // cache-only case below.
                case MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        track = playlist.getItem(itemNum);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, null);
                            } else {
                                intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.thuglife.extra.FROM_URI", track.uri);
                                intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_ONLY:
                    if (playlist != null) {
                        track = playlist.getItem(itemNum);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false, null);
                            } else {
                                intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.thuglife.extra.FROM_URI", track.uri);
                                intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_UNCACHE:
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(itemNum);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case MENU_CLEAR_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Stop the track first if the service is playing it
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                // The stored progress for the track's URI is reset to 0 so the row
                                // no longer shows partial playback; rows are redrawn only when
                                // something changed.
                                cacheService.setProgress(playlist.getUri(itemNum), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemNum), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion works with or without a bound cache service, falling back to a DELETE
                // intent.
                case MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        track = playlist.getItem(itemNum);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.delete(track.uri);
                            } else {
                                intent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.thuglife.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, applies the theme and restores
     * track info and flags from saved state. It then gets the playlist one of three ways: a
     * manager load request when the list is expandable, a direct build from resource arrays, or
     * waiting for an already running manager job.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout
            // instead of taking the stub's id.
            stub.setInflatedId(-1);
            final View trackInfo = stub.inflate();
            if (trackInfo == null) {
                stub.setVisibility(View.GONE);
            } else {
                final TextView trackTitle = (TextView) trackInfo.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // An unparsable color string leaves the title with its default color instead
                    // of failing creation.
                    try {
                        int titleColor = android.graphics.Color.parseColor("#bebebe");
                        trackTitle.setTextColor(titleColor);
                    } catch (IllegalArgumentException e) {
                        // use default
                    }
                }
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

        if (themeStyle == -1) {
            themeStyle = ThemeColors.getAccentColor(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ShareHelper.setupActionBar(bar, false, backgroundProvider.getBackground(this, "list"));
            ShareHelper.applyTheme(this, bar, themeStyle);
        }

        final ListView lv = getListView();

        registerForContextMenu(lv);

        final View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7f333333);
        }

        // loadingInfo is true when a track info dialog was showing or a fetch was in progress at
        // save time; it shortens the accepted playlist age below.
        final boolean loadingInfo;
        if (savedInstanceState != null) {
            final boolean showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            final boolean gettingInfo = pendingTrackItem != null;
            loadingInfo = showInfo || gettingInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingInfo = false;
        }
        // Only a fresh create triggers the one-time playback sync in bindListAdapter; a recreated
        // activity leaves the service's playback alone.
        needsInitialSync = savedInstanceState == null;

        // When the manager is idle, an expandable list is loaded from the saved file and anything
        // else is built directly from the resource arrays and bound at once.
        if (!Radio75834_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75834_track_types, R.array.Radio75834_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;

                // Accept a saved playlist up to 1 day old unless track info is being restored
                long howOldMilliseconds = (!showingTrackInfo && !loadingInfo) ? 24L * 60 * 60 * 1000 : 0L;
                // A normal start accepts a saved playlist up to 24 × 60 × 60 × 1000 = 86,400,000
                // ms old; while track info is being restored the limit passed is 0.
                loadPlaylist(howOldMilliseconds);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio75834/radio_playlist_402707_389039_75834";
                builder.addTracks(this, R.array.Radio75834_track_files, R.array.Radio75834_track_titles, R.array.Radio75834_track_descriptions, R.array.Radio75834_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                bindListAdapter(lv);
            }
        } else {
            // While the manager is busy, the playlist will arrive by broadcast; a fresh activity
            // only recomputes whether the list is expandable, and the spinner shows if an
            // expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75834_track_types, R.array.Radio75834_track_files);
            }
            if (Radio75834_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);
        ThemeHelper.apply(this);

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row, adding entries only for a valid playlist index.
     * Every entry uses its action constant as group id and the adapter position as item id, which
     * onContextItemSelected decodes. The ringtone entry needs both its flag and telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = adapterInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each dialog once per id; content that changes between showings is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog alert = null;

        switch (id) {
            case DIALOG_ERROR:
                alert = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The OK and cancel listeners get the activity so they can act on its track info
                // state when the dialog closes.
                alert = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                alert = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog is handled by a listener that receives the
                // activity.
                pd.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                alert = super.onCreateDialog(id);
                break;
        }

        return alert;
    }

    /**
     * Adds the share provider only when shareVisible is set, seeding it with the current share
     * text. The refresh item is kept only when a refresh action is wanted, and a spinner requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track info loader and clears the pending item and service reference so
     * late callbacks find nothing to update; the album art view's drawables are dropped.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        this.audioService = null;
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Tapping a row plays it; a negative index after the offset is ignored.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        final int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(lv, v, position, id);
    }

    /**
     * itemOnly true means the item was fully handled here. False lets ShareHelper and then the
     * superclass see the item; the shuffle items set false even after changing the mode, and the
     * repeat items do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem mi) {
        boolean itemOnly = true;

        switch (mi.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that the rebind after
                // PLAYLIST_EXPANDED returns to the same place.
                savePlayerState();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                itemOnly = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                itemOnly = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    itemOnly = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    itemOnly = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    itemOnly = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                itemOnly = false;
                break;
        }

        return itemOnly || ShareHelper.handleOptionsItem(this, mi) || super.onOptionsItemSelected(mi);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();

        // State is saved on every pause so the scroll and current track survive the process being
        // killed while in the background.
        savePlayerState();

        configChanging = false;
    }

    /**
     * Fills the track info dialog from the saved fields each time it appears. Each optional field
     * shows its heading, divider and text only when non-empty, and hides all three otherwise. For
     * the progress dialog, it starts the loader that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the description text has
                        // been laid out and the scroll range is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) { scrollView.post(new TrackInfoScrollRunnable(this, scrollView)); }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    this.pendingTrackItem = track;
                    // Live streams are queried as a stream by StreamInfoTask; files use
                    // AssetInfoTask or HttpMetadataTask below, and all three report to the same
                    // kind of callback.
                    StreamInfoCallback streamCallback = new StreamInfoCallback(this, track);
                    final StreamInfoTask newTask2 = new StreamInfoTask(streamCallback);
                    trackInfoLoader = newTask2;
                    newTask2.execute(track.uri);
                } else {
                    this.pendingTrackItem = track;
                    StreamInfoCallback callback = new StreamInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;
                        try {
                            String filename = track.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3". An empty or null folder
                            // leaves the URI as is. Without a playlist the folder is null.
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing; the catch
                            // clears the loader and pending item and posts the error handling to
                            // the UI thread.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            loader.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, track));
                            }
                        }
                    } else {
                        HttpMetadataTask t = new HttpMetadataTask(callback);
                        trackInfoLoader = t;
                        t.execute(track.uri);
                    }
                }
            } else {
                // A progress dialog with no pending track, for example after state was lost, still
                // posts handling through PostNullRunnable.
                if (uiHandler != null) {
                    uiHandler.post(new PostNullRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to the activity re-syncs with the manager: a list whose status is EXPANDED is
     * expanded again, and a SAVED one is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus playlistStatus = Radio75834_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only stored here and applied in onResume, once the list has content to
        // scroll.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and then cleared, so later resumes keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending fetch, the dialog's fields and scroll, the spinner and
     * refresh flags and the status text, under the keys onCreate and onRestoreInstanceState read
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        listState = getListView().onSaveInstanceState();
        out.putParcelable("listState", listState);

        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
            out.putParcelable("GettingTrackInfo", trackItem);
        }

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sw = trackInfoView.findViewById(R.id.scrollview);
            if (sw != null) {
                // The scroll is read from the live view only while the dialog is showing;
                // otherwise the key is not written and onCreate falls back to 0.
                trackInfoScrollY = sw.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already in place or pending, registers each
     * receiver once, and refreshes the playback UI. The audio receiver goes through
     * LocalBroadcastManager while the ringtone and playlist receivers are registered globally, so
     * onStop must unregister each through the same route.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), themeStyle);

        // The player type preference is read on each start, so a change made elsewhere applies
        // when the activity returns.
        playerSource = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this activity passes in every play request.
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio75834.AudioServiceReceiver(this);
            if (audioReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio75834.SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio75834.PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called after binding is requested; if the service is not yet connected the call does
        // nothing and the connection path updates the UI later.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything onStart acquired: the service binding, the three receivers and the
     * ticker. View caches are cleared so the next start looks them up again, and the spinner is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio75834_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (progressTicker != null) {
            progressTicker.stop();
        }
        if (timeView != null) {
            // The time view is made visible again in case the ticker stopped while it was hidden.
            timeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio75834 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this activity's
     * playlist; broadcasts for any other list are ignored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Radio75834 activity;

        public AudioServiceReceiver(Radio75834 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionStr = intent.getAction();

            if (activity.isPlayingPlaylist()) {
                if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(actionStr)) {
                    final String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                    final int playerType = intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.PlaybackState constant. A missing extra makes
                    // valueOf throw NullPointerException, and unknown text makes it throw
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the seek bar and time to zero before playback begins.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTicker != null && activity.timeView != null) {
                                activity.progressTicker.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) { activity.seekBar.setProgress(0); }
                            activity.setTimeText("0:00");
                            break;
                        case Playing:
                            activity.updatePlaybackUi();
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTicker != null && activity.timeView != null) {
                                activity.progressTicker.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up here if not cached, so a stop always
                            // resets it when it exists.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) { activity.seekBar.setProgress(0); }
                            activity.setTimeText("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.progressTicker != null && activity.timeView != null) {
                                activity.progressTicker.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            // Paused starts the ticker; the other states stop it, so only a paused
                            // player has a running ticker.
                            if (activity.progressTicker != null) { activity.progressTicker.start(); }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the playing-track highlight matches
                    // the new state.
                    BaseAdapter adapt = (BaseAdapter) activity.getListAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(actionStr)) {
                    if (activity.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        final int seekPosition2 = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                        activity.setTimeText(TimeFormat.format(seekPosition2));
                    }
                } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionStr)) {
                    String title = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title shows something other than no_track, matching what the
                    // Stopped branch does.
                    if (title == null || title.length() == 0) {
                        title = activity.getString(R.string.no_track);
                    } else {
                        if (activity.audioService != null
                                && activity.audioService.getState() == AudioService.PlaybackState.Stopped
                                && activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    activity.setTrackTitle(title);
                } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(actionStr)) {
                } else if ("com.evronor.thuglife.broadcast.ERROR".equals(actionStr)) {
                    String message = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                    if (message != null) {
                        activity.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's list, keeps the current shuffle mode, resets repeat to OFF and is handed to the
     * service where that is compatible. NOT_LOADED falls back to expansion. An ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio75834 activity;

        public PlaylistManagerReceiver(Radio75834 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionStr = intent.getAction();
            if ("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionStr)) {
                // isListening is computed before activity.playlist is replaced, because it asks
                // whether the service was following the old list or had none.
                boolean isListening = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(activity.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = activity.currentShuffleMode();

                final Playlist newPlaylist = Radio75834_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service, keeping its current track where possible
                    if (activity.audioService != null && newPlaylist != null) {
                        boolean replacePlaylist = true;
                        // Reconciles with the service's list. If it has none, the new list is
                        // handed over as it is. If its list equals the new one, the new list takes
                        // over with the service's playback state. If its list matches but differs,
                        // the current track is carried across. If it does not match, the service
                        // keeps its own list.
                        final Playlist oldPlaylist = activity.audioService.getPlaylist();
                        if (oldPlaylist != null) {
                            Playlist.ensureLoaded();
                            if (!oldPlaylist.equals(activity.playlist)) {
                                if (oldPlaylist.matches(newPlaylist)) {
                                    int currentTrack = oldPlaylist.getCurrentIndex();
                                    // The old index is kept if it still points at the service's
                                    // current item; otherwise the item is looked up in the new
                                    // list, first as an item and then by URI. For example, old
                                    // index 2 with the service on item Y, found at 5 in the new
                                    // list, gives index 5.
                                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
                                        AudioItem currItem = activity.audioService.getCurrentItem();
                                        if (currItem != null) {
                                            currentTrack = newPlaylist.indexOf(currItem);
                                            if (currentTrack == -1) {
                                                currentTrack = newPlaylist.indexOfUri(currItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    // An index that is still -1 or out of range leaves the new
                                    // list's own cursor untouched.
                                    if (newPlaylist.isValidIndex(currentTrack)) {
                                        newPlaylist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    replacePlaylist = false;
                                }
                            }
                            if (replacePlaylist) { newPlaylist.playbackState = activity.audioService.getState(); }
                        }
                        if (replacePlaylist) {
                            activity.audioService.setPlaylist(newPlaylist);
                            activity.audioService.playerType = 3;
                        }
                    }

                    // The rebind also runs the one-time initial sync, and the fresh list is saved
                    // so the next start can load it.
                    activity.bindListAdapter(activity.getListView());

                    activity.savePlaylist();

                    // A service that was following the old list, or had none, is pointed at the
                    // activity's new list even if the reconciliation above chose to keep its list.
                    if (isListening) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                    activity.updatePlaybackUi();
                    // The time blinks when the service is paused on this list, as it does
                    // after a Paused broadcast.
                    if (activity.audioService != null) {
                        if (activity.isPlayingPlaylist()) {
                            if (activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (activity.progressTicker != null) {
                                    activity.progressTicker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionStr)) {
                // No usable saved playlist means expanding from the resource arrays, which ends in
                // a PLAYLIST_EXPANDED broadcast.
                activity.expandPlaylist();
            } else if ("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionStr)) {
                // Same reconciliation as for a loaded list, except that the result is not saved
                // here, since the expansion request already asked the manager to save.
                boolean isListening = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(activity.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = activity.currentShuffleMode();

                final Playlist newPlaylist = Radio75834_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service, keeping its current track where possible
                    if (activity.audioService != null && newPlaylist != null) {
                        boolean replacePlaylist = true;
                        final Playlist oldPlaylist = activity.audioService.getPlaylist();
                        if (oldPlaylist != null) {
                            Playlist.ensureLoaded();
                            if (!oldPlaylist.equals(activity.playlist)) {
                                if (oldPlaylist.matches(newPlaylist)) {
                                    int currentTrack = oldPlaylist.getCurrentIndex();
                                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
                                        AudioItem currItem = activity.audioService.getCurrentItem();
                                        if (currItem != null) {
                                            currentTrack = newPlaylist.indexOf(currItem);
                                            if (currentTrack == -1) {
                                                currentTrack = newPlaylist.indexOfUri(currItem.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentTrack)) {
                                        newPlaylist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    replacePlaylist = false;
                                }
                            }
                            if (replacePlaylist) { newPlaylist.playbackState = activity.audioService.getState(); }
                        }
                        if (replacePlaylist) {
                            activity.audioService.setPlaylist(newPlaylist);
                            activity.audioService.playerType = 3;
                        }
                    }

                    activity.bindListAdapter(activity.getListView());

                    if (isListening) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to deliver.
                activity.hideRefreshProgress();
            } else if ("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionStr)) {
            } else if ("com.evronor.thuglife.Radio75834.PlaylistManager.broadcast.ERROR".equals(actionStr)) {
                final String statusString = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on text that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to any action.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio75834 activity;

        public SetRingtoneReceiver(Radio75834 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionStr = intent.getAction();

            // No feedback is shown for either result
            if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(actionStr)) {
            } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(actionStr)) {
            }
        }
    }
}
