/*
 * An activity that lists radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, sending it play, pause, stop, previous and next as start-service intents. onStart
 * binds the service and registers three local broadcast receivers, which update the title, elapsed
 * time, seek bar and play/pause buttons as the service reports changes; onStop unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio204998_PlaylistManager, which answers with PLAYLIST_*
 * broadcasts. Context menu entries lead to ringtone setting behind permission prompts, sharing, a
 * track info dialog and cache downloads.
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
 * Serves as its own click listener for the bottom buttons and as PlaylistAdapter's row click and
 * context menu listener; refreshTrackList passes this activity to the adapter in all three roles.
 */
public class Radio204998 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	
	
	/**
	 * -1 means not yet set; onCreate fills it from ThemeColors.getAccentColor, and both share
	 * paths pass it to ThemeColors.getLabel when they have no track text.
	 */
	int stationId = -1;
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists yet; it is saved
	 * under "StatusText" and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Together with pendingItemId, records a ringtone request across the permission dialogs and
	 * the system settings screen: the code is the context menu group (1 ringtone, 2 notification,
	 * 3 alarm) and the item id is the track position. Both return to -1 once the request is done,
	 * refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private static ThemeChecker themeChecker = new ThemeChecker();
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the toast
	 * already on screen instead of queueing a second one.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls before any view is tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	// services
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called. onStart binds only when both are false, and onStop unbinds when either is true, then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	private CacheSyncTask cacheSyncTask;
	// permissions
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	// controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * While true, onCreateOptionsMenu pins the share item to the action bar; when false, the item
	 * is removed from the menu.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Builds "title (album, artist, year)", keeping only the non-empty parts in that order, then
	 * appends the URI after a space when the item reports a shareable one. Example: title "Song",
	 * no album, artist "Band", year "1999" gives "Song (Band, 1999)". A track without a title uses
	 * its URI alone, and a null track gives "". The text is always passed through
	 * R.string.listening_to before it is returned.
	 */
	private String describeTrack(AudioItem track) {
		String shareText = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				// The track's year field is read into a local named shoutcast and forms the third
				// part of the bracket.
				String shoutcast = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
				// With a title but no album, artist or year, the title stands alone with no empty
				// brackets.
				if (hasAlbum || hasArtist || hasShoutcast) {
					shareText = trackTitle + " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasShoutcast) {
							shareText += ", " + shoutcast;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasShoutcast) {
							shareText += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						shareText += shoutcast;
					}
					shareText += ")";
				} else {
					shareText = trackTitle;
				}
				// The URI follows the bracketed text after one space, for example "Song (Band) "
				// plus the track URI.
				if (track.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += track.uri;
				}
			} else {
				// No usable title: an empty URI leaves the text empty, so the result is
				// listening_to formatted around "".
				String trackUri = track.uri;
				if (trackUri != null && trackUri.length() > 0) {
					shareText = track.uri;
				}
			}
		}
		String listeningTo = getString(R.string.listening_to, shareText);
		return listeningTo;
	}

	// toggles the elapsed time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;
	private boolean autoPlayOnStart;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; metadata
	 * callbacks use it to reach dialog and view code.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from the default display's rotation in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Always returns "radio_event".
	 */
	private String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. If writing settings is now allowed and a request is
		// still pending, it moves on to the storage permission step; otherwise the pending request
		// is dropped. super is called in every case.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					applyRingtoneWithPermission(pendingRequestCode,
							pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Each button is a no-op while the audio service is unbound, except prev and next, which
		// can still move the local selection.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Hands the activity's playlist to the service first, so the play action acts on
				// this list, then sends the current index with player type 3. A null playlist
				// sends index 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent nextIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent nextIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track itself; otherwise only the local current index moves, and the list is
				// redrawn so the highlighted row follows. With no playlist at all, a toast is
				// shown.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev: the service advances when this playlist is its own,
				// otherwise the local playlist advances in MANUAL mode.
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL. The toast
				// confirms the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String toast = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toast);
				} else {
					String toast = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item ids are track positions and group ids pick the action. Groups 1 to 4 match the
		// entries added in onCreateContextMenu. -1 means there is no item to act on.
		if (id != -1) {
			switch (item.getGroupId()) {
			case 1: // context menu: Set as Ringtone
				// Ringtone, notification and alarm share one flow: when system settings can be
				// written, it goes straight to the storage permission step; otherwise it first
				// asks for the write-settings permission. Group codes 1, 2 and 3 are later turned
				// into ringtone types 1, 2 and 4.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2: // context menu: Set as Notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3: // context menu: Set as Alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4: // context menu: Share
				// The share text comes from describeTrack. Only if that text is empty is the
				// station label from ThemeColors.getLabel used instead, and the chooser opens only
				// when a track was found.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String shareText = describeTrack(track);
							if (shareText.length() == 0) {
								int station = stationId;
								shareText = getString(R.string.listening_to,
										ThemeColors.getLabel(this, station));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
			// the metadata fetch, and its callback later swaps in the info dialog.
			case 6: // context menu: track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null) {
						pendingTrackInfoItem = item1;
						showDialog(3);
					}
				}
				break;
			// Download and play applies only to cacheable, non-live tracks. It builds a PLAY
			// intent for AudioService carrying the track position, player type 3, playlist id,
			// manager action prefix and title, plus a PendingIntent that reloads the saved
			// playlist file. The cache service then receives the play intent as a PendingIntent so
			// it can start playback after the download. A new IdGenerator value is used as each
			// request code, so PendingIntents created with flags 0 are not matched to older ones
			// with the same intent.
			case 11: // context menu: Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable()) {
						if (!track.type.isLiveStream()) {
							int notificationId = IdGenerator.next();
							Playlist activePlaylist = playlist;
							String playTitle = track.title;
							Intent launchIntent = new Intent(
									"com.evronor.thuglife.audio.action.PLAY", null,
									this, AudioService.class);
							launchIntent
									.putExtra(
											"com.evronor.thuglife.extra.TRACK_INDEX",
											id);
							launchIntent.putExtra(
									"com.evronor.thuglife.extra.PLAYER_TYPE",
									3);
							if (activePlaylist != null) {
								launchIntent
										.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID",
												activePlaylist.id);
							}
							launchIntent
									.putExtra(
											"com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX",
											Radio204998_PlaylistManager
													.getActionPrefix());
							if (playTitle != null && !playTitle.isEmpty()) {
								launchIntent.putExtra(
										"com.evronor.thuglife.extra.TITLE",
										playTitle);
							}
							Intent loadIntent = Radio204998_PlaylistManager
									.createLoadIntent(this,
											"Radio204998_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent
									.getService(this, IdGenerator.next(),
											loadIntent,
											0);
							launchIntent
									.putExtra(
											"com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT",
											loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent
									.getService(this, notificationId,
											launchIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY set to true
								// and the play PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.download(
											track.uri,
											false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent
											.putExtra(
													"com.evronor.thuglife.extra.FROM_URI",
													track.uri);
									downloadIntent
											.putExtra(
													"com.evronor.thuglife.extra.AUTOPLAY",
													true);
									downloadIntent.putExtra(
											"com.evronor.thuglife.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues the same cacheable, non-live track for download with autoplay off, either
			// through the bound cache service or a DOWNLOAD intent.
			case 12: // context menu: Queue (download)
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable()) {
						if (!track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.evronor.thuglife.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.evronor.thuglife.extra.FROM_URI",
										track.uri);
								cacheIntent
										.putExtra(
												"com.evronor.thuglife.extra.AUTOPLAY",
												false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13: // context menu: Cancel Download
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // context menu: Play Now
			// Groups 14 and 15 both start the chosen track.
			case 15:
				playTrackAt(id);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case 16: // context menu: Pause
				// Pause only acts when the row is the service's current track in the service's own
				// playlist; auto-play is turned off before the pause action is sent.
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService
								.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService
							.setAutoPlay(false);
					Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				break;
			case 17: // context menu: Stop
				// Stop uses the same guard as pause: the row must be the current track of the
				// playlist the service is playing.
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService
								.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService
							.setAutoPlay(false);
					Intent nextIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				break;
			case 18: // context menu: remove cached entry
				// For the current track, playback is reset and its cache progress set to 0; for
				// any other track only the progress is reset, and only when the cache service is
				// bound. The list is redrawn only if one of these happened.
				if (audioService != null && playlist != null) {
					boolean modified = false;
					if (playlist.matches(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService
								.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						modified = true;
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // context menu: Delete from Cache
				// Deletes through the bound cache service or, when unbound, through a DELETE
				// intent that carries the track URI.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item2.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.evronor.thuglife.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.evronor.thuglife.extra.FROM_URI",
											item2.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass; every handled group ends in return true
				// below.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio204998_activity_title);
		// Inflates radio_controls into the music_controls stub; NO_ID keeps the inflated root's
		// own id instead of giving it a new one.
		ViewStub bottomControls = (ViewStub) findViewById(R.id.music_controls);
		if (bottomControls != null) {
			View inflatedView = null;
			bottomControls.setLayoutResource(R.layout.radio_controls);
			bottomControls.setInflatedId(View.NO_ID);
			inflatedView = bottomControls.inflate();
			if (inflatedView == null) {
				bottomControls.setVisibility(View.GONE);
			}
		}
		// The three buttons are looked up only if not already held, and this activity becomes
		// their click listener.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = ThemeColors.getAccentColor(this);
		}
		boolean isSaved = false;
		// Restores the track info dialog state. isSaved turns true when the dialog was showing or
		// a fetch was in progress, which later forces a fresh playlist load with a zero age limit.
		if (savedInstanceState != null) {
			isSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isSaved;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These three flags keep the refresh spinner and refresh menu state across recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isSaved = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		// "AutoPlayTrack" names a track to start once the service is connected; -1 means none. A
		// launch from the notification suppresses auto-playing the first track.
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// True only for a fresh launch (no saved state) that did not come from the notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is not already loading, an expandable playlist is requested from it,
		// while a plain one is built at once from the resource arrays. When it is loading, the
		// activity waits for its broadcast and only shows the spinner if it is expanding.
		if (!Radio204998_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio204998_track_types, R.array.Radio204998_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; restoring the info dialog lowers it
				// to 0.
				long age = 86400000;
				if (showingTrackInfo || isSaved) {
					age = 0;
				}
				loadPlaylist(age);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.name = "Radio204998/radio_playlist_10";
				builder = builder
						.addTracks(this, R.array.Radio204998_track_files,
								R.array.Radio204998_track_titles,
								R.array.Radio204998_track_descriptions,
								R.array.Radio204998_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio204998_track_types, R.array.Radio204998_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio204998_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Lets the hardware volume keys control music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdManager.loadBanner(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to read the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track details in a view kept in trackInfoView, and OK or cancel clears
		// showingTrackInfo. Dialog 3 is the spinner shown while metadata loads; cancelling it
		// cancels the running task and removes the dialog.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The share item is forced into the action bar with an icon while shareMenuShown holds.
		// The refresh item is kept only when needRefreshAction is set, and it is remembered so
		// showRefreshAction can expand it; a spinner requested before the menu existed is started
		// here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout includedLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, includedLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata fetch and drops the service reference before the superclass
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// goto_current_track always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt, so refreshTrackList can
			// scroll back to it afterwards.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			// Share text first uses the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's shareable URI. If the service has no current
			// track, it uses describeTrack on the local current item. With neither, it uses the
			// station label.
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					String trackUri = audioItem.uri;
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + trackUri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = describeTrack(audioItem);
			}
			if (shareText.length() == 0) {
				int station = stationId;
				shareText = getString(R.string.listening_to,
						ThemeColors.getLabel(this, station));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			handled = true;
			break;
		// Shuffle items leave handled false, so the item is still passed to the superclass
		// afterwards.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; otherwise nothing is set
			// and the superclass gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so it can be restored when the list is
		// refreshed.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 fills five sections (artist, album, year, stream details, description); each
		// shows its heading, divider and text only when the value is non-empty and hides all three
		// otherwise. Dialog 3 starts the metadata fetch that suits the pending track.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					String text = trackInfoTitle;
					// A missing or empty title shows the track_has_no_title string instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				View header = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views are laid
							// out, restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrackInfoItem;
			if (track != null) {
				// A live stream is fetched only if its URL differs from lastBadHtml, the last URL
				// that returned no info; a repeat goes straight to the dialog with empty info.
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrackInfoItem = track;
						MetadataLoader.Callback loadCallback = new MetadataLoader.Callback() {
							@Override
							public void onMetadataLoaded(final StreamInfo info) {
								// The callback may arrive off the main thread, so dialog work is
								// posted to the handler.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(track, info);
										}});
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(
								loadCallback);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = track;
					MetadataLoader.Callback loadCallback = new MetadataLoader.Callback() {
						@Override
						public void onMetadataLoaded(final StreamInfo info) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(track, info);
										
									}
								});
							}
						}
					};
					// Asset tracks are opened relative to the playlist folder, for example folder
					// "music" and URI "a.mp3" give "music/a.mp3". If opening fails, the fetch
					// state is cleared and the dialog shows empty info.
					if (track.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								loadCallback);
						trackInfoTask = assetInfoTask;
						try {
							String fileUri = track.uri;
							String playlistPath = playlist != null ? playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								fileUri = playlistPath + "/" + fileUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									fileUri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other track has its metadata read from its URI by HttpMetadataTask.
						HttpMetadataTask fetchTask = new HttpMetadataTask(
								loadCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{track.uri});
					}
				}
			} else {
				// No pending item, as when dialog 3 is shown again after its fetch finished, so
				// the spinner is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Codes 1, 2 and 3 match the ringtone type codes passed to requestPermissions and become
		// types 1, 2 and 4. The first result must be a grant.
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemId, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's saved status decides the next step: EXPANDED
		// rebuilds it again and SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio204998_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change before the superclass keeps its instance.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys must match those read back in onCreate, including "LastBad7Html". The scroll offset
		// is read from the live dialog view only while the dialog is showing; otherwise the last
		// stored value is saved.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The binding starts only when neither bound nor binding, using a START action with player
		// type 3; the connection callback finishes the setup.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.evronor.thuglife.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(
					"com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has cleared the previous one, so
		// a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.thuglife.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		// Only takes effect if the service is already connected and playing this playlist;
		// otherwise onServiceConnected updates the view later.
		updateNowPlayingView();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding.
		if (playlistExpandable && !Radio204998_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stops blinking and leaves the time visible, so it is not left hidden mid-blink.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cleared views are looked up again on their next use; since updateNowPlayingView sets the
		// title only while trackTitleView is null, this also makes the next update rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
		// -1 means no action bar color, so the controls keep their background; the status bar
		// color becomes the primary tint.
		if (actionBarColor != -1) {
			toolbarColor = actionBarColor;
			LinearLayout bottomControls = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomControls != null) {
				bottomControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}


	private String getRingtoneTypeName(int type) {
		// Accepts only types 1, 2 and 4; any other value, 3 included, throws
		// IllegalArgumentException.
		int resId = -1;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track position to start after the service connects or the list is refreshed; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * These strings fill dialog 2; showTrackInfo sets them and they survive recreation through
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is non-null while dialog 3 is waiting and is saved
	 * so a restored activity can fetch it again.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataLoader trackInfoTask;
	/**
	 * The last live-stream URL that returned no stream info; isNewBadHtml checks it so that URL is
	 * not fetched again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private Playlist playlist;
	
	/**
	 * The second permission step, for WRITE_EXTERNAL_STORAGE. The pending pair is recorded first
	 * so asynchronous answers can resume it. If a rationale is due, a confirm dialog asks before
	 * requesting; otherwise the request goes out at once. When the permission is already granted,
	 * codes 1, 2 and 3 become ringtone types 1, 2 and 4, and the pending pair is cleared.
	 */
	private void applyRingtoneWithPermission(int ringtoneType, int selectedItem) {
		pendingRequestCode = ringtoneType;
		pendingItemId = selectedItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio204998.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}
		switch (ringtoneType) {
		case 1: // ringtone
			setAsRingtone(selectedItem, 1);
			break;
		case 2: // notification
			setAsRingtone(selectedItem, 2);
			break;
		case 3: // alarm
			setAsRingtone(selectedItem, 4);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is younger than loadThreshold ms; the
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long loadThreshold) {
		Intent intent = new Intent("com.evronor.thuglife.Radio204998.PlaylistManager.action.LOAD", null,
				this, Radio204998_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204998_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", loadThreshold);
		startService(intent);
	}

	/**
	 * Gives the manager a template playlist with name, source, shuffle and repeat modes and owner
	 * class, then asks it to fill the template from the four resource arrays and save the result.
	 * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evronor.thuglife.Radio204998.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio204998_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio204998/radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio204998_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio204998_track_files);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio204998_track_titles);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio204998_track_descriptions);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio204998_track_types);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME",
				"Radio204998_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * cached path on disk.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist track's cache record with the files on disk and, when the audio
	 * service is bound, with its playback state. owner must be set before execute, because
	 * doInBackground reads it without a null check. Returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object,
			Object> {
		Radio204998 owner;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean modified = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both policy flags are read once per run and apply to every track.
				boolean cacheAllowed = CachePolicy.isCacheAllowed();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					Playlist activePlaylist = owner.audioService.getPlaylist();
					boolean playlistIsActive = owner.playlist.matches(activePlaylist);
					AudioItem activeTrack;
					if (playlistIsActive) {
						activeTrack = owner.audioService.getCurrentItem();
					} else {
						// When another playlist is active, isSameTrack is checked against
						// AudioItem.empty() instead of the service's current item.
						activeTrack = AudioItem.empty();
					}
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = owner.
								playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isActiveItem = track.isSameTrack(activeTrack);
						if (owner.audioCacheService.hasCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// A record marked cached loses that mark if caching is disallowed or
							// its file is gone. A DOWNLOADED record not yet marked is marked
							// cached when its file exists, and is reset to NONE otherwise.
							if (cacheItem.cached) {
								boolean allow = cacheAllowed
										&& owner.isCacheFilePresent(cacheItem.fileName);
								if (!allow) {
									owner.audioCacheService.setCached(uri, false);
									modified = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean allow = cacheAllowed
											&& owner.isCacheFilePresent(cacheItem.fileName);
									if (allow) {
										owner.audioCacheService.setCached(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
							CacheItem.CacheState status = cacheItem.state;
							// With auto-download on, QUEUED tracks are downloaded again. A record
							// left PLAYING or STREAMING for a track that is no longer active
							// becomes STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									owner.audioCacheService.download(track.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								if (!playlistIsActive || !isActiveItem) {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// Only the active track of the active playlist gets the service's state:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (!playlistIsActive) {
							continue;
						}
						if (!isActiveItem) {
							continue;
						}
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				} else { // audio service not bound
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = owner.playlist
								.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (owner.audioCacheService.hasCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean allow = cacheAllowed
										&& owner.isCacheFilePresent(cacheItem.fileName);
								if (!allow) {
									owner.audioCacheService.setCached(uri, false);
									modified = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean allow = cacheAllowed
											&& owner.isCacheFilePresent(cacheItem.fileName);
									if (allow) {
										owner.audioCacheService.setCached(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}
		@Override
		protected void onPostExecute(Object o) {
			// The adapter is redrawn only when a record changed and the task was not cancelled.
			boolean modified = (Boolean) o;
			if (!isCancelled()) {
				if (modified) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; its reference may be empty, which the null
			// checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingView();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					AudioService.PlaybackState state =
							audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// A non-empty service playlist that matches this one replaces the local instance, so
			// both share the current index and state. Otherwise the local playlist is given to the
			// service. Auto-play is switched off in both cases.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.matches(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist, so a paused track from this list is not restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index wins over autoPlayOnStart; both are cleared so auto-play
				// happens at most once per launch.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets the current cache file and asks for this screen's cache data to be merged into
			// it.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestMerge("Radio204998_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	private SharedPreferences getAppPreferences() {
		// Shared by setPlaylistMode and setRepeatMode for the PLAYLIST_MODE and REPEAT_MODE keys.
		return getSharedPreferences(
				"com.evronor.thuglife.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaylistToFile() {
		// The current playlist is handed to the manager through setCurrentPlaylist and written to
		// the same JSON file that loadPlaylist reads.
		Intent intent = new Intent("com.evronor.thuglife.Radio204998.PlaylistManager.action.SAVE", null,
				this, Radio204998_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204998_playlist.json");
		Radio204998_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service is playing. -1 from
			// getPosition is shown as 0:00.
			if (audioService != null) {
				// Posts itself on the seek bar when there is one, otherwise on the time view, in
				// both cases only while the service reports playing.
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String timeText = TimeFormat.format(seekPosition);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(seekPosition);
						String defaultTime = "0:00";
						setTimeText(defaultTime);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						String timeText = TimeFormat.format(seekPosition);
						setTimeText(timeText);
					} else {
						String defaultTime = "0:00";
						setTimeText(defaultTime);
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(timeUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True whenever the service holds a playlist that matches this one, whether playback is
	 * running, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			return playlist.matches(activePlaylist);
		}
		return false;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasPhoneRadio() {
		boolean hasRadio = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasRadio = false;
		}
		return hasRadio;
	}

	/**
	 * Clears the fetch state, then on the handler fills the dialog fields and shows dialog 2. With
	 * real stream info, the title gains two line breaks and the stream title, and the stream
	 * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are always blank. A live stream that returned no info has its URL
	 * stored in lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (streamInfo.getTitle().length() > 0) {
							trackInfoTitle = track.title + newline + newline +
									streamInfo.getTitle();
						} else {
							trackInfoTitle = track.title;
						}
						// Any non-zero status shows as online; 0 shows as offline.
						shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast += newline + getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate,
								streamInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (track.type.isLiveStream()
							&& (streamInfo == null || streamInfo == StreamInfo.empty())
							&& isNewBadHtml(track.uri)) {
						lastBadHtml = track.uri;
					}
				}
			});
		}
	}

	/**
	 * The same listener serves OK and Cancel, and callers tell them apart by the which argument;
	 * dismissing the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist, play in every other case.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL. For example, with lastBadHtml null, any non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		String lastUrl = lastBadHtml;
		return url != null && !url.equals(lastUrl);
	}

	/**
	 * The first permission step: after the rationale, OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult picks up; Cancel or dismissal
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(
			int ringtoneType, int selectedItem) {
		pendingRequestCode = ringtoneType;
		pendingItemId = selectedItem;
		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evronor.thuglife"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime grant exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int statusBarColor) {
		// -1 reads the primary color from the toolbar theme, and a theme that resolves to 0 leaves
		// the current color in place. The secondary color is derived from the primary. Play, pause
		// and stop are tinted and the title and time text colored with the primary color.
		if (statusBarColor == -1) {
			int colorsRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorsRes != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, colorsRes));
			}
		} else {
			this.primaryColor = statusBarColor;
		}
		secondaryColor = this.primaryColor;
		int colorsRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorsRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, colorsRes),
					this.primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist matches this one, so a different
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
				intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws for
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingView();
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Redrawn after every state change so row indicators follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 and shows as that time.
					int position = intent.getIntExtra(
							"com.evronor.thuglife.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormat.format(position);
					setTimeText(time);
				} else {
					int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					String time = TimeFormat.format(position);
					setTimeText(time);
				}
			} else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped, other
				// text is blanked unless the title currently shows that placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and, for type 1 only, a phone radio. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type. The error texts use
	 * getRingtoneTypeName, so ringtoneType must be 1, 2 or 4.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use and does nothing if the layout has none.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void updateNowPlayingView() {
		// Only updates while the service holds this playlist. The title is rewritten only when
		// trackTitleView is null, and the time ticker starts after 1000 ms if playback is running.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String time;
				if (seekPosition != -1) {
					time = TimeFormat.format(seekPosition);
				} else {
					time = "0:00";
				}
				setTimeText(time);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(timeUpdater, 1000);
					}
				}
			} else {
				String time = "0:00";
				setTimeText(time);
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text still reaches the
		// saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Depends on ThemeChecker finding "material".
		return themeChecker.check(this, "material");
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then saves its name
	 * under PLAYLIST_MODE with commit, which writes before returning. The toast is shown only for
	 * non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
								 String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist activePlaylist;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sends the mode to the service, sets it on the local playlist and saves its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the local index, then takes the item from the adapter; with no adapter or item nothing
	 * is played. After the play action, trackTitleView is cleared so the title is refreshed. If
	 * the service is not bound yet, the same intent is used to bind it, and onServiceConnected
	 * finishes the update.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingView();
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// service's current track selected when both describe the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds a different instance of the same playlist, its current
				// track is located in the new playlist: first by its index if that index still
				// holds the same item, then by indexOf, then by URI. For example, if index 3 no
				// longer holds the service's item, indexOf searches for it, and if that gives -1
				// the URI is matched instead.
				if (activePlaylist != playlist) {
					if (!activePlaylist.matches(newPlaylist)) {
						return;
					}
					int activeTrack = activePlaylist.getCurrentIndex();
					if (activeTrack == -1 || !AudioItem.areSame(activePlaylist.getItem(activeTrack),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							activeTrack = newPlaylist.indexOf(audioItem);
							if (activeTrack == -1) {
								activeTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							activeTrack = -1;
						}
					}
					// A position of -1 or out of range leaves the new playlist's index untouched.
					if (newPlaylist.isValidIndex(activeTrack)) {
						newPlaylist.setCurrentIndex(activeTrack);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service receives the new playlist whenever it is bound, including when it had
			// none; only a non-matching active playlist returns early and is kept.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// keepServiceInSync is decided against the old playlist before it is replaced: false
			// when the service is unbound or holds a non-matching playlist. getPlaylistMode also
			// runs before the swap, so the old playlist's shuffle mode carries over, while repeat
			// resets to OFF.
			if ("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean keepServiceInSync = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					keepServiceInSync = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio204998_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// The newly loaded playlist is written back to the file right away.
					savePlaylistToFile();
					if (keepServiceInSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingView();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							AudioService.PlaybackState state =
									audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here and the refresh spinner
				// is hidden afterwards, even when no playlist arrived.
				boolean keepServiceInSync = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					keepServiceInSync = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio204998_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (keepServiceInSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evronor.thuglife.Radio204998.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// hides the spinner.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its listeners, then restores the
	 * scroll position. Auto-play follows the same rules as onServiceConnected, so whichever of
	 * playlist-ready and service-connected comes second starts playback. autoPlayOnStart is
	 * cleared only when both the playlist and the service exist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_radio204998));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * With the menu item present, the spinner expands now; otherwise startProgressWhenReady stays
	 * true so onCreateOptionsMenu starts it.
	 */
	private void showRefreshAction() {
		boolean progressStarted = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		startProgressWhenReady = progressStarted;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and otherwise uses SEQUENTIAL; it
	 * does not read the saved preference.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// the playlist's mode first, then the service's, otherwise sequential
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Uses this activity's own preference file; with no saved index, the list scrolls to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int entryIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(entryIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0. The playback state name and
			// current index are saved alongside the position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to data, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids name the action and item ids carry the row position, as onContextItemSelected
		// expects. An invalid position adds nothing. The ringtone entry also needs a phone radio,
		// and track info appears only when the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasPhoneRadio()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio204998_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
