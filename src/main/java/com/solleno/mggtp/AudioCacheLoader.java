/*
 * IntentService that handles each load request on its worker thread, one at a time. Receivers
 * listen for the local broadcast whose action ends in the result, with the file name and the
 * MERGE_AND_DELETE flag copied from the request.
 */
package com.solleno.mggtp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new map, registers the map with
 * AudioCacheService under the file's name, then reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.solleno.mggtp.extra.FILENAME");
    String result;
    // An empty or cut-off file makes readInt or readUTF throw EOFException, an IOException, so it
    // reports ERROR.
    try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
      AudioCacheMap map = new AudioCacheMap(null);
      map.readFrom(in);
      // Registration happens only after the whole file is read, so a failed read never leaves a
      // half-filled map registered.
      AudioCacheService.registerCacheMap(fileName, map);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent localIntent = new Intent("com.solleno.mggtp.AudioCacheLoader.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.solleno.mggtp.extra.FILENAME", fileName);
    // The flag is passed through unread and defaults to false.
    localIntent.putExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solleno.mggtp.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
