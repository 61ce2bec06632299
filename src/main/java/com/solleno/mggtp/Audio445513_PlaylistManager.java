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
 * IntentService that loads, expands and saves the shared current playlist. Intents are handled one
 * at a time on a worker thread, and each step's status is stored in preferences.
 */
public class Audio445513_PlaylistManager
  extends IntentService
{
  private static final String PREF_NAME = "com.solleno.mggtp.Audio445513.PlaylistManager";
  /**
   * Static, so the playlist outlives this service instance and other classes can read or replace
   * it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio445513_PlaylistManager()
  {
    super("Audio445513_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.solleno.mggtp.Audio445513.PlaylistManager.action.LOAD", null, paramContext, Audio445513_PlaylistManager.class);
    localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load a
    // file of any age.
    localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns the loaded playlist, or null on any failure. If the loader reports cancellation without
   * throwing, the status is left as the caller set it; an error is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the time spent reading the file does not add to its
        // age.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 100,000,000 and timestampMillis 10,000,000 give an age of 90,000,000, which
          // is over a one-day limit of 86,400,000.
          long l2 = l1 - this.loader.timestampMillis;
          // with a positive maximum age, a file that is too old or dated in the future is stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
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
        // FileNotFoundException is an IOException, so this catch must stay ahead of the general
        // one.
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

  /**
   * Reads the stored status, or UNKNOWN if none has been written. This works from any context
   * without a running service.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREF_NAME, 0);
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

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty filename, falls through to the error path.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached on bad arguments or an IOException. The status must be set before broadcastError,
    // because it copies this.status into the intent.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so readStatus returns the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PREF_NAME, 0);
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

  /**
   * Null filename or id arguments are left out of the intent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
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
    // Set here so it exists before onHandleIntent first runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while saving, so a write in progress runs to the end. The expander
    // is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.LOAD".equals(str))
      {
        // Set first, so isLoading is true for the whole request, including when the filename is
        // invalid.
        setStatus(PlaylistStatus.LOADING);
        str = paramIntent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
        // With the extra absent, the max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long l = paramIntent.getLongExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str != null) && (!"".equals(str)))
        {
          Playlist localPlaylist = loadPlaylist(str, l);
          // Any cancellation wins over the result, so a playlist loaded after a cancel is dropped.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str, null);
            return;
          }
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              paramIntent = new Intent();
              paramIntent.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED");
              paramIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the intent is passed on, so a receiver calling getCurrentPlaylist
              // sees the new playlist.
              currentPlaylist = localPlaylist;
              paramIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", str);
              paramIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId);
              this.broadcastManager.sendBroadcast(paramIntent);
            }
            return;
          }
          paramIntent = new Intent();
          paramIntent.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          paramIntent.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why there is no playlist: STALE, NOT_FOUND, ERROR_LOADING,
          // or LOADING if the loader stopped without throwing.
          paramIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS", this.status.name());
          paramIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", str);
          this.broadcastManager.sendBroadcast(paramIntent);
          return;
        }
        // A null or empty filename ends here.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String localId = localPlaylist1.playlistId;
          boolean bool1 = false;
          // A missing resource id reads as 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          str = paramIntent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str)) && (paramIntent.getBooleanExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool1 = true;
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.playlistId);
            localPlaylist2 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The builder keeps the current id and name and copies the other metadata. Only the
              // tracks come from the resource arrays.
              this.expander = new Playlist.PlaylistBuilder(localPlaylist1.playlistId, localPlaylist1.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localBuilder = this.expander;
                localBuilder.loadMode = localPlaylist1.loadMode;
                localBuilder.shuffleMode = localPlaylist1.shuffleMode;
                localBuilder.repeatMode = localPlaylist1.repeatMode;
                localBuilder.ownerClassName = localPlaylist1.ownerClassName;
                localPlaylist2 = localBuilder.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          // Checked after building, so a cancel during the build is reported even if a playlist
          // came back.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(localPlaylist1);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the intent is passed on, for the same reason as after loading.
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.playlistId);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (bool1)
            {
              // The status moves from EXPANDED to SAVING or to an error here.
              savePlaylist(localPlaylist2, str);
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
        // EXPAND needs a current playlist. Without one there is no id to report.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancel requests are handled in onStartCommand
      if ("com.solleno.mggtp.Audio445513.PlaylistManager.action.CANCEL".equals(str));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread, so a cancel takes effect while the worker thread is still busy
    // with an earlier intent.
    if ((paramIntent != null) && ("com.solleno.mggtp.Audio445513.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
