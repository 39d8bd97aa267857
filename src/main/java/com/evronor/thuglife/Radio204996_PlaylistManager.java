package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio204996_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.evronor.thuglife.Radio204996.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	static final String EXTRA_FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	private static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	
	/**
	 * Same as ACTION_PREFIX without its trailing dot, so the status file is named
	 * "com.evronor.thuglife.Radio204996.PlaylistManager".
	 */
	private static final String PLAYLIST_STATUS_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance and can be read through the static
	 * getters without a service reference.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Radio204996_PlaylistManager() {
		super("Radio204996_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio204996_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, onHandleIntent falls back to 86400000 ms,
		// which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 * 
	 * @param filename the name of the playlist file
	 * @param maxAgeMillis the maximum age in milliseconds of the playlist file (from the current moment);
	 *   a value of 0 disables the age check; the last modified timestamp is used as reference for
	 *   determining the age
	 * @return
	 *   the {@link Playlist} instance if no error occurred and the file was younger (or the same
	 *   age) than the given maximum age; {@code null} otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (null != playlistFile) {			
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or failed load that throws nothing returns null and leaves the
				// status as the caller set it.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// only determine the age of the file if the loading was neither cancelled nor failed

					boolean keepPlaylist = true;
					
					if (maxAgeMillis > 0) {
						// determine age only if maximum age is set (greater than 0)
						long age = now - playlistFile.timestamp;

						// Equal to the maximum still counts as fresh. A negative age means the
						// last-modified time is in the future.
						if (age < 0 || age > maxAgeMillis) {
							// if the age is negative, something's completely wrong
							
							// mark file as too old to be kept
							keepPlaylist = false;

							// The method then returns null, so the caller sends
							// PLAYLIST_NOT_LOADED with status STALE.
							setStatus(PlaylistStatus.STALE);
						}
					}

					if (keepPlaylist) {
						playlist = playlistFile.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// the playlist is not copied so AudioService references the same object
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Retrieves the status of the playlist.
	 * 
	 * @param contextWrapper the Context wrapper used to create SharedPreferences; 
	 *   can be an Activity or a Service instance
	 * @return
	 *  the playlist status; {@link PlaylistStatus#UNKNOWN} is returned if the status 
	 *  was not written to preferences yet
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status is kept in preferences so activities can query it through these static
		// methods without binding to the service.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (null != preferences) {
			if (preferences.contains(STATUS)) {
				// storeStatus writes enum names, so valueOf maps them back. A stored string that
				// names no constant would throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Gets the playlist currently used by the service.
	 * 
	 * @return
	 *   the current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Starts as true, so every early exit ends in ERROR_SAVING plus an error broadcast. That
		// covers a null playlist, a null or empty filename, and an IOException.
		boolean savingError = true;
		
		if (null != playlist) {
			if (null != filename && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistLoader(playlist);
				
				if (null != playlistFile) {
					try {
						playlistFile.save(this, filename);
						
						savingError = false;						
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (savingError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * The field supplies EXTRA_STATUS for broadcasts, and the stored copy answers readStatus. Both
	 * must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		storeStatus(STATUS, status);
	}

	/**
	 * Broadcasts to the PLAYLIST_SAVED intent action that the playlist with the given filename was saved.
	 * 
	 * @param filename the filename of the playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);		
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (null != editor) {
				editor.putString(key, status.name());
				
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts to the ERROR intent action that an error occurred.
	 * 
	 * @param filename the filename of the playlist that should've been loaded/saved first
	 * @param playlistId the ID of the playlist, if the broadcasted event is an expanding one
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before this call, so receivers can tell which failure or
		// cancellation occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader object is doing the save, so it is not marked cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistFile) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					// cancel the loader if it's running or pending
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				// cancel the expander if it's running or pending
				playlistExpander.cancel();				
			}
		}						
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default applies only when the extra is absent: 86400000 ms is 24 hours.
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (null != filename && !"".equals(filename)) {				
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A null playlist still reaches broadcastPlaylistLoaded, which then sends
					// PLAYLIST_NOT_LOADED.
					if (!cancelled && (null == playlistFile || !playlistFile.isCancelled())
						&& (null == playlistExpander || !playlistExpander.isCancelled())
					) {
						// send the result only if nothing was cancelled
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				if (null != playlist) {
					final String playlistId = playlist.id;
					
					// All four IDs must be supplied. A missing one defaults to 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expandedPlaylist = null;
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				

						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();

						if (null != resources) {							
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.mode = playlist.mode;
								playlistExpander.flags = playlist.flags;
								playlistExpander.options = playlist.options;
								playlistExpander.extras = playlist.extras;
								playlistExpander.ownerClassName = playlist.ownerClassName;
							
								Playlist.MapBuilder builder = 
									playlistExpander.expand(files, titles, descriptions, trackTypes);
							
								expandedPlaylist = builder.build();
							}
						}					
					}
				
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
						broadcastError(null, playlistId);	
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
					
						AudioService.onPlaylistExpanded(playlist);
					
						// broadcastPlaylistExpanded also replaces currentPlaylist with the
						// expanded playlist.
						broadcastPlaylistExpanded(expandedPlaylist);

						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			// Handled here on the main thread instead of in the onHandleIntent queue, so it takes
			// effect while a load or expand is still running.
			if (ACTION_CANCEL.equals(action)) {
				if (null != intent) {
					cancelled = true;

					if (null != playlistFile) {
						playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}

					if (null != playlistExpander) {
						playlistExpander.cancel();				
					}

					// onDestroy then runs and cancels the loader and expander once more.
					stopSelf();
				}
			}
		}

		// The cancel intent is still passed on and reaches the empty ACTION_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();

		if (null != playlist) {
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Only a successful load replaces the current playlist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		} else {
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();

		if (null != playlist) {
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}		
	}
}
