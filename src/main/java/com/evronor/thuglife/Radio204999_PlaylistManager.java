/*
 * Loads, expands and saves the shared playlist one request at a time on the IntentService worker
 * thread, and reports each result through a local broadcast. The intent's action picks a branch in
 * onHandleIntent. loadPlaylist and savePlaylist do the file work through a
 * Playlist.PlaylistLoader, and expansion merges resource string arrays through a
 * Playlist.PlaylistExpander. Each status change goes through setStatus, which keeps a copy in
 * memory for broadcasts and stores it in SharedPreferences so the static getStatus, isLoading and
 * isSaving queries work from any context. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can mark a running loader or expander cancelled.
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

public class Radio204999_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion; nothing in this
	 * class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread; it may still hold the loader of an earlier
	 * request.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set; broadcasts carry this value, so a branch must call setStatus before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio204999_PlaylistManager() {
		super("Radio204999_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip its age check and
	 * accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio204999_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status, not the instance field, so it works without a running service; it
	 * returns UNKNOWN when no status was ever written, and a stored name matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PM_SETTINGS_STATUS)) {
			status = PlaylistStatus.valueOf(
					settings.getString(PM_SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return
				((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return
				((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return "com.evronor.thuglife.Radio204999.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus(PM_SETTINGS_STATUS, status);
	}

	private void writeStatus(String property, PlaylistStatus status) {
		SharedPreferences settings =
				getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(property, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is left alone; otherwise a pending or running load is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as soon as CANCEL arrives, before the queue reaches it;
		// super.onStartCommand still queues the intent, and onHandleIntent then ignores it.
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A null or empty filename ends the request with ERROR_LOADING before any loader
				// is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return ;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
				// even when loadPlaylist returned a playlist.
				if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// The NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
					// NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled or failed
					// without throwing.
					final Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(localIntent);
				} else if (loadedPlaylist != null) {
					final Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_LOADED_ACTION);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced only on success, before listeners are told.
					currentPlaylist = loadedPlaylist;

					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					broadcastManager.sendBroadcast(localIntent);
				}

				return ;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the playlist currently held; without one it fails at once
				// with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return ;
				}

				final String oldPlaylistId = oldPlaylist.id;
				// Each resource ID is 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the flag extra is true and the filename is not the
				// empty string; a missing filename passes this test, and savePlaylist then ends
				// with ERROR_SAVING.
				final boolean saveExpandedPlaylist =
						(!"".equals(outputFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);

					return ;
				} else if (oldPlaylist == null) {
					expandedPlaylist = null;
				} else {
					final Resources res = getResources();

					if (res != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						// The expander is seeded with the old playlist's id, name and arrays, then
						// expand receives the four resource arrays and build yields the new
						// playlist.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.name);

						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							expander.files = oldPlaylist.files;
							expander.titles = oldPlaylist.titles;
							expander.descriptions = oldPlaylist.descriptions;
							expander.trackTypes = oldPlaylist.trackTypes;

							expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrived during expand is detected here and wins over any result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the old playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (expandedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(localIntent);
					}

					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, outputFilename);
					}
				}

				return ;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current when this request is handled.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

				// Ignore this event
			}
		}
	}

	/**
	 * Returns null whenever the file is missing (NOT_FOUND), unreadable (ERROR_LOADING) or too old
	 * (STALE); only a fresh load that was neither cancelled nor failed sets FRESH and notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// The time is taken before loading, so time spent reading does not count toward the
			// file's age.
			final long nowMillis = System.currentTimeMillis();

			try {
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
					// within the default 86,400,000. A negative age, with timestamp in the future,
					// is also treated as stale.
					final long ageMillis = (nowMillis - loader.timestamp);

					// A max age of 0 or less disables the age check.
					if (maxAgeMillis > 0) {
						if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);

							return playlist;
						}
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String outFilename) {
		// Starts as failed, so a null playlist or a null or empty filename falls through to
		// ERROR_SAVING and an error broadcast.
		boolean savingFailed = true;

		if ((playlist != null) && (outFilename != null) && !"".equals(outFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader while status is SAVING keeps onDestroy from marking it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, outFilename);

					setStatus(PlaylistStatus.SAVED);
					savingFailed = false;

					broadcastPlaylistSaved(outFilename);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();

					savingFailed = true;
				}
			}
		}

		if (savingFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFilename, null);
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null; the status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (oldPlaylistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String outFilename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, outFilename);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Actions are built from getActionPrefix, while the extra keys below use a different fixed
	 * prefix; senders and receivers must use these exact strings.
	 */
	private static final String ACTION_CANCEL      = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND      = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD        = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE        = getActionPrefix() + "action.SAVE";

	private static final String ERROR_ACTION                = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED_ACTION    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED_ACTION      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME              = "com.evronor.thuglife.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID          = "com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID           = "com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                = "com.evronor.thuglife.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID         = "com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * SharedPreferences file and key under which setStatus stores the status name.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS_NAME  = "com.evronor.thuglife.Radio204999.PlaylistManager";
	private static final String PM_SETTINGS_STATUS          = "STATUS";

	/**
	 * Static, so it outlives a service instance and is readable through getCurrentPlaylist; loads,
	 * expansions and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;
}
