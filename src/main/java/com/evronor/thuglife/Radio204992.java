/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound for cache state. The playlist comes either straight from resource
 * arrays or from Radio204992_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents
 * and answers with local broadcasts that PlaylistManagerReceiver turns into the `playlist` field,
 * a service sync and a list refresh. onStart binds the audio service and registers three
 * receivers, and onStop saves, unbinds and unregisters them; AudioServiceReceiver updates the
 * buttons, time label, seek bar and blinker only while the service is playing this playlist.
 * Context menu groups route to ringtone setting (through storage and write-settings permission
 * flows), sharing, a track-info dialog fed by background metadata loaders, and cache downloads.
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
 * Acts as its own listener for the control buttons and for PlaylistAdapter row clicks and row
 * context menus, so the adapter is built with `this` passed as both listeners.
 */
public class Radio204992 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Set on a fresh launch that did not come from a notification, and then consumed by whichever
	 * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Index taken from the "AutoPlayTrack" extra of the launch intent, where -1 means no track was
	 * requested; it takes precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * These track-info values are filled by showTrackInfo or by the metadata callbacks, read by
	 * onPrepareDialog, and kept across recreation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while DIALOG_PROGRESS is up; it is saved across
	 * recreation so that onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can abort it.
	 */
	MetadataLoader pendingTask;
	/**
	 * Uri of the last live stream whose statistics came back empty; isNewBadUrl compares against
	 * it so the same stream is not queried again, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private static boolean enabled = true;
	/**
	 * Shared by every instance and consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors, and the share fallbacks pass
	 * it to ThemeColors.getLabel.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private Playlist playlist;
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Radio"; //NON-NLS
    }
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Builds a share line such as "Song (A, Alb, 1999)": the parentheses appear only when the
	 * artist, album or year is non-empty, and the parts are joined with ", " in that order. A
	 * cacheable item gets " " plus its uri appended. With no title the uri stands alone, and with
	 * a null item the text is empty. The result is always passed through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: with title "Song", no artist, album "Alb" and year "1999", the else
				// branch gives "Song (Alb, 1999)"; with only a year it gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isCacheable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
  		return getString(R.string.listening_to, result);
	}
	
	/**
	 * -1 means no ringtone request is waiting. Values 1, 2 and 3 select ringtone, notification or
	 * alarm and also serve as the permission request code, so onRequestPermissionsResult can tell
	 * them apart.
	 */
	private int pendingType = -1;
	/**
	 * Playlist position of the track waiting on a permission, paired with pendingType and reset to
	 * -1 together with it.
	 */
	private int pendingPosition = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colour that applyToolbarTheme replaces when the activity is created and again
	 * when the toolbar swatch arrives.
	 */
	private int textColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Runs the ringtone action at once when WRITE_EXTERNAL_STORAGE is already granted. Otherwise
	 * it either shows a rationale dialog or requests the permission directly, and
	 * onRequestPermissionsResult finishes the job using pendingPosition. An unknown type does
	 * nothing but clear the pending state.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The request was served synchronously, so nothing is left for the permission
			// callbacks to resume.
			pendingType = -1;
			pendingPosition = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingType is used as the request code so the result lands
									// in the matching case of onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio204992.this, new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
										}, pendingType);
									return;
								}
								
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Declining the rationale drops the pending request so that a
									// later permission result cannot apply it.
									pendingType = -1;
									pendingPosition = -1;
									return;
								}
								
								default:
								{
									pendingType = -1;
									pendingPosition = -1;
									return;
								}
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					};
				showConfirmDialog(msg, listener, cancelListener);
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly; pendingType and
				// pendingPosition stay set for the result callback.
				ActivityCompat.requestPermissions(this, new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
					}, type);
				return;
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver. Callers pass one day, or 0 when a track-info dialog was on
	 * screen.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
    	Intent startIntent = new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.action.LOAD", null, this, Radio204992_PlaylistManager.class); //NON-NLS
    	startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204992_playlist.json"); //NON-NLS
    	startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	startService(startIntent);
	}
	
	/**
	 * Can be invoked from a loader callback off the main thread, so all view and dialog work is
	 * posted to the handler. The pending task and item are cleared first, so a cancel of the
	 * progress dialog after the result arrives finds nothing to abort.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
						String sep = System.getProperty("line.separator"); //NON-NLS
						// StreamInfo.empty() is compared by reference; loaders that found nothing
						// report it, and it is then treated like a null result.
						if (info != null && info != StreamInfo.empty())
						{
							if (info.getTitle().length() > 0)
							{
								// With a stream title the dialog title becomes the item title, a
								// blank line, and the stream title, for example "My
								// Station\n\nNow: Song" with "\n" as the platform separator.
								trackInfoTitle = item.title + sep + sep + info.getTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							// Builds five lines: online or offline depending on whether status is
							// non-zero, current and unique listeners, peak, maximum, and bitrate,
							// each formatted from string resources.
							trackInfoShoutcast = 
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + 
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep + 
								getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						// A uri whose statistics could not be fetched is recorded as the last bad one.
						if ((info == null || info == StreamInfo.empty()) && isNewBadUrl(item.uri))
						{
							lastBadUrl = item.uri;
						}
					}
				});
		}
	}
	
    /**
     * Each tick flips the time label between visible and invisible, which makes it blink; it is
     * started on Paused and stopped on the other states and in onStop, where the label is forced
     * visible again.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable()
    	{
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
    private boolean blinkVisible = false;

	/**
	 * Refreshes the seek bar and time label from the service position and re-posts itself every
	 * 1000 ms while the service is playing; once playback stops, the chain ends. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		if (audioService != null)
    		{
	    		if (seekBar != null)
	    		{
					int playTime = audioService.getPosition();
		    		if (playTime != -1)
		    		{
		    			seekBar.setProgress(playTime);
		    			setTimeText(TimeFormat.format(playTime));
		    		}
		    		else
		    		{
		    			seekBar.setProgress(playTime);
		    			setTimeText("0:00");
		    		}
		    		if (audioService.isPlaying())
		    		{
		    			// The delay is posted on whichever view exists, the seek bar or the time
		    			// label, so the callback runs on the UI thread.
		    			seekBar.postDelayed(progressUpdater, 1000L);
		    		}
	    		}
	    		else
	    		{
					int playTime = audioService.getPosition();
		    		if (playTime != -1)
		    		{
		    			setTimeText(TimeFormat.format(playTime));
		    		}
		    		else
		    		{
		    			setTimeText("0:00");
		    		}
		    		if (audioService.isPlaying())
		    		{
		    			timeCurrentView.postDelayed(progressUpdater, 1000L);
		    		}
	    		}
    		}
    	}
    };
	
	/**
	 * Builds an empty automatic playlist carrying the name, shuffle mode and owner class, and
	 * hands it to the manager through its static setter before the EXPAND intent starts. The
	 * intent carries the resource array ids for files, titles, descriptions and types and asks for
	 * a save after expanding. The reply arrives as PLAYLIST_EXPANDED, and the refresh spinner runs
	 * until hideRefreshAction.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent startIntent = new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.action.EXPAND", null, context, Radio204992_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio204992/radio_playlist_4";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// The shuffle mode comes from playlistMode, so a stored user choice wins over the current
		// playlist's mode.
		expander.shuffleMode = playlistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio204992_PlaylistManager.setLoadedPlaylist(expander.build());
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204992_track_files);
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204992_track_titles);
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204992_track_descriptions);
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204992_track_types);
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204992_playlist.json"); //NON-NLS
		startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshAction();
	}
	
	/**
	 * Also records the text in statusText, which is saved across recreation and compared with
	 * R.string.no_track when playback stops.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private String statusText;
	
	private SeekBar seekBar;
	
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into the existing
	 * one. It then restores the saved scroll position and, when the service is already bound,
	 * consumes any pending autoplay request. It does nothing before onCreate has found the
	 * RecyclerView.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
    	if (recyclerView.getAdapter() == null)
    	{
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio204992));
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
    	restoreListPosition();
    	if (playlist != null && audioService != null)
    	{
	    	boolean isPlaying = false;
	    	// Autoplay fires only when the service is stopped, or is paused on a different
	    	// playlist. The flags are cleared either way, so a later refresh never autoplays.
	    	if (autoPlayTrack >= 0)
	    	{
	    		Playlist thisPlaylist = playlist;
	    		Playlist thatPlaylist = audioService.getPlaylist();
	    		boolean sames = thisPlaylist.matches(thatPlaylist);
				// Example: the service is paused on this same playlist, so sames is true and the
				// condition fails; the user's paused session is left alone even though the flags
				// are still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sames))
				{
					isPlaying = true;
				}
	    		if (isPlaying)
	    		{
	    			playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    		autoPlayPending = false;
	    	}
	    	else if (autoPlayPending)
	    	{
	    		Playlist thisPlaylist = playlist;
	    		Playlist thatPlaylist = audioService.getPlaylist();
	    		boolean sames = thisPlaylist.matches(thatPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sames))
				{
					isPlaying = true;
				}
				if (isPlaying)
				{
		    		playTrack(0);
				}
	    		autoPlayPending = false;
    		}
    	}
	}
	
    /**
     * Settings file shared under the AudioActivity name, holding the PLAYLIST_MODE and REPEAT_MODE
     * values written by setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences preferences()
    {
    	return getSharedPreferences("com.evronor.thuglife.AudioActivity", Context.MODE_PRIVATE);
    }
    
	/**
	 * Resolves the shuffle mode in priority order: the stored preference, then the current
	 * playlist, then the service, and finally SEQUENTIAL. A stored name that matches no
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode playlistMode()
	{
		Playlist.ShuffleMode result = null;
		String storedMode = preferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null)
		{
			result = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
    
    /**
     * Reads from the activity's own preferences, not from preferences(), and scrolls to the stored
     * index, or to 0 when nothing is stored.
     */
    private void restoreListPosition()
    {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
			int position = prefs.getInt("listIndex", 0);
    		if (layoutManager != null)
    		{
    			layoutManager.scrollToPosition(position);
    		}
    	}
    }
    
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index, and commits synchronously; onPause and the
     * refresh action call it.
     */
    private void saveListPosition()
    {
    	if (layoutManager != null)
    	{
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == RecyclerView.NO_POSITION)
    		{
    			position = 0;
    		}
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null)
	    		{
					editor.putInt("listIndex", position);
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
    
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession pendingRequest;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Dialog ids used with showDialog and removeDialog, dispatched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTING_PERMISSIONS = 50;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
    
    /**
     * True only when a service is bound, a playlist exists, and the service's playlist matches
     * this one; most UI updates from the service are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
    	boolean result = false;
    	if (audioService != null && playlist != null)
    	{
    		Playlist p = audioService.getPlaylist();
    		result = playlist.matches(p);
    	}
    	return result;
    }
    
    /**
     * False for a null uri or for the uri already recorded in lastBadUrl, so a stream that failed
     * once is not queried again.
     */
    private boolean isNewBadUrl(String uri)
    {
    	boolean result = false;
    	if (uri != null)
    	{
    		result = true;
    		if (uri.equals(lastBadUrl))
    		{
    			result = false;
    		}
    	}
		return result;
    }
    
	/**
	 * Despite its name, showPlay == true hides the play button and shows pause. That happens only
	 * when playback is running on this activity's playlist; playing another playlist still shows
	 * play. Both buttons are looked up lazily in case the view references were dropped in onStop.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPlay = false;
		if (isPlaying)
		{
			if (!isPlayingPlaylist())
			{
				showPlay = false;
			}
			else
			{
				showPlay = true;
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPlay)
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
			if (showPlay)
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
     * Before Android 6.0 (API 23) the system-settings write permission is granted at install, so
     * the check only applies on newer releases.
     */
    private boolean canWriteSettings()
    {
    	boolean result = true;
  	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
    		result = Settings.System.canWrite(this);
    	}
    	return result;
    }
	
    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTING_PERMISSIONS, and onActivityResult resumes the
     * request if access was granted. Cancel, dismiss or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
		pendingType = type;
		pendingPosition = position;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evronor.thuglife"));
							startActivityForResult(intent, REQUEST_WRITE_SETTING_PERMISSIONS);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
						
						default:
						{
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			};
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, dialogListener, cancelListener);
    }
    
	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
	 * listener covers back-press and outside-touch dismissal.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
    
    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady remembers the request
     * and onCreateOptionsMenu expands the item once it is built.
     */
    private void showRefreshAction()
    {
    	startProgressWhenReady = true;
    	if (refreshItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		startProgressWhenReady = false;
    	}
    }
    
    private void hideRefreshAction()
    {
    	if (refreshItem != null)
    	{
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
    }
    
	private static boolean isStorageMounted()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio, so only a device that reports
	 * PHONE_TYPE_NONE is refused as a ringtone target.
	 */
	private boolean hasPhoneRadio()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			result = true;
		}
		else
		{
			int type = tm.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Validates before delegating to SetRingtoneService: storage must be mounted, a playlist and a
	 * valid item must exist, and the item must not be a live stream. A ringtone, but not a
	 * notification or alarm sound, also needs a phone radio. The service receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
		    		item = playlist.getItem(position);
				}
		    	if (item != null)
		    	{
		    		PlayerType playerType = item.type;
		    		if (playerType.isLiveStream())
		    		{
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		    		}
		    		else
		    		{
		    			boolean hasPhoneRadio = hasPhoneRadio();
		    			if (hasPhoneRadio || type != RingtoneManager.TYPE_RINGTONE)
		    			{
		    				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		    				serviceIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", item);
		    				serviceIntent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    				serviceIntent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
		    				startService(serviceIntent);
		    			}
		    			else
		    			{
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		    		}
		    	}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reuses one Toast instance, so rapid shuffle or repeat toggles replace the text instead of
	 * stacking toasts; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which can be a
	 * different object, then persists the constant name under PLAYLIST_MODE for playlistMode to
	 * read back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = preferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode through its own setter, while this activity's playlist is changed
	 * directly; the name is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = preferences();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int id = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type); //NON-NLS
			}
		}
		return getString(id);
	}
	
	/**
	 * Lowercases the literal and appends a suffix, giving "radio_event".
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// Hands the service's current track position over to a freshly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds a different playlist object that matches the new one, the current
		// index is carried over. It uses the old index if it still points at the service's current
		// item, otherwise looks up that item in the new playlist, first by identity and then by
		// uri. A non-matching service playlist makes the method return without replacing anything.
		// The playback state is copied before the new playlist is installed.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureLoaded();
				if (current != playlist)
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}
					int ci = current.getCurrentIndex();
					// Example: the old index is 4, but the service now plays the track at uri X,
					// which is index 7 in the new list; indexOf or indexOfUri finds 7, and
					// setCurrentIndex(7) follows.
					if (ci == -1 || !AudioItem.areSame(current.getItem(ci), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							ci = newPlaylist.indexOf(item);
							if (ci == -1)
							{
								ci = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							ci = -1;
						}
					}
					if (newPlaylist.isValidIndex(ci))
					{
						newPlaylist.setCurrentIndex(ci);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// 3 is the same player type value this activity passes as PLAYER_TYPE in its play and
			// start intents.
			audioService.playerType = 3;
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
    }
    
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED adjusts the buttons, time label, seek bar and blinker and rebinds the rows;
     * POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if (isPlayingPlaylist())
    		{
	    		if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action))
	    		{
	    			String state = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
	    			intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState constant, because
					// valueOf does not accept anything else.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
					switch (currentState)
					{
						case Stopped:
						{
				    		if (seekBar == null)
				    		{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
				    		}
				    		if (seekBar != null)
				    		{
				    			seekBar.setProgress(0);
				    		}
				    		setTimeText("0:00");

			    			updatePlayPauseButtons(false);

							// The blinker is halted while stopped, preparing or playing, and runs
							// only on pause. Making the label visible as it stops keeps it from
							// staying hidden from an earlier cycle.
							if (blinker != null && timeCurrentView != null)
			    			{
			    				blinker.stop();
		    					timeCurrentView.setVisibility(View.VISIBLE);
			    			}

		    				// A stopped player clears the title, but a title that already reads
		    				// no_track is left unchanged.
		    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    				{
		    					setTrackTitle("");
		    				}
							break;
						}
						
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
						
						case Playing:
						{
				    		updateNowPlaying();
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
						
						default:
						{
							break;
						}
					}
			        // Rebinds every row so the list reflects the new playback state.
			        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		    	    		int currentPos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
		    	    		seekBar.setProgress(currentPos);
		    	    		setTimeText(TimeFormat.format(currentPos));
	    	    		}
	    	    		else
	    	    		{
		    	    		int currentPos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
		    	    		setTimeText(TimeFormat.format(currentPos));
	    	    		}
	    			}
	    			else
	    			{
	    				if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    				{
	    					String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
	    					// Empty text becomes no_track. Non-empty text is blanked while the
	    					// service is stopped and the title shows something other than
	    					// no_track, matching the Stopped branch.
	    					if (text == null || text.length() == 0)
	    					{
	    						text = getString(R.string.no_track);
	    					}
							else
							{
		    					if (audioService != null)
		    					{
		    						if (audioService.getState() == AudioService.PlaybackState.Stopped)
		    						{
			    	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			    	    				{
			    							text = "";
			    	    				}
		    						}
		    					}
							}
	    					
							setTrackTitle(text);
	    				}
	    				else
	    				{
	    					if (!"com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action))
	    					{
	    						if ("com.evronor.thuglife.broadcast.ERROR".equals(action))
	    						{
	    							String message = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
	    							if (message != null)
	    							{
										setTrackTitle(message);
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
    		}
    	}
    }
    
    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists are adopted with
     * repeat OFF and the resolved shuffle mode, synced into the service, shown, and, for a load,
     * saved back. A missing saved playlist triggers an expansion from resources, and an
     * ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if ("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			// Computed before `playlist` is replaced. It is true when a service exists and
    			// either has no playlist or holds one matching the old playlist; for example, a
    			// service playing another activity's playlist gives false, and that playlist is
    			// not replaced below.
    			boolean sync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = playlistMode();
				Playlist newPlaylist = Radio204992_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
		        	savePlaylist();
		        	if (sync)
		        	{
		    			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
		        	}
		    		updateNowPlaying();
	        		if (audioService != null && isPlayingPlaylist())
	        		{
	    	    		// A paused service gets the blinking time label again after the reload.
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
	    		if ("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    		{
	    			// No usable saved playlist exists, so it is rebuilt from the resource arrays.
	    			expandPlaylist();
	    		}
	    		else
	    		{
		    		if ("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    		{
		    			boolean sync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = playlistMode();
						Playlist newPlaylist = Radio204992_PlaylistManager.getLoadedPlaylist();
						if (newPlaylist != null)
						{
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshPlaylistView();
				        	if (sync)
				        	{
				    			audioService.setPlaylist(playlist);
				        		audioService.playerType = 3;
				        	}
						}
						// The spinner is stopped even when no playlist was handed back.
						hideRefreshAction();
		    		}
		    		else
		    		{
		    			if (!"com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    			{
		    				if ("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.ERROR".equals(action))
		    				{
		    					String statusString = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
		    					if (statusString != null)
		    					{
		    						// The STATUS extra must name a PlaylistStatus constant, or
		    						// valueOf throws.
		    						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		    		        		switch (status)
		    		        		{
		    							case ERROR_EXPANDING:
		    							{
		    		        				hideRefreshAction();
		    								break;
		    							}
		    							default:
		    			        		{
		    			        			break;
		    			        		}
		    		        		}
		    					}
		    				}
		    			}
		    		}
	    		}
    		}
    	}
    }
    
    /**
     * On connect, this activity adopts the service's playlist when it matches, or hands its own
     * playlist over when the service has none or an empty one. It then consumes any pending
     * autoplay request. The blinker restarts if the service is paused on this playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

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
            
    		if (playlist != null && audioService != null)
    		{
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if (playlist.matches(servicePlaylist))
    				{
    					// Using the service's instance keeps the current index and playback state
    					// that the service maintains visible to this activity and its adapter.
    					playlist = servicePlaylist;
    					audioService.playerType = 3;
    					audioService.setAutoPlay(false);
    					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    					if (adapter != null)
    					{
    						adapter.setPlaylist(servicePlaylist);
    					}
    				}
    			}
    			else
    			{
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    			}
    			// Example: the service is paused on another activity's playlist, so isPaused is
    			// true and matches is false, giving canAutoPlay == true; paused on this same
    			// playlist, it gives false.
    			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
    			if (autoPlayTrack >= 0)
    			{
    				if (canAutoPlay)
    				{
    					playTrack(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    				// An explicit track request wins; returning here keeps the generic autoplay of
    				// track 0 from also firing.
    				return;
    			}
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
    	public void onServiceDisconnected(ComponentName className)
    	{
        	serviceBound = false;
    	}
    };
    
    /**
     * On connect, sets the shared cache file as current and asks the service to merge this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat"); //NON-NLS
            audioCacheService.requestMerge("Radio204992_cache.dat"); //NON-NLS
        }
    	
        @Override
    	public void onServiceDisconnected(ComponentName className)
    	{
    		cacheBound = false;
    		pendingRequest = null;
    	}
    };
    
    /**
     * Moves the playlist cursor, reads the item through the adapter and, if both the item and the
     * service exist, sends a PLAY intent with TRACK_INDEX. Nothing happens before the service is
     * bound. If the connection is not reported as bound yet, it binds with the same intent.
     */
    private void playTrack(int position)
    {
    	if (playlist != null)
		{
    		playlist.setCurrentIndex(position);
		}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
    	if (item != null)
    	{
	    	if (audioService != null)
		    {
		    	audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;
		    	audioService.setAutoPlay(false);
		
		    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
		    	startService(playIntent);
		    	// updateNowPlaying sets the title only when trackTitleView is null, so clearing
		    	// the reference forces the new track's title to be written.
		    	trackTitleView = null;
		    	if (!serviceBound)
		    	{
		    		serviceBinding = true;
		    		bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		    	}
		    	else
		    	{
		    		updateNowPlaying();
		    	}
		    }
    	}
    }
    
    /**
     * Hands the current playlist to the manager through its static setter before the SAVE intent
     * starts, mirroring expandPlaylist.
     */
    private void savePlaylist()
    {
    	Intent startIntent = new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.action.SAVE", null, this, Radio204992_PlaylistManager.class);
    	startIntent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204992_playlist.json"); //NON-NLS
    	Radio204992_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(startIntent);
    }
    
    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's cached path exists.
     */
    private boolean isCachedFileAvailable(String path)
    {
    	return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }
    
	/**
	 * Reconciles cache entries with the files on disk and with playback, off the UI thread. The
	 * `radio` field must be set before execute, since every access goes through it. When anything
	 * changed, and the task was not cancelled, the list is rebound in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio204992 radio;
		
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			if (currentPlaylist != null && radio.audioCacheService != null)
			{
				// Cached entries stay marked cached only while CachePolicy.isCacheAllowed() is
				// true and the file exists; queued entries start downloading only when
				// isAutoDownloadEnabled() is true.
				boolean wifiConnected = CachePolicy.isCacheAllowed();
				boolean mobileAllowed = CachePolicy.isAutoDownloadEnabled();
				if (radio.audioService != null)
				{
					boolean matches = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem item = null;
					if (matches)
					{
						// The service's current item is used only when it plays this playlist;
						// otherwise the empty item is compared, so no row counts as the active
						// one.
						item = radio.audioService.getCurrentItem();
					}
					else
					{
						item = AudioItem.empty();
					}
			        int count = radio.playlist.size();
			        for (int i = 0; i < count; ++i)
					{
			        	if (isCancelled())
						{
							break;
						}
			        	
						AudioItem playlistItem = radio.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean itemMatches = playlistItem.isSameTrack(item);
							if (radio.audioCacheService.hasCache(uri))
            				{
	    			            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
	    			            if (cacheItem.cached)
								{
		    			            // Example: the entry is marked cached, but its file was
		    			            // deleted, so isCachedFileAvailable is false and the entry is
		    			            // unmarked.
		    			            if (!(wifiConnected && radio.isCachedFileAvailable(cacheItem.fileName)))
		    			            {
		    			            	radio.audioCacheService.setCached(uri, false);
		    			            	changed = true;
		    			            }
								}
	    			            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	    			            {
	    			            	if (wifiConnected && radio.isCachedFileAvailable(cacheItem.fileName))
	    			            	{
	    			            		radio.audioCacheService.setCached(uri, true);
	    			            	}
	    			            	else
	    			            	{
		    			            	radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
	    			            	}
	    			            	changed = true;
	    			            }
	    			            CacheItem.CacheState state = cacheItem.state;
	    			            if (mobileAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isCacheable())
									{
										PlayerType type = playlistItem.type;
										if (!type.isLiveStream())
										{
											radio.audioCacheService.download(playlistItem.uri);
										}
									}
	    			            }
	    			            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	    			            {
	    			            	// A PLAYING or STREAMING mark on a row that is not the
	    			            	// service's current track is turned into STOPPED.
	    			            	if (!matches || !itemMatches)
	    			            	{
	    			            		radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
		    			            	changed = true;
	    			            	}
	    			            }
            				}
							// The active row gets STREAMING or PLAYING while the service plays and
							// PAUSED while it is paused, according to what the service reports.
							if (matches && itemMatches)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
				    					radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
				    					radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (radio.audioService.isPaused())
								{
			    					radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
			        // Without a bound audio service, only the cached and downloaded flags are
			        // reconciled; entries in any other state are skipped by the continue
			        // statements and do not set changed.
			        int count = radio.playlist.size();
			        for (int i = 0; i < count; ++i)
					{
			        	if (isCancelled())
						{
							break;
						}
			        	
						AudioItem playlistItem = radio.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (radio.audioCacheService.hasCache(uri))
            				{
	    			            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
	    			            if (cacheItem.cached)
								{
	    			            	if (wifiConnected && radio.isCachedFileAvailable(cacheItem.fileName))
	    			            	{
	    			            		continue;
	    			            	}
	    			            	radio.audioCacheService.setCached(uri, false);
								}
	    			            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	    			            {
	    			            	if (wifiConnected && radio.isCachedFileAvailable(cacheItem.fileName))
	    			            	{
	    			            		radio.audioCacheService.setCached(uri, true);
	    			            	}
	    			            	else
	    			            	{
		    			            	radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
	    			            	}
	    			            }
	    			            else
	    			            {
	    			            	continue;
	    			            }
            					changed = true;
            				}
						}
					}
				}
			}
			else
			{
				if (radio.playlist != null)
				{
					AudioCacheService service = radio.audioCacheService;
				}
			}
			return changed;
		}
		
		/**
		 * Runs on the UI thread and rebinds every row only if the background pass reported a
		 * change.
		 */
		@Override
        final protected void onPostExecute(Boolean result)
        {
        	if (!isCancelled())
        	{
	        	if (result)
	        	{
			        if (radio.recyclerView != null)
			        {
				        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null)
						{
				        	adapter.notifyDataSetChanged();
						}
			        }
	        	}
        	}
        }
		
		@Override
        final protected void onCancelled()
        {
        }
	}
    
	/**
	 * A titleColor of -1 means it is resolved from the theme's toolbar_theme primary colour; if
	 * that style is missing, the previous textColor stays. The secondary colour is derived from
	 * the same style. The play, pause and stop icons are tinted, and the title and time labels are
	 * coloured.
	 */
	private void applyToolbarTheme(int titleColor)
	{
		if (titleColor == -1)
		{
    		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (styleId != 0)
    		{
    			titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, styleId));
    			this.textColor = titleColor;
    		}
		}
		else
		{
			this.textColor = titleColor;
		}
        this.secondaryColor = this.textColor;
		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
    		this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, styleId), this.textColor);
		}
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
    	TextView textView = (TextView)findViewById(R.id.track_title);
    	if (textView != null)
    	{
    		textView.setTextColor(this.textColor);
    	}
    	textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null)
    	{
    		textView.setTextColor(this.textColor);
    	}
		buttonView = (ImageView)findViewById(R.id.stop);
		if (buttonView != null)
		{
			buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
    /**
     * DIALOG_TRACK_INFO inflates the info layout into trackInfoView, which onPrepareDialog fills.
     * Closing it with OK or cancel clears showingTrackInfo. DIALOG_PROGRESS is an indeterminate
     * spinner whose cancel aborts the pending metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog result = null;
    	switch (id)
    	{
    		case DIALOG_TRACK_INFO:
    		{
    	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			result = 
    				new AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    					.setView(trackInfoView)
    						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    							{
    								@Override
    								public void onClick(DialogInterface dialog, int which)
    								{
    									showingTrackInfo = false;
    								}
    							}
    						)
    					.setOnCancelListener
    					(
    						new DialogInterface.OnCancelListener()
    						{
    							@Override
    							public void onCancel(DialogInterface dialog)
    							{
    								showingTrackInfo = false;
    							}
    						}
    					)
    					.create();
    			break;
    		}
    		case DIALOG_PROGRESS:
    		{
       			Context context = this;
       			result = new ProgressDialog(context);
    			ProgressDialog progressDialog = (ProgressDialog)result;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener
    			(
    				new DialogInterface.OnCancelListener()
    				{
    					@Override
    					public void onCancel(DialogInterface dialog)
    					{
    						// Only an active fetch is cancelled; once a result has cleared
    						// pendingTask, a late cancel changes nothing.
    						if (pendingTask != null)
    						{
    							pendingTask.cancel(true);
    							pendingTask = null;
    							pendingItem = null;
    							removeDialog(DIALOG_PROGRESS);
    						}
    					}
    				}
    			);
    			break;
    		}
    		default:
    		{
    			result = super.onCreateDialog(id);
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * For DIALOG_TRACK_INFO, each section's heading, divider and text are shown only when their
     * string is non-empty. For DIALOG_PROGRESS, preparing the dialog is what starts the metadata
     * fetch for pendingItem, so calling showDialog(DIALOG_PROGRESS) with that field set launches
     * the matching loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch (id)
    	{
    		case DIALOG_TRACK_INFO:
    		{
    			if (showingTrackInfo)
    			{
	    			if (trackInfoView != null)
	    			{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							// An empty or null title falls back to R.string.track_has_no_title.
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View view = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (view != null)
							{
								view.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (view != null)
							{
								view.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (view != null)
							{
								view.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (view != null)
							{
								view.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (view != null)
							{
								view.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (view != null)
							{
								view.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (view != null)
							{
								view.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (view != null)
							{
								view.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (view != null)
							{
								view.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									final ScrollView sv = scrollView;
									// The scroll is posted so it runs after layout, restoring the
									// offset saved in onSaveInstanceState.
									sv.post
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												sv.scrollTo(0, trackInfoScrollY);
											}
										}
									);
								}
							}
						}
						else
						{
							if (view != null)
							{
								view.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
    				}
    			}
    			break;
    		}
    		case DIALOG_PROGRESS:
    		{
    			final AudioItem item = pendingItem;
    			if (item != null)
    			{
    				// Live streams query stream statistics unless the uri is the last one that
    				// failed, in which case the dialog opens at once with empty info.
    				if (item.type.isLiveStream())
    				{
    					if (isNewBadUrl(item.uri))
    					{
	    					pendingItem = item;
	    					MetadataLoader.Callback callbacks = new MetadataLoader.Callback()
	    		            		{
	    								@Override
	    								public void onMetadataLoaded(StreamInfo info)
	    								{
	    									showTrackInfo(item, info);
	    								}
	    		            		};
	    					StreamInfoTask task = new StreamInfoTask(callbacks);
	    					pendingTask = task;
	    					task.execute(item.uri);
    					}
    					else
    					{
    						showTrackInfo(item, StreamInfo.empty());
    					}
    				}
    				else
    				{
    					pendingItem = item;
    					// Non-stream results ignore the StreamInfo argument and show only the
    					// item's title and description; the artist, album, year and stream fields
    					// are blanked.
    					MetadataLoader.Callback callbacks = new MetadataLoader.Callback()
	    		            	{
    								@Override
    								public void onMetadataLoaded(StreamInfo streamInfo)
    								{
    					    			pendingTask = null;
    					    			pendingItem = null;
    									if (handler != null)
    									{
    										handler.post
    										(
												new Runnable()
												{
													@Override
													public void run()
													{
														removeDialog(DIALOG_PROGRESS);
    								        			trackInfoArtist = "";
    													trackInfoAlbum = "";
    													trackInfoYear = "";
														trackInfoTitle = item.title;
														trackInfoDescription = item.description;
														trackInfoShoutcast = "";
														trackInfoScrollY = 0;
														showingTrackInfo = true;
	    								       			showDialog(DIALOG_TRACK_INFO);
													}
												}
    										);
    									}
    								}
	    		            	};
	    				// Bundled assets are read through an AssetFileDescriptor; any other uri
	    				// goes to HttpMetadataTask.
	    				boolean localAsset = item.isAsset();
    					if (localAsset)
    					{
    						AssetInfoTask task = new AssetInfoTask(callbacks);
    		    			pendingTask = task;
    		    			try
    		    			{
    		    				String filename = item.uri;
    		    				String folder = playlist != null ? playlist.folder : null;
    		    				if (folder != null && !"".equals(folder)) //NON-NLS
    		    				{
    		    					// Example: folder "music" and uri "a.mp3" open the asset
    		    					// "music/a.mp3"; a null or empty folder uses the uri as it is.
    		    					filename = folder + "/" + filename;
    		    				}
    		    				AssetFileDescriptor afd = getAssets().openFd(filename);
    		    				task.execute(afd);
    		    			}
    		    			catch (IOException e)
    		    			{
    		    				// If the asset cannot be opened, the dialog still opens with the
    		    				// item's own title and description.
    		    				e.printStackTrace();
    		    				pendingTask = null;
    		    				pendingItem = null;
    							if (handler != null)
    							{
    								handler.post
    								(
    									new Runnable()
    									{
    										@Override
    										public void run()
    										{
    											removeDialog(DIALOG_PROGRESS);
    					        				trackInfoArtist = "";
    											trackInfoAlbum = "";
    											trackInfoYear = "";
    											trackInfoTitle = item.title;
    											trackInfoDescription = item.description;
    											trackInfoShoutcast = "";
    											trackInfoScrollY = 0;
    											showingTrackInfo = true;
    					    					showDialog(DIALOG_TRACK_INFO);
    										}
    									}
    								);
    							}
    		    			}
    	   				}
    					else
    					{
		    				HttpMetadataTask task = new HttpMetadataTask(callbacks);
		    				pendingTask = task;
    						task.execute(item.uri);
    					}
    				}
    			}
    			else
    			{
    				// Without a pending item, for example after the fetch finished before a
    				// recreation, the spinner is simply removed.
    				if (handler != null)
    				{
        				handler.post(new Runnable()
        					{
        						@Override
        						public void run()
        						{
        							removeDialog(DIALOG_PROGRESS);
        							showingTrackInfo = false;
        						}
        					});
    				}
    			}
    			break;
    		}
    		default:
    		{
    			break;
    		}
    	}
    }
	
	/**
	 * Negative positions are ignored; any other row click plays that track.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Previous and Next go through the service only when it plays this playlist;
	 * otherwise they just move the local cursor and rebind the rows. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
			    	audioService.setPlaylist(playlist);
			    	audioService.playerType = 3;
			    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			    	startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							if (isPlayingPlaylist())
					    	{
								Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
								startService(playIntent);
					    	}
							else
							{
								if (playlist != null)
								{
									playlist.previous();
							        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							        if (adapter != null)
							        {
							        	adapter.notifyDataSetChanged();
							        }
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								if (isPlayingPlaylist())
						    	{
									Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(playIntent);
						    	}
								else
								{
									if (playlist != null)
									{
										playlist.next(Playlist.AdvanceMode.MANUAL);
								        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								        if (adapter != null)
								        {
								        	adapter.notifyDataSetChanged();
								        }
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (id == R.id.indicator_shuffle)
								{
				        			if (playlistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				        			{
				        				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
										setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
									}
				        			else
				        			{
				        				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
										setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
				        			}
								}
								else
								{
									if (id == R.id.indicator_repeat)
									{
				        				// A missing playlist or mode counts as OFF, so the first
				        				// tap selects ONE_TRACK.
				        				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				        				switch (repeatMode)
				        				{
											case ALL_TRACKS:
											{
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											}
											
											case ONE_TRACK:
											{
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											}
											
											case OFF:
											{
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											}
			 								
											default:
											{
												break;
											}
				        				}
									}
								}
							}
						}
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
    
    /**
     * Saves the in-flight track-info item, the dialog state and text, the refresh flags and the
     * status title; the dialog's scroll offset is saved only while it is showing, and onCreate
     * reads all of these back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
		if (pendingItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * Share is forced into an always-visible action with its icon, or removed when disabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started here. Without the refresh item, refreshItem is nulled so the show
     * and hide helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.radio_list_options_menu,  menu);
		MenuItem item = null;
   		if (showShareAction)
		{
    		item = menu.findItem(R.id.share);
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
		{
    		menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			item = menu.findItem(R.id.refresh);
			refreshItem = item;
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
	    else
	    {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(menuInflater, menu, false); 
    }
    	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	/**
	 * Shuffle choices leave handled false, so the superclass also sees them, while the repeat
	 * choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;									
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newShuffleMode, null);
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(newShuffleMode, null);
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.share:
			{
				String title = "";
				// The share text prefers the service's now-playing text, unless it is blank or
				// no_track, adding the uri of a cacheable current item; without a service track it
				// falls back to the playlist's current item through buildNowPlayingText.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
					{
						title = "";
					}
					else
					{
						title = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isCacheable())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
            	// When no title could be built, the share text falls back to listening_to filled
            	// with ThemeColors.getLabel for the accent color.
            	String text = title.length() == 0 ? getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor)) : title;
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain"); //NON-NLS
            	intent.putExtra(Intent.EXTRA_TEXT, text);
            	startActivity(intent);
            	handled = true;
            	break;
			}
			
			// The list position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can scroll back to it.
			case R.id.refresh:
			{
				handled = true;
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			default:
			{
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item); 
	}
	
	/**
	 * The menu item id carries the playlist position and the group id selects the action: 1 to 3
	 * set a sound, 4 shares, 6 opens track info, 11 to 13 download, download-and-play or cancel,
	 * 14 and 15 play, 16 to 18 pause, stop or reset, and 19 deletes the cached copy. Unknown
	 * groups and items without an id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem currentItem)
	{
		int itemId = currentItem.getItemId();
		if (itemId != -1)
		{
			int groupId = currentItem.getGroupId();
			switch (groupId)
			{
				case 1:
				{
					// Each sound type first needs the system write-settings permission, and the
					// storage permission is then handled inside setRingtoneWithPermission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						AudioItem item = null;
						if (playlist != null)
						{
							item = playlist.getItem(itemId);
							if (item != null)
							{
	        					String title = buildNowPlayingText(item);
	        					if (title.length() == 0)
	        					{
	        						title = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
	        					}
			                	intent = new Intent(Intent.ACTION_SEND);
			                	intent.setType("text/plain"); //NON-NLS
			                	intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// showDialog triggers onPrepareDialog, which starts the fetch for this
							// item.
							pendingItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}

				case 11:
				{
			       	if (playlist != null)
		    		{
			       		AudioItem item = playlist.getItem(itemId);
			       		if (item != null && item.isCacheable())
			       		{
				       		PlayerType type = item.type;
				       		if (!type.isLiveStream())
							{
					    		// A fresh request code keeps each PendingIntent distinct, because
					    		// PendingIntents differing only in extras would otherwise be
					    		// reused.
					    		int requestCode = IdGenerator.next();
					    		Playlist p = playlist;
					    		String title = item.title;
					    		
					    		Intent intent = new Intent("com.evronor.thuglife.audio.action.PLAY", null, this, AudioService.class);
					    		intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", itemId);
					    		intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
					    		if (p != null)
								{
									intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", p.id);
								}
					    		intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204992_PlaylistManager.getActionPrefix());
					    		if (title != null && !title.isEmpty())
					    		{
					    			intent.putExtra("com.evronor.thuglife.extra.TITLE", title);
					    		}
					    		Intent loadIntent = Radio204992_PlaylistManager.createLoadIntent(this, "Radio204992_playlist.json");
					    		// Carries a ready-made load request, so the playlist can be
					    		// reloaded from its saved file when the download finishes and
					    		// playback is triggered.
					    		intent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					    		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					    		if (pendingIntent != null)
					    		{
					    			// With the cache service bound, the download is requested
					    			// directly; otherwise an intent starts the service with the
					    			// uri, the autoplay flag and the play PendingIntent.
					    			if (audioCacheService != null)
					    			{
					    				audioCacheService.download(item.uri, false, true, pendingIntent);
					    			}
					    			else
					    			{
						    			Intent downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    			downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
						    			downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
						    			downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", pendingIntent);
						    			startService(downloadIntent);
					    			}
					    			eventName();
					    			getActivityTitleForAnalytics();
					    		}
					    		else
					    		{
					    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					    		}
							}
			       		}
		    		}
					break;
				}

				case 12:
				{
			       	if (playlist != null)
		    		{
			       		AudioItem item = playlist.getItem(itemId);
			       		if (item != null && item.isCacheable())
			       		{
				       		PlayerType type = item.type;
				       		if (!type.isLiveStream())
							{
					    		Intent downloadIntent;
					    		if (audioCacheService != null)
					    		{
					    			audioCacheService.download(item.uri);
					    		}
					    		else
					    		{
					    			downloadIntent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    			downloadIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
					    			downloadIntent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
					    			startService(downloadIntent);
					    		}
							}
			       		}
		    		}
					break;
				}

				case 13:
				{
			       	if (playlist != null && audioCacheService != null)
		    		{
			       		AudioItem item = playlist.getItem(itemId);
			       		if (item != null)
			       		{
		       				audioCacheService.cancelDownload(item.uri);
			       		}
		    		}
					break;
				}
				
				case 14:
				case 15:
				{
					playTrack(itemId);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
						{
		    		    	audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
						{
			    	    	audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
						{
		    		    	audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The playback reset applies only when the service plays this
							// playlist; in both branches the entry's cache progress is set to 0 by
							// its uri.
							audioService.resetPlayback();
				       		if (audioCacheService != null)
				    		{
				    			// The entry's cache progress is reset to 0 by its uri, whether or
				    			// not it was the playing track.
				    			audioCacheService.setProgress(playlist.getUri(itemId), 0);
				    		}
			                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                if (adapter != null)
			                {
			                	adapter.notifyDataSetChanged();
			                }
						}
						else
						{
				       		if (audioCacheService != null)
				    		{
				    			audioCacheService.setProgress(playlist.getUri(itemId), 0);
				                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				                if (adapter != null)
				                {
				                	adapter.notifyDataSetChanged();
				                }
				    		}
						}
					}
					break;
				}
				
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
		   		    		if (audioCacheService != null)
		   		    		{
		   		    			audioCacheService.delete(item.uri);
		   		    		}
		   		    		else
		   		    		{
		   		    			Intent deleteIntent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		   		    			deleteIntent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
		   		    			startService(deleteIntent);
		   		    		}
						}
					}
					break;
				}
				
				default:
				{
					return super.onContextItemSelected(currentItem);
				}
			}	    		
		}
		else
		{
			return super.onContextItemSelected(currentItem);
		}
		return true;
	}
	
	/**
	 * Adds the track-info entry when the row has an item, then the sound and share entries allowed
	 * by their flags, using the group ids that onContextItemSelected dispatches on and the row
	 * position as the item id. A ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
    	AudioItem item = null;
    	if (playlist != null && playlist.isValidIndex(position))
    	{
	    	item = playlist.getItem(position);
	    	if (item != null)
	    	{
	    		menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);	    			
	    	}
	    	else
	    	{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	        if (ringtoneEnabled && hasPhoneRadio())
	        {
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled)
	        {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled)
	        {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled)
	        {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
    	}
	}

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Returning from the write-settings screen resumes the stored request only if access is now
     * granted and both pending values are set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
			case REQUEST_WRITE_SETTING_PERMISSIONS:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingPosition != -1)
					{
						setRingtoneWithPermission(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    
    /**
     * The request code is the sound type set by setRingtoneWithPermission. After handling any
     * result, granted or not, both pending values are cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    		case 1:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
    			}
				break;
    		}
    		case 2:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
    			}
				break;
    		}
    		case 3:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
    			}
				break;
    		}
            default:
        	{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        	}
    	}
    	pendingType = -1;
    	pendingPosition = -1;
    }
    
    
    /**
     * Inflates the control stub before looking up the buttons, which live in radio_controls. It
     * restores the saved dialog and refresh state and reads the autoplay extras. If the manager is
     * idle, it either loads the saved playlist or builds one from the resource arrays right away.
     * If the manager is busy, it waits for its broadcast and shows the spinner while expanding.
     * The ad banner, the display rotation and the toolbar colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio204992_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the ids that the inflated layout itself declares.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(this);
		}
		boolean showingInfo = false;
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				// A saved in-flight fetch counts as showing info, so the playlist load below does
				// not use the one-day age limit.
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean openedFromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			openedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        // Example: a first launch from the launcher sets it true, while a recreation or a launch
        // from a notification leaves it false.
        autoPlayPending = ((savedInstanceState == null && !openedFromNotification));
        
        if (!Radio204992_PlaylistManager.isLoadingOrExpanding(this))
        {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio204992_track_types, R.array.Radio204992_track_files);
	        if (playlistExpandable)
	        {
	            needRefreshAction = true;
	            // 24 * 60 * 60 * 1000 gives 86,400,000 ms, one day; with a track-info dialog
	            // showing or pending, 0 is passed instead.
	            loadPlaylist(!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L);
	        }
	        else
	        {
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.name = "Radio204992/radio_playlist_4";
    			Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio204992_track_files, R.array.Radio204992_track_titles, R.array.Radio204992_track_descriptions, R.array.Radio204992_track_types);
	    		resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		resourceExpander.shuffleMode = playlistMode();
	    		resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
	    		resourceExpander.ownerClassName = getClass().getName();
	    		playlist = resourceExpander.build();
				refreshPlaylistView();
	        }
        }
        else
        {
	        if (savedInstanceState == null)
	        {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Radio204992_track_types, R.array.Radio204992_track_files);
		        // Only a fresh start recomputes these flags; a recreation keeps the restored
		        // values.
		        needRefreshAction = playlistExpandable;
	        }
        	if (Radio204992_PlaylistManager.isExpanding(this))
        	{
				showRefreshAction();
        	}
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
		applyToolbarTheme(-1);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Coming back to the activity re-syncs an expandable playlist from the manager's recorded
     * status: EXPANDED expands again, and SAVED reloads with the one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
	        AdManager.reset();
        	PlaylistStatus status = Radio204992_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED)
        	{
			    expandPlaylist();
        	}
        	else
        	{
        		if (status == PlaylistStatus.SAVED)
        		{
        			loadPlaylist(86400000L);
        		}
        	}
        }
    }
    
    /**
     * Persists the visible list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
		saveListPosition();
		retainingInstance = false;
    }
    
    /**
     * Binds the audio service unless a bind is already under way. It registers each receiver only
     * if it is not registered already, since onStop nulls them. It then syncs the now-playing
     * display.
     */
    @Override
    public void onStart()
    {
    	super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
	    	Intent startIntent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
	    	startIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		if (ringtoneReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if (playlistReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        {
				broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
		updateNowPlaying();
    }
    
	
    /**
     * Writes the title only when trackTitleView is null, that is after onStop or playTrack dropped
     * the reference; it also sets the time and buttons and starts the one-second progress updates
     * while playing.
     */
    private void updateNowPlaying()
    {
    	if (audioService != null)
    	{
    		if (isPlayingPlaylist())
    		{
	    		if (audioService.hasCurrentTrack())
	    		{
	    			if (trackTitleView == null)
	    			{
						setTrackTitle(audioService.getNowPlayingText());
	    			}
	        		int playTime = audioService.getPosition();
	        		if (playTime != -1)
	        		{
	        			setTimeText(TimeFormat.format(playTime));
	        		}
	        		else
	        		{
	        			setTimeText("0:00");
	        		}
	        		if (audioService.isPlaying())
	        		{
			   			if (timeCurrentView != null)
			   			{
			   				timeCurrentView.postDelayed(progressUpdater, 1000L);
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
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the service and unregisters all three receivers. The blinker
     * is stopped and the time label made visible. Cached views are dropped so the next start looks
     * them up again, and the refresh spinner is collapsed.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	if (playlistExpandable && !Radio204992_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		if (serviceBound || serviceBinding)
    	{
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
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
		hideRefreshAction();
    }
    
    /**
     * Aborts any metadata fetch still running and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy()
    {
    	if (pendingTask != null)
    	{
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
        super.onDestroy();
    }
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	/**
	 * A titleColor of -1 leaves the controls' background alone; buttonColor may also be -1, in
	 * which case applyToolbarTheme resolves the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int buttonColor)
	{
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(buttonColor);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio204992_activity_title);
	}

	@Override
	protected void setContentView()
	{
   		setContentView(R.layout.audio_main);
	}

    
}
