/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome as a local broadcast. onHandleIntent picks the work by action. Loading reads a file
 * through a PlaylistFile and checks its age. Expanding rebuilds the current playlist from four
 * string-array resources through a PlaylistBuilder and may then save the result. Saving writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, where the static query methods read it, while cancel requests are
 * caught in onStartCommand on the main thread.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solleno.mggtp.Playlist.PlaylistBuilder;
import com.solleno.mggtp.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio444962_PlaylistManager extends IntentService {
    
    /**
     * The action and broadcast names below are built from this value once, at class
     * initialization, so it must be declared before them.
     */
    private static String ACTION_PREFIX = "com.solleno.mggtp.Audio444962.PlaylistManager.";
    
    /**
     * Preference key, inside the PREFS_NAME file, under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    private static final String PREFS_NAME = "com.solleno.mggtp.Audio444962.PlaylistManager";

    /**
     * The static playlist shared by all instances and by setCurrentPlaylist; expand and save act
     * on it, and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Request actions, matched by onHandleIntent and onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions, sent only through the LocalBroadcastManager.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * An ERROR broadcast carries the status name and, when known, the file name and playlist id.
     */
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILE = "com.solleno.mggtp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.solleno.mggtp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Set by a cancel request on the main thread and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the PlaylistFile of the latest load or save, so a cancel reaches whichever of the two
     * is running.
     */
    private volatile PlaylistFile loader;
    
    /**
     * Holds the builder of the latest expansion, which stays here after that expansion ends.
     */
    private volatile PlaylistBuilder expander;
    
    public Audio444962_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio444962_PlaylistManager");
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, and a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILE);
                // Without this extra the limit is 86400000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name ends the load with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is reported only if no cancel flag is set on the service, the
                    // loader or the builder left by an earlier expansion; otherwise the status
                    // becomes CANCELLED_LOADING.
                    if (cancelled == false && (loader == null || loader.isCancelled() == false) 
                                           && (expander == null || expander.isCancelled() == false)) {
                        Intent broadcast;
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILE, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status carried here is the one loadPlaylist left, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILE, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a later setCurrentPlaylist cannot
                // change it mid-expansion.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.playlistId;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for any other id, including the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILE);
                    // A null file name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);
                    expandedPlaylist = null;
                    // A cancel that arrived before this point ends the expansion with
                    // CANCELLED_EXPANDING and the playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.playlistId);
                        return;
                    } else if (loadedPlaylist != null){
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new PlaylistBuilder(loadedPlaylist.playlistId, loadedPlaylist.name);
                            if (expander != null) {
                                String[] filesRes = res.getStringArray(filesResId);
                                String[] titlesRes = res.getStringArray(titlesResId);
                                String[] descriptionsRes = res.getStringArray(descriptionsResId);
                                String[] typesRes = res.getStringArray(typesResId);
                                // The expanded playlist keeps the loaded one's load mode,
                                // shuffle and repeat modes and owner class.
                                expander.loadMode = loadedPlaylist.loadMode;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.ownerClassName = loadedPlaylist.ownerClassName;
                                expandedPlaylist = expander.expand(filesRes, titlesRes, descriptionsRes, 
                                                                   typesRes).build();
                            }
                        }
                    }
                    // A builder cancelled during expand ends with CANCELLED_EXPANDING, even if
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, ahead
                            // of the swap below.
                            AudioService.notifyPlaylistExpanded(loadedPlaylist);
                            
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, with its broadcast sent after PLAYLIST_EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename); 
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }                   
                    }
                } else {
                    // With no current playlist the error broadcast has neither a file name nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, whether it came
                // from a load, an expansion or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILE);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }        
    }
    
    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while an earlier intent is still being handled; the cancel intent is then
     * queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // The loader is cancelled by setting its cancelState directly, while the builder has
            // its own cancel method.
            if (loader != null) loader.cancelState = PlaylistFile.CancelState.CANCELLED; 
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Because the loader field also holds the PlaylistFile of a save, skipping this while
            // SAVING lets the write finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.cancelState = PlaylistFile.CancelState.CANCELLED; 
        }
        // A pending or running expansion is always cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
        
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a cancel or onDestroy can reach the save.
            loader = new PlaylistFile(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILE, filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Returns null when the file is cancelled, invalid, stale, missing or unreadable. Each case
     * sets its own status, except cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);            
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds the
                // limit and the status becomes STALE; a negative age, a timestamp in the future,
                // is stale too.
                long age = now - loader.timestampMillis;
                // a max age of 0 or less disables the age check
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A playlist is built only from a fresh file, and AudioService hears of it
                    // before any broadcast.
                    playlist = loader.toPlaylist(this);            
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes the field for this instance and the preference for the static readers, using commit,
     * which writes at once, so getStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences storage = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (storage != null) {
            Editor editPrefs = storage.edit();
            if (editPrefs != null) {
                editPrefs.putString(STATUS, newStatus.name());
                editPrefs.commit();
            }
        }
    }
    
    /**
     * Reads the stored status, so it can be called without a service instance; it is UNKNOWN until
     * a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (storage != null && storage.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(storage.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the status held at call time, which is why every caller sets the status first.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILE, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        localBroadcastManager.sendBroadcast(intent);        
    }

    /**
     * Each of these checks reads the stored status, not the field of a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the prefix that the action and broadcast names were built from.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Builds an explicit ACTION_LOAD intent for this service; the max age extra is set, so the
     * one-day default in onHandleIntent does not apply.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, ctx, Audio444962_PlaylistManager.class);
        load.putExtra(EXTRA_FILE, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return load;
    }
}
