package com.evronor.thuglife;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist (live streams, track files, app assets) through MediaPlayer. The screens bind it
 * (ServiceBinder), hand it their playlist and start it with the action strings of the get...Action() methods; it tells
 * them what it does by local broadcasts. The playlist managers tell it about playlists they load.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Playing, Paused, Preparing, Stopped }

	private static final String ACTION_PLAY = "com.evronor.thuglife.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.evronor.thuglife.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.evronor.thuglife.audio.action.STOP";
	private static final String ACTION_NEXT = "com.evronor.thuglife.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.evronor.thuglife.audio.action.PREVIOUS";
	private static final String EXTRA_PLAYER_TYPE = "com.evronor.thuglife.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.evronor.thuglife.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evronor.thuglife.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.evronor.thuglife.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.evronor.thuglife.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.evronor.thuglife.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.evronor.thuglife.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = "com.evronor.thuglife.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.evronor.thuglife.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.evronor.thuglife.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.evronor.thuglife.broadcast.ERROR";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 2049;
	private static final int POSITION_INTERVAL_MS = 1000;

	/** The running service, for the playlist managers' static hooks (main thread only). */
	private static AudioService instance;

	public int playerType;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private String nowPlayingText = "";
	/** A play request waits for its playlist: the id and track index to play when the manager has loaded it. */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private Handler handler;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				resetPlayback();
				stopSelf();
			} else if (ACTION_NEXT.equals(action)) {
				skip(true);
			} else if (ACTION_PREVIOUS.equals(action)) {
				skip(false);
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** false drops a play request that still waits for its playlist to be loaded. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return isPlaying() || isPaused();
	}

	/** True while the current track comes over the network (not an asset or a local file). */
	public boolean isStreaming() {
		return streaming;
	}

	/** Milliseconds into the current track, or -1 when no track is playing or paused. */
	public int getPosition() {
		return prepared && isActive() ? player.getCurrentPosition() : -1;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Stops and releases the player (so a cached file can be removed), leaving the service Stopped. */
	public void resetPlayback() {
		releasePlayer();
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	/** Called by a playlist manager (on its worker thread) when it has loaded a playlist file. */
	public static void onPlaylistLoaded(Playlist playlist) {
		post(playlist);
	}

	/** Called by a playlist manager (on its worker thread) when it expands a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		post(playlist);
	}

	private static void post(final Playlist playlist) {
		if (playlist != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (instance != null) {
						instance.takePlaylist(playlist);
					}
				}
			});
		}
	}

	/**
	 * A playlist that a play request waits for is taken and its track played; a fresh copy of the playlist being
	 * played replaces it, with the track being played kept current in it.
	 */
	private void takePlaylist(Playlist loaded) {
		if (autoPlay && TextUtils.equals(loaded.id, pendingPlaylistId)) {
			autoPlay = false;
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingIndex);
		} else if (playlist != null && playlist != loaded && playlist.matches(loaded) && loaded.size() > 0) {
			// An empty copy (a base that a manager has just expanded) carries no tracks to play.
			if (currentItem != null) {
				int index = loaded.indexOf(currentItem);
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			loaded.playbackState = state;
			playlist = loaded;
		}
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The service no longer holds that playlist: its manager loads it and onPlaylistLoaded plays the track.
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (load != null) {
				try {
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					autoPlay = true;
					load.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}
		play(index);
	}

	/**
	 * Plays the track at index (without one, the playlist's current track, else the first); resumes it if it is the
	 * paused track.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (item.isSameTrack(currentItem) && state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused && prepared) {
				player.start();
				started();
			} else if (state == PlaybackState.Paused) {
				setState(PlaybackState.Preparing);
			}
			return;
		}
		startTrack(item);
	}

	/** A track still being prepared is paused too: it does not start when ready. */
	private void pause() {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			if (prepared) {
				player.pause();
			}
			handler.removeCallbacks(positionUpdater);
			stopForeground(false);
			setState(PlaybackState.Paused);
		}
	}

	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}
		if (forward) {
			playlist.next(Playlist.AdvanceMode.MANUAL);
		} else {
			playlist.previous();
		}
		AudioItem item = playlist.getCurrentItem();
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		} else if (item != null) {
			startTrack(item);
		} else {
			resetPlayback();
		}
	}

	private void startTrack(AudioItem item) {
		releasePlayer();
		currentItem = item;
		nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
		streaming = !item.isAsset() && URLUtil.isNetworkUrl(item.uri);
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor asset = getAssets().openFd(
						!TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			prepared = true;
		}
		if (mediaPlayer == player && state == PlaybackState.Preparing) {
			mediaPlayer.start();
			started();
		}
	}

	private void started() {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist != null ? playlist.name : null)
				.setContentIntent(ownerIntent())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build());
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	/** Reopens the screen that owns the playlist being played. */
	private PendingIntent ownerIntent() {
		if (playlist == null || playlist.ownerClassName == null) {
			return null;
		}
		Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		// The playlist applies repeat and shuffle; at the end without repeat no track is current.
		AudioItem item = null;
		if (playlist != null) {
			playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			item = playlist.getCurrentItem();
		}
		if (item != null) {
			startTrack(item);
		} else {
			resetPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			fail();
		}
		return true;
	}

	/** The track cannot be played: the service stops, then tells the screens why. */
	private void fail() {
		String message = getString(R.string.unable_to_play_track, nowPlayingText);
		resetPlayback();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (newState == PlaybackState.Stopped) {
			currentItem = null;
			nowPlayingText = "";
			streaming = false;
		}
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}
}
