package com.solleno.mggtp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading, saving and expanding Playlists on a
 * background thread.
 * @see android.app.IntentService
 */
public class Audio449886_PlaylistManager extends IntentService {

    /**
     * Playlist kept after it was loaded or expanded.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Loader used to load and save the Playlist
     *
     * @see Playlist.PlaylistFile
     */
    private volatile Playlist.PlaylistFile worker = null;

    /**
     * Expander used to expand the Playlist
     *
     * @see Playlist.PlaylistBuilder
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * The current status of this manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a CANCEL action has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * Broadcastmanager for firing intents to other Activities and Services
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a Audio449886_PlaylistManager.
     * (Note: this constructor is used by Android to create new intentServices, and should not be called directly by the programmer.)
     */
    public Audio449886_PlaylistManager() {

        // Constructor of super class is used to set the worker thread's name
        super("Audio449886_PlaylistManager");
    }

    /**
     * Creates an intent used to load a playlist stored on disk.
     * This represents the contract between the IntentService and those who wish
     * to ask the IntentService to perform a task.
     *
     * @param context           The context used to create this intent's caller, whether
     *                          it is a THIS object or other Context, e.g. a FragmentActivity
     * @param loadPlaylistName  name of the playlist saved on disk to load
     * @return the LOAD intent for this service
     */
    static Intent buildLoadIntent (final Context context,
                                   final String loadPlaylistName) {
        // The name of the action is mandatory
        final Intent intent = new Intent(
                    "com.solleno.mggtp.Audio449886.PlaylistManager.action.LOAD",
                    null,
                    context,
                    Audio449886_PlaylistManager.class);
        // Store the name of the playlist saved on disk to load
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", loadPlaylistName);

        // A max age of zero milliseconds disables the age check
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Assemble the Intent with the information above
        return intent;
    }

