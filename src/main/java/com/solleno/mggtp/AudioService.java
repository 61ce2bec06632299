package com.solleno.mggtp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. So far it holds only what the playlist managers call: the hooks through
 * which they hand it the playlists they load and expand, on their worker threads.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	// The latest loaded playlist of each playlist id.
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
	// Ids whose playlist was expanded since it was last loaded, so a loaded copy may be stale.
	private static final Set<String> expandedPlaylistIds = ConcurrentHashMap.newKeySet();

	static void notifyPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.playlistId != null) {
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
	public IBinder onBind(Intent intent) {
		return null;
	}
}
