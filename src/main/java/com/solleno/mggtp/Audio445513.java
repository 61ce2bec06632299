/*
 * Shows one fixed playlist, built from resource arrays or loaded and expanded through
 * Audio445513_PlaylistManager, and drives playback through a bound AudioService. Buttons, row taps
 * and menu entries send intents to AudioService, AudioCacheService or SetRingtoneService. The
 * services answer with local broadcasts, which the inner receivers mirror into the seek bar, title
 * and rows. When the service holds a playlist with the same id, the activity adopts that instance,
 * so both share one cursor. Shuffle and repeat modes are kept in shared preferences, which win
 * over the playlist's fields. For track info, showDialog(3) starts a fetch whose callbacks fill
 * the trackInfo fields and open dialog 2.
 */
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

import com.solleno.mggtp.AudioService.PlaybackState;
import com.solleno.mggtp.CacheItem.CacheState;
import com.solleno.mggtp.Playlist.AdvanceReason;
import com.solleno.mggtp.Playlist.LoadMode;
import com.solleno.mggtp.Playlist.RepeatMode;
import com.solleno.mggtp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and the adapter's row-click
 * and context-menu listener. The adapter therefore reports taps back through onTrackClicked and
 * onCreateTrackContextMenu, and both end in the same playTrack and menu handling as the buttons.
 */
