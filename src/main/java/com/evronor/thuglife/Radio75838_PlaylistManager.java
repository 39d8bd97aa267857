/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time. It reports each outcome as a broadcast and writes every status change to
 * shared preferences, so other components can poll the static readers. LOAD and EXPAND store their
 * result in the static currentPlaylist, and EXPAND and SAVE read from it. EXPAND therefore needs a
 * playlist to be loaded or set first. CANCEL is handled at once in onStartCommand on the main
 * thread, by flagging the live loader and expander while onHandleIntent may still be working.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
public class Radio75838_PlaylistManager extends IntentService {
	/**
	 * Status lives in this private preferences file under PREF_STATUS, so it outlives the service
	 * instance: setStatus writes it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.evronor.thuglife.Radio75838.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * onStartCommand acts on ACTION_CANCEL before the request is queued; onHandleIntent dispatches
	 * the other three.
	 */
	private static final String ACTION_LOAD   = "com.evronor.thuglife.Radio75838.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evronor.thuglife.Radio75838.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.evronor.thuglife.Radio75838.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evronor.thuglife.Radio75838.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras that onHandleIntent reads from requests; the four resource ids default to 0 when
	 * absent.
	 */
	private static final String EXTRA_MAX_AGE_IN_MS           = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID            = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Public extras carried on the result broadcasts: filename, playlist id and the status name.
	 */
	public  static final String EXTRA_PLAYLIST_FILENAME       = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_PLAYLIST_ID             = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_PLAYLIST_STATUS         = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	
	/**
	 * Every broadcast here is sent with CATEGORY_DEFAULT; receivers tell outcomes apart by these
	 * actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so a loaded or expanded playlist stays available after the service instance is
	 * destroyed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A new loader is made for each load or save and kept here so cancel and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status, used by onDestroy and put into the broadcasts; the
	 * persisted copy is what the static readers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*  PUBLIC METHODS
	 * ========================================================================= */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @param context
	 * @return True if the Playlist Manager is expanding a playlist, and false
	 * otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so it answers even when no service instance is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @param context used to read the last known status of the Playlist Manager
	 * @return true if Playlist Manager is in a LOADING or EXPANDING state,
	 * and false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @param context used to read the last known status of the Playlist Manager
	 * @return True if Playlist Manager is in a SAVING or EXPANDING state,
	 * and false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME
			, Context.MODE_PRIVATE
		);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
				PREF_STATUS
				, PlaylistStatus.UNKNOWN.name()
			));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/*  PRIVATE METHODS
	 * ========================================================================= */
	
	/**
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds maximum age of the stored file; an older file
	 * is reported as stale and not returned. Zero or less disables the check.
	 * @return The Playlist that was loaded from storage, or null if it could
	 * not be loaded.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMilliseconds
	) {
		// Returns a playlist only when the file loads without cancellation or failure and passes
		// the age check; in other cases it returns null and the status tells why.
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before loading so that load time does not count toward the
				// file's age.
				final long currentTime = System.currentTimeMillis();
				fileStore.load(
					this
					, filename
				);
			
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long fileAge = currentTime - fileStore.timestamp;
				
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before
					// currentTime, fileAge exceeds the limit and the file is STALE. A negative
					// age, meaning a timestamp in the future, is also STALE.
					if (maxAgeMilliseconds > 0
						&& (fileAge < 0
							|| fileAge > maxAgeMilliseconds)
					) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no
		// loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}
		
		try {
			fileStore.save(
				this
				, filename
			);
			// SAVED is written before the broadcast, so a receiver that calls readStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			
			sendBroadcast(broadcastIntent);
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the new status is stored before the
	 * next step runs or a broadcast is sent.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME
			, Context.MODE_PRIVATE
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					PREF_STATUS
					, status.name()
				);
				editor.commit();
			}
		}
	}
	
	
	/*  LIFECYCLE METHODS
	 * ========================================================================= */
	
	public Radio75838_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Radio75838_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(
			intent
			, flags
			, startId
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancels only a pending or running loader, and never during SAVING, so a save is not cut
		// off.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null
				&& (fileStore.isPending()
					|| fileStore.isRunning())
			) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFileName = intent.getStringExtra(
					EXTRA_PLAYLIST_FILENAME
				);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_IN_MS
					, 86400000L
				);
				Playlist playlist = null;
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(
						playlistFileName
						, maxAge
					);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// This check runs after the load, so a cancel that arrives during loading turns
				// the result into CANCELLED_LOADING even when a playlist came back.
				if (cancelled
					|| (fileStore != null && fileStore.isCancelled())
					|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current playlist is set before sending, so receivers calling
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
						
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status extra holds the reason: STALE, NOT_FOUND or ERROR_LOADING, or
					// LOADING when the loader was cancelled or failed without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
					
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlistToExpand != null) {
					final String playlistIdToExpand = playlistToExpand.id;
					// Callers must supply all four resource ids; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int resIdPlaylistFiles = intent.getIntExtra(
						EXTRA_FILES_RES_ID
						, 0
					);
					final int resIdPlaylistTitles = intent.getIntExtra(
						EXTRA_TITLES_RES_ID
						, 0
					);
					final int resIdPlaylistDescriptions = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID
						, 0
					);
					final int resIdPlaylistTracktypes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID
						, 0
					);
					final String filenameToSave = intent.getStringExtra(
						EXTRA_PLAYLIST_FILENAME
					);
					// An empty filename turns off saving; a null one falls through to the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filenameToSave))
						? false
						: intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING
							, false
					);
	
					if (!cancelled && playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source's id and name and copies the remaining
							// metadata. addTracks receives the four resource arrays together, and
							// build produces the expanded playlist.
							expander = new Playlist.PlaylistExpander(
								playlistToExpand.id
								, playlistToExpand.name
							);
							if (expander != null) {
								final String[] playlistFiles = resources.
									getStringArray(resIdPlaylistFiles);
								final String[] playlistTitles = resources.
									getStringArray(resIdPlaylistTitles);
								final String[] playlistDescriptions = resources.
									getStringArray(resIdPlaylistDescriptions);
								final String[] playlistTrackTypes = resources.
									getStringArray(resIdPlaylistTracktypes);
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.description = playlistToExpand.description;
								expander.genre = playlistToExpand.genre;
								expander.info = playlistToExpand.info;
								expander.image = playlistToExpand.image;
								expandedPlaylist = expander.addTracks(
										playlistFiles
										, playlistTitles
										, playlistDescriptions
										, playlistTrackTypes
									)
									.build();
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					
					// Checked after build because a cancel can reach the expander from
					// onStartCommand while it is working.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs in the same worker call after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(
								expandedPlaylist
								, filenameToSave
							);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever LOAD or EXPAND last stored in currentPlaylist, or whatever was
				// given through setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final String playlistFileName = intent.getStringExtra(
					EXTRA_PLAYLIST_FILENAME
				);
				savePlaylist(
					currentPlaylist
					, playlistFileName
				);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand
			}
		}
	}
	
	/**
	 * Always sends the current status name; the filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filenameToSave, final String playlistIdToExpand) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filenameToSave != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filenameToSave);
		}
		if (playlistIdToExpand != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdToExpand);
		}
		sendBroadcast(broadcastIntent);
	}
}
// ============================================================================
