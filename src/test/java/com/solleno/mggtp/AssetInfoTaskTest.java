/*
 * Checks that AssetInfoTask reads a file's metadata tags into a TrackInfo, with Robolectric's
 * shadow retriever answering in place of real media parsing. The read helper registers the wanted
 * tags under the data source built from the same descriptor, offset and length the task is handed.
 * It then runs the task and pumps the main looper until the task's callback has posted exactly one
 * result. The two tests check the four tag fields, and the null result for a file with no tags.
 */
package com.solleno.mggtp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

	/** Runs an AssetInfoTask on a file that the host's retriever knows the given tags of. */
	private static List<TrackInfo> read(int[] keys, String... values) throws Exception {
		// An empty temp file is enough: only its descriptor, offset 0 and length 0 matter, because
		// the shadow retriever answers from the metadata registered for that data source.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// keys and values are paired by index, so values needs at least keys.length entries or the
		// loop throws.
		for (int i = 0; i < keys.length; i++)
			ShadowMediaMetadataRetriever.addMetadata(
					DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), keys[i], values[i]);
		List<TrackInfo> results = new ArrayList<>();
		new AssetInfoTask(results::add).execute(afd);
		// The task works off the main thread and delivers through the main looper, which the test
		// must idle itself. Polling every 20 ms for up to 10 seconds lets the background work
		// finish and then runs the posted callback.
		for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(1, results.size());
		return results;
	}

	@Test
	public void givesTheAssetsTags() throws Exception {
		TrackInfo info = read(new int[] { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR },
				"Song", "Artist", "Album", "1999").get(0);
		assertEquals(Arrays.asList("Song", "Artist", "Album", "1999"), Arrays.asList(info.getTitle(), info.artist, info.album, info.year));
	}

	@Test
	public void givesNullWithoutTags() throws Exception {
		// With no keys registered, the task hands its callback null rather than an empty
		// TrackInfo.
		assertNull(read(new int[0]).get(0));
	}
}
