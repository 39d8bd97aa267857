/*
 * Runs a radio playlist screen: it builds the playlist from resource arrays directly, or asks
 * Radio204991_PlaylistManager to load or expand it, and shows the result in a RecyclerView through
 * PlaylistAdapter. onStart binds to AudioService and registers local broadcast receivers; onStop
 * saves the playlist, unbinds and unregisters them. The playlist field and the bound audioService
 * are the shared state that almost every method reads. Whichever comes second, the playlist
 * arriving in updatePlaylistView or the service connecting in playbackConnection, performs any
 * pending auto-play. Buttons, the options menu and the row context menu send action intents to the
 * service and handle track info dialogs, sharing, cache downloads and the write-settings then
 * storage permission chain needed to set a ringtone, notification or alarm sound.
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
 * The activity is its own click, row-click and context-menu listener, so the transport buttons and
 * PlaylistAdapter report straight to the handlers below.
 */
public class Radio204991 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance because it is static; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	
	private static boolean firstRun = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Starting text and icon tint for the controls; applyToolbarColor replaces it once a toolbar
	 * theme or an override color is known.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Field initializers run in order, so this starts as the same value as textColor.
	 */
	private int secondaryTextColor = textColor;
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the controls
	 * background.
	 */
	private int toolbarSwatchColor;
	
	/**
	 * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are found again after the screen returns.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	// context menu request waiting for a permission; -1 if none
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the item the pending request acts on, or -1; every path sets or clears
	 * it together with pendingRequestCode.
	 */
	private int pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so successive messages update it rather than creating new
	 * ones.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * These flags gate both the context menu entries and their handling; with these values only
	 * sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession cacheClient;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity and used to post dialog changes from
	 * metadata callbacks back to that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by cacheConnection; cacheClient is cleared when that connection drops.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a pending run doesn't repaint a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

	private Playlist playlist;
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors, and it feeds the fallback
	 * share text.
	 */
	int accentColor = -1;

	/**
	 * The trackInfo fields are the contents of DIALOG_TRACK_INFO; onSaveInstanceState writes them
	 * and onCreate reads them back so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for DIALOG_GETTING_TRACK_INFO; when restored as
	 * non-null, onCreate treats the screen as restoring track info.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch returned null, so isNewHtml can skip
	 * fetching it again; volatile makes a write from any thread visible to readers.
	 */
	volatile String lastBadHtml;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished track info
	 * dialog and the progress dialog shown while metadata loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Reconciles cache entries of every playlist item with the files on disk and with what the
	 * player is doing, returning true when anything changed so onPostExecute can repaint the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Radio204991 activity;
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both policies are read once per run, so a change made during the walk applies
				// only to the next run.
				final boolean cacheEnabledNow = CachePolicy.isCacheAllowed();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so isSameTrack gets a non-null argument and playingThisPlaylist keeps the
					// current-track branch below from running.
					final boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
					// The size is captured once and the loop stops early when the task is
					// cancelled, for example by onStop.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);

							// Only items the cache service already knows are reconciled; unknown
							// items are left alone.
							if (activity.audioCacheService.isCached(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									
								// a pinned item whose file is gone or whose caching is off loses its pin
								if (cacheItem.cached)
								{
									// A pinned entry keeps its pin only while caching is allowed
									// and its file still exists at the cache path.
									if (!(cacheEnabledNow && isCachedFile(activity, uri)))
									{
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded but unpinned entry is pinned when its file is
									// usable and otherwise reset to NONE; both outcomes count as a
									// change.
									if (cacheEnabledNow && isCachedFile(activity, uri))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							
								// The state comes from the CacheItem fetched before the updates
								// above, so this check sees the state from before this iteration's
								// changes.
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with auto-download on and
								// only when cacheable and not live; starting a download does not
								// set changed.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable()
										&& !item.type.isLiveStream()
										)
										activity.audioCacheService.download(item.uri);
								}
								// an item shown as playing or streaming that is not the current one is stopped
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Example: track 3 is marked PLAYING but the player moved to
									// track 4, so track 3 becomes STOPPED here.
									if (!playingThisPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						
							// the current track shows the player's state
							if (playingThisPlaylist && isCurrentItem)
							{
								// Playing maps to STREAMING or PLAYING by isStreaming, paused maps
								// to PAUSED, and any other state skips to the next item without
								// marking a change.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no player connected only the pin and DOWNLOADED reconciliation runs;
					// player-driven states are left untouched.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									
								if (cacheItem.cached)
								{
									if (!cacheEnabledNow || !isCachedFile(activity, uri))
									{
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabledNow && isCachedFile(activity, uri))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; both branches reach this return, so onPostExecute always
			// receives a Boolean.
			return changed;
		}

		@Override
		protected void onPostExecute(Object o)
		{
			final Boolean result = (Boolean)o;
			// Skips the repaint after cancellation and when nothing changed or the list view is
			// gone.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}
	
	/**
	 * Registered in onStart for state, position, now-playing text, track change and error
	 * broadcasts; TRACK_CHANGED has no branch here and only passes the playlist check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// See if the state change pertains to what we're playing
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
				intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				case Preparing:
				{
					// Preparing shows the pause button and resets the bar and time to zero before
					// any position arrives.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}
				
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// The title is blanked only when it shows something other than the no_track
					// text, so "no track" stays visible after stopping.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				
				case Playing:
					// syncPlaybackUi reads the position and schedules seekRunnable, which keeps
					// the time ticking while playing.
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					// Paused makes the time text blink; every other state calls stopBlinking to
					// restore it.
					startBlinking();
					break;

				default:
					break;
				}

				// State has changed and we need to repaint the screen
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is set only by resetSeekBar, so when it is still null only the time text
				// follows the position.
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			
			else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track; a real text is blanked while the player is
				// stopped and the title already shows something other than no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				
				setTrackTitle(text);
			}
			
			else if ("com.evronor.thuglife.broadcast.ERROR".equals(action))
			{
				final String text = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				// A null error message leaves the title unchanged.
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither branch
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles results of the playlist manager service started by loadPlaylist, expandPlaylist and
	 * savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one; a service with no playlist also qualifies.
				final boolean shouldStart =
					audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				
				// Repeat comes from getRepeatMode, which is always OFF, and shuffle from
				// resolvePlaylistMode, which still reads the old playlist, so the current shuffle
				// choice carries over to the loaded one.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				
				// The loaded playlist is passed back through the manager's static current
				// playlist, not through the intent.
				final Playlist currentPlaylist = Radio204991_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Synced before updatePlaylistView so the service's current index is already
					// copied into the new playlist when the view and any auto-play read it.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// Writes the loaded playlist back through the manager with the same file name.
					savePlaylist();
					if (shouldStart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Reflects a player that was already running this playlist, and blinks the
					// time if it is paused.
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			
			else if ("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was loaded, so the playlist is rebuilt from the resource
				// arrays by expanding.
				expandPlaylist();
			}
			
			else if ("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except there is no save here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh
				// progress stops even when no playlist arrived.
				final boolean shouldStart =
					audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				
				final Playlist currentPlaylist = Radio204991_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (shouldStart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshProgress();
			}
			
			else if ("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			
			else if ("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes the screen by ending the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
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
		
	/**
	 * Stores the pending request, then asks for storage permission when it is missing: behind a
	 * rationale dialog when Android says one should be shown, or directly; the answer arrives in
	 * onRequestPermissionsResult with pendingCode as its request code. When already granted, the
	 * action runs at once.
	 */
	private void requestStoragePermission(int pendingCode, int pendingType)
	{
		pendingRequestCode = pendingCode;
		pendingRequestType = pendingType;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write to storage
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the request code is
                                // whatever is pending when the user presses OK.
                                ActivityCompat.requestPermissions(Radio204991.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // The negative button drops the pending request, so a later
                                // permission result has nothing to act on.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
                // The request waits for the dialog answer; returning here keeps the action from
                // running now.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]
                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                pendingCode);
            return;
		}
		// Codes 1, 2 and 3 equal the ringtone, notification and alarm group constants, so each
		// maps to its RingtoneManager type; the stored type is the item's playlist position.
		switch (pendingCode)
		{
			case 1: setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM); break;
			default: break;
		}
		// Cleared after acting so a later permission result can't repeat the action.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
		
	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS; callers pass 86400000 ms, which is 24 hours, or 0. The outcome reaches
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.evronor.thuglife.Radio204991.PlaylistManager.action.LOAD", null, this, Radio204991_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204991_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
		
	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		// Must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio204991_activity_title);

		// Fills the controls stub with radio_controls; an inflated id of -1 lets the inflated view
		// keep the id from its own layout, and the stub is hidden if nothing was inflated.
		ViewStub transportControls = (ViewStub) findViewById( R.id.music_controls );
		if (transportControls != null) {
			transportControls.setLayoutResource( R.layout.radio_controls );
			transportControls.setInflatedId( -1 );
			View inflatedView = transportControls.inflate();
			if (inflatedView == null) {
				transportControls.setVisibility(View.GONE);
			}
		}

		// Each button is optional: a missing one is looked up again later by
		// updatePlayPauseButtons and otherwise left out.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Later code calls recyclerView methods without null checks, so audio_main must provide
		// this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		// restoringTrackInfo is true when the info dialog was showing or a metadata fetch was in
		// progress before recreation.
		boolean restoringTrackInfo;
		if (savedState != null)
		{
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			
			// Puts back the title shown before recreation, including an error message or a blank.
			statusText = savedState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Restoring these flags lets onCreateOptionsMenu show the refresh item and resume its
			// progress without re-deciding expandability.
			refreshProgressActive = savedState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		final Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack names a position to start playing once both the playlist and the
			// service are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// Auto-play of the first track is wanted only on a fresh launch that didn't come from the
		// notification.
		autoPlayPending = savedState == null && !fromNotification;
		// When the manager is idle the playlist is set up now; otherwise its pending result will
		// arrive through the receiver.
		if (!Radio204991_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio204991_track_types, R.array.Radio204991_track_files);
			if (playlistExpandable)
			{
				// show the refresh button
				needsRefresh = true;
				
				// A saved copy is accepted if up to 24 hours old, but 0 is passed while the track
				// info dialog is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// repeat off and the shuffle mode from resolvePlaylistMode, which is SEQUENTIAL
				// unless a bound service reports otherwise.
				final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = "Radio204991/radio_playlist_3";
				final Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(
							this,
							R.array.Radio204991_track_files,
							R.array.Radio204991_track_titles,
							R.array.Radio204991_track_descriptions,
							R.array.Radio204991_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = resolvePlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// On a fresh create expandability is recomputed; after recreation the restored flags
			// are kept.
			if (savedState == null)
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio204991_track_types, R.array.Radio204991_track_files);
			}
			
			// show the progress control
			if (Radio204991_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Specifying the audio stream type for this activity means that
		// hardware volume keys will control the stream volume used for the
		// player service.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad bar
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			lastRotation = d.getRotation();

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Stores the first fully visible row, with 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index; restoreScrollPosition reads the row back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Scrolls the list to the row saved by savePlaybackState, or to the top when nothing was
	 * saved; updatePlaylistView calls it after setting the adapter.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private int lastRotation = -1;

	private View trackInfoView;
	/**
	 * refreshProgressActive means progress was wanted before the refresh menu item existed;
	 * needsRefresh decides whether the refresh item is kept in the menu.
	 */
	private boolean refreshProgressActive;
	private boolean needsRefresh;

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner again into the same content area as onCreate.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Shows pause and hides play only when asked to and the service is playing this screen's
	 * playlist; example: the service playing another playlist leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playPauseVisible)
	{
		playPauseVisible = playPauseVisible && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playPauseVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playPauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start so a preference change made elsewhere takes effect.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Skips binding when already bound or still waiting, so repeated onStart calls don't bind
		// twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
			// Player type 3 is what every intent and assignment in this screen uses.
			intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for changes in player state while UI is visible
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listen for changes in ringtone state while UI is visible
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.thuglife.Radio204991.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until the service is connected; onServiceConnected runs it again then.
		syncPlaybackUi();
	}

	private void syncPlaybackUi()
	{
		// If we started the app while we were playing the same playlist,
		// reflect this fact in the UI
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The service's title is copied only when the title view reference was cleared, as
				// onStop and playTrack do.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				final int currentPosition = audioService.getPosition();
				// A position of -1 means none, shown as 0:00.
				setCurrentTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");
				
				// Starts the one-second tick that seekRunnable keeps rescheduling while the player
				// plays.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(seekRunnable, 1000L);
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio204991_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind still in progress; both flags reset so onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast listeners
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Restores the time text if it was hidden mid-blink, then drops cached views and the
		// refresh progress.
		stopBlinking();
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll row and playback state each time the screen is paused.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * True for a non-null uri other than the last live stream whose metadata came back null; a
	 * null uri gives false.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	// task used to get AudioItem metadata
	MetadataLoader currentMetadataTask;

	/**
	 * This method runs any time the system is about to show a dialog. We override
	 * to inject a new title and text for a custom dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Views are filled only while the dialog should show and after onCreateDialog inflated
			// trackInfoView.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				// Set up the track info dialog metadata
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, divider line and text together when its value is
				// empty, so no empty heading is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description text has been
							// set, putting the dialog back at the saved offset.
							scrollView.post(new Runnable() {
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
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Preparing the progress dialog is what starts the metadata fetch for the pending
			// item.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A live stream is fetched only when it isn't the stream that last returned no
					// metadata; that stream gets empty info at once.
					if (isNewHtml(trackItem.uri))
					{
						// The item is live, so its metadata is fetched from the stream's url
						pendingTrackItem = trackItem;
						// A null result records the uri as bad, so asking again for the same
						// stream skips the fetch.
						final MetadataLoader.Callback callback = info -> { if (info == null) lastBadHtml = trackItem.uri; showTrackInfo(trackItem, info); };
						final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						currentMetadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
						// Returns so the progress dialog stays up until the callback runs
						// showTrackInfo.
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
				}
				else
				{
					pendingTrackItem = trackItem;
					final MetadataLoader.Callback callback = info -> showTrackInfo(trackItem, info);
					// Asset items are read from the APK's assets; other items go through
					// HttpMetadataTask.
					if (trackItem.isAsset())
					{
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						currentMetadataTask = assetInfoTask;
						try
						{
							String path = trackItem.uri;
							// Asset paths are relative to playlist.folder when it is set, e.g.
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							final String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
								path = assetFolder + "/" + path;
							// openFd throws IOException when the path can't be opened; the catch
							// clears the pending state and posts the error runnable.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentMetadataTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, trackItem));
						}
						return;
					}
					else
					{
						// Item is not an asset, so its metadata is fetched over http
						final HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
						currentMetadataTask = httpMetadataTask;
						httpMetadataTask.execute(new String[]{trackItem.uri});
					}
				}
			}
			else
			{
				// With no item to fetch, for example after recreation, the progress dialog is
				// removed; the removal is posted so it runs after this call returns.
				if (handler != null)
					handler.post(() -> removeDialog(DIALOG_GETTING_TRACK_INFO));
			}
		}
	}
	
	// method used to show the track info
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		currentMetadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String metadataShoutcast = "";
					// Null info, or info that is the same object as StreamInfo.empty(), leaves
					// only the item title and no stream lines.
					if (info != null && info != StreamInfo.empty())
					{
						final String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getTitle().length() > 0 ? (
								item.title + newline
								+ newline
								+ info.getTitle()
						) : item.title;
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate.
						metadataShoutcast = new StringBuilder()
									.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
									.append(newline)
									.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
									.append(newline)
									.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
									.append(newline)
									.append(getString(R.string.metadata_max_listeners, info.maxListeners))
									.append(newline)
									.append(getString(R.string.metadata_bitrate, info.bitrate))
									.toString();
					}
					else
						trackInfoTitle = item.title;
					
					// Artist, album and year are always blank here, so their sections hide; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = metadataShoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies these fields into the dialog
					// views.
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate reopen the fetch after recreation.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is shown; otherwise the
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while track info is loaded.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													// OK and cancel both clear the flag so a closed
													// dialog isn't restored after recreation.
													showingTrackInfo = false;
												}
											})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
								   {
									   @Override
									   public void onCancel(DialogInterface dialog)
									   {
										   showingTrackInfo = false;
									   }
								   })
						.create()
						;
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
		{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					   {
						   @Override
						   public void onCancel(DialogInterface dialog)
						   {
							   // Cancelling the progress dialog stops the fetch and forgets the
							   // item, so a late result has no pending item to show.
							   if (currentMetadataTask != null)
							   {
								   currentMetadataTask.cancel(true);
								   currentMetadataTask = null;
								   pendingTrackItem = null;
								   removeDialog(DIALOG_GETTING_TRACK_INFO);
							   }
						   }
			});
			break;
		}
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Sets the playlist's current index, then, when the adapter has an item there and the service
	 * is known, hands the playlist to the service and starts the track by index. With no service
	 * the index is still moved but nothing plays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes syncPlaybackUi copy the new now-playing text.
			trackTitleView = null;
			
			// If not bound, bind now
			if (!serviceBound)
			{
				// Binds with the play intent when not bound; the UI sync then happens in
				// onServiceConnected.
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}
	
	/**
	 * Called when an item of the list is clicked
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the list, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

	/**
	 * Client binder interface to the player service
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Takes the service from the binder, syncs the UI, then settles which playlist object both
		// sides use and performs any auto-play waiting for the connection.
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// We've bound to the audio service, get a reference to it
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			
			syncPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				final Playlist serviceShuffleList = audioService.getPlaylist();
				// A matching non-empty service playlist is adopted as this screen's playlist so
				// both share one object; a different non-empty playlist is left as is.
				if (serviceShuffleList != null && serviceShuffleList.size() != 0)
				{
					if (playlist.matches(serviceShuffleList))
					{
						playlist = serviceShuffleList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceShuffleList);
					}
				}
				else
				{
					// the service doesn't have a playlist yet, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// Auto-play is allowed when the player is stopped, or paused on another playlist;
				// && binds tighter, so pausing this same playlist blocks a restart on reopen.
				final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An extra passed to the activity forces the playback to start from a specific item
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
		
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Selects the shared cache file and asks the service to merge this screen's own cache
			// file into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestMerge("Radio204991_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheClient = null;
		}
	};

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Records the text in statusText before touching the view.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Finds the seek bar once and zeroes it along with the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Visibility is restored only when the time view is known; otherwise the blinker keeps
		// running.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Each tick flips the time text between visible and invisible using blinkVisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the player position to the bar and time text and reschedules itself one second later
	 * while the player is playing; a position of -1 shows 0:00 and the bar clamps it to its
	 * minimum.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				final int currentPosition;
				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormat.format(currentPosition));
					else
						setCurrentTimeText("0:00");
					
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			
			case R.id.pause:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			
			case R.id.prev:
				// When this playlist is the service's, the service moves the track; otherwise only
				// the local index moves and the list repaints.
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle and shows which one is now on.
				if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
				
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// playlist's mode or OFF.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : getRepeatMode();
				switch (repeatMode)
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
				break;
			}
		}
	}

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
	private void savePlaylist()
	{
		// The playlist travels through the manager's static current playlist; the intent carries
		// only the file name.
		final Intent intent = new Intent("com.evronor.thuglife.Radio204991.PlaylistManager.action.SAVE", null, this, Radio204991_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204991_playlist.json");
		Radio204991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		// Publishes an empty playlist shell with name, modes and owner set, then has the manager
		// fill it from the resource arrays and save it; the result comes back as PLAYLIST_EXPANDED
		// or an ERROR status.
		final Intent intent = new Intent("com.evronor.thuglife.Radio204991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio204991_PlaylistManager.class);
		
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio204991/radio_playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolvePlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		
		Radio204991_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204991_track_files);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204991_track_titles);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204991_track_descriptions);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204991_track_types);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204991_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards swaps its playlist, restores the saved scroll row,
	 * then performs any pending auto-play using the same rule as onServiceConnected.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio204991));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing pending: the return skips clearing autoPlayPending, which is already
				// false.
				if (!autoPlayPending)
					return;
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	// brings the service's playlist in line with the newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no new playlist nothing happens.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// Only a different playlist object that matches the new one has its position
				// carried over; a non-matching service playlist keeps playing and isn't replaced.
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise that item is looked up in the new playlist by
					// identity, then by uri.
					if (serviceIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							serviceIndex = -1;
					}
					// An index of -1 or out of range leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}
				// Copies the player state so the new playlist shows the same state as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Mode 0 is MODE_PRIVATE; this file holds the REPEAT_MODE and PLAYLIST_MODE values written
		// below.
		return getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
	}

	/**
	 * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL; a playlist whose
	 * mode is null yields null.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Always OFF; the REPEAT_MODE value saved by setRepeatMode is not read here.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int adapterPosition)
	{
		// An invalid position adds nothing to the menu.
		if (playlist == null || !playlist.isValidIndex(adapterPosition))
			return;
		
		final AudioItem item = playlist.getItem(adapterPosition);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The menu item id carries the playlist position and the group id the action, so
			// onContextItemSelected can recover both.
			menu.add(AUDIO_TRACK_INFO_GROUP, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Add ringtone option if allowed
		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(AUDIO_RINGTONE_GROUP, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		// Add notification sound option if allowed
		if (notificationAllowed)
		{
			menu.add(AUDIO_NOTIFICATION_SOUND_GROUP, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		// Add alarm sound option if allowed
		if (alarmAllowed)
		{
			menu.add(AUDIO_ALARM_SOUND_GROUP, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		// Add share option if allowed
		if (shareAllowed)
		{
			menu.add(AUDIO_SHARE_GROUP, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	// method called when the user selects the specific context menu item
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedId = item.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if (selectedId == -1)
			return super.onContextItemSelected(item);

		// Branches that need a service intent store it here; it is started once after the switch.
		Intent intent = null;
		
		switch (item.getGroupId())
		{
		case AUDIO_TRACK_INFO_GROUP:
			if (playlist != null)
			{
				AudioItem itemToInfo = playlist.getItem(selectedId);
				if (itemToInfo != null)
				{
					// Showing the progress dialog triggers onPrepareDialog, which starts the fetch
					// for this item.
					pendingTrackItem = itemToInfo;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
			
		case AUDIO_RINGTONE_GROUP:
			if (ringtoneAllowed)
			{
				// Write-settings permission comes first on Android 6 and later, then storage
				// permission, then setAsRingtone; the chain continues in onActivityResult and
				// onRequestPermissionsResult.
				if (canWriteSettings())
					requestStoragePermission(AUDIO_RINGTONE_GROUP, selectedId);
				else
					requestWriteSettingsPermission(AUDIO_RINGTONE_GROUP, selectedId);
			}
			break;
		
		case AUDIO_NOTIFICATION_SOUND_GROUP:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestStoragePermission(AUDIO_NOTIFICATION_SOUND_GROUP, selectedId);
				else
					requestWriteSettingsPermission(AUDIO_NOTIFICATION_SOUND_GROUP, selectedId);
			}
			break;
		
		case AUDIO_ALARM_SOUND_GROUP:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestStoragePermission(AUDIO_ALARM_SOUND_GROUP, selectedId);
				else
					requestWriteSettingsPermission(AUDIO_ALARM_SOUND_GROUP, selectedId);
			}
			break;
			
		case AUDIO_SHARE_GROUP:
			if (shareAllowed)
			{
				int errorStringId = 0;
				Intent shareIntent = null;
				
				// Get the selected track's info
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(selectedId);
					if (item2 != null)
					{
						String nowPlayingText = describeTrack(item2);
						
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
						errorStringId = R.string.error_could_not_get_selected_item;
				}
				else
					errorStringId = R.string.error_no_playlist;
				
				if (errorStringId != 0)
					Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
			
		case AUDIO_DOWNLOAD_MANUAL_GROUP:
			if (playlist != null)
			{
				final AudioItem item2 = playlist.getItem(selectedId);
				if (item2 != null
					&& item2.isCacheable()
					&& !item2.type.isLiveStream()
					)
				{
					// Downloads directly through a bound cache service, otherwise through a
					// DOWNLOAD intent with auto-play off.
					if (audioCacheService != null)
						audioCacheService.download(item2.uri);
					else
					{
						intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item2.uri);
						intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
					}
				}
			}
			break;
			
		case AUDIO_DOWNLOAD_AUTO_GROUP:
			if (playlist != null)
			{
				final AudioItem selectedItem = playlist.getItem(selectedId);
				if (selectedItem != null
					&& selectedItem.isCacheable()
					&& !selectedItem.type.isLiveStream()
					)
				{
					// Fresh request codes keep these PendingIntents from matching, and so being
					// merged with, earlier ones.
					final int storeAndPlayRequestCode = IdGenerator.next();
					final Playlist selectedPlaylist = playlist;
					final String sampleTitle = selectedItem.title;
					final Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", selectedId);
					playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
					if (selectedPlaylist != null)
						playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", selectedPlaylist.id);
					playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204991_PlaylistManager.getPrefix());
					if (sampleTitle != null && !sampleTitle.isEmpty())
						playIntent.putExtra("com.evronor.thuglife.extra.TITLE", sampleTitle);
					final Intent loadIntent = Radio204991_PlaylistManager.createLoadIntent(this, "Radio204991_playlist.json");
					// The embedded load intent lets the player reload the saved playlist when the
					// finished download fires the play intent.
					playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent playPendingIntent = PendingIntent.getService(this, storeAndPlayRequestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						if (audioCacheService != null)
							audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
						else
						{
							final Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case AUDIO_CURRENT_PLAY_GROUP:
		case AUDIO_CURRENT_RESUME_GROUP:
			playTrack(selectedId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
			
		case AUDIO_CURRENT_PAUSE_GROUP:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& playlist.isCurrentIndex(selectedId)
				)
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
			
		case AUDIO_CURRENT_STOP_GROUP:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& playlist.isCurrentIndex(selectedId)
				)
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
			
		case AUDIO_CURRENT_RESET_GROUP:
			if (audioService != null && playlist != null)
			{
				boolean hasChanged = false;
				// Resets the player only for the current track, and in either case zeroes the
				// cached progress for the row when the cache service is bound; the list repaints
				// only if something was done.
				if (playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(selectedId)
					)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(selectedId), 0);
					
					hasChanged = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(selectedId), 0);
					hasChanged = true;
				}
				
				if (hasChanged)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case AUDIO_CACHE_DELETE_GROUP:
			if (playlist != null)
			{
				final AudioItem itemToDelete = playlist.getItem(selectedId);
				if (itemToDelete != null)
				{
					if (audioCacheService != null)
						audioCacheService.delete(itemToDelete.uri);
					else
					{
						intent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evronor.thuglife.extra.FROM_URI", itemToDelete.uri);
					}
				}
			}
			break;
			
		case AUDIO_CACHE_CANCEL_GROUP:
			// Cancelling a download needs a bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem itemToCancel = playlist.getItem(selectedId);
				if (itemToCancel != null)
					audioCacheService.cancelDownload(itemToCancel.uri);
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		if (intent != null)
			startService(intent);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// Always answers with the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before re-expanding the playlist.
			savePlaybackState();
			expandPlaylist();
			
	        getAnalyticsEvent();
	        getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.share:
		{
			String nowPlayingText = "";
			// Uses the service's now-playing text plus the uri of a cacheable item; without a
			// current service track it describes the playlist's current item; an empty result
			// falls back to the screen label.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, text);
				
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isCacheable())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = describeTrack(playlist.getCurrentItem());
			}
			
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
			
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
			
		// The shuffle items leave handled false, so the base class also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// method is responsible for producing meaningful string describing the track
	private String describeTrack(final AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String date = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				nowPlayingText = item.title;
				if (hasAlbum || hasArtist || hasDate)
				{
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += album;
						
						if (hasArtist)
							nowPlayingText += ", " + artist;
						if (hasDate)
							nowPlayingText += ", " + date;
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;

						if (hasDate)
							nowPlayingText += ", " + date;
					}
					else if (hasDate)
					{
						nowPlayingText += date;
					}
					nowPlayingText += ")";
				}
				
				if (item.isCacheable())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}
		
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Group ids identify context menu actions; 1, 2 and 3 double as permission request codes in
	 * requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int AUDIO_TRACK_INFO_GROUP = 6;
	private static final int AUDIO_RINGTONE_GROUP = 1;
	private static final int AUDIO_NOTIFICATION_SOUND_GROUP = 2;
	private static final int AUDIO_ALARM_SOUND_GROUP = 3;
	private static final int AUDIO_SHARE_GROUP = 4;
	private static final int AUDIO_CURRENT_PLAY_GROUP = 14;
	private static final int AUDIO_CURRENT_RESUME_GROUP = 15;
	private static final int AUDIO_CURRENT_PAUSE_GROUP = 16;
	private static final int AUDIO_CURRENT_STOP_GROUP = 17;
	private static final int AUDIO_CURRENT_RESET_GROUP = 18;
	private static final int AUDIO_DOWNLOAD_AUTO_GROUP = 11;
	private static final int AUDIO_DOWNLOAD_MANUAL_GROUP = 12;
	private static final int AUDIO_CACHE_CANCEL_GROUP = 13;
	private static final int AUDIO_CACHE_DELETE_GROUP = 19;

	/**
	 * True only when both sides exist and the service's playlist matches this one by
	 * Playlist.matches.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * No super call, so nothing runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		// Before Android 6 writing system settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		
		return result;
	}
	
	/**
	 * Keeps the pending request, then on OK opens the system write-settings screen for this
	 * package; onActivityResult continues with request code 50.
	 */
	private void requestWriteSettingsPermission(final int pendingCode, final int pendingType)
	{
		pendingRequestCode = pendingCode;
		pendingRequestType = pendingType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evronor.thuglife"));
					startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_PERMISSION_INTENT);
					break;
					
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by which; dismissing the dialog goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private static final int REQ_CODE_WRITE_SETTINGS_PERMISSION_INTENT = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQ_CODE_WRITE_SETTINGS_PERMISSION_INTENT:
			// Continues to the storage step only if write access is now granted and a request is
			// pending; otherwise the pending request is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					requestStoragePermission(pendingRequestCode, pendingRequestType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the group ids; an empty grantResults array, as when the request
		// is interrupted, sets nothing.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, including ones passed to the base class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Checks storage, a valid item and a non-live source, then starts SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type; a ringtone also needs telephony.
	 * Problems are reported with a toast.
	 */
	private void setAsRingtone(int adapterPosition, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		int stringErrorId = 0;
		AudioItem selectedItem = null;
		
		if (playlist != null)
		{
			selectedItem = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;
			if (selectedItem != null)
			{
				if (!selectedItem.type.isLiveStream())
				{
					// devices without telephony can't set a ringtone
					final boolean isPhone = hasPhoneService();
					// Notification and alarm sounds may be set on devices without telephony.
					if (isPhone || type != RingtoneManager.TYPE_RINGTONE)
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				
				return;
			}
			else
				stringErrorId = R.string.error_could_not_get_selected_item;
		}
		else
			stringErrorId = R.string.error_no_playlist;
		
		if (stringErrorId != 0)
		{
			Toast.makeText(this, stringErrorId, Toast.LENGTH_LONG).show();
			return;
		}
	}

	// method used to produce the name of a sound type
	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types used in this screen have names; any other type
		// throws IllegalArgumentException.
		final int resourceId;
		
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int overrideColor)
	{
		// A swatch of -1 leaves the controls background unchanged, but the override color is still
		// applied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColor(overrideColor);
	}

	/**
	 * An override of -1 takes the toolbar theme's primary color when the theme attribute resolves,
	 * else keeps textColor; the secondary color comes from the theme with textColor as its
	 * fallback. Only textColor is applied here: to the play, pause and stop icons, the title and
	 * the time.
	 */
	private void applyToolbarColor(int overrideColor)
	{
		if (overrideColor == -1)
		{
			final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				overrideColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeResId));
				textColor = overrideColor;
			}
		}
		else
		{
			textColor = overrideColor;
		}
		
		secondaryTextColor = textColor;
		final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, toolbarThemeResId), textColor);
		
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);
		
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(textColor);
		
		final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	// true when the playlist is built from resource tracks that need expanding
	private boolean playlistExpandable;
	
	// true while a configuration change is retaining this instance
	private boolean retainingConfig;
	
	@Override
	public void onDestroy()
	{
		// Stops any metadata fetch in progress and drops the pending item and service references
		// before the activity goes away.
		if (currentMetadataTask != null)
		{
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio204991_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/**
	 * Applies the mode to the service and the playlist and stores it as REPEAT_MODE; the options
	 * menu passes null text, so its changes show no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Writes the mode to both the local and the service playlist, which may be the same object,
	 * and stores it as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable playlist, an EXPANDED manager status expands again and SAVED
		// loads the saved copy if up to 24 hours old; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			final PlaylistStatus status = Radio204991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; otherwise any phone type
		// other than NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the cache
	 * path for it.
	 */
	static boolean isCachedFile(Radio204991 activity, String path)
	{
		return activity.audioCacheService != null && path != null && path.length() > 0
			&& new File(activity.audioCacheService.getCachedPath(path)).exists();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activities that may act as this screen's parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}
	
	/**
	 * With the refresh item present its action view is expanded to show progress; otherwise the
	 * request is remembered so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;
		refreshProgressActive = pending;
	}
	
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgressActive = false;
	}
	
	private MenuItem refreshItem;

	/**
	 * Forces the share item to always show with its icon, keeps the refresh item only when
	 * needsRefresh, and resumes progress that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressActive)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
}
