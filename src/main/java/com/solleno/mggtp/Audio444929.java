/*
 * An Android screen that plays one fixed playlist through a bound playback service and mirrors
 * that service's state in a control bar and a track list. The playlist is either built directly
 * from resource arrays or, when some tracks can be expanded, requested from the playlist-manager
 * service as a saved JSON file and rebuilt by it if loading fails. onStart binds the playback
 * service and registers three local receivers, and onStop unbinds them. Service and manager
 * broadcasts drive the seek bar, title, buttons and list rows. Shuffle and repeat modes are kept
 * in shared preferences. Context-menu actions cover ringtones (behind a settings-then-storage
 * permission chain), sharing, caching and a track-info dialog filled by background tasks.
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

public class Audio444929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance. It is used only by isParentReachable to test whether the
     * "material" theme is selected.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

    /**
     * Obtained first thing in onCreate. The playback, ringtone and playlist-manager receivers are
     * all registered in onStart and unregistered in onStop through this in-process broadcaster.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Created on first use by showToast and then reused, so a quick series of mode changes
     * replaces the visible message instead of queueing a new toast for each one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view was missing. It is
     * saved as "StatusText", and the receiver and updatePlayerUi compare it with the no_track
     * string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Starting tint only. applyTheme, called at the end of onCreate and again when a toolbar
     * swatch arrives, replaces both colours before the controls are normally seen.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * that is still pending is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group id.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers a ringtone, notification or alarm request (type 1 to 3) and its track while the
     * user passes through the write-settings screen and the storage-permission dialog. A value of
     * -1 means nothing is pending, and every cancel, denial or completion path resets both fields
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. Runnables posted here from task callbacks therefore touch views
     * and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It stays at -1 when absent. onServiceConnected or updatePlaylistAdapter consumes it and
     * resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * flash while playback is paused. stopBlinking stops the ticks and forces the view visible
     * again, so the time is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set when the framework requests a non-configuration instance and cleared again in every
     * onPause.
     */
    private boolean retainedForConfigChange;
    private View trackInfoView;
    /**
     * The track-info fields below are written to the saved-state bundle and read back in onCreate,
     * so an open info dialog or an unfinished lookup survives recreation. showingTrackInfo is true
     * while dialog 2 is on screen, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up for dialog 3. A non-null value restored in
     * onCreate counts as restoring track info and keeps the playlist load from using its one-day
     * age limit.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it can be read and written off the main thread. It persists across
     * recreation under the key "LastBad7Html", and differsFromLastFailed compares live-stream URLs
     * with it.
     */
    volatile String lastFailedUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist has
     * expandable tracks and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed.
     * startRefresh and stopRefresh swap its action view between a spinner and nothing.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the menu exists. onCreateOptionsMenu then starts the
     * spinner, so a refresh begun during onCreate still shows progress.
     */
    private boolean startProgressWhenReady;
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready.
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Connection to the playback service. On connect it takes the service reference, refreshes the
     * controls, and reconciles playlists: an equal playlist already in the service replaces the
     * local one, otherwise the service is given the local one. It then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The reference held by the binder may yield null, so every use below checks
            // audioService first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled. If the service is already playing this
            // list, the seek bar, title and buttons appear at once.
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist())
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's own instance makes the activity and the service share
                    // one object, so its current index, playback state and modes stay in step
                    // without copying. The adapter is switched to the same instance.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the local one.
                    // Resetting retryCount and resume-on-load keeps any earlier retry or resume
                    // state from acting on this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay. Both are cleared, so
                // reconnecting after onStop does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Reads the modes from preferences again, so the icons match after the service may
            // have replaced the playlist.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it moves the service to the shared
     * "audio_cache.dat" store first and only then hands the per-screen "Audio444929_cache.dat"
     * file to mergeAndDelete, so the merged entries land in the shared store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio444929_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Progress ticker. Each run copies the service position into the seek bar and the elapsed-time
     * text, then posts itself again 1000 ms later only while the service reports playing. The
     * chain therefore ends on its own once playback pauses or stops, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private CacheManager cacheManager;

    int appLabelResId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver through this instance.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio444929_activity_title);

        // The control bar is inflated from a stub. Passing View.NO_ID as the inflated id leaves
        // the root of music_controls with the id it has in its own layout, and the stub is hidden
        // if inflation yields nothing.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlStub.inflate();
            if (controlsLayout == null)
                controlStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change. Previous, next and the two mode indicators only need their
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // The list is expected in every layout this screen uses. It is dereferenced here and later
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is resolved once, with -1 marking "not yet resolved".
        // buildListeningText's callers use it for the fallback share text.
        if (appLabelResId == -1) {
            appLabelResId = AppName.resolveResId(this);
        }
        boolean restoringTrackInfo;
        // On recreation, restoringTrackInfo becomes true if the info dialog was showing or a
        // lookup was still in flight. The other saved fields restore the dialog text, the spinner
        // request, the refresh item and the title bar.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // AutoPlayTrack request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three paths. If the manager is idle and some tracks are expandable, a load is requested.
        // If it is idle and none are expandable, the playlist is built here from the resource
        // arrays. If the manager is already busy, only the flags are updated and, during an
        // expansion, the spinner is started.
        if (!Audio444929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444929_track_types, R.array.Audio444929_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Worked value: on a fresh start the maximum age is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. When the info dialog is showing or being restored, 0 is
                // passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its template with the same path string, owner class and
                // modes, so both routes describe the playlist the same way.
                builder.path = "Audio444929/playlist_869848_739462_444929";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio444929_track_files, R.array.Audio444929_track_titles, R.array.Audio444929_track_descriptions, R.array.Audio444929_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the shared preferences, so the new list starts in the shuffle
                // and repeat state the user chose last.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start. On
            // recreation the saved "PlaylistIsExpandable" and "NeedRefreshAction" values stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio444929_track_types, R.array.Audio444929_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio444929_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to take colours from the toolbar theme. onToolbarSwatchReady
        // repaints later when a swatch colour arrives.
        applyTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                startService(intent);
            } else {
                return;
            }
            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service only when it is playing this screen's
            // playlist. Otherwise they just move the local cursor and redraw the rows, without
            // starting playback, and with no playlist at all they show an error toast.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode, not the
            // playlist's field, and confirms the change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, a stored ONE_TRACK becomes
            // ALL_TRACKS and shows the repeating_all_songs message.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as their item id and the action as their group id,
        // both set in onCreateTrackContextMenu. An id of -1 is passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group ids: 1, 2 and 3 request a ringtone, notification or alarm sound; 4 shares; 6 opens
        // track info; 11 downloads then plays; 12 queues a download; 13 cancels it; 14 and 15
        // play; 16 pauses; 17 stops; 18 rewinds; 19 deletes the cached file. A disabled or
        // unresolvable action falls through to the final return true, so it is still reported as
        // handled.
        switch (groupId) {
            case 1:
                // The ringtone chain runs in order: write-settings permission first (through
                // requestWriteSettingsPermission and onActivityResult), then storage permission,
                // then the ringtone service.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (allowShare) {
                    // The share text is built from the item's title, tags and shareable URL. If
                    // that yields nothing, it falls back to "listening to" plus the app label.
                    // With no playlist or no item, a toast is shown and no share intent is
                    // started.
                    String shareText = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            shareText = buildListeningText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        // Only records the item and opens the progress dialog. onPrepareDialog for
                        // id 3 starts the actual lookup.
                        gettingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator.next(): one for
                        // the auto-play intent and one for the playlist load intent.
                        int requestCode = RequestCodeGenerator.next();
                        // This local copy shadows the field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        // The play intent names AudioService directly and carries the track index,
                        // playlist id, manager action prefix, optional title and a PendingIntent
                        // that reloads "Audio444929_playlist.json". Wrapped in a PendingIntent, it
                        // is handed to the cache service so playback can start after the download
                        // finishes.
                        Intent autoPlayServiceIntent = new Intent("com.solleno.mggtp.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", trackIndex);
                        autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_MANAGER_PREFIX", Audio444929_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio444929_PlaylistManager.createLoadIntent(this, "Audio444929_playlist.json");
                        autoPlayServiceIntent.putExtra("com.solleno.mggtp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a live cache-service reference the download starts by a direct
                        // call. Otherwise the same request goes out as a DOWNLOAD intent with the
                        // autoplay flag and the PendingIntent as extras.
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solleno.mggtp.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.solleno.mggtp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            // Queues the download without autoplay, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY set to false. Live streams and items
                            // that cannot be cached are skipped.
                            cacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.solleno.mggtp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solleno.mggtp.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.solleno.mggtp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a live cache-service reference. Unlike groups 12 and 19, there
                // is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track. For any other row the selection is consumed without
                // effect.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.retryCount = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: {
                // Rewind: for the current track, seek the service to 0 and clear its stored
                // progress. For any other track, only clear the stored progress, which needs the
                // cache service. The list is redrawn only when one of these happened.
                boolean setProgress = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        setProgress = true;
                        audioService.retryCount = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            setProgress = true;
                        }
                    }
                    if (setProgress) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (cacheService != null) {
                            // Deletes by direct call or through a DELETE intent to
                            // AudioCacheService carrying the item URI.
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.solleno.mggtp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solleno.mggtp.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                // Group ids not listed above go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // Stores the request first, so onActivityResult can resume it after the system settings
        // screen returns with code 50. Cancel, the negative button or dismissing the dialog clears
        // both pending fields.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's package, named by
                        // this fixed "package:" URI.
                        intent.setData(Uri.parse("package:com.solleno.mggtp"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M) there is no per-app write-settings grant, so the result
     * stays true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * If storage permission is missing, either show the rationale dialog first or request it
     * directly. The request code is the type (1 to 3), which onRequestPermissionsResult maps back.
     * If the permission is already granted, the ringtone service starts at once and the pending
     * fields are cleared.
     */
    private void requestStoragePermission(final int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, which equals type as set
                                // at the start of this method.
                                ActivityCompat.requestPermissions(Audio444929.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types map to ringtone-service types: 1 → 1, 2 → 2, 3 → 4. These are the
            // values getRingtoneTypeName matches against RingtoneManager.TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM. For example, an alarm request (type 3) reaches
            // startRingtoneService with 4.
            switch (type) {
                case 1:
                    startRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startRingtoneService(trackIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons and tells them apart by the `which` argument. Back or
        // touching outside goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio444929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the "material" theme is selected.
        if (!themeChecker.isThemeSelected(this, "material")) return false;

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 means no swatch colour, so the control bar keeps its colour. The
        // title colour goes to applyTheme, where -1 again means "use the toolbar theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    private void updatePlaylistAdapter() {
        // Builds the adapter on the first call and afterwards only swaps its playlist. Then it
        // restores the scroll position saved under "listIndex" and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio444929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts something already playing. For example, with
                // another list playing and AutoPlayTrack 2, nothing starts and the request is
                // still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so there is nothing left to clear.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles. The age limit is passed through as given.
        Intent intent = new Intent("com.solleno.mggtp.Audio444929.PlaylistManager.action.LOAD", null, this, Audio444929_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444929_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Handles broadcasts from the playback service. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solleno.mggtp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.solleno.mggtp.extra.STATE");
                intent.getIntExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for null
                // or for any other string.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: the progress, buttons and blinking are reset, and the title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title comes from the service, the pause button is shown so
                    // the track can be interrupted while loading, and the position reads 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Playing: a full updatePlayerUi refresh resets the seek maximum and
                        // restarts the one-second progress ticker.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the per-track indicators follow
                // playback.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.solleno.mggtp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.solleno.mggtp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // replaced by "" unless the title currently reads no_track, so a finished track
                // does not leave its name behind.
                String text = intent.getStringExtra("com.solleno.mggtp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.solleno.mggtp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solleno.mggtp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solleno.mggtp.extra.ERROR_MESSAGE");
                // Error messages are shown in the title line and stay there until the next title
                // update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when a service is present, a local playlist exists and isSamePlaylist matches
     * them. Most UI decisions in this screen go through this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Both the blinker stop and the forced-visible step are skipped while currentTimeView has
        // not yet been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // onStop clears the cached seek bar, so it may need to be looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePlaybackState() {
        // Records the first fully visible row, with NO_POSITION stored as 0, plus the playback
        // state and current index, in this activity's private preferences. commit() writes
        // synchronously. updatePlaylistAdapter reads "listIndex" back.
        if (layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static loaded-playlist slot, so
        // setLoadedPlaylist must run before the SAVE intent is started. Success is reported as
        // PLAYLIST_SAVED.
        Intent intent = new Intent("com.solleno.mggtp.Audio444929.PlaylistManager.action.SAVE", null, this, Audio444929_PlaylistManager.class);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444929_playlist.json");
        Audio444929_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Places an empty template playlist with this screen's path and current modes in the
        // manager's slot, then passes the ids of the four resource arrays. SAVE_AFTER_EXPANDING
        // asks the manager to write the file itself. The spinner runs until PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.solleno.mggtp.Audio444929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio444929_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio444929/playlist_869848_739462_444929";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio444929_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio444929_track_files);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio444929_track_titles);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio444929_track_descriptions);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio444929_track_types);
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.FILENAME", "Audio444929_playlist.json");
        intent.putExtra("com.solleno.mggtp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * falls back to expanding from the resource arrays, and of the error statuses only
     * ERROR_EXPANDING does anything, stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old local one. The service is handed the new list only when it
                // had none or was playing the same list.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap, so any modes stored in the
                // loaded file are overridden by the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio444929_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistAdapter();
                    refreshModeIndicators();
                    // A loaded playlist is written back at once. The EXPANDED branch skips this
                    // because the manager was already asked to save after expanding.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio444929_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistAdapter();
                    refreshModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefresh();
            } else if ("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the freshly loaded playlist to the service, keeping the service's current track and
     * playback state where possible. Callers assign the loaded playlist to this.playlist first, so
     * isEqualTo() below compares the service's list with the loaded one.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareComparison() runs before isEqualTo(), so this call has to stay ahead of the
                // comparison.
                Playlist.prepareComparison();
                // When the service's list equals the loaded one, no index needs relocating and
                // only the playback state below is copied.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist, so it is left untouched and
                    // does not receive the loaded list.
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Locate the service's current item in the loaded playlist.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept as-is when it still points at the service's
                    // current item. Otherwise the current item is searched for in the loaded list,
                    // first as an item and then by URI. For example, index -1 with the current
                    // item's URI at position 5 in the loaded list gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOfItem(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the loaded list, such as -1 when the item is
                    // gone, leaves the loaded list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the rows show the right play or pause indicator
                // after the swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This step is also reached when the service has no playlist at all, which simply
            // gives it the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solleno.mggtp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached. The blinker and stopBlinking depend on this
        // cached field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text can be saved and
        // re-applied later. onStop and playTrack clear the cached view so the next call finds it
        // again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info lookup prevents its callback from posting dialog changes to a
        // destroyed screen. The service reference is dropped too; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause, so returning to the screen
        // restores the list position.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes of the same file
        // are not started.
        if (playlistIsExpandable && !Audio444929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding releases a finished bind as well as one still pending, so onStart can bind
        // cleanly next time.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            localBroadcast.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The seek bar and title views are dropped and looked up again after the screen restarts.
        // The spinner is stopped because the refresh item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered here. An EXPANDED status triggers another
        // expansion; a SAVED status loads the file with the one-day limit of 86,400,000 ms (24 *
        // 60 * 60 * 1000).
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio444929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running, and the connection callback completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.solleno.mggtp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solleno.mggtp.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering. Each onStart therefore registers at most one instance of each.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.broadcast.STATE_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.POSITION_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.TRACK_CHANGED");
            filter.addAction("com.solleno.mggtp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcast.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solleno.mggtp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solleno.mggtp.Audio444929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so the controls show their idle state until
        // onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * The mode is read from the shared "com.solleno.mggtp.AudioActivity" preferences, with OFF as
     * the default. The fallbacks below are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must be a RepeatMode constant, or valueOf throws. With nothing
            // stored, the default "OFF" gives OFF.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solleno.mggtp.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, the local playlist and the icon, then persists it under
        // "REPEAT_MODE" so getRepeatMode returns it from now on. Menu-driven changes pass null and
        // show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE", with SEQUENTIAL as the default name. A stored name
            // that is not a ShuffleMode constant makes valueOf throw.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the single cached toast gets the new text
        // and is shown again.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent colour. Every other
            // mode resets the plain shuffle icon and tints it with the dimmer indicator colour.
            switch (shuffleMode) {
                case SHUFFLE:
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled on each switch to SHUFFLE. Switching to SEQUENTIAL only
        // changes the mode field here and does not reorder anything.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when hasSameOrder reports that it
                    // differs from the local list. When the service holds the very instance this
                    // screen uses, the first shuffle has already reordered it.
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // ONE_TRACK shows the repeat-one icon in the accent colour, ALL_TRACKS the plain
            // repeat icon in the accent colour, and OFF or anything else the plain repeat icon in
            // the indicator colour.
            switch (repeatMode) {
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshModeIndicators() {
        // Both modes are read from preferences, not from the playlist, so the icons show what the
        // user last chose.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void applyTheme(int swatchTextColor) {
        // -1 means no swatch color: take the text color from the toolbar theme.
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchTextColor;
        }
        // The indicator colour defaults to the accent and becomes the theme's secondary text
        // colour derived from it when a toolbar theme resource exists. The view locals below
        // shadow the cached fields, so this method does not fill those caches.
        indicatorColor = accentColor;
        int themeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The scroll offset is written only while the info dialog is showing and its view exists.
        // Otherwise onCreate reads the default 0.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefresh() {
        // With no menu yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner when the menu is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        // Clears the pending request as well, so a later onCreateOptionsMenu does not restart the
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an icon in the toolbar. The refresh item is kept only
        // when the playlist can be expanded, and a spinner requested earlier starts here.
        if (showShareAction) {
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                m.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Each time the menu opens, the radio entry that matches the stored mode is
                // checked. OFF or any unlisted repeat mode checks repeat_mode_off.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the types 1 to 3 passed to ActivityCompat.requestPermissions. A
        // grant starts the ringtone service with 1, 2 or 4 for pendingTrackIndex; a denial does
        // nothing. The pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call. If the service is absent or plays another list,
        // every control is reset to the no-track state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            // The maximum is the track duration, so the progress values sent by the service and
            // the ticker map directly onto the bar.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is empty or shows no_track, so an error or status
            // message already in the title is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this list. The time text
                // follows the thumb in either case.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing is true and the service plays this list.
        // Exactly one of the two buttons stays visible.
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list can return to it, and
            // then expands the playlist again from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With a track loaded, the share text is "listening to" plus the service's
                // now-playing text, followed by the item's URL when it is shareable. With no track
                // loaded, the local current item is used. If both are empty, the text falls back
                // to the app label.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getLabel(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied, but the item is still reported as unhandled. The superclass
                // result therefore decides this method's return value.
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries take effect only when a playlist exists. Otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private String buildListeningText(AudioItem item) {
        // Tags are joined inside parentheses after the title. For example, title "T", artist "A"
        // and album "B" give "T (A, B)"; a title with no tags stays "T". A shareable URL is then
        // appended after a space. With no title, the text is the URL alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can fall back to the app's label.
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);
        return text;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        //noinspection ConstantConditions,SwitchStatementWithoutDefaultBranch
        switch (id) {
            // Dialog 2 inflates the info view and keeps it in trackInfoView, so onPrepareDialog
            // can fill it before each showing. OK and cancel clear showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a lookup task exists: it cancels the task, forgets
                // the item and removes dialog 3, so the next showDialog(3) builds a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        //noinspection ConstantConditions,SwitchStatementWithoutDefaultBranch
        switch (id) {
            case 2:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider line and text only when the value is non-empty, and is hidden
                // otherwise. An empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the dialog has laid out its
                                // content, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Every time the progress dialog is prepared it starts a lookup for
                // gettingTrackInfoItem. With no item the dialog is removed again and the failure is
                // reported.
                final AudioItem item = gettingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        // Posted through the handler so the error is handled after onPrepareDialog
                        // returns instead of inside it.
                        handler.post(new Audio444929ErrorRunnable(this));
                    }
                } else {
                    if (item.trackType.isLiveStream()) {
                        // A live-stream URL is fetched only when it differs from lastFailedUrl.
                        // Otherwise the dialog opens at once with empty stream info.
                        if (differsFromLastFailed(item.uri)) {
                            gettingTrackInfoItem = item;
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or destroying the screen can cancel it.
                            DownloadTask downloadTask = new DownloadTask(new Audio444929ItemCallback(this, item));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio444929InfoCallback listener = new Audio444929InfoCallback(this, item);
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                // Asset names are prefixed with the playlist folder when there is
                                // one. For example, folder "f" and URI "a.mp3" open "f/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the info dialog opens without tags, so nothing is left waiting.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio444929ResetRunnable(this, item));
                                }
                            }
                        } else {
                            // Tracks that are not bundled assets are read by URI with
                            // FileInfoLoader, using the same callback.
                            FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
                            trackInfoTask = fileInfoLoader;
                            fileInfoLoader.execute(item.uri);
                        }
                    }
                }
                break;
        }
    }

    /**
     * What Audio444929InfoCallback and Audio444929ResetRunnable do around showing the track info, as
     * showTrackInfo does it inline: drop the finished fetch, start the new dialog at the top, and
     * leave no item pending.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and item are cleared right away on the calling thread. The dialog work is
        // posted to the handler: remove the progress dialog, fill the fields, start at the top,
        // then show dialog 2.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String line = System.getProperty("line.separator");
        // The identity check against ShoutcastInfo.empty() handles the shared empty result: no
        // stream section and the plain title. Otherwise the song title follows the item title
        // after a blank line.
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            boolean hasTitle = shoutcastInfo.getSongTitle().length() > 0;
            trackInfoTitle = hasTitle ? item.title + line + line + shoutcastInfo.getSongTitle() : item.title;
            // A non-zero status selects the online text. The section then lists the current and
            // unique listeners, the peak, the maximum and the bitrate, one line each.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    line + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    line + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    line + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    line + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        // Artist, album and year are always emptied here, so those dialog sections stay hidden.
        // The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl. Null is never new.
     */
    private boolean differsFromLastFailed(String url) {
        if (url != null && !url.equals(lastFailedUrl)) {
            return true;
        }
        return false;
    }

    private boolean isCachedFileExisting(String filename) {
        boolean isExisting = false;
        // Needs a live cache-service reference and a non-empty name. The path comes from
        // getCacheFilePath, and only File.exists() on it counts.
        if (cacheService != null && filename != null && filename.length() > 0) {
            File file = new File(cacheService.getCacheFilePath(filename));
            if (file != null && file.exists())
                isExisting = true;
        } else {
            isExisting = false;
        }
        return isExisting;
    }

    private void startRingtoneService(int trackIndex, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index with an
        // item, not a live stream, and a phone radio for ringtones (type 1). Each failure shows a
        // toast and stops. SetRingtoneService reports back with the RINGTONE_SET or ERROR
        // broadcast.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.solleno.mggtp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.solleno.mggtp.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private boolean hasTelephony() {
        // When no TelephonyManager is available, the device is assumed to have telephony. Only
        // PHONE_TYPE_NONE makes this false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private String getRingtoneTypeName(int type) {
        int id;
        // Only the three RingtoneManager types are accepted, and any other value throws. This is
        // why the request type 3 reaches here as 4.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id is the action and its item id is the track index, which
        // onContextItemSelected reads back. The info entry needs an item, the ringtone entry also
        // needs telephony, and an invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative indexes coming from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The playlist cursor moves before the item is fetched, so it stays moved even when the
        // adapter returns no item and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }
        // Without a service nothing plays. With one, the service gets the playlist and a play
        // intent for the position, and the cached title view is dropped so the next title update
        // finds it again. If the connection is not bound, the play intent is also used to bind,
        // and the connection callback refreshes the controls.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solleno.mggtp.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Matches the cache service's per-track records against the files on disk, the cache policy and
     * current playback. The result tells onPostExecute whether the list needs redrawing. activity
     * must be set before execute, because doInBackground uses it on the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * A reference to the owning screen, read on the worker thread by doInBackground and on the
         * UI thread by onPostExecute.
         */
        Audio444929 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queuedDownloadEnabled = CachePolicy.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.emptyItem() stands in for the current item, so no
                    // row in this list counts as playing.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean sameItem = audioItem.isSameTrackAs(serviceItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A cached entry is demoted when caching is off or its file has
                                // gone missing.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached only when caching is on and
                                    // the file exists. Otherwise it is reset to NONE.
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With queued downloads on, queued entries are handed to queueDownload()
                                // again, except live streams and items that cannot be cached.
                                if (queuedDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            activity.cacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // when it is not the service's current item in this playlist.
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. In any other state it is left as it is.
                            if (samePlaylist && sameItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag and DOWNLOADED checks apply.
                    // Every other entry is skipped.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boolean tells onPostExecute whether any cache record changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // Runs on the UI thread. The list is redrawn only when the pass was not cancelled and
            // changed something.
            Boolean changed = (Boolean) data;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
