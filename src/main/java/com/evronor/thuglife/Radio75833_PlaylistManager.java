/*
 * Performs playlist loading, expansion and saving on a background worker, driven by LOAD, EXPAND
 * and SAVE intents, and reports each outcome by broadcast. LOAD accepts a stored playlist only
 * when it is recent enough, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the shared playlist to a file. Every step records a status in a field and in this class's
 * own shared preferences, where the static query methods read it. The playlist sits in a static
 * field shared across instances, so EXPAND and SAVE depend on an earlier successful LOAD or
 * EXPAND. CANCEL is caught in onStartCommand before queuing and stops the current loader and
 * expander.
 */
package com.evronor.thuglife;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75833_PlaylistManager extends IntentService
{
	/**
	 * Written by CANCEL on the main thread and read by the worker thread, so volatile; never
	 * cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * One playlist for all instances, outliving the service; only a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and save stores a new loader here so that cancel paths can reach it; onDestroy
	 * spares it during SAVING.
	 */
	private volatile Playlist.PlaylistLoader store;

	public Radio75833_PlaylistManager()
	{
		super("Radio75833_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Yields the playlist only if loading neither fails nor is cancelled and its age is within the
	 * limit; otherwise null plus a status. Example: limit 86400000 ms, timestamp one hour back
	 * gives age 3600000 and FRESH; timestamp 30 hours back, or in the future (negative age), gives
	 * STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist pl = null;

		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				long tmNow = System.currentTimeMillis();

				store.load(this, fileName);
				// Failing or cancelling without an exception sets no status, leaving LOADING in
				// place.
				if ((!store.isCancelled()) && !store.hasFailed())
				{
					// a non-positive max age accepts a playlist of any age
					long age = tmNow - store.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						pl = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before the general IOException, being its subclass, so a missing file
				// reads as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Lets other components read the last persisted status without a binding; UNKNOWN if none
	 * exists. An unrecognised stored name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.evronor.thuglife.Radio75833.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Only a successful save returns early; a null playlist, null or empty name, or IOException
	 * ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName)
	{
		if ((pl != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if (store == null)
			{
				return;
			}

			try
			{
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(i);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Because commit is synchronous, the stored status is updated before this returns and is
	 * visible to readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.evronor.thuglife.Radio75833.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the failure status first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			i.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			i.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * On shutdown, stops a running load and a running or pending expansion, but not a save in
	 * progress.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING) && (store != null) && store.isRunning())
		{
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on one worker thread per queued intent in order; other actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.evronor.thuglife.Radio75833.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is missing.
				long maxAge = intent.getLongExtra("com.evronor.thuglife.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist pl = loadPlaylist(fileName, maxAge);
					// Any cancellation, whether flag, loader or a leftover expander, turns the
					// outcome into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (pl != null)
						{
							if (pl != null)
							{
								Intent i = new Intent();
								i.setAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								i.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(i);
							}
						}
						else
						{
							// Receivers learn the reason from STATUS: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a silent loader failure.
							Intent i = new Intent();
							i.setAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.evronor.thuglife.Radio75833.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the playlist left by LOAD or an earlier EXPAND; if none, reports
				// ERROR_EXPANDING with no id.
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evronor.thuglife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name also passes here, so a requested save can proceed and
					// savePlaylist reports ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.evronor.thuglife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							Resources resources = null;
							if ((resources = getResources()) != null)
							{
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.source = originalPlaylist.source;
									expander.genre = originalPlaylist.genre;
									expander.ownerClassName = originalPlaylist.ownerClassName;
									expander.description = originalPlaylist.description;
									expander.image = originalPlaylist.image;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Checked first so that a playlist built after a CANCEL is not published and
					// the original stays current.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in before saving, so later SAVE intents write the expanded
							// playlist too.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.evronor.thuglife.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.evronor.thuglife.Radio75833.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Shadows the static field with the same reference.
				Playlist currentPlaylist = Radio75833_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.evronor.thuglife.Radio75833.PlaylistManager.action.CANCEL".equals(action))
			{
				// see onStartCommand
			}
		}
	}

	/**
	 * Invoked on the main thread per intent before super queues it, which is how CANCEL reaches
	 * work already running; the queued CANCEL then has no effect in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.evronor.thuglife.Radio75833.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
