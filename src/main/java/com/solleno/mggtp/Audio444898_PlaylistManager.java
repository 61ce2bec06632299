/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistFile and
 * checks its age; EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistBuilder and may then save it; SAVE writes the current playlist. The resulting playlist
 * is kept in a static field that other classes reach through getCurrentPlaylist and
 * setCurrentPlaylist. Every status change is stored both in a volatile field and in private shared
 * preferences, so the static checks can read it from any context.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio444898_PlaylistManager extends IntentService
{
	/**
	 * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
	 * volatile; broadcastError copies its current value into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever PlaylistFile was used last, for loading or saving, because savePlaylist
	 * replaces it; onDestroy and onStartCommand reach the running job through this field.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, in onStartCommand; once set, it makes any later LOAD or EXPAND on
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist survives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;


	public Audio444898_PlaylistManager ()
	{
		super("Audio444898_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
	 * setStatus always stores a constant's name(), so valueOf can parse it.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.solleno.mggtp.Audio444898.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if ( prefs.contains("STATUS") )
				result = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
		}

		return result;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus test_status = getStatus(context);
		return ((test_status == PlaylistStatus.LOADING) || (test_status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus test_status = getStatus(context);
		return ((test_status == PlaylistStatus.SAVING) || (test_status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is; an intent without
	 * this extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent (Context context, String file_name)
	{
		// A quick way to construct and initialize an Intent for use in loading a playlist
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio444898_PlaylistManager.class);
		result.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", file_name);
		result.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any loading or expanding still in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();

			if ( (getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
				// Example: with the default 86400000, a file stamped 25 hours ago is 90000000 ms
				// old and is reported as STALE.
				final long MAX_PLAYLIST_AGE = intent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Load just the playlist from the file
	    		Playlist loadedPlaylist;

	    		if ((fileName == null) || "".equals(fileName))
				{
	    			// Nuh-uh, we must have a file to load it from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

				else
				{
					loadedPlaylist = loadPlaylist(fileName, MAX_PLAYLIST_AGE);

					// Cancellation is checked before the result, so a playlist that finished
					// loading while a cancel arrived is still discarded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// User cancelled the loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}

					else if (loadedPlaylist != null)
					{
						// The playlist is loaded, broadcast its availability to the receiver
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before sending, so a receiver that calls getCurrentPlaylist
							// on this broadcast sees the new playlist.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The STATUS extra carries what loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", fileName);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}

			else if ( (getActionPrefix() + "action.EXPAND").equals(action))
			{
				// Expand the current playlist, optionally saving it afterwards
				Playlist expandedPlaylist = null;
				String filesArray[], titlesArray[], descArray[], typesArray[];
				int files_res_id, titles_res_id, desc_res_id, typesId;
				String filename;
				boolean after_expand_save;

				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static playlist, so a setCurrentPlaylist call during
				// expansion does not change what gets expanded.
				Playlist thePlaylist = currentPlaylist;
				String saveToPlaylistId;

				if (thePlaylist != null)
				{
					saveToPlaylistId = thePlaylist.playlistId;

			    	// Get the parameters needed to expand
					files_res_id = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_res_id = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0);
					desc_res_id = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					after_expand_save = intent.getBooleanExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Saving after expanding requires a filename
				if ("".equals(filename))
					after_expand_save = false;

				// Checked before the resource arrays are read and the builder is created, so a
				// cancel that has already arrived costs no expansion work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylist.playlistId);
					return;
				}

				else if (thePlaylist != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistBuilder(thePlaylist.playlistId, thePlaylist.name);

						if (expander != null)
						{
							filesArray = res.getStringArray(files_res_id);
							titlesArray = res.getStringArray(titles_res_id);
							descArray = res.getStringArray(desc_res_id);
							typesArray = res.getStringArray(typesId);

							// Force the new playlist to use the same parameters as the playlist passed to us
							expander.loadMode = thePlaylist.loadMode;
							expander.shuffleMode = thePlaylist.shuffleMode;
							expander.repeatMode = thePlaylist.repeatMode;
							expander.ownerClassName = thePlaylist.ownerClassName;

							// build may give null; the checks below tell a failure apart from a
							// cancellation by asking the expander.
							expandedPlaylist = expander.expand(filesArray, titlesArray, descArray, typesArray).build();
						}
					}
				}

				// Order matters: a null result counts as an error only when the expander was not
				// cancelled. Example: if a cancel arrives during expand and build still returns a
				// playlist, this test fails and the next branch reports CANCELLED_EXPANDING.
				if ((expandedPlaylist == null) && ((expander == null) || !expander.isCancelled()))
				{
					// Could not expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, saveToPlaylistId);
					return;
				}

				else if ((expander != null) && expander.isCancelled())
				{
					// User cancelled the expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, saveToPlaylistId);
					return;
				}

				// Notify anyone listening that the playlist is expanded
				if ((expander != null) && !expander.isCancelled() && (expandedPlaylist != null))
				{
					Intent broadcastIntent;

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the original playlist object, before currentPlaylist
					// is replaced by the expanded one.
					AudioService.notifyPlaylistExpanded(thePlaylist);

					// Broadcast the expanded playlist's availability
					if (expandedPlaylist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    		currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The status moves on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, so observers of EXPANDED must catch the broadcast.
					if (after_expand_save)
						savePlaylist(expandedPlaylist, filename);
				}

				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, saveToPlaylistId);
				}
			}

			else if ( ( getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds at this point; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME"));

			}

			else if ( (getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
		// which is why a cancel can reach a running loader or expander from here.
		if ((intent != null) && ( (getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Aand leave the service
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist (String file_name, long max_age_millisecs)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long timestamp = System.currentTimeMillis();

				loader.load(this, file_name);

				// A cancelled but not failed load leaves the status at LOADING and returns null;
				// the caller detects the cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlist_age;

					// Obtained the playlist, now check its age
					playlist_age = timestamp - loader.timestampMillis;

					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the limit is 0 or less.
					if ((max_age_millisecs <= 0) || ((playlist_age >= 0) && (playlist_age <= max_age_millisecs)))
					{
						// Create a playlist from the file
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.notifyPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null filename passes the empty-name check in EXPAND but is rejected here with
	 * ERROR_SAVING.
	 */
	private void savePlaylist (final Playlist playlist, final String file_name)
	{
		if ((playlist == null) || (file_name == null) || "".equals(file_name))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file_name, null);
		}

		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader here is why onDestroy checks for SAVING before it cancels the
			// loader.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, file_name);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", file_name);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file_name, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus (PlaylistStatus set_status)
	{
		status = set_status;

		SharedPreferences prefs = getSharedPreferences("com.solleno.mggtp.Audio444898.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", set_status.name());

				// Commit the edits!
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status value, so every caller sets the failing status first.
	 */
	private void broadcastError (String file_name, String playlist_id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
		if (file_name != null)
			broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", file_name);
		if (playlist_id != null)
			broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

		broadcaster.sendBroadcast(broadcastIntent);
	}



	/**
	 * Every action and broadcast shares this prefix. For example, the load action is
	 * "com.solleno.mggtp.Audio444898.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix()
	{
		String package_base_url = "com.solleno.mggtp.Audio444898";

		return package_base_url +".PlaylistManager.";
	}
}
