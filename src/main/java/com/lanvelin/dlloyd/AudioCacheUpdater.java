package com.lanvelin.dlloyd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is downloaded at
 * PATH in AUDIO_CACHE_FILENAME (its registered map if it has one, else the file), and the file is
 * saved. The broadcast carries the start intent's extras, KEY, PATH and the autoplay ones.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String event = "ERROR";
        if ("com.lanvelin.dlloyd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.lanvelin.dlloyd.extra.KEY");
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                map.put(key, intent.getStringExtra("com.lanvelin.dlloyd.extra.PATH"));
                map.put(key, true);
                map.put(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(file);
                event = "SAVED";
            } catch (IOException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast." + event).putExtras(intent));
    }
}
