/*
 * An IntentService that handles load, expand and save requests for playlists one at a time on its
 * worker thread. It reports each outcome as a local broadcast and writes its latest PlaylistStatus
 * to shared preferences, so the static helpers can report progress to other components. LOAD reads
 * a playlist file into the static currentPlaylist. EXPAND builds a fuller playlist from four
 * string-array resources based on currentPlaylist and replaces it, and SAVE writes currentPlaylist
 * to a file. EXPAND and SAVE therefore need a prior LOAD or a setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand, which flags the active loader and expander and stops the service.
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

public class Audio444869_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.solleno.mggtp.Audio444869.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solleno.mggtp.Audio444869.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solleno.mggtp.Audio444869.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solleno.mggtp.Audio444869.PlaylistManager.action.CANCEL";
    // Broadcast messages: We're done loading, or not.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solleno.mggtp.Audio444869.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solleno.mggtp.Audio444869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solleno.mggtp.Audio444869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solleno.mggtp.Audio444869.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast message: General error.
    public static final String BROADCAST_ERROR = "com.solleno.mggtp.Audio444869.PlaylistManager.broadcast.ERROR";
    /**
     * Filename of the playlist to load or save, also echoed in result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.solleno.mggtp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource ids name string arrays read by EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Extra data: A maximum freshness age for loaded playlists.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra data: Whether to automatically save a playlist after expanding it.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra data: If loading an existing playlist fails, why & how?
    public static final String EXTRA_STATUS = "com.solleno.mggtp.PlaylistManager.extra.STATUS";
    // The most recently expanded playlist - just in case you want to reuse it.
    // This isn't threadsafe - so it would be better to reload the playlist before
    // reusing it, but it's here just in case. If you set it and then subsequently
    // send an Intent, you probably want to cancel any other previous intent that
    // might alter this value (except ACTION_SAVE, which can use it).
    private static Playlist currentPlaylist;
    // Shared Preferences
    public static final String PREF_FILE = "com.solleno.mggtp.Audio444869.PlaylistManager";
    public static final String PREF_SAVED_STATUS = "STATUS";
    /**
     * Holds the file helper of the current load or save so that onStartCommand and onDestroy, on
     * another thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio444869_PlaylistManager() {
        super("Audio444869_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check; an intent without this extra gets one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio444869_PlaylistManager.ACTION_LOAD, null, context, Audio444869_PlaylistManager.class);
        result.putExtra(Audio444869_PlaylistManager.EXTRA_FILENAME, filename);
        // No freshness requirements yet.
        result.putExtra(Audio444869_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or cancelled,
     * setting the matching status on every path except a quiet cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load without an exception returns null and leaves the status set by
                // the caller; a failed one is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
                    // 90000000 and the playlist is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - this.loader.timestampMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Don't pursue a stale playlist.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Try to build an unexpanded Playlist.
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Cache the unexpanded playlist.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever saved. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio444869_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio444869_PlaylistManager.PREF_SAVED_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(Audio444869_PlaylistManager.PREF_SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return "com.solleno.mggtp.Audio444869.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist used by a later EXPAND or SAVE without loading it here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio444869_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        try {
            // Replaces loader with one wrapping the given playlist, so a cancel arriving now
            // targets this save.
            loader = new Playlist.PlaylistFile(playlist);
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and preferences; commit() writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(Audio444869_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio444869_PlaylistManager.PREF_SAVED_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio444869_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return Audio444869_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read preferences, not the instance field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone; otherwise a pending or running load is marked
        // cancelled, and a running or pending expansion is cancelled below.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        	this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio444869_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio444869_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day counts as stale.
                long maxAgeMillis = intent.getLongExtra(Audio444869_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation takes precedence over a playlist that did load.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio444869_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers can fetch it through
                            // getCurrentPlaylist.
                            Audio444869_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers stale, missing, failed and quietly cancelled loads; EXTRA_STATUS
                        // tells receivers which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio444869_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio444869_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Uses whatever LOAD or setCurrentPlaylist last stored; with nothing stored the
                // request ends as ERROR_EXPANDING.
                Playlist toExpand = Audio444869_PlaylistManager.currentPlaylist;
                if (toExpand != null) {
                    String playlistId = toExpand.playlistId;
                    // Each id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(Audio444869_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio444869_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio444869_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio444869_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio444869_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; if the flag is set, savePlaylist then
                    // rejects it with ERROR_SAVING after a successful expansion.
                    if (!"".equals(filename) && intent.getBooleanExtra(Audio444869_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = true;
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before building starts ends the request before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, toExpand.playlistId);
                        return;
                    } else if (toExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(toExpand.playlistId, toExpand.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the load, shuffle and repeat modes and owner class over
                                // from the unexpanded playlist.
                                this.expander.loadMode = toExpand.loadMode;
                                this.expander.shuffleMode = toExpand.shuffleMode;
                                this.expander.repeatMode = toExpand.repeatMode;
                                this.expander.ownerClassName = toExpand.ownerClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins even if build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(toExpand);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio444869_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio444869_PlaylistManager.currentPlaylist = expandedPlaylist;  // Note overwriting of field with expanded version.
                            broadcast.putExtra(Audio444869_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            this.savePlaylist(expandedPlaylist, filename);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio444869_PlaylistManager.ACTION_SAVE.equals(action)) {
                // This will save the *last loaded* playlist, expanded or not.
                // Caller should take this into account. If a caller wishes to save
                // an expanded playlist, they must either a) rely on this just having
                // been expanded and it loaded to Audio444869_PlaylistManager
                // or b) reload the playlist and handle expanding and saving it themselves.
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, which may have changed
                // since the intent was sent.
                this.savePlaylist(Audio444869_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio444869_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio444869_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a job already running on the worker thread. The CANCEL intent is still queued by super,
        // and onHandleIntent then ignores it.
        if (intent != null && Audio444869_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Asks the service to stop, which leads to onDestroy and its own cancellation of
            // pending work.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
