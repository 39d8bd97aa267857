/*
 * Runs a radio-style player screen: a track list built from resource arrays, with play, pause,
 * stop, previous, next, shuffle and repeat controls. The playlist is either built directly or
 * loaded and expanded by a playlist manager service, whose broadcasts return through a receiver
 * that installs the result. Playback goes through a bound audio service that is driven with
 * start-service intents and reports back through local broadcasts. onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters, so service and receiver fields are only
 * meaningful between them.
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
 * Radio player activity that shows the track list with the playback controls
 * below it.
 */
public class Radio75836 extends SherlockListActivity
        implements
        View.OnClickListener {
    // Context menu group IDs
    private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
    /**
     * Shuffle and repeat choices live in shared preferences, while the list position lives in the
     * activity's own preferences.
     */
    private static final int NOTIFICATION_CONTEXT_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_GROUP_ID = 4;
    /**
     * onCreateContextMenu adds items under these groups with the row's list position as the item
     * ID, and onContextItemSelected switches on the group and reads the position back.
     */
    private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * When this dialog is prepared, onPrepareDialog starts the background fetch for
     * pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type passed to the audio service
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is sent to the manager as the
     * maximum age of a saved playlist.
     */
    private static final long DEFAULT_PLAYLIST_EXPIRY_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Name of the file the manager loads this screen's playlist from and saves it to. It is passed
     * on load, save and expand requests.
     */
    private static final String PLAYLIST_META_FILENAME = "Radio75836_playlist.json";

    private static boolean enabled = true;

    //+ State we need to save
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY; // Position of the scrollable info list
    //- State we need to save

    boolean showingTrackInfo;
    private boolean retainingConfig; // True if we're retaining config due to configuration change
    /**
     * Stays true until refreshList has both a playlist and a bound service to make the one-time
     * auto-play decision.
     */
    boolean initialLoad; // True if the activity was created without saved state

    // True if we need to create the refresh menu item when the options menu is created
    private boolean needRefreshAction;

    // True if we should start the progress indicator when the options menu is created
    private boolean startProgressWhenReady;

    // Display rotation at creation time
    private int rotation = -1;

    /**
     * Item whose info is being fetched. It is saved across recreation, so onCreate can tell that a
     * request was pending and force a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    private Parcelable listState; // This saves the list position if needed

    private static ActionBarStyler sThemeHelper = new ActionBarStyler();

    //+ Task members
    private android.os.AsyncTask fetchTask;
    android.os.AsyncTask playlistTask;
    MetadataLoader<?> trackInfoTask; // Loads track info in the background
    //- Task members

    //+ UI controls
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //- UI controls

    // Manages a playlist of tracks
    Playlist playlist;

    // Receives broadcasts from the playlist manager service
    private Radio75836$PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;

    //+ Cached values from the service
    String statusText;
    //- Cached values from the service

    //+ Services
    AudioService audioService;
    private Radio75836$AudioServiceReceiver audioServiceReceiver;
    AudioCacheService audioCacheService;
    private Radio75836$SetRingtoneReceiver setRingtoneReceiver;
    //- Services

    int themeId = -1;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    boolean autoPlay;
    /**
     * onStop unbinds when either serviceBound or bindRequested is set and then clears both.
     * bindRequested keeps a second bindService from being issued while one is outstanding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable; // If true the playlist is loaded and expanded by the playlist manager
    /**
     * Capability switches for the context menu. Only canShare starts true, so ringtone,
     * notification and alarm entries appear only once these flags are set.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = false;
    /**
     * Set by onCreateOptionsMenu only when a refresh action is needed. While it is null,
     * showRefreshProgress defers the spinner.
     */
    private MenuItem refreshMenuItem;

    boolean flagUnused = false;

    /**
     * Created on the activity's thread. It posts the track-info error and no-item runnables back
     * to that thread.
     */
    private final Handler mainHandler = new Handler();

    // Used to offset playlist positions in onListItemClick/onContextItemSelected
    private int itemRootIndex; // The starting index for calculating selected list item position

    /**
     * playerConnection is the connection that onStart and playTrack bind with and that onStop
     * unbinds.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection playlistConnection = new AudioCacheServiceConnection(this);

    /**
     * Blinks the time display while paused. The Paused broadcast starts it, and Playing,
     * Preparing, Stopped and onStop stop it.
     */
    BlinkTimer progressTimer = new BlinkTimer(new TickCallback(this));

    /**
     * updateNowPlaying posts this on the time view one second ahead while the service is playing.
     */
    Runnable progressRunnable = new PositionUpdater(this);

    /**
     * Builds share text for an item: the title, then the non-empty parts of album, artist and year
     * joined by commas in parentheses, then the URI when it is shareable. Example: title Song, no
     * album, artist X and year 1999 give Song (X, 1999). An item without a title uses its URI
     * alone. A null item, or one with neither a title nor a URI, formats an empty string into
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title gets no empty pair.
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
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // A shareable URI is appended after a space, only for items that have a title.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title, fall back to the item's URI
                String remoteUri = item.uri;
                if (remoteUri != null && remoteUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Tells the SetRingtoneService to set the AudioItem at itemIndex as the given
     * ringtone type (ringtone, notification sound, or alarm.)
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: external storage is mounted, a playlist exists, the index is valid,
        // and then the item type. Live streams are refused for every ringtone type, and a plain
        // ringtone is refused on devices without phone hardware.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist p = playlist;
            if (p != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (p.isValidIndex(itemIndex)) {
                    item = p.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", p.folder);

                        intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any value other than the three RingtoneManager types,
            // so only those may be passed here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with expirationAge as the maximum
     * age. The receiver handles the answer as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationAge) {
        Intent intent = new Intent("com.evronor.thuglife.Radio75836.PlaylistManager.action.LOAD", null, this, Radio75836_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_META_FILENAME);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);
        startService(intent);
    }

    /**
     * Called to connect the list to the list adapter
     */
    void refreshList(ListView lv) {
        // A null list view skips everything, including the auto-play decision, so initialLoad
        // stays set.
        if (lv != null) {
            // The adapter is created once, and later calls only hand it the current playlist.
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this,
                        playlist, R.layout.audio_list_row_radio75836));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row and pixel offset stored by saveListPosition; both default to 0, the
            // top of the list.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int listIndex = p.getInt("listIndex", 0);
                int listTop = p.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto-play happens only on the first load after a fresh start. It needs an idle
            // service, or a paused service holding a different playlist. initialLoad stays set
            // until both the playlist and the service exist, and is cleared even if nothing plays.
            if (initialLoad && playlist != null && audioService != null) {
                // Example: on the first load the service is paused on another playlist, so
                // isActive is false and track 0 starts. If it is paused on this same playlist,
                // nothing starts, and initialLoad is still cleared.
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service. When the service is playing
     * the same playlist, the service's current track is kept selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // A service list that matches neither the current nor the new playlist is left in
                // place, and the method returns before handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI, giving -1 when neither is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Player type 3 is the same value as RADIO_PLAYER_TYPE.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * @return True if the cache service has a local file for the given URI.
     */
    boolean isCachedLocally(String uri) {
        // Returns false without a bound cache service or with a null or empty URI, before the file
        // system is touched.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Changes the shuffle mode of the playlist, stores it in the shared preferences and
     * shows the confirmation message, if any, in a toast.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String confirmationMessage) {
        // Set the mode on both the displayed playlist and the service's playlist
        if (playlist != null) {
             playlist.shuffleMode = playlistMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
        }
        // The mode is stored by name under PLAYLIST_MODE in the AudioActivity preferences, the
        // same file that setRepeatMode writes REPEAT_MODE to. commit writes synchronously.
        SharedPreferences p2 = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
        if (p2 != null) {
            SharedPreferences.Editor e = p2.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playlistMode.name());
                e.commit();
            }
        }
        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Sets the repeat mode on the AudioService, the playlist and the shared preferences
     * and shows the confirmation message, if any, in a toast.
     */
    private void setRepeatMode(RepeatMode newMode, String confirmationMessage) {
        // Repeat goes through the service's setter, while shuffle is written onto the service's
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences p2 = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
        if (p2 != null) {
            SharedPreferences.Editor e = p2.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }
        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    private void showToast(String message) {
        // Only toast if we have a message
        if (message != null && message.length() > 0) {
            // A single Toast is created on first use and reused, so later messages replace its
            // text instead of creating new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // This is called from the activity and from the audio service receiver to make sure that
    // the UI is in the right state in various stages of the activity's life.
    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist; in every other case the play button shows. Null button fields are looked up
        // again first.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else  {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when a track needs to be started for the first time, or if a new track needs to be
     * started.
     *
     * @param index - The index of the track to play.
     */
    void playTrack(int index) {
        // The index is set on the playlist even when no service is bound, so the selection moves
        // regardless.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Requires the list adapter that refreshList sets. The item is fetched only to check that
        // the row exists.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playPodcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playPodcastIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
            startService(playPodcastIntent);
            // Clearing the cached title view makes the next updateNowPlaying set the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If not yet bound, the same play intent is used for binding; otherwise the controls
            // are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playPodcastIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    void setTimeText(String timeText) {
        // Looked up on first use and cached afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * @param ringtoneType One of the ringtone type values from RingtoneManager
     *
     * @return An appropriately-formatted, user-readable name for the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * This sets the track title, which is displayed in the controls toolbar (if it's visible.)
     *
     * @param titleText - The text to set in the track title heading.
     */
    void setTrackTitle(String titleText) {
        // statusText keeps the latest title. onSaveInstanceState saves it, and the receivers
        // compare it with the no-track text.
        statusText = titleText;
        // playTrack and onStop clear trackTitleView, so the next call looks the view up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds a new playlist and starts the playlist manager service to expand it from the
     * track resources.
     */
    final void expandPlaylist() {
        // Builds an empty playlist with the same name, source, shuffle mode and owner as
        // onCreate's direct build, but without tracks, and publishes it as the manager's current
        // playlist. The request carries the four track resource arrays, the playlist file name and
        // a flag to save after expanding.
        Intent intent = new Intent("com.evronor.thuglife.Radio75836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75836_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio75836/radio_playlist_402707_389039_75836";
        expander.source = PlaylistSource.AUTOMATIC; expander.shuffleMode = getPlaylistMode(); expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName(); Playlist newPlaylist = expander.build();
        if (newPlaylist != null) {
            // setCurrentPlaylist pairs with the getCurrentPlaylist call the receiver makes when
            // the expansion result arrives.
            Radio75836_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio75836_track_files);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio75836_track_titles);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio75836_track_descriptions);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75836_track_types);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_META_FILENAME);
            intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner started here is hidden by the receiver on PLAYLIST_EXPANDED or on an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            // When the expander builds nothing, a toast is shown and the list is refreshed with
            // the existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * @return the appropriate shuffle mode.
     */
    final ShuffleMode getPlaylistMode() {
        // Prefers the displayed playlist's mode, then the service's mode, and falls back to
        // SEQUENTIAL when neither exists.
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

    private void saveListPosition() {
        // Stores the first visible row and its top pixel offset, which refreshList passes back to
        // setSelectionFromTop.
        final int listIndex = getListView().getFirstVisiblePosition();
        final View view = getListView().getChildAt(0);
        final int listTop = view == null ? 0 : view.getTop(); // Just in case the list is blank
        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);
                e.putInt("listTop", listTop);
                if (playlist != null) {
                    // Also records the playlist's playback state name and current index under
                    // playerState and currentTrack; this needs a non-null playbackState.
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * Returns true if the player is bound to the AudioService and the AudioService is playing
     * audio that came from this player's playlist.
     *
     * @return True if this player's playlist is the one playing.
     */
    final boolean isPlaylistPlaying() {
        // True in any playback state, paused or stopped included, as long as the service holds a
        // playlist matching this one.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * @return True if the device this is running on supports making and receiving phone calls, False otherwise.
     */
    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as having phone hardware, so only a reported
        // PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Share text comes first from the service's current track: its now-playing text unless that is
     * the no-track string, plus a shareable URI. Failing that, it comes from the playlist's
     * current item, and finally from the theme label when nothing else produced text.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Swaps in the progress indicator (if the actionbar is visualized)
     */
    private void showRefreshProgress() {
        // Before the options menu exists there is no item to swap. startProgressWhenReady then
        // defers the spinner until onCreateOptionsMenu calls this method again.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Swaps back in the refresh action view.
     */
    final void hideRefreshProgress() {
        // Clearing startProgressWhenReady also cancels a spinner that was still waiting for the
        // menu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    final void updateNowPlaying() {
        // Only update the controls if the service is playing this activity's playlist
        if (audioService != null && isPlaylistPlaying()) {
            // Set the track title and track position controls (if necessary)
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view reference was cleared, as playTrack and
                // onStop do. Otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means none is known and is shown as 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Nothing is posted until the time view has been cached by setTimeText,
                        // which the calls above make sure of.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is published before the service starts.
        Intent intent = new Intent("com.evronor.thuglife.Radio75836.PlaylistManager.action.SAVE", null, this, Radio75836_PlaylistManager.class);
        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_META_FILENAME);
        Radio75836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

//+ Android UI framework event handlers and helpers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the superclass handler, which may finish the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist, tagged with the radio player type.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(intent);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    // Previous and next go to the service only when it holds this playlist.
                    // Otherwise just the displayed playlist moves its current index and the list
                    // redraws, without playing anything.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter a = (BaseAdapter) getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter a = (BaseAdapter) getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast confirming the new mode.
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode currentState = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch(currentState) {
                case OFF: {
                       setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                       setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The item ID is the row position set in onCreateContextMenu. Adding itemRootIndex, 0
        // unless set, gives the playlist index: row 2 maps to playlist item 2.
        final int selectedIndex = item.getItemId();
        // An item ID of -1 carries no row, so the selection goes to the superclass.
        if (selectedIndex != -1) {
            handled = true;
            final int positionInPlaylist = selectedIndex + itemRootIndex;
            switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_GROUP_ID: {
                if (canSetRingtone) {
                    setAsRingtone(positionInPlaylist, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_CONTEXT_GROUP_ID: {
                if (canSetNotification) {
                    setAsRingtone(positionInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_CONTEXT_GROUP_ID: {
                if (canSetAlarm) {
                    setAsRingtone(positionInPlaylist, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case SHARE_CONTEXT_GROUP_ID: {
                Intent shareIntent = null;
                // Share builds its text with buildNowPlayingText for the chosen row, not for the
                // playing track.
                if (canShare) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(positionInPlaylist);
                        if (ai != null) {
                            String shareText = buildNowPlayingText(ai);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            case TRACK_INFO_CONTEXT_GROUP_ID: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(positionInPlaylist);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrackInfoItem = ai;
                        // Showing this dialog leads to onPrepareDialog, which starts the fetch for
                        // pendingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(positionInPlaylist);
                    // Downloads apply only to cacheable items that are not live streams. A bound
                    // cache service is called directly; otherwise the same request goes out as a
                    // DOWNLOAD intent, with AUTOPLAY true for group 11 and false for group 12.
                    if (ai != null && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, null);
                            } else {
                                // Not connected to the cache service, so use an intent
                                Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(positionInPlaylist);
                    if (ai != null && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false, null);
                            } else {
                                // Not connected to the cache service, so use an intent
                                Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling works only through a bound cache service; when unbound, nothing happens.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem ai = playlist.getItem(positionInPlaylist);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the chosen track through playTrack.
            case 14: {
                playTrack(positionInPlaylist);
                break;
            }
            case 15: {
                playTrack(positionInPlaylist);
                break;
            }
            case 16: { // Pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(positionInPlaylist)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(positionInPlaylist)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of the active playlist, playback is reset and the cached
            // progress set to 0. For any other row, only the cached progress is set to 0, which
            // needs the cache service. The list redraws only if one of these happened.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(positionInPlaylist)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(positionInPlaylist), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(positionInPlaylist), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter a = (BaseAdapter) getListAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19: { // Delete the cached copy
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(positionInPlaylist);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(ai.uri);
                        } else {
                            // Without a bound cache service, the delete goes out as a DELETE
                            // intent.
                            Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // If there's space allocated for it, show the audio controls
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 leaves the inflated controls with their own layout ID.
            audioControlsStub.setInflatedId(-1);
            View view = audioControlsStub.inflate();
            if (view == null) {
                audioControlsStub.setVisibility(View.GONE);
            } else {
                TextView controlsTitle = (TextView) view.findViewById(R.id.track_title);
                if (controlsTitle != null) {
                    try {
                        controlsTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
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
        if (themeId == -1) {
            themeId = ThemeColors.getAccentColor(this);
        }
        // The action bar gets the list background and the accent color read just above.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ShareHelper.setupActionBar(ab, false, sThemeHelper.getBackground(this, "list"));
            ShareHelper.applyTheme(this, ab, themeId);
        }
        ListView lv = getListView();
        registerForContextMenu(lv);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        // Records whether a track info dialog was open or being fetched before recreation; in that
        // case the playlist load below ignores its age limit.
        boolean hadTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfo =  showingTrackInfo || pendingTrackInfoItem != null;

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
            // Restoring startProgressWhenReady lets a spinner that was pending before recreation
            // start once the new menu is created.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start allows the one-time auto-play in refreshList.
        initialLoad = savedInstanceState == null;
        // When the manager is idle, expandable resources are loaded through it and the refresh
        // action is enabled. Otherwise the playlist is built directly from the four resource
        // arrays and shown at once.
        if (!Radio75836_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75836_track_types, R.array.Radio75836_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expiration 0 is passed when track info was involved; a fresh start with no
                // dialog passes 86,400,000 ms.
                long expirationAge = showingTrackInfo || hadTrackInfo ? 0 : DEFAULT_PLAYLIST_EXPIRY_AGE;
                loadPlaylist(expirationAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); expander.name = "Radio75836/radio_playlist_402707_389039_75836";
                expander.addTracks(this, R.array.Radio75836_track_files,
                        R.array.Radio75836_track_titles, R.array.Radio75836_track_descriptions, R.array.Radio75836_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList(lv);
            }
        } else {
            // While the manager is busy, the restored state is kept and only a fresh start
            // re-derives expandability. The spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75836_track_types, R.array.Radio75836_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio75836_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        ThemeHelper.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Items are added only for a valid playlist index, each carrying the row position as its
        // ID so onContextItemSelected can map it back.
        final int positionInPlaylist = info.position + itemRootIndex;
        Playlist p = playlist;
        if (p != null && p.isValidIndex(positionInPlaylist)) {
            AudioItem item = p.getItem(positionInPlaylist);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the check setAsRingtone
            // makes.
            if (canSetRingtone && hasPhoneHardware()) {
                menu.add(RINGTONE_CONTEXT_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(NOTIFICATION_CONTEXT_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(ALARM_CONTEXT_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(SHARE_CONTEXT_GROUP_ID, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0: {
            dialog = DialogFactory.create(this);
            break;
        }
        case DIALOG_TRACK_INFO: {
            // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                    new TrackInfoOkListener(this)).setOnCancelListener(
                            new TrackInfoCancelListener(this))
            .create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog pd;
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new ProgressCancelListener(this));
            dialog = pd;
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
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays only when showShareAction is set. Its provider gets an intent built
        // when the menu is created.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem is kept only when a refresh action is needed, and a deferred spinner is
        // started now that the item exists.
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

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Cancels a track info fetch still running and drops the pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
        // The album art's drawables are released along with the view reference.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int positionInPlaylist = position + itemRootIndex; // itemRootIndex also affects the context menu
        // Positions below zero, possible only with a negative itemRootIndex, are ignored.
        if (positionInPlaylist >= 0) {
            playTrack(positionInPlaylist);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Holds the handlers for the options menu items defined in
     * radio_list_options_menu and default_options_menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;
        switch (item.getItemId()) {
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            selectionHandled = true;
            break;
        }
        // The list position is saved first, so refreshList can restore it once the rebuilt
        // playlist arrives.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            selectionHandled = true;
            break;
        }
        case R.id.share: {
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            selectionHandled = true;
            break;
        }
        // The shuffle items leave selectionHandled false, so they also pass through ShareHelper
        // and then the superclass.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                selectionHandled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                selectionHandled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                selectionHandled = true;
            }
            break;
        }
        case R.id.goto_current_track: {
            // Reports no current track whatever the service is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            selectionHandled = true;
            break;
        }
        }
        // Items not handled above go to ShareHelper first, then to the superclass.
        if (!selectionHandled) {
            if (ShareHelper.handleOptionsItem(this, item)) {
                selectionHandled = true;
            }
        }
            // The parent has to handle all the other ones
        if (!selectionHandled) {
            selectionHandled = super.onOptionsItemSelected(item);
        }

        return selectionHandled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saved on every pause, so refreshList and onCreate's reload can restore the scroll
        // position.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Each optional field (artist, album, year, shoutcast, description) shows its heading,
            // underline and text only when non-empty and is hidden otherwise. The title row always
            // shows.
            if (showingTrackInfo && trackInfoView != null) {
                // Show the title, or a placeholder if there is none
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel!= null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel!= null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show the description if there is one and scroll the info view
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView layout = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (layout != null) {
                            // Posted to the scroll view so the saved offset is applied later on
                            // its message queue.
                            layout.post(new TrackInfoScrollRunnable(this, layout));
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            // The fetch depends on the item: live streams and non-asset tracks are read from their
            // URI by separate tasks, and bundled assets from the asset file. Each task reports to
            // a StreamInfoCallback for the item.
            AudioItem fromItem = pendingTrackInfoItem;
            if (fromItem != null) {
                if (fromItem.type.isLiveStream()) {
                    pendingTrackInfoItem = fromItem;
                    StreamInfoCallback listener = new StreamInfoCallback(this, fromItem);
                    // Live streams are inspected by the stream info task
                    StreamInfoTask asyncTask = new StreamInfoTask(listener);
                    trackInfoTask = asyncTask;
                    asyncTask.execute(fromItem.uri);
                } else {
                    pendingTrackInfoItem = fromItem;
                    StreamInfoCallback listener = new StreamInfoCallback(this, fromItem);
                    if (fromItem.isAsset()) {
                        // Bundled tracks are read from the assets
                        AssetInfoTask asyncTask = new AssetInfoTask(listener);
                        trackInfoTask = asyncTask;

                        try {
                            final String fromUri = fromItem.uri;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder music and URI a.mp3 give music/a.mp3; a null or
                            // empty folder uses the URI alone.
                            String assetFilename = assetFolder == null || "".equals(assetFolder) ? fromUri : assetFolder + "/" + fromUri;
                            asyncTask.execute(getAssets().openFd(assetFilename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoErrorRunnable(this, fromItem));
                            }
                        }
                    } else {
                        // Other tracks are read from their URI
                        HttpMetadataTask asyncTask = new HttpMetadataTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(fromItem.uri);
                    }
                }
            } else {
                // With no pending item, PostNullRunnable is posted instead of starting a fetch.
                if (mainHandler != null) {
                    mainHandler.post(new PostNullRunnable(this));
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited: a last status of EXPANDED starts a new
        // expansion, SAVED reloads with the one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Radio75836_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_EXPIRY_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restored to the list view in onResume()
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null; // This won't be useful again
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saves the scroll position and selected item of the list view
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while track info is showing. Otherwise the key
        // is absent, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View layout = trackInfoView.findViewById(R.id.scrollview);
                if (layout != null) {
                    trackInfoScrollY = layout.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so the options menu is rebuilt the same way after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText lets onCreate put the title back through setTrackTitle.
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), themeId);

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and the radio player type creates the service if needed;
        // bindRequested stops a repeat bind while one is outstanding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts arrive through LocalBroadcastManager, while ringtone and
        // playlist manager results use system-wide registration. onStop must unregister each the
        // same way it was registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.thuglife.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio75836$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio75836$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio75836$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service; it has an effect only when the service is
        // already bound from an earlier start.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio75836_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        // Unbinding when only a bind was requested also releases a connection that has not
        // completed.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister to keep from leaking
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
        // The blink timer is stopped and the time view made visible, so the view is not left
        // hidden.
        if (progressTimer != null) {
            progressTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // These views are looked up again on demand, by setTrackTitle and by the Stopped
        // broadcast, on the next start.
        trackTitleView = null;
        seekBar = null;
        // Hiding the spinner also cancels any deferred start, so it does not return with the next
        // menu.
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves the activity
    }
//-
}