public class Audio445513 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker. It is read only by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Background color from the toolbar swatch. onToolbarSwatchReady also paints it onto the music
     * controls bar, so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * -1 means the app label resource has not been resolved yet. onCreate resolves it once, and
     * both share paths pass it to AppName.getLabel for the fallback text.
     */
    int appLabelResId = -1;
    /**
     * A background pass that reconciles cache records with files and playback state. onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. It stays null until dialog 2 has been
     * created once, which is why onPrepareDialog and onSaveInstanceState check it before looking
     * up children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is captured in onSaveInstanceState,
     * restored in onCreate, and set back to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2. The info callbacks, the reset runnable and
     * showShoutcastInfo write them, and onPrepareDialog reads them. A null or empty value hides
     * that section together with its heading and rule.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item dialog 3 should fetch info for. The context menu sets it and onPrepareDialog reads
     * it. A result, a cancel or a failure clears it. It is saved in the bundle, so a recreated
     * activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is kept so that cancelling the progress dialog, and
     * onDestroy, can cancel it with interruption.
     */
    TrackInfoTask currentTask;
    /**
     * The last stream URL whose metadata fetch ended with one of the error codes the item callback
     * records. While it matches an item's URL, onPrepareDialog shows empty station info instead of
     * fetching again. The field is volatile, so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays contain tracks the manager must expand. Only then is a
     * playlist loaded from the file, saved in onStop, reloaded in onRestart, and the refresh menu
     * item kept.
     */
    private boolean playlistExpandable;
    /**
     * Asks for index 0 to be played once both the adapter and the service are ready.
     * refreshAdapter or onServiceConnected consumes it, whichever finds both in place first.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu has not been built, or when the playlist is not expandable and the item
     * was removed. showRefreshAction and hideRefreshAction check it before swapping the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null. onCreateOptionsMenu honours
     * it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be open. The dialog's OK button and cancel clear it.
     * onPrepareDialog fills the dialog only while it is set. On recreation it forces a playlist
     * reload with age limit 0.
     */
    boolean showingTrackInfo;
    /**
     * Either built here or handed over by the playlist manager. Once the service holds the same
     * playlist id, it may point at the service's own instance, so changes to its cursor or modes
     * are seen by both.
     */
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type 1 to 3 parked while a permission prompt or the write-settings screen is open, and
     * -1 when nothing is parked. It always changes together with pendingTrackIndex, and every
     * outcome of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused after that.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors. activeColor tints the play, pause, prev and
     * next buttons and the time and title text. inactiveColor tints the shuffle and repeat icons
     * while their mode is off.
     */
    private int activeColor = 0xDFffffff;
    private int inactiveColor = 0xDFffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set when
     * bindService is called, so onStart and playTrack do not bind twice. onStop unbinds if either
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu and the share action. Each one is checked both when
     * the menu is built and again when an entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Taken from the binder's serviceReference on connection. It is null before the first bind and
     * after onDestroy, so every use in this class checks it or calls isServicePlayingCurrent
     * first.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. Every cache action falls back to a started-service
     * intent, or does nothing, while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * once, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Toggles the current-time label on each tick to show a paused track. stopTimeBlink leaves
     * the label visible again.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Phase of the paused-time blink. The label is shown when the flag is true and hidden when it
     * is false, and the flag flips on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Obtained in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created together with the activity on the main thread, so everything posted through it runs
     * there. showShoutcastInfo and the reset and error runnables use it.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing ends the
     * loop without extra bookkeeping.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the loop when the service is gone, without touching the views.
            if (audioService == null) return;

            if (seekBar != null) {
                // The service reports -1 when there is no position. The label then reads 0:00
                // instead of a formatted -1.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the launch intent's AutoPlayTrack extra, and -1 when there is none. It is played
     * once, by refreshAdapter or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The text last passed to setTrackTitle. It is saved across recreation. Comparing it with the
     * no_track string decides whether the service's now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Runs once per bind. It adopts or seeds the service's playlist, carries out any pending
     * autoplay, and redraws the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the binder's serviceReference rather than through the
            // binder itself.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handoff below, so it compares the service with this
            // activity's own playlist instance.
            refreshPlaybackUi();
            // A service that is already paused on this playlist at bind time starts the blink
            // here, because no STATE_CHANGED broadcast will arrive for that state.
            if (audioService != null && isServicePlayingCurrent() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.start();
            }
            // The handoff needs both a playlist and a service. Without a playlist, only the
            // indicators below are redrawn.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist, so transport commands have
                // something to act on before any track is picked.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every playlist handoff in this class also resets retryCount and turns off
                    // resume-on-load.
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                } else {
                    // With the same id, this activity adopts the service's playlist instance. Both
                    // then share one current index and order, and the adapter is pointed at the
                    // same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        // Before refreshAdapter has run, the adapter is null and only the playlist
                        // field changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the generic pending start at
                // index 0. Both are cleared after use, so a later rebind does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are redrawn from the stored modes, because getShuffleMode and
            // getRepeatMode read the preferences before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. onStop decides whether to unbind from serviceBound or
            // serviceBindRequested.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast from the binder's serviceReference, in the same way as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The switch to the shared cache file must come first. The old per-activity file is
            // then merged into it and removed, so records from either file survive.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio445513_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache manager is dropped together with the connection.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445513_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation counts as reachable only while the "material" theme is selected.
        return themeChecker.isThemeSelected(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getModePreferences() {
        // A preference file shared by name, separate from the activity's own getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.solleno.mggtp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference always takes precedence. valueOf throws on a stored name that is not a
     * ShuffleMode constant, so renaming a constant breaks existing preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        // Reached only when prefs is null, because valueOf either returns a constant or throws.
        // The playlist, then the service, then SEQUENTIAL are tried in that order.
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same precedence and the same valueOf rule as the shuffle mode, applied to RepeatMode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        // Reached only when prefs is null, with the same fallback order as for the shuffle mode,
        // ending at OFF.
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row so the list reopens at the same place. When no row is
     * fully visible, NO_POSITION is stored as 0. commit() writes synchronously, so the values are
     * on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first row fully on screen is the one refreshAdapter scrolls back to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Written to the activity's own preferences, the same file from which refreshAdapter
            // reads listIndex.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored only when a playlist exists. listIndex is written in any case.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist with the same id as this one. Most transport and
     * seek actions go to the service only in that case.
     */
    private boolean isServicePlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API level 23 there is no user grant for writing system settings, so writing is
        // assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as phone-capable, so the ringtone option stays
     * available.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a bound cache service. Null or empty paths count as absent without touching the
     * disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Parks the sound type and track index while the system write-settings screen is open. The
     * screen returns through onActivityResult with request code 50. Declining or cancelling the
     * prompt clears both values, so a stale request cannot run later.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // One listener serves both buttons of the confirm dialog, so which tells them apart. Only
        // BUTTON_POSITIVE opens the settings screen.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.solleno.mggtp"));
                        // 50 is the request code that onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause is shown only when the service is playing this playlist. For any other playlist the
     * play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingCurrent();

        // Looked up lazily, because the buttons come from the ViewStub inflated in onCreate and
        // the reference may still be unset.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * A null URL never counts as different, so a live stream without a URL skips the metadata
     * fetch.
     */
    private boolean differsFromLastFailed(String sourceUrl) {
        return sourceUrl != null && !sourceUrl.equals(lastFailedUrl);
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm. The type also serves as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void setTrackAsSound(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Storage permission is the second gate, after the write-settings check in
        // onContextItemSelected. Both must pass before the ringtone service is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user first confirms a dialog. Otherwise the
            // system prompt is requested at once, again with the type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, not the parameter, because the dialog
                                // answer can arrive after other calls have changed it.
                                ActivityCompat.requestPermissions(Audio445513.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // Permission is already held, so the work runs at once and the pending values are
            // cleared. Any other type value does nothing.
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in a fixed order and reports the first failure: storage not mounted, no playlist, bad
     * index, live stream, then ringtone on a device without telephony. The actual work runs in
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAsRingtone(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        else {
            if (playlist == null) Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {

                // A stale index, such as -1 left over from a cleared permission flow, fails
                // isValidIndex and ends in the could-not-get-item toast.
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem == null) Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (selectedItem.trackType.isLiveStream()) Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else {
                        // Notification and alarm sounds are allowed on any device. Only the
                        // ringtone needs a phone radio.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras, and the service reports back with a RINGTONE_SET or ERROR
                            // broadcast.
                            intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Play hands this playlist to the service first, so the service plays from the list on screen.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's playlist even when it was playing another
                    // one, and its retry count is reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's current index, or 0 without a playlist. The
                    // player type extra is 0, the same value onStart binds with.
                    intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is playing, unlike prev
                // and next below.
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, prev and next only move the local
                // cursor and redraw the list. Nothing is played.
                if (isServicePlayingCurrent()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    // For example, with the cursor on index 3 and no service playback of this
                    // list, prev only moves the cursor and the adapter redraws the highlight.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServicePlayingCurrent()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips from the state the indicator
                // shows. The toast tells the user the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode one place along the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setTotalTime(String s) {
        // The view is looked up on first use and cached after that.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    private void setCurrentTime(String s) {
        // Cached like the total-time view. timeBlinker and stopTimeBlink use the same reference.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored before anything changes.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry is the action code read by onContextItemSelected, and the item id
     * is the track index. Invalid indexes get no menu at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;

        // A valid index can still give a null item. The menu then gets a generic header and no
        // track-info entry, but the sound and share entries are still added.
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry is also hidden on devices without telephony, matching the check in
        // setTrackAsRingtone.
        if (ringtoneMenuEnabled) if (isPhoneCapable()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        // Group ids 2, 3 and 4 lead to notification, alarm and share in onContextItemSelected, and
        // group 6 to track info.
        if (notificationMenuEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * An item id of -1 carries no track index, so the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = true;

        // The track index travels as the item id, so -1 never reaches the switch.
        if (itemId != -1) {
            Intent intent;
            AudioItem audioItem;
            PendingIntent playPendingIntent;
            Intent intent2;
            // Groups 1 to 6 match the entries built in onCreateTrackContextMenu. Groups 11 to 19
            // handle download, queue, cancel, play, pause, stop, progress reset and delete.
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound entry checks the write-settings permission first. Without it, the
                    // type and index are parked and the settings screen is offered.
                    // setTrackAsSound then checks storage permission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) setTrackAsSound(1, itemId);
                        else requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) setTrackAsSound(2, itemId);
                        else requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) setTrackAsSound(3, itemId);
                        else requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // intent stays null on every failure path, so the send at the end runs
                        // only after a share text was built.
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // For example, an item with title "T" and artist "R" gives
                                // listening_to filled with "T (R)". An item with neither title nor
                                // URI gives "", and the app label is used instead.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Parks the item for onPrepareDialog, which starts the fetch when
                            // showDialog(3) runs.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Downloads are offered only for cacheable, non-live items. Any other item
                        // ends the case without a message.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // The play PendingIntent takes this request code first, and the load
                            // intent below takes the next one.
                            int requestId = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemDescription = audioItem.title;

                            // Describes the track to play after the download: index, player type
                            // 0, playlist id, the manager's action prefix, and the title when
                            // there is one.
                            intent2 = new Intent("com.solleno.mggtp.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) intent2.putExtra("com.solleno.mggtp.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            intent2.putExtra("com.solleno.mggtp.extra.PLAYLIST_MANAGER_PREFIX", Audio445513_PlaylistManager.getActionPrefix());
                            if (itemDescription != null && !itemDescription.isEmpty()) intent2.putExtra("com.solleno.mggtp.extra.TITLE", itemDescription);

                            // The load intent points the manager at the same playlist file this
                            // activity saves and loads.
                            Intent loadPlaylistIntent = Audio445513_PlaylistManager.createLoadIntent(this, "Audio445513_playlist.json");
                            // Two PendingIntents are built. One reloads the saved playlist and the
                            // other plays the track, and both go to the download when it finishes.
                            // Each gets a fresh RequestCodeGenerator request code, so one download's
                            // intents never replace another's.
                            intent2.putExtra("com.solleno.mggtp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                            // Flag 0 lets Android reuse an existing PendingIntent that matches.
                            // The fresh request code keeps downloads apart.
                            playPendingIntent = PendingIntent.getService(this, requestId, intent2, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same request is sent as a started-service intent.
                                if (audioCacheService != null) audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                else {
                                    intent2 = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                                    intent2.putExtra("com.solleno.mggtp.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent2);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Queued only, so nothing plays when it finishes. This is why the
                            // fallback intent sends AUTOPLAY false and no PendingIntent.
                            if (audioCacheService != null) audioCacheService.queueDownload(audioItem.uri);
                            else {
                                intent2 = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs a bound cache service. Unlike download and delete, it has no
                    // intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track through playTrack, which also hands the
                    // playlist to the service.
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop from the menu act only on the track the service is playing
                    // from this playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Resume-on-load is cleared before pausing, like every other handoff to
                        // the service.
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                case 17:
                    // Same guard as group 16, but it sends the stop action.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        // On the current track the reset also seeks the player to 0. For other
                        // tracks only the cache service's stored progress is cleared. The list is
                        // redrawn only if something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Delete goes straight to the bound cache service, or as a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                intent2 = new Intent("com.solleno.mggtp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.solleno.mggtp.extra.FROM_URI", audioItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, which sets the returned handled flag.
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else handled = super.onContextItemSelected(menuItem);

        return handled;
    }

    /**
     * The maximum age is in milliseconds. 86400000 is 24 × 60 × 60 × 1000, one day, and 0 is
     * passed to force a reload. The result arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solleno.mggtp.Audio445513.PlaylistManager.action.LOAD", null, this, Audio445513_PlaylistManager.class);
        // The same file name is used by save, expand and the download's load intent, so all of
        // them refer to one stored playlist.
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio445513_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * What Audio445513InfoCallback and Audio445513ResetRunnable do around showing the track info, as
     * showShoutcastInfo does it inline: drop the finished fetch, start the new dialog at the top, and
     * leave no item pending.
     */
    void clearTrackInfoTask() {
        currentTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    /**
     * Clears the task state first, so a late cancel from the progress dialog finds nothing to
     * cancel. The dialog work is posted to the handler so it runs on the main thread, whichever
     * thread called this.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                // Stays empty when there is no station metadata, which hides the shoutcast section
                // in dialog 2.
                String shoutcast = "";
                if (info != null && info != ShoutcastInfo.empty()) {
                    // The platform line separator is used between the lines.
                    final String newline = System.getProperty("line.separator");

                    // With station metadata the title gets a blank line and the current song, for
                    // example title "T" and song "S" give "T", an empty line, then "S".
                    if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    else trackInfoTitle = item.title;

                    // Any nonzero status counts as online.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    // Every line but the bitrate line ends with the separator. For example, a
                    // nonzero status gives the online text, then the listener, peak and max lines,
                    // then the bitrate.
                    shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                } else trackInfoTitle = item.title;
                trackInfoShoutcast = shoutcast;
                // Station text replaces file tags, so artist, album and year are blanked.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // A new dialog starts at the top. The saved offset matters only when the same
                // dialog is rebuilt after recreation.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastFailed(item.uri);
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. The service keeps
     * its current track by matching it into the new list, first as an item and then by URI. A
     * service playlist with a different id is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isEqualTo comparison below.
                Playlist.prepareComparison();
                // Compares with the activity's playlist field, which callers have already set to
                // newPlaylist. When the service holds an equal list, the index search is skipped
                // and only the state and the playlist are handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returning here skips setPlaylist below, so a service busy with another
                    // playlist keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // For example, the service's list says index 4 but the service is playing
                    // another item. If that item sits at index 2 in the new list, index 2 becomes
                    // current. If neither the item nor its URI is found, the new list keeps its
                    // own index.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // When the service's recorded index no longer points at the item it is
                    // actually playing, the index is looked up again in the new playlist. A value
                    // of -1, meaning not found, leaves the new playlist's index as it is.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentItem);
                            if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else currentTrack = -1;
                    }
                    // An index left at -1, or one outside the new list, is not applied.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }
                // The new playlist takes over the service's live playback state, so the row and
                // button state match what is audible.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, so a first load always reaches
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The manager is seeded with an empty playlist that carries the key and current modes before
     * the expand request goes out. The tracks come from the resource arrays named in the intent.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder;

        // Built with the application context, since the manager runs independently of this
        // activity.
        Intent intent = new Intent("com.solleno.mggtp.Audio445513.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445513_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);
        // The same path as the direct build in onCreate.
        builder.path = "Audio445513/playlist_869848_739462_445513";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed goes through the static setCurrentPlaylist rather than the intent.
        Audio445513_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets the four resource arrays that onCreate reads directly for playlists
        // without expandable tracks.
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445513_track_files);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445513_track_titles);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445513_track_descriptions);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445513_track_types);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio445513_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner starts now. It stops on the EXPANDED broadcast, on an
        // ERROR_EXPANDING status, or in onStop.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards. The list is scrolled to the
     * row stored by savePlaybackState.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter gets this activity as context and as both listeners, together with the row
        // layout.
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445513));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // The stored row defaults to 0 on first run.
            int listIndex = p.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay is attempted here only while the service is bound.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Automatic start happens only when the service is idle, or paused on a different
                // playlist. A paused session of this same playlist is never restarted from the
                // top.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            } else return;

            // Reached only when one of the autoplay branches above ran with the service bound.
            // Without a service the pending start stays set, so onServiceConnected can carry it
            // out.
            autoPlayPending = false;
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this playlist's id.
            if (audioService != null && isServicePlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar's range is the duration from the service, in the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is set
                    // yet or it shows "no track". Error text set from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());

                    // -1 from the service is shown as position 0 and 0:00.
                    int pos = audioService.getCurrentPosition();
                    seekBar.setProgress(pos != -1 ? pos : 0);
                    setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress loop. A position of -1 from the service is
                    // shown as 0:00.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are forwarded. The service seeks only when it is playing
                        // this playlist, but the time label follows the drag either way.
                        if (fromUser) if (audioService != null) {
                            if (isServicePlayingCurrent()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // updatePlayPauseButtons checks isServicePlayingCurrent again, which always holds
                // in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The controls are reset to an idle state whenever the service is not playing this
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are rebound against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves whatever playlist was handed to setCurrentPlaylist, so that must happen
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solleno.mggtp.Audio445513.PlaylistManager.action.SAVE", null, this, Audio445513_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio445513_playlist.json");
        // Sets the static slot the manager saves from, then starts the save.
        Audio445513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The current index is set before the adapter lookup, so the highlighted row follows even when
     * playback cannot start. A missing item or service ends the call quietly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter or a null item from it ends the call before the service is touched.
        if (adapter != null) item = adapter.getItem(trackIndex);

        if (item == null) return;
        if (audioService == null) return;
        // The service always receives this playlist, even when it was playing another one.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setResumeOnLoad(false);
        // Only the track index is sent, because the playlist was handed over just above.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // When not yet bound, the play intent is also used to bind. The UI is then refreshed from
        // onServiceConnected.
        if (!serviceBound) {
            serviceBindRequested = true;
            // The play intent doubles as the bind intent. BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else refreshPlaybackUi();
    }

    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so later comparisons and the saved
        // state see the latest text.
        statusText = text;
        // Looked up again after onStop or playTrack dropped the reference.
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts. For example "T", "A", "R",
     * "Y" give "T (A, R, Y)", and with no album "T (R, Y)". The URI is appended after a space when
     * the item allows sharing it. Without a title the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title, album = item.album, artist = item.artist, year = item.year;
            // A part counts as present only when it is non-null and non-empty.
            boolean hasTitle = title != null && title.length() > 0, hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
            if (hasTitle) {
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title += year;
                    title += ")";
                }
                // For example, title "T" without tags and with a shareable URI "u" gives "T u",
                // which is then wrapped in listening_to.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                // With no title, the URI alone is used, and it is not checked with
                // hasShareableUrl.
                String url = item.uri;
                if (url != null && url.length() > 0) description = item.uri;
            }
        }
        // An empty description stays empty, so callers can fall back to the app's label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons. Dismissing the dialog without a button goes to the
        // cancel listener, which clears the parked request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes here are the sound types passed by setTrackAsSound. An empty
        // grantResults, as when the request is interrupted, is treated as a denial.
        switch (requestCode) {
            // Each case resumes with the index parked by setTrackAsSound, and never with anything
            // from the permission result.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared whatever the outcome, so a later unrelated permission result cannot reuse an old
        // track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If the permission is now
        // granted, the parked request resumes. If not, it is discarded.
        if (requestCode == 50) if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) setTrackAsSound(pendingRequestCode, pendingTrackIndex);
        } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        // Set when a fetch was pending at recreation, and used only to pick the playlist age
        // limit.
        boolean loadingTrackInfo = false;

        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title uses the same string resource as the analytics title.
        setToolbarTitle(R.string.Audio445513_activity_title);

        // The transport controls come from a ViewStub, so the button lookups below work only after
        // it is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from its layout, which onToolbarSwatchReady
            // uses to find R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each button gets this activity as its click listener. onClick tells them apart by view
        // id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        // All list work in this class goes through this RecyclerView and its LinearLayoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its size, so it can skip
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app label's resource id only once.
        if (appLabelResId == -1) this.appLabelResId = AppName.resolveResId(this);

        // The keys read here must stay in step with onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restores the track info dialog state. Android restores a managed dialog that was
            // open, and onPrepareDialog then refills it from these fields.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The failed-URL memory survives recreation, so a stream that failed before is not
            // fetched again at once.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track-info fetch was running when the activity was
            // recreated. It forces a fresh playlist load below.
            if (pendingTrackItem != null) loadingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown at once, before the service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // The refresh flags are restored, so onCreateOptionsMenu can restart a spinner that
            // was running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A track index of 0 or more from the launch intent is played once the adapter and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so a pending start never carries over from an earlier instance.
        autoPlayPending = false;

        // While the manager is loading or expanding, no second request is sent. The running one
        // reports back by broadcast.
        if (!Audio445513_PlaylistManager.isLoading(this)) {
            // Scans the type and file arrays for tracks that the manager must expand.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio445513_track_types, R.array.Audio445513_track_files);
            // Without expandable tracks the playlist is built straight from the resource arrays,
            // and no manager round trip is needed.
            if (!playlistExpandable) {
                // Direct build path: no file or manager is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio445513/playlist_869848_739462_445513";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio445513_track_files, R.array.Audio445513_track_titles, R.array.Audio445513_track_descriptions, R.array.Audio445513_track_types);
                tracksBuilder.loadMode = LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The modes come from the stored preferences, so a fresh playlist starts with the
                // last chosen shuffle and repeat.
                playlist = tracksBuilder.build();
                // The service cannot be bound yet in onCreate, so any autoplay waits for
                // onServiceConnected.
                refreshAdapter();
            } else {
                // Keeps the refresh item in the menu for an expandable playlist.
                refreshNeeded = true;
                // Cached playlists up to one day old are accepted, unless track info was open or
                // loading. In that case the age limit is 0, which forces a reload.
                loadPlaylist((showingTrackInfo || loadingTrackInfo) ? 0L : 86400000L);
            }
        } else {
            // Only a fresh start computes this. After recreation the value restored from the
            // bundle is kept.
            if (savedInstanceState == null) {
                // Recomputed on a fresh start while the manager is still busy.
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio445513_track_types, R.array.Audio445513_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expand shows the spinner. If the menu does not exist yet, the request is
            // deferred.
            if (Audio445513_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // This ensures that we automatically be controlling the media volume from this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into this layout, and onDelayedAdLoad reloads it into the same one.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is recorded at creation time.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) displayRotation = d.getRotation();

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a title color.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background color was found, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        // The title color, or -1, decides activeColor in applyThemeColors.
        applyThemeColors(titleColor);
    }

    /**
     * -1 means no swatch color was supplied, and the control color is taken from the toolbar
     * theme. The shuffle and repeat icons start in the inactive color, and the indicator methods
     * recolor them.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            // Without a toolbar theme attribute, activeColor keeps its earlier value.
            final int toolbarTheme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        } else activeColor = titleColor;

        // inactiveColor starts equal to activeColor and keeps that value when no toolbar theme is
        // set.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);

        // Colors are applied by looking each view up again, so a view missing from the layout is
        // skipped.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) t.setTextColor(activeColor);

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) t.setTextColor(activeColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator recolor them once a mode is known.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) t.setTextColor(activeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog. onPrepareDialog fills 2 and
     * starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // Both ways of closing the dialog end showingTrackInfo, so onPrepareDialog
                        // and the saved state stop treating it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Progress dialog while the track info is being fetched
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the dialog cancels the fetch and removes the dialog, so the next
                // showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel only dismisses the dialog, and it stays
                        // managed.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Any other id goes to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share and refresh are trimmed from the inflated menu according to the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the action bar with a share icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts here.
        if (refreshNeeded) {
            // The reference is kept so the spinner can be attached and removed later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            // The reference is cleared together with the item, so showRefreshAction only remembers
            // a request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its result cannot show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the fetch while it runs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // No pending fetch survives destruction. onSaveInstanceState has already stored it if
        // recreation follows.
        pendingTrackItem = null;
        // Only the reference is dropped here. Unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Items the switch does not handle go to the superclass, and its answer is returned.
        switch (item.getItemId()) {
            case R.id.share:
                // The service's now-playing text is preferred while a track is loaded. Otherwise
                // the playlist's current item is described.
                String message = "";

                // isTrackLoaded limits the service branch to a loaded track, from any playlist.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // For example, now-playing text "S" and a shareable current item "u" give
                    // listening_to filled with "S", followed by " u".
                    String songText = audioService.getNowPlayingText();
                    if (songText != null && songText.length() > 0 && !songText.equals(getString(R.string.no_track))) message = getString(R.string.listening_to, songText);

                    // The URI is appended only when the service's current item allows sharing it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) message = describeTrack(playlist.getCurrentItem());

                // When no text could be built, the share falls back to the app's label.
                if (message.length() == 0) message = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));

                // A plain-text ACTION_SEND lets the user choose the app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to rebuild the
                // playlist from the resource arrays.
                savePlaybackState();
                // The playlist itself is not saved here, because the expand request asks the
                // manager to save after expanding.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                // Menu changes apply the mode without a toast and still pass the item to the
                // superclass.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, the item goes to the superclass and no mode is stored.
                // Otherwise it is handled here.
                if (playlist == null) handled = super.onOptionsItemSelected(item);
                else setRepeatMode(RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) handled = super.onOptionsItemSelected(item);
                else setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) handled = super.onOptionsItemSelected(item);
                else setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stop goes to the service whatever playlist it is playing.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Both playlists are updated and the mode is persisted, because getShuffleMode reads the
     * preference first.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {
        // Only SHUFFLE calls shuffle(). SEQUENTIAL only sets the field.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's playlist is updated even when it belongs to another screen.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service copy is reshuffled only when its order differs from this playlist's.
            // When both hold the same object, it is not shuffled a second time.
            if (playlistMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }

        // Redrawn from the argument, so the icon matches what was just stored.
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                e.commit();
            }
        }

        // Callers from the options menu pass null, so only the indicator taps show a toast.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Persisted for the same reason as the shuffle mode, since getRepeatMode reads the preference
     * first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The service is told through setRepeatMode, while the local playlist field is set
        // directly.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Redrawn before the preference is written, from the same value.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        // Looked up on every call. Nothing is cached.
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // Only SHUFFLE uses the active tint. Any other value shows the shuffle icon in the
            // inactive tint.
            switch (playlistMode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only changes its tint.
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Both ALL_TRACKS and ONE_TRACK use the active tint. OFF and any other value use the
        // inactive one.
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK is the only mode with its own icon. ALL_TRACKS differs from OFF by
                    // tint alone.
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The empty text is only a placeholder until setText supplies the message.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onPause() {
        // The position is saved on every pause, including rotation, so a recreated list returns to
        // the same row.
        super.onPause();

        // Save those playback features that we want to maintain even when app closes.
        savePlaybackState();

        // Set back to false on every pause.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown. For dialog 3 this means every showDialog(3) starts a
        // new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section, with its heading and rule, is hidden when its text is null or
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows track_has_no_title instead of hiding the section.
                    if (title != null) title.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

                    // The artist, album, year, shoutcast and description sections all follow the
                    // same visible-or-gone pattern, keyed on their field being non-empty.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after layout. The saved offset is
                            // restored after rotation.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3: {
                // Read once, so a change to the field during this call does not affect which item
                // is fetched.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live streams get station metadata unless this URL is the last one that
                        // failed. In that case the dialog opens with empty metadata and no new
                        // request.
                        if (differsFromLastFailed(item.uri)) {
                            pendingTrackItem = item;
                            // The callback holds this activity and the item, so its result can be
                            // matched to the item that was clicked.
                            DownloadTask shoutcastTask = new DownloadTask(new Audio445513ItemCallback(this, item));
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else showShoutcastInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    // Set again before the local fetch, so the item is saved in the bundle while
                    // the task runs.
                    pendingTrackItem = item;
                    // One callback serves both the asset and the file loaders.
                    Audio445513InfoCallback listener = new Audio445513InfoCallback(this, item);
                    // Asset paths are relative to the playlist folder, when it has one. A failed
                    // openFd clears the task and posts a reset instead of leaving the spinner up.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String path = item.uri;
                            // For example, folder "a" and URI "b.mp3" open "a/b.mp3". A null or
                            // empty folder uses the URI unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            // Any IOException from openFd, such as a missing asset, goes to the
                            // catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // The stack trace is printed before cleanup.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            // Posted, so the reset runs after onPrepareDialog has returned and the
                            // progress dialog exists.
                            if (handler != null) handler.post(new Audio445513ResetRunnable(this, item));
                        }
                        break;
                    }

                    // Any other item is read as a file or URL.
                    FileInfoLoader fileTask = new FileInfoLoader(listener);
                    // Tracked in currentTask so cancel and onDestroy can stop it.
                    currentTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    break;
                }
                // Reached when there is no pending item, such as after the task was cancelled.
                if (handler != null) handler.post(new Audio445513ErrorRunnable(this));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries follow the stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked entries follow the stored preferences, not the playlist's fields.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks
                // repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists reload on return. An expanded playlist is expanded again, and a
     * saved one is reloaded if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Static playlists are built from resources in onCreate and need nothing on restart.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The manager's last recorded status decides whether to expand again or load the saved
            // file. Any other status does nothing.
            PlaylistStatus status = Audio445513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves its own state first, including the managed dialogs.
        super.onSaveInstanceState(outState);

        // The pending item is saved so a recreated activity can restart the fetch.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // Written even when null. onCreate then restores a null failed URL.
        outState.putString("LastBad7Html", lastFailedUrl);

        // Saved whether or not the dialog is open. onCreate uses it to choose the playlist age
        // limit.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track-info dialog is open. Otherwise the
        // last value is kept.
        if (showingTrackInfo) if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The texts are saved unconditionally, so a recreated activity shows the same text in
        // dialog 2.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags let onCreateOptionsMenu rebuild the refresh item and its spinner after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind between the request and onServiceConnected.
        // onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.solleno.mggtp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers playback state, position, now-playing text, track changes and errors from the
        // audio service.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solleno.mggtp.broadcast.STATE_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.POSITION_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.TRACK_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
            // reach them. Each is registered once and unregistered in onStop.
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Covers the two results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solleno.mggtp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Covers the manager's load, save, expand and error broadcasts for this activity's
        // playlist.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the UI from whatever service is already bound. A fresh bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, so two writes to the
        // playlist file never overlap.
        if (playlistExpandable && !Audio445513_PlaylistManager.isSaving(this)) savePlaylist();

        // cancel(true) may interrupt the pass, and onPostExecute will not redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Unregistering in onStop keeps a stopped activity from receiving service updates.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped here and looked up again after restart.
        trackTitleView = null;
        // The seek bar is dropped too, so POSITION_CHANGED broadcasts are ignored until
        // refreshPlaybackUi looks it up again.
        seekBar = null;

        // Clears startProgressWhenReady as well, so the spinner does not come back when the menu
        // is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void stopTimeBlink() {
        // Does nothing until the time view has been looked up. Otherwise it stops the blink and
        // leaves the label visible, whatever phase it was in.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        // Replaces the item's icon with an indeterminate progress layout.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        // With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // animation.
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        // A null action view restores the item's normal icon.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        // Also cancels any spinner request that was deferred until the menu existed.
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names which of the two results arrived.
            String action = intent.getAction();

            if (!"com.solleno.mggtp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solleno.mggtp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs off the main thread and brings the cache service's per-item records in line with the
     * files on disk and the service's playback state. The activity field must be assigned before
     * execute() is called, because every step dereferences it. The task reads activity fields that
     * the main thread may change while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Holds the activity whose playlist and services the pass reads.
         */
        Audio445513 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean playingCurrent;
            // Becomes true whenever any record is changed, and decides whether onPostExecute
            // redraws.
            boolean flagChanged = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policies are read once per pass and apply to every item.
                boolean enableFileCaching = CachePolicy.isCacheEnabled();
                boolean enableQueuedDownloads = CachePolicy.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback states are only written for the track the service is playing from
                    // this playlist. When the service holds another playlist, an empty item stands
                    // in, so no playlist item can match it.
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.emptyItem());
                    // The size is read once. A playlist replaced during the pass is not followed.
                    int len = activity.playlist.size();
                    // Checked on every item, so a cancel from onStop ends the pass between items.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            // Matched with isSameTrackAs against the service's current item, or
                            // against the empty item when another playlist is playing.
                            boolean currentItem = item.isSameTrackAs(currentAudioItem);
                            // Items the cache service has no record of are skipped here. Only the
                            // current-item status update below can touch them.
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                // A record flagged as cached is trusted only while file caching is
                                // enabled and the file still exists. Otherwise the flag is
                                // dropped, so the list stops showing the track as stored.
                                if (cacheItem.downloaded) {
                                    if (!(enableFileCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(from, false);
                                        flagChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download without the cached flag is promoted when
                                    // its file is present, and reset to NONE when it isn't. Either
                                    // way the record changed, so the list must be redrawn.
                                    if (enableFileCaching && activity.cachedFileExists(cacheItem.fileName)) activity.audioCacheService.setItemFlag(from, true);
                                    else activity.audioCacheService.setItemStatus(from, CacheState.NONE);
                                    flagChanged = true;
                                }

                                // Read from the record fetched before the flag changes above, so a
                                // status reset to NONE on this pass is not seen here.
                                CacheState status = cacheItem.state;
                                // Queued items are handed back to the download queue only when
                                // queued downloads are enabled and the item can still be cached. A
                                // PLAYING or STREAMING mark left on any item that isn't the
                                // service's current one is downgraded to STOPPED.
                                if (enableQueuedDownloads && status == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) activity.audioCacheService.queueDownload(item.uri);
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!playingCurrent || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(from, CacheState.STOPPED);
                                    flagChanged = true;
                                }
                            }

                            // The current item's status follows the service. Streaming and local
                            // playback get different states, and a paused service marks it PAUSED.
                            // A stopped service writes nothing here.
                            if (playingCurrent && currentItem) {
                                CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    boolean playingStream = activity.audioService.isStreaming();
                                    // For example, a playing stream marks the item STREAMING, and
                                    // a cached or local file marks it PLAYING.
                                    status = playingStream ? CacheState.STREAMING : CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(from, status);
                                    flagChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(from, status);
                                    flagChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run. Play states
                    // are left alone, because nothing says which item is current.
                    int len = activity.playlist.size();
                    // Same file checks as in the service branch above.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.downloaded) {
                                    if (!(enableFileCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(from, false);
                                        flagChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (enableFileCaching && activity.cachedFileExists(cacheItem.fileName)) activity.audioCacheService.setItemFlag(from, true);
                                    else activity.audioCacheService.setItemStatus(from, CacheState.NONE);
                                    flagChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask and unboxed in onPostExecute.
            return Boolean.valueOf(flagChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object items) {
            // Cast back from the value returned by doInBackground.
            Boolean itemChanged = (Boolean) items;
            // A cancelled task or an unchanged cache never triggers a redraw. notifyDataSetChanged
            // rebinds every visible row.
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                // The recyclerView is read from the activity, so a redraw after onStop still
                // targets the same list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors service state into the transport controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action picks one of the branches below. Unknown actions fall through without
            // effect.
            final String action = intent.getAction();

            // Broadcasts about some other playlist are dropped, so another screen's playback never
            // drives these controls.
            if (!isServicePlayingCurrent()) return;

            if ("com.solleno.mggtp.broadcast.STATE_CHANGED".equals(action)) {
                // The player type extra is read but not used in the decision.
                String state = intent.getStringExtra("com.solleno.mggtp.extra.STATE");
                intent.getIntExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string, so the service must always
                // send a PlaybackState name.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once, before playback starts, and resets
                    // the time to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again if needed, so a stop after onStop is still
                    // drawn.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped track clears the title only when it shows a real title. The
                        // "no track" text stays put.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Playing rebuilds the whole control area, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the blink. Playing, Preparing and Stopped all stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.solleno.mggtp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored while the seek bar reference is null, such as
                // after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solleno.mggtp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text arrives as an extra, and a missing extra counts as empty.
                String nowPlaying = intent.getStringExtra("com.solleno.mggtp.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". Once stopped, a title that is already displayed
                // is blanked rather than replaced, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.solleno.mggtp.broadcast.TRACK_CHANGED".equals(action) && "com.solleno.mggtp.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was. Otherwise the message replaces the
                // title and statusText, and refreshPlaybackUi then keeps it instead of the
                // now-playing text.
                String message = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies to the LOAD, EXPAND and SAVE requests sent from this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast action maps to one branch below.
            String action = intent.getAction();

            // A loaded playlist replaces the field, receives the stored modes, is synced with the
            // service, and is saved again.
            if ("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service
                // against the playlist shown before this load. A service with no playlist counts
                // as active and receives the new one.
                boolean hasActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the playlist changes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through the same static slot that
                // setCurrentPlaylist fills.
                Playlist loadedPlaylist = Audio445513_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A null result changes nothing. The old playlist and the UI stay as they
                    // were.
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes were saved with the loaded
                    // playlist, so the indicators and the playlist agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's place in the new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    // The adapter switches to the new playlist and runs any pending autoplay.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once, so the file on disk matches the
                    // modes just applied.
                    savePlaylist();
                    // A service with no playlist, or with the previous one, is given the new
                    // instance again after syncing.
                    if (hasActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Redraws the controls against the new playlist.
                    refreshPlaybackUi();

                    // Starts the blink for a service already paused on this playlist.
                    if (audioService != null && isServicePlayingCurrent() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            } else if ("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the track list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as after a load, but without the save, because the expand request
                // asks the manager to save after expanding. The refresh spinner is stopped whether
                // or not a playlist came back.
                boolean hasActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the playlist field is replaced, as in the load branch.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio445513_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A null result still stops the spinner below.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track in the expanded list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same condition as in the load branch, decided before the playlist was
                    // replaced.
                    if (hasActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solleno.mggtp.Audio445513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure changes the UI, by stopping the refresh spinner. Save and
                // load errors are ignored. valueOf throws if the status string is not a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS");
                // A missing status is ignored.
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
