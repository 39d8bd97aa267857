/*
 * Activity that lists a fixed radio playlist and drives AudioService with intents for play, pause,
 * stop, previous and next. Its context menu adds ringtone, sharing, track info and audio cache
 * actions. When Playlist.isExpandable is true, the playlist comes from Radio75838_PlaylistManager,
 * which takes LOAD, EXPAND and SAVE intents and answers with broadcasts that
 * Radio75838$PlaylistManagerReceiver handles; otherwise it is built straight from resource arrays.
 * onStart binds the service and registers three receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them. The receivers and helper callbacks read and write the
 * package-visible fields, such as playlist, audioService and statusText, directly.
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
import android.text.format.DateUtils;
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

public class Radio75838 extends SherlockListActivity implements View.OnClickListener {

	
    /**
     * Name given to the playlist built from resources, both in onCreate and in expandPlaylist, so
     * both builds carry the same name.
     */
    private static final String PLAYLIST_RESOURCE = "Radio75838/radio_playlist_402707_389039_75838"; 
    /**
     * Stored playlist file named in every LOAD, EXPAND and SAVE request, so all three requests act
     * on the same file.
     */
    private static final String PLAYLIST_FILE = "Radio75838_playlist.json";

    private static boolean firstRun = true;
 
    /**
     * Shared by all instances; onCreate asks it for the action bar background of the "list" page.
     */
    private static ActionBarStyler pageFactory = new ActionBarStyler();

	private static final String DESCRIPTION_TEXT_COLOR = "#bebebe";
    
	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeColors.getAccentColor, and the share
	 * text falls back to the theme label for this value.
	 */
	int themeId = -1;
	
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;     
	
	private Radio75838$PlaylistManagerReceiver playlistReceiver; 
	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private android.os.AsyncTask loadTask;
	/**
	 * Replaced by the playlist receiver whenever the manager reports a loaded or expanded
	 * playlist, and may be null until then.
	 */
	Playlist playlist;
	android.os.AsyncTask playlistLoader;
	/**
	 * True when the track resources call for expansion. It survives rotation through the instance
	 * state and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a create without saved state. updateListAdapter uses it to start track 0
	 * once and then clears it.
	 */
	boolean firstResume;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * List scroll state kept from onSaveInstanceState or onRestoreInstanceState until onResume
	 * applies it once and drops it.
	 */
	private Parcelable listState;
	/**
	 * Set only while the options menu keeps its refresh item; showProgress and hideProgress swap
	 * its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showProgress call made before the menu existed, so onCreateOptionsMenu can
	 * replay it. It is also saved across rotation.
	 */
	private boolean progressPendingAction;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
 		
	/**
	 * Inflated when dialog 2 is created and filled in onPrepareDialog; onSaveInstanceState reads
	 * its scroll view.
	 */
	private View trackInfoView;	
	/**
	 * Decides whether onPrepareDialog fills dialog 2 and whether the dialog's scroll offset is
	 * saved.
	 */
	boolean showingTrackInfo;	
	/**
	 * Track whose info the progress dialog 3 is fetching. It is saved under GettingTrackInfo, and
	 * its presence on restore forces a fresh playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The six trackInfo strings are saved and restored with the instance. In dialog 2 an empty
	 * title shows track_has_no_title, and any other null or empty field hides its heading, line
	 * and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Fetch started for dialog 3; onDestroy cancels it.
	 */
	MetadataLoader<?> currentTrackTask;
	/**
	 * Scroll offset of the info dialog. It is saved only while the dialog shows and is restored
	 * through TrackInfoScrollRunnable.
	 */
	int trackInfoScrollY;
		
	/**
	 * Bound audio service, cleared in onDestroy. Callers check it before use, either directly or
	 * through isPlayingThisPlaylist.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Together with serviceBound, keeps onStart and playTrack from binding twice. onStop unbinds
	 * if either flag is set and then clears both.
	 */
	private boolean serviceBindRequested = false;
	boolean serviceReady;
	private Radio75838$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * When null, the download and delete actions fall back to intents sent to AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	
	private Radio75838$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These five flags gate the ringtone, notification, alarm and share entries of the context
	 * menu and their handlers. The last one decides whether the options menu uses a
	 * ShareActionProvider.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;	

	
	/*
	 * Controls and panels in the main view
	 */  	
	private int listOffset;	
	/**
	 * Looked up lazily by setTimeText; stopProgressTicker stops the ticker only once this is set.
	 */
	TextView timeCurrentView;
	/**
	 * Dropped by playTrack and onStop so setTitleText looks it up again. updateNowPlaying sets the
	 * title only while this is null.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Cleared in onStop. resetSeekBar looks it up again, while the position broadcast handler
	 * skips it when null.
	 */
	SeekBar seekBar;
	/**
	 * Last text given to setTitleText, an empty string included. The service receiver compares it
	 * with the no_track string, and it survives rotation.
	 */
	String statusText;

    boolean resumeRequested = false;
	
    /*
     * Handler for posting work to the UI thread
     */
	private final Handler handler = new Handler();   
	
	/*
	 * Display rotation recorded in onCreate().
	 */
	private int displayRotation = -1;
	
    /**
     * Used for both bind calls and for the unbind in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
	
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
		
	/**
	 * Ticker started while playback is paused and stopped when playback
	 * resumes or stops.
	 */
	BlinkTimer progressUpdater = new BlinkTimer(new TickCallback(this));
		
	/**
	 * Task for updating the position text view while playing
	 */
	Runnable positionUpdater = new PositionUpdater(this);
	
	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back, so a renamed key here
	 * must be renamed there too.
	 */
	@Override   
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Also kept in the field, which onResume applies and then clears.
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable("listState", listState);
	    if (pendingTrackItem != null)
	        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The offset is written only when the dialog is showing and has its scroll view; otherwise
	    // onCreate reads the default 0.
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
	    outState.putBoolean("StartProgressWhenActionReady", progressPendingAction);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Only the list state is read here; every other key is read in onCreate.
	    listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Saves the current list position in the playlist.
	 */
	private void saveListPosition() {
	    // Records the index of the first visible row and its pixel offset from the top, which
	    // updateListAdapter reads back through setSelectionFromTop. For an empty list the offset
	    // is 0.
	    int index = getListView().getFirstVisiblePosition();    
	    View v = getListView().getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
	    // Mode 0 is Context.MODE_PRIVATE, the activity's own preferences file.
	    SharedPreferences prefs = getPreferences(0);
	    if (prefs != null) {
	        SharedPreferences.Editor edit = prefs.edit();
	        if (edit != null) {
	            edit.putInt("listIndex", index);
	            edit.putInt("listTop", top);
	            // The playback state and current index are stored only when a playlist exists.
	            if (playlist != null) {
	                edit.putString("playerState", playlist.playbackState.name());
	                edit.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            edit.commit();
	        }
	    }
	}
	
	/**
	 * Returns true if the playlist loaded in the AudioService is this
	 * activity's playlist.
	 * 
	 * @return  true if the service and a playlist exist and the service
	 *          holds this playlist, false otherwise
	 */
	final boolean isPlayingThisPlaylist() {
		// Both sides must be non-null before Playlist.matches decides. The service receiver uses
		// this to drop every broadcast while the service is on another playlist or on none.
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Returns true if the track with the given location has a cached file.
	 */
	boolean isTrackCached(String uri) {
		// The checks short-circuit, so getCachedPath is never called with a null service or with a
		// null or empty location.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Sends LOAD to the playlist manager. The answer comes back to the playlist receiver as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver expands instead.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {     
	     
		// load the playlist for this activity
		Intent intent = new Intent("com.evronor.thuglife.Radio75838.PlaylistManager.action.LOAD", null, this, Radio75838_PlaylistManager.class);
		
		// set the file to load and the maximum age of the file in milliseconds
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// onCreate passes 0 while a track info request is being restored and one day otherwise;
		// onRestart passes one day.
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);		
	}
	
	
	
/**
 * Method which sets the ringtone to the specified audio file. 
 *
 * The audio type can be one of the following values:
 *
 * 	<ul>
 * 	<li>RingtoneManager.TYPE_RINGTONE
 *	<li>RingtoneManager.TYPE_NOTIFICATION 
 *	<li> RingtoneManager.TYPE_ALARM 
 *	</ul>
 *
 * @param trackPosition  the position of the audio item in the list view 
 * @param ringtoneType the type of ringtone to set
 */
private void setRingtone(final int trackPosition, int ringtoneType) {
	
	// Checks run in this order: external storage mounted, playlist present, position valid, not a
	// live stream, and phone service for the ringtone type. The first check that fails shows a
	// long toast and nothing is sent.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		if (playlist != null) {
			AudioItem currentItem = null;
			// An out-of-range position leaves currentItem null, which reports that the item could
			// not be got.
			if (playlist.isValidIndex(trackPosition)) {
				currentItem = playlist.getItem(trackPosition);	
			}
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					Toast.makeText(Radio75838.this, 
							getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), 
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Radio75838.this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
				} else {
					// Building the intent and passing the argument and the context
					Intent intent = new Intent(Radio75838.this, SetRingtoneService.class);
					// The service receives the item, the playlist folder and the type; its result
					// broadcast goes to Radio75838$SetRingtoneReceiver.
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", ringtoneType);	
					
					// Launching the service
					startService(intent);        	
				}
			} else {
				Toast.makeText(Radio75838.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio75838.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	} else {
    	// getTypeLabel throws for any type other than the three RingtoneManager types, even on
    	// this failure path.
    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    			getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}

	/**
	 * Returns the display label for a RingtoneManager type.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label;
		// Maps the three RingtoneManager types to their labels; any other value throws instead of
		// returning a default.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Builds the "listening to" text for a track: its title with artist,
	 * album and year in parentheses, or its location if it has no title.
	 */
	private String buildTrackTitle(AudioItem item) {
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with
		// only an album "B" the result is "Song (B)".
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album and year is
				// non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// The location is appended after a space only for items whose location is
				// shareable.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				// Without a title, the location is used as it is, whether shareable or not, or an
				// empty string when there is none.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		// Every path goes through the listening_to format, an empty title included.
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Installs or refreshes the list adapter for the current playlist, restores the saved scroll
	 * position, and on the first resume may start playback.
	 */
	void updateListAdapter(ListView lv) {
		
		if (lv != null) {
			// The first call creates the adapter; later calls hand the new playlist to the
			// existing adapter.
			if (getListAdapter() == null) {
				setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_radio75838));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// scroll to the last saved position in the list view
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Uses the row and pixel offset written by saveListPosition, or 0 and 0 when
				// nothing was saved.
				getListView().setSelectionFromTop(index, top);
			}
			// firstResume is cleared only when the playlist and the service both exist, so a call
			// made before the service connects leaves it for a later call.
			if (firstResume && playlist != null && audioService != null) {
				boolean correctTrackLoaded = playlist.matches(audioService.getPlaylist());
				 // Example: a stopped service, or one active on another playlist, gets track 0 of
				 // this playlist.
				 if (audioService.isStopped() || (audioService.isActive() && !correctTrackLoaded)) {
					// on the first start of this activity, play the first track in this playlist
					playTrack(0);
				}
				firstResume = false;
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track and player state where it is the same playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist simply takes the new one below, and the new playlist
			// keeps its own index and state.
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// The field is compared here, not newPlaylist. When the playlist receiver calls
				// this, it has already set the field to newPlaylist, so a service playlist that
				// doesn't match reaches the early return below.
				if (!servicePlaylist.matches(playlist)) {
					// A service on an unrelated playlist keeps that playlist and is left
					// untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is used only when its item is the service's
					// current item. Otherwise the new list is searched for that item, first by
					// item and then by location.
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
					// Example: a current item absent from the new list yields -1, which
					// isValidIndex rejects, so the new list keeps its own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied whenever the service had a playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Repeat mode given to each newly loaded or expanded playlist. It returns OFF and does not
	 * read the REPEAT_MODE preference that setRepeatMode writes.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be
	 * separate objects, and stores it under PLAYLIST_MODE. A null or empty message shows no toast,
	 * as on the options-menu path.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
        
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist serviceList = null;
		
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null 
				&& message.length() > 0) {
			showToast(message);
		}
	
	}
	
	/**
	 * Updates the service through its setter and the activity's playlist directly, then stores the
	 * mode under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null 
				&& message.length() > 0) {
			showToast(message);
		}
	}
	
    /**
     * Null or empty text is ignored.
     */
    private void showToast(String messageText) {    	
    	
    	if (messageText != null && messageText.length() > 0) {
    		
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		
	    	if (toast != null) {
	    		toast.setText(messageText);
	    		toast.show();
	    	}
    	}
    }
    
	/**
	 * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
	 * service holds this playlist; play shows otherwise. A button missing from the layout is
	 * skipped.
	 */
	void updatePlayPauseButtons(boolean playing) {
		
		boolean isPlaying = (playing && isPlayingThisPlaylist());
		
	    // PLAY button visibility
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}    
	    if (playButton != null) {
		    if (isPlaying) {
		    	playButton.setVisibility(View.GONE);
		    } else {
		    	playButton.setVisibility(View.VISIBLE);
		    } 
	    }
	    
	    // PAUSE button visibility
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Stops the progress ticker and shows the time text again.
	 */
	void stopProgressTicker() {
		// Does nothing until timeCurrentView has been looked up, since both the ticker and the
		// view must exist.
		if (progressUpdater != null && timeCurrentView != null) {
			progressUpdater.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called while the service is paused on this playlist, both from the state receiver and after
	 * a playlist load.
	 */
	void startProgressTicker() {
		if (progressUpdater != null) {
			progressUpdater.start();
		}
	}

	/**
	 * Resets the seek bar and the time text.
	 */
	void resetSeekBar() {
		// Looks the seek bar up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Marks the position as current, gives the playlist to the service with autoplay off and sends
	 * the play action with TRACK_INDEX. It needs the list adapter to be set.
	 */
	private void playTrack(int trackPosition) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		
		// The item is read from the list adapter; a null item or a missing service sends nothing.
		AudioItem currentItem = (AudioItem) getListAdapter().getItem(trackPosition);
		
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Building the intent and passing the argument
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// setting the track's position
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", trackPosition);
			
			// Launching the service
			startService(intent);  	
			
			// Dropped so the next setTitleText looks the view up again.
			trackTitleView = null;
			
			// Before the service is bound, a bind with the same intent is requested; once bound,
			// the display is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	void setTimeText(String timeText) {
	    // set the element in the control panel
	    if (timeCurrentView == null) {
	        timeCurrentView = (TextView)findViewById(R.id.time_current);
	    }
	    if (timeCurrentView != null) {
	        timeCurrentView.setText(timeText);
	    }
	}
	
	/**
	 * statusText is recorded even when the view cannot be found.
	 */
	void setTitleText(String titleText) {
	    // set the element in the control panel
	    statusText = titleText;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(titleText);
	    }
	}
	
	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	final void expandPlaylist() {
	    // Builds a playlist from the name and modes alone, makes it the manager's current playlist
	    // and sends EXPAND with the resource array ids. The progress indicator stays until the
	    // receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	    Intent intent = new Intent("com.evronor.thuglife.Radio75838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75838_PlaylistManager.class);
	
	    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    builder.name = PLAYLIST_RESOURCE; builder.source = PlaylistSource.AUTOMATIC;
	    builder.shuffleMode = getPlaylistMode(); builder.repeatMode = RepeatMode.OFF;
	    builder.ownerClassName = getClass().getName(); Playlist pl = builder.build();
	    if (pl != null) {
	        // Set before the request is sent, since the intent carries only resource ids and the
	        // file name.
	        Radio75838_PlaylistManager.setCurrentPlaylist(pl);
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75838_track_files);
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75838_track_titles);
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75838_track_descriptions);
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75838_track_types);
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	        // The receiver's expanded branch does not call savePlaylist; the save is requested
	        // here instead.
	        intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        // Shows progress now, or marks it as pending if the menu is not built yet.
	        showProgress();
	    } else {
	        Toast.makeText(this, R.string.unable_to_expand_playlist, 
	                Toast.LENGTH_LONG).show();
	        // When the build fails, the list is refreshed with whatever playlist the activity
	        // already holds.
	        updateListAdapter(getListView());
	    }
	}
	
	/** 
	 * Gets the current playlist mode (SEQUENTIAL or SHUFFLE).
	 * 
	 * @return SEQUENTIAL or SHUFFLE (default is SEQUENTIAL if mode cannot
	 *         be determined for any reason)
	 */
	final ShuffleMode getPlaylistMode() {
	    // The activity's playlist wins, then the service's mode, then SEQUENTIAL when neither
	    // exists.
	    ShuffleMode mode = null;
	    if (mode == null) {        
	        if (playlist != null) {
	            mode = playlist.shuffleMode;
	        } else if (audioService != null) {
	            mode = audioService.getShuffleMode();
	        } else {
	            // Default to SEQUENTIAL
	            mode = ShuffleMode.SEQUENTIAL;
	        }
	    }
	    return mode;
	}
	
	/**
	 * Returns true if this device has phone service or false if it
	 * doesn't.
	 * 
	 * @return true if this has phone service or false if it can't make
	 *         phone calls
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as having none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Picks the text in this order: the service's now-playing text when it has a current track,
	 * then this playlist's current track through buildTrackTitle, then the theme label. Each is
	 * wrapped in listening_to.
	 */
	private Intent buildShareIntent() {
		
		String nowPlaying = "";		
		
		if (audioService != null 
	    		&& audioService.hasCurrentTrack()) {
			
			String audioText = audioService.getNowPlayingText();
			// The no_track placeholder is never put into the shared text.
			if (audioText != null && audioText.length() > 0
					&& !audioText.equals(getString(R.string.no_track))) {
		    	nowPlaying = getString(R.string.listening_to, audioText);
			}
			
	    	AudioItem audioItem = audioService.getCurrentItem();
	    	// Example: text "Song" and a shareable location give the listening_to text, a space
	    	// and then the location; with no usable text, only the location remains.
	    	if (audioItem != null 
					&& audioItem.hasShareableUri()) {
	    		if (nowPlaying.length() > 0) {
	    			nowPlaying += " ";
	    		}
	    		nowPlaying += audioItem.uri;		    		
	    	}
    	} else if (playlist != null  && playlist.getCurrentIndex() != -1) {
    		nowPlaying = buildTrackTitle(playlist.getCurrentItem());
    	}
    	
		if (nowPlaying.length() == 0) {
    		nowPlaying = getString(R.string.listening_to, 
    				ThemeColors.getLabel(this, themeId));
    	}
    	
		// Build and return the share intent
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	// The text goes out as plain text in EXTRA_TEXT, so any app that accepts ACTION_SEND with
    	// text can take it.
    	shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);	
		return shareIntent;
	}	
	
	/**
	 * Updates the play/pause button states and the time now 
	 * displayed.
	 */
	final void updateNowPlaying() {
		// show the play state of the current track
    	if (audioService != null && isPlayingThisPlaylist()) {
	    	// Only reached when the service holds this playlist; otherwise the display is left as
	    	// it is.
	    	if (audioService.hasCurrentTrack()) {
	    		// The title is set only after the view reference was dropped; otherwise the
	    		// NOW_PLAYING_TEXT_CHANGED handler keeps it current.
	    		if (trackTitleView == null) {
	    			setTitleText(audioService.getNowPlayingText());
	    		}	    		
	    		int position = audioService.getPosition();
		    	// -1 means no position is known, which is shown as 0:00.
		    	if (position != -1) {
		    		String timeDisplay = TimeFormat.format(position);
		    		setTimeText(timeDisplay); 
		    	}  else {
		    		setTimeText("0:00");
		    	}		    	
		    	// Posts positionUpdater on the time view one second later, and only while the
		    	// service is playing.
		    	if (audioService.isPlaying() && timeCurrentView != null) {
					// start the position updating task in the main handler
					timeCurrentView.postDelayed(positionUpdater, 1000);			
			    }  

	    	} else {
	    		setTimeText("0:00");
	    	}
    	
	    	// The buttons follow the service's own playing flag, which updatePlayPauseButtons
	    	// checks again against this playlist.
	    	updatePlayPauseButtons(audioService.isPlaying());
    	}		
	}

	/**
	 * Without the refresh item, the request is remembered in progressPendingAction for
	 * onCreateOptionsMenu.
	 */
	private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPendingAction = false;
        } else {
            progressPendingAction = true;
        }	    
	}
	
	/**
	 * Always clears the pending flag, so a hidden progress is not replayed when the menu is built.
	 */
	final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPendingAction = false;
	}
	
	/**
	 * The manager takes the playlist from its static current slot, so the playlist is set there
	 * before SAVE is sent.
	 */
	final void savePlaylist() {
	    Intent intent = new Intent("com.evronor.thuglife.Radio75838.PlaylistManager.action.SAVE", null, this, Radio75838_PlaylistManager.class);
	    intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	    Radio75838_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);  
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
    public void onClick(View view) { 
    	
    	if (view != null) {
    		
	    	int viewId = view.getId();

	    	// Play sends the activity's current index, or 0 without a playlist.
	    	if (viewId == R.id.play) {
	    		
	    		if (audioService != null) {
	    			// The play button first hands this playlist to the service, even when the
	    			// service was on another one.
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
	    			// Building the intent and passing the argument
	    			Intent intent = new Intent(audioService.getPlayAction(), null, Radio75838.this, audioService.getClass());
	    			
	    			// setting the track index and the player type
    				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
    				intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", trackIndex);			
    				intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);

    				// Launching the service
    				startService(intent);        
	    		}	    		
	    		
	    	} else if (viewId == R.id.pause) {	    		

	    		if (audioService != null) {				
	    			// Building the intent and passing the argument
	    			Intent intent = new Intent(audioService.getPauseAction(), null, Radio75838.this, audioService.getClass());
	    				    			       
        			// Launching the new service
    				startService(intent);
    			} 
	    		
	    	} else if (viewId == R.id.stop) {

		    	if (audioService != null) {			    			
		    		// Building the intent and passing the argument
		    		Intent intent = new Intent(audioService.getStopAction(), null, Radio75838.this, audioService.getClass());
		    			    			       
				    // Launching the new service
		    		startService(intent);
		    	} 
	    		
	    	}  else if (viewId == R.id.prev) {
	    		
	    		// When the service is on this playlist, the service moves itself. Otherwise only
	    		// the activity's own playlist moves and the list redraws, which leaves playback
	    		// alone.
	    		if (isPlayingThisPlaylist()) {	
	    			
	    			// Building the intent and passing the argument
		    		Intent intent = new Intent(audioService.getPrevAction(), null, Radio75838.this, audioService.getClass());
	    			
	    			// Launching the service
	    			startService(intent);  
	    			
	    		} else if (playlist != null) {
	    			
	    			// move to the previous track in this activity's playlist only
	    			playlist.previous();
	    			
					BaseAdapter tlAdapter = (BaseAdapter)getListAdapter();
					// update the list view
					if (tlAdapter != null) {					
						tlAdapter.notifyDataSetChanged();
					}	
					
	    		} else {
		    		//show the 'no playlist' toast
		    		Toast.makeText(this, R.string.error_no_playlist,
		    				Toast.LENGTH_LONG).show();
	    		}
	    		
	    	} else if (viewId == R.id.next) {

	    		// Same split as for previous, with the local playlist advancing in MANUAL mode.
	    		if (isPlayingThisPlaylist()) {	
	    			
	    			// Building the intent and passing the argument
		    		Intent intent = new Intent(audioService.getNextAction(), null, Radio75838.this, audioService.getClass());
		    		
	    			// Launching the service
	    			startService(intent);  
	    			
	    		} else if (playlist != null) {
	    			
	    			// move to the next track in this activity's playlist only
	    			playlist.next(AdvanceMode.MANUAL);
	    			
					BaseAdapter tlAdapter = (BaseAdapter)getListAdapter();
					// update the list view
					if (tlAdapter != null) {					
						tlAdapter.notifyDataSetChanged();
					}	
					
	    		} else {
		    		//show the 'no playlist' toast
		    		Toast.makeText(this, R.string.error_no_playlist,
		    				Toast.LENGTH_LONG).show();
	    		}
	    		
	    	} else if (viewId == R.id.indicator_shuffle_box) {			
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}	    		
	    	} else if (viewId == R.id.indicator_repeat_box) {
	    		
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
				// counts as OFF.
				switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF) {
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
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
	    
	    // Each known group returns true even when its feature flag is off, so super only sees
	    // unknown groups.
	    boolean result = false;
	
	    // The item id is the list row set in onCreateContextMenu; adding listOffset gives the same
	    // playlist index as there.
	    int trackPosition = menuItem.getItemId();
	    if (trackPosition != -1) {
	        trackPosition += listOffset;
	        switch (menuItem.getGroupId()) {
	            case 1: // ringtone
	                if (ringtoneEnabled) {
	                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
	                } 
	                result = true; 
	                break;
	            case 2: // notification sound
	                if (notificationSoundEnabled) {
	                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
	                } 
	                result = true;
	                break;
	            case 3: // alarm sound
	                if (alarmSoundEnabled) {            
	                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
	                } 
	                result = true;
	                break;
	            case 4: // share
	                if (shareEnabled) {
	                    Intent shareIntent = null;
	                    if (playlist != null) {
	                        // The share intent describes this row's track, not the one that is
	                        // playing.
	                        AudioItem item = playlist.getItem(trackPosition);
	                        if (item != null) {
		                    	String nowPlaying = buildTrackTitle(item);		                    	
		                    	if (nowPlaying.length() == 0) {
		                    		nowPlaying = getString(R.string.listening_to, 
		                    				ThemeColors.getLabel(this, themeId));
		                    	}
		                    	
		        				// Build and return the share intent
		                    	shareIntent = new Intent(Intent.ACTION_SEND);
		                    	shareIntent.setType("text/plain");
		                    	shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);	                        
	                        } else {
	                            Toast.makeText(this,
	                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                
	                        }
	                    } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }                    
	                    // start the sharing activity
	                    if (shareIntent != null) {
	                        startActivity(shareIntent);
	                    }
	                } 
	                result = true; 
	                break;
	            case 6: // track info
	                if (playlist != null) {
	                    AudioItem item = playlist.getItem(trackPosition);
	                    if (item != null) {
	                        item.type.isLiveStream();
	                        pendingTrackItem = item;
	                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the
	                        // fetch for pendingTrackItem.
	                        showDialog(3);                
	                    }
	                }
	                result = true;
	                break;
	            case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackPosition);
                        // Only cacheable, non-live items are downloaded. With the service
                        // connected it is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts it.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        	if (audioCacheService != null) {
                        		audioCacheService.download(item.uri, false, true, null);
                        	} else {           	
                        		Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", 
                        				null, getApplicationContext(), AudioCacheService.class);
                        		//Set the argument of the service  	
                        		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                        		intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
                        		startService(intent); 
                        	}         
                        } 
                    }
                    result = true;
	                break;
	            case 12: // download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackPosition);
                        // Same as download and play, but the intent fallback sends AUTOPLAY false.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        	if (audioCacheService != null) {
                        		audioCacheService.download(item.uri, false, false, null);
                        	} else {           	
                        		Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD", 
                        				null, getApplicationContext(), AudioCacheService.class);
                        		//Set the argument of the service  	
                        		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                        		intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
                        		startService(intent); 
                        	}         
                        } 
                    }
                    result = true;
	                break;
	            case 13: // cancel download
                    // Cancelling needs the connected cache service; there is no intent fallback.
                    if (playlist != null
                    		&& audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackPosition);
                        if (item != null) {
                        	audioCacheService.cancelDownload(item.uri);
                        }                        
                    }                	
                    result = true;
	                break;
	            // Groups 14 and 15 both play the row.
	            case 14:
	            case 15: // play
	                playTrack(trackPosition);
	                result = true;
	                break;
	            case 16: // pause the current track
		        	// Acts only when the service holds this playlist and the row is its current
		        	// track.
		        	if (audioService != null && playlist != null
		        			&& playlist.matches(audioService.getPlaylist())
		        			&& playlist.isCurrentIndex(trackPosition)) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getPauseAction(), 
		    					null, Radio75838.this, audioService.getClass());
			    		startService(intent);	 
		        	}   
		        	result = true;
		            break;
	            case 17: // stop the current track
		        	// Same condition as for pause.
		        	if (audioService != null && playlist != null
		        			&& playlist.matches(audioService.getPlaylist())
		        			&& playlist.isCurrentIndex(trackPosition)) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getStopAction(), 
		    					null, Radio75838.this, audioService.getClass());
			    		startService(intent);	 
		        	}               	
		            result = true;
		            break;
	            case 18: // remove the cached copy
	                if (audioService != null && playlist != null) {
	                    boolean removed;
	                    // If the row is the playing track, playback is reset first; in both cases
	                    // the cache progress for its location is set to 0 and the list redraws.
	                    // Without the cache service, a row that isn't current is left as it is.
	                    if (playlist.matches(audioService.getPlaylist())
	                            && playlist.isCurrentIndex(trackPosition)) {
	                        audioService.playerType = 3;
	                        audioService.setAutoPlay(false);
	                        audioService.resetPlayback();
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
	                        }
	                        removed = true;
	                    } else if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
	                        removed = true;
	                    } else {
	                        removed = false;
	                    }
	                    if (removed) {
	                        BaseAdapter tlAdapter = (BaseAdapter)getListAdapter();
	                        if (tlAdapter != null) {
	                            tlAdapter.notifyDataSetChanged();
	                        }
	                    }
	                }
	                result = true;
	                break;
	            case 19: // delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackPosition);
                        if (item != null) {                        
                        	// Deletes through the service when it is connected, otherwise through
                        	// a DELETE intent.
                        	if (audioCacheService != null) {
                        		audioCacheService.delete(item.uri);
                        	} else {                        		
                        		Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE", 
                        				null, getApplicationContext(), AudioCacheService.class);
                        		//Set the argument of the service  	
                        		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
                        		startService(intent); 
                        	}        
                        } 
                    }       	
                    result = true;
	                break;
	            default:
	                break;
	        }
	    }
	    // Only unknown groups, or an id of -1, reach super.
	    return (result ? result : super.onContextItemSelected(menuItem)); 
	}

	 /**
	  * Sets up the layout, controls and action bar and restores the saved fields. It then builds
	  * the playlist from resources, asks the manager to load it, or waits for a load or expansion
	  * already running.
	  */
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.audio_list);
	        
	        ViewStub bottomMenuStub = (ViewStub) findViewById(R.id.music_controls); 
	        if (bottomMenuStub != null) {
	        	bottomMenuStub.setLayoutResource(R.layout.radio_controls);
	        	// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
	        	bottomMenuStub.setInflatedId(-1); 
	            View v = bottomMenuStub.inflate();
	            if (v == null) {
	                // music menu not used in layout; hide the stub
	            	bottomMenuStub.setVisibility(View.GONE);
	            } else {
	            	TextView titleView = (TextView)v.findViewById(R.id.track_title);
	            	if (titleView != null) {
	                	// An unparsable colour leaves the default text colour in place.
	                	try {
	                		titleView.setTextColor(android.graphics.Color.parseColor(DESCRIPTION_TEXT_COLOR));   	 
	                    } catch (IllegalArgumentException e) {
	                    	// illegal color argument; fall back to default
	                    }    
	            	}
	            }
	        }

	        // reference the player controls by ID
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
	        
	        if (themeId == -1) {
	        	themeId = ThemeColors.getAccentColor(this);
	        }
	        
	        ActionBar actionBar = getSupportActionBar();
	        
	        if (actionBar != null) {
	        	
	        	ShareHelper.setupActionBar(actionBar, false, pageFactory.getBackground(this, "list"));
	        	
	        	ShareHelper.applyTheme(this, actionBar, themeId);             
            } 
	        
	        ListView listView = getListView();
	        // Long presses on rows then reach onCreateContextMenu.
	        registerForContextMenu(listView); 
	        
		    View frosting = findViewById(R.id.background_frosting);
		    if (frosting != null) {
		    	frosting.setBackgroundColor(2134061875);
		    }
		    
			// True when a track info request was pending, which forces a load with a maximum age
			// of 0.
			boolean isNewState = false;
			if (savedInstanceState != null) {
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
				if (pendingTrackItem != null) {
					isNewState = true;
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
                    // The restored text is shown at once, which also records it in statusText
                    // again.
                    setTitleText(statusText);
                }                   
				progressPendingAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
			
	        // Drives the one-time start of track 0 in updateListAdapter.
	        firstResume = (savedInstanceState == null);
	        
            // If the manager is already busy, its broadcast will deliver the playlist, so only the
            // flags are set and progress is shown for an expansion.
            if (!Radio75838_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio75838_track_types, R.array.Radio75838_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // Age 0 while a track info request is being restored, one day otherwise.
                    loadPlaylist((showingTrackInfo || isNewState) ? 0 : DateUtils.DAY_IN_MILLIS);
                } else {
                    // A non-expandable playlist is built from the four resource arrays and shown
                    // at once, without the manager.
                    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.name = PLAYLIST_RESOURCE; builder.addTracks(this, 
                            R.array.Radio75838_track_files, R.array.Radio75838_track_titles, 
                            R.array.Radio75838_track_descriptions, R.array.Radio75838_track_types);
                    builder.source = PlaylistSource.AUTOMATIC; builder.shuffleMode = getPlaylistMode();
                    builder.repeatMode = RepeatMode.OFF; builder.ownerClassName = getClass().getName(); playlist = builder.build();
                    updateListAdapter(listView);
                }
            } else {
                // With saved state, these flags were already restored above.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio75838_track_types, R.array.Radio75838_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Radio75838_PlaylistManager.isExpanding(this)) {
                    showProgress();
                }    
            }

	        // make sure the user can only change the media volume
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);	  	        
	        
	 		ActivityHooks.onCreate(this);

            ThemeHelper.apply(this);
	        
			// The rotation is recorded once per create.
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
	    }

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 

	        super.onCreateContextMenu(menu, v, menuInfo);    

	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;   
	        
	        // Entries use the row position as their id; the selection handler adds listOffset
	        // again to reach this same index.
	        int trackPosition = info.position + listOffset;
	        
	    	// No entries are added without a playlist or for an out-of-range index.
	    	if (playlist != null
	    			&& playlist.isValidIndex(trackPosition)) {
	    		
	    		AudioItem item = playlist.getItem(trackPosition);
	    		if (item != null) {
	    			menu.setHeaderTitle(item.title);
	    			// Track info is offered only for a real item.
	    			menu.add(6, 
	    					info.position, 0, R.string.audio_context_menu_track_info);
	    		} else {
	    		    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
	            // The ringtone entry needs phone service as well as the flag, matching the check
	            // in setRingtone.
	            if (ringtoneEnabled && hasPhoneService()) {
	                menu.add(1, info.position, 
	                        0, R.string.audio_context_menu_ringtone);		            	
	            }
	            if (notificationSoundEnabled) {
	                menu.add(2, info.position,
	                        0, R.string.audio_context_menu_notification_sound);		            	
	            }
	            if (alarmSoundEnabled) {
	                menu.add(3, info.position, 
	                        0, R.string.audio_context_menu_alarm_sound);
	            }
	            if (shareEnabled) {
	                menu.add(4, info.position, 
	                        0, R.string.audio_context_menu_share);
	            }
	    	} 
	    }
	    
	    @Override
	    protected Dialog onCreateDialog(int dialogType) {
	        
	        Dialog dialog = null;
	        
	        // 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress dialog;
	        // other ids go to super.
	        switch (dialogType) {
	            case 0:
	                dialog = DialogFactory.create(this);
	                break;
	            case 2:
	                // does the layout inflation required by this dialog, but it doesn't populate it.
	                // that's done in the onPrepareDialog function, which is prior to showing the dialog.               
	                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	                // The view is inflated once here and filled in onPrepareDialog each time the
	                // dialog is shown.
	                dialog = new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
	                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
	                    .setOnCancelListener(new TrackInfoCancelListener(this))
	                    .create();
	                break;
	            case 3:
	                ProgressDialog pdialog = new ProgressDialog(this);
	                dialog = pdialog;
	                pdialog.setMessage(getString(R.string.getting_track_info));
	                pdialog.setIndeterminate(true);
	                // Cancelling the progress dialog is handled by ProgressCancelListener.
	                pdialog.setOnCancelListener(new ProgressCancelListener(this));            
	                break;
	            default:
	                dialog = super.onCreateDialog(dialogType);
	                break;
	        }
	        return dialog;
	    }
	    

	  	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			
	        MenuInflater menuInflater = getSupportMenuInflater();

	        // inflate the menu for this view	
			menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
			// set the menu's ShareActionProvider if available
			if (shareActionEnabled) {
			    // The provider gets a share intent built now, so it describes the track at the
			    // time the menu is created.
			    MenuItem shareItem = menu.findItem(R.id.share);
			    if (shareItem != null) {
			        ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
			        shareProvider.setShareHistoryFileName("share_history.xml");
			        shareProvider.setShareIntent(buildShareIntent());
			    }
	        } else {
	            menu.removeItem(R.id.share);
			}

			// inflate the common menu items
	        menuInflater.inflate(R.menu.default_options_menu, menu);
	        
	        // refreshMenuItem exists only while the refresh item is kept, and a progress request
	        // made earlier is replayed here.
	        if (needRefreshAction) {
	            refreshMenuItem = menu.findItem(R.id.refresh);
	            if (progressPendingAction) {
	                showProgress();
	            }
	        } else {
	            refreshMenuItem = null;
	            menu.removeItem(R.id.refresh);
	        }
	        
			return super.onCreateOptionsMenu(menu);			 
		}

		@Override
		protected void onDestroy() {
			// The hook runs before super. After that, the info task is cancelled and the
			// references to the service, the pending item and the artwork are dropped.
			ActivityHooks.onDestroy(this);						
			
			super.onDestroy();	
			
			AudioService svc = audioService;
					    
			// cancel any running track info task
			if (currentTrackTask != null) {
			    currentTrackTask.cancel(true);
			    currentTrackTask = null;
			} 
			
			pendingTrackItem = null;
			
			audioService = null;
		
			// clean up album artwork
			if (albumArtView != null) {
				albumArtView.setImageDrawable(null);
				albumArtView.setBackgroundDrawable(null);
				albumArtView = null;
			}
		}

		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
			
			// Adds listOffset to map the row to a playlist index; negative results are ignored.
			int trackPosition = position + listOffset;
			
			if (trackPosition >= 0) {
				playTrack(trackPosition);
			}
			
			super.onListItemClick(l, v, position, id);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// When done is false, the item goes on to ShareHelper and then to super. The shuffle
			// items leave it false, and the repeat items set it only when a playlist exists.
			boolean done = false;
			
			switch (item.getItemId()) {
    		case R.id.stop:
		    	if (audioService != null) {			    			
		    		// Building the intent and passing the argument
		    		Intent intent = new Intent(audioService.getStopAction(), null, Radio75838.this, audioService.getClass());
		    			    			       
				    // Launching the new service
		    		startService(intent);
		    	} 
				done = true;
				break;			
    		case R.id.refresh:
    		    // Saving the position first lets updateListAdapter restore it once the expansion
    		    // arrives.
    		    saveListPosition();
    		    expandPlaylist();
				done = true;
				break;
			case R.id.share:
			    startActivity(buildShareIntent());
				done = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:				    
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					done = true;
				}				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					done = true;
				}				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					done = true;
				}			
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				// Shows the no_current_track toast whether or not a playlist exists.
				Toast.makeText(this, 
						R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				done = true;
				break;								
			}
						
			return (done ? true : 
						ShareHelper.handleOptionsItem(this, item) ? true : 
							super.onOptionsItemSelected(item));	
		}

		@Override
		protected void onPause() {
			ActivityHooks.onPause(this);
			      
			super.onPause();
			
			// Stores the scroll position and playback state each time the activity leaves the
			// foreground.
			saveListPosition();
			
			retainingInstance = false;
		}

	    @Override
	    protected void onPrepareDialog(int id, Dialog dialog) {
	        super.onPrepareDialog(id, dialog);
	        // Dialog 2 is filled only while showingTrackInfo is set.
	        if (id == 2) {
	            if (showingTrackInfo && trackInfoView != null) {
	                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	                if (tv != null) {
	                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                        tv.setText(trackInfoTitle);
	                    } else {
	                        tv.setText(getString(R.string.track_has_no_title));
	                    }
	                }
	                View hv = trackInfoView.findViewById(R.id.artist_heading);
	                View lv = trackInfoView.findViewById(R.id.artist_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                    if (hv != null) {
	                        hv.setVisibility(View.VISIBLE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null) {
	                        tv.setText(trackInfoArtist);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                    if (hv != null) {
	                        hv.setVisibility(View.GONE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.GONE);
	                    }
	                    if (tv != null) {
	                        tv.setVisibility(View.GONE);
	                    }
	                }
	                hv = trackInfoView.findViewById(R.id.album_heading);
	                lv = trackInfoView.findViewById(R.id.album_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                    if (hv != null) {
	                        hv.setVisibility(View.VISIBLE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null) {
	                        tv.setText(trackInfoAlbum);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                    if (hv != null) {
	                        hv.setVisibility(View.GONE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.GONE);
	                    }
	                    if (tv != null) {
	                        tv.setVisibility(View.GONE);
	                    }
	                }
	                hv = trackInfoView.findViewById(R.id.year_heading);
	                lv = trackInfoView.findViewById(R.id.year_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	                if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                    if (hv != null) {
	                        hv.setVisibility(View.VISIBLE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null) {
	                        tv.setText(trackInfoYear);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                    if (hv != null) {
	                        hv.setVisibility(View.GONE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.GONE);
	                    }
	                    if (tv != null) {
	                        tv.setVisibility(View.GONE);
	                    }
	                }
	                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
	                lv = trackInfoView.findViewById(R.id.shoutcast_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                    if (hv != null) {
	                        hv.setVisibility(View.VISIBLE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null) {
	                        tv.setText(trackInfoShoutcast);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                    if (hv != null) {
	                        hv.setVisibility(View.GONE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.GONE);
	                    }
	                    if (tv != null) {
	                        tv.setVisibility(View.GONE);
	                    }
	                }
	                hv = trackInfoView.findViewById(R.id.description_heading);
	                lv = trackInfoView.findViewById(R.id.description_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                    if (hv != null) {
	                        hv.setVisibility(View.VISIBLE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null) {
	                        tv.setText(trackInfoDescription);
	                        tv.setVisibility(View.VISIBLE);
	                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                        if (sv != null) {
	                            // restore the scroll position once the view is laid out
	                            sv.post(new TrackInfoScrollRunnable(this, sv));
	                        }
	                    }
	                } else {
	                    if (hv != null) {
	                        hv.setVisibility(View.GONE);
	                    }
	                    if (lv != null) {
	                        lv.setVisibility(View.GONE);
	                    }
	                    if (tv != null) {
	                        tv.setVisibility(View.GONE);
	                    }
	                }
	            }
	        } else if (id == 3) {
	            // Dialog 3 starts the fetch. Live streams use StreamInfoTask, assets use
	            // AssetInfoTask on an asset file descriptor, and other items use HttpMetadataTask;
	            // all of them report to one StreamInfoCallback.
	            final AudioItem item = pendingTrackItem;
	            if (item != null) {
	                if (item.type.isLiveStream()) {
	                    pendingTrackItem = item;
	                	StreamInfoCallback callback = new StreamInfoCallback(this, item);
	                	StreamInfoTask task = new StreamInfoTask(callback);
	                    currentTrackTask = task;
	                    task.execute(item.uri);
	                } else {
	                    pendingTrackItem = item;
	                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
	                    if (item.isAsset()) {
	                        AssetInfoTask loader = new AssetInfoTask(callback);
	                        currentTrackTask = loader;
	                        try {
	                            String assetPath = item.uri;
	                            // Example: folder "music" and location "a.mp3" give
	                            // "music/a.mp3"; a null or empty folder, or no playlist, leaves the
	                            // location as it is.
	                            String folder = playlist != null ? playlist.folder : null;
	                            if (folder != null && !"".equals(folder)) {
	                                assetPath = folder + "/" + assetPath;
	                            }
	                            // If openFd fails, the task and pending item are cleared and the
	                            // error runnable is posted instead.
	                            loader.execute(getAssets().openFd(assetPath));
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                            currentTrackTask = null;
	                            pendingTrackItem = null;
	                            if (handler != null) {
	                                handler.post(new TrackInfoErrorRunnable(this, item));
	                            }
	                        }
	                    } else {
	                        HttpMetadataTask loader = new HttpMetadataTask(callback);
	                        currentTrackTask = loader;
	                        loader.execute(item.uri);
	                    }                    
	                }
	            } else if (handler != null) {
	                // With no pending item, PostNullRunnable is posted instead of starting a task.
	                handler.post(new PostNullRunnable(this));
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
	
	        // Only an expandable playlist is refreshed. An EXPANDED status expands again, SAVED
	        // loads with one day's age, and any other status does nothing.
	        if (playlistExpandable) {
	            ActivityHooks.onRestart();
	            PlaylistStatus status = Radio75838_PlaylistManager.readStatus(this);
	            if (status == PlaylistStatus.EXPANDED) {
	                expandPlaylist();
	            } else if (status == PlaylistStatus.SAVED) {
	                loadPlaylist(DateUtils.DAY_IN_MILLIS);
	            }
	        }
		}

		@Override
		protected void onResume() {
			super.onResume();
							
			// restore the list view scroll position
			if (listState != null) {
				// Applied once and then dropped, so later resumes keep the live scroll position.
				getListView().onRestoreInstanceState(listState);
				listState = null;
			}
	        	
			ActivityHooks.onResume(this);			
	    }

		@Override
		public Object onRetainNonConfigurationInstance() { 

			retainingInstance = true;
			
			return super.onRetainNonConfigurationInstance();
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			
			ActivityHooks.onStart(this);
			
			ShareHelper.updateActionBar(getSupportActionBar(), themeId);

			sourceType = PodcastPreferences.getPlayerType(this);
			
			// Binds only when neither flag is set; onStop clears both flags.
			if (!serviceBound && !serviceBindRequested) {
				serviceBindRequested = true;
				// The bind intent names the START action with PLAYER_TYPE 3; bindService does not
				// deliver it as a start command.
				final Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			
			// create and register playback status listener to handle playback state changes
			if (audioServiceReceiver == null) {
				// Set the filter for the playback events in this receiver
		    	IntentFilter intentFilter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
		    	intentFilter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");        	
		    	intentFilter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
		    	intentFilter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
		    	intentFilter.addAction("com.evronor.thuglife.broadcast.ERROR");
		    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    	audioServiceReceiver = new Radio75838$AudioServiceReceiver(this);
				if (audioServiceReceiver != null) {
			    	// Registered with LocalBroadcastManager, so onStop must unregister it there
			    	// too; the other two receivers use the context's own registerReceiver.
			    	LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, intentFilter);
				}
			}

			if (ringtoneReceiver == null) {
				// set the filter for the ringtone service events in this receiver
		    	IntentFilter intentFilter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
		    	intentFilter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
		    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    	ringtoneReceiver = new Radio75838$SetRingtoneReceiver(this); 
				if (ringtoneReceiver != null) {
			    	registerReceiver(ringtoneReceiver, intentFilter);
				}
			}
			
	        if (playlistReceiver == null) {
	            IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            filter.addAction("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            filter.addAction("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            filter.addAction("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            filter.addAction("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistReceiver = new Radio75838$PlaylistManagerReceiver(this);
	            if (playlistReceiver != null) {
	                registerReceiver(playlistReceiver, filter);
	            }
	        }
	        
			// Refreshes the display from the service's state; this has no effect until the service
			// holds this playlist.
			updateNowPlaying();			
	    }

		@Override
		protected void onStop() {
			super.onStop();
			
	        // Saves unless the manager is already saving or expanding.
	        if (playlistExpandable && !Radio75838_PlaylistManager.isSavingOrExpanding(this)) {
	            savePlaylist();
	        }
			
	        if (loadTask != null) {
	            loadTask.cancel(true);
	            loadTask = null;
	        }

	    	// Unbinds whenever a bind was requested, even if no connection has arrived yet.
	    	if (serviceBound || serviceBindRequested) {
	    		unbindService(audioConnection);
	    		serviceBound = false;
	    		serviceBindRequested = false;
	    	}	

			if (audioServiceReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}

			if (ringtoneReceiver != null) {
				unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
			}

	        if (playlistReceiver != null) {
	            unregisterReceiver(playlistReceiver);
	            playlistReceiver = null;
	        }
	        stopProgressTicker();

	    	// The cached views are dropped so setTitleText and resetSeekBar look them up again
	    	// after a restart.
	    	trackTitleView = null;
			
	    	seekBar = null;

	    	// Ends any progress display and clears its pending flag.
	    	hideProgress();
	    	
			ActivityHooks.onStop(this);
	    }

	    @Override
		protected void onUserLeaveHint() { 
	    	
	    	AudioService service = audioService;
	    }
	}
