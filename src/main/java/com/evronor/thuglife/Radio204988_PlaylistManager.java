/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, selected by the intent action. Each step records a status in private SharedPreferences,
 * so other components can query it through the static is... helpers without a service instance.
 * Results go out as local broadcasts. A successful load stores the playlist in the static
 * currentPlaylist, which EXPAND and SAVE then read, so those actions need a prior load or a
 * setCurrentPlaylist call. A cancel request is seen on the main thread in onStartCommand, which
 * sets volatile flags that the worker checks after each step.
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

public class Radio204988_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.evronor.thuglife.Radio204988.PlaylistManager.";

	private static final String PREFS = "com.evronor.thuglife.Radio204988.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final long SECS_PER_DAY = 24 * 60 * 60;
	/**
	 * 86,400,000 ms, the max age used when a load intent carries no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = SECS_PER_DAY * 1000;

	private static final String ACTION_LOAD = ACTION_PREFIX +  "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +  "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +  "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +  "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +  "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX +  "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Written on the worker thread and read from main-thread callbacks such as onDestroy, hence
	 * volatile; setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The cancel flag and the current loader and expander are set by the worker and read by
	 * onStartCommand on the main thread, which can only cancel work reachable through these
	 * fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Radio204988_PlaylistManager() {
		super("Radio204988_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status last stored by setStatus, or UNKNOWN if none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent because the worker is busy with the
			// queued request, so cancellation must act on the running loader and expander
			// directly.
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

		// The cancel intent is still queued by the superclass, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is doing the save, so it is left running and only loads are
		// cancelled; a running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio204988_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist doc = null;

		// Kept in the field so a cancel arriving on the main thread can mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a one-day max age and a file saved two days ago, the age
					// is 172,800,000 ms, which exceeds 86,400,000, so the status becomes STALE and
					// no playlist is returned. A negative age, meaning a timestamp in the future,
					// is also treated as stale.
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						doc = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(doc);
					}
				}
				// If the load was cancelled or failed without an exception, this returns null and
				// leaves the status as LOADING.
				return doc;
			} catch (FileNotFoundException e) {
				// The local status shadows the field; setStatus below copies it into the field and
				// preferences.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}	

		return doc;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, unlike createLoadIntent, which sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				Playlist doc = null;

				if (filename != null && !"".equals(filename)) {
					doc = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked first, so a cancelled load reports an error even if
					// a playlist was produced.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (doc != null) {
						if (doc != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = doc;
							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, doc.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// Covers stale, not-found and failed loads; EXTRA_STATUS carries the
						// reason, read from the field that loadPlaylist set.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or setCurrentPlaylist left here.
				final Playlist doc = currentPlaylist;
				if (doc != null) {
					final String playlistId = doc.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// An empty filename disables saving; a null filename still reads the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedDoc = null;

					// A cancel that came before expansion started ends the request without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, doc.id);
						return;
					}
					else if (doc != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(doc.id, doc.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.name = doc.name;
								expander.author = doc.author;
								expander.description = doc.description;
								expander.info = doc.info;
								expander.ownerClassName = doc.ownerClassName;

								// The four resource arrays are read in parallel alongside the
								// metadata copied from the loaded playlist, and build produces the
								// expanded playlist.
								expandedDoc = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled during addTracks wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedDoc != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(doc);

						if (expandedDoc != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the loaded playlist, so a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedDoc;
							
							i.putExtra(EXTRA_PLAYLIST_ID, expandedDoc.id);
							broadcastManager.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedDoc, filename);
						}	
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist doc = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(doc, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader to write it. Success sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist doc, String filename) {
		if (doc != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field, but onDestroy leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(doc);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends the current status so receivers can tell cancellation from a failure and which stage
	 * failed; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist doc) {
		currentPlaylist = doc;
	}

	/**
	 * These helpers read the stored status, so they reflect the last setStatus call even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean r = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		return r;
	}
}
