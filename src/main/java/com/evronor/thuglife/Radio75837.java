/*
 * List activity for a single radio playlist: it obtains the playlist, shows it through
 * TrackListAdapter, and drives the bound AudioService with start intents for play, pause, stop,
 * previous and next. Three receivers feed results back. Expandable playlists come asynchronously
 * from the Radio75837_PlaylistManager service through the playlist manager receiver, while other
 * playlists are built directly from resource arrays in onCreate. onStart binds the service and
 * registers the receivers; onStop saves, unbinds, unregisters and drops cached views.
 * Package-visible fields such as playlist, audioService, seekBar, positionTimer and statusText are
 * shared with the receivers and helper callbacks, so their null checks matter across lifecycle
 * states.
 */
package com.evronor.thuglife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

@SuppressWarnings("deprecation")
public class Radio75837 extends SherlockListActivity implements View.OnClickListener{
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it every time it is shown.
     */
    private final static int DIALOG_INFO = 0;
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateContextMenu adds only the track info, ringtone,
     * notification, alarm and share groups, but onContextItemSelected also handles the cache,
     * play, pause, stop, reset and delete groups; the item id always carries the adapter position.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AGAIN = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean sFirstRun = true;

    /**
     * Static, so one styler serves every instance; onCreate takes the list background for the
     * action bar from it.
     */
    private static ActionBarStyler themeHelper = new ActionBarStyler();

    /**
     * Cancelled and cleared in onStop.
     */
    private android.os.AsyncTask loadTask;

    private View trackInfoView;
    /**
     * Metadata shown by the track info dialog. They are written to the saved state and read back
     * in onCreate, and onPrepareDialog hides each section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the context menu before DIALOG_GETTING_TRACK_INFO
     * is shown and saved as "GettingTrackInfo" so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; onDestroy cancels it so it does not outlive the activity.
     */
    MetadataLoader<?> trackInfoTask;
    /**
     * Whether the resource arrays describe a playlist that needs expanding; onRestart uses it to
     * reload and onStop to save through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh creation without saved state; restoreListView then starts track 0 once
     * and clears it.
     */
    boolean needsListRestore;
    /**
     * Set while the activity hands over its configuration and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state saved in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Refresh action item; null until the options menu exists or when the menu drops the refresh
     * item, which is why spinner requests may have to wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it. Survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * -1 means no style yet; onCreate replaces it with the theme accent color, which later calls
     * use for the action bar and share labels.
     */
    int actionBarStyle = -1;

    private TextView trackTitleView;
    private ImageView albumArtView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up lazily by id. onStop sets seekBar to null and trackTitleView to null, so both are
     * found again after a restart.
     */
    SeekBar seekBar;
    TextView timeCurrentView;

    // Playlist management.
    Playlist playlist;
    CacheSession pendingRequest;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Message for re-create.
    String statusText;

    // Service management.
    AudioService audioService;
    /**
     * onStart and playTrack set bindRequested when they call bindService; onStop unbinds when
     * either flag is set and clears both, so each bind is paired with one unbind.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    // Service broadcast receiver registration.
    private Radio75837$AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart only when null and are unregistered and
     * nulled in onStop, which keeps registration to one per start. The audio service receiver uses
     * LocalBroadcastManager; the other two use global registration.
     */
    private Radio75837$SetRingtoneReceiver setRingtoneReceiver;
    private Radio75837$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When null, the cache and delete menu actions fall back to starting AudioCacheService with
     * intents, and isCached reports false.
     */
    AudioCacheService audioCacheService;

    // Toasts.
    private Toast statusToast = null;

    // Ringtone support.
    private boolean ringtoneEnabled = false;
    /**
     * These flags start false; each gates both the context menu entry and the matching action in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // Sharing support.
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean showShareAction = false;

    boolean expandRequested = false;
    boolean playbackRequested;

    /**
     * Posts the track-info error and empty-item runnables so they run after onPrepareDialog has
     * returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Added to adapter positions to get playlist positions in clicks and context menus; it starts
     * at 0, so both positions coincide unless it changes.
     */
    private int listOffset;

    private int lastRotation = -1;

