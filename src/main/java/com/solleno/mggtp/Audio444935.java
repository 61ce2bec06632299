/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and mirrors a bound AudioService in a control bar: play, pause, previous, next,
 * shuffle, repeat, a seek bar, time labels and a title line. A plain list is built straight from
 * resource arrays in onCreate. A list with expandable tracks goes through the
 * Audio444935_PlaylistManager service, and its LOADED and EXPANDED broadcasts replace
 * this.playlist and pass it to AudioService through syncServicePlaylist. onStart binds the service
 * and registers three local receivers, and onStop undoes both, so broadcast-driven UI updates
 * happen only between those calls. Context-menu actions lead into permission steps for setting
 * sounds, into sharing, into cache downloads, or into a track-info dialog that background fetches
 * fill through the main Handler.
 */
package com.solleno.mggtp;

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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the control bar and as both PlaylistAdapter listeners, so the
 * adapter calls back into onTrackClicked and onCreateTrackContextMenu with a row position. That
 * position is used directly as the playlist index everywhere below.
 */
public class Audio444935 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
     * is selected.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate resolves it through AppName.resolveResId. Both share paths pass it
     * to AppName.getLabel when no track text is available.
     */
    int appLabelResId;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The pending type is 1, 2 or 3, and the pending index is a playlist row. Together they carry
     * a sound request across the explanation dialogs, the write-settings screen and the permission
     * result. -1 in both means nothing is pending; every dead end resets both fields to -1.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Created once by showToast and then reused, so every message goes through one Toast instance
     * whose text is replaced.
     */
    private Toast toast;
    /**
     * primaryColor tints the play, pause, previous and next icons, the title and the time labels,
     * and any active shuffle or repeat indicator. secondaryColor tints the indicators whose mode
     * is off. applyThemeColor sets both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Holds the last text given to the title line, even when the view was not found. Code
     * elsewhere compares it with the no_track string to decide whether the service's now-playing
     * text may replace it, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * serviceBound is true only after onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, which stops onStart and playTrackAt from binding twice. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * All five are set to true in the constructor. The first four decide which context-menu
     * entries exist and which selections act. shareMenuEnabled decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Null before onCreateOptionsMenu runs, and also when needRefreshAction is false and the
     * refresh item has been removed. showRefreshProgress and hideRefreshProgress test it before
     * touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem did not yet exist. It is saved across
     * recreation, so a rebuilt menu can resume the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the list has expandable tracks, and saved in the instance state.
     * onCreateOptionsMenu keeps the refresh item only when this is true.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheManager cacheManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Built in the constructor. updatePlaybackUi posts it on the seek bar, and it reposts itself
     * every second until isPlaying() turns false.
     */
    private Runnable progressUpdater;
    private TextView trackTitleView;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved in the bundle and reapplied by a post
     * in onPrepareDialog; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo". When it
     * comes back on restore, onCreate asks the manager for the list with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch now running. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * volatile, so a read on the main thread sees the latest write from any thread. It is saved
     * and restored under the same bundle key, and differsFromLastFailed compares stream URIs
     * against it.
     */
    volatile String lastFailedUrl;
    /**
     * The texts dialog 2 shows. In onPrepareDialog an empty or null value hides that section's
     * heading, divider and text; the title instead falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Becomes true just before showDialog(2), and false on OK or cancel. While true,
     * onSaveInstanceState captures the scroll position, and onCreate requests the list with max
     * age 0.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop so its loop stops at the next isCancelled() check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays contain expandable tracks. Such a list is loaded and expanded
     * through the manager service, reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshAdapter with both a playlist and a service
     * plays track 0, then clears the flag. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last toolbar background color from onToolbarSwatchReady, copied to the control bar.
     */
    private int toolbarColor;
    /**
     * blinker runs the toggle Runnable built in the constructor. blinkVisible is the phase the
     * next tick applies.
     */
    private BlinkController blinker;
    private boolean blinkVisible;
    /**
     * Created in the constructor with the constructing thread's looper, which for an activity is
     * the main thread. Fetch callbacks post dialog work through it so that work runs on the UI
     * thread.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation;
    /**
     * Set from the "AutoPlayTrack" extra on a fresh launch; -1 means no request.
     * onServiceConnected or refreshAdapter consumes it once, whichever first has both a list and a
     * service.
     */
    private int pendingAutoPlayTrack;
    /**
     * Connection for AudioService. The binder exposes the service object itself, so after
     * connection the activity calls its methods directly instead of sending intents for every
     * query.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object is read from the binder's reference. Later code checks
            // audioService for null before each use.
            Audio444935.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio444935.this.serviceBound = true;
            // The controls are refreshed before the lists are reconciled, so the seek bar and
            // buttons show the service's state at once.
            Audio444935.this.updatePlaybackUi();
            // A service already paused on this list starts the blinking time label, the same as a
            // Paused broadcast would.
            if (Audio444935.this.audioService != null && Audio444935.this.isPlayingPlaylist()
                    && Audio444935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio444935.this.startBlinking();
            }

            // An empty or missing service list receives this activity's list. As in playTrackAt,
            // retryCount and resume-on-load are reset whenever a list is handed over here.
            if (Audio444935.this.playlist != null && Audio444935.this.audioService != null) {
                Playlist loaded = Audio444935.this.audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    Audio444935.this.audioService.setPlaylist(Audio444935.this.playlist);
                    Audio444935.this.audioService.retryCount = 0;
                    Audio444935.this.audioService.setResumeOnLoad(false);
                } else if (Audio444935.this.playlist.isSamePlaylist(loaded)) {
                    Audio444935.this.playlist = loaded;
                    Audio444935.this.audioService.retryCount = 0;
                    Audio444935.this.audioService.setResumeOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio444935.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }
                // A launch index takes precedence over autoPlayPending, and both are cleared so
                // autoplay happens at most once. Example: AutoPlayTrack 4 plays index 4 and resets
                // pendingAutoPlayTrack to -1. Without a playlist yet, both requests wait for
                // refreshAdapter.
                if (Audio444935.this.pendingAutoPlayTrack >= 0) {
                    Audio444935.this.playTrackAt(Audio444935.this.pendingAutoPlayTrack);
                    Audio444935.this.pendingAutoPlayTrack = -1;
                    Audio444935.this.autoPlayPending = false;
                } else if (Audio444935.this.autoPlayPending) {
                    Audio444935.this.playTrackAt(0);
                    Audio444935.this.autoPlayPending = false;
                }
            }

            // Runs after the playlist step so the icons reflect the stored modes whichever list
            // was kept.
            Audio444935.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            Audio444935.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, read from the binder in the same way as the audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio444935.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio444935.this.cacheServiceBound = true;
            // The switch to "audio_cache.dat" comes before mergeAndDelete with this screen's own
            // file name, and that order is kept.
            Audio444935.this.audioCacheService.switchFile("audio_cache.dat");
            Audio444935.this.audioCacheService.mergeAndDelete("Audio444935_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio444935.this.cacheServiceBound = false;
            Audio444935.this.cacheManager = null;
        }
    };

    /**
     * Sets every -1 sentinel and turns on all menu features. The Handler, the blink toggle and the
     * progress Runnable are built here, so they exist before onCreate and before any service
     * callback.
     */
    public Audio444935() {
        this.appLabelResId = -1;
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // A fixed ARGB value used until applyThemeColor, called at the end of onCreate, replaces
        // both colors.
        this.primaryColor = 0xdfffffff;
        this.secondaryColor = this.primaryColor;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.retainingInstance = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        // Blinks the current time while playback is paused
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio444935.this.currentTimeView != null) {
                    // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the layout
                    // space, so the row does not shift while blinking.
                    Audio444935.this.currentTimeView.setVisibility(Audio444935.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio444935.this.blinkVisible = !Audio444935.this.blinkVisible;
                }
            }
        });
        // Starting false means the first blink tick makes the label INVISIBLE; the flip then makes
        // the next tick show it again.
        this.blinkVisible = false;
        // Created here rather than in onCreate, so it is bound to the thread that constructs the
        // activity.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.pendingAutoPlayTrack = -1;
        // The Runnable is posted on the seek bar's message queue. It stops rescheduling itself
        // once isPlaying() is false, so pausing ends the loop without any removal call.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio444935.this.audioService != null) {
                    if (Audio444935.this.seekBar != null) {
                        int currentPosition = Audio444935.this.audioService.getCurrentPosition();
                        // getCurrentPosition() returns -1 when there is no position. The else
                        // branch still passes -1 to setProgress, and ProgressBar clamps it to the
                        // bar's minimum, while the label shows "0:00".
                        if (currentPosition != -1) {
                            Audio444935.this.seekBar.setProgress(currentPosition);
                            Audio444935.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            Audio444935.this.seekBar.setProgress(currentPosition);
                            Audio444935.this.setCurrentTimeText("0:00");
                        }
                        // The one-second repost happens only while the service reports that it is
                        // playing.
                        if (Audio444935.this.audioService.isPlaying()) {
                            Audio444935.this.seekBar.postDelayed(Audio444935.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text. The title comes first, then artist, album and year, joined by ", " inside
     * parentheses, then the URI when the item's URL is shareable. Example: title "Song", artist
     * "A", no album, year "1999" and shareable uri "u" give "Song (A, 1999) u", wrapped by the
     * listening_to string. With no title the bare URI is used; with neither, the result is "".
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder details = new StringBuilder();
                String[] parts = new String[]{item.artist, item.album, item.year};
                for (String part : parts) {
                    if (part != null && part.length() > 0) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(part);
                    }
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Empty text is returned as "" rather than wrapped, so callers can test its length and
        // fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The storage step of setting a sound, reached once write-settings is allowed. Without
     * write-external-storage permission it asks for it and returns; the work then ends in
     * onRequestPermissionsResult. With the permission it calls setRingtoneOfType straight away.
     */
    private void requestRingtonePermission(int type, int index) {
        // Stored first, so onRequestPermissionsResult and onActivityResult can continue with the
        // same type and row.
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // only its OK button makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Only the positive button goes on. Any other button, like a
                                // cancel, drops the pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio444935.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio444935.this.pendingRingtoneType);
                                    return;
                                }
                                Audio444935.this.pendingRingtoneType = -1;
                                Audio444935.this.pendingItemIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio444935.this.pendingRingtoneType = -1;
                                Audio444935.this.pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // Without PERMISSION_GRANTED from checkSelfPermission, the permission is
            // requested with the menu type as request code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type
        // only clears the pending state below.
        switch (type) {
            case 1:
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Only the permission-held path reaches this reset. The request paths return earlier and
        // leave the pair for the result callback.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Starts the manager service with a LOAD action for the saved JSON list, passing maxAgeMillis
     * on as MAX_AGE_MILLISECS. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which installs the list or falls back to expanding it.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solleno.mggtp.Audio444935.PlaylistManager.action.LOAD", null, this,
                Audio444935_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444935_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog-2 fields for a live stream. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections. With metadata, the stream section gets status,
     * listeners, peak, maximum and bitrate on separate lines. Otherwise that section is empty and
     * only the item title remains.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String text;
        // An identity test: only the exact object returned by ShoutcastInfo.empty() counts as no
        // metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            text = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            text = "";
        }
        this.trackInfoShoutcast = text;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * What Audio444935InfoCallback and Audio444935ResetRunnable do around showing the track info, as
     * showShoutcastInfo does it inline: drop the finished fetch, start the new dialog at the top, and
     * leave no item pending.
     */
    void clearTrackInfoTask() {
        this.currentTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    /**
     * Receives the result of a stream-metadata fetch. Fetch state is cleared at once, and the
     * dialog work is posted to the handler, so it runs on the UI thread whichever thread calls
     * this method.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 closes the progress dialog and discards the managed
                    // instance, so the next request builds a new one and onPrepareDialog starts a
                    // new fetch.
                    Audio444935.this.removeDialog(3);
                    Audio444935.this.applyShoutcastInfo(item, info);
                    Audio444935.this.trackInfoScrollY = 0;
                    Audio444935.this.showingTrackInfo = true;
                    Audio444935.this.showDialog(2);
                    Audio444935.this.differsFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL resets the drawable
     * and tints it secondaryColor. The default branch gives the same look as SEQUENTIAL, but
     * returns before the shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this list and the service's list, updates the icon, stores the enum
     * name under PLAYLIST_MODE and toasts any message. Menu callers pass null to show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders this list at once. Switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A null this.playlist counts as a different order, so the service list is then always
            // shuffled. Otherwise it is shuffled only when hasSameOrder says its order differs
            // from this list's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously before the method returns. getShuffleMode reads
                // this key back through valueOf, which needs an exact enum name, and name()
                // provides one.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in primaryColor through the shared tint after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before this list, then the icon, the REPEAT_MODE preference and
     * the optional toast follow, mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. A back
     * press or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while this list is the one playing; otherwise Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service, or for a null or empty name. Otherwise the answer comes from
     * a file-system existence check on the path the cache service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the one in lastFailedUrl.
     */
    private boolean differsFromLastFailed(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * The write-settings step of setting a sound. After an explanation, OK opens the system screen
     * for this package with request code 50, and onActivityResult continues from there. Any other
     * button or a cancel drops the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.solleno.mggtp"));
                            Audio444935.this.startActivityForResult(intent, 50);
                            return;
                        }
                        Audio444935.this.pendingRingtoneType = -1;
                        Audio444935.this.pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio444935.this.pendingRingtoneType = -1;
                        Audio444935.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. Both
     * callers assign this.playlist = newPlaylist first, so the isEqualTo() test compares the
     * service's list with the incoming one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // Nothing is re-indexed when the service list already equals the one just stored
                // in this.playlist; the list is handed over with the service's playback state
                // copied.
                if (!current.isEqualTo(this.playlist)) {
                    // A playlist that is not the same one is left entirely alone: the return skips
                    // setPlaylist, so the service keeps playing its own list.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list. The service
                    // list's own index is trusted only if its item matches getCurrentItem().
                    // Otherwise the item is searched in the new list, first by identity, then by
                    // URI. Example: the service on uri "b" with a new list [a, b, c] gives index
                    // 1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so it reports Playing or
                // Paused the same as the list it replaces.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created lazily with empty text, then updated
     * and shown for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * textColor is the color to use; -1 means take the primary text color of the toolbar theme. Without a
     * toolbar theme, primaryColor keeps its previous value.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryColor = textColor;
            }
        } else {
            this.primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the toolbar theme's
        // secondary text color when such a theme exists; getSecondaryTextColor receives the
        // primary as a second argument.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.primaryColor);
        }
        // Each view is looked up by id and skipped when absent, so a control bar that did not
        // inflate leaves the method with nothing to tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row with an item,
     * not a live stream, and a telephony-capable device for ringtones only. Every failure shows a
     * long toast and stops. On success SetRingtoneService is started with the item, the list's
     * folder and the type. Example: a notification sound on a device without telephony passes
     * every check.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs telephony; notification and alarm sounds skip this
                    // test.
                    if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view on first use and caches it; without the view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects index i in this list. Then, if the adapter has an item there and the service is
     * known, it hands over the list and starts the service with a play intent carrying
     * TRACK_INDEX. Starting the service keeps it running beyond the binding. If the service is not
     * bound yet, it binds with the same intent and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumeOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi see a null view and write the
            // service's now-playing text for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Finds the view on first use and caches it; onStop clears only the title view and the seek
     * bar, so this one survives a stop.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the alarm, ringtone and notification types to display strings for the error toasts. Any
     * other value throws IllegalArgumentException; setRingtoneOfType is only called with these
     * three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and saved
     * state still see the latest text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The manager reads its template list from a static field, so setLoadedPlaylist must run
     * before startService. The name matches the one used in onCreate.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solleno.mggtp.Audio444935.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio444935_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio444935/playlist_869848_739462_444935";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio444935_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager receives resource-array ids instead of their contents. SAVE_AFTER_EXPANDING
        // has it write the JSON file once the tracks are expanded.
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444935_track_files);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444935_track_titles);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio444935_track_descriptions);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444935_track_types);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444935_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshProgress, or until onStop.
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as both listeners. Later calls swap in
     * the current list. Then the saved scroll row is restored, and any autoplay request that was
     * waiting for a playlist runs.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio444935));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file. listIndex there is written by
        // savePlaybackState, and 0 is used when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // A service that is playing, or paused on this same list, is not interrupted. Either
            // way the request is consumed.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // With no request pending, the method returns before the flag reset, which is
                // already false.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named file separate from getPreferences, so the shuffle and repeat modes are kept apart
     * from listIndex and the playback state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.solleno.mggtp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. The playlist, service and OFF fallbacks apply
     * only when the preferences object is null. A stored value that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE, default SEQUENTIAL and the ShuffleMode
     * fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex; NO_POSITION, with no row fully visible, is
     * stored as 0. When a list exists, its playback state name and current index are saved too.
     * Without a layout manager nothing is written. Example: row 3 half visible and row 4 fully
     * visible store 4.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard behind most service-driven UI: the service must be known and must hold the same
     * playlist as this screen. The receivers, buttons and seek bar all check it before reflecting
     * service state.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no separate write-settings consent, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as supported. Only PHONE_TYPE_NONE means the device cannot
     * take a ringtone.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh menu item yet, startProgressWhenReady records the request and onCreateOptionsMenu
     * starts the spinner once the menu exists.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // The menu is not created yet; start the progress once it is
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Finds the seek bar if it was dropped in onStop, zeroes it and the time label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so a menu rebuilt later does not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar every time, because onStop nulls it. With the service on this list, it
     * enables seeking, sizes the bar to the track duration, sets both time labels and starts the
     * progress loop while playing. It also installs the seek listener and shows the matching
     * button. Otherwise everything returns to the idle look: disabled bar, "0:00" labels, no_track
     * title, no blinking.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was
                    // dropped, nothing was set yet, or the title still shows no_track, so error or
                    // status text is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progressUpdater loop, which ends on its own when
                    // playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A listener is set on each call. Only user drags act, and they seek the service
                // only while it still plays this list. The time label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio444935.this.audioService != null) {
                            if (Audio444935.this.isPlayingPlaylist()) {
                                Audio444935.this.audioService.seekTo(progress);
                            }
                            Audio444935.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Every row is rebound after the switch to the idle look.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same handoff as expandPlaylist: the static field is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solleno.mggtp.Audio444935.PlaylistManager.action.SAVE", null, this,
                Audio444935_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444935_playlist.json");
        Audio444935_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * setVisibility(VISIBLE) makes sure a blink stopped in its hidden phase still leaves the label
     * shown.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes are read from preferences, so the icons follow what was last stored, not the
     * fields of either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative position is ignored; any other position plays that row.
     */
    @Override
    public final void onTrackClicked(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row index and its group id is the action, which
     * onContextItemSelected decodes. Group 6 (track info) is added only for a non-null item.
     * Example: row 2 on a phone with every feature on gives groups 6, 1, 2, 3 and 4, all with id
     * 2.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(i)) {
                AudioItem item = this.playlist.getItem(i);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices with telephony, matching the check
                // in setRingtoneOfType.
                if (this.ringtoneEnabled && isPhoneSupported()) {
                    contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio444935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only when themeChecker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeSelected(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the storage step follows with the same type
     * and row. Otherwise the pending pair is cleared. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    requestRingtonePermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Pause and stop send service intents even when the
     * service is on another list, while previous and next check isPlayingPlaylist first.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives the whole list to the service and plays its current index, or
                    // index 0 when there is no list. Nothing happens before the service connects.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent as intents to the service class, so the service
                    // handles them through its start commands.
                    startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service moves to the previous or next
                // track. Otherwise only this list's selection moves and the rows are rebound,
                // without starting playback. With no list a toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored mode, with an on or off toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast describing
                // each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Ids of -1 go to super. Otherwise the item id is a row and the group picks the action: 6
     * opens track info, 1 to 3 start the sound-setting chain, 4 shares, and 11 to 19 handle
     * playback and cache actions. Any group outside these goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // A plain break in the inner switch reaches the analytics calls and returns true.
                // "break groups" leaves the outer switch and returns true through the final return
                // without them.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // With write-settings already allowed, the chain goes straight to the
                            // storage step. Otherwise the settings screen comes first and
                            // onActivityResult resumes it.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getListeningToText(selected);
                                    // An item with neither title nor URI gives empty text, so the
                                    // share names the app instead.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppName.getLabel(this, this.appLabelResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Playback and cache actions; a plain "break" reports the analytics event
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live item and plays it once
                            // downloaded. The play intent carries the row index, the playlist id,
                            // the manager's action prefix and any title. It also carries a
                            // PendingIntent for the manager's load intent for the same JSON file.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                                        // With flags 0, a PendingIntent that matches an earlier
                                        // one by intent and request code keeps the earlier extras.
                                        // The play and load intents therefore each take a code
                                        // from RequestCodeGenerator.next().
                                        int requestCode = RequestCodeGenerator.next();
                                        // this.playlist is read once into a local so the id put on
                                        // the intent comes from the same list as the selected
                                        // item.
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.solleno.mggtp.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                        }
                                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio444935_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.solleno.mggtp.extra.TITLE", title);
                                        }
                                        // The manager builds a load intent for this screen's JSON
                                        // file; it travels inside the play intent as a
                                        // PendingIntent under PLAYLIST_LOAD_INTENT.
                                        Intent loadIntent = Audio444935_PlaylistManager.createLoadIntent(this,
                                                "Audio444935_playlist.json");
                                        playIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // With a bound cache service the download starts through a
                                        // direct call. Otherwise a DOWNLOAD intent with AUTOPLAY
                                        // true carries the same PendingIntent to
                                        // AudioCacheService.
                                        if (autoPlayIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(selected.uri, false, true, autoPlayIntent);
                                                // This break leaves only the inner switch, so the
                                                // analytics calls still run before true is returned.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 12 queues a download without autoplay. The direct call is used
                            // when the cache service is bound, otherwise a DOWNLOAD intent with
                            // AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 13 cancels a download only through a bound cache service.
                            // Without one, the selection returns true and does nothing.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both play the row through playTrackAt.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Group 16 pauses only when the service plays this list and the row is
                            // its current index. Pausing any other row does nothing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setResumeOnLoad(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Group 17 stops under the same condition as pause.
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setResumeOnLoad(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Group 18 restarts from the beginning. On the playing row it seeks
                            // the service to 0 and zeroes the stored progress. On any other row
                            // only the stored progress is zeroed, which needs the cache service.
                            // Rows are rebound when anything changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.retryCount = 0;
                                        this.audioService.setResumeOnLoad(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached file, directly when the cache service is
                            // bound, otherwise through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.solleno.mggtp.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups this screen does not handle go to super.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    this.pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The order matters. The control bar is inflated before its buttons are looked up and wired.
     * Saved state is restored before the playlist decision, because the track-info flags change
     * the load age. The playlist path then depends on whether the manager service is already busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio444935_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // make it lay itself out again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppName.resolveResId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Restored under the same key onSaveInstanceState writes.
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title goes to the view at once, so the title line shows it before the
            // service connects.
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation the extra is not acted on
        // again.
        if (intent != null && bundle == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, expandable tracks go through loadPlaylist and the broadcasts,
        // while plain tracks are built here from the resource arrays and shown at once. When the
        // manager is busy, its coming broadcast delivers the list, so only the refresh state and
        // the spinner are set up.
        if (!Audio444935_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444935_track_types, R.array.Audio444935_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 while track info is showing or being fetched, and 86400000 ms
                // (24 hours) otherwise.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio444935/playlist_869848_739462_444935";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio444935_track_files,
                        R.array.Audio444935_track_titles, R.array.Audio444935_track_descriptions,
                        R.array.Audio444935_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444935_track_types, R.array.Audio444935_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio444935_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 asks applyThemeColor for the toolbar theme's text color; onToolbarSwatchReady
        // may recolor later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, built once and reused until removeDialog. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so onSaveInstanceState stops
                        // capturing the scroll position.
                        Audio444935.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio444935.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch is running. The task is cancelled, and removing
                        // the dialog makes the next request build a new one.
                        if (Audio444935.this.currentTask != null) {
                            Audio444935.this.currentTask.cancel(true);
                            Audio444935.this.currentTask = null;
                            Audio444935.this.pendingTrackItem = null;
                            Audio444935.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown action or removes it. It keeps the refresh item only
     * when needRefreshAction is set, and then remembers it for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is known.
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        // The service reference is dropped only here, not in onStop, so it survives a stop and
        // restart.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Unhandled ones, including the shuffle items after their mode is
     * set, go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll and track state are saved before expandPlaylist, so refreshAdapter can
                // scroll back to the saved row once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only with a playlist loaded; without one they fall through to
            // super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus a shareable URI of its current item.
            // Next comes the current item of this list, and last the app label. Example:
            // now-playing "Song" with shareable uri "u" gives listening_to("Song") + " u".
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getLabel(this, this.appLabelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // handled stays false, so super also receives the item after the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent whenever a service is known and always counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position and track state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 shows only the sections that have text. Dialog 3 starts fetching
     * the info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections share one rule. For an
                // empty value the heading, divider and text are all GONE. Otherwise all three are
                // VISIBLE and the text is set.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after layout, when the ScrollView
                    // knows its content height. Only this branch does it, so without a description
                    // the saved position is not reapplied.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio444935.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            // The pending item is captured in a local, so the callbacks below use this item even
            // after the field is cleared.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch stream metadata through DownloadTask, whose result goes to
                // Audio444935ItemCallback. Other items read track tags.
                if (trackItem.trackType.isLiveStream()) {
                    // lastFailedUrl holds a stream URI to skip. Only a different URI gets a metadata
                    // download; a matching one shows the dialog with empty metadata straight away.
                    if (differsFromLastFailed(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        DownloadTask.Listener shoutcastListener = new Audio444935ItemCallback(this, trackItem);
                        DownloadTask downloadTask = new DownloadTask(shoutcastListener);
                        this.currentTask = downloadTask;
                        downloadTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showShoutcastInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                // Used by both tag readers. It clears the fetch state, then posts the dialog swap:
                // dialog 3 is removed and the fields are filled, with empty album, artist and year
                // when trackInfo is null. The scroll resets to 0 and dialog 2 is shown.
                InfoCallback trackInfoListener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio444935.this.currentTask = null;
                        Audio444935.this.pendingTrackItem = null;
                        if (Audio444935.this.handler != null) {
                            Audio444935.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio444935.this.removeDialog(3);
                                    String title = trackInfo != null ? trackInfo.getTitle() : null;
                                    // A missing or empty tag title falls back to the item's own
                                    // title.
                                    Audio444935.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Audio444935.this.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
                                    Audio444935.this.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
                                    Audio444935.this.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
                                    Audio444935.this.trackInfoShoutcast = "";
                                    Audio444935.this.trackInfoDescription = trackItem.description;
                                    Audio444935.this.trackInfoScrollY = 0;
                                    Audio444935.this.showingTrackInfo = true;
                                    Audio444935.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Local assets are opened through the AssetManager with the list's folder as a
                // prefix. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                if (trackItem.isLocalAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.currentTask = assetInfoTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio444935.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other URI goes to FileInfoLoader, which reports through the same callback.
                FileInfoLoader fileInfoLoader = new FileInfoLoader(trackInfoListener);
                this.currentTask = fileInfoLoader;
                fileInfoLoader.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, as after a restore without one, the progress dialog is simply
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio444935.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem checkedItem2 = subMenu2.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (checkedItem2 != null) {
                    checkedItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types sent by requestRingtonePermission. A grant
     * sets that sound from pendingItemIndex. Example: code 2 granted with pending row 5 sets row 5
     * as the notification sound. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whether the permission was granted or not, so a denial ends the request.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Applies only to expandable lists. Status EXPANDED expands again from resources, and SAVED
     * reloads the JSON file with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio444935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The pending item is stored only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with a START intent and registers each receiver once, tracked by its null
     * field. It then refreshes the controls; until the service connects, that refresh shows the
     * idle look.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if no bind is active or requested. BIND_AUTO_CREATE creates the service when
        // it is not running.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.solleno.mggtp.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solleno.mggtp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solleno.mggtp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solleno.mggtp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solleno.mggtp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.solleno.mggtp.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs after registration; without a service yet, this shows the idle controls.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds, unregisters the three receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio444935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            // Unbinds even when only requested, because bindService was already called for that
            // request.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The title view and the seek bar are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * backgroundColor is the toolbar color, -1 when none. titleColor goes to applyThemeColor, where -1 means
     * use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this hook to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solleno.mggtp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solleno.mggtp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace this.playlist with the manager's list and sync it with the
     * service. NOT_LOADED starts an expansion from resources. SAVED is ignored, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it is true when the service has no
                // list or holds the list about to be replaced.
                boolean updateService = Audio444935.this.audioService != null
                        && (Audio444935.this.audioService.getPlaylist() == null
                        || Audio444935.this.audioService.getPlaylist().isSamePlaylist(Audio444935.this.playlist));
                // The stored modes are read before the swap and written onto the new list, so the
                // preferences override any modes in the loaded file.
                Playlist.RepeatMode repeatMode = Audio444935.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio444935.this.getShuffleMode();
                Playlist loadedPlaylist = Audio444935_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio444935.this.playlist = loadedPlaylist;
                    Audio444935.this.playlist.repeatMode = repeatMode;
                    Audio444935.this.playlist.shuffleMode = shuffleMode;
                    Audio444935.this.syncServicePlaylist(Audio444935.this.playlist);
                    Audio444935.this.refreshAdapter();
                    Audio444935.this.updateModeIndicators();
                    // Only the LOADED path writes the list back; the expand request sent by
                    // expandPlaylist() already asks the manager to save after expanding.
                    Audio444935.this.savePlaylist();
                    // The service is updated again here when it held the replaced list or none,
                    // even where syncServicePlaylist returned early.
                    if (updateService) {
                        Audio444935.this.audioService.setPlaylist(Audio444935.this.playlist);
                        Audio444935.this.audioService.retryCount = 0;
                    }
                    Audio444935.this.updatePlaybackUi();
                    if (Audio444935.this.audioService != null && Audio444935.this.isPlayingPlaylist()
                            && Audio444935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio444935.this.startBlinking();
                    }
                }
            } else if ("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built and expanded from resources,
                // which also shows the spinner.
                Audio444935.this.expandPlaylist();
            } else if ("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio444935.this.audioService != null
                        && (Audio444935.this.audioService.getPlaylist() == null
                        || Audio444935.this.audioService.getPlaylist().isSamePlaylist(Audio444935.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio444935.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio444935.this.getShuffleMode();
                Playlist expandedPlaylist = Audio444935_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio444935.this.playlist = expandedPlaylist;
                    Audio444935.this.playlist.repeatMode = repeatMode2;
                    Audio444935.this.playlist.shuffleMode = shuffleMode2;
                    Audio444935.this.syncServicePlaylist(Audio444935.this.playlist);
                    Audio444935.this.refreshAdapter();
                    Audio444935.this.updateModeIndicators();
                    if (updateService) {
                        Audio444935.this.audioService.setPlaylist(Audio444935.this.playlist);
                        Audio444935.this.audioService.retryCount = 0;
                    }
                }
                Audio444935.this.hideRefreshProgress();
            } else if (!"com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.solleno.mggtp.Audio444935.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws for a status that is not a PlaylistStatus name.
                        PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio444935.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely while the service holds a list other than this one.
            if (!Audio444935.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.solleno.mggtp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solleno.mggtp.extra.STATE");
                intent.getIntExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the progress. Stopped resets
                // progress and clears a real title. Playing refreshes the whole bar. Paused shows
                // the play button and starts blinking. Every state stops blinking except Paused.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio444935.this.audioService != null) {
                            Audio444935.this.setTrackTitleText(Audio444935.this.audioService.getNowPlayingText());
                        }
                        Audio444935.this.updatePlayPauseButtons(true);
                        Audio444935.this.stopBlinking();
                        if (Audio444935.this.seekBar != null) {
                            Audio444935.this.seekBar.setProgress(0);
                        }
                        Audio444935.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio444935.this.resetProgress();
                        Audio444935.this.updatePlayPauseButtons(false);
                        Audio444935.this.stopBlinking();
                        if (Audio444935.this.statusText != null && !Audio444935.this.statusText.equals(Audio444935.this.getString(R.string.no_track))) {
                            Audio444935.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio444935.this.updatePlaybackUi();
                        Audio444935.this.updatePlayPauseButtons(true);
                        Audio444935.this.stopBlinking();
                        break;
                    case Paused:
                        Audio444935.this.updatePlayPauseButtons(false);
                        Audio444935.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows.
                RecyclerView.Adapter adapter = Audio444935.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solleno.mggtp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio444935.this.seekBar != null) {
                    int position = intent.getIntExtra("com.solleno.mggtp.extra.SEEK_POSITION", 0);
                    Audio444935.this.seekBar.setProgress(position);
                    Audio444935.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped with a real title shown, the incoming
                // text is replaced by "".
                String stringExtra = intent.getStringExtra("com.solleno.mggtp.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio444935.this.getString(R.string.no_track);
                } else if (Audio444935.this.audioService != null && Audio444935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio444935.this.statusText != null && !Audio444935.this.statusText.equals(Audio444935.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio444935.this.setTrackTitleText(stringExtra);
            } else if (!"com.solleno.mggtp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solleno.mggtp.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored. An ERROR message, if present, replaces the title text.
                String stringExtra = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio444935.this.setTrackTitleText(stringExtra);
                }
            }
        }
    }

    /**
     * Background check that brings each item's cache record in line with caching policy, the files
     * on disk and the player's state. It reports whether anything changed, and onPostExecute then
     * rebinds the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before the task runs; every step reads the playlist and both services
         * through it.
         */
        Audio444935 activity;

        // Brings the cache states of the playlist's items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isQueuedDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is not on this list, an empty placeholder item stands in,
                    // so no row matches as the current item.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrackAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // The downloaded flag is cleared when caching is off or its file
                                // is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when queued downloads are enabled.
                                // Otherwise a PLAYING or STREAMING state on a row that is not
                                // current becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused. A stopped service leaves the row unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    service = this.activity.audioCacheService;
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag checks run, with no
                    // play-state updates.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are rebound only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
