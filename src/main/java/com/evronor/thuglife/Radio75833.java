/*
 * Shows one radio playlist in a ListView and mirrors the bound AudioService in play/pause buttons,
 * title and time views. It sends play, pause, stop, ringtone, cache and share requests to services
 * as intents. Non-expandable playlists are built from resource arrays in onCreate, while
 * expandable ones are loaded or expanded by Radio75833_PlaylistManager, whose replies arrive
 * through Radio75833$PlaylistManagerReceiver. onStart requests the audio binding and registers
 * three receivers, and onStop saves, unbinds and unregisters. isPlayingThisPlaylist() decides
 * whether a control acts on the service or only on the local list.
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

public class Radio75833 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared across instances; supplies the action bar background in onCreate.
     */
    private static ActionBarStyler styler = new ActionBarStyler();
    private static boolean sharedPlaybackEnabled = true;
    
    private android.os.AsyncTask expandTask;
    /**
     * True when the track resources allow expansion. It decides whether onRestart refreshes and
     * onStop saves, and it survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    
    /**
     * True only after a fresh creation; bindListAdapter uses it to start track 0 once and then
     * clears it.
     */
    boolean initialLoad;

    private TextView trackTitleView;
    TextView timeCurrentView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * The audio receiver starts it while playback is paused and stops it in the other states;
     * onStop stops it too.
     */
    BlinkTimer ticker;
    /**
     * Posted one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable timeUpdater;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. The receivers
     * compare it with R.string.no_track, and onSaveInstanceState stores it as "StatusText".
     */
    String statusText;
    SeekBar seekBar;
    
    /**
     * Null until the audio connection provides it; onDestroy clears it again.
     */
    AudioService audioService;
    boolean serviceBound;
    
    AudioCacheService audioCacheService;

    /**
     * A single toast reused by showToast, so successive messages go through the same toast.
     */
    private Toast toast = null;

    /**
     * Set as soon as bindService is called, before any connection exists. onStart checks it
     * together with bound so that it does not bind twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean bindRequested;
    boolean bound = false;
    boolean pendingUpdate = false;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Radio75833$AudioServiceReceiver audioServiceReceiver;
    private Radio75833$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio75833$SetRingtoneReceiver setRingtoneReceiver;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    private boolean shareEnabled;
    private boolean shareProviderEnabled;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu's refresh item existed;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Saved and restored together with the trackInfo fields below, which onPrepareDialog shows in
     * dialog 2.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private boolean retainingConfig;

    // Offset added to list positions to get playlist indexes.
    private int listOffset;

    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    
    /**
     * The item whose details are being fetched. The track info menu action sets it, preparing
     * dialog 3 reads it, onSaveInstanceState stores it as "GettingTrackInfo", and onDestroy clears
     * it.
     */
    AudioItem pendingInfoItem;
    MetadataLoader<?> infoLoadTask;
    /**
     * Starts at -1, which onCreate replaces with ThemeColors.getAccentColor. The value goes to
     * ShareHelper theming and to ThemeColors.getLabel for the fallback share text.
     */
    int pendingPosition = -1;
    
    Playlist playlist;
    android.os.AsyncTask shuffleTask;
    
    private ImageView frostingView;
    
    /**
     * Carries the list's saved state from onRestoreInstanceState to onResume, which applies it
     * once and clears it.
     */
    private Parcelable savedListState;
    
    /**
     * Created in the constructor on the thread that builds the activity; used to post track info
     * results after onPrepareDialog returns.
     */
    private final Handler handler;
    
    /**
     * Sets the feature flags: ringtone, notification and alarm off, share on, share provider off.
     * These flags gate both the context menu entries and their handlers. The service connections,
     * the ticker and the position updater are created once here and reused across onStart/onStop
     * cycles.
     */
    public Radio75833() {
        bound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareProviderEnabled = false;
        audioConnection = new AudioServiceConnection(this);
        cacheConnection = new AudioCacheServiceConnection(this);
        ticker = new BlinkTimer(new TickCallback(this));
        timeUpdater = new PositionUpdater(this);
        pendingPosition = -1;
        handler = new Handler();
    }
    
    /**
     * Builds the share and "listening to" text for one item. Example: primary text "Song", album
     * "Live", no artist, year "1999" gives "Song (Live, 1999)". An empty primary text falls back
     * to item.uri, or to "" when that is empty too. A null item also gives "". The result always
     * passes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";        
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only when album, artist or year is non-empty.
                // Example: title "Song", artist "Band" and no album or year give "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                // When item.hasShareableUri() holds, item.uri is appended after a space.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the uri stands in, whether or not hasShareableUri() holds.
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks, in order, external storage, the playlist, the item at position, live streams and
     * telephony; any failure shows a long toast and returns before the service starts. type must
     * be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getRingtoneTypeName throws for
     * any other value on the storage and stream paths.
     */
    private void setAsRingtone(int position, int type) {
        // External storage is needed to set a ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // playlist.getItem(position) is called only when playlist.isValidIndex(position) holds. Otherwise the item
        // is treated as missing.
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // Streams are not suitable for use as an Android ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // hasTelephony() counts a missing TelephonyManager as telephony present, so the ringtone
        // is then allowed. Notification and alarm types skip this check.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Setting ringtone is not an option if there is no telephony radio.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Have the service set the ringtone.
        Intent svc = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item, the playlist folder and the type; its outcome
        // comes back as RINGTONE_SET or ERROR to Radio75833$SetRingtoneReceiver.
        svc.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", audioItem);
        svc.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svc);
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * Radio75833$PlaylistManagerReceiver handles. onCreate passes 86400000 ms (24 × 3,600,000) or
     * 0, and onRestart always passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager service to load the saved playlist.
        Intent svc = new Intent("com.evronor.thuglife.Radio75833.PlaylistManager.action.LOAD", null, this,
                Radio75833_PlaylistManager.class);
        // The same file name that savePlaylist and expandPlaylist send.
        svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75833_playlist.json");
        svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * A null ListView makes this a no-op. The first call creates the TrackListAdapter; later calls
     * only give the existing adapter the new playlist.
     */
    void bindListAdapter(ListView list) {
        if (list == null) {
            return;
        }
        TrackListAdapter adapter;
        if (getListAdapter() == null) {
            adapter = new TrackListAdapter(this, playlist, R.layout.audio_list_row_radio75833);
            setListAdapter(adapter);
        } else {
            adapter = (TrackListAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListPosition. With nothing saved, both values
        // default to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        // Start playing.
        if (initialLoad && playlist != null && audioService != null) {
            // Examples: with the service stopped, track 0 starts; paused on another playlist,
            // track 0 starts; paused on this playlist or playing, nothing changes.
            boolean isSharedPlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() && !isSharedPlaylist).
            if (audioService.isStopped() || audioService.isPaused() && !isSharedPlaylist) {
                playTrack(0);
            }
            // Cleared only when both the playlist and the service were available, so a call made
            // before the service connects can still auto-start on a later call.
            initialLoad = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * in it when both lists match.
     */
    void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureLoaded();
                // playlist is the field, which the playlist receiver sets to newList before
                // calling. Index syncing is therefore skipped when the service already holds an
                // equal list, and only the playback state is copied.
                if (!oldList.equals(playlist)) {
                    // When the service's list does not match the new one under matches(), the
                    // service keeps its old list and nothing is handed over.
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    // Example: if the old list's index 2 points at the service's current item, 2
                    // is kept. Otherwise the item is looked up in newList, and a -1 from both
                    // searches is never applied.
                    int index = oldList.getCurrentIndex();
                    // The old list's own index is kept only if it points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by currentItem.uri.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when newList.isValidIndex(index) accepts it.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's getState() value is copied into the new list before the handover.
                newList.playbackState = audioService.getState();
            }
            // When the service had no list, newList is handed over without copying an index or a
            // state.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * False while the cache service is unbound or the uri is null or empty. Otherwise true only
     * when the file named by audioCacheService.getCachedPath(uri) exists on disk.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Writes mode to the activity's playlist and to the service's list, which may be the same
     * object. It then persists the mode as "PLAYLIST_MODE" in the shared
     * "com.evronor.thuglife.AudioActivity" preferences, and commit() writes synchronously. A null
     * or empty message, as passed by the options menu, shows no toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        AudioService service = audioService;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist list = service != null ? service.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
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
     * Same shape as setPlaylistMode, but the service is set through setRepeatMode and the value is
     * stored as "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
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

    /**
     * Null or empty messages are ignored. The toast is created on first use with empty text and
     * reused for later messages.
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
     * playing is ANDed with isPlayingThisPlaylist(), so while the service plays another playlist
     * this screen shows the play button. When both views are found, exactly one of play and pause
     * is visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playlist's current index before handing the list to the service, and the play
     * intent also carries the index as TRACK_INDEX. The item is read through getListAdapter(), so
     * an adapter must already be set. Nothing is sent when that item is null or audioService is
     * null.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trk = (AudioItem) getListAdapter().getItem(position);
        if (trk != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
            startService(svc);
            // Make sure trackTitleView gets reloaded with the current view.
            trackTitleView = null;
            // Without an active binding, the play intent itself is used to bind and the views
            // update later; with a binding they update at once.
            if (!bound) {
                bindRequested = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else  {
                updateNowPlaying();
            }
        }
    }

    /**
     * Finds the time view on first use; a layout without R.id.time_current makes the call a no-op.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when no title view is found, so the receivers' no_track
     * comparisons and the saved state see the latest text. The view is looked up again after
     * playTrack or onStop clears trackTitleView.
     */
    void setTrackTitle(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist with the same name and settings as the resource-bound branch of onCreate,
     * but adds no tracks. It publishes that playlist through
     * Radio75833_PlaylistManager.setCurrentPlaylist and passes the four track resource arrays to
     * the manager's EXPAND action. SAVE_AFTER_EXPANDING asks for a save afterwards. The result
     * returns as PLAYLIST_EXPANDED, and the refresh progress stays on until the receiver hides it.
     */
    final void expandPlaylist() {
        // Get a playlist.
        Intent svc = new Intent("com.evronor.thuglife.Radio75833.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75833_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75833/radio_playlist_402707_389039_75833";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist data = expander.build();
        if (data != null) {
            // Tell the playlist manager service to expand the playlist.
            Radio75833_PlaylistManager.setCurrentPlaylist(data);
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio75833_track_files);
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio75833_track_titles);
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio75833_track_descriptions);
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio75833_track_types);
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75833_playlist.json");
            svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svc);
            
            showRefreshProgress();
        } else {
            // When build() returns null, the current playlist is rebound so that the list still
            // shows whatever is loaded.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Recover...
            bindListAdapter(getListView());
        }
    }
    
    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL. A playlist whose
     * shuffleMode is null yields null, which onClick treats as not SEQUENTIAL and therefore
     * switches to SEQUENTIAL.
     */
    final ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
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
     * Stores the first visible row and its top offset, which bindListAdapter restores with
     * setSelectionFromTop. Example: row 5 scrolled up by 12 px is saved as listIndex 5, listTop
     * -12. When a playlist exists, its playback state and current index are stored as well.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int top = firstView == null ? 0 : firstView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        } 
    }

    /**
     * True whenever the service holds a list matching this playlist, in any playback state, paused
     * and stopped included.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * While the service reports hasCurrentTrack(), the text comes from
     * service.getNowPlayingText(), unless that is empty or equals R.string.no_track. Otherwise it
     * comes from the playlist's selected item. As a last resort it uses ThemeColors.getLabel for
     * pendingPosition.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        
        boolean playing;
        if (audioService != null && audioService.hasCurrentTrack()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playing) {
            String trackTitle = audioService.getNowPlayingText();
            boolean haveTrackTitle = !(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)));
            if (haveTrackTitle) {
                nowPlaying = getString(R.string.listening_to, trackTitle);
            }
            AudioItem curItem = audioService.getCurrentItem();
            if (curItem != null && curItem.hasShareableUri() == true) {
                // Example: the title "Song" with a shareable uri gives the listening_to text for
                // "Song", a space and the uri. With no usable title, the text is the uri alone.
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += curItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ThemeColors.getLabel(this, pendingPosition));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        return share;
    }

    /**
     * While the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView((View) null);
        }
        // Also clears the pending request, so a later menu creation does not restart the progress.
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist.
     */
    final void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        // The title is set from the service only when trackTitleView is null, which playTrack and
        // onStop cause; otherwise the receivers' broadcasts set it.
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getPosition();
            // -1 from getPosition() is shown as "0:00".
            if (time != -1) {
                setTimeText(TimeFormat.format(time));
            } else {
                setTimeText("0:00");
            }
            // Schedules timeUpdater one second ahead only while isPlaying() holds and the time
            // view exists.
            if (audioService.isPlaying() == true && timeCurrentView != null) {
                timeCurrentView.postDelayed(timeUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        // The buttons follow isPlaying() in both branches.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the playlist through Radio75833_PlaylistManager.setCurrentPlaylist before starting
     * the SAVE action, whose intent carries only the file name. The PLAYLIST_SAVED reply is not
     * acted on by the receiver.
     */
    final void savePlaylist() {
        Intent svc = new Intent("com.evronor.thuglife.Radio75833.PlaylistManager.action.SAVE", null, this,
                Radio75833_PlaylistManager.class);
        svc.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75833_playlist.json");
        Radio75833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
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

    /**
     * Play hands this playlist to the service with the current index, or 0 when there is no
     * playlist. Pause and stop go to the service whichever list it plays. Previous and next use
     * the service only while it plays this playlist; otherwise they move the local cursor and
     * redraw the rows, or show error_no_playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                startService(svc);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            // Cycle the repeat state.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A null repeat mode or a
            // missing playlist counts as OFF.
            switch (repeatMode) {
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

    /**
     * The item id is the list position given by onCreateContextMenu, and listOffset turns it back
     * into a playlist index. The group id selects the action. Each recognised group returns
     * handled even when its feature flag is off, so those items never reach super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int index = itemId + listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
           case 3:
               if (alarmEnabled) {
                   setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               }
               handled = true;
               break;
           case 4:
               Intent svc = null;
               // Shares the long-pressed item's text, not the playing track's. A null playlist or
               // item shows a toast and starts nothing.
               if (shareEnabled) {
                   if (playlist != null) {
                       AudioItem audioItem = playlist.getItem(index);
                       if (audioItem != null) {
                           String nowPlaying = buildNowPlayingText(audioItem);
                           if (nowPlaying.length() == 0) {
                               nowPlaying = getString(R.string.listening_to,
                                       ThemeColors.getLabel(this, pendingPosition));
                           }
                           svc = new Intent(Intent.ACTION_SEND);
                           svc.setType("text/plain");
                           svc.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                       } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                       }
                   } else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
                   if (svc != null) {
                       startActivity(svc);
                   }
               }
               handled = true;
               break;
           case 11:
               if (playlist != null) {
                   AudioItem audioItem = playlist.getItem(index);
                   if (audioItem != null) {
                       // Downloads only items that pass isCacheable() and are not the
                       // type.isLiveStream() kind refused as ringtones. When the cache service is
                       // unbound, the same request goes out as an intent with AUTOPLAY true.
                       if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                           if (audioCacheService != null) {
                               audioCacheService.download(audioItem.uri, false, true, null);
                           } else {
                               svc = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(), AudioCacheService.class);
                               svc.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                               svc.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                               startService(svc);
                           }
                       }
                   }
               }
               handled = true;
               break;
           // Same as group 11, but the download is requested without autoplay.
           case 12:
               if (playlist != null) {
                   AudioItem audioItem = playlist.getItem(index);
                   if (audioItem != null) {
                       if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                           if (audioCacheService != null) {
                               audioCacheService.download(audioItem.uri, false, false, null);
                           } else {
                               svc = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(), AudioCacheService.class);
                               svc.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                               svc.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                               startService(svc);
                           }
                       }
                   }
               }
               handled = true;
               break;
           case 13:
               // Cancelling needs the bound cache service; this group has no intent fallback.
               if (playlist != null && audioCacheService != null) {
                   AudioItem audioItem = playlist.getItem(index);
                   if (audioItem != null) {
                       audioCacheService.cancelDownload(audioItem.uri);
                   }
               }
               handled = true;
               break;
           // Groups 14 and 15 both start playback at the index.
           case 14:
               playTrack(index);
               handled = true;
               break;
           case 15:
               playTrack(index);
               handled = true;
               break;
           case 16:
               // Acts only on the service's own playlist, and only when
               // playlist.isCurrentIndex(index) holds.
               if (audioService != null && playlist != null
                       && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
                   svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                   startService(svc);
               }
               handled = true;
               break;
           // Same conditions as group 16, but sends the stop action.
           case 17:
               if (audioService != null && playlist != null
                       && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
                   svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                   startService(svc);
               }
               handled = true;
               break;
           case 18:
               if (audioService != null && playlist != null) {
                   boolean updateUI;
                   // The service is touched only when it plays this playlist and
                   // playlist.isCurrentIndex(index) holds. The cache call happens in either
                   // branch when the cache service is bound.
                   if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                       audioService.playerType = 3;
                       audioService.setAutoPlay(false);
                       audioService.resetPlayback();
                       if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(index), 0);
                       }
                       updateUI = true;
                   } else {
                       if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(index), 0);
                           updateUI = true;
                       } else {
                           updateUI = false;
                       }
                   }
                   if (updateUI) {
                       BaseAdapter adapter = (BaseAdapter) getListAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
               }
               handled = true;
               break;
           // Deletes the cached copy through the bound service, or through a DELETE intent when
           // the service is unbound.
           case 19:
               if (playlist != null) {
                   AudioItem audioItem = playlist.getItem(index);
                   if (audioItem != null) {
                       if (audioCacheService != null) {
                           audioCacheService.delete(audioItem.uri);
                       } else {
                           svc = new Intent("com.evronor.thuglife.AudioCache.action.DELETE",
                                   null, getApplicationContext(), AudioCacheService.class);
                           svc.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                           startService(svc);
                       }
                   }
               }
               handled = true;
               break;
           // Shows the busy dialog 3; preparing that dialog starts the metadata task for
           // pendingInfoItem.
           case 6:
               if (playlist != null) {
                   AudioItem audioItem = playlist.getItem(index);
                   if (audioItem != null) {
                       audioItem.type.isLiveStream();
                       // The info loader task is set up in onPrepareDialog.
                       pendingInfoItem = audioItem;
                       // Show a busy dialog.
                       showDialog(3);
                   }
               }
               handled = true;
               break;
            }
        }
        // Unrecognised groups, and item id -1, go to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the view and controls, restores track info and status from saved state, then picks
     * how to get the playlist. A load or expansion that is already running is not restarted.
     * Otherwise an expandable playlist is loaded through the manager, and a fixed one is built
     * from resource arrays and bound at once with no broadcast round trip. The volume keys are set
     * to the music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) controlsView.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Eat it!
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

        // Only the initial -1 is replaced, so a value that is already set is kept.
        if (pendingPosition == -1) {
            pendingPosition = ThemeColors.getAccentColor(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, styler.getBackground(this, "list"));
            ShareHelper.applyTheme(this, actionBar, pendingPosition);
        }
        
        ListView list = getListView();
        // Registering the ListView makes long presses call onCreateContextMenu, which casts
        // menuInfo to AdapterContextMenuInfo.
        registerForContextMenu(list);
        
        // Set up the background frosting
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean loading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingInfoItem marks a fetch in progress and makes onCreate pass 0
            // instead of 86400000 to loadPlaylist.
            loading = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again at once, and setTrackTitle stores it back in
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get a playlist.
        initialLoad = savedInstanceState == null;

        // initialLoad above allows auto-play only on a fresh start. While the manager is already
        // loading or expanding, only a fresh start recomputes the expandable flags, and the
        // progress is shown again if the expansion is still running, since its broadcast will
        // deliver the playlist.
        if (Radio75833_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75833_track_types, R.array.Radio75833_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio75833_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75833_track_types, R.array.Radio75833_track_files);
            if (playlistExpandable) {
                // Will show the refresh action on the options menu.
                needRefreshAction = true;
                
                // Load the saved playlist, expiring it after 24 hours unless track info is being shown.
                boolean existingInfo = showingTrackInfo || loading;
                loadPlaylist(!existingInfo ? 86400000L : 0L);
            } else {
                // App-resource-bound playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75833/radio_playlist_402707_389039_75833";
                expander.addTracks(this, R.array.Radio75833_track_files, R.array.Radio75833_track_titles, R.array.Radio75833_track_descriptions, R.array.Radio75833_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Bound directly because this branch never waits for a manager broadcast.
                bindListAdapter(list);
            }
        }
        
        // Let the volume keys control the media stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this);
        ThemeHelper.apply(this);
        // Get the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The menu item id is info.position rather than the playlist index, so onContextItemSelected
     * adds listOffset again. Positions outside the playlist get no entries. Track info is offered
     * only for an existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 3 is the indeterminate busy dialog, dialog 2 the track info view, and dialog 0
        // comes from DialogFactory. Managed dialogs are created once per id and reused, and
        // onPrepareDialog fills them before each display.
        switch (id) {
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));
            dialog = progress;
            break;
        case 2:
            // The inflated view is kept in trackInfoView, where onPrepareDialog and
            // onSaveInstanceState read it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
            break;
        case 0:
            dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The constructor sets shareProviderEnabled to false, so by default this menu's share item
        // is removed.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem is remembered for showRefreshProgress, and a spinner requested earlier
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running metadata task with interruption and drops the references to
     * pendingInfoItem and the service.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService tempService = audioService;
        // Cancel any running track info task.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // Release the image drawables.
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int listIndex, long id) {
        int index = listIndex + listOffset;
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, listIndex, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A true inclShare marks the item as handled here. Every other item goes to
        // ShareHelper.handleOptionsItem and then to super. The shuffle cases change the mode and
        // still fall through.
        final AudioService service = audioService;
        boolean inclShare = false;
        boolean handled = false;
        switch (menuItem.getItemId()) {
        case R.id.stop:
            if (service != null) {
                Intent svc = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(svc);
            }
            inclShare = true;
            break;
        case R.id.refresh:
            // Saving the scroll position first lets bindListAdapter restore it when
            // PLAYLIST_EXPANDED rebinds the list.
            saveListPosition();
            expandPlaylist();
            inclShare = true;
            break;
        case R.id.share:
            Intent share = createShareIntent();
            startActivity(share);
            inclShare = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Without a playlist, the repeat items stay unhandled here and go on to ShareHelper
            // and super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                inclShare = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                inclShare = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                inclShare = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                @SuppressWarnings("unused")
                AudioService svc = audioService;
            }
            // Every path shows R.string.no_current_track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            inclShare = true;
            break;
        }

        handled = inclShare || ShareHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The list position is saved each time the activity leaves the foreground, for
        // bindListAdapter to restore.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five fields shows its heading, line and text when non-empty and hides all
        // three otherwise. A missing title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                TextView text;
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll runnable is posted, so it runs on the UI thread after
                            // this preparation has finished.
                            scroller.post(new TrackInfoScrollRunnable(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingInfoItem != null) {
                final AudioItem audioItem = pendingInfoItem;
                // Items of the type.isLiveStream() kind go to StreamInfoTask. Items where
                // isAsset() holds are read from assets. All others go to HttpMetadataTask.
                if (audioItem.type.isLiveStream()) {
                    pendingInfoItem = audioItem;
                    StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    infoLoadTask = task;
                    task.execute(new String[] { audioItem.uri });
                } else {
                    pendingInfoItem = audioItem;
                    StreamInfoCallback listener = new StreamInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String filename = audioItem.uri;
                            // The asset path is prefixed with the playlist folder when that folder
                            // is non-empty. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }  catch (IOException ex) {
                            ex.printStackTrace();
                            // When the open fails, the task and the pending item are dropped and
                            // the error runnable is posted, so it runs after onPrepareDialog
                            // returns.
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With no pending item, for example after recreation with no fetch in progress,
                // PostNullRunnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new PostNullRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, a SAVED status reloads with the 24-hour limit, and any other status leaves
        // the current playlist.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Radio75833_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied here rather than in onRestoreInstanceState and cleared afterwards, so it is used
        // once.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the list position.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        // Save the "getting info" state.
        if (pendingInfoItem != null) {
            // Stored only when a fetch is pending, so otherwise onCreate's loading flag is false.
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog's scroll offset is captured only while the dialog is showing; otherwise
            // no "TrackInfoScrollY" entry is written.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        
        ActionBar actionBar = getSupportActionBar();
        ShareHelper.updateActionBar(actionBar, pendingPosition);

        playbackSource = PodcastPreferences.getPlayerType(this);
        
        // The binding is requested once; onStop clears both flags, so the next onStart binds
        // again.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent svc = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Registered with LocalBroadcastManager, so this receiver gets only broadcasts sent
        // through that manager. The two receivers below use registerReceiver and get system-wide
        // broadcasts instead.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            
            filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Radio75833$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio75833$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            
            filter = new IntentFilter("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Radio75833$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Returns at once unless the service is already connected and plays this playlist.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before leaving, unless
        // Radio75833_PlaylistManager.isSavingOrExpanding(this) holds.
        if (playlistExpandable) {
            // Save the expandable playlist before leaving.
            if (!Radio75833_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never completed, and
        // clears both flags for the next onStart.
        if (bound || bindRequested) {
            unbindService(audioConnection);
            bound = false;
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
        if (ticker != null) {
            ticker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Both views are looked up again on next use, by setTrackTitle and by the audio receiver's
        // Stopped case.
        trackTitleView = null;
        seekBar = null;
        // Also clears a pending spinner request, so the next menu creation starts without
        // progress.
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        @SuppressWarnings("unused")
        AudioService service = audioService;
    }


}
