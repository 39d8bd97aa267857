/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding helpers can query progress from any context. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save requests read. A cancel request
 * is handled in onStartCommand, which flags the running loader or expander, and onDestroy cancels
 * whatever is still pending or running.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio204998_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getActionPrefix(), so changing that prefix renames
	 * all of them at once; the extras keep their own literal names.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_NAME = "com.evronor.thuglife.Radio204998.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Used when a load intent carries no max-age extra: 24*60*60*1000 = 86,400,000 ms, well within
	 * int range.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day
	/**
	 * Shared by every caller through get/setCurrentPlaylist; onHandleIntent replaces it after a
	 * successful load or expand, and the expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";		

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread;
	 * volatile makes each write visible to the other thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; checked after a load finishes and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio204998_PlaylistManager() {
		super("Radio204998_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.evronor.thuglife.Radio204998.PlaylistManager.";
	} 	
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so whatever the loader reads
	 * is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, ctx, Radio204998_PlaylistManager.class);

		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always retrieve
		return load;
	}	
	
	/**
	 * Returns the playlist only on the FRESH path, which also hands it to AudioService; otherwise
	 * it returns null. A loader that reports cancellation or failure returns null without changing
	 * the status, which stays LOADING as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus newStatus;

			try {
				// The clock is read before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// Only a positive maxAgeMillis enables this. Example: a max of 86,400,000 and
					// a timestamp 90,000,000 ms before now gives age 90,000,000 > max, so STALE; a
					// timestamp later than now gives a negative age, also STALE.
					boolean stale = (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));

					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN when nothing is stored yet; any
	 * ContextWrapper works because the preferences name is fixed.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences uiSettings = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (uiSettings != null) {
			if (uiSettings.contains(KEY_STATUS)) {
				String name = uiSettings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}	

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// An expansion counts as loading too, so callers waiting for a playlist also wait while
		// one is being expanded.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
		
	/**
	 * Every status change goes through here, so the field used in outgoing broadcasts and the copy
	 * read by readStatus stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences uiSettings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (uiSettings != null) {
			SharedPreferences.Editor editor = null;
			editor = uiSettings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING with
	 * an error broadcast. The loader field is replaced by one built around the playlist, and while
	 * the status is SAVING onDestroy leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
			
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {			
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					error = true;		
					e.printStackTrace();	
				}	
			}
		} else {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}
	
	/**
	 * The status is read when the intent is built, so callers must set the failure status first;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {			
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		
		broadcastManager.sendBroadcast(intent);					
	}	
	
	private void broadcastPlaylistSaved(String filename) {			
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(intent);					
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a load in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
		}

		// Unlike the loader, an expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}		
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancellation wins over a result: even a playlist that finished loading
					// just before the cancel is discarded and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent load_ok = new Intent();
							load_ok.setAction(BROADCAST_PLAYLIST_LOADED);
							load_ok.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							load_ok.putExtra(EXTRA_FILENAME, filename);	
							load_ok.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(load_ok);
						}
					} else {
						// EXTRA_STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						Intent load_not_ok = new Intent();
						load_not_ok.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						load_not_ok.addCategory(Intent.CATEGORY_DEFAULT);
						load_not_ok.putExtra(EXTRA_STATUS, status.name());
						load_not_ok.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(load_not_ok);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion builds on the playlist already loaded; with none, ERROR_EXPANDING is
				// reported with no id.
				Playlist oldPlaylist = currentPlaylist;				
			
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test and is then rejected inside savePlaylist as
					// ERROR_SAVING.
					boolean savePlaylist = (!("".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
								
					// A cancel that arrived before expansion started stops here and reports the
					// old playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {			
						Resources res = getResources();																
					
						if (res != null) {							
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							
							if (expander != null) {
								String[] filesArray = res.getStringArray(files);
								String[] titlesArray = res.getStringArray(titles);
								String[] descriptionsArray = res.getStringArray(descriptions);
								String[] trackTypesArray = res.getStringArray(trackTypes);
								// The expander starts from the old playlist's tracks and owner;
								// expand then receives the four resource arrays and build produces
								// the new playlist.
								expander.files = oldPlaylist.files;
								expander.titles = oldPlaylist.titles;
								expander.descriptions = oldPlaylist.descriptions;
								expander.trackTypes = oldPlaylist.trackTypes;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								playlist = expander.expand(filesArray, titlesArray, 
										descriptionsArray, trackTypesArray).build();
							}
						}
					} 

					// A cancel during expansion is reported even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (playlist != null) {
							Intent expand_ok = new Intent();
							expand_ok.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expand_ok.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expand_ok.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expand_ok);
						}
						
						// The save runs within this same worker call, after the expanded
						// broadcast, and moves the status on to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, oldPlaylistId);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);	
				}					
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; with none loaded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}				

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
