/*
 * Runs playlist load, expand and save jobs that arrive as intents on the IntentService worker
 * thread, one intent at a time, and reports each outcome through local broadcasts. Each job first
 * writes a status to private SharedPreferences, so other components can poll it through the static
 * queries without binding to the service. The playlist that was loaded or expanded is kept in a
 * static field: EXPAND and SAVE both work on whatever LOAD or an earlier EXPAND left there. A
 * CANCEL intent is handled in onStartCommand on the main thread, and it flags the job currently
 * running on the worker thread.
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

public class Audio444929_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and stays set after the service is
     * destroyed; LOAD and EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these from the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND jobs; nothing
     * in this class resets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio444929_PlaylistManager() {
        super("Audio444929_PlaylistManager");
    }

    /**
     * Passes a max age of 0, and loadPlaylist checks age only when the max age is above 0, so a
     * load from this intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD",
                              null, context, Audio444929_PlaylistManager.class);

        i.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error.
     * After cancellation the status is left as it was; a loader failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The clock is read before the load, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();

            playlistFile.load(Audio444929_PlaylistManager.this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Exception was thrown or work was cancelled.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with a max age of 86,400,000 ms and a file stamped 25 hours ago, age is
            // 90,000,000 and the load ends as STALE; a timestamp in the future gives a negative
            // age and is also STALE.
            long age = (now - playlistFile.timestampMillis);

            if (maxAgeMillis > 0) {
                // A max age was given, if the playlist is too old we abort the load.

                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = playlistFile.toPlaylist(Audio444929_PlaylistManager.this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.notifyPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed; with no stored status it returns UNKNOWN,
     * and valueOf requires the stored string to be an enum constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix without its trailing dot, and it must
        // match the name that setStatus uses.
        SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Each action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    public static String getActionPrefix() {
        return "com.solleno.mggtp.Audio444929.PlaylistManager" + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as SAVE arriving before any load, or a null or empty filename
        // fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(Audio444929_PlaylistManager.this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            // PLAYLIST_SAVED carries only the filename; no playlist id is attached.
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the stored copy together, so the static queries and this
     * instance agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                // commit writes synchronously, which blocks only the worker thread that runs these
                // jobs.
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * first; filename and playlist id are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so after the process restarts they report whatever
     * status was committed last.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file job is not marked cancelled; a pending or running
        // load is marked, and a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
            // A LOAD intent without this extra uses a max age of one day, 24 × 60 × 60 × 1000 =
            // 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Playlist job done.

            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
                // if loadPlaylist had already set FRESH and told AudioService about the playlist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getLoadedPlaylist get the new one.
                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, because
                // loadPlaylist sets one of them before returning null.
                broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist that a LOAD or an earlier EXPAND left in the static
            // field; without one it fails with ERROR_EXPANDING.
            Playlist source = loadedPlaylist;

            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = source.playlistId;
            // Each of the four resource ids must name a string array, since they are passed
            // directly to getStringArray.
            int filesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandFilename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
            // An empty filename turns off saving after expansion; a null filename still reads the
            // flag, and savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(expandFilename) ? false : intent.getBooleanExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.playlistId);
                return;
            } else if (source != null) {
                Resources resources = getResources();

                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistBuilder(source.playlistId, source.name);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] types = resources.getStringArray(trackTypesResId);

                        // The load, shuffle and repeat modes and the owner class are copied so the
                        // expanded playlist keeps the source's playback settings.
                        playlistExpander.loadMode = source.loadMode;
                        playlistExpander.shuffleMode = source.shuffleMode;
                        playlistExpander.repeatMode = source.repeatMode;
                        playlistExpander.ownerClassName = source.ownerClassName;

                        playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Playlist expander job done.

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // Only the expander's own cancel state is checked here; a cancel that arrives
                // after the builder finished still discards the result.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the source playlist, and then the static field is replaced
                // with the expanded one.
                AudioService.notifyPlaylistExpanded(source);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs on the same worker thread after the EXPANDED broadcast, so
                // receivers see EXPANDED and then SAVING, followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, expandFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE always writes the current static playlist; the intent supplies only the target
            // filename.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a job is still running on the worker thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Flag the cancellation for work that is still running.
            cancelled = true;

            if (playlistFile != null)
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which also cancels any expander that is
            // still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
