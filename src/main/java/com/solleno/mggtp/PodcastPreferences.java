/*
 * Reads no stored preference: getPlayerType ignores the context and returns a constant, so every
 * caller gets the same answer.
 */
package com.solleno.mggtp;

import android.content.Context;

/**
 * The playback preferences the screens read. STREAM is the only player type there is.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
