package com.lanvelin.dlloyd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with AudioCacheService.
 * The broadcast carries the start intent's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String event = "LOADED";
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.readFrom(file);
                AudioCacheService.putCacheMap(filename, map);
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanvelin.dlloyd.AudioCacheLoader.broadcast." + event).putExtras(intent));
    }
}
