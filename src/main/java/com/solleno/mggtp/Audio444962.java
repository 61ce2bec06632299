package com.solleno.mggtp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio444962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean changingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheObserver;
    private SeekBar seekBar;
    private TextView blinkingText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved, and onCreate resolves it once.
     */
    int appLabelResId = -1;
    /**
     * -1 in both fields means no permission flow is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder bind)
        {
            audioService = (AudioService)((ServiceBinder)bind).serviceReference.get();
            // Set before anything below runs, because playTrackAt checks serviceBound and would
            // call bindService a second time if it were still false.
            serviceBound = true;

            refreshPlaybackUi();

            if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinking();

            if((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list counts as no list, so the activity's list replaces
                // it.
                if((serviceList != null) && (serviceList.size() != 0))
                {
                    // When the service already holds a matching list, the activity adopts the
                    // service's instance, so both refer to one object with the same current index
                    // and shuffle order. Otherwise the activity's own list is pushed to the
                    // service.
                    if(playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared here so each fires at most once, even if updateRecyclerView runs later.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Drawn after the service is known, so the indicators match the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder bind)
        {
            cacheService = (AudioCacheService)((ServiceBinder)bind).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio444962_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time text on each tick.
    private BlinkController blinkController = new BlinkController(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Each tick flips visibility. startBlinking forces the text visible so
                    // blinking starts from a shown state.
                    if(blinkingText != null)
                    {
                        blinkingText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The updater reposts itself every 1000 ms only while playing, so it stops on pause or
            // stop.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position is known, and the text then falls back to "0:00".
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Title with details, e.g. title "Intro", album "Live", artist "Band" gives "Intro (Live,
     * Band)". A shareable item adds " " + uri. With no title, the uri alone is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if(haveAlbum || haveArtist || haveYear)
                {
                    String details = title + " (";

                    if(haveAlbum)
                    {
                        details += album;
                        if(haveArtist)
                            details += ", " + artist;
                        if(haveYear)
                            details += ", " + year;
                    }
                    else if(haveArtist)
                    {
                        details += artist;
                        if(haveYear)
                            details += ", " + year;
                    }
                    else if(haveYear)
                        details += year;

                    title = details + ")";
                }

                nowPlayingText = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        // An empty text stays empty, so callers can fall back to the app's label.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The pending type and index are stored first. The rationale dialog and
     * onRequestPermissionsResult run later and read them.
     */
    private void applyPermissionAndSetSound(int soundType, int index)
    {
        pendingPermissionType = soundType;
        pendingPermissionItem = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type (1..3) doubles as the request code, and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(Audio444962.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            // Declining or cancelling drops the pending request so a later result
                            // cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }

            // The pending values stay set here. They are cleared in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Request codes 1..3 map to ringtone, notification and alarm sound types.
        switch(soundType)
        {
            // setTrackAsSound and getSoundTypeName take 1, 2 and 4. Passing the request code 3
            // through unchanged would make getSoundTypeName throw.
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // This is reached only when the permission is already granted, so the request is complete.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void loadPlaylist(long expirationMs)
    {
        Intent intent = new Intent("com.solleno.mggtp.Audio444962.PlaylistManager.action.LOAD", null,
                this, Audio444962_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444962_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;

        // The check compares info with ShoutcastInfo.empty() by identity, not by contents.
        if((info != null) && (info != ShoutcastInfo.empty()))
        {
            String separator = System.getProperty("line.separator");

            // The song title goes below the item title after a blank line, e.g. "Station" + sep +
            // sep + "Song".
            if(info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so showInfoRow hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * What Audio444962InfoCallback and Audio444962ResetRunnable do around showing the track info, as
     * showTrackInfo does it inline: drop the finished fetch, start the new dialog at the top, and
     * leave no item pending.
     */
    void clearTrackInfoTask()
    {
        infoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem()
    {
        pendingTrack = null;
    }

    /**
     * infoTask and pendingTrack are cleared first. The progress dialog's cancel listener then does
     * nothing, and the fetch is no longer saved in the bundle.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingTrack = null;

        // The dialog work is posted because this can run inside onPrepareDialog for dialog 3.
        // Removing dialog 3 synchronously there would happen while it is still being prepared.
        if(handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is discarded before the info dialog replaces it.
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastFailed(item.uri);
                }
            });
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            int color;
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = unselectedColor;
                    break;

                case SHUFFLE:
                    color = selectedColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity list is shuffled first. A service list holding the same tracks is left in its
     * order, and after onServiceConnected both fields can refer to that one object.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String broadcast)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null)
        {
            serviceList.shuffleMode = newShuffleMode;

            if((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences settings = getModePreferences();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // Stored as the enum name. getShuffleMode parses it with valueOf, so renaming a
                // constant makes old stored values throw.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if((broadcast != null) && (broadcast.length() > 0))
            showToast(broadcast);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            int color;
            switch(repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String broadcast)
    {
        if(audioService != null)
            audioService.setRepeatMode(newRepeatMode);

        if(playlist != null)
            playlist.repeatMode = newRepeatMode;

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences settings = getModePreferences();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // Stored as the enum name and parsed back by getRepeatMode with valueOf.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if((broadcast != null) && (broadcast.length() > 0))
            showToast(broadcast);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * The pause button shows only while the service plays this activity's list. Playback of
     * another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a bound cache service or with a null or empty path.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * A null URL counts as not new, and so does a URL equal to lastFailedUrl.
     */
    private boolean differsFromLastFailed(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Called when system settings can't be written. The pending values survive the settings screen
     * and are consumed in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the settings screen. It
                        // must match the application id.
                        intent.setData(Uri.parse("package:com.solleno.mggtp"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping the current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until both the service and the new list exist. A later PLAYLIST_LOADED
        // or onServiceConnected covers the other order.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist previousPlaylist = audioService.getPlaylist();
            if(previousPlaylist != null)
            {
                Playlist.prepareComparison();

                // Callers assign the new list to the playlist field first, so this branch runs
                // when the service holds a different list object. That list is kept unless it
                // matches the new one.
                if(!previousPlaylist.isEqualTo(playlist))
                {
                    if(!previousPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The old current index is trusted only while it still points at the item the
                    // service is playing. Otherwise the new list is searched for the item, first
                    // by object and then by URI.
                    int index = previousPlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(previousPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied so the new list reflects whether the service is playing, paused or
                // stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "take the color from the toolbar theme". If no theme resolves, selectedColor keeps
     * its previous value. The unselected color is derived from the selected one.
     */
    private void applyToolbarColors(int textColor)
    {
        if(textColor == -1)
        {
            int themeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                selectedColor = textColor;
            }
        }
        else
            selectedColor = textColor;

        unselectedColor = selectedColor;
        int themeId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), selectedColor);

        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null)
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(selectedColor);

        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(selectedColor);

        ImageView button = (ImageView)findViewById(R.id.prev);
        if(button != null)
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if(button != null)
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(selectedColor);
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony present for a ringtone. The first failure shows a toast and nothing is sent to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int index, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Sound type 1 is the ringtone, which is refused on devices without a phone
                    // radio.
                    if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime)
    {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if(totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * The current index is set before the list is handed to the service. The PLAY intent also
     * carries the index explicitly.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Validity is checked through the adapter's item, not the playlist. With no adapter or no
        // service, nothing plays.
        if(((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached view makes refreshPlaybackUi reload the title from the service
            // for the new track.
            trackTitleText = null;

            // When unbound, the same PLAY intent is used to bind. The UI refresh then happens in
            // onServiceConnected.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if(blinkingText == null)
            blinkingText = (TextView)findViewById(R.id.time_current);

        if(blinkingText != null)
            blinkingText.setText(currentTimeText);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid. Any other value, including request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch(soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);

        if(trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * The builder's list is placed in the static before startService, so it is already there when
     * the intent is sent.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solleno.mggtp.Audio444962.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio444962_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio444962/playlist_869848_739462_444962";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio444962_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444962_track_files);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444962_track_titles);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio444962_track_descriptions);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444962_track_types);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444962_playlist.json");
        // The manager is asked to save after expanding, so PLAYLIST_EXPANDED does not save again.
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later given each new list. The scroll position comes from
     * the listIndex saved in savePlaybackState.
     */
    private void updateRecyclerView()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio444962));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null)
        {
            int scrollIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different list. A
        // paused matching list is left to resume where it was.
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrackAt(autoPlayTrack);

                // Cleared even when nothing was played, so the intent's track is tried only once.
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play, the method returns before the flag reset below.
                if(!autoPlayPending)
                    return;

                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * This is a named file shared by name, separate from getPreferences, which holds the
     * per-activity list position and playback state.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.solleno.mggtp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key defaults to OFF. A stored name must match a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getModePreferences();
        Playlist.RepeatMode repeatMode = settings != null ?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if(repeatMode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A missing key defaults to SEQUENTIAL. A stored name must match a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getModePreferences();
        Playlist.ShuffleMode shuffleMode = settings != null ?
                Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if(shuffleMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Nothing is written until the layout manager exists. The saved listIndex is what
     * updateRecyclerView scrolls back to.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, which is stored as the top.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences sets = getPreferences(Context.MODE_PRIVATE);
            if(sets != null)
            {
                SharedPreferences.Editor editor = sets.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a matching list, whether it is playing, paused or stopped.
     * False while unbound or before the list exists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so this is always true
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE disables
        // the ringtone option.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists, only the flag is set, and onCreateOptionsMenu starts the animation
     * once the refresh item is found. The flag is saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void resetPlaybackPosition()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if(audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when nothing useful is shown yet. A
                // status text already displayed is kept.
                if((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                if(currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // A user seek is sent to the service only when it plays this list. Otherwise only the
            // time label moves.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if(fromUser && (audioService != null))
                    {
                        if(isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // The service is absent or on another list, so everything resets to an idle, steady
        // display.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        // Runs before stopBlinking, which shows the time view once setCurrentTimeText has found
        // it.
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The list is placed in the static before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solleno.mggtp.Audio444962.PlaylistManager.action.SAVE", null,
                this, Audio444962_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444962_playlist.json");
        Audio444962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        if(blinkController != null)
            blinkController.stop();
        if(blinkingText != null)
            blinkingText.setVisibility(View.VISIBLE);
    }

    /**
     * The controller is started only after the time view has been found by setCurrentTimeText.
     */
    private void startBlinking()
    {
        if((blinkController != null) && (blinkingText != null))
        {
            blinkController.start();
            blinkingText.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClicked(int index)
    {
        if(index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the track index.
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setTrackAsSound.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            if(notificationEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if(shareEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio444962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isThemeSelected(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code does not say whether access was granted, so canWriteSettings is checked
        // again. On success the flow continues to the storage permission step.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if((pendingPermissionType != -1) && (pendingPermissionItem != -1))
                    applyPermissionAndSetSound(pendingPermissionType, pendingPermissionItem);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.prev)
            {
                // When the service isn't on this list, only the local selection moves and nothing
                // starts playing.
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to super.
        if(itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 shows the track info dialog.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId)
        {
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        applyPermissionAndSetSound(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        applyPermissionAndSetSound(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        applyPermissionAndSetSound(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if(shareItem != null)
                        {
                            String text = buildNowPlayingText(shareItem);
                            String shareBody = text.length() == 0 ?
                                    getString(R.string.listening_to, AppName.getLabel(this, appLabelResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        // Two separate request codes keep the load and play PendingIntents
                        // distinct. Equal request codes with matching intents would resolve to the
                        // same PendingIntent.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.solleno.mggtp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_MANAGER_PREFIX", Audio444962_PlaylistManager.getActionPrefix());
                        if((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.solleno.mggtp.extra.TITLE", title);

                        Intent loadIntent = Audio444962_PlaylistManager.createLoadIntent(this, "Audio444962_playlist.json");
                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null)
                        {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent starts the service, carrying the play PendingIntent
                            // to fire when autoplay applies.
                            if(cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            else
                            {
                                Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                if((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the track the service is currently on within this
                // list.
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // The current track is rewound in the service and its cached position reset. For any
            // other track, only the cached position is reset, and that needs the cache service.
            case 18:
                if((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }

                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.solleno.mggtp.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any case that breaks out still consumes the event. Only the default case and item id -1
        // reach super.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio444962_activity_title);

        // Install the control panel.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelResId == -1)
            appLabelResId = AppName.resolveResId(this);

        // A pending track-info fetch counts as showing track info for the load below.
        boolean restoringTrackInfo;

        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key spelling must match onSaveInstanceState exactly.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is started. The
        // result arrives through the receiver registered in onStart.
        if(!Audio444962_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio444962_track_types, R.array.Audio444962_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Don't expire the saved playlist while track info is shown.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that isn't expandable is built synchronously from the resource arrays and
                // shown right away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same path as in expandPlaylist, and the two must stay in sync.
                playlistBuilder.path = "Audio444962/playlist_869848_739462_444962";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio444962_track_files, R.array.Audio444962_track_titles,
                        R.array.Audio444962_track_descriptions, R.array.Audio444962_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                updateRecyclerView();
            }
        }
        else
        {
            // On a fresh start during a load, the flags are derived from the resources. After
            // recreation they come from the bundle.
            if(savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.hasExpandableTracks(this,
                        R.array.Audio444962_track_types, R.array.Audio444962_track_files);
            }

            if(Audio444962_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both the button and a cancel clear the flag, so the dialog is
                                // not reshown after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Only an active fetch is cancelled. After showTrackInfo has run, infoTask is
                    // null and this does nothing.
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept for later start and stop calls. It is removed when the list
        // can't be refreshed.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so updateRecyclerView can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The service's prepared track is preferred. Otherwise the activity's current item is
            // used, and with neither a generic listening_to text is shared.
            case R.id.share:
            {
                String shareText = "";
                if((audioService != null) && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.hasShareableUrl())
                    {
                        if(shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = buildNowPlayingText(playlist.getCurrentItem());

                String shareBody = shareText.length() == 0 ?
                        getString(R.string.listening_to, AppName.getLabel(this, appLabelResId)) : shareText;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if(!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        changingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // The dialog can be prepared again after being dismissed, and then it is left as is.
            if(!showingTrackInfo || (trackInfoView == null))
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null)
                titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView labelText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            showInfoRow(headingView, lineView, labelText, trackInfoArtist);

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            labelText = (TextView)trackInfoView.findViewById(R.id.album_text);
            showInfoRow(headingView, lineView, labelText, trackInfoAlbum);

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            labelText = (TextView)trackInfoView.findViewById(R.id.year_text);
            showInfoRow(headingView, lineView, labelText, trackInfoYear);

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            labelText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            showInfoRow(headingView, lineView, labelText, trackInfoShoutcast);

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            labelText = (TextView)trackInfoView.findViewById(R.id.description_text);
            showInfoRow(headingView, lineView, labelText, trackInfoDescription);

            // The scroll position is restored only when a description row is shown.
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0) && (labelText != null))
            {
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    // Restore the scroll position once the dialog is laid out.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if(id == 3)
        {
            // Live streams fetch station metadata unless the URL equals lastFailedUrl. In that case
            // the dialog opens at once with empty info.
            final AudioItem item = pendingTrack;
            if(item != null)
            {
                if(item.trackType.isLiveStream())
                {
                    if(differsFromLastFailed(item.uri))
                    {
                        pendingTrack = item;

                        DownloadTask downloadTask = new DownloadTask(new Audio444962ItemCallback(this, item));
                        infoTask = downloadTask;
                        downloadTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = item;

                InfoCallback notifier = new Audio444962InfoCallback(this, item);

                if(item.isLocalAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(notifier);
                    infoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder prefixes the asset path: folder "music" and uri "a.mp3" give
                        // "music/a.mp3". A null or empty folder uses the uri alone.
                        String location = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(location));
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrack = null;

                        if(handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        return;
                    }
                }

                FileInfoLoader fileLoader = new FileInfoLoader(notifier);
                infoTask = fileLoader;
                fileLoader.execute(item.uri);
                return;
            }

            // With no pending track, for example after the fetch finished before recreation, only
            // the progress dialog is dropped.
            if(handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    private void showInfoRow(View headingView, View lineView, TextView labelText, String value)
    {
        if((value != null) && (value.length() > 0))
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if(labelText != null)
            {
                labelText.setText(value);
                labelText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);
            if(lineView != null)
                lineView.setVisibility(View.GONE);
            if(labelText != null)
                labelText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1..3 come from applyPermissionAndSetSound. Code 3 maps to sound type 4, the type
        // getSoundTypeName expects for the alarm sound.
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to super, and
        // whether the permission was granted or denied.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on restart. An expanded status is expanded again,
        // and a saved one is reloaded with a 24-hour maximum age.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio444962_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The fetch item is saved only while it is pending. Its presence on restore reopens the
        // info flow.
        if(pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // no offset is saved and the restore defaults to 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in progress is not started twice. serviceBinding
        // is reset only when onStop unbinds.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent initIntent = new Intent("com.solleno.mggtp.audio.action.START", null, this, AudioService.class);
            initIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
            bindService(initIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop. Null fields mean none is
        // registered.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.broadcast.STATE_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.POSITION_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.TRACK_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solleno.mggtp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // This runs before the service connects, so the controls start disabled and show no_track
        // until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when no save or expansion is already running in the manager.
        if(playlistExpandable && !Audio444962_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again on the next use. refreshPlaybackUi and setTrackTitle
        // reload them when null.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background color was found, and the text colors are still applied.
        if(bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.solleno.mggtp.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.solleno.mggtp.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True if the service was playing this playlist when the load started.
                boolean isPlayingThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is passed through a static to avoid large intent extras.
                Playlist loaded = Audio444962_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    // The stored user modes override whatever modes the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    updateRecyclerView();
                    updateModeIndicators();
                    // Written back right after loading so the saved file carries the current
                    // modes.
                    savePlaylist();

                    if(isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio444962_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike PLAYLIST_LOADED, nothing is saved here. expandPlaylist already asks
                    // the manager to save after expanding.
                    updateServicePlaylist(playlist);
                    updateRecyclerView();
                    updateModeIndicators();

                    if(isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.solleno.mggtp.Audio444962.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The status extra must be the exact name of a PlaylistStatus constant,
                    // because valueOf throws on any other value. Only an expansion error needs to
                    // stop the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds a list matching this activity's. A
            // track from another playlist never changes these controls.
            if(!isPlayingThisPlaylist())
                return;

            if("com.solleno.mggtp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.solleno.mggtp.extra.STATE");
                intent.getIntExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetPlaybackPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when a track title is shown. The no_track text
                        // is left in place.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused is the only state that blinks the time text. Every other state
                    // stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.solleno.mggtp.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.solleno.mggtp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            }
            else if("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.solleno.mggtp.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a text arriving over a
                // shown title clears it instead.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.solleno.mggtp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.solleno.mggtp.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Syncs the cache states of the playlist items with the cache service and the player.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground dereferences it without a check.
         */
        Audio444962 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean anyUpdated = false;

            if((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean downloadQueued = CachePolicy.isQueuedDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every item so a cancel from onStop ends the loop
                    // early.
                    for(int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            boolean matchingItem = audioItem.isSameTrackAs(currentItem);

                            if(activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                // A pinned item stays pinned only while caching is kept and the
                                // file still exists. A downloaded item is pinned under the same
                                // condition or reset to NONE.
                                if(item.downloaded)
                                {
                                    if(!(keepCached && activity.isCachedFilePresent(item.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if(item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(keepCached && activity.isCachedFilePresent(item.fileName))
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    anyUpdated = true;
                                }

                                CacheItem.CacheState currentState = item.state;
                                // Queued items are downloaded again only when the policy allows
                                // and the item is downloadable and not live.
                                if(downloadQueued && (currentState == CacheItem.CacheState.QUEUED))
                                {
                                    if(audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                        activity.cacheService.queueDownload(audioItem.uri);
                                }
                                else if(((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList || !matchingItem))
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    anyUpdated = true;
                                }
                            }

                            if(playingThisList && matchingItem)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUri, newState);
                                anyUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only pin and download states are synced.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            if(activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                if(item.downloaded)
                                {
                                    if(keepCached && activity.isCachedFilePresent(item.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    if(item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(keepCached && activity.isCachedFilePresent(item.fileName))
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                anyUpdated = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(anyUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;

            // The list is redrawn only when something changed and the task wasn't cancelled.
            if(!isCancelled() && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
