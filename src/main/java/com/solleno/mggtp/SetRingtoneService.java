/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and ringtone type from extras named with PREFIX. store copies the bytes and
 * registers them in the media store, and report broadcasts the outcome and posts the toast to the
 * main thread. The two media-store paths differ by Android version. From Q the entry is created
 * first and written through the resolver; before Q the file is written to the public folder first.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The track (an asset or a remote
 * file) is copied into the shared audio collection, in the Ringtones, Notifications or Alarms
 * folder, and set as the default for its type. It reports RINGTONE_SET or ERROR by local
 * broadcast and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of both the extra names read here and the broadcast actions sent, for example PREFIX
	 * + "ERROR".
	 */
	private static final String PREFIX = "com.solleno.mggtp.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the track becomes the phone ringtone. The label and the folder use
		// the same fallback: any type other than alarm or notification counts as ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String label = getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
		// A live stream has no file to copy, so it is refused before any I/O.
		if (item.trackType.isLiveStream()) {
			report("ERROR", getString(R.string.unable_to_set_live_stream, label));
			return;
		}
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
			report("RINGTONE_SET", getString(R.string.sound_set, item.title, label));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			report("ERROR", getString(R.string.unable_to_set_sound, label));
		}
	}

	/**
	 * Copies the track into the audio collection and returns its content URI.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Takes the part after the last slash, so "sounds/bell.mp3" gives "bell.mp3". A URI
		// without a slash is taken whole, since lastIndexOf returns -1.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// An unknown extension falls back to the audio wildcard type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// An asset is opened inside the folder when one is given: folder "tones" and uri
		// "bell.mp3" open "tones/bell.mp3". Any other track is read from its URL. The stream is
		// opened before the try, so the finally only closes a stream that did open.
		InputStream in = item.isLocalAsset() ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("Not added to the media store: " + name);
				// copy closes the output stream itself, so the entry is fully written before its
				// URI is returned.
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			// Before Android 10 the file is written to the folder, then added to the media
			// store by its path, replacing an earlier entry of that path.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri uri = resolver.insert(collection, values);
			if (uri == null)
				throw new IOException("Not added to the media store: " + file);
			return uri;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			// The output is closed even when a read or a write fails; the input stays the caller's
			// to close.
			out.close();
		}
	}

	private void report(String event, final String text) {
		Intent intent = new Intent(PREFIX + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries no extras, so receivers tell the outcome from the action alone.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// The toast is built on the main looper instead of on this worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
