/*
 * Runs playlist work off the main thread: each LOAD, EXPAND or SAVE intent is handled in turn on
 * the IntentService worker, while CANCEL is caught earlier in onStartCommand on the main thread.
 * LOAD reads a file and, if it is not too old, stores the result in the static loadedPlaylist.
 * EXPAND fills that playlist from four string-array resources and can then save it. Every step
 * records its stage through setStatus in SharedPreferences, so the static helpers can read it
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status.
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

public class Audio444935_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so the main thread can cancel whatever the worker is running; volatile makes
	 * each new loader or builder visible there.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; once set, it stays set for the life of this
	 * instance and makes later LOAD and EXPAND intents end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared through getLoadedPlaylist and
	 * setLoadedPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@linkplain Audio444935_PlaylistManager}.
	 */
	public Audio444935_PlaylistManager() {
		super("Audio444935_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check, so a file of any age loads; an
	 * intent without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.solleno.mggtp.Audio444935.PlaylistManager.action.LOAD", null, context,
				Audio444935_PlaylistManager.class);

		intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, each with its own status.
	 * When the reader reports cancellation it returns null without changing the status, and the
	 * caller checks for cancellation afterwards; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before the load, so age counts from when loading began. Example: maxAge
				// 86400000 and a file stamped 90000000 ms earlier gives age 90000000 > maxAge, so
				// STALE; a stamp in the future gives a negative age, also STALE.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long ageMillis = nowMillis - loader.timestampMillis;

				// a non-positive maximum age disables the staleness check
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets callers with no service instance see the stage that setStatus last persisted; with
	 * nothing stored the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.solleno.mggtp.Audio444935.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.solleno.mggtp.Audio444935.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist theLoadedPlaylist) {
		loadedPlaylist = theLoadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename becomes ERROR_SAVING with no write; a good write
	 * moves SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while a save runs a CANCEL marks this save loader, and
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus made after this returns sees the new stage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.solleno.mggtp.Audio444935.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets its failure stage first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			i.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			i.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because all three broadcast paths use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is only marked cancelled while pending or running, and not during SAVING, so a
		// save can finish; a busy expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time; a CANCEL intent also arrives here but matches no
	 * branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.solleno.mggtp.Audio444935.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Null or empty filename is reported as ERROR_LOADING before any file access.
				String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result: even when a playlist was read, it ends as
					// CANCELLED_LOADING and the playlist is not kept as loadedPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Carries the stage loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.solleno.mggtp.Audio444935.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Needs a playlist from an earlier LOAD or setLoadedPlaylist; with none the result
				// is ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist, expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.playlistId;
					// The four ids name the string arrays read below; each is 0 when its extra is
					// absent.
					int filesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0),
							titlesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0),
							descriptionsResId = intent.getIntExtra(
									"com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							trackTypesResId = intent.getIntExtra(
									"com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving; a null filename with the flag set
					// still saves, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander =
									new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId), titles =
										resources.getStringArray(titlesResId), descriptions =
										resources.getStringArray(descriptionsResId), trackTypeStrings =
										resources.getStringArray(trackTypesResId);

								// Copied so the expanded playlist keeps the modes and owner of the
								// loaded one.
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// result even if one was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							i.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(i);
						}

						// Runs on the same worker call, so the status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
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
			} else if ("com.solleno.mggtp.Audio444935.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches busy work at once; the
	 * intent still goes to super and is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation is handled here, before the intent is queued for the worker thread
		if (intent != null && "com.solleno.mggtp.Audio444935.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
