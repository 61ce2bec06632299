/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. onHandleIntent
 * picks the work by the intent's action: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Every state change goes through setStatus, which also saves the status to
 * shared preferences, so static helpers can query it from a bare context. The latest loaded or
 * expanded playlist is kept in a static field. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the work running on the worker thread.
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

public class Audio444952_PlaylistManager extends IntentService {

	/**
	 * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the file of the latest load or save. It is written on the worker thread and read from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only by a CANCEL intent and never reset, so once true, every later LOAD or EXPAND
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder of the latest expansion, kept in a field so that a CANCEL or onDestroy can cancel it
	 * mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE both start from it, so without
	 * a prior LOAD or setLoadedPlaylist they end in an error status.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio444952_PlaylistManager() {
		super("Audio444952_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.solleno.mggtp.Audio444952.PlaylistManager.";
	}
	
	// *********************************************
	// Intents for client...
	
	static Intent createLoadIntent(	Context context,
								String filename) {
		Intent loadIntent = new Intent(
								"com.solleno.mggtp.Audio444952.PlaylistManager.action.LOAD",
								null,
							context, Audio444952_PlaylistManager.class);
		loadIntent.putExtra(
						"com.solleno.mggtp.PlaylistManager.extra.FILENAME",
											filename);
		// A max age of 0 disables the staleness check.
		loadIntent.putExtra(
						"com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS",
												0L);
		return loadIntent;
 	}
	
	// *********************************************
	// Loading...
	
	private Playlist loadPlaylist(	String filename,
									long maxAge) {
		// Replaces the shared loader, so a cancel that arrives during this load marks this load's
		// file.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			Playlist result = null;
			try {
				// The clock is read before loading, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, so the status stays LOADING and null is
				// returned; a failed one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86400000 ms and a file stamped 90000000 ms before
					// now, the age exceeds maxAge, the status becomes STALE and null is returned.
					// A timestamp later than now gives a negative age, which is also STALE unless
					// maxAge is 0 or less.
					long age = now - loader.timestampMillis;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.notifyPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fne) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when none is stored. A stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.solleno.mggtp.Audio444952.PlaylistManager",
																Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
														PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/*
	 * Sets the Playlist that is loaded by the service.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio444952_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist(	Playlist playlist,
								String filename) {
		// A null playlist, a null filename or an empty filename is rejected before any file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader. Because the status is SAVING, onDestroy leaves this
			// loader uncancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set before the broadcast, so receivers that call readStatus see the
					// final state.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast playlist saved message.
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.solleno.mggtp.Audio444952.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME",
										filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// *********************************************
	// Non-static helper methods
	
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance. The preference copy lets readStatus answer callers that
		// hold only a context.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.solleno.mggtp.Audio444952.PlaylistManager",
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so by the time a broadcast follows, readStatus
				// already returns the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an ERROR broadcast with the current status name, plus the filename and playlist id
	 * when they are non-null. Callers set the specific error status first.
	 */
	private void broadcastError(	String filename,
									String playlistId) {
		// Broadcast error message.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.solleno.mggtp.Audio444952.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS",
							status.name());
		if (filename != null) {
			errorIntent.putExtra(
							"com.solleno.mggtp.PlaylistManager.extra.FILENAME",
									filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
							"com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID",
									playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// *********************************************
	// Static convenience methods...
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the saved status instead of the instance field, so they work without a
	 * service instance and reflect the last status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusState = readStatus(context);
		return (statusState == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusState = readStatus(context);
		return (statusState == PlaylistStatus.LOADING || statusState == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusState = readStatus(context);
		return (statusState == PlaylistStatus.SAVING || statusState == PlaylistStatus.EXPANDING);
	}
	
	// *********************************************
	// Service lifecycle...
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
			}
		}
		// A pending or running expansion is cancelled whatever the status.
		if (expander != null) {
   			if (expander.isPending() || expander.isRunning()) {
   				expander.cancel();
   			}
		}
		super.onDestroy();
	}
	