    /**
     * Utility method used to load the Playlist identified by filename.
     * @param filename              name of the playlist saved on disk to load
     * @param maxAgeAfterUpdateMS   maximum age of the loaded Playlist in
     *                              milliseconds - if the age of the Playlist, i.e.
     *                              the difference between the current date and
     *                              and when it was last updated, is older than the
     *                              maximum age, then return a null Playlist rather
     *                              than the Playlist identified by filename
     * @return the loaded Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeAfterUpdateMS) {
        Playlist playlist = null;
        worker = new Playlist.PlaylistFile();
        if (worker == null) {
            return playlist;
        }
        final ContextWrapper context = this;
        try {
            // The time is taken before loading starts, so the age also counts the time spent
            // loading.
            final long currentTimeMS = System.currentTimeMillis();
            worker.load(context, filename);
            // Stop here if the load was cancelled or failed
            if (worker.isCancelled() ||
                    worker.hasFailed()) {
                if (worker.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            final long lastUpdatedMS = worker.timestampMillis;
            final long ageMS = currentTimeMS - lastUpdatedMS;

            // If the age of the Playlist, i.e. the difference between the current date and
            // and when it was last updated, is older than the maximum age, then return a null Playlist
            // rather than the Playlist identified by filename
            if ((maxAgeAfterUpdateMS > 0) &&
                    ((ageMS < 0L)                        ||
                            (ageMS > maxAgeAfterUpdateMS))) {
                // Too old
                setStatus(PlaylistStatus.STALE);
                // The STALE status stays set, so the PLAYLIST_NOT_LOADED broadcast reports it.
                return null;
            }
            // Not too old
            playlist = worker.toPlaylist(context);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded Playlist to the AudioService
            AudioService.notifyPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnfe) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // After either exception the playlist is still null.
        return playlist;
    }

    /**
     * Reads and returns the status of this PlaylistManager.
     *
     * @param context   Context used to open this manager's sharedPreferences
     * @return the stored status, or UNKNOWN if none is stored
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must be the same preferences file and key that setStatus writes.
        final SharedPreferences sp = context.getSharedPreferences("com.solleno.mggtp.Audio449886.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException for a stored string that is not a constant
            // name. setStatus always stores name(), so renaming a constant breaks statuses that
            // are already stored.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Prefix of each action of this service
        return "com.solleno.mggtp.Audio449886.PlaylistManager.";
    }

    static void setSharedPlaylist (final Playlist sharedPlaylist) {
        Audio449886_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Save this Playlist to disk.
     *
     * @param playlistArg   Playlist to save to disk
     * @param filename      name of the Playlist to save to disk
     */
    private void savePlaylist(final Playlist playlistArg,
                              final String filename) {
        // A null filename gives an error broadcast without a FILENAME extra.
        if ((playlistArg == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast the error
            broadcastError(filename, null);

            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left by an earlier LOAD, so onDestroy and CANCEL act on this
        // saving loader.
        worker = new Playlist.PlaylistFile(playlistArg);
        if (worker == null) {
            return;
        }
        final ContextWrapper context = this;
        try {
            worker.save(context, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent saved = new Intent();
            // The name of the action is mandatory
            saved.setAction("com.solleno.mggtp.Audio449886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            // As is the name of the category
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            // Store the filename of the saved Playlist
            saved.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
            // This return skips the error path, which is reached only through an IOException.
            return;

        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast the error
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this PlaylistManager.
     *
     * @param status the new status, also stored in the shared preferences
     * @see PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
        // broadcastError reads this field for its STATUS extra, so setStatus must run before each
        // error broadcast.
        this.status = status;
        final SharedPreferences sp = getSharedPreferences("com.solleno.mggtp.Audio449886.PlaylistManager", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        final SharedPreferences.Editor e = sp.edit();
        if (e == null) {
            return;
        }
        // Store the status of this service
        e.putString("STATUS", status.name());
        // commit writes synchronously, so once setStatus returns, readStatus on any thread sees
        // the new value.
        e.commit();
    }

    /**
     * Broadcast including reason for these errors.
     *
     * @param filename playlist filename resulting in the error that is being
     *                 broadcast
     * @param playlistId playlist ID resulting in the error that is being
     *                   broadcast
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent error = new Intent();
        // The name of the action is mandatory
        error.setAction("com.solleno.mggtp.Audio449886.PlaylistManager.broadcast.ERROR");
        // As is the name of the category
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Store the status of this service
        error.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // Utility methods follow
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        if ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion may end in a save.
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    // ------ ------ Basic Lifecycle methods ------ ------
    @Override
    public void onCreate() {
        super.onCreate();
        final Context myContext = this;
        // Every broadcast uses this manager, so it must exist before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(myContext);

    }

    @Override
    public void onDestroy() {
        // If this PlaylistManager is not saving, and the loading
        // operation is pending or running before this Service
        // is destroyed, cancel it
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (worker != null) {
                if ((worker.isPending()) ||
                        (worker.isRunning())) {
                    // The loader is cancelled by setting its state directly; the expander below
                    // has a cancel method.
                    worker.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
            }
        }
        // If the expansion operation is pending or running
        // before this Service is destroyed, cancel it
        if (expander != null) {
            if ((expander.isPending()) ||
                    (expander.isRunning())) {
                expander.cancel();
            }
        }
        // The IntentService superclass shuts down its worker thread here.
        super.onDestroy();  // Always call the superclass
    }

    // Handles the LOAD, EXPAND and SAVE actions on the worker thread
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Actions are:
        //  * LOAD: - Load the Playlist saved under the filename extra
        //  * EXPAND: - Expand the current Playlist. This Playlist is already
        //            loaded in the sharedPlaylist variable, i.e. [static]
        //            Audio449886_PlaylistManager.sharedPlaylist
        //  * SAVE: - Store the current Playlist, [static] sharedPlaylist, to
        //          disk
        //  * CANCEL - Stop any playlist manager action currently running
        if ("com.solleno.mggtp.Audio449886.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so other components see LOADING
            // even for an intent that then fails.
            setStatus(PlaylistStatus.LOADING);

            // Extract the name of the Playlist to be loaded
            final String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeAfterUpdate =
                    intent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // If there is no filename, abort.
            if ((filename == null) ||
                    ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                // Broadcast the error
                broadcastError(filename, null);

                return;
            }

            // Load the Playlist saved under the filename
            final Playlist playlist =
                    loadPlaylist(filename, maxAgeAfterUpdate);
            // If this intent was cancelled, stop here and return
            if ((cancelled) ||
                    ((worker != null) && (worker.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // Broadcast the error
                broadcastError(filename, null);

                return;
            }

            // A null playlist covers stale, missing, unreadable or failed loads. The STATUS extra
            // carries whatever status loadPlaylist left.
            if (playlist == null) {

                final Intent notLoaded = new Intent();
                // The name of the action is mandatory
                notLoaded.setAction("com.solleno.mggtp.Audio449886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                // As is the name of the category
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Store the status of this service
                notLoaded.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
                // Store the filename of the Playlist that was unable to
                // load
                notLoaded.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);



                // Broadcast that this playlist was NOT loaded
                broadcastManager.sendBroadcast(notLoaded);


                return;
            }

            if (playlist != null) {

                final Intent loaded = new Intent();
                // The name of the action is mandatory
                loaded.setAction("com.solleno.mggtp.Audio449886.PlaylistManager.broadcast.PLAYLIST_LOADED");
                // As is the name of the category
                loaded.addCategory(Intent.CATEGORY_DEFAULT);

                // The shared playlist is set before the broadcast, so receivers that call
                // getSharedPlaylist see the new one.
                sharedPlaylist = playlist;
                // Store the filename of the Playlist that was successfully loaded
                loaded.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);

                // Store the ID of the playlist successfully loaded
                loaded.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                // Broadcast that a new playlist was loaded from disk
                broadcastManager.sendBroadcast(loaded);
            }
        } else if ("com.solleno.mggtp.Audio449886.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The Playlist to expand
            final Playlist toExpand =
                    Audio449886_PlaylistManager.sharedPlaylist;
            // EXPAND needs a playlist set earlier by a LOAD or by setSharedPlaylist.
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Broadcast the error
                broadcastError((String) null, (String) null);

                return;
            }

            // The template's ID is kept for the error broadcasts, which are sent before the
            // expanded playlist exists.
            final String sharedPlaylistID = toExpand.playlistId;

            // Extract the IDs of the arrays to use to expand this
            // Playlist
            final int filesResId =
                    intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0);
            // The expansion reads all four string arrays, so callers must supply all four resource
            // IDs. The default of 0 names no resource.
            final int titlesResId =
                    intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId =
                    intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId =
                    intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename =
                    intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;
            // If this intent was cancelled, report it
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // Broadcast the error
                broadcastError((String) null, sharedPlaylistID);
                return;

            } else if ((toExpand != null) &&
                    (getResources() != null)) {
                // Create an expander for the shared Playlist and fill it
                // from the array resources
                this.expander = new Playlist.PlaylistBuilder (toExpand.playlistId, toExpand.name);
                if (expander != null) {
                    final String[] tempFiles = getResources().getStringArray(filesResId);
                    final String[] tempTitles = getResources().getStringArray(titlesResId);
                    final String[] tempDescriptions = getResources().getStringArray(descriptionsResId);
                    final String[] tempTrackTypes = getResources().getStringArray(trackTypesResId);

                    expander.loadMode = toExpand.loadMode;
                    expander.shuffleMode = toExpand.shuffleMode;
                    expander.repeatMode = toExpand.repeatMode;
                    expander.ownerClassName = toExpand.ownerClassName;

                    playlist = expander.expand(tempFiles,
                            tempTitles,
                            tempDescriptions,
                            tempTrackTypes).build();
                }
            }


            // If the expander exists and was cancelled, stop here
            if ((expander != null) &&
                    (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError((String) null, sharedPlaylistID);

                return;
            }

            // The playlist is null here when no Resources are available, or when build returns
            // null.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Broadcast the error
                broadcastError((String) null, sharedPlaylistID);

                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // Notify the AudioService that the template Playlist was expanded
            AudioService.notifyPlaylistExpanded(toExpand);

            // Send this newly expanded Playlist to AudioService
            // followers via a broadcast
            if (playlist != null) {
                // A later SAVE without a new LOAD writes this expanded playlist.
                Audio449886_PlaylistManager.sharedPlaylist = playlist;

                final Intent expanded = new Intent();
                // The name of the action is mandatory
                expanded.setAction("com.solleno.mggtp.Audio449886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                // As is the name of the category
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                // Store the ID of the playlist successfully expanded
                expanded.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                // Broadcast that a playlist was expanded
                broadcastManager.sendBroadcast(expanded);


            }
            // If the save after expanding flag is set, also save the
            // newly expanded playlist to disk
            if (saveAfterExpanding) {
                // savePlaylist overwrites the EXPANDED status with SAVING, then SAVED or
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
        } else if ("com.solleno.mggtp.Audio449886.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again after its own argument checks, or ERROR_SAVING if
            // they fail.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    sharedPlaylist,
                    intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME"));
        } else if ("com.solleno.mggtp.Audio449886.PlaylistManager.action.CANCEL".equals(action)) {
            // CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {

        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives. onHandleIntent would reach it only after the intents queued before it.
        if ((intent != null) &&
                ("com.solleno.mggtp.Audio449886.PlaylistManager.action.CANCEL".equals(
                        intent.getAction()))) {
            // Nothing in this class clears the flag, so every later LOAD or EXPAND handled by this
            // instance reports a cancellation.
            cancelled = true;
            if (worker != null) {
                worker.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The superclass still queues the CANCEL intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    // ------ ------ End Basic Lifecycle methods ------ ------
}
