/*
 * Shows a radio playlist in a list, controls playback through a bound audio service and keeps the
 * screen in step with it. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand a JSON file; the result arrives as a local
 * broadcast in PlaylistManagerReceiver, which installs it and hands it to the audio service
 * through loadPlaylistInto. onStart binds the audio service and registers three receivers, and
 * onStop saves, unbinds and unregisters them again. Buttons, the options menu and row context
 * menus send action intents to the audio service. Ringtone requests pass through write-settings
 * and storage permission steps before reaching SetRingtoneService, and track info is fetched by a
 * metadata task while a progress dialog is shown.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the play, pause and stop buttons and, because refreshPlaylistView
 * passes this activity to the PlaylistAdapter constructor, also receives row taps and context menu
 * callbacks from the list.
 */
public class Radio204988 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity uses the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onCreate loads from the JSON file, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView runs with both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfigChange;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item at all; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCacheTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the context menu group (1, 2 or 3) of a ringtone request that is waiting for a
     * permission answer; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the pending ringtone request, not a type; -1 means nothing is
     * pending, and both fields are reset together.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * These flags gate the context menu entries; with the values set here only the track info and
     * share entries are added, and onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    public Radio204988() {
    }

    /**
     * Named preferences file used for the shuffle and repeat modes; it is separate from the
     * activity's own getPreferences file, which holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order of precedence: the saved preference, then the activity's
     * playlist, then the service's mode, then SEQUENTIAL. The saved value is written by
     * setPlaylistMode as mode.name(), so valueOf turns it back into the same constant; any other
     * stored string would make valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void restoreListPosition() {
        // Reads from the activity-private preferences that saveListPosition writes; with no saved
        // value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row so the list reopens at the same place, and also stores the
     * playlist's playback state and current index when a playlist exists. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible when the list is empty or a single row is taller than the
            // screen; position 0 is stored in that case.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * The service may hold another screen's playlist, so every playback UI update is gated on the
     * service's playlist matching this one; it returns false while the service is unbound.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system settings needs a grant made on a system screen; below that
     * the manifest permission is enough, so the check simply returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu is not built yet the request is only remembered in refreshSpinning, and
     * onCreateOptionsMenu calls back here once the item exists; expanding the item clears the flag
     * so it is not replayed again.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request even when no menu item exists, so a spinner that never
     * appeared is not started later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Copies the service's state into the controls, but only while the service is bound and plays
     * this playlist. The title is written only when the title view has not been looked up yet,
     * which playTrack and onStop force by clearing it. A position of -1 is shown as "0:00", and a
     * playing track schedules progressRunner to keep the time moving once a second.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeStr = currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00";
                setTimeText(timeStr);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunner, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the share and now-playing text from an item's tags. Only present parts go in the
     * brackets and commas appear only between them: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; with no artist, album "B" and year "2001" give "Song (B, 2001)". Cacheable
     * items get their uri appended after a space. Without a title the uri alone is used, and the
     * result is always passed through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String extra1 = audioItem.artist;
                String extra2 = audioItem.album;
                String extra3 = audioItem.year;
                boolean haveExtra1 = extra1 != null && extra1.length() > 0;
                boolean haveExtra2 = extra2 != null && extra2.length() > 0;
                boolean haveExtra3 = extra3 != null && extra3.length() > 0;
                if (haveExtra1 || haveExtra2 || haveExtra3) {
                    trackName += " (";
                    if (haveExtra1) {
                        trackName += extra1;
                        if (haveExtra2) {
                            trackName += (", " + extra2);
                        }
                        if (haveExtra3) {
                            trackName += (", " + extra3);
                        }
                    } else if (haveExtra2) {
                        trackName += extra2;
                        if (haveExtra3) {
                            trackName += (", " + extra3);
                        }
                    } else if (haveExtra3) {
                        trackName += extra3;
                    }
                    trackName += ")";
                }
                if (audioItem.isCacheable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
                trackText = trackName;
            } else {
                trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * The playlist object itself travels through the manager's static setter because the intent
     * only carries the file name; the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.evronor.thuglife.Radio204988.PlaylistManager.action.SAVE", null, this, Radio204988_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204988_playlist.json");
        Radio204988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Starts playback of one row. The track is fetched from the adapter, so nothing is sent unless
     * the adapter and the service both exist. The title view reference is dropped so the next
     * syncPlaybackState rewrites the title. If the service is not bound yet, the same intent is
     * used to bind, and onServiceConnected then syncs the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!playerBound) {
                playerStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than the given age;
     * onCreate passes 86,400,000 ms (one day) or 0 when a track info dialog was showing or being
     * fetched. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.evronor.thuglife.Radio204988.PlaylistManager.action.LOAD", null, this, Radio204988_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204988_playlist.json");
        loadIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Takes the ringtone type value (1, 2 or 4), not the menu group; callers convert group 3 to
     * type 4 before calling, and any other value throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Records the group and position so a later permission result can resume the request. With
     * storage permission already held, it runs setRingtoneFromTrack at once and clears the pending
     * values. Otherwise it shows a rationale dialog first when the platform asks for one, or
     * requests the permission directly; the group is used as request code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        int readPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than positive is treated like cancel and drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored group, which equals the type
                                // argument because it was just saved above.
                                ActivityCompat.requestPermissions(Radio204988.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Group 3 becomes ringtone type 4 here, matching the mapping in
            // onRequestPermissionsResult; pendingPermissionType is the stored position.
            switch (type) {
                default:
                    break;
                case 1:
                    setRingtoneFromTrack(pendingPermissionType, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingPermissionType, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingPermissionType, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stores the request, then explains why the system settings screen is needed. On OK it opens
     * the write-settings screen for this package with request code 50, and onActivityResult
     * resumes with requestRingtonePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evronor.thuglife"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener resultListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, resultListener)
                .setNegativeButton(android.R.string.cancel, resultListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Validates the request in a fixed order, and each failed check shows a toast and stops:
     * storage mounted, playlist present, valid position, not a live stream, and telephony
     * available when type 1 is asked for. Only then is the item, the playlist folder and the type
     * sent to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int type) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns false only when the telephony manager reports phone type 0, which TelephonyManager
     * defines as PHONE_TYPE_NONE; a missing manager counts as supported.
     */
    private boolean hasTelephony() {
        boolean supported;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        supported = tm == null || tm.getPhoneType() != 0;
        return supported;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and after onStop; nothing happens if the layout has no time
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so it survives even when the view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set from the binder on connect and nulled only in onDestroy; onServiceDisconnected and
     * onStop leave it set.
     */
    private AudioService audioService;
    /**
     * True once the connection callback has run.
     */
    private boolean playerBound = false;
    /**
     * True from bindService until the connection is made, so onStart does not bind twice and
     * onStop still unbinds a bind that has not connected yet.
     */
    private boolean playerStarting = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            syncPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's object so both share one current index and playback state, and the
                    // adapter is rebound to it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // when it is paused on another playlist; a pause on this same playlist is left
                // alone.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // A track index passed in the launch intent wins over the plain start-up
                // auto-play; both are cleared after one attempt, whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect it points the cache service at the shared cache file and asks it to merge
            // in this activity's own cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestMerge("Radio204988_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also drops the pending cache task.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible while playback is paused;
     * stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Polls the service position, updates the seek bar when present and the time text, and reposts
     * itself a second later while the service is still playing, so the loop ends on its own when
     * playback stops.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so "0:00" is shown.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeStr = TimeFormat.format(currentPosition);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String timeStr = TimeFormat.format(currentPosition);
                        setTimeText(timeStr);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The track info fields hold the dialog's content so it can be rebuilt after recreation; they
     * are saved in onSaveInstanceState and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; both its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Kept from onCreateDialog so onPrepareDialog and onSaveInstanceState can reach the dialog's
     * views.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch; cancelled by onDestroy and by cancelling the progress dialog.
     */
    MetadataLoader metadataTask;
    /**
     * The item whose info is being fetched; it is parcelled in onSaveInstanceState so a recreated
     * activity can continue.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose stream info lookup returned null, so later requests for it
     * skip the network fetch and show empty info.
     */
    volatile String lastBadHtml;

    /**
     * Fills the track info fields from the item and optional stream info, then swaps the progress
     * dialog for the info dialog. The work is posted to uiHandler, so it runs on the main thread
     * whichever thread calls it. Artist, album and year are always empty here, so those sections
     * stay hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String artistText = "";
                    String albumText = "";
                    String yearText = "";
                    String shoutcastText = "";
                    String descriptionText = audioItem.description;
                    // StreamInfo.empty() is compared by identity; it is what onPrepareDialog
                    // passes when a stream lookup is skipped.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (streamInfo.getTitle().length() > 0) {
                            // The stream title goes under the item title after a blank line, for
                            // example "Station", empty line, "Current song".
                            trackInfoTitle = audioItem.title + endl + endl + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the other four lines list current and
                        // unique listeners, peak, maximum and bitrate.
                        String onlineText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = onlineText + endl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + endl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + endl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + endl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = artistText;
                    trackInfoAlbum = albumText;
                    trackInfoYear = yearText;
                    trackInfoDescription = descriptionText;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: after a failed lookup for uri "x", isNewHtml("x") returns false and the info dialog
     * opens with empty stream info instead of fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Checks that the cached file of a track still exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Does nothing before the time view has been looked up, since the view is needed to restore
     * visibility.
     */
    private void stopBlinking() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A color of -1 means none was supplied, so the primary color of the toolbar theme is used; if
     * that theme attribute is missing, themeColor keeps its previous value. tintColor comes from
     * the theme's secondary color with themeColor as fallback. The play, pause and stop icons and
     * the title and time text are then drawn in themeColor.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarTheme = ThemeUtils.resolveStyle(this, themeResId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }
        tintColor = themeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarTheme = ThemeUtils.resolveStyle(this, themeResId);
            tintColor = ThemeUtils.getSecondaryColor(toolbarTheme, themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String analyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio204988_activity_title));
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
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the theme check for "material" passes.
        return themeChecker.check(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the controls background unchanged; the title color is still passed
        // on, where -1 triggers the theme lookup.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play and pause are shown as alternatives. The flag is combined with isPlayingThisPlaylist,
     * so while another playlist is playing the play button stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * Created during construction on the main thread, so posted runnables run on that thread's
     * looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent to play once the playlist and service are both ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int swatchColor;

    /**
     * -1 until onCreate resolves the theme accent color; the share fallback uses it for the label.
     */
    int accentColor = -1;

    private int themeColor = -536870913;
    private int tintColor = -536870913;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state, then gets the playlist ready:
        // directly from resource arrays, through the manager's JSON file, or by waiting for a
        // manager run already in progress.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio204988_activity_title);
        // The controls stub is filled with the radio controls layout; an inflated id of -1 lets
        // the inflated root keep its own id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The list view is required; the later calls have no null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        // A pending track info item marks the fetch as still in progress, which also makes the
        // playlist load below ignore the cached file's age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch intent may name a track to auto-play and say it came from the
            // notification, which suppresses start-up auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and
        // otherwise the playlist is built in place from the four resource arrays and shown at
        // once.
        if (!Radio204988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio204988_track_types, R.array.Radio204988_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio204988/radio_playlist_2";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio204988_track_files,
                        R.array.Radio204988_track_titles, R.array.Radio204988_track_descriptions,
                        R.array.Radio204988_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since
            // recreation restored them; the result arrives by broadcast after onStart registers
            // the receiver.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio204988_track_types, R.array.Radio204988_track_files);
            }
            if (Radio204988_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is stored so later code can compare against it.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the toolbar colors come from the theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        // Binds the audio service unless a bind is already made or under way, registers the three
        // local receivers only when not registered yet, and syncs the controls.
        super.onStart();
        playerSource = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerStarting) {
            playerStarting = true;
            // The START action and player type extra travel with the bind intent.
            Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackState();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react: a finished expansion status triggers a fresh expansion,
        // a saved status reloads the file if it is at most a day old, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio204988_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause so it is there even if the process dies
        // afterwards.
        super.onPause();
        saveListPosition();
        retainingConfigChange = false;
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds the service, unregisters the receivers, and drops cached view
        // references so the next start looks them up again.
        super.onStop();
        if (playlistExpandable && !Radio204988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound || playerStarting) {
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink is stopped while the time view reference is still held, because stopBlinking
        // needs it.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        // refreshSpinning is cleared too, so a spinner is not replayed after restart; onCreate
        // restarts it when the manager is still expanding.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops pending state before the activity is torn
        // down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view and saved only while the info dialog
     * shows; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If the grant was given and a request is stored, it
            // continues with the storage permission step; otherwise the stored request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups used in requestRingtonePermission;
        // group 3 maps to ringtone type 4. An empty result array, as when the request is
        // interrupted, does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; play, pause and stop need a service, while prev and next also
        // work on the local list when the service is not playing this playlist.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback resumes at the playlist's current index, or at track 0 when there is no
                // playlist.
                playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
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
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode with the
            // same precedence as getPlaylistMode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, while onPrepareDialog refreshes them
        // each time they are shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can find its children.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section's heading, divider and text are shown only when its
        // text is non-empty and hidden otherwise, and a missing title falls back to the no-title
        // string.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                // The saved scroll offset is applied only when a description is
                                // shown, and it is posted so it runs after the dialog has laid
                                // out.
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
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the fetch, so every showDialog call
                // starts a new one. Without a pending item an error runnable is posted instead.
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                    }
                    return;
                }
                // A live stream gets a stream info lookup unless its uri failed before; a null
                // result records the uri in lastBadHtml before the info dialog is shown.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(info -> { if (info == null) lastBadHtml = audioItem.uri; showTrackInfo(audioItem, info); });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    MetadataLoader.Callback streamInfoListener = info -> showTrackInfo(audioItem, info);
                    // Bundled assets are read through a file descriptor under the playlist folder:
                    // folder "radio" and uri "a.mp3" open "radio/a.mp3", and a null or empty
                    // folder opens "a.mp3". If opening fails, the pending state is cleared and an
                    // error runnable is posted.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(streamInfoListener);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String treePart = playlistFolder != null && !"".equals(playlistFolder) ? (playlistFolder + "/") : "";
                            final String assetPath = treePart + fileName;
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any other track gets its metadata fetched from its uri.
                        HttpMetadataTask httpTask = new HttpMetadataTask(streamInfoListener);
                        metadataTask = httpTask;
                        httpTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar or removed, depending on shareActionVisible. The
        // refresh item is kept only when refreshAvailable, and a spinner requested earlier starts
        // now; otherwise refreshMenuItem is null and the spinner methods only update the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked unhandled fall through to the superclass when the method returns.
        boolean handled = true;
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                // The share text comes from the service's current track when it has one, using the
                // now-playing text unless it equals the no_track string and appending the uri for
                // cacheable items. Otherwise the playlist's current item is described, and an
                // empty result falls back to a label built from the accent color.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = describeNowPlaying(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the playlist.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode without a toast but are still reported
                // unhandled, so the superclass also sees them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the activity's and the service's playlists, which may be one object after
     * onServiceConnected, then saves the mode name for getPlaylistMode to read back. Menu callers
     * pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Goes through the service setter when bound and also updates the local playlist; the mode is
     * stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id and the row position in the item id, and
        // onContextItemSelected decodes both. The track info entry is added only when the row has
        // an item.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set a ringtone, notification or alarm sound, going through the
        // write-settings grant first when needed and then the storage permission; group 4 shares
        // the row's text.
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = describeNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(Radio204988.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 15:
            case 14: {
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service plays this playlist and the row is its
            // current track.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resetting progress on the current track also resets the player; on any other row
            // only the cached progress is zeroed, which needs the cache service. The rows are
            // redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    boolean needListRefresh = false;
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needListRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needListRefresh = true;
                    }
                    if (needListRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Cancels a running download of the row's uri through the cache service when it is
            // bound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Downloads the row and plays it afterwards. The play intent carries the position, the
            // playlist id, the manager prefix and a pending intent that reloads the playlist file.
            // Each pending intent gets its own IdGenerator request code, since pending intents
            // that differ only in extras would otherwise be treated as the same. Without a bound
            // cache service the download is requested by intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String trackName = audioItem.title;
                        Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204988_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.evronor.thuglife.extra.TITLE", trackName);
                        }
                        Intent loadPlaylistIntent = Radio204988_PlaylistManager.createLoadIntent(this, "Radio204988_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent originalPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (originalPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, originalPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", originalPlayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            }
            // Plain download of a cacheable, non-live row, through the bound cache service or by
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached copy, through the bound cache service or by intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent deleteIntent;
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            deleteIntent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sends the manager a playlist shell with the saved shuffle mode, repeat OFF and this class as
     * owner, together with the four resource array ids; the manager fills in the tracks and saves
     * them to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evronor.thuglife.Radio204988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio204988_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio204988/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio204988_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204988_track_files);
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204988_track_titles);
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204988_track_descriptions);
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204988_track_types);
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204988_playlist.json");
        expandIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, restores the scroll
     * position, then runs the same auto-play rules as onServiceConnected. Whichever of the two
     * runs second, with both playlist and service present, starts playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio204988);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch track or start-up auto-play nothing more is done and the flags
                // stay as they are.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current position.
    void loadPlaylistInto(final Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply installed. If it holds a
        // different object that does not match, the method returns without changing anything. For
        // a matching but different object, the service's own index is kept while its item equals
        // the service's current item; otherwise the current item is searched for in the new list
        // by item, then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The identity check is against the activity's playlist field, which both receivers
                // set to newPlaylist just before calling. When the service holds that very object,
                // no index remapping is needed and only the player state below is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3, but the reloaded list moved that track
                    // to index 5; the index 3 item no longer equals the current item, indexOf
                    // finds it at 5, and 5 becomes the new current index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns the manager's result broadcasts into activity state: a loaded or expanded playlist
     * replaces the current one, a missing file triggers expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraStatus;
            PlaylistStatus status;

            if ("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false when the service is unbound or
                // holds a different non-null playlist, true when it holds none or a matching one.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                // The loaded playlist gets repeat OFF and the saved shuffle mode before the
                // service sees it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio204988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written straight back through the manager, which
                    // answers with PLAYLIST_SAVED.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // After the sync, a paused state restarts the blink as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file makes the playlist be rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without the save, since expandPlaylist asked the
                // manager to save after expanding; the spinner stops even when no playlist
                // arrived.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio204988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evronor.thuglife.Radio204988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; only ERROR_EXPANDING has an
                // effect.
                extraStatus = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Mirrors the audio service's broadcasts onto the controls, and ignores all of them while the
     * service plays another playlist.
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
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        syncPlaybackState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the current time shown and makes it blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // While preparing, the controls already show the pause button and a zero
                    // position, and the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playback indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, shown as "0:00".
                    int pos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeStr = TimeFormat.format(pos);
                    setTimeText(timeStr);
                } else {
                    int pos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormat.format(pos);
                    setTimeText(timeStr);
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string; a non-empty text that arrives while
                // stopped is blanked unless the title already shows no_track, matching the Stopped
                // case above.
                String nowPlayingText = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and the
     * current playback, in the background, and redraws the list afterwards if anything changed.
     * Cancellation is checked before each row.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Radio204988 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean dirtyFlag = false;

            // Nothing is done without both a playlist and the cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheAllowed();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current-track states below are set only when the service plays this
                    // playlist.
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record marked cached loses that mark when caching is disabled
                                // or its file is gone; a finished download becomes cached if its
                                // file exists and falls back to NONE if not.
                                if (cacheItem.cached) {
                                    boolean isValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        dirtyFlag = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isValid) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirtyFlag = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks are
                                // downloaded now; otherwise a PLAYING or STREAMING mark on a row
                                // that is not the current track of this playlist becomes STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isThisPlaylist || !currentTrack) {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            dirtyFlag = true;
                                        }
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing,
                            // depending on the service, or PAUSED when paused; a stopped service
                            // leaves its mark unchanged.
                            if (isThisPlaylist) {
                                if (currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                            dirtyFlag = true;
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                            dirtyFlag = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                            dirtyFlag = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback marks are
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean isValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        dirtyFlag = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isValid) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirtyFlag = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return dirtyFlag;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
