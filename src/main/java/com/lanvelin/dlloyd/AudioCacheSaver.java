package com.lanvelin.dlloyd;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, and Android
     * requires such a service to call startForeground.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanvelin.dlloyd.AudioCacheSaver.broadcast." + event).putExtras(intent));
    }
}
