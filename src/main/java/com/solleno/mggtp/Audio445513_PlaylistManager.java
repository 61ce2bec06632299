/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, while cancellation arrives through onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is* helpers can read the latest state from any context. The loaded or expanded playlist
 * is kept in a static field shared with getCurrentPlaylist and setCurrentPlaylist. Outcomes go out
 * as local broadcasts carrying the filename, playlist id or status. A current playlist must be
 * set, by LOAD or setCurrentPlaylist, before EXPAND or SAVE can succeed.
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

public class Audio445513_PlaylistManager
  extends IntentService
{
  /**
   * Preferences file where setStatus writes the STATUS key that readStatus reads back; both must
   * use this same name.
   */
  private static final String PREF_NAME = "com.solleno.mggtp.Audio445513.PlaylistManager";
  /**
   * Static, so the playlist outlives each service instance, which IntentService stops once its
   * queue is empty; LOAD and EXPAND replace it and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker; once true it stays true for
   * this instance, so later LOAD and EXPAND intents in the same instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
   * worker is using them.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile loader;
  /**
   * Mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read this
   * field rather than preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio445513_PlaylistManager()
  {
    super("Audio445513_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
    // however old; an intent without this extra gets a one-day limit in onHandleIntent instead.
    Intent intent = new Intent("com.solleno.mggtp.Audio445513.PlaylistManager.action.LOAD", null, context, Audio445513_PlaylistManager.class);
    intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null on any failure. If the loader reports cancellation without
   * throwing, the status is left as the caller set it; an error is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      try
      {
        // Taken before the load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 100,000,000 and timestampMillis 10,000,000 give an age of 90,000,000, which
          // is over a one-day limit of 86,400,000.
          long age = now - this.loader.timestampMillis;
          // with a positive maximum age, a file that is too old or dated in the future is stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // Conversion happens only after the age has been accepted, so a stale file never becomes
          // a playlist.
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.notifyPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // setStatus stores name(), which valueOf maps back to the constant; a missing key gives
    // UNKNOWN.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.solleno.mggtp.Audio445513.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // No playlist, or a null or empty filename, skips the write and falls through to ERROR_SAVING;
    // the error broadcast then omits the filename extra when it is null.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds this save wrapper, and onDestroy leaves it uncancelled while
      // status is SAVING.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Success returns below, so the ERROR_SAVING steps at the end run only for bad input or an
        // IOException.
        Intent broadcast = new Intent();
        broadcast.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // The field is set first so a broadcast sent right after reads the new value; commit writes
    // synchronously, so readStatus on another thread sees it once this returns.
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Status comes from the field, so callers set the error status before calling this.
    broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read preferences, not the instance field, so they work from any context and
   * after the service has stopped, giving the last status written.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader holds a save, which is left uncancelled; a loader or
    // expander that is pending or running is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // Each branch sets its starting status before doing work, so is* callers can see progress.
      String action = intent.getAction();
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes 0, which
        // turns the check off.
        long maxAgeMillis = intent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked before the result, so a playlist loaded while a CANCEL arrived is dropped and
          // reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes current before the broadcast goes out, so receivers
              // calling getCurrentPlaylist see it.
              currentPlaylist = playlist;
              broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          // Reached when loadPlaylist returned null without cancellation; the status extra then
          // tells STALE, NOT_FOUND and ERROR_LOADING apart.
          Intent broadcast = new Intent();
          broadcast.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static, so a setCurrentPlaylist call during expansion does not change
        // the source.
        Playlist toExpand = currentPlaylist;
        if (toExpand != null)
        {
          String localId = toExpand.playlistId;
          boolean saveAfterExpanding = false;
          // Each id must name a string-array resource, since getStringArray is called on all four.
          int filesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.playlistId);
            expandedPlaylist = null;
            return;
          }
          else if (toExpand != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(toExpand.playlistId, toExpand.name);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder localBuilder = this.expander;
                // The expanded playlist keeps the source's load, shuffle and repeat modes and its
                // owner class.
                localBuilder.loadMode = toExpand.loadMode;
                localBuilder.shuffleMode = toExpand.shuffleMode;
                localBuilder.repeatMode = toExpand.repeatMode;
                localBuilder.ownerClassName = toExpand.ownerClassName;
                expandedPlaylist = localBuilder.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A CANCEL during expansion discards the built playlist, so the current playlist stays
          // unchanged.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(toExpand);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes current before the broadcast, so receivers see it
              // through getCurrentPlaylist.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving after expansion moves the status from EXPANDED through SAVING to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sends PLAYLIST_SAVED or an ERROR broadcast; a null current playlist gives
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancel requests are handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as startService is called, ahead of the queue, so it reaches
    // work already running in onHandleIntent; stopSelf then stops the service.
    if ((intent != null) && ("com.solleno.mggtp.Audio445513.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still handed to super; onHandleIntent has no branch for that action, so
    // it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