	// *********************************************
	// Callbacks when Intents are posted...
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			// Runs on the worker thread, one intent at a time, so actions never overlap within
			// this instance.
			if ("com.solleno.mggtp.Audio444952.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
														"com.solleno.mggtp.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to 86400000 ms (24 hours).
				// createLoadIntent always sends 0, which accepts a file of any age.
				long maxAge = intent.getLongExtra(
												"com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS",
											86400000L);
				if (filename == null || "".equals(filename)) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					/*  We may have been cancelled while loading the above... */
					if (cancelled) {
						// The cancelled flag is checked first, so a cancel received during the
						// load wins over a playlist that was read successfully.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.solleno.mggtp.Audio444952.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getLoadedPlaylist get it.
							setLoadedPlaylist(playlist);
							loadedIntent.putExtra(
												"com.solleno.mggtp.PlaylistManager.extra.FILENAME",
													filename);
							loadedIntent.putExtra(
												"com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID",
													playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING results. The status extra
						// tells receivers which one applies.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.solleno.mggtp.Audio444952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS",
							status.name());
						notLoadedIntent.putExtra(
												"com.solleno.mggtp.PlaylistManager.extra.FILENAME",
													filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
				}
			} else if ("com.solleno.mggtp.Audio444952.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist initialPlaylist = getLoadedPlaylist();
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = initialPlaylist.playlistId;
					// Missing resource ids default to 0. Each one must name a string-array
					// resource, because getStringArray is called on all four.
					int filesId = intent.getIntExtra(
										"com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID",
										0);
					int titlesId = intent.getIntExtra(
										"com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsId = intent.getIntExtra(
													"com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
												0);
					int trackTypesId = intent.getIntExtra(
												"com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
												0);
					String filename = intent.getStringExtra(
											"com.solleno.mggtp.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
																		"com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
										initialPlaylist.playlistId);
						playlist = null;
						return;
					} else if (initialPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder reuses the loaded playlist's id and name. The mode
							// fields below are copied so the expanded list keeps its load, shuffle
							// and repeat settings and its owner class.
							expander = new Playlist.PlaylistBuilder(initialPlaylist.playlistId, initialPlaylist.name);
			   				if (expander != null) {
		   						String[] files = res.getStringArray(filesId);
		   						String[] titles = res.getStringArray(titlesId);
		   						String[] descriptions = res.getStringArray(descriptionsId);
		   						String[] trackTypes = res.getStringArray(trackTypesId);
		   						expander.loadMode = initialPlaylist.loadMode;
		   						expander.shuffleMode = initialPlaylist.shuffleMode;
		   						expander.repeatMode = initialPlaylist.repeatMode;
		   						expander.ownerClassName = initialPlaylist.ownerClassName;
		   						playlist = expander.expand(	files,
		   									titles,
		   									descriptions,
		   									trackTypes).build();
			   				}
						}
					}
					// A cancel during expansion is detected only after expand and build return.
					// The built playlist is then dropped without being stored.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
				    		AudioService.notifyPlaylistExpanded(initialPlaylist);
				    		if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.solleno.mggtp.Audio444952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with LOAD, the expanded playlist replaces the static one
								// before the broadcast.
								setLoadedPlaylist(playlist);
								expandedIntent.putExtra(
													"com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID",
													playlist.playlistId);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving follows the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				}
			} else if ("com.solleno.mggtp.Audio444952.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist. The playlist saved is whatever
				// the last LOAD or EXPAND stored.
				setStatus(PlaylistStatus.SAVING);
				playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(
										"com.solleno.mggtp.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.solleno.mggtp.Audio444952.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	// *********************************************
	// Other Service lifecycle, etc.

	@Override
	public int onStartCommand(	Intent intent,
								int flags,
								int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work already running on the worker thread instead of waiting behind it.
		if (intent != null && "com.solleno.mggtp.Audio444952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf stops the service, which ends in onDestroy repeating these cancellations.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
