/*
 * Drives a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and controls a
 * bound AudioService by starting it with play, pause, stop, previous and next action intents. The
 * playlist is built directly from resource arrays, or, when those arrays mark it as expandable, it
 * comes from a playlist manager service that loads, expands and saves it and reports back through
 * local broadcasts. Playback changes return the same way, and the broadcasts update the title,
 * elapsed time, play/pause buttons and a blinking time display while paused. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the handlers check audioService and
 * playlist for null. Context menu actions also set a track as a ringtone, notification or alarm
 * sound once storage and system-settings permissions are granted, fetch track metadata into
 * dialogs, and drive a per-track download cache.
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
 * The activity is its own click listener for the transport buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so all user input funnels into the handlers below.
 */
public class Radio204996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 means no accent color has been chosen yet; onCreate replaces it with the theme's accent
   * color, which also supplies the fallback label for share text.
   */
  int themeColor = -1;
  private int toolbarColor;
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable passes it the activity
   * and the "material" key.
   */
  private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
  /**
   * Together with pendingItemIndex, this carries a ringtone request across the asynchronous
   * permission dialog and the system settings screen. The values are 1 for ringtone, 2 for
   * notification and 3 for alarm, and the same number doubles as the permission request code. -1
   * in either field means nothing is pending, and each outcome path resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;
  private PlayerType playbackSource = PlayerType.STREAM;
  /**
   * One Toast is kept and its text swapped, so a quick run of messages reuses the same toast
   * instead of stacking new ones.
   */
  private Toast toast = null;
  /**
   * Placeholders until applyThemeColor derives the real colors from the toolbar theme or the
   * swatch.
   */
  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored with the instance state and compared to the no-track string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * bindRequested turns true as soon as bindService is called and serviceBound only once the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either is
   * true, so a bind that is still pending is released too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both adding the matching context-menu entries and acting on them in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blinker tick to alternate the elapsed-time view between shown and hidden.
   */
  private boolean textBlinkOn = false;
  /**
   * Created with the activity, so Runnables posted from metadata loader callbacks run on the UI
   * thread, where dialogs and fields can be touched.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
   * consumed at most once, either in refreshPlaylistView or in onServiceConnected, whichever finds
   * a playlist and service first.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the player service. On connect it reconciles the activity's playlist with the
   * one the service holds and carries out any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder exposes the service through serviceRef, which can yield null, so the code below
      // checks audioService before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      // The service may already be paused on this playlist when the screen returns, so the
      // blinking time is restarted here instead of waiting for a state broadcast.
      if (audioService != null && isPlayingPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
          {
            blinker.start();
          }
        }
      }

      if (playlist != null)
      {
        if (audioService != null)
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();
          // A service with no tracks simply takes this playlist. The player type is set to 3 here,
          // as in every other call in this class, and autoplay is turned off.
          if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          else
          {
            // When the service already plays an equivalent list, its instance is adopted so the
            // current index and playback state shown match what is actually playing.
            if (playlist.matches(audioServicePlaylist))
            {
              playlist = audioServicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.setPlaylist(audioServicePlaylist);
              }
            }
          }

          // Autoplay must not interrupt something already in progress. It is allowed when the
          // service is stopped, or when it is paused on a different list. For example, paused on
          // this same list gives false, and the paused track is left alone.
          boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
          // An explicit track from the intent takes priority over the generic start-at-track-0
          // autoplay. Both flags are cleared even when autoplay was not allowed, so it is never
          // retried later.
          if (autoPlayTrack >= 0)
          {
            if (canAutoPlay)
            {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else
          {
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
      }
    }

    // Only the flag is cleared; the audioService reference stays set, so later calls still reach
    // the old service object.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  AudioItem trackInfoItem;
  MetadataLoader trackInfoTask;
  volatile String lastBadUrl;
  boolean showingTrackInfo;
  private boolean playlistExpandable;
  private boolean configChanging;
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  private boolean needRefreshAction;
  private CacheSyncTask cacheSyncTask;
  /**
   * On connect it points the cache service at the shared cache file and asks it to merge this
   * screen's own cache file into it. Disconnect also drops loadTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.requestMerge("Radio204996_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheServiceBound = false;
      loadTask = null;
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Replaced in several places: by the service's matching instance, by the playlist manager's
   * result, or by one built from resources in onCreate.
   */
  private Playlist playlist;
  private CacheSession loadTask;
  /**
   * True only for a fresh launch that did not come from a notification. It requests playing track
   * 0 once the playlist and service are both ready.
   */
  private boolean autoPlayPending;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Each tick alternates the time view between visible and invisible, producing the paused blink.
   * onStop stops the timer and forces the view visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
        textBlinkOn = !textBlinkOn;
      }
    }
  });
  /**
   * Polls the service's position and updates the seek bar and time text. It reschedules itself one
   * second later only while the service reports playing, so the chain stops on its own after a
   * pause or stop. A position of -1 means no position, and the time is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setTimeText(TimeFormat.format(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            setTimeText(TimeFormat.format(pos));
          }
          else
          {
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * The shuffle mode is resolved in priority order: the mode saved in preferences, then the
   * current playlist's, then the service's, then SEQUENTIAL. A stored name that is not a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else
      {
        if (audioService != null)
        {
          shuffleMode = audioService.getShuffleMode();
        }
        else
        {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }
  /**
   * Setting a sound needs WRITE_EXTERNAL_STORAGE. When it is missing, this asks for it, first with
   * an explanation dialog if the platform suggests one, and uses the sound kind as the request
   * code so onRequestPermissionsResult can finish the job. When it is already granted, the sound
   * is set at once and the pending request is cleared.
   */
  private void setRingtoneAfterPermission(int ringtoneType, int itemIndex)
  {
    permissionRequestCode = ringtoneType;
    pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog,
                                int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from the field at click time; it still holds the
                  // ringtoneType stored on entry.
                  ActivityCompat.requestPermissions(Radio204996.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;
                // The explanation dialog passes one listener to both buttons, so anything other
                // than OK drops the pending request.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              permissionRequestCode = -1;
              pendingItemIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    }
    else
    {
      // Maps the internal codes 1, 2 and 3 to RingtoneManager types. Any other code sets nothing,
      // yet the pending fields are still cleared.
      switch (ringtoneType)
      {
        case 1:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  /**
   * Asks the playlist manager service to load this screen's saved JSON playlist, passing
   * maxAgeMillis along as the max-age extra. The result arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.evronor.thuglife.Radio204996.PlaylistManager.action.LOAD", null, this, Radio204996_PlaylistManager.class);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204996_playlist.json");
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  /**
   * Called from metadata loader callbacks, so all UI work is posted to the handler. The task and
   * item are cleared first, so onSaveInstanceState stops saving the item as an in-flight fetch.
   * The posted step closes the progress dialog (3), fills the track info fields and opens the info
   * dialog (2).
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          // The empty StreamInfo is compared by reference. That instance, used when a URL is known
          // to fail, shows only the item title and description.
          if (streamInfo != null && streamInfo != StreamInfo.empty())
          {
            String newLine = System.getProperty("line.separator");

            // With stream metadata, the title section shows the item title, a blank line, then the
            // stream's own title. For example, "My Station", blank line, "Song A".
            if (streamInfo.getTitle().length() > 0)
            {
              trackTitle = item.title + newLine + newLine + streamInfo.getTitle();
            }
            else
            {
              trackTitle = item.title;
            }

            // A nonzero status reads as online. The remaining lines show listeners, peak, maximum
            // and bitrate, one per line, in the status section.
            String onlineStr = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersStr = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peakListenersStr = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListenersStr = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrateStr = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            trackShoutcast = onlineStr + newLine + currentListenersStr + newLine + peakListenersStr + newLine
              + maxListenersStr + newLine + bitrateStr;
          }
          else
          {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          // These fields stay empty here, so the artist, album and year sections are hidden when
          // the dialog is prepared.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }
  /**
   * A named private preferences file that holds the shuffle and repeat choices across launches.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.evronor.thuglife.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * Applies the mode to both the screen's playlist and the service's playlist, which may be
   * different objects, then persists it under PLAYLIST_MODE, which getShuffleMode reads first. A
   * null or empty message skips the toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    Playlist ap = (playlist != null) ? playlist : null;
    Playlist ps = (audioService != null) ? audioService.getPlaylist() : null;
    if (ap != null)
    {
      ap.shuffleMode = mode;
    }
    if (ps != null)
    {
      ps.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the new mode is on disk before getShuffleMode can read
        // it back.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  /**
   * Like setPlaylistMode, but for repeat. The mode goes to the service, the playlist, and
   * preferences under REPEAT_MODE. The playlist broadcast handlers below reset repeat to OFF
   * whenever a new playlist arrives.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  /**
   * The same listener handles both buttons, so callers switch on the button id. The cancel
   * listener covers dismissal by back press or a touch outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  /**
   * True only when the service currently holds a playlist matching this screen's. Most playback UI
   * updates and broadcast handling are skipped otherwise.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }
  /**
   * The pause button shows only when playback is running and comes from this playlist; in every
   * other case play shows. Views are looked up lazily, because the controls come from a ViewStub
   * and are cleared on stop.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean fromUi = playing && isPlayingPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (fromUi)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (fromUi)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Needs a bound cache service to resolve the cached file's path; a null or empty name counts as
   * absent.
   */
  private boolean checkIfFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getCachedPath(fileName)).exists();
  }
  /**
   * lastBadUrl is the last URL whose metadata fetch failed. Returning false for it, and for null,
   * keeps the dialog code from fetching the same failing URL again.
   */
  private boolean isNewUrl(String url)
  {
    return url != null && !url.equals(lastBadUrl);
  }
  /**
   * Returns true when the device reports any phone type other than none, or when no telephony
   * manager is available. A device with no phone radio gives false, which hides and refuses the
   * ringtone option.
   */
  private boolean isGsmPhone()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * On devices that need it, WRITE_SETTINGS is granted on a system settings screen rather than
   * through a dialog. The pending sound is stored, the screen is opened with request code 50, and
   * onActivityResult continues to the storage permission step.
   */
  private void requestWriteSettingsThenSet(int ringtoneType, int itemIndex)
  {
    this.permissionRequestCode = ringtoneType;
    this.pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.evronor.thuglife"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingItemIndex = -1;
              return;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Radio204996.this.permissionRequestCode = -1;
          Radio204996.this.pendingItemIndex = -1;
        }
      });
  }
  /**
   * Hands a newly arrived playlist to the service while keeping its current track. When the
   * service holds a different, non-matching list, this returns without changing it, so other
   * playback is left alone. When it holds a matching but separate instance, the current index is
   * worked out and the playback state copied first.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        if (servicePlaylist != this.playlist)
        {
          if (!servicePlaylist.matches(playlist))
          {
            return;
          }
          // The service list's current index is trusted only when the item there is the one
          // actually playing. Otherwise the new list is searched for that item, then for its URI.
          // For example, the service is at index 2 but plays an item that now sits at 4, so 4 is
          // used.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = playlist.indexOf(item);
              if (index == -1)
              {
                index = playlist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // The index is applied only if it is valid in the new list, so a -1 from a failed search
          // leaves the new list's own current index unchanged.
          if (playlist.isValidIndex(index))
          {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }
  /**
   * A null or empty message shows nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Before Android 6.0 there is no separate WRITE_SETTINGS grant, so the check passes.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  private void setTimeText(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }
  /**
   * The options menu is built after onCreate, so the refresh item may not exist yet. In that case
   * progressPending is set, and onCreateOptionsMenu starts the spinner once the item is found. The
   * flag is also saved across recreation.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }
  /**
   * The intent carries only the file name; the playlist itself is handed over through the
   * manager's static setter before the service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.evronor.thuglife.Radio204996.PlaylistManager.action.SAVE", null, this, Radio204996_PlaylistManager.class);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204996_playlist.json");
    Radio204996_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Builds share text: the title followed by whichever of album, artist and year are present, in
   * parentheses, then the URI if the item marks it shareable. For example, title "Song", no album,
   * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title, only the URI is used.
   * The result is wrapped in the listening_to string.
   */
  private String describeAudioItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        text = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean isAlbum = album != null && album.length() > 0;
        boolean isArtist = artist != null && artist.length() > 0;
        boolean isYear = year != null && year.length() > 0;
        if (isAlbum || isArtist || isYear)
        {
          text += " (";
          if (isAlbum)
          {
            text += album;
            if (isArtist)
            {
              text += ", ";
              text += artist;
            }
            if (isYear)
            {
              text += ", ";
              text += year;
            }
          }
          else
          {
            if (isArtist)
            {
              text += artist;
              if (isYear)
              {
                text += ", ";
                text += year;
              }
            }
            else
            {
              if (isYear)
              {
                text += year;
              }
            }
          }
          text += ")";
        }
        if (item.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text += " ";
          }
          text += item.uri;
        }
      }
      else
      {
        if (item.uri != null && item.uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  /**
   * -1 asks for the primary text color from the toolbar theme; any other value is used as given.
   * The secondary color comes from the same theme with the primary as fallback. The controls are
   * tinted with SRC_IN, so each icon keeps its shape but takes the color.
   */
  private void applyThemeColor(int themeColor)
  {
    if (themeColor == -1)
    {
      int toolbarThemeId = ThemeUtils.resolveAttr(Radio204996.this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(Radio204996.this, toolbarThemeId));
      }
    }
    else
    {
      primaryTextColor = themeColor;
    }
    secondaryTextColor = primaryTextColor;
    int toolbarThemeId = ThemeUtils.resolveAttr(Radio204996.this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(Radio204996.this, toolbarThemeId), primaryTextColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(primaryTextColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(primaryTextColor);
    }
  }
  /**
   * Used only to build toast messages. Any type other than the three RingtoneManager types throws.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int stringRes;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        stringRes = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringRes = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringRes = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringRes);
  }
  /**
   * The checks run in this order: external storage mounted, playlist present, valid item, not a
   * live stream, and a phone radio when a ringtone is asked for. Each failure shows a long toast.
   * On success, SetRingtoneService is started with the item, the playlist folder and the type, and
   * it reports back through the broadcasts SetRingtoneReceiver listens for.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
            return;
          }
          if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
        .show();
    }
  }
  /**
   * Moves the playlist cursor, then, if a service reference exists, hands over the playlist and
   * starts the play action for that index. The track is looked up through the adapter, so a row
   * index the adapter cannot resolve does nothing beyond moving the cursor.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter ra = (PlaylistAdapter) (recyclerView.getAdapter());
    AudioItem item = (ra != null) ? (AudioItem) ra.getItem(index) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes the next updatePlaybackUi fetch the now-playing text
        // again, because it sets the title only when this view is null.
        trackTitleView = null;
        // After a disconnect, the reference can remain while the binding is gone. The play intent
        // is then reused to bind again, and onServiceConnected refreshes the UI.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }
  /**
   * Does nothing unless the service plays this playlist. It sets the title when trackTitleView has
   * not been found yet, sets the time from the service position, starts the one-second progress
   * polling while playing, and syncs the play/pause buttons.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null)
    {
      if (isPlayingPlaylist())
      {
        boolean hasCurrentTrack = audioService.hasCurrentTrack();
        if (hasCurrentTrack)
        {
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
          if (audioService.isPlaying())
          {
            if (timeCurrentView != null)
            {
              timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        }
        else
        {
          setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  /**
   * statusText is recorded even when the view cannot be found, so the text can still be saved and
   * restored.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  /**
   * Creates the adapter the first time and afterwards only swaps in the new playlist. It then
   * restores the saved scroll row and carries out any pending autoplay.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(Radio204996.this, this, this,
          playlist, R.layout.audio_list_row_radio204996));
      }
      else
      {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      // Scrolls to the row saved as listIndex by saveScrollPosition, which onPause calls.
      restoreScrollPosition();
      if (playlist != null)
      {
        if (audioService != null)
        {
          // Autoplay fires only while the service is stopped, or paused on a different list, so
          // a track already playing from this list is not restarted. If the service is missing,
          // the flags stay set and onServiceConnected handles them.
          if (autoPlayTrack >= 0)
          {
            boolean sameListOrInner = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameListOrInner))
            {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
          }
          else
          {
            if (!autoPlayPending)
            {
              return;
            }
            boolean sameListOrInner = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameListOrInner))
            {
              playTrack(0);
            }
          }
          autoPlayPending = false;
        }
      }
    }
  }
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, under listIndex. It also
   * stores the playlist's playback state and current index. Of these keys, only listIndex is read
   * back in this class, by restoreScrollPosition.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItemPosition == RecyclerView.NO_POSITION)
      {
        firstItemPosition = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstItemPosition);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int firstItemPosition = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(firstItemPosition);
      }
    }
  }
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. A skeleton
   * playlist with the key, automatic source, current shuffle mode, repeat off and owner class is
   * published via the static setter. The service gets the array resource ids and saves once
   * expanded. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.evronor.thuglife.Radio204996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio204996_PlaylistManager.class);
    final String PLAYLIST_KEY = "Radio204996" + "/" + "radio_playlist_8";
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = PLAYLIST_KEY;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // This local playlist shadows the field. The field is replaced only when the PLAYLIST_EXPANDED
    // broadcast arrives.
    final Playlist playlist = expander.build();
    Radio204996_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204996_track_files);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204996_track_titles);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204996_track_descriptions);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204996_track_types);
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204996_playlist.json");
    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  /**
   * Analytics hooks report this screen's title and the fixed type "Radio".
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Radio204996_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.check(this, "material");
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
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  /**
   * A toolbar color of -1 means none was extracted, so the controls keep their background. The
   * text color is still applied; if it is -1 too, applyThemeColor falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(primaryTextColor);
  }
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Each entry encodes its action in the group id and the row position in the item id;
   * onContextItemSelected decodes both. The ringtone entry also requires a phone radio. A position
   * outside the playlist produces no menu entries.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed)
      {
        if (isGsmPhone())
        {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationSoundAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Dispatches on group id, using the item id as the track index. Each handled group returns true
   * even when its own guard fails, so the selection is consumed. Unknown groups and an item id of
   * -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int listIndex = item.getItemId();
    if (listIndex != -1)
    {
      int trackIndex = listIndex;
      switch (item.getGroupId())
      {
        // Shares a text/plain description of the selected row. If the description comes out empty,
        // the accent color's label is used in its place.
        case 4:
        {
          if (shareAllowed)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                String text = describeAudioItem(audioItem);
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          return true;
        }
        // Sounds need WRITE_SETTINGS first, where the platform requires it, and then storage
        // permission. Each step resumes the next through stored pending fields.
        case 1:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneAfterPermission(1, trackIndex);
            }
            else
            {
              requestWriteSettingsThenSet(1, trackIndex);
            }
          }
          return true;
        case 2:
          if (notificationSoundAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneAfterPermission(2, trackIndex);
            }
            else
            {
              requestWriteSettingsThenSet(2, trackIndex);
            }
          }
          return true;
        case 3:
          if (alarmSoundAllowed)
          {
            if (canWriteSettings())
            {
              setRingtoneAfterPermission(3, trackIndex);
            }
            else
            {
              requestWriteSettingsThenSet(3, trackIndex);
            }
          }
          return true;
        // Dialog 3 is the progress dialog, and onPrepareDialog starts the metadata fetch from
        // trackInfoItem. The item must therefore be set before showDialog is called.
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          return true;
        // Download then play. A play intent for this row is wrapped in a PendingIntent and given
        // to the cache download, so playback starts once the file is fetched. A second
        // PendingIntent that reloads the playlist file is nested in it. Each PendingIntent gets
        // its own IdGenerator request code, so the two are not merged by the system.
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              int requestId = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
              if (playlist != null)
              {
                playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204996_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.evronor.thuglife.extra.TITLE", title);
              }
              Intent loadIntent = Radio204996_PlaylistManager.createLoadIntent(this, "Radio204996_playlist.json");
              playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingPlay != null)
              {
                // When the cache service is not bound, the same request is sent as a DOWNLOAD
                // intent carrying the autoplay PendingIntent.
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                }
                else
                {
                  Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", pendingPlay);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              }
            }
          }
          return true;
        // Same download as above, but without autoplay; it is sent as an intent when the cache
        // service is not bound.
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              if (audioCacheService == null)
              {
                Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
              else
              {
                audioCacheService.download(audioItem.uri);
              }
            }
          }
          return true;
        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13:
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          return true;
        case 14:
        case 15:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        // Pause, and stop below, act only when the row is the current track of the list the
        // service is playing, so another list's playback is never paused from here.
        case 16:
        {
          if (audioService != null && playlist != null)
          {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          return true;
        }
        case 17:
        {
          if (audioService != null && playlist != null)
          {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          return true;
        }
        // Resets progress. For the current track of the playing list, the service playback is
        // reset and the cached position zeroed. For any other row, only the cached position is
        // zeroed, and only with a bound cache service. The list redraws whenever something
        // changed.
        case 18:
        {
          if (audioService != null && playlist != null)
          {
            boolean listUpdated = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              listUpdated = true;
            }
            else
            {
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                listUpdated = true;
              }
            }
            if (listUpdated)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        }
        case 19:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              if (audioCacheService == null)
              {
                Intent cacheIntent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
              else
              {
                audioCacheService.delete(audioItem.uri);
              }
            }
          }
          return true;
        }
        default:
          return super.onContextItemSelected(item);
      }
    }
    else
    {
      return super.onContextItemSelected(item);
    }
  }
  /**
   * Play resumes at the playlist's current index, or 0 without a playlist. Previous and next are
   * sent to the service when it plays this list; otherwise they only move this playlist's cursor
   * and redraw the rows. Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS, back to OFF, starting from OFF when the playlist has none.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
          intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode currentMode = getShuffleMode();
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (currentMode)
        {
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
   * Inflates the radio controls into the stub, wires the buttons and the list, and restores saved
   * dialog and refresh state. It then decides how the playlist is obtained: wait for a manager job
   * already running, ask the manager to load the saved copy, or build it directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio204996_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated layout keeps its own root id rather than taking the stub's.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1)
    {
      themeColor = ThemeColors.getAccentColor(this);
    }
    boolean refreshRequested = false;
    // A saved trackInfoItem means a metadata fetch was in progress at save time, so a fresh
    // playlist load is forced below.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
        refreshRequested = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    boolean openedFromNotification = false;
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      openedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A restored activity, or one opened from a notification, must not start playback by itself.
    this.autoPlayPending = (savedInstanceState == null && !openedFromNotification) ? true : false;
    // If the manager is already loading or expanding, no second job is started. The flags are
    // recomputed only on a fresh start, since otherwise they were restored, and the spinner shows
    // while an expand runs.
    boolean loadRequested = Radio204996_PlaylistManager.isLoadingOrExpanding(this);
    if (!loadRequested)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio204996_track_types, R.array.Radio204996_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. It drops to 0 when track info was showing or being fetched, so
        // the saved copy is reloaded regardless of age.
        long maxAge = 86400000;
        if (showingTrackInfo || refreshRequested)
        {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // A playlist that is not expandable is built synchronously from the four track arrays and
        // shown at once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        final String PLAYLIST_KEY = "Radio204996" + "/" + "radio_playlist_8";
        expander.name = PLAYLIST_KEY;
        expander = expander.addTracks(this, R.array.Radio204996_track_files, R.array.Radio204996_track_titles, R.array.Radio204996_track_descriptions, R.array.Radio204996_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        boolean hasTracks = Playlist.isExpandable(this, R.array.Radio204996_track_types, R.array.Radio204996_track_files);
        playlistExpandable = hasTracks;
        needRefreshAction = hasTracks;
      }
      if (Radio204996_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies the real ones.
    applyThemeColor(-1);
  }
  /**
   * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it,
   * and closing it clears showingTrackInfo so it is not re-shown after recreation. Dialog 3 is an
   * indeterminate progress dialog; cancelling it aborts the loader and removes the managed dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
          .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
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
   * The refresh item is kept only when the playlist can be refreshed. Keeping a reference to it
   * lets showRefreshProgress expand it, and a spinner requested before the menu existed is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  /**
   * Returns true only for items fully handled here; everything else, including the shuffle items
   * after their mode is applied, also goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        handled = true;
        break;
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // Share text prefers what the service is actually playing: the now-playing text, unless it
        // is the no-track string, followed by the item's shareable URI. For example, "Listening to
        // X" plus a space and a link. Without a current service track, it describes the playlist's
        // current item instead.
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri())
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = describeAudioItem(playlist.getCurrentItem());
        }
        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  /**
   * Cancels any running metadata fetch so its callback does not post dialog work for a finished
   * activity, then drops the item and service references.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  /**
   * For dialog 2, each section (title, artist, album, year, stream status, description) is shown
   * only when its text is non-empty. For dialog 3, the metadata fetch for trackInfoItem starts
   * here, so it runs each time the progress dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (!showingTrackInfo || trackInfoView == null)
      {
        return;
      }
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackArtist != null && trackArtist.length() > 0)
      {
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistHeadingLine != null)
        {
          artistHeadingLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(trackArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistHeadingLine != null)
        {
          artistHeadingLine.setVisibility(View.GONE);
        }
        if (artistText != null)
        {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackAlbum != null && trackAlbum.length() > 0)
      {
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumHeadingLine != null)
        {
          albumHeadingLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(trackAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumHeadingLine != null)
        {
          albumHeadingLine.setVisibility(View.GONE);
        }
        if (albumText != null)
        {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackYear != null && trackYear.length() > 0)
      {
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearHeadingLine != null)
        {
          yearHeadingLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(trackYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearHeadingLine != null)
        {
          yearHeadingLine.setVisibility(View.GONE);
        }
        if (yearText != null)
        {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackShoutcast != null && trackShoutcast.length() > 0)
      {
        if (shoutcastHeading != null)
        {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastHeadingLine != null)
        {
          shoutcastHeadingLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(trackShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null)
        {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastHeadingLine != null)
        {
          shoutcastHeadingLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackDescription != null && trackDescription.length() > 0)
      {
        if (descriptionHeading != null)
        {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionHeadingLine != null)
        {
          descriptionHeadingLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(trackDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted, so it runs after layout; scrolling before the text is measured
          // would have no effect.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null)
        {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionHeadingLine != null)
        {
          descriptionHeadingLine.setVisibility(View.GONE);
        }
        if (descriptionText != null)
        {
          descriptionText.setVisibility(View.GONE);
        }
      }
      return;
    }
    else
    {
      if (id == 3)
      {
        final AudioItem item = trackInfoItem;
        if (item != null)
        {
          // Live streams are queried through StreamInfoTask, unless the URL is the last one that
          // failed. In that case the dialog opens at once with the empty StreamInfo, showing just
          // title and description.
          if (item.type.isLiveStream())
          {
            boolean newUrl = isNewUrl(item.uri);
            if (newUrl)
            {
              trackInfoItem = item;
              MetadataLoader.Callback callback = new MetadataLoader.Callback()
              {
                @Override
                public void onMetadataLoaded(final StreamInfo streamInfo)
                {
                  // A null result closes the progress dialog and records the URL as bad, so the
                  // next request for it skips the fetch.
                  if (streamInfo != null)
                  {
                    showTrackInfo(item, streamInfo);
                  }
                  else
                  {
                    if (handler != null)
                    {
                      handler.post(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          removeDialog(3);
                          lastBadUrl = item.uri;
                        }
                      });
                    }
                  }
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            }
            else
            {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else
          {
            trackInfoItem = item;
            MetadataLoader.Callback callback = new MetadataLoader.Callback()
            {
              @Override
              public void onMetadataLoaded(StreamInfo streamInfo)
              {
                if (streamInfo != null)
                {
                  showTrackInfo(item, streamInfo);
                }
                else
                {
                  if (handler != null)
                  {
                    handler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        removeDialog(3);
                        lastBadUrl = item.uri;
                      }
                    });
                  }
                }
              }
            };
            // Non-stream items are read either from a bundled asset through AssetInfoTask or from
            // their URL through HttpMetadataTask.
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try
              {
                String assetFilePath = item.uri;
                // A non-empty playlist folder is prefixed to the asset name. For example, folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                String assetFolder = playlist != null ? playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder))
                {
                  assetFilePath = assetFolder + "/" + assetFilePath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                assetTask.execute(afd);
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      lastBadUrl = item.uri;
                    }
                  });
                }
              }
            }
            else
            {
              HttpMetadataTask httpTask = new HttpMetadataTask(callback);
              trackInfoTask = httpTask;
              httpTask.execute(item.uri);
            }
          }
        }
        else
        {
          // With no item to fetch, the progress dialog is just closed and the bad-URL memory is
          // cleared.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
                lastBadUrl = null;
              }
            });
          }
        }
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
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    configChanging = false;
  }
  /**
   * Only for an expandable playlist. It reads the manager's stored status: EXPANDED triggers a new
   * expand from resources, SAVED reloads the saved copy with a one-day max age, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio204996_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }
  /**
   * The keys written here are the ones onCreate reads back. The dialog's scroll offset is captured
   * only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  /**
   * Binds to the player with a START action unless a bind is already done or pending. Each
   * receiver is registered once, guarded by its null check. The UI is then refreshed from whatever
   * service reference is held.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playbackSource = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
      filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
      filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
      filter.addAction("com.evronor.thuglife.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  /**
   * Saves an expandable playlist unless the manager is busy with it, and cancels the cache sync.
   * It unbinds, unregisters the receivers, and stops the blink with the time forced visible,
   * because the blink may have left it hidden. The cached title view and seek bar are dropped so
   * they are looked up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio204996_PlaylistManager.isLoadingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (blinker != null)
    {
      blinker.stop();
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  /**
   * Request codes 1 to 3 are the sound kinds chosen in setRingtoneAfterPermission. Other codes go
   * to the superclass. The pending fields are cleared after every result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
      case 2:
        {
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
      case 3:
        {
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        }
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }
  /**
   * Always returns "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  /**
   * 50 is the return from the system WRITE_SETTINGS screen. If the grant now holds, the stored
   * request continues to the storage permission step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingItemIndex != -1)
        {
          setRingtoneAfterPermission(permissionRequestCode, pendingItemIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.evronor.thuglife.SetRingtoneService.ERROR".equals(action);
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
  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist, with
   * repeat forced OFF and the current shuffle mode, and sync it with the service. NOT_LOADED falls
   * back to expanding from resources. ERROR hides the spinner only for an expand failure. Any
   * other action, such as PLAYLIST_SAVED, has no effect here.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean sameListOrInner = true;
        // Computed against the old playlist before it is replaced. A missing service gives false;
        // a service with no playlist counts as the same list. Because false covers a null service,
        // the later audioService call is reached only when it is non-null.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
        {
          sameListOrInner = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist ps = Radio204996_PlaylistManager.getCurrentPlaylist();
        if (ps != null)
        {
          playlist = ps;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is saved again after syncing, so the stored copy reflects the current
          // index and state.
          savePlaylist();

          if (sameListOrInner)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
      }
      else
      {
        if ("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
        }
        else
        {
          if ("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            boolean sameListOrInner = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
            {
              sameListOrInner = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist ps = Radio204996_PlaylistManager.getCurrentPlaylist();
            if (ps != null)
            {
              playlist = ps;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncServicePlaylist(playlist);
              refreshPlaylistView();
              if (sameListOrInner)
              {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
              }
            }
            // Expanding was requested with SAVE_AFTER_EXPANDING, so no separate save is needed;
            // the spinner started in expandPlaylist ends here.
            hideRefreshProgress();
          }
          else
          {
            if ("com.evronor.thuglife.Radio204996.PlaylistManager.broadcast.ERROR".equals(action))
            {
              final String status = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
              if (status != null)
              {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                  case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;
                  default:
                    break;
                }
              }
            }
          }
        }
      }
    }
  }
  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist. State changes
   * update the buttons, blink, title and time and then redraw the rows. Position, now-playing text
   * and error broadcasts update the time or title. TRACK_CHANGED is received but changes nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist())
      {
        return;
      }

      if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
        intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Playing refreshes the whole playback UI, which also restarts position polling. The
          // blink stops and the time stays shown.
          case Playing:
          {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null)
            {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.start();
            }
            break;
          }
          // Preparing counts as playing for the buttons, and the time resets to 0:00 until the new
          // track reports a position.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null)
            {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          // On stop, the time resets to 0:00 and stays shown, and the title is cleared unless it
          // already shows the no-track text.
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            updatePlayPauseButtons(false);
            if (blinker != null && timeCurrentView != null)
            {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          }
          else
          {
            int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormat.format(position));
          }
        }
        else
        {
          // An empty text shows the no-track string. While stopped, other text is blanked unless
          // the title already shows no-track, matching the cleared title the Stopped case leaves.
          if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            String title = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
            if (title == null || title.length() == 0)
            {
              title = getString(R.string.no_track);
            }
            else
            {
              if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                title = "";
              }
            }
            setTrackTitle(title);
          }
          else
          {
            if (!"com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)
              && "com.evronor.thuglife.broadcast.ERROR".equals(action))
            {
              String text = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
              if (text != null)
              {
                setTrackTitle(text);
              }
            }
          }
        }
      }
    }
  }
  /**
   * Reconciles the cache service's per-track records with the playlist and playback, reading all
   * state through its activity field from a background thread. It returns whether any record
   * changed, and onPostExecute then redraws the list unless cancelled. The loops check isCancelled
   * on each track, so onStop's cancel ends the pass early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {

    Radio204996 activity;

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean didChange = false;
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean keepCached = CachePolicy.isCacheAllowed();
        boolean allowDownloads = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean sameListOrInner = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in as the current one, and
          // the state updates at the end of the loop are skipped.
          AudioItem currentItem = sameListOrInner ? activity.audioService.getCurrentItem() : AudioItem.empty();
          AudioItem audioItem;
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i)
          {
            audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              boolean keep = false;
              String key = audioItem.uri;
              boolean sameCurrentTrack = audioItem.isSameTrack(currentItem);
              if (activity.audioCacheService.hasCache(key))
              {
                CacheItem item = activity.audioCacheService.getItem(key);
                // A cached flag is kept only while caching is allowed and the file still exists. A
                // finished download without the flag is either marked cached or reset to NONE
                // under the same test.
                if (item.cached)
                {
                  if (keepCached && activity.checkIfFileExists(item.fileName))
                  {
                    keep = true;
                  }
                  if (!keep)
                  {
                    didChange = true;
                    activity.audioCacheService.setCached(key, false);
                  }
                }
                else
                {
                  if (item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (keepCached && activity.checkIfFileExists(item.fileName))
                    {
                      keep = true;
                    }
                    if (keep)
                    {
                      activity.audioCacheService.setCached(key, true);
                    }
                    else
                    {
                      activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                    }
                    didChange = true;
                  }
                }
                CacheItem.CacheState state = item.state;
                // Queued tracks start downloading when auto-download is allowed. A PLAYING or
                // STREAMING record on a row that is not the service's current track is reset to
                // STOPPED.
                if (allowDownloads && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else
                {
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!sameListOrInner || !sameCurrentTrack)
                    {
                      activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                      didChange = true;
                    }
                  }
                }
              }
              // The current track's record is set from live service state, STREAMING or PLAYING
              // while playing and PAUSED while paused. This runs even when the track had no cache
              // record before.
              if (sameListOrInner && sameCurrentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                  }
                  didChange = true;
                }
                else
                {
                  if (activity.audioService.isPaused())
                  {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                    didChange = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without a player service, only the cached-flag and finished-download checks run; no
          // playback states are touched.
          AudioItem audioItem;
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i)
          {
            audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              boolean keep = false;
              String key = audioItem.uri;
              if (activity.audioCacheService.hasCache(key))
              {
                CacheItem item = activity.audioCacheService.getItem(key);
                if (item.cached)
                {
                  if (keepCached && activity.checkIfFileExists(item.fileName))
                  {
                    keep = true;
                  }
                  if (!keep)
                  {
                    activity.audioCacheService.setCached(key, false);
                    didChange = true;
                  }
                }
                else
                {
                  if (item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (keepCached && activity.checkIfFileExists(item.fileName))
                    {
                      keep = true;
                    }
                    if (keep)
                    {
                      activity.audioCacheService.setCached(key, true);
                    }
                    else
                    {
                      activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                    }
                    didChange = true;
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.audioCacheService;
        }
      }

      return didChange;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      final boolean didChange = result.booleanValue();
      if (!isCancelled() && didChange && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }
}
