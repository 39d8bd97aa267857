/*
 * Shows one fixed radio playlist built from resource arrays, binds to AudioService for playback
 * and drives the transport buttons, context menu and options menu. The playlist either comes from
 * Radio75835_PlaylistManager, which loads or expands it and replies through broadcasts handled by
 * Radio75835$PlaylistManagerReceiver, or is built on the spot in onCreate. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service broadcasts reach the
 * UI only while the activity is started. The receivers share mPlaylist, mAudioService and the
 * cached views through package-private fields and static helpers.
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

public class Radio75835 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_INTERNET_PLAYLIST_WARNING = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean sFirstLaunch = true;
	private static ActionBarStyler sStyleHelper = new ActionBarStyler();

	private Radio75835$PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private android.os.AsyncTask mPlaylistTask;
	private View mTrackInfoView;
	/**
	 * Texts shown by the track info dialog. onSaveInstanceState saves them and onCreate restores
	 * them, so the dialog content survives recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/** The track whose info is being fetched for the track info dialog. */
	AudioItem mTrackInfoItem;
	/**
	 * The metadata task started in onPrepareDialog. onDestroy cancels it, and clearLoaderTask or
	 * the IOException path drop it.
	 */
	MetadataLoader<?> mLoaderTask;

	/**
	 * True if the playlist has tracks that can be expanded.
	 */
	private boolean mPlaylistExpandable;

	/**
	 * Set on a fresh start so that the first list update may start playback.
	 */
	boolean mNeedsInitialLoad;

	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean mRetainingConfig;
	/**
	 * The list scroll state from onRestoreInstanceState; onResume applies it once and then clears
	 * it.
	 */
	private Parcelable mListState;

	/**
	 * This menu item is kept so it can be changed later to show the refresh
	 * progress.
	 */
	private MenuItem mRefreshMenuItem;

	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner on the refresh item.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
	 * playlist.
	 */
	private boolean mNeedRefreshAction;
	boolean mShowingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices. It is never assigned in this
	 * class, so it stays 0 and positions equal indices.
	 */
	private int mListOffset;
	/**
	 * The playlist shown in the list; the service may hold this one, a matching one or an
	 * unrelated one.
	 */
	Playlist mPlaylist;
	CacheSession mPendingRequest;
	SeekBar mSeekBar;
	TextView mCurrentTimeView;
	private TextView mTrackTitleView;
	private ImageView mBackgroundImage;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view can't be found. It is
	 * saved across recreation and checked against the no_track string by the receiver.
	 */
	String mStatusText;

	/**
	 * The audio service that keeps the MediaPlayer instances. Can
	 * be null if it's not bound.
	 */
	AudioService mAudioService;
	private Radio75835$AudioServiceReceiver mAudioReceiver;
	boolean mCacheServiceBound;
	AudioCacheService mAudioCacheService;
	private Radio75835$SetRingtoneReceiver mRingtoneReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from
	 * ThemeColors.getAccentColor.
	 */
	int mThemeId = -1;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType mStreamMode = PlayerType.STREAM;

	/**
	 * Re-usable Toast used when the user changes shuffle or repeat mode.
	 */
	private Toast mToast = null;

	/**
	 * Tracks whether or not the AudioService has been bound.
	 */
	boolean mIsBound = false;

	/**
	 * If this is true, then the activity is binding to the
	 * service and the service hasn't been bound yet.
	 */
	private boolean mIsBinding = false;

	/**
	 * These flags decide which options the context menu shows.
	 */
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationSoundEnabled = false;
	private boolean mAlarmSoundEnabled = false;
	private boolean mShareEnabled = true;
	private boolean mShowShareAction = false;
	boolean mShowVolumeWarning = false;

	/**
	 * Posts the track info error and null-item runnables from onPrepareDialog onto the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;

	/**
	 * The same connection object is used for every bindService and unbindService call on
	 * AudioService, which unbinding requires.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection(this);
	private ServiceConnection unusedConnection = new AudioCacheServiceConnection(this);
	/**
	 * Timer ticking through TickCallback. It is started while playback is paused and stopped in
	 * the other states.
	 */
	BlinkTimer progressUpdater = new BlinkTimer(
			new TickCallback(this));
	/**
	 * Posted with a one-second delay by refreshPlaybackUi while the service is playing.
	 */
	Runnable mProgressAction = new PositionUpdater(this);

	/**
	 * Static so that the receiver classes can format positions the same way as the activity.
	 */
	static String formatTime(int time) {
		return TimeFormat.format(time);
	}

	/**
	 * Builds a "listening to" line from a track's tags. For example, title "Song", artist "Band",
	 * no album and year "Y" gives "Song (Band, Y)". A shareable URI is then appended after a
	 * space. Without a title the URI alone is used, and without either the text is empty. The
	 * result is wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String songName;

		if (item != null) {
			songName = item.title;
			if (songName != null && songName.length() > 0) {
				// Add the artist, album and year, if there are any.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = songName + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					songName = details + ")";
				}
				if (item.hasShareableUri()) {
					if (songName.length() > 0) {
						songName += " ";
					}
					songName += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				songName = item.uri;
			} else {
				songName = "";
			}
		} else {
			songName = "";
		}
		return getString(R.string.listening_to, songName);
	}

	/**
	 * Checks in turn that external storage is mounted, that there is a playlist, that the index is
	 * valid, that the track isn't a live stream and that a ringtone can be set on a device with a
	 * phone. If all pass, it hands the item, the playlist folder and the sound type to
	 * SetRingtoneService. Each failed check shows a long toast instead.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		// Make sure that the media is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (mPlaylist != null) {
				AudioItem item1;
				// An out-of-range index becomes null, which leads to the "could not get selected
				// item" toast.
				if (mPlaylist.isValidIndex(itemIndex)) {
					item1 = mPlaylist.getItem(itemIndex);
				} else {
					item1 = null;
				}
				if (item1 != null) {
					if (item1.type.isLiveStream()) {
						// Live streams can't be set as a sound.
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& soundType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones can't be set on Wi-Fi only devices.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM",
								item1);
						setRingtoneIntent
								.putExtra(
										"com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER",
										mPlaylist.folder);
						setRingtoneIntent
								.putExtra(
										"com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE",
										soundType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist if it is no older than
	 * allowedAgeMillis, where 0 accepts any age. The reply comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long allowedAgeMillis) {
		Intent managerIntent = new Intent(
				"com.evronor.thuglife.Radio75835.PlaylistManager.action.LOAD",
				null, this, Radio75835_PlaylistManager.class);
		managerIntent
				.putExtra(
						"com.evronor.thuglife.PlaylistManager.extra.FILENAME",
						"Radio75835_playlist.json");
		managerIntent.putExtra(
				"com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS",
				allowedAgeMillis);
		startService(managerIntent);
	}

	/**
	 * Creates the TrackListAdapter the first time and later only swaps its playlist. It then
	 * restores the scroll position saved by savePlaylistState. On a fresh start it may also begin
	 * playback.
	 */
	private void updateListView(ListView listView) {
		// Apply the new playlist.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new TrackListAdapter(this, mPlaylist,
						R.layout.audio_list_row_radio75835));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Restores the first visible row and its pixel offset, both of which
				// savePlaylistState wrote; both default to 0.
				getListView().setSelectionFromTop(index, top);
			}

			// && binds tighter than ||. A stopped service therefore always starts track 0, while a
			// paused service does so only when it holds a different playlist. The flag is cleared
			// only once the service is bound, so a call made before binding leaves the check for a
			// later update.
			if (mNeedsInitialLoad && mPlaylist != null && mAudioService != null) {
				boolean samePlaylist = mPlaylist.matches(mAudioService
						.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused()
						&& !samePlaylist) {
					// Start playing the first track.
					playTrack(0);
				}
				mNeedsInitialLoad = false;
			}
		}
	}

	/**
	 * Static entry point so that the playlist receiver can refresh the list.
	 */
	static void updateListView(Radio75835 radio, ListView listView) {
		radio.updateListView(listView);
	}

	/**
	 * Writes the shuffle mode onto both the activity's playlist and the service's playlist, which
	 * may be the same object. It then stores the mode's name under PLAYLIST_MODE in shared
	 * preferences. Toasts are shown only for non-empty messages, so the options menu passes null
	 * to stay silent.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
		}

		Playlist activePlaylist;
		if (mAudioService != null) {
			activePlaylist = mAudioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
		}

		// Save the selected shuffle mode so that it will persist if the
		// activity is exited.
		SharedPreferences prefs = getSharedPreferences(
				"com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor tempEditor = prefs.edit();
			if (tempEditor != null) {
				tempEditor.putString("PLAYLIST_MODE", mode.name());
				tempEditor.commit();
			}
		}

		// Notify the user with a toast, if requested.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setRepeatMode rather than its playlist field. The mode's name is
	 * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}

		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}

		// Save the selected repeat mode so that it will persist if the activity
		// is exited.
		SharedPreferences prefs = getSharedPreferences(
				"com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor tempEditor = prefs.edit();
			if (tempEditor != null) {
				tempEditor.putString("REPEAT_MODE", mode.name());
				tempEditor.commit();
			}
		}

		// Notify the user with a toast, if requested.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so that quick repeated toggles replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and this
	 * activity's playlist is the one the service holds. The buttons are looked up lazily because
	 * onStop and recreation can leave the fields unset.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button when playback is ongoing.
		isPlaying = isPlaying && isPlaylistActive();
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (isPlaying) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (isPlaying) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns a constant; the receivers call it and ignore the result.
	 */
	static boolean access$3000() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for that URI.
	 */
	static boolean isCachedFile(Radio75835 radio, String uri) {
		return radio.mAudioCacheService != null && uri != null
				&& uri.length() > 0
				&& new File(radio.mAudioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Marks the index as current, gives the service this playlist and starts it with a TRACK_INDEX
	 * intent. Because startService is used, playback is not tied to the binding. The list adapter
	 * must already be set, because the adapter item is read without a null check.
	 */
	private void playTrack(int itemIndex) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(itemIndex);
		}
		if ((AudioItem) getListAdapter().getItem(itemIndex) != null
				&& mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);
			Intent startTrackIntent = new Intent(mAudioService.getPlayAction(),
					null, this, mAudioService.getClass());
			startTrackIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX",
					itemIndex);
			startService(startTrackIntent);

			// Dropping the cached title view makes refreshPlaybackUi set the title again from the
			// service's now-playing text.
			mTrackTitleView = null;
			// Bind to the service in case it's not already connected.
			if (!mIsBound) {
				// mIsBinding keeps onStart from binding a second time while this bind is pending.
				mIsBinding = true;
				bindService(startTrackIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Hands a playlist to the service while keeping the track the service is on. If the service
	 * holds a different, non-matching playlist, it returns and leaves the service alone. Otherwise
	 * it looks up the service's current item in the new playlist, first by item and then by URI,
	 * copies the service state onto the new playlist, and installs it.
	 */
	static void giveServicePlaylist(Radio75835 radio, Playlist playlist) {
		if (radio.mAudioService != null && playlist != null) {
			Playlist oldPlaylist = radio.mAudioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureLoaded();
				if (!oldPlaylist.equals(radio.mPlaylist)) {
					if (!oldPlaylist.matches(playlist)) {
						return;
					}
					// Try to keep the track that the service is on.
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The saved index is trusted only if the old playlist still has the service's
					// current item there. For example, if index 3 now holds another track, the
					// item is searched for instead, and -1 means not found. An index of -1 leaves
					// the new playlist's current index as it is, because of the isValidIndex check
					// below.
					if (currentIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
									radio.mAudioService.getCurrentItem())) {
						AudioItem oldTrack = radio.mAudioService.getCurrentItem();
						if (oldTrack != null) {
							currentIndex = playlist.indexOf(oldTrack);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(oldTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Keep the old playlist's state.
				playlist.playbackState = radio.mAudioService.getState();
			}
			radio.mAudioService.setPlaylist(playlist);
			radio.mAudioService.playerType = 3;
		}
	}

	static void updatePlayPauseButtons(Radio75835 radio, boolean isPlaying) {
		radio.updatePlayPauseButtons(isPlaying);
	}

	private void setTimeText(String time) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(time);
		}
	}

	static boolean access$3700() {
		return true;
	}

	/**
	 * Turns a RingtoneManager type into its label. Any other value throws
	 * IllegalArgumentException; onContextItemSelected passes only the three handled types.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		}
		return typeName;
	}

	/**
	 * Records the text in mStatusText before touching the view, so the text is kept for saving
	 * even when the view is missing.
	 */
	private void setTrackTitle(String text) {
		mStatusText = text;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(text);
		}
	}

	static boolean access$4000() {
		return true;
	}

	/**
	 * Like the other static clear helpers, it resets one field and returns the reset value, so the
	 * call can be used as an expression.
	 */
	static AudioItem clearTrackInfoItem(Radio75835 radio) {
		radio.mTrackInfoItem = null;
		return null;
	}

	static boolean access$4400() {
		return false;
	}

	static int resetTrackInfoScroll(Radio75835 radio) {
		radio.mTrackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Used by the playlist receiver, so every playlist delivered by the manager starts with repeat
	 * OFF.
	 */
	static RepeatMode initialRepeatMode() {
		return RepeatMode.OFF;
	}

	static MetadataLoader<?> clearLoaderTask(Radio75835 radio) {
		radio.mLoaderTask = null;
		return null;
	}

	/**
	 * Builds a fresh playlist shell with PlaylistExpander and registers it as the manager's
	 * current playlist. It then sends EXPAND with the resource array ids, so the manager adds the
	 * tracks and saves the result. The refresh spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR broadcast hides it. If the build returns null, a toast is shown and the list is
	 * redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.evronor.thuglife.Radio75835.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio75835_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio75835/radio_playlist_402707_389039_75835";
		expander.source = PlaylistSource.AUTOMATIC; expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF; expander.ownerClassName = getClass().getName();
		Playlist freshPlaylist = expander.build();

		if (freshPlaylist != null) {
			// Give the playlist to the PlaylistManager service.
			Radio75835_PlaylistManager.setCurrentPlaylist(freshPlaylist);
			managerIntent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio75835_track_files);
			managerIntent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio75835_track_titles);
			managerIntent
					.putExtra(
							"com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio75835_track_descriptions);
			managerIntent
					.putExtra(
							"com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio75835_track_types);
			managerIntent
					.putExtra(
							"com.evronor.thuglife.PlaylistManager.extra.FILENAME",
							"Radio75835_playlist.json");
			managerIntent.putExtra(
					"com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(managerIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
	 * neither exists. The playlist's own field is returned as it is, even when it is null.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and the top pixel of its view, so setSelectionFromTop can
	 * restore the exact scroll. For example, a row scrolled 20px off the top stores -20. With a
	 * playlist it also records the playback state name and the current index.
	 */
	private void savePlaylistState() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (mPlaylist != null) {
					editor.putString("playerState", mPlaylist
							.playbackState.name());
					editor.putInt("currentTrack", mPlaylist
							.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void setTrackTitle(Radio75835 radio, String text) {
		radio.setTrackTitle(text);
	}

	static void setTimeText(Radio75835 radio, String time) {
		radio.setTimeText(time);
	}

	/**
	 * Uses matches rather than identity, so an equivalent playlist object held by the service
	 * still counts as this activity's playlist.
	 */
	final boolean isPlaylistActive() {
		return mAudioService != null && mPlaylist != null
				&& mPlaylist.matches(mAudioService.getPlaylist());
	}

	/**
	 * Does nothing when the time view hasn't been found. Otherwise it stops the timer and makes
	 * the time view visible again.
	 */
	static void stopProgressUpdater(Radio75835 radio) {
		if (radio.progressUpdater != null && radio.mCurrentTimeView != null) {
			radio.progressUpdater.stop();
			radio.mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Text to share, in order of preference. First comes the service's current track, using its
	 * now-playing text unless that is the no_track placeholder, plus a shareable URI. Next comes
	 * the playlist's current item through describeTrack. Last comes a generic line with the theme
	 * label.
	 */
	private Intent createShareIntent() {
		String songName = "";

		if (mAudioService != null && mAudioService.hasCurrentTrack()) {
			// First check the current streaming track.
			String title = mAudioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				songName = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = mAudioService.getCurrentItem();
			if (currentItem != null && currentItem.hasShareableUri()) {
				if (songName.length() > 0) {
					songName += " ";
				}
				songName += currentItem.uri;
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
			songName = describeTrack(mPlaylist.getCurrentItem());
		}

		// Share a generic phrase if there is no track to name.
		String shareText = songName.length() == 0 ? getString(
				R.string.listening_to, ThemeColors.getLabel(this, mThemeId))
				: songName;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. Before the menu exists, it only
	 * sets a flag that onCreateOptionsMenu acts on later.
	 */
	private void showRefreshProgress() {
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			mStartProgressWhenActionReady = false;
		} else {
			// The menu isn't ready yet; start the progress once it is.
			mStartProgressWhenActionReady = true;
		}
	}

	/**
	 * Also looks up the seek bar, because onStop clears mSeekBar.
	 */
	static void resetProgress(Radio75835 radio) {
		if (radio.mSeekBar == null) {
			radio.mSeekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.mSeekBar != null) {
			radio.mSeekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}

	/**
	 * Clears the pending flag as well, so that a menu created later does not bring the spinner
	 * back.
	 */
	final void hideRefreshProgress() {
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(null);
		}
		mStartProgressWhenActionReady = false;
	}

	/**
	 * Resyncs title, time and buttons with the service, but only while this activity's playlist is
	 * the active one. A position of -1 shows as "0:00". While playing, a position update is posted
	 * one second later. The title is set only when the cached title view is null, which playTrack
	 * arranges on purpose.
	 */
	final void refreshPlaybackUi() {
		if (mAudioService != null && isPlaylistActive()) {
			if (mAudioService.hasCurrentTrack()) {
				if (mTrackTitleView == null) {
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				int time = mAudioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormat.format(time));
				} else {
					setTimeText("0:00");
				}
				if (mAudioService.isPlaying() && mCurrentTimeView != null) {
					mCurrentTimeView.postDelayed(mProgressAction, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist, because the SAVE intent carries
	 * only the file name.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.evronor.thuglife.Radio75835.PlaylistManager.action.SAVE",
				null, this, Radio75835_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.evronor.thuglife.PlaylistManager.extra.FILENAME",
						"Radio75835_playlist.json");
		// Give the playlist to the PlaylistManager service.
		Radio75835_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(saveIntent);
	}

	static void startProgressUpdater(Radio75835 radio) {
		if (radio.progressUpdater != null) {
			radio.progressUpdater.start();
		}
	}

	static void playFirstTrack(Radio75835 radio) {
		radio.playTrack(0);
	}

	static boolean clearNeedsInitialLoad(Radio75835 radio) {
		radio.mNeedsInitialLoad = false;
		return false;
	}

	static CacheSession clearPendingRequest(Radio75835 radio) {
		radio.mPendingRequest = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The shared hooks run before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and the current index, or 0 when there is no playlist.
	 * Prev and next go through the service when this playlist is active. Otherwise they only move
	 * the local playlist and redraw the rows. Pause and stop act on whatever the service is
	 * playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					Intent playIntent = new Intent(
							mAudioService.getPlayAction(),
							null, this, mAudioService.getClass());
					playIntent
							.putExtra(
									"com.evronor.thuglife.extra.TRACK_INDEX",
									mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					playIntent
							.putExtra(
									"com.evronor.thuglife.extra.PLAYER_TYPE",
									3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getPauseAction(),
							null, this, mAudioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(),
							null, this, mAudioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(mAudioService.getPrevAction(),
							null, this, mAudioService.getClass()));
				} else if (mPlaylist != null) {
					mPlaylist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(mAudioService.getNextAction(),
							null, this, mAudioService.getClass()));
				} else if (mPlaylist != null) {
					mPlaylist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle the shuffle mode.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or a missing
				// playlist counts as OFF.
				RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null
						? mPlaylist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the list position set in onCreateContextMenu, and the group id selects
	 * the action. Unknown groups return the superclass result directly; every handled group
	 * reports true even when its checks fail.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		// An id of -1 carries no position and goes to the superclass.
		if (itemId != -1) {
			int itemIndex = mListOffset + itemId;
			switch (item.getGroupId()) {
			case 1: {
				if (mRingtoneEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (mNotificationSoundEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (mAlarmSoundEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: {
				if (mShareEnabled) {
					Intent share;
					if (mPlaylist != null) {
						AudioItem item1 = mPlaylist.getItem(itemIndex);
						if (item1 != null) {
							String songName = describeTrack(item1);
							String shareText = songName.length() == 0
									? getString(R.string.listening_to,
											ThemeColors.getLabel(this, mThemeId))
									: songName;
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							share = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						share = null;
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}
			// Only the item is stored here; onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts
			// the loader that reads it.
			case 6: {
				// Show the track info for the selected track.
				if (mPlaylist != null) {
					AudioItem item1 = mPlaylist.getItem(itemIndex);
					if (item1 != null) {
						item1.type.isLiveStream();
						mTrackInfoItem = item1;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {
				// Download the track and play it when it is ready.
				if (mPlaylist != null) {
					AudioItem item1 = mPlaylist.getItem(itemIndex);
					// Only cacheable tracks that aren't live streams are downloaded. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent with the same
					// autoplay flag starts the service.
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(item1.uri,
									false, true, null);
						} else {
							Intent downloadIntent = new Intent(
									"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.evronor.thuglife.extra.FROM_URI",
											item1.uri);
							downloadIntent
									.putExtra(
											"com.evronor.thuglife.extra.AUTOPLAY",
											true);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 12: {
				// Download the track without playing it.
				if (mPlaylist != null) {
					AudioItem item1 = mPlaylist.getItem(itemIndex);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(item1.uri,
									false, false, null);
						} else {
							Intent downloadIntent = new Intent(
									"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.evronor.thuglife.extra.FROM_URI",
											item1.uri);
							downloadIntent
									.putExtra(
											"com.evronor.thuglife.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem item1 = mPlaylist.getItem(itemIndex);
					if (item1 != null) {
						mAudioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			}
			case 14: {
				playTrack(itemIndex);
				break;
			}
			case 15: {
				playTrack(itemIndex);
				break;
			}
			// Pauses only when the selected row is the current track of the playlist the service
			// is playing.
			case 16: {
				// Pause, if this item is playing.
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.matches(mAudioService.getPlaylist())
						&& mPlaylist.isCurrentIndex(itemIndex)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					startService(new Intent(mAudioService.getPauseAction(), null,
							this, mAudioService.getClass()));
				}
				break;
			}
			case 17: {
				// Stop, if this item is playing.
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.matches(mAudioService.getPlaylist())
						&& mPlaylist.isCurrentIndex(itemIndex)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					startService(new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass()));
				}
				break;
			}
			// Resets the stored progress to 0. If the row is the track now playing, it also resets
			// playback in the service. Rows are redrawn only when something changed.
			case 18: {
				if (mAudioService != null && mPlaylist != null) {
					boolean changed;
					if (mPlaylist.matches(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(itemIndex)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						mAudioService.resetPlayback();
						if (mAudioCacheService != null) {
							mAudioCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					// Refresh the list, if there are any changes.
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (mPlaylist != null) {
					AudioItem item1 = mPlaylist.getItem(itemIndex);
					if (item1 != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.delete(item1.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.evronor.thuglife.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.evronor.thuglife.extra.FROM_URI",
											item1.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Puts the radio controls into the stub, wires the buttons and theme, and restores the saved
	 * dialog and progress state. If the manager is idle, an expandable playlist is loaded in the
	 * background, and a fixed one is built synchronously and shown. If the manager is busy, the
	 * expandable flags are recomputed only on a fresh start, and the spinner is shown while it
	 * expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) inflated.findViewById(R.id.track_title);
				if (textView != null) {
					// parseColor throws IllegalArgumentException on a malformed string; it is
					// caught so the default color stays.
					try {
						textView.setTextColor(android.graphics.Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		if (mStopButton == null) {
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}

		if (mThemeId == -1) {
			mThemeId = ThemeColors.getAccentColor(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false,
					sStyleHelper.getBackground(this, "list"));
			ShareHelper.applyTheme(this, actionBar, mThemeId);
		}

		ListView listView = getListView();

		// Allow the user to long-press list items to get a menu with more actions.
		registerForContextMenu(listView);

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoActive;
		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending track info request also counts as showing track info.
			trackInfoActive = mTrackInfoItem != null || mShowingTrackInfo;

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mStartProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		// Only a fresh start may begin playback automatically, so a rotation doesn't restart the
		// track.
		mNeedsInitialLoad = savedInstanceState == null;

		if (!Radio75835_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio75835_track_types,
					R.array.Radio75835_track_files);
			if (mPlaylistExpandable) {
				mNeedRefreshAction = true;
				// Accept a saved playlist up to a day old, or any saved one
				// while track info is being shown.
				requestPlaylistLoad(!mShowingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// Create the playlist synchronously.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio75835/radio_playlist_402707_389039_75835";
				expander.addTracks(
								this,
								R.array.Radio75835_track_files,
								R.array.Radio75835_track_titles,
								R.array.Radio75835_track_descriptions,
								R.array.Radio75835_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode(); expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName(); mPlaylist = expander.build();
				updateListView(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both flags from the same isExpandable result.
				mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Radio75835_track_types,
						R.array.Radio75835_track_files);
			}
			if (Radio75835_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this);
		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}
	}

	/**
	 * Menu items use the list position as their id, and onContextItemSelected adds mListOffset
	 * back. The track info entry is added only for a non-null item, and the ringtone entry
	 * requires a device with a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemIndex = info.position + mListOffset;
		if (mPlaylist != null && mPlaylist.isValidIndex(itemIndex)) {
			AudioItem item = mPlaylist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (mRingtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationSoundEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_INTERNET_PLAYLIST_WARNING: {
			dialog = DialogFactory.create(this);
			break;
		}
		case DIALOG_TRACK_INFO: {
			mTrackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(
							new TrackInfoCancelListener(this)).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Inflates the radio menu, then the default menu. The share item gets a provider with the
	 * current share intent, or is removed. The refresh item is kept only when mNeedRefreshAction
	 * is set, and any pending spinner is shown on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (mShowShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider myShareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				myShareActionProvider.setShareHistoryFileName("share_history.xml");
				myShareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (mNeedRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the metadata loader with interruption and drops references. The service itself was
	 * already unbound in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = mAudioService;

		if (mLoaderTask != null) {
			mLoaderTask.cancel(true);
			mLoaderTask = null;
		}
		mTrackInfoItem = null;
		mAudioService = null;

		if (mBackgroundImage != null) {
			mBackgroundImage.setImageDrawable(null);
			mBackgroundImage.setBackgroundDrawable(null);
			mBackgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View listView,
			int position, long id) {
		int index = mListOffset + position;
		// A negative index is ignored; with mListOffset at 0 this cannot happen for a real row.
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, listView, position, id);
	}

	/**
	 * The shuffle items leave handled false, so they also reach ShareHelper and the superclass.
	 * The repeat items count as handled only with a playlist. goto_current_track always shows the
	 * no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop: {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(),
						null, this, mAudioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Remember the list position, then refresh the entire playlist.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			startActivity(createShareIntent());
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			if (mPlaylist != null) {
				AudioService service = mAudioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default:
			break;
		}
		if (handled || ShareHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause, so that updateListView can restore it
		// later.
		savePlaylistState();
		mRetainingConfig = false;
	}

	/**
	 * DIALOG_TRACK_INFO fills each section; an empty field hides its heading, separator line and
	 * text. For example, an empty artist makes all three artist views GONE.
	 * DIALOG_GETTING_TRACK_INFO starts a loader chosen by the kind of track.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView titleTextView = (TextView) mTrackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						titleTextView.setText(mTrackInfoTitle);
					} else {
						titleTextView
								.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = mTrackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) mTrackInfoView
						.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(mTrackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = mTrackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) mTrackInfoView
						.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(mTrackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) mTrackInfoView
						.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(mTrackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = mTrackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) mTrackInfoView
						.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null
						&& mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(mTrackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = mTrackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) mTrackInfoView
						.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null
						&& mTrackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(mTrackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) mTrackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the dialog has laid out
							// the new text.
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			AudioItem item = mTrackInfoItem;
			if (item != null) {
				// Live streams get their info from the stream header;
				// other tracks from their tags.
				if (item.type.isLiveStream()) {
					mTrackInfoItem = item;
					StreamInfoCallback localPendingTask = new StreamInfoCallback(
							this, item);
					StreamInfoTask streamTask = new StreamInfoTask(
							localPendingTask);
					mLoaderTask = streamTask;
					streamTask.execute(new String[] { item.uri });
				} else {
					mTrackInfoItem = item;
					StreamInfoCallback localPendingTask = new StreamInfoCallback(
							this, item);

					if (item.isAsset()) {
						// The track is a bundled asset.
						AssetInfoTask loader = new AssetInfoTask(
								localPendingTask);
						mLoaderTask = loader;

						try {
							String assetRelativePath = item.uri;
							String folder = null;
							if (mPlaylist != null) {
								folder = mPlaylist.folder;
							}
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + assetRelativePath
									: assetRelativePath;
							loader.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							mLoaderTask = null;
							mTrackInfoItem = null;
							if (mHandler != null) {
								mHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask loader = new HttpMetadataTask(
								localPendingTask);
						mLoaderTask = loader;
						loader.execute(new String[] { item.uri });
					}
				}
			} else if (mHandler != null) {
				// A null item can happen after recreation; the posted runnable handles it on the
				// next loop.
				mHandler.post(new PostNullRunnable(this));
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, re-reads the manager's stored status. EXPANDED expands again,
	 * and SAVED reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Radio75835_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mListState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
			mListState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		mRetainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is written only while the dialog is showing; otherwise onCreate
	 * reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", mListState);
		if (mTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds the service unless a bind is already in place or pending, and registers the three
	 * receivers once each. The audio receiver uses LocalBroadcastManager and the other two use
	 * registerReceiver, so onStop must unregister each through the same path.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		ShareHelper.updateActionBar(getSupportActionBar(), mThemeId);
		mStreamMode = PodcastPreferences.getPlayerType(this);

		if (!mIsBound && !mIsBinding) {
			mIsBinding = true;
			Intent playerIntent = new Intent("com.evronor.thuglife.audio.action.START",
					null, this, AudioService.class);
			playerIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from the service while the activity is
		// visible.
		if (mAudioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new Radio75835$AudioServiceReceiver(this);
			if (mAudioReceiver != null) {
				LocalBroadcastManager.getInstance(this).registerReceiver(mAudioReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new Radio75835$SetRingtoneReceiver(this);
			if (mRingtoneReceiver != null) {
				registerReceiver(mRingtoneReceiver, filter);
			}
		}

		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new Radio75835$PlaylistManagerReceiver(this);
			if (mPlaylistManagerReceiver != null) {
				registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}

		// Does nothing until the service is bound, because refreshPlaybackUi requires a service
		// and an active playlist.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * unbinds the service and unregisters each receiver in the same way it was registered. It also
	 * drops the cached title view and seek bar, so that they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the expanded playlist unless the manager is already busy with it.
		if (mPlaylistExpandable && !Radio75835_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (mPlaylistTask != null) {
			mPlaylistTask.cancel(true);
			mPlaylistTask = null;
		}

		if (mIsBound || mIsBinding) {
			unbindService(playerConnection);
			mIsBound = false;
			mIsBinding = false;
		}
		if (mAudioReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		stopProgressUpdater(this);

		mTrackTitleView = null;
		mSeekBar = null;

		// Make sure to remove the refresh progress.
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = mAudioService;
	}
}