    /**
     * playerConnection is the connection used for binding and unbinding AudioService; bindService
     * and unbindService must receive the same object.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection audioConnection = new AudioCacheServiceConnection(this);

    /**
     * Blinks the time while paused. Every stop in this class and its receivers is paired with
     * making timeCurrentView visible, so the text does not stay in a hidden phase.
     */
    BlinkTimer positionTimer = new BlinkTimer(new TickCallback(this));
    /**
     * Posted on timeCurrentView with a 1000 ms delay by refreshPlaybackUi while the service is
     * playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Whether the track info dialog is up; saved and restored, and when set at creation it makes
     * loadPlaylist use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Constructs a 'now playing' track label from an AudioItem.
     * @param item song item to build the track label for.
     * @return The track label string.
     */
    private String buildTrackLabel(AudioItem item) {
        // A null item yields an empty label, which is still wrapped in the listening_to format at
        // the end.
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackLabel = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // If there are multiple fields to show, show them in a line, otherwise just append.
                if (hasAlbum || hasArtist || hasYear) {
                    // Fields are joined with ", " inside parentheses, in the order album, artist,
                    // year. Example: title "Song", album "A", no artist, year "1999" gives "Song
                    // (A, 1999)".
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }

            } else {
                // Without a title the label is just the URI, or stays empty when the URI is empty
                // too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        // The label, even an empty one, becomes the argument of the listening_to format string.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Set the specified item as a ringtone on the device.
     * @param itemPosition playlist position of the item to set.
     * @param ringtoneType RingtoneManager type of the sound to set.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, index valid, not a live
        // stream, and for the ringtone type a phone radio present. Each failure shows a long
        // toast; only when all pass is SetRingtoneService started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // getRingtoneTypeName throws for any type other than ringtone, notification or
                    // alarm, so an invalid type fails here or in the no-storage branch instead of
                    // showing a toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still allowed on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the ringtone type travel as
                        // extras to SetRingtoneService; SetRingtoneReceiver listens for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long expiryInterval) {
        // Asks the manager service to load the stored JSON playlist, passing the maximum accepted
        // age in milliseconds; the playlist manager receiver handles the LOADED and NOT_LOADED
        // broadcasts.
        Intent loadIntent = new Intent("com.evronor.thuglife.Radio75837.PlaylistManager.action.LOAD", null, this, Radio75837_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75837_playlist.json");
        loadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
        startService(loadIntent);
    }

    void restoreListView(final ListView lv) {
        if (lv != null) {
            // The first call creates the adapter; later calls keep the adapter and only point it
            // at the current playlist, so its rows match the new playlist.
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_radio75837));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Reapplies the first visible row and its pixel offset stored by savePosition;
                // both default to 0, the top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Only on a fresh creation: starts track 0 when the service is stopped or active on a
            // different playlist, then clears the flag so it happens once. The adapter set above
            // must already exist, because playTrack reads the item from it.
            if (needsListRestore && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isActive() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                needsListRestore = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's current track selected when it moves to the new playlist. If the
        // service's playlist does not match the new one, it returns without handing anything over.
        // If the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Compares with the playlist field; the playlist manager receiver assigns the new
                // playlist to that field before calling, so index transfer is skipped when the
                // service already holds an equal playlist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first by
                    // item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the playing item moved from index 3 to 5, so indexOf returns 5 and
                    // becomes the current index; -1, when nothing is found, leaves the index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so rows and
                // savePosition report it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    boolean isCached(String uri) {
        // True only with the cache service bound, a non-empty URI and an existing file at the path
        // the service maps it to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            // The mode is written to both the activity's playlist and the service's, which can be
            // different objects, so either one can later be used to play.
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                playerPlaylist.shuffleMode = mode;
            }
        }
        // Persisted with commit, a synchronous write. Toggles from onClick pass a message and show
        // a toast; the options menu passes null and stays silent.
        SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            // Goes through the service's setRepeatMode, then mirrors the mode into the activity's
            // playlist and preferences the same way setPlaylistMode does.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid toggles replace its text instead of queueing several
            // toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when playing and the playlist is current; every other case
        // shows play. Buttons are looked up again if a field is null.
        if (isPlaying && isCurrentPlaylist()) {
            // Switch button only if playlist is current.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index goes into the activity's playlist first, so the playlist handed to the
            // service already points at the chosen track.
            playlist.setCurrentIndex(index);
        }
        // Reads from the adapter, which restoreListView or onCreate must have set; a null item
        // skips the service call.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio75837.this, audioService.getClass());
                serviceIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing the cached view makes refreshPlaybackUi look it up again and set the
                // title from the service's now-playing text.
                trackTitleView = null;
                // The bind uses the same play intent; while unbound the UI refresh is skipped
                // because refreshPlaybackUi needs the service.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    void setTrackTitle(String songName) {
        // statusText is recorded even when the view is not found, so the saved state and the
        // receivers still see the latest title.
        statusText = songName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(songName);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Any type outside these three throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    final void expandPlaylist() {
        // Builds the playlist with the expander first (name, automatic source, current shuffle
        // mode, repeat off, owner class), then asks the manager service to expand it from the
        // resource arrays and save the result.
        Intent expandIntent = new Intent("com.evronor.thuglife.Radio75837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio75837/radio_playlist_402707_389039_75837";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built playlist is published through the manager's static setCurrentPlaylist before
        // the EXPAND intent is sent, and the refresh spinner starts.
        Playlist newPlaylist = expander.build();
        if (newPlaylist != null) {
            Radio75837_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75837_track_files);
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75837_track_titles);
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75837_track_descriptions);
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75837_track_types);
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75837_playlist.json");
            expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
            showProgressAction();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When building fails the user gets a toast and the list is rebound to the playlist
            // the activity already holds.
            restoreListView(getListView());
        }
    }

    final ShuffleMode getPlaybackMode() {
        ShuffleMode playbackMode = null;
        if (playbackMode == null) {
            // Precedence: the activity's playlist, then the bound service, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    private void savePosition() {
        // Stores the first visible row and its top offset; e.g. row 12 with top -30 is restored by
        // setSelectionFromTop(12, -30) so the same row sits 30 px above the edge. An empty list
        // stores offset 0.
        int listIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int listTop = topView == null ? 0 : topView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);

                // Also records the playback state name and current index, but only when a playlist
                // exists.
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    final boolean isCurrentPlaylist() {
        // True only when the service is bound and the activity's playlist matches the one the
        // service holds; most playback UI updates depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, so only a reported phone type of
        // NONE blocks setting a ringtone.
        boolean phoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            phoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneService;
    }

    private Intent buildShareIntent() {
        String shareString = "";
        // Precedence: the service's current track (its now-playing text unless it is the no_track
        // string, plus a shareable URI), then the activity playlist's current item through
        // buildTrackLabel.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String playerSubTitle = audioService.getNowPlayingText();
            if (playerSubTitle != null && playerSubTitle.length() > 0
                    && !playerSubTitle.equals(getString(R.string.no_track))) {
                shareString = getString(R.string.listening_to, playerSubTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (shareString.length() > 0) {
                    shareString += " ";
                }
                shareString += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareString = buildTrackLabel(item);
        }
        // With nothing to share, the text names the theme label instead, e.g. listening_to with
        // the label for actionBarStyle.
        if (shareString.length() == 0) {
            shareString = getString(R.string.listening_to,
                    ThemeColors.getLabel(Radio75837.this, actionBarStyle));
        }

        Intent shareIntent = new Intent(
                Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                shareString);
        return shareIntent;
    }

    private void showProgressAction() {
        // Without a menu item yet, the request is remembered in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clears the remembered request too, so a later menu creation does not bring the spinner
        // back.
        progressWhenReady = false;
    }

    final void refreshPlaybackUi() {
        // Does nothing unless the service is bound and playing this activity's playlist.
        if (audioService != null
                && isCurrentPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached view is null; playTrack and onStop null it
                // to force this update.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int timePosition = audioService.getPosition();
                // -1 means the service has no position, shown as "0:00"; otherwise
                // TimeFormat.format turns the value into the time text.
                if (timePosition != -1) {
                    String posDisplay = TimeFormat.format(timePosition);
                    setTimeText(posDisplay);
                } else {
                    setTimeText("0:00");
                }

                // Re-establish position timer.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // setTimeText has just looked up timeCurrentView, so the updater is posted on
                    // that view one second later.
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The button state follows the service's isPlaying, and updatePlayPauseButtons still
            // requires the playlist to be current.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        // Store playlist.
        Intent saveIntent = new Intent("com.evronor.thuglife.Radio75837.PlaylistManager.action.SAVE", null, this, Radio75837_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75837_playlist.json");
        // The playlist reaches the manager through the static setCurrentPlaylist, set before the
        // SAVE intent is sent.
        Radio75837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts the play action at the
            // playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start player on media stream.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio75837.this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio75837.this, audioService.getClass());
                    startService(serviceIntent);
                }
 
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio75837.this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves tracks itself; otherwise only the
                // activity's playlist index moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Radio75837.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter la = (BaseAdapter) getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio75837.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter la = (BaseAdapter) getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode = getPlaybackMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode; any mode other
                // than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                String message = null;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no repeat mode.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                        : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(mode, message);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        // Items without an id go straight to the superclass.
        if (itemId != -1) {
            // Here itemId is the adapterInfo.position that we set earlier when creating the
            // context menu; add the list offset to get the playlist position.
            itemId += listOffset;

            // Each handled group reports true; an unknown group returns the superclass result
            // directly.
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent actionIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareString = buildTrackLabel(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            ThemeColors.getLabel(this, actionBarStyle));
                                }
                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                        }
                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only cacheable items that are not live streams are downloaded.
                            // Without a bound cache service the request goes out as a DOWNLOAD
                            // intent; the AUTOPLAY extra is true here and false for the plain
                            // cache group.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, null);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false, null);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(itemId);
                    break;
                case MENU_GROUP_PLAY_AGAIN:
                    playTrack(itemId);
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this playlist; other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    Radio75837.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    Radio75837.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // The current track resets playback and its cached progress. Another row
                        // only has its progress set to 0, which needs the cache service; the list
                        // is redrawn whenever something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.evronor.thuglife.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evronor.thuglife.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controls layout is inflated into the stub with NO_ID so the stub's own id is not
        // copied onto the inflated view; if inflation yields nothing, the stub is hidden.
        setContentView(R.layout.audio_list);
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controlsInflatedView = controlsView.inflate();
            if (controlsInflatedView == null) {
                controlsView.setVisibility(View.GONE);
            } else {
                final TextView playerTitleView = (TextView) controlsInflatedView
                        .findViewById(R.id.track_title);
                if (playerTitleView != null) {
                    int textColor = 0;
                    try {
                        textColor = android.graphics.Color.parseColor("#bebebe");
                        playerTitleView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // Malformed color, ignore.
                    }
                }
            }
        }

        // Play, pause and stop are wired here; onClick dispatches on the view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The style is chosen once; it stays set while this instance lives.
        if (actionBarStyle == -1) {
            actionBarStyle = ThemeColors.getAccentColor(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeHelper.getBackground(this, "list"));
            ShareHelper.applyTheme(this, actionBar, actionBarStyle);
        }

        ListView lv = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(lv);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // Check if configuration change.
        boolean needsRestoration = false;
        // Restores the dialog and title state. A pending fetch or an open info dialog marks the
        // creation as a restoration, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                needsRestoration = true;
            }
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needsRestoration = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play in restoreListView is allowed only when there was no saved state.
        needsListRestore = savedInstanceState == null;

        // When the manager is idle, the playlist is either loaded (expandable) or built here;
        // while it is loading or expanding, the playlist manager receiver delivers the result.
        boolean playlistLoading = Radio75837_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75837_track_types,
                    R.array.Radio75837_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while restoring dialog state, otherwise 86400000 ms, i.e. 24 hours.
                loadPlaylist(showingTrackInfo || needsRestoration ? 0 : 86400000L);
            } else {
                // Create non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio75837/radio_playlist_402707_389039_75837";
                // Built synchronously from the four resource arrays, so the list can be bound at
                // once.
                expander.addTracks(this, R.array.Radio75837_track_files, R.array.Radio75837_track_titles,
                        R.array.Radio75837_track_descriptions, R.array.Radio75837_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode(); expander.repeatMode = RepeatMode.OFF; expander.ownerClassName = getClass().getName(); playlist = expander.build();
                
                restoreListView(lv);
            }
        } else {
            // Expandability is recomputed only on a fresh creation; recreations keep the saved
            // value. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio75837_track_types, R.array.Radio75837_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio75837_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this);

        ThemeHelper.apply(this);

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Adjust for the list offset.
        int position = adapterInfo.position + listOffset;
        // Only rows that map to a valid playlist index get a menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id stores the adapter position without the offset;
                // onContextItemSelected adds listOffset back.
                menu.add(MENU_GROUP_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, adapterInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, adapterInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, adapterInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, adapterInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_INFO:
                dlg = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // the dialog's fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling this dialog is handled by ProgressCancelListener; the fetch itself
                // starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                dlg = progressDialog;
                break;
            default: dlg = super.onCreateDialog(id); break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets its intent when the menu is created, so the text reflects the
        // playback state at that moment.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        AudioService myService = audioService;
        // Cancelled with interruption allowed; the task reference is dropped along with the
        // pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clears the service reference; onStop does not clear it.
        audioService = null;

        // Releases the album art drawables held by the view.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // Converts the adapter position to a playlist position; negative results are ignored.
        int playlistPosition = position + listOffset;
        if (playlistPosition >= 0) {
            playTrack(playlistPosition);
        }
        super.onListItemClick(lv, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Radio75837.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                result = true;

                // Expand playlist.
                savePosition();
                // Saves the scroll position first so the list can return to the same row when the
                // expanded playlist is rebound.
                expandPlaylist();
                break;
            case R.id.share:
                result = true;

                startActivity(buildShareIntent());
                break;
            // These items leave result false, so the item is also offered to
            // ShareHelper.handleOptionsItem and then the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Shows the no_current_track toast and reports the item handled.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
        }

        // Unhandled items go to ShareHelper first, then to the superclass.
        if (!result) {
            result = ShareHelper.handleOptionsItem(this, item);
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Persists the scroll row and playback state each time the activity leaves the foreground.
        savePosition();

        // Cleared here; set again only in onRetainNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_INFO:
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be showing and its view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the track_has_no_title text rather than hiding
                            // the section.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // Artist, album, year, shoutcast and description follow one pattern: a
                        // non-empty value shows heading, divider and text; an empty one hides all
                        // three.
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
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
                        TextView shoutcastText = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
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

                        View descriptionHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted to the scroll view's queue rather than
                                    // run inline.
                                    scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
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
                }
                break;
            // Starts an info task chosen by source: StreamInfoTask for live streams,
            // AssetInfoTask for bundled assets, HttpMetadataTask otherwise. The task is stored
            // so onDestroy can cancel it.
            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item nothing can be fetched, so PostNullRunnable is posted
                // instead.
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // Launch stream info task.
                        pendingTrackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(Radio75837.this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String urlString = item.uri;
                        streamInfoTask.execute(urlString);
                    } else {
                        pendingTrackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(Radio75837.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String audioUrl = item.uri;
                                String audioPath = playlist != null ? playlist.folder : null;
                                // Asset URIs are relative to the playlist folder, e.g. folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; an empty folder
                                // leaves the URI unchanged.
                                if (audioPath != null && !"".equals(audioPath)) {
                                    audioUrl = audioPath + "/" + audioUrl;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(audioUrl);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a failed open, the task and the pending item are cleared
                                // before the error runnable is posted, so a recreated activity
                                // does not retry.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoErrorRunnable(Radio75837.this, item));
                                }
                            }
                        } else {
                            HttpMetadataTask remoteInfoTask = new HttpMetadataTask(callback);
                            trackInfoTask = remoteInfoTask;
                            String urlString = item.uri;
                            remoteInfoTask.execute(urlString);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new PostNullRunnable(Radio75837.this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the expandable playlist according to its stored status.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            // EXPANDED re-expands and SAVED reloads with a 24-hour max age; any other status
            // leaves the playlist alone.
            PlaylistStatus status = Radio75837_PlaylistManager.readStatus(this);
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
        // Only stored here; onResume applies it once the list is ready.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so later resumes keep the user's scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flag that configuration is being retained.
        retainingConfig = true;
        // Marks the configuration handover; the superclass result is returned unchanged.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field too, so onResume can reapply it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save current dialog state.
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog scroll is captured only while the dialog is showing; otherwise no scroll
            // value is saved and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title is saved so onCreate can show it before the service reports.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), actionBarStyle);

        // Read the preferred playback source.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; both flags guard against a second bind before onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.evronor.thuglife.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evronor.thuglife.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio75837$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                // Audio service updates arrive through LocalBroadcastManager, so this receiver is
                // unregistered the same way.
                LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio75837$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                // Ringtone and playlist manager broadcasts use global registration and are
                // unregistered with unregisterReceiver.
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio75837$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // audioService survives onStop, so on a restart this refresh can use the old reference
        // before the new binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Radio75837_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds even when only a bind request was made, then clears both flags.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the blink and forces the time visible so a restart does not begin with hidden
        // text.
        if (positionTimer != null) {
            positionTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next lookups find them again after the activity
        // restarts.
        trackTitleView = null;
        seekBar = null;

        // Also clears any remembered spinner request.
        hideProgressAction();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
