/*
 * Shows one radio playlist and controls AudioService for it. The activity binds to the service in
 * onStart, sends it play, pause, stop, prev and next intents, and three broadcast receivers keep
 * the views in step by reading its package-private fields (playlist, audioService, seekBar,
 * timeCurrent, progressTicker, statusText). The list comes from the Radio75831 resource arrays,
 * either built at once or through Radio75832_PlaylistManager, which loads, expands and saves
 * Radio75831_playlist.json and hands lists over through its static current playlist. onStart and
 * onStop stay paired: each bind and registration made in one is undone in the other.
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

public class Radio75831 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Created and registered with the context's registerReceiver in onStart, then unregistered and
	 * set to null in onStop; null means not registered.
	 */
	private Radio75831$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 marks the accent colour as not yet read; onCreate fills it from
	 * ThemeColors.getAccentColor before styling the action bar.
	 */
	int theme = -1;

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one styler; onCreate asks it for the "list" action bar
	 * background.
	 */
	private static ActionBarStyler styler = new ActionBarStyler();
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the visible text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Added to adapter positions to get playlist indexes in onListItemClick and the context menu
	 * code; nothing in this class assigns it, so it stays 0.
	 */
	private int indexOffset;
	private MetadataLoader<?> trackInfoTask;
	/**
	 * The list this screen shows; the service may hold a different one, which isPlayingThisList()
	 * detects with matches().
	 */
	Playlist playlist;
	CacheSession pendingOperation;
	/**
	 * bindPending is set when bindService is called. onStart binds only when both flags are false,
	 * and onStop unbinds when either is set, so a bind still in flight is undone too.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; of them only shareEnabled
	 * starts true, and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean pendingRefresh = false;
	/**
	 * True only for a start without saved state; bindList uses it once to auto-play track 0 and
	 * then clears it.
	 */
	boolean firstLoad;
	/**
	 * The refresh action item, or null before the menu is built or when the refresh item was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed. onCreateOptionsMenu shows the
	 * spinner once the item exists, and the flag is kept in the saved state across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * ListView scroll state, stored by onSaveInstanceState or onRestoreInstanceState and applied
	 * once in onResume.
	 */
	private Parcelable listState;
	/**
	 * True while the track-info dialog (id 2) is up; it is saved and restored across recreation
	 * together with the track* fields.
	 */
	boolean showingTrackInfo;
	/**
	 * The dialog 2 content, kept so onPrepareDialog can fill it and onSaveInstanceState can read
	 * its scroll position.
	 */
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private Radio75831$AudioServiceReceiver audioServiceReceiver;
	private Radio75831$SetRingtoneReceiver setRingtoneReceiver;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Built in the constructor. The audio receiver starts it while paused and stops it in the
	 * other states, and onStop always stops it.
	 */
	BlinkTimer progressTicker;
	/**
	 * Looked up lazily by setTimeText; callers check it for null before making it visible.
	 */
	TextView timeCurrent;
	private final Handler handler = new Handler();
	
	/**
	 * serviceConnection is passed to both bindService calls and to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation, and the receivers compare it with no_track.
	 */
	String statusText;
	/**
	 * Set from Playlist.isExpandable(). When true, the list goes through the playlist manager,
	 * onStop saves it, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * The display rotation read at the end of onCreate; it stays -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Posted on timeCurrent 1000 ms after refreshPlayback finds the service playing.
	 */
	Runnable tickRunnable = new PositionUpdater(this);
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean audioReady;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The item whose details dialog 3 fetches. It is saved as GettingTrackInfo, which also makes
	 * onCreate load the list with a max age of 0, and it is cleared when an asset fetch cannot
	 * start.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running details fetch, replaced on each dialog 3 preparation and cancelled in onDestroy.
	 */
	MetadataLoader<?> infoTask;
	/**
	 * Details shown by dialog 2, where each null or empty field hides its row; all are saved under
	 * TrackInfo* keys.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * progressTicker exists from construction, with a TickCallback bound to this activity.
	 */
	public Radio75831() {
		super();
		progressTicker = new BlinkTimer(new TickCallback(this));
	}
	/**
	 * Builds the "listening to" text for one item. If item.title is empty, item.uri is used alone.
	 * Otherwise item.title is followed by the non-empty ones of item.album, item.artist and
	 * item.year in parentheses, comma separated, and by " " + item.uri when hasShareableUri() is
	 * true. Example: title="Song", album="", artist="Band", year="1994" gives "Song (Band, 1994)".
	 * A null item gives an empty label. The result is always wrapped in R.string.listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			trackLabel = item.title;
			if (trackLabel == null || trackLabel.length() == 0) {
				trackLabel = item.uri;
				if (trackLabel == null || trackLabel.length() == 0)
					trackLabel = "";
				else
					trackLabel = item.uri;
			} else {
				String album = item.album;
				String artist = item.artist;
				String genre = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				if (haveAlbum || haveArtist || haveGenre) {
					trackLabel = trackLabel + " (";
					if (haveAlbum) {
						trackLabel += album;
						if (haveArtist)
							trackLabel += ", " + artist;
						if (haveGenre)
							trackLabel += ", " + genre;
					} else if (haveArtist) {
						trackLabel += artist;
						if (haveGenre)
							trackLabel += ", " + genre;
					} else if (haveGenre)
						trackLabel += genre;
					trackLabel += ")";
				}
				if (item.hasShareableUri())
					trackLabel = trackLabel + " " + item.uri;
			}
		}
		trackLabel = getString(R.string.listening_to, trackLabel != null ? trackLabel : "");
		return trackLabel;
	}
	/**
	 * Passes the item to SetRingtoneService after these checks, in order: external storage
	 * mounted, playlist present, item found, and item.type.isLiveStream() false. The ringtone
	 * type also needs canSetRingtone(); notification and alarm types do not. Each failed check
	 * shows its own toast.
	 */
	private void setAsRingtone(int index, int type) {
		String size = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(size))
			if (playlist != null) {
				// isValidIndex(index) is checked first so an index it rejects yields null and is
				// never passed to getItem().
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
					if (audioItem.type.isLiveStream())
						Toast
								.makeText(this,
										getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
										Toast.LENGTH_LONG)
								.show();
					else if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its outcome arrives as RINGTONE_SET or ERROR at
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
	}
	/**
	 * Sends a LOAD request for Radio75831_playlist.json with maxAgeMillis as the MAX_AGE_MILLISECS
	 * extra; the reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evronor.thuglife.Radio75832.PlaylistManager.action.LOAD", null, this, Radio75832_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio75831_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Creates the TrackListAdapter on the first call and afterwards only swaps its playlist. It
	 * then restores the first visible row and offset saved by saveListPosition; for example,
	 * listIndex 5 and listTop -20 give setSelectionFromTop(5, -20).
	 */
	void bindList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new TrackListAdapter(this, playlist, R.layout.audio_list_row_radio75831));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Needs both a playlist and a bound service, so firstLoad stays true until a call
			// finds both. Track 0 starts when the service is stopped, or paused on another list; a
			// service playing, or paused on this list, is left alone.
			if (firstLoad && playlist != null && audioService != null) {
				boolean playListPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playListPlaying))
					playTrack(0);
				firstLoad = false;
			}
		}
	}
	/**
	 * Writes the mode to this playlist and to the service's own playlist object, then stores it as
	 * PLAYLIST_MODE in the AudioActivity preferences. Menu callers pass null text and so show no
	 * toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * Same flow as setShuffleMode, except that the service is updated through setRepeatMode() and
	 * the value is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * The toast is made once with empty text and then only given new text, so a later message
	 * replaces an earlier one.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * The pause button shows only when playing is true and the service is on this list, and the
	 * play button shows in every other case. Each button is looked up again while its field is
	 * null.
	 */
	void updateControls(boolean playing) {
		boolean showPause = playing && isPlayingThisList();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	/**
	 * Builds the screen and then decides how the playlist is obtained. The controls layout is
	 * inflated into the music_controls stub, and the play, pause and stop buttons get this
	 * activity as click listener. Saved state restores the dialog, title and refresh flags before
	 * firstLoad is derived.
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
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null)
					try {
						trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException eae) {
					}
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		if (theme == -1)
			theme = ThemeColors.getAccentColor(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false, styler.getBackground(this, "list"));
			ShareHelper.applyTheme(this, actionBar, theme);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored at once, before the service is bound.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLoad = savedInstanceState == null;
		// When Radio75832_PlaylistManager.isLoadingOrExpanding(this) is false, the array
		// resources decide whether the playlist is expandable. An expandable playlist is loaded
		// from file; any other is built from the arrays and bound at once.
		if (!Radio75832_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75831_track_types,
					R.array.Radio75831_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. When a track-info dialog or its fetch is being
				// restored, the max age is 0 instead.
				loadPlaylist(!showingTrackInfo && pendingInfoItem == null ? 86400000 : 0);
			} else {
				// A list that is not expandable is built from the four resource arrays with repeat
				// OFF and bound immediately, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio75831/radio_playlist_402707_389039_75831";
				expander.addTracks(this, R.array.Radio75831_track_files,
								R.array.Radio75831_track_titles,
								R.array.Radio75831_track_descriptions,
								R.array.Radio75831_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				bindList(listView);
			}
		} else {
			// The manager is already loading or expanding, so no new request is sent and its
			// broadcast will deliver the list. Expandability is recomputed only on a fresh start,
			// because otherwise it was restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio75831_track_types,
						R.array.Radio75831_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio75832_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// The hardware volume keys then control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this);
		ThemeHelper.apply(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
	}
	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
	 * ids carry the list position. onContextItemSelected decodes them with the same numbers. No
	 * items are added when the index fails isValidIndex().
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		// info.position is the adapter position. Adding indexOffset gives the playlist index
		// checked here, while each menu item keeps the raw position as its item id.
		final int actualIndex = info.position + indexOffset;
		if (playlist != null && playlist.isValidIndex(actualIndex)) {
			final AudioItem selected = playlist.getItem(actualIndex);
			if (selected != null) {
				contextMenu.setHeaderTitle(selected.title);
				contextMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && canSetRingtone())
				contextMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * Dialog 2's view is inflated here and kept in trackInfoView, and onPrepareDialog fills it
	 * each time the dialog is shown. Dialog 3 is an indeterminate progress dialog whose
	 * preparation starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareMenuEnabled keeps its starting value false, so the share item is removed. The
		// refresh item stays only when needRefreshAction is true, and a spinner requested earlier
		// through startProgressWhenReady is shown once that item exists.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		} else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		// Cancels the details fetch and drops the service and image references, so later callbacks
		// on this instance see no service.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The adapter position plus indexOffset gives the playlist index; a negative result is
		// ignored.
		int actualIndex = indexOffset + position;
		if (actualIndex >= 0)
			playTrack(actualIndex);
		super.onListItemClick(listView, view, position, id);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		// The shuffle cases leave handled false, so after switching mode the item still goes to
		// ShareHelper.handleOptionsItem and then to super.
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so bindList can restore it when the expanded list
			// arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			} 
			// This item shows the no_current_track toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled ? true : ShareHelper.handleOptionsItem(this, item) ? true : super
				.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Stores the scroll position and playback state that bindList and later starts read back.
		saveListPosition();
		retainingConfig = false;
	}
	/**
	 * For dialog 2, fills the track-info fields; each optional field shows its heading and divider
	 * only when its text is non-empty. For dialog 3, starts the fetch that fits the item:
	 * StreamInfoTask when item.type.isLiveStream() is true, AssetInfoTask when item.isAsset() is
	 * true, HttpMetadataTask otherwise. With no pending item, PostNullRunnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are filled only while showingTrackInfo is true and the dialog view
			// exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null)
					if (trackTitle != null && trackTitle.length() > 0)
						titleText.setText(trackTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// pendingInfoItem stays set while the task runs, so onSaveInstanceState can
					// store it.
					pendingInfoItem = item;
					StreamInfoCallback listener = new StreamInfoCallback(this, item);
					infoTask = new StreamInfoTask(listener);
					((StreamInfoTask) infoTask).execute(new String[] { item.uri });
				} else {
					pendingInfoItem = item;
					StreamInfoCallback listener = new StreamInfoCallback(this, item);
					if (item.isAsset()) {
						infoTask = new AssetInfoTask(listener);
						AssetFileDescriptor asset;
						try {
							String assetName = item.uri;
							String externalFolder = playlist != null ? playlist.folder : null;
							// Example: playlist.folder="x" and item.uri="y.mp3" give "x/y.mp3". An
							// empty or null folder gives "y.mp3".
							String path = externalFolder != null
									&& !"".equals(externalFolder) ? externalFolder + "/"
									+ assetName
									: assetName;
							asset = getAssets().openFd(path);
							((AssetInfoTask) infoTask)
									.execute(new AssetFileDescriptor[] { asset });
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch is dropped and
							// TrackInfoErrorRunnable is posted to the main handler with the item.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, item));
						}
					} else {
						infoTask = new HttpMetadataTask(listener);
						((HttpMetadataTask) infoTask).execute(new String[] { item.uri });
					}
				}
			} else if (handler != null)
				handler.post(new PostNullRunnable(this));
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list reacts: EXPANDED status re-expands, SAVED reloads with a 24-hour
		// max age, and any other status leaves the list as it is.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Radio75832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so a later resume keeps the user's own scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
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
		// The list state is also kept in the field, so a resume without recreation restores it in
		// onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up; otherwise no
		// TrackInfoScrollY is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ShareHelper.updateActionBar(getSupportActionBar(), theme);
		playbackSource = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind before the connection reports back. The START intent
		// carries player type 3, the value this class also assigns to playerType.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio receiver goes through LocalBroadcastManager and must be unregistered there,
		// while the ringtone and playlist manager receivers use the context's registerReceiver.
		// The null checks keep a receiver that is already registered from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio75831$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio75831$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio75831$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// audioService is cleared only in onDestroy, so after a restart this can redraw the
		// controls at once; on a first start it does nothing.
		refreshPlayback();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, so no second save is started
		// over one in progress.
		if (playlistExpandable && !Radio75832_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Unbinds even when the bind is still pending, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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
		if (progressTicker != null)
			progressTicker.stop();
		if (timeCurrent != null)
			timeCurrent.setVisibility(View.VISIBLE);
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Play hands this playlist to the service and starts at playlist.getCurrentIndex(), or at 0 with no
	 * playlist. Prev and next go to the service when it is playing this list; otherwise they only
	 * move this playlist's position and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(
							"com.evronor.thuglife.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisList()) {
					Intent intent = new Intent(
							audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			} else if (viewId == R.id.next) {
				if (isPlayingThisList()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL turns
				// shuffle off.
				ShuffleMode mode = currentShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	/**
	 * The item id is a list position and the group id selects the action. Id -1 goes to super.
	 * Groups 11 and 12 differ only in the last flag or AUTOPLAY extra; they skip items where
	 * isCacheable() is false or type.isLiveStream() is true. Groups 16 and 17 send the same
	 * intents as the pause and stop buttons, and only when the service is on this list and
	 * playlist.isCurrentIndex(actualIndex) holds.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			int actualIndex = indexOffset + itemId;
			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					// Live and stored items take the same path: the item is remembered, and dialog
					// 3 starts the fetch.
					AudioItem selected = playlist.getItem(actualIndex);
					if (selected != null) {
						if (selected.type.isLiveStream()) {
							pendingInfoItem = selected;
							showDialog(3);
						} else {
							pendingInfoItem = selected;
							showDialog(3);
						}
					}
				}
				handled = true;
				break;
			case 1:
				if (ringtoneEnabled)
					setAsRingtone(actualIndex, RingtoneManager.TYPE_RINGTONE);
				handled = true;
				break;
			case 2:
				if (notificationEnabled)
					setAsRingtone(actualIndex, RingtoneManager.TYPE_NOTIFICATION);
				handled = true;
				break;
			case 3:
				if (alarmEnabled)
					setAsRingtone(actualIndex, RingtoneManager.TYPE_ALARM);
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(actualIndex);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);
							// buildTrackLabel always wraps its text in listening_to, so this
							// fallback applies only when that wrapped text is empty.
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to,
										ThemeColors.getLabel(this, theme));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									trackLabel);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY
								// starts the service.
								audioCacheService.download(audioItem.uri,
										false, true, null);
							} else {
								Intent intent = new Intent(
										"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.evronor.thuglife.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri, false, false, null);
							} else {
								Intent intent = new Intent(
										"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.evronor.thuglife.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.evronor.thuglife.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(actualIndex);
				handled = true;
				break;
			case 15:
				playTrack(actualIndex);
				handled = true;
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.matches(audioService
							.getPlaylist());
					if (playlistMatches && playlist.isCurrentIndex(actualIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.matches(audioService
							.getPlaylist());
					if (playlistMatches && playlist.isCurrentIndex(actualIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.matches(audioService
							.getPlaylist());
					boolean deleted = false;
					// When the item is the service's current one, playback is stopped with
					// resetPlayback() before the cache call.
					if (playlistMatches && playlist.isCurrentIndex(actualIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						deleted = true;
						if (audioCacheService != null) {
							// Progress for the item's URI is reset to 0, and the rows are redrawn
							// only when a reset was made.
							audioCacheService.setProgress(
									playlist.getUri(actualIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(actualIndex), 0);
						deleted = true;
					}
					if (deleted) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletion uses the bound service when present, and otherwise a DELETE
							// intent for the same URI.
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.evronor.thuglife.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.evronor.thuglife.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Moves this list to index and then asks the service to play it. The item is read through the
	 * list adapter, so getListAdapter() must already be set. When the adapter returns null or no
	 * service is bound, only the current index changes. trackTitleView is cleared so
	 * refreshPlayback looks it up and sets the title again.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and refreshPlayback is
			// left until later.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayback();
		}
	}

	void setTimeText(String timeText) {
		// Looked up lazily because the receivers may call this before any lookup has been made.
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(timeText);
	}

	private String ringtoneTypeName(int type) {
		String typeName;
		// Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
		// IllegalArgumentException.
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

	void setTrackTitle(String text) {
		// statusText is updated before the view check, so the text survives a missing view and a
		// recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Hands a playlist built without tracks to the manager through its static
	 * setCurrentPlaylist(), and sends the resource array ids in the intent. The manager saves
	 * after expanding. If the builder returns null, the current list is bound as it is.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.evronor.thuglife.Radio75832.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio75832_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio75831/radio_playlist_402707_389039_75831";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// This local shadows the field, which is replaced only when PLAYLIST_EXPANDED arrives.
		Playlist playlist = expander.build();
		if (playlist != null) {
			Radio75832_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio75831_track_files);
			intent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio75831_track_titles);
			intent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio75831_track_descriptions);
			intent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio75831_track_types);
			intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME",
					"Radio75831_playlist.json");
			intent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure, the existing field playlist is bound again unchanged.
			bindList(getListView());
		}
	}

	/**
	 * Takes this playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
	 */
	final ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, which is negative when the row
	 * is partly scrolled off; bindList feeds both to setSelectionFromTop. The playlist's state
	 * name and current index are stored as well.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top = child == null ? 0 : child.getTop();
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
	 * Gates the receiver updates and the prev and next routing: the service must exist and hold a
	 * playlist that matches() this one.
	 */
	final boolean isPlayingThisList() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	// True when the cache service holds a local file for the given track URI.
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE is refused; a missing TelephonyManager counts as
	 * able.
	 */
	private boolean canSetRingtone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text when hasCurrentTrack() is true, skipping the
	 * no_track placeholder and appending the current item's uri when hasShareableUri() is true.
	 * Otherwise it uses the playlist's current item when getCurrentIndex() is not -1. An empty
	 * result falls back to the generic text.
	 */
	private Intent buildShareIntent() {
		String trackLabel = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track)))
				trackLabel = getString(R.string.listening_to, nowPlayingText);
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (trackLabel.length() > 0)
					trackLabel = trackLabel + " ";
				trackLabel = trackLabel + audioItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			trackLabel = buildTrackLabel(audioItem);
		}
		if (trackLabel.length() == 0)
			trackLabel = getString(R.string.listening_to, ThemeColors.getLabel(this, theme));
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
		return intent;
	}

	private void showRefreshProgress() {
		// Before the menu exists, the request is only recorded in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	final void hideRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		// Also clears a deferred request, so a spinner asked for earlier does not appear later.
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service is playing this list. A duration of -1 shows "0:00". While
	 * isPlaying() is true, the first tick is posted after 1000 ms.
	 */
	final void refreshPlayback() {
		if (audioService != null && isPlayingThisList()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the view is not cached yet; playTrack and onStop
				// clear that cache, so a new track or a new start refreshes it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int duration = audioService.getPosition();
				if (duration != -1) {
					setTimeText(TimeFormat.format(duration));
				} else
					setTimeText("0:00");
				if (audioService.isPlaying()) {
					if (timeCurrent != null)
						timeCurrent.postDelayed(tickRunnable, 1000);
				}
			} else
				setTimeText("0:00");
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist() before the
	 * service starts, because the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.evronor.thuglife.Radio75832.PlaylistManager.action.SAVE", null, this, Radio75832_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME",
				"Radio75831_playlist.json");
		Radio75832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// ActivityHooks.onBackPressed runs before the default back handling in super.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

}
