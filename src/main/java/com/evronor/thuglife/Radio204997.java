/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents. When the track arrays are expandable,
 * Radio204997_PlaylistManager loads or expands the playlist and reports back through local
 * broadcasts handled by PlaylistManagerReceiver; otherwise onCreate builds the playlist directly
 * from resource arrays. onStart binds the audio service and registers three local receivers, and
 * onStop unbinds and unregisters them, saving an expandable playlist first. Playback broadcasts
 * update the title, the time text, play/pause visibility and a blinking time display. Context menu
 * choices lead to ringtone setting behind write-settings and storage permission steps, sharing, a
 * track-info dialog filled by background metadata tasks, and audio cache operations. Shuffle and
 * repeat modes are persisted in shared preferences.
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

public class Radio204997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Last title passed to setTrackTitle, kept even when the title view is missing; saved under
	 * "StatusText" and compared with the no-track string when playback stops.
	 */
	private String statusText;
	private static boolean logEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ThemeChecker parentNavHelper = new AndromoActivity.ThemeChecker();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;

	/**
	 * Stays -1 until onCreate fills it with the theme accent color; the share paths then pass it
	 * to ThemeColors.getLabel for their fallback text.
	 */
	int defaultTrackColor = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; 50 lies
	 * outside the 1 to 3 range used for storage permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	private int toolbarColor;

	/**
	 * Together with pendingItemIndex this remembers the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and the playlist position across a permission dialog or settings
	 * round trip; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults with alpha 0xDF over white; applyThemeColors replaces them once a theme or
	 * toolbar color is known.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; bindPending covers the gap
	 * after bindService is called, so onStart does not bind twice and onStop still unbinds a
	 * binding that has not connected yet.
	 */
	private boolean audioServiceBound = false;
	private boolean bindPending = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when the refresh animation is requested before the options menu has created refreshItem;
	 * onCreateOptionsMenu replays the request and the flag is saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Toggled by the blinkTimer runnable so each tick flips the time text between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from metadata callbacks run on the thread
	 * that built it, where dialogs may be removed or shown.
	 */
	private final Handler handler = new Handler();

	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
	 * setupPlaylistAdapter or onServiceConnected, whichever finds both playlist and service, then
	 * reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * The track-info fields hold the text of dialog 2 and are saved in onSaveInstanceState, so the
	 * dialog can be refilled after recreation; trackInfoItem is non-null while a metadata fetch
	 * for dialog 3 is running.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataLoader trackInfoTask;
	/**
	 * Last URL whose metadata load failed; isNewUrl skips a live stream with this URL. volatile
	 * makes writes from the loader callbacks visible to whichever thread reads it next.
	 */
	volatile String lastBadUrl;
	int trackInfoScrollY;
	/**
	 * True only on a fresh launch that did not come from a notification; it starts track 0 once
	 * the playlist and service are both ready, unless an explicit autoPlayTrackIndex takes
	 * precedence.
	 */
	private boolean pendingAutoPlay;
	private boolean playlistExpandable;

	/**
	 * Can be replaced by the service's own Playlist instance when the two match, so that both
	 * sides then share one cursor and mode state.
	 */
	private Playlist playlist;

    private AudioService audioService;
    private ImageButton playButton;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	private SeekBar progressSeekBar;
	private TextView timeCurrentView;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBinding and cacheBound are written only by cacheConnection.
	 */
	private CacheSession cacheBinding;
	private boolean cacheBound;
	private View trackInfoView;

	/**
	 * Routes each control button to an AudioService intent or to a local playlist change; ids not
	 * listed fall through without effect, and null views are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
	      if (id == R.id.play) {
	        if (audioService != null) {
	          // The service is handed this playlist before the play intent, so it plays this list
	          // rather than one left over from another screen; player type 3 goes both into the
	          // field and into the intent extra.
	          audioService.setPlaylist(playlist);
	          audioService.playerType = 3;
	          Intent intent = new Intent(audioService.getPlayAction(), null, this,
	            audioService.getClass());
	          // With no playlist the play request names index 0.
	          int index = playlist != null ? playlist.getCurrentIndex() : 0;
	          intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", index);
	          intent.putExtra(
	            "com.evronor.thuglife.extra.PLAYER_TYPE", 3);
	          startService(intent);

	          String eventName = getAnalyticsEventName();
	          String label = getActivityTitleForAnalytics();
	        }
	      }
	      else if (id == R.id.pause) {
	        if (audioService != null) {
	          Intent intent = new Intent(audioService.getPauseAction(), null, this,
	            audioService.getClass());
	          startService(intent);
	        }
	      }
	      else if (id == R.id.stop) {
	        if (audioService != null) {
	          Intent intent = new Intent(audioService.getStopAction(), null, this,
	            audioService.getClass());
	          startService(intent);
	        }
	      }
	      else if (id == R.id.prev) {
	        // When the service holds this playlist, it steps itself and broadcasts the change;
	        // otherwise only the local cursor moves and the list is redrawn to move the highlight.
	        if (isCurrentPlaylistActive()) {
	          Intent intent = new Intent(audioService.getPrevAction(), null, this,
	            audioService.getClass());
	          startService(intent);
	        }
	        else if (playlist != null) {
	          playlist.previous();
	          RecyclerView.Adapter adapter = playlistView.getAdapter();
	          if (adapter != null) {
	            adapter.notifyDataSetChanged();
	          }
	        }
	        else {
	          Toast.makeText(this,
	            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	      }
	      else if (id == R.id.next) {
	        if (isCurrentPlaylistActive()) {
	          Intent intent = new Intent(audioService.getNextAction(), null, this,
	            audioService.getClass());
	          startService(intent);
	        }
	        else if (playlist != null) {
	          playlist.next(Playlist.AdvanceMode.MANUAL);
	          RecyclerView.Adapter adapter = playlistView.getAdapter();
	          if (adapter != null) {
	            adapter.notifyDataSetChanged();
	          }
	        }
	        else {
	          Toast.makeText(this,
	            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	      }
	      else if (id == R.id.indicator_shuffle) {
	        // Reads the mode through getPlaylistMode, so the toggle flips the persisted value
	        // first and falls back to the playlist's own field only when nothing is stored.
	        Playlist.ShuffleMode mode = getPlaylistMode();
	        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        }
	        else {
	          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        }
	      }
	      else if (id == R.id.indicator_repeat) {
	        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
	        // a null mode counts as OFF, so the first tap selects ONE_TRACK.
	        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        switch (mode) {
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
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then persists the enum name under PLAYLIST_MODE, where getPlaylistMode reads it back
	 * with valueOf. The options menu passes a null title, so that path shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String menuItemTitle) {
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

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (menuItemTitle != null && menuItemTitle.length() > 0) {
			showToast(menuItemTitle);
		}
	}

	/**
	 * Like setShuffleMode, except the service receives the mode through setRepeatMode and the name
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String menuItemTitle) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (menuItemTitle != null && menuItemTitle.length() > 0) {
			showToast(menuItemTitle);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated toggles replace its text instead
	 * of queueing several toasts.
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
	 * Checks in order that external storage is mounted, that a playlist exists, that pos names an
	 * item, that the item is not a live stream, and, for ringtones only, that the device has
	 * telephony; each failure shows its own toast. On success SetRingtoneService gets the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String unable_to_set_live_stream = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this,
							unable_to_set_live_stream, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.evronor.thuglife.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evronor.thuglife.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to names; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId = 0;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameId);
	}

	/**
	 * The context menu group (1 to 3) doubles as the storage permission request code, so
	 * onRequestPermissionsResult can map the answer back to a sound type. The pending values are
	 * recorded before the check and cleared at once when permission is already held; with
	 * permission held, a type outside 1 to 3 does nothing.
	 */
	private void saveAudioWithPermission(int type, int pos) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = type;
		pendingItemIndex = pos;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				setRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			// A rationale dialog comes first when the platform says to explain; otherwise the
			// system request is made directly with the group as its code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String text = getString(R.string.file_save_permission_request);
				showPermissionDialog(text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which still equals type unless the dialog
								// was cancelled in between.
								ActivityCompat.requestPermissions(Radio204997.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
	}

	/**
	 * Opens the system write-settings page for this package; the answer arrives in
	 * onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues with the
	 * stored group and position.
	 */
	private void requestWriteSettingsPermission(int type, int pos) {
		permissionRequestCode = type;
		pendingItemIndex = pos;
		String text = getString(R.string.write_settings_permission_request);
		showPermissionDialog(text,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evronor.thuglife"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; dismissing by
	 * back or an outside tap reaches only the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onButtonClick,
		DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Before API 23 no runtime grant exists for system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A missing TelephonyManager also counts as having telephony; only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);
		return result;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner; when the menu is not built yet
	 * the request is deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when a service is bound and its playlist matches this one according to
	 * Playlist.matches.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is fetched only when
	 * trackTitleView is null, which playTrack and onStop arrange by clearing it; a position of -1
	 * shows "0:00". While playing, progressUpdater is scheduled one second later to keep the time
	 * moving.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int position = audioService.getPosition();
				String formattedPosition = "0:00";
				if (position != -1) {
					formattedPosition = TimeFormat.format(position);
				}
				setTimeText(formattedPosition);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}

	}

	/**
	 * statusText is stored before the view lookup, so the title survives into saved state even
	 * when the layout has no title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist; for
	 * example, playing=true with another playlist in the service still shows play.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean current = (playing && isCurrentPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.play);
		}
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.evronor.thuglife.R.id.pause);
		}
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The item is read through the adapter, so playlistView must already have one; nothing is sent
	 * when it is missing or the service is not yet bound. The cleared trackTitleView makes the
	 * next refreshPlaybackUi fetch the now-playing title. If no binding exists, the play intent is
	 * also used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", pos);
			startService(intent);
			trackTitleView = null;

			if (!audioServiceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist, because the intent
	 * carries only the file name; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evronor.thuglife.Radio204997.PlaylistManager.action.SAVE", null, this,
			Radio204997_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204997_playlist.json");
		Radio204997_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means the adapter had no valid position for the click.
		if (index < 0) return;

		playTrack(index);

		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the playlist position; onContextItemSelected decodes both. Invalid
	 * positions get no menu entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int pos) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(pos)) {
			item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 cannot be a playlist position, so such items go straight to the base
		// class.
		int pos = menuItem.getItemId();
		if (pos != -1) {
			int type = menuItem.getGroupId();
			switch (type) {
			case 1:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm choices first need write-settings access on
					// API 23 and later, then storage permission; either step may pause the flow on
					// a dialog or a settings screen.
					if (canWriteSettings()) {
						saveAudioWithPermission(type, pos);
					} else {
						requestWriteSettingsPermission(type, pos);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(type, pos);
					} else {
						requestWriteSettingsPermission(type, pos);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(type, pos);
					} else {
						requestWriteSettingsPermission(type, pos);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String text = buildTrackLabel(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									ThemeColors.getLabel(this, defaultTrackColor));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						trackInfoItem = item;
						// showDialog(3) leads to onPrepareDialog(3), which starts the metadata
						// fetch for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Download-then-play: the cache service fires playIntent once the download
						// ends. It carries the playlist id, the manager prefix, the title and a
						// pending load intent so the audio service can reload the saved playlist.
						// Separate IdGenerator request codes keep the two PendingIntents from
						// standing in for each other.
						int requestCode = IdGenerator.next();

						Playlist playlistCopy = playlist;
						String title = item.title;

						// Started by the cache service once the item has been downloaded
						Intent playIntent = new Intent("com.evronor.thuglife.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.evronor.thuglife.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null) {
							playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_MANAGER_PREFIX", Radio204997_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evronor.thuglife.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio204997_PlaylistManager.createLoadIntent(this, "Radio204997_playlist.json");
						PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						playIntent.putExtra("com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT", pi);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the autoplay flag and the play PendingIntent
							// as extras.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
								intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", true);
								intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String eventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				}
				break;
			// Plain download with no autoplay, using the bound service when present and a DOWNLOAD
			// intent otherwise.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
							intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(item.uri);
						}
					}
				}
				}
				break;
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				}
				break;
			case 14:
			case 15: {
				playTrack(pos);
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
				break;
			// Pauses only when the service holds this playlist and pos is valid; the intent does
			// not name pos, so the service pauses whatever it is playing.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					boolean playing = matches && playlist.isValidIndex(pos);
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				}
				break;
			case 17: {
				if (audioService != null && playlist != null) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					boolean playing = matches && playlist.isValidIndex(pos);
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				}
				break;
			// Rewinds the item: playback is reset when this playlist is active, and the cached
			// progress for the item's URI is set to 0 when the cache service is bound; the list
			// redraws only if either happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					boolean playing = matches && playlist.isValidIndex(pos);
					boolean changed = false;
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						changed = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				}
				break;
			// Deletes the item's cached file, through the bound service or a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.evronor.thuglife.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.thuglife.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.delete(item.uri);
						}
					}
				}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every handled group returns true, since the default case has already returned the base
		// class result.
		return pos != -1 ? true : super.onContextItemSelected(menuItem);
	}

	/**
	 * Lowercases the fixed type "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String name = "";
		String type = "Radio";
		if (type.length() > 0) {
			name = type.toLowerCase();
			name += "_event";
		}
		return name;
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, persisted shuffle mode,
	 * repeat OFF and the class name as id, then asks it to fill the playlist from four resource
	 * arrays and save it afterwards. The spinner started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evronor.thuglife.Radio204997.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio204997_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio204997/radio_playlist_9";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio204997_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", R.array.Radio204997_track_files);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio204997_track_titles);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio204997_track_descriptions);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio204997_track_types);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204997_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. Autoplay is consumed here only if the service is already bound; for
	 * example, autoPlayTrackIndex 2 with a stopped service plays track 2, while a service playing
	 * this playlist plays nothing, and either way both flags are cleared.
	 */
	private void setupPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio204997));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist. The flags are cleared even when nothing starts.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * One named preferences file shared with any activity that uses the same name, holding
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		final String name = "com.evronor.thuglife.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(name, Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * A stored name wins and is parsed with valueOf, which throws on an unknown name; without one
	 * the playlist's field is used, then the service's mode, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			result = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * getPreferences is private to this activity, so listIndex is not shared with other screens;
	 * with nothing stored the list scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The first fully visible row is stored; NO_POSITION, as with an empty list, is saved as 0.
	 * The playback state name and current index are saved alongside when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio204997_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Bridges loader results back into the activity. An error records the URL in lastBadUrl so
	 * later requests skip it; success clears it.
	 */
	class MetadataCallback implements MetadataLoader.Callback {

		AudioItem item;
		Radio204997 activity;

		MetadataCallback(Radio204997 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamInfo streamInfo) {
			// A null result is handled as an error, so this item's URL becomes lastBadUrl.
			if (streamInfo == null) { onMetadataError(item.uri, null); return; }
			try {
				// A successful load clears lastBadUrl before showing the info, letting earlier
				// failed URLs be fetched again.
				activity.lastBadUrl = null;
				activity.showTrackInfo(item, streamInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clearing trackInfoTask and trackInfoItem makes a later cancel of the progress dialog a
		 * no-op; the dialog removal is posted through the activity handler rather than run here.
		 */
		public void onMetadataError(String url, Exception exception) {
			try {
				activity.lastBadUrl = url;
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.removeDialog(3);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Task state is cleared at once, and the strings are built on the handler. StreamInfo.empty()
	 * is compared by identity and treated like no info. With a stream title, the dialog title
	 * becomes the item title, two line separators, then the stream title; artist, album and year
	 * stay empty on this path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					String description = "";
					String title = "";
					String artist = "";
					String album = "";
					String year = "";

					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getTitle().length() > 0) {
							description = info.getTitle();
							title = item.title + lineSeparator + lineSeparator + description;
						} else {
							title = item.title;
						}
						// A non-zero status selects the online text, zero the offline text.
						int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString(resId) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						shoutcast= "";
						title = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoTitle = title;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running metadata task
	 * with interruption; dialog 2 is the track-info view whose OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			result = progressDialog;
		}
		break;
		case 2: {
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
			// inside the dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			result = builder.create();
		}
		break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Runs each time a dialog is shown, so dialog 3 starts a fresh fetch on every display, and
	 * dialog 2 is refilled from the trackInfo fields, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3: {
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose URL failed last time skips the network and shows the
						// dialog at once with empty stream info.
						if (isNewUrl(item.uri)) {
							trackInfoItem = item;
							MetadataCallback callback = new MetadataCallback(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							StreamInfo result = StreamInfo.empty();
							showTrackInfo(item, result);
						}
					} else {
						trackInfoItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String assetPath = item.uri;

								// A non-empty playlist folder is prefixed, so folder "a" with uri
								// "b.mp3" opens asset "a/b.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}

								AssetFileDescriptor result = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{result});
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							HttpMetadataTask task = new HttpMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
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
			break;
			case 2: {
			// Each section's heading, rule and text are shown only when its value is non-empty; an
			// empty title falls back to the no-title string instead of hiding.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View labelView;
					View lineView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					labelView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; trackInfoScrollY comes from saved state or 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
			}
			break;
		}
	}

	/**
	 * False for null and for the URL of the last failed load; any other URL counts as new.
	 */
	private boolean isNewUrl(String url) {
		boolean result = (url != null && !url.equals(lastBadUrl));
		return result;
	}

	/**
	 * Needs a bound cache service; the stored file name is resolved to a full path by the service
	 * before the file is checked.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with current playback. The activity field has no constructor and must be set before execute;
	 * the result is a Boolean that decides whether the list redraws.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio204997 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With an audio service bound, the loop also mirrors the current item's playback
				// into the cache state and starts queued downloads; without one it only reconciles
				// cached flags.
				boolean cacheAllowed = CachePolicy.isCacheAllowed();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
					// Outside this playlist an empty item is used, so isSameTrack matches no row.
					AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// A record marked cached loses the flag when caching is no
									// longer allowed or its file is gone.
									if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(url, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!current || !isCurrent)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							if (current && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								} else {
									// The current item that is neither playing nor paused keeps
									// its state and does not count as a change.
									continue;
								}
								playlistChanged = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return playlistChanged;
		}

		/**
		 * The list redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			if (!isCancelled() && playlistChanged && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavHelper.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The manager loads the saved JSON file subject to maxAgeMilliseconds and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand the
	 * playlist from resources.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.evronor.thuglife.Radio204997.PlaylistManager.action.LOAD", null, this,
			Radio204997_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", "Radio204997_playlist.json");
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A color of -1 leaves the controls' background untouched; the control color is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int controlColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	/**
	 * A controlColor of -1, as from onCreate, takes the primary color of the toolbar theme when
	 * that attribute resolves and otherwise keeps the previous value. The secondary color is
	 * derived from the theme and the control color, or equals the control color when no theme
	 * resolves.
	 */
	private void applyThemeColors(int controlColor) {
		int highlight;

		// Use the given color, or a contrast color derived from the toolbar theme
		if (controlColor != -1) {
			this.controlColor = controlColor;
		} else {
			int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context theme = ThemeUtils.resolveStyle(this, id);
				this.controlColor = ThemeUtils.getPrimaryColor(theme);
			}
		}

		int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// Blend the toolbar theme color with the control color
		if (id != 0) {
			Context theme = ThemeUtils.resolveStyle(this, id);
			highlight = ThemeUtils.getSecondaryColor(theme, this.controlColor);
		} else {
			highlight = this.controlColor;
		}

		secondaryColor = highlight;

		// Apply the control color to the player controls and texts
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN keeps only the icon's shape and fills it with the control color.
			playImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.controlColor);
		}
		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(this.controlColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Local copy that shadows the field; it also decides below whether the playlist reload
		// ignores age.
		boolean showingTrackInfo = false;

		setToolbarTitle(R.string.Radio204997_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep the id its own root declares.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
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

		// The layout must supply the recycler; later methods use playlistView without a null
		// check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultTrackColor == -1) {
			defaultTrackColor = ThemeColors.getAccentColor(this);
		}

		boolean retainedState = savedInstanceState != null;

		boolean retainedPlaylist = false;
		if (retainedState) {
			Bundle bundle = savedInstanceState;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a metadata fetch was running when state was saved.
			retainedPlaylist = trackInfoItem != null;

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

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is requested only on a fresh launch not opened from a notification.
		pendingAutoPlay = (savedInstanceState == null && !fromNotification);

		// While the manager is already loading or expanding, no second request is made; this
		// screen only works out whether refresh applies and shows the spinner for an expansion.
		// The results reach PlaylistManagerReceiver, registered in onStart.
		if (!Radio204997_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio204997_track_types,
				R.array.Radio204997_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 forces a reload whatever the saved file's age.
				long maxAge = 86400000L;
				// Reload unconditionally while track info is shown or being fetched
				if (showingTrackInfo || retainedPlaylist) {
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown straight away, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio204997/radio_playlist_9";
				expander = expander.addTracks(this,
					R.array.Radio204997_track_files,
					R.array.Radio204997_track_titles,
					R.array.Radio204997_track_descriptions,
					R.array.Radio204997_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio204997_track_types,
					R.array.Radio204997_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio204997_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted, the stored group and position
		// continue into the storage permission step; otherwise the pending values are dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					saveAudioWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the context menu groups passed as codes; the pending values are
	 * cleared after every result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerType is refreshed from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent unless a binding exists or is pending. After a restart
		// audioService still holds the previous reference, which onStop does not clear, so
		// refreshPlaybackUi below can update the UI before the new connection arrives.
		if (!audioServiceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.evronor.thuglife.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only while null; onStop nulls them, so each start registers a
		// fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.thuglife.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Scroll position and playback index are saved on every pause so restoreListPosition can use
	 * them later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// trackInfoItem is stored only while a fetch is running, and onCreate treats its presence
		// as a reason to reload at once.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the info is showing; otherwise the
		// previously restored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Flags that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads the file if it is more than a day old.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio204997_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio204997_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending binding is unbound too, since bindService has already been called for it.
		if (audioServiceBound || bindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blink may have left the time invisible, so it is stopped and the view made visible
		// again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled with interruption and the service reference
		// released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is forced into the action bar when enabled; the refresh item stays only for
	 * expandable playlists, replaying a deferred spinner request. The base class's three-argument
	 * onCreateOptionsMenu finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true unless result is set to false, in which case the base class
	 * also sees them; the shuffle items and repeat items without a playlist take that path.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;
		int itemId = menuItem.getItemId();
		switch (itemId) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			break;
		// The scroll position is saved before expansion replaces the list, so setupPlaylistAdapter
		// can restore it.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
		break;
		// Prefers the service's now-playing text unless it equals the no-track string, adding the
		// current item's URI when shareable; without a current track it uses the playlist's
		// current item; an empty result falls back to the default listening-to text.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTrackLabel(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
					ThemeColors.getLabel(this, defaultTrackColor));
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(i);
		}
		break;
		default:
			result = false;
			break;
		}

		if (result) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts and appends the URI when
	 * shareable, then wraps the result in the listening-to string. For example, title "Song" with
	 * artist "A" and year "1999" gives "Song (A, 1999)". Without a title the URI alone is used,
	 * and a null item wraps an empty string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String metadata = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasMetadata = metadata != null && metadata.length() > 0;
				if (hasAlbum || hasArtist || hasMetadata) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasMetadata) {
							text += ", " + metadata;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasMetadata) {
								text += ", " + metadata;
							}
						} else if (hasMetadata) {
							text += metadata;
						}
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	// Carries the service's current track and state over to the new playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before any index mapping.
				Playlist.ensureLoaded();
				// When the service already holds the current playlist object, the index mapping is
				// skipped and only the state is copied.
				if (servicePlaylist != playlist) {
					// A service playlist that does not match the new one is left alone and the
					// service keeps it.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise the new playlist is searched for that item, then for its
					// URI, giving -1 when not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service adopts the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Handles five playback broadcasts from AudioService, updating the title, time, seek bar and
	 * buttons for this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts while another playlist is playing
			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
				intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the time to
				// "0:00".
				case Preparing: {
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseVisibility(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setTimeText("0:00");
				}
				break;
				case Playing: {
					// refreshPlaybackUi restarts the once-a-second progressUpdater while playing.
					refreshPlaybackUi();
					updatePlayPauseVisibility(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
				break;
				// Paused blinks the time text until another state stops the timer.
				case Paused: {
					updatePlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				break;
				case Stopped: {
					if (progressSeekBar == null) {
						progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseVisibility(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked after a stop unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				}
				break;
				default:
					break;
				}

				// Every state change redraws the list so row highlights follow playback.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(position));
				}
			} else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; while stopped with a real
				// title on screen, a new text blanks the title instead.
				if (text != null && text.length() != 0) {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * On connection the cache service is pointed at "audio_cache.dat" and asked to merge this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestMerge("Radio204997_cache.dat");
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service object is taken from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// A non-empty service playlist that matches is adopted, so both sides share one object
			// and the adapter shows it; an empty or missing one is replaced with this activity's
			// playlist.
			if (playlist != null && audioService != null) {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	if (audioPlaylist != null && audioPlaylist.size() != 0) {
            		if (playlist.matches(audioPlaylist)) {
            			playlist = audioPlaylist;
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);

            			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            			if (playlistAdapter != null) {
            				playlistAdapter.setPlaylist(audioPlaylist);
            			}
            		}
            	} else {
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
	            	audioService.setAutoPlay(false);
            	}

				// Autoplay is allowed only when the service is stopped, or paused on another
				// playlist; an explicit index wins over pendingAutoPlay, and both flags are
				// cleared whether or not anything starts.
				boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
	            if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
	            	autoPlayTrackIndex = -1;
	            	pendingAutoPlay = false;
	            	return;
	            }
	            if (pendingAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
	            	pendingAutoPlay = false;
	            }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; callers that stop the timer set
	 * it back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
		if ("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before playlist is replaced, so it compares the service's playlist with the
			// old local one.
			boolean updatePlayer = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist audioPlaylist = Radio204997_PlaylistManager.getCurrentPlaylist();
			if (audioPlaylist != null) {
				playlist = audioPlaylist;
				// A loaded playlist gets repeat OFF and the persisted shuffle mode, regardless of
				// what the file held.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistWithService(playlist);
				setupPlaylistAdapter();

				// The loaded playlist is saved straight back through the manager.
				savePlaylist();

				if (updatePlayer) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				refreshPlaybackUi();

				if (audioService != null && isCurrentPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
		} else if ("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file, so the playlist is rebuilt from resources.
			expandPlaylist();
		} else if ("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updatePlayer = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			Playlist audioPlaylist = Radio204997_PlaylistManager.getCurrentPlaylist();
			if (audioPlaylist != null) {
				playlist = audioPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylistWithService(playlist);
				setupPlaylistAdapter();

				if (updatePlayer) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}

			stopRefreshAnimation();
		} else if ("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Playlist is saved
		} else if ("com.evronor.thuglife.Radio204997.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status name is parsed with valueOf; only ERROR_EXPANDING has an effect, stopping
			// the spinner.
			String statusName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
				}
			}
		}
        }
    }

	/**
	 * Updates the seek bar and time from the service and re-posts itself every 1000 ms while
	 * playing, on the seek bar's queue when it exists and on the time view's queue otherwise; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressSeekBar.setProgress(pos);
						setTimeText(TimeFormat.format(pos));
					} else {
						progressSeekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormat.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
