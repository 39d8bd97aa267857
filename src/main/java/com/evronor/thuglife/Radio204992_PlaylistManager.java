/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, records each
 * step's PlaylistStatus in private SharedPreferences, and announces results through
 * LocalBroadcastManager. Each intent passes through onStartCommand first, which handles CANCEL at
 * once on the main thread by setting a flag and cancelling the current loader or expander.
 * onHandleIntent then runs LOAD, EXPAND and SAVE intents one at a time. The static loadedPlaylist
 * is shared between them: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so those two
 * need an earlier successful LOAD or a call to setLoadedPlaylist. The static is* helpers read the
 * persisted status, so other components can check progress without binding to the service.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio204992_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; error and not-loaded broadcasts report this field as their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile for the same reason: the main-thread CANCEL path reaches the loader and expander
	 * that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled; 
	/**
	 * Static so it outlives the service instance, which is destroyed between bursts of intents.
	 */
	private static Playlist loadedPlaylist; 
	
	public Radio204992_PlaylistManager() {
		super("Radio204992_PlaylistManager");
	}	

	/**
	 * Puts a max age of 0, which loadPlaylist treats as accepting any age; without that extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.evronor.thuglife.Radio204992.PlaylistManager.action.LOAD", null, context, Radio204992_PlaylistManager.class);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when its age is within maxAge. For example, with maxAge 86,400,000
	 * (one day) and a timestamp two hours old, age is 7,200,000, so the result is FRESH and the
	 * playlist goes to AudioService. With an age of 90,000,000 the result is STALE and null is
	 * returned. A timestamp in the future gives a negative age, which is STALE unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				boolean refresh = false;
				// The clock is read before the load, so the time spent reading the file is not
				// counted in the age.
				long before = System.currentTimeMillis();
				loader.load(this, filename);				
				// If the load failed or was cancelled, this returns null
				// and leaves the status unchanged.
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long lastModified = loader.timestamp;
					long now = before;
					long age = now - lastModified;
					// A non-positive max age accepts a playlist of any age
					if (maxAge <= 0) {
						refresh = true;
					}
					else if (age >= 0 && age <= maxAge) {
						refresh = true;
					}
					if (refresh) {
						playlist = loader.getPlaylist(this);
						PlaylistStatus loadedStatus = PlaylistStatus.FRESH;
						status = loadedStatus;
						setStatus(loadedStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						PlaylistStatus loadedStatus = PlaylistStatus.STALE;
						status = loadedStatus;
						setStatus(loadedStatus);
					}
				}
			} catch (FileNotFoundException e) {
				PlaylistStatus loadedStatus = PlaylistStatus.NOT_FOUND;
				status = loadedStatus;
				setStatus(loadedStatus);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				PlaylistStatus loadedStatus = PlaylistStatus.ERROR_LOADING;
				status = loadedStatus;
				setStatus(loadedStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = context.getSharedPreferences("com.evronor.thuglife.Radio204992.PlaylistManager", Context.MODE_PRIVATE);
		if (shared != null) {
			if (shared.contains("STATUS")) {
				String statusStr = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * The common prefix of every action and broadcast action this service uses.
	 */
	public static String getActionPrefix() {
		return "com.evronor.thuglife.Radio204992.PlaylistManager.";		
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio204992_PlaylistManager.loadedPlaylist = loadedPlaylist; 		
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. A save that throws also ends there, after its stack trace is printed. Only a
	 * completed save gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				PlaylistStatus loadedStatus = PlaylistStatus.SAVED;
				status = loadedStatus;
				setStatus(loadedStatus);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		PlaylistStatus loadedStatus = PlaylistStatus.ERROR_SAVING;
		status = loadedStatus;
		setStatus(loadedStatus);
		broadcastError(filename, null);
	}

	/**
	 * Every status change passes through here so it is persisted for the static readers used by
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);				
		broadcaster.sendBroadcast(intent);		
	}	
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences shared = getSharedPreferences("com.evronor.thuglife.Radio204992.PlaylistManager", Context.MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				editor.commit();
			}
		}
	}	

	/**
	 * societyid travels as the PLAYLIST_ID extra; each optional extra is left out when it is null.
	 */
	private void broadcastError(String filename, String societyid) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);		
		}
		if (societyid != null) {
			intent.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", societyid);
		}
		broadcaster.sendBroadcast(intent);		
	}	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcaster is ready for every
		// broadcast below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone, so a write in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				} 			
			}			
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evronor.thuglife.Radio204992.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so status readers see it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
						"com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips the load and falls through to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Besides an explicit CANCEL, a cancelled loader or expander is also reported
					// as CANCELLED_LOADING.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced before the broadcast, so receivers that
							// call getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;				
							broadcast.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						return;
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);							
						broadcast.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", filename);		
						broadcaster.sendBroadcast(broadcast);						
						return;
					}
				}
				PlaylistStatus loadedStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadedStatus);
				broadcastError(filename, null);
			} else if ("com.evronor.thuglife.Radio204992.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String societyid = playlist.id;
					int filesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
					// The save flag is ignored when the filename is the empty string.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The source playlist's folder, location, cache dir, mode and owner
							// class are carried onto the expander, so the built playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.location = playlist.location;
								expander.cacheDir = playlist.cacheDir;
								expander.mode = playlist.mode;
								expander.ownerClassName = playlist.ownerClassName;
								Playlist expanded = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
								expandedPlaylist = expanded;
							}
						}
					}
					PlaylistStatus loadedStatus = null;
					
					// This check comes first, so a cancelled expander reports CANCELLED_EXPANDING
					// even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						loadedStatus = PlaylistStatus.CANCELLED_EXPANDING;						
						setStatus(loadedStatus);
						broadcastError(null, societyid);						
					}					
					else if (expandedPlaylist != null) {
						loadedStatus = PlaylistStatus.EXPANDED;
						setStatus(loadedStatus);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.evronor.thuglife.Radio204992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;				
							broadcast.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving replaces EXPANDED with SAVED or ERROR_SAVING as the final status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}
					else {
						PlaylistStatus loadedStatus_ = PlaylistStatus.ERROR_EXPANDING;
						status = loadedStatus_;
						setStatus(loadedStatus_);
						broadcastError(null, societyid);
					}
				}
				else {
					PlaylistStatus loadedStatus = PlaylistStatus.ERROR_EXPANDING;
					status = loadedStatus;
					setStatus(loadedStatus);
					broadcastError(null, null);
				}
			} else if ("com.evronor.thuglife.Radio204992.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds at this moment; if it is null, the
				// result is ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.evronor.thuglife.Radio204992.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			} 
		} 
	}	
	
	/**
	 * CANCEL is handled here because onStartCommand runs immediately on the main thread, while
	 * onHandleIntent would queue it behind the running work. stopSelf then leads to onDestroy, and
	 * the intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evronor.thuglife.Radio204992.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader state is set directly; the worker thread sees it through
					// isCancelled in loadPlaylist and onHandleIntent.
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
