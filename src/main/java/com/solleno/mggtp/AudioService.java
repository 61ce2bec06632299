/*
 * Plays one playlist's tracks through a single MediaPlayer and reports every change by local
 * broadcast. onStartCommand routes the start intents. A PLAY for a playlist the service does not
 * hold fires the manager's load intent and waits for its PLAYLIST_LOADED broadcast, then takes the
 * playlist from the static map the manager filled through notifyPlaylistLoaded. startTrack
 * releases the old player and prepares the next one asynchronously, and onPrepared, onCompletion
 * and onError carry the chain on. setState is the one place that writes the state, mirrors it into
 * the shared Playlist, switches foreground mode and broadcasts STATE_CHANGED.
 */
package com.solleno.mggtp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. A screen binds to it (with any action), hands it its Playlist and starts
 * it with PLAY, PAUSE, STOP, PREVIOUS or NEXT; it plays the playlist's tracks with a MediaPlayer
 * and reports by local broadcast. The playlist managers hand it the playlists they load and
 * expand through the static hooks, on their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.solleno.mggtp.audio.action.";
	private static final String EXTRA_PREFIX = "com.solleno.mggtp.extra.";
	private static final String BROADCAST_PREFIX = "com.solleno.mggtp.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	// A live stream that fails is prepared again this many times before the error is reported.
	private static final int MAX_RETRIES = 3;

	// The latest loaded playlist of each playlist id.
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
	// Ids whose playlist was expanded since it was last loaded, so a loaded copy may be stale.
	private static final Set<String> expandedPlaylistIds = ConcurrentHashMap.newKeySet();

	// Retries of the failing live stream; the screens reset it with each user action.
	public int retryCount;

	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Ordinal of PlayerType. It is kept from the last PLAY that carried one and sent back in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType = PlayerType.STREAM.ordinal();
	private Playlist playlist;
	private AudioItem currentItem;
	// The asset path or URL the current item plays from.
	private String currentSource;
	private String nowPlayingText;
	/**
	 * True only between onPrepared and the next releasePlayer, so position and duration are asked
	 * of the player only once it is prepared.
	 */
	private boolean trackLoaded;
	// A PLAY for a playlist the service does not hold waits until its manager has loaded it.
	private boolean resumeOnLoad;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver playlistLoadedReceiver;

	static void notifyPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.playlistId != null) {
			// A new load removes the id from expandedPlaylistIds, so only expansions made after
			// this load stay marked.
			loadedPlaylists.put(playlist.playlistId, playlist);
			expandedPlaylistIds.remove(playlist.playlistId);
		}
	}

	/**
	 * Receives the playlist that was expanded (the shell), not the expanded copy.
	 */
	static void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null && playlist.playlistId != null)
			expandedPlaylistIds.add(playlist.playlistId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW keeps the ongoing playback notification from making a sound.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Frees the player and its wake lock. It also drops the receiver of a PLAY still waiting
		// for its playlist, so a later load broadcast reaches nothing.
		releasePlayer();
		if (playlistLoadedReceiver != null)
			broadcaster.unregisterReceiver(playlistLoadedReceiver);
		super.onDestroy();
	}

	/**
	 * The screens bind with START or with the PLAY intent they also start, so the action does not
	 * matter here.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An unknown or missing action is ignored. START_NOT_STICKY asks the system not to
		// recreate the service after killing it.
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
			skip(false);
		else if (getNextAction().equals(action))
			skip(true);
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given object itself, so the screen and the service share its index and modes.
	 * Playback goes on until the next PLAY.
	 */
	public void setPlaylist(Playlist playlist) {
		// Only a move to a different playlist id marks the old object Stopped, so anything reading
		// that object's playbackState sees it as no longer playing. The player itself keeps
		// running.
		if (this.playlist != null && !this.playlist.isSamePlaylist(playlist))
			this.playlist.playbackState = PlaybackState.Stopped;
		this.playlist = playlist;
	}

	/**
	 * The item being played or prepared, null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the current item plays from the network.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isLocalAsset();
	}

	public boolean isTrackLoaded() {
		return trackLoaded;
	}

	/**
	 * In milliseconds; -1 while no track is loaded.
	 */
	public int getCurrentPosition() {
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 while no track is loaded or for a live stream.
	 */
	public int getDuration() {
		return trackLoaded ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
	}

	public void seekTo(int millis) {
		if (trackLoaded) {
			player.seekTo(millis);
			// The broadcast carries the requested position, not the one the player settles on.
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			broadcaster.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/**
	 * The screens set the shuffle mode on the playlist itself.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	/**
	 * False cancels a PLAY still waiting for its playlist to load.
	 */
	public void setResumeOnLoad(boolean resumeOnLoad) {
		this.resumeOnLoad = resumeOnLoad;
	}

	private void play(Intent intent) {
		// Each PLAY may switch the player type; without the extra, the previous one stays.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A playlist id the service does not hold takes the loading path. No id, or the id of the
		// held playlist, plays at once from the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			resumeOnLoad = true;
			// Only one pending load is followed. The earlier receiver is removed so that its late
			// broadcast cannot start an outdated request.
			if (playlistLoadedReceiver != null)
				broadcaster.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = new PlaylistLoadedReceiver();
			IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
			// An IntentFilter matches only when every category of the broadcast is in the filter,
			// so DEFAULT is added for broadcasts that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(playlistLoadedReceiver, filter);
			// Asks the manager to load. If the pending intent was cancelled nothing will load, so
			// the wait is called off.
			try {
				((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
			} catch (PendingIntent.CanceledException e) {
				resumeOnLoad = false;
			}
		} else
			playTrack(index);
	}

	/**
	 * Plays the track at the index, or the first in play order when the index is not valid. The
	 * track already playing goes on, a paused one resumes.
	 */
	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		// An out-of-range index such as -1 or size() resets to no current track, and moveToNext
		// from -1 then gives the first position of the play order. That is row 0 in SEQUENTIAL and
		// playOrder[0] in SHUFFLE.
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			index = playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		}
		playlist.setCurrentIndex(index);
		// Compares source paths rather than item objects, so the same file is not restarted. A
		// player that is still preparing is left alone.
		if (player != null && sourceOf(playlist.getItem(index)).equals(currentSource)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else
			startTrack(playlist.getItem(index));
	}

	/**
	 * At either end of the list without ALL_TRACKS the index stays, and so does the track.
	 */
	private void skip(boolean forward) {
		if (playlist == null)
			return;
		int index = playlist.getCurrentIndex();
		int next = forward ? playlist.moveToNext(Playlist.AdvanceReason.MANUAL) : playlist.moveToPrevious();
		// Both moves have already updated the playlist's index. An unchanged index means an end
		// was reached without ALL_TRACKS, or a one-track list wrapped onto itself, so nothing
		// restarts.
		if (next != index && playlist.isValidIndex(next))
			startTrack(playlist.getItem(next));
	}

	private String sourceOf(AudioItem item) {
		// Asset uris are relative to the playlist folder: folder "Audio444952" and uri "a.mp3"
		// give "Audio444952/a.mp3". Network uris are used as they stand.
		if (item.isLocalAsset() && playlist.folder != null && playlist.folder.length() > 0)
			return playlist.folder + "/" + item.uri;
		return item.uri;
	}

	private void startTrack(AudioItem item) {
		// Releasing first keeps a single MediaPlayer alive and sets trackLoaded to false before
		// the broadcasts below go out.
		releasePlayer();
		currentItem = item;
		currentSource = sourceOf(item);
		// An empty or missing title falls back to the uri.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcaster.sendBroadcast(textIntent);

		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		// A partial wake lock keeps the CPU running while the screen is off during playback.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing already makes the service foreground (see setState) before the possibly slow
		// asynchronous prepare.
		setState(PlaybackState.Preparing);
		try {
			if (item.isLocalAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(currentSource);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// setDataSource has taken the descriptor by this point, so it is closed at once.
				afd.close();
			} else
				player.setDataSource(currentSource);
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset, a bad URL or a player in the wrong state all end in fail(), which
			// stops the service and broadcasts ERROR.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		trackLoaded = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = playlist;
		// With TRACK_ENDED, ONE_TRACK returns the same index, and startTrack then restarts the
		// same track. At the end without ALL_TRACKS the index becomes -1 and the service stops.
		if (list != null && list.isValidIndex(list.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)))
			startTrack(list.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only live streams are retried, with up to MAX_RETRIES (3) restarts before fail(). This
		// class only increments retryCount, so the count carries across tracks until it is reset
		// from outside.
		if (currentItem.trackType.isLiveStream() && retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack(currentItem);
		} else
			fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would advance the playlist.
		return true;
	}

	private void pause() {
		// Pausing while preparing or stopped does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Keeps the playlist, so the screens still take the Stopped broadcast as theirs.
	 */
	private void stop() {
		releasePlayer();
		currentItem = null;
		currentSource = null;
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
		// stopSelf ends the started state; a bound service lives on until its clients unbind.
		stopSelf();
	}

	/**
	 * Stops first, so the error text the screens show is not blanked by the Stopped broadcast.
	 */
	private void fail() {
		// The message is built before stop() clears nowPlayingText.
		String message = getString(R.string.unable_to_play_track, nowPlayingText);
		stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		trackLoaded = false;
	}

	/**
	 * Foreground with its notification while preparing or playing; a paused track leaves the
	 * notification up.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// Paused calls stopForeground(false), which drops only the foreground status. Only Stopped
		// removes the notification.
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
			startForeground(R.id.audio_playback_notification, buildNotification());
		else
			stopForeground(newState == PlaybackState.Stopped);
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Opens the screen that owns the playlist.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
			intent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild update the one pending
			// intent instead of adding another.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		// Every broadcast carries the DEFAULT category, so receivers can filter on it together
		// with the action.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Plays the pending track once the manager broadcasts that its playlist is loaded; the
	 * manager handed the playlist itself to notifyPlaylistLoaded just before.
	 */
	private class PlaylistLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra key is fixed here, while the filter action is built from the prefix that
			// PLAY supplied.
			String playlistId = intent.getStringExtra("com.solleno.mggtp.PlaylistManager.extra.PLAYLIST_ID");
			Playlist loaded = (playlistId != null) ? loadedPlaylists.get(playlistId) : null;
			// Skips loads of other playlists, loads after setResumeOnLoad(false), and broadcasts
			// whose playlist never reached notifyPlaylistLoaded. Clearing resumeOnLoad first keeps
			// a repeated broadcast from replaying the track.
			if (resumeOnLoad && loaded != null && playlistId.equals(pendingPlaylistId)) {
				resumeOnLoad = false;
				setPlaylist(loaded);
				playTrack(pendingTrackIndex);
			}
		}
	}
}
