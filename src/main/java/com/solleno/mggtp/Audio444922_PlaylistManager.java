/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. Each step records a status in a field and in
 * shared preferences, so the static helpers can check progress from any context without the
 * service. The last loaded or expanded playlist is kept in a static field that expansion and
 * saving read from, so a load normally comes first. Cancel requests are handled in onStartCommand,
 * ahead of the queue, and flag the active loader or expander so work in progress can stop.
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

public class Audio444922_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action and broadcast name; the constants below are built from it
	 * when the class initialises.
	 */
	public static String getActionPrefix() {
		return "com.solleno.mggtp.Audio444922.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Sent through the local broadcast manager with CATEGORY_DEFAULT; the not-loaded and error
	 * broadcasts also carry EXTRA_STATUS holding the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.solleno.mggtp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.solleno.mggtp.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.solleno.mggtp.Audio444922.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by all instances: set after a successful load or expansion, read by expand and save
	 * requests, and also writable through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError reports whatever value it holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Objects that do the work.
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Both worker references are replaced per request on the worker thread and read on the main
	 * thread by onStartCommand and onDestroy; the last one stays referenced until replaced.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request and not cleared in this class, so later load and expand
	 * requests on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio444922_PlaylistManager() {
		super("Audio444922_PlaylistManager");
	}

	/**
	 * Gets the ready-to-use Intent to load an existing playlist.
	 */
	static Intent createLoadIntent (Context context, String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context, Audio444922_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// With a max age of 0 the age test in loadPlaylist is skipped, so a file of any age is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // any age
		return result;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. On cancel
	 * the status is left unchanged; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started, not
				// when it finished.
				long loaderTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loaderTimestamp - loader.timestampMillis;
					// Example: maxAgeMillis 86,400,000 and a file stamped two days earlier gives
					// an age of 172,800,000, which exceeds the limit, so the result is STALE and
					// null.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// If the age is negative, the system clock may have been set
						// in the meantime.  Be safe and discard the playlist.
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/** Reads the most recent playlist status from shared preferences. */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A key never written yields UNKNOWN; a stored string that is not an enum name makes
		// valueOf throw IllegalArgumentException.
		if ((sp != null) && (sp.contains(STATUS_KEY))) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding (ContextWrapper context) {
		// Reads the persisted status, so a value such as EXPANDING remains until the next
		// setStatus call, even after the service is gone.
		boolean result = (Audio444922_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = Audio444922_PlaylistManager.readStatus(context);
		boolean result = ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio444922_PlaylistManager.readStatus(contextWrapper);
		boolean result = ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000)); // default 1 day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the file.
					playlist = loadPlaylist(filename, maxAgeMillis);
					// All three cancellation sources are checked because a cancel can arrive on
					// the main thread while loadPlaylist is running.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast the result.
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename); // client may need
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Reaching this branch, the status is NOT_FOUND, STALE or
							// ERROR_LOADING, as set in loadPlaylist.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename); // client may need
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared playlist, so a later change to the static field does not
				// affect this expansion.
				Playlist originalPlaylist = loadedPlaylist;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.playlistId;
					// Get the resource IDs of the string arrays the playlist is expanded from.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// is still attempted and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding =
							( (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.playlistId);
						return;
					} else {
						// Get the original playlist and build an expanded playlist from it.
						if (originalPlaylist == null) {
							playlist = null;
						} else {
							Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the original's ID and name.
								expander = new Playlist.PlaylistBuilder(originalPlaylist.playlistId, originalPlaylist.name);
								if (expander == null) {
									playlist = null;
								} else {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies the original's metadata so the expanded playlist
									// keeps its load mode, shuffle and repeat modes and owner class.
									expander.loadMode = originalPlaylist.loadMode;
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expander.ownerClassName = originalPlaylist.ownerClassName;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after building, so a cancel takes precedence over a null result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the original playlist, while the static field
						// and broadcast below use the expanded one.
						AudioService.notifyPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Runs inside this same request, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds; if no playlist has been loaded this is
				// null and the save reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do.
			}
		}
	}

	// Saves the specified playlist under the specified filename.
	private void savePlaylist (Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, which onStartCommand marks CANCELLED on a cancel request
			// whatever the status, while onDestroy leaves it alone during SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is recorded only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as a request arrives, so a cancel reaches the loader and
		// expander while the worker is still busy; super still queues the intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Save the status to shared preferences. */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and readStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call setStatus before calling this
		// method.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
