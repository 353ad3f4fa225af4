/*
 * Keeps one audio cache map selected, starts audio downloads into it and coordinates separate
 * loader, saver, downloader and updater services through in-process broadcasts. Commands arrive
 * through onStartCommand or the bound-service methods. Results come back to four receivers
 * registered in onCreate, which update the map, the pending-download set and the active-download
 * counter, then re-broadcast AudioCache events to listeners. A static filename-to-map registry
 * lets the other services find maps by name. A foreground notification stays up while downloads
 * are counted; when the count reaches zero the current map is saved if changed and the
 * notification is removed.
 */
package com.lanvelin.dlloyd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListener so a bound client can receive every item status change through
 * setStatusCallback, in addition to the local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra: a plain
     * load that replaces the selected cache, or a merge that folds another file's map into the
     * current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded map is not carried in the intent; it is looked up in the static registry
            // by the FILENAME extra.
            if ("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean delete = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.MERGE_AND_DELETE", false);
                    if (delete) {
                        // merge the loaded cache into the current one, then delete its file
                        if (filename!=null && filename.length()>0 && !filename.equals(currentFilename)) {
                            // Example: currentFilename "a" and filename "b". Map "b" takes in the
                            // entries of the in-memory cache, then becomes the cache registered
                            // under "a", file "b" is deleted and the registry key "b" is dropped.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap!=null) {
                                // The loaded map has no listeners of its own, so it gets this
                                // service's listeners before it becomes the active cache.
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                // Merging is skipped when the loaded map is already the active
                                // cache or when no cache exists, because there is nothing to fold
                                // in.
                                if (loadedMap != cache && cache != null) {
                                    loadedMap.merge(cache);
                                }
                                cache = loadedMap;
                                // Registering the merged map under currentFilename makes later
                                // saves of the current file write the combined content.
                                putCacheMap(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // result is not used
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Records a "notfound_" flag for the removed file in the service's
                                // private preferences, the same flag a merge-mode FILE_NOT_FOUND
                                // sets.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename!=null && filename.length()>0) {
                                    if (cacheMaps!=null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Moving lastChangeTime ahead of lastSaveTime makes isDirty true,
                                // so the next saveCurrent writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Only a load of the currently selected file is applied. A result for a
                        // file that is no longer selected is ignored, but the load has still ended.
                        if (filename.equals(currentFilename)) {
                            // Passing true makes selectCache merge the entries held in memory
                            // during the load into the map the loader registered, when the two
                            // differ.
                            selectCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // loadingFilename is cleared whether or not the result was applied, so a
                        // later loadFile for the same name is no longer skipped.
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                // Only the load that is still in flight is reported. A cancellation for any other
                // name is dropped silently.
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences. markNotFound
                // ignores a null or empty name.
                if (delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are not reported to listeners.
                if (!delete) {
                    if (filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes ends the save only when it names
     * the file in savingFilename, then starts a queued load of nextFilename if one is set. The
     * save is cleared first so the load is not held up behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // Only a successful save updates lastSaveTime, so after a cancelled or failed
                    // save isDirty stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (nextFilename!=null && nextFilename.length()>0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename!=null && nextFilename.length()>0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename!=null && nextFilename.length()>0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra is the cache file that was
     * selected when download() started the job. isLoaded is true when that file is still the
     * current one; events for another file are still applied when their URL is already a key in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.AUDIO_CACHE_FILENAME");
            boolean isLoaded = filename!=null && filename.equals(currentFilename);
            if ("com.lanvelin.dlloyd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0 &&
                        (isLoaded || cache.containsKey(fromUrl))) {
                    String toPath = intent.getStringExtra("com.lanvelin.dlloyd.extra.TO_PATH");
                    cache.put(fromUrl, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            }
            if ("com.lanvelin.dlloyd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isLoaded || cache.containsKey(fromUrl)) {
                        String toPath = intent.getStringExtra("com.lanvelin.dlloyd.extra.TO_PATH");
                        // The boolean flag set here is the one deleteCachedFile resets to false
                        // after removing the file.
                        cache.put(fromUrl, true);
                        cache.put(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean fireAutoplay = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.AUTOPLAY", false);
                        if (fireAutoplay) {
                            // The pending intent supplied to download() is fired on completion. A
                            // cancelled pending intent is ignored.
                            PendingIntent autoplay = intent.getParcelableExtra("com.lanvelin.dlloyd.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        boolean needsServiceDecrement = isLoaded || isPending(fromUrl);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                // The set is set back to null when it empties, so a null set means
                                // no pending downloads and isPending handles that case.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // Example: two downloads started bring activeDownloads to 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, saves the current map if dirty and removes the notification.
                        // The value is clamped at zero so extra end events cannot push it
                        // negative.
                        if (needsServiceDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run even after the block above, when the URL was also a key in the
                    // current map. The updater later replies with its own SAVED, CANCELLED or
                    // ERROR, handled by AudioCacheUpdaterReceiver.
                    if (!isLoaded) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.lanvelin.dlloyd.extra.TO_PATH");
                        // Without a target cache file, URL and destination path the updater has
                        // nothing to record, so the event ends here.
                        if (filename == null || fromUrl == null || toPath == null || filename.isEmpty() || fromUrl.isEmpty() || toPath.isEmpty()) {
                            return;
                        }
                        Intent downloadedIntent = new Intent("com.lanvelin.dlloyd.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras, including any autoplay request, are
                        // copied, so the updater's SAVED reply can fire autoplay too.
                        downloadedIntent.putExtras(intent.getExtras());
                        downloadedIntent.putExtra("com.lanvelin.dlloyd.extra.AUDIO_CACHE_FILENAME", filename);
                        downloadedIntent.putExtra("com.lanvelin.dlloyd.extra.KEY", fromUrl);
                        downloadedIntent.putExtra("com.lanvelin.dlloyd.extra.PATH", toPath);
                        ContextCompat.startForegroundService(
                            AudioCacheService.this, downloadedIntent);
                    }
                }
            }
            // PROGRESS only updates the shared notification. It does not touch the map or the
            // counters.
            if ("com.lanvelin.dlloyd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isLoaded || cache.containsKey(fromUrl)) {
                        long current = intent.getLongExtra("com.lanvelin.dlloyd.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lanvelin.dlloyd.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.lanvelin.dlloyd.extra.TO_PATH");
                        String text = "";
                        if (path != null) {
                            // The displayed text is the part of the path after the last slash, or
                            // after the last backslash if there is no slash. Example:
                            // "/data/files/song.mp3" shows "song.mp3", and a path with neither
                            // separator is shown whole.
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            text = path;
                            if (slashIndex >= 0) {
                                slashIndex++;
                                text = path.substring(slashIndex);
                            }
                        }
                        // The cached builder is reused, so this text and progress stay on the
                        // notification until another event changes them.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) total, (int) current, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.lanvelin.dlloyd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isLoaded || cache.containsKey(fromUrl)) {
                        cache.put(fromUrl, CacheItem.Status.CANCELLED);
                        // As with DOWNLOADED, a cancellation lowers the counter only for the
                        // current cache file or for a URL this service marked as pending.
                        boolean needsServiceDecrement = (isLoaded || (pendingDownloads!=null && pendingDownloads.contains(fromUrl)));
                        if (isLoaded || needsServiceDecrement) {
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.lanvelin.dlloyd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isLoaded || cache.containsKey(fromUrl)) {
                        cache.put(fromUrl, CacheItem.Status.ERROR);
                        String extra = intent.getStringExtra("com.lanvelin.dlloyd.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in the FILE extra of the AudioCache ERROR
                        // broadcast. Otherwise broadcastError sends an empty FILE.
                        if (extra!=null && extra.length()>0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lanvelin.dlloyd.extra.FILE", extra);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean needsServiceDecrement = (isLoaded || (pendingDownloads!=null && pendingDownloads.contains(fromUrl)));
                        if (isLoaded || needsServiceDecrement) {
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache file that was not
     * the current one. Only URLs still in pendingDownloads lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0) {
                    String toPath = intent.getStringExtra("com.lanvelin.dlloyd.extra.PATH");
                    boolean fireAutoplay = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.AUTOPLAY", false);
                    if (fireAutoplay) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.lanvelin.dlloyd.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUrl)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches. The pending check only decides
                        // whether the counter and the notification are updated.
                        broadcastDownloaded(fromUrl, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isPending(fromUrl)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.lanvelin.dlloyd.extra.KEY");
                if (fromUrl!=null && fromUrl.length()>0) {
                    if (isPending(fromUrl)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every AudioCache broadcast goes through it, so the broadcasts reach only
     * receivers registered in this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private CacheStatusListener.StatusCallback externalListener;
    /**
     * The file whose load is in flight, or "" when none. loadFile skips a repeat request for the
     * same name, and loader results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * The file whose save is in flight, or "" when none. Saver results that name another file are
     * ignored.
     */
    private String savingFilename;
    /**
     * The cache counts as dirty when the last change is newer than the last successful save. Both
     * start at 0, so a new service is clean until a change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * A file to load once the current save ends. It is cleared when loadFile or a LOADED result
     * handles that name.
     */
    private String nextFilename = "";
    /**
     * URLs whose download was started and has not yet ended. Created lazily and set to null
     * whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * The registry key of the active cache. It stays "" until selectCache picks a file.
     */
    String currentFilename = "";
    /**
     * Counts download requests holding the foreground notification. Each download() call past the
     * pending check adds one, and each end event or endUnstartedDownload takes one away.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared by every instance of this service and reachable from the loader and
     * saver services by filename. Created lazily as a ConcurrentHashMap so it can be read and
     * written from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Declared before cache because instance fields are initialized in textual order, so the map
     * built at the cache field already gets this listener and not null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // A failed deletion is reported as an error message carrying the URI and the
                // formatted path.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
            }
        }
    };

    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change from the active map marks the cache dirty, is broadcast locally, then is
     * passed to the bound client's callback if one is set.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback () {
        @Override
        public void onStatusChange(String path, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(path, newStatus);
            if (externalListener != null) {
                externalListener.onStatusChange(path, newStatus);
            }
        }
    };

    /**
     * Each call adds to the counter. Calling startForeground again with the same id replaces the
     * notification and does not add a second one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for filename. A null or empty filename leaves the registry
     * unchanged.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename!=null && filename.length()>0 && cacheMaps!=null) ? cacheMaps.get(filename) : null;
    }

    /**
     * The map is registered under filename before the saver starts, because the saver receives
     * only the name. A second request for the file already saving is skipped. A request for
     * another file replaces savingFilename, so the earlier save's result is then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.lanvelin.dlloyd.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skipped when nothing changed since the last successful save.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaving(currentFilename, cache);
        }
    }

    private void broadcastStatusChange(String path, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILE", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: lastChangeTime 1000 and lastSaveTime 900 make it dirty. A SAVED result at 1200
     * makes it clean until the next change.
     */
    private boolean isDirty() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Built once and kept. It uses the "audio_cache" channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a URL that is already present, so repeated DOWNLOADING events keep one
     * entry.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Saves the active map under any filename, whether or not it is dirty. Only saves started
     * through saveCurrent check isDirty.
     */
    final void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * With no registered map for filename, an empty map becomes active at once and a load is
     * requested. The LOADED result, which needs filename to be current, then calls back here with
     * immediate true. With a registered map, it becomes active. If immediate is set, it first
     * takes in the outgoing cache's entries, but only when it is a different object.
     */
    final void selectCache(String filename, boolean immediate) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (immediate && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set after the load request and before its result can arrive, so the LOADED handler sees
        // this name as current and applies it.
        currentFilename = filename;
    }

    /**
     * Requests a load with a plain startService, unlike the saver and updater, which are started
     * as foreground services. A request for the file already loading is dropped.
     */
    final void loadFile(String filename) {
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanvelin.dlloyd.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both loader and saver cancellations. The FILENAME extra tells listeners which file
     * was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty FILE extra tells listeners the error is not tied to a specific item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvelin.dlloyd.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.dlloyd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false for a null URI and when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
    }

    /**
     * Plain download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already stored with an existing file, or a
     * download was started. Returns false when there is no cache, the URI is empty, or no network
     * is available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean advanceNext, PendingIntent fireIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // The foreground notification and the counter increment happen before the cache and
        // network checks. A request that starts no download lowers the count again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            // Reuse needs both an entry that contains reports as stored and a file that still
            // exists at its path. Otherwise the URL is downloaded again.
            if (!overwrite && cache.contains(fromUri)) {
                final String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.put(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    endUnstartedDownload();
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is queued and given a fresh path in the cache directory, which is
                // created if needed. The downloader is sent the path the map now holds.
                cache.put(fromUri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                final String toPath = cache.createPath(fromUri);
                cache.put(fromUri, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.lanvelin.dlloyd.extra.FROM_URI", fromUri);
                downloader.putExtra("com.lanvelin.dlloyd.extra.TO_PATH", cache.getPath(fromUri));
                downloader.putExtra("com.lanvelin.dlloyd.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.lanvelin.dlloyd.extra.AUTOPLAY", advanceNext);
                // Tags the job with the current cache file, which FileDownloaderReceiver compares
                // with currentFilename to compute isLoaded.
                downloader.putExtra("com.lanvelin.dlloyd.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.lanvelin.dlloyd.extra.TIMESTAMP", System.currentTimeMillis());
                if (fireIntent != null) {
                    downloader.putExtra("com.lanvelin.dlloyd.extra.AUTOPLAY_INTENT", fireIntent);
                }
                downloader.putExtra("com.lanvelin.dlloyd.extra.OVERWRITE", false);
                // Lists text/html as an unacceptable type to the downloader, next to the audio
                // Accept header.
                ArrayList<String> unaccepted = new ArrayList<>();
                unaccepted.add("text/html");
                downloader.putStringArrayListExtra("com.lanvelin.dlloyd.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                startService(downloader);
                // The URL becomes pending only after the downloader starts. A second request for
                // it then returns true at the top without adding to the counter.
                addPendingDownload(fromUri);
                return true;
            }
        }
        endUnstartedDownload();
        return false;
    }

    /**
     * Balances the counter increment made by a download() call that started no download, so the
     * notification goes away when nothing else is running.
     */
    private void endUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns true once a stored entry is found, even if its path is empty or the background
     * deletion later fails. Returns false with no cache, an empty URI, no network, or an entry
     * that is not stored.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.contains(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        // On success the flag is cleared and the item is set back
                                        // to READY, so a later download() fetches it again.
                                        cache.put(fromUri, false);
                                        cache.put(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // The file is already gone, so the entry is updated at once and no
                            // DELETED broadcast is sent.
                            cache.put(fromUri, false);
                            cache.put(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the following accessors use the active map and do nothing, or return a default,
     * once onDestroy has set cache to null.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache!=null) {
            cache.put(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache!=null) {
            cache.put(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cache!=null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache!=null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Uses the map's containsKey, unlike isStored, which uses contains, the same check download()
     * makes before reusing a file.
     */
    public final boolean isTracked(String fromUri) {
        if (cache!=null) {
            return cache.containsKey(fromUri);
        }
        return false;
    }

    public final boolean isStored(String fromUri) {
        if (cache!=null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (cache!=null) {
            return cache.get(fromUri);
        }
        // Without a cache, an empty item is returned and not null.
        return CacheItem.empty();
    }

    public final String getPath(String fromUri) {
        if (cache!=null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache!=null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public void setStatusCallback(CacheStatusListener.StatusCallback callback) {
        externalListener = callback;
    }

    public final String getCacheDirectory() {
        if (cache!=null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the public methods of this service through the binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance with no badge, lights or vibration, and is hidden on
            // the lock screen. Channels only exist on Android O and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // An empty sentinel map is replaced by a real map so downloads have somewhere to be
        // recorded.
        if (cache==null || cache==AudioCacheMap.CACHE_EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only once. The null checks match onDestroy,
        // which unregisters each one and sets it back to null.
        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.dlloyd.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanvelin.dlloyd.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanvelin.dlloyd.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanvelin.dlloyd.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.dlloyd.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight save and load names are reset when their receivers are registered,
                // because any earlier result could not be delivered here.
                savingFilename = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.dlloyd.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so that save's SAVED result is not
     * received by this instance. The map stays in the static registry for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache!=null) {
            // Listeners are detached because the map can outlive the service in the static
            // registry.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared directly, so each start intent must carry an action.
        String action = intent.getAction();
        if (action.equals("com.lanvelin.dlloyd.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lanvelin.dlloyd.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. With ONLY_IF_CHANGED set, the save
            // happens only when isDirty is true.
            if ((filename==null || filename.length()==0) &&
                    (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.lanvelin.dlloyd.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanvelin.dlloyd.extra.FILENAME");
            if ((filename==null || filename.length()==0) &&
                    (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            // Only a load of currentFilename is applied on arrival. Loading any other name just
            // runs the loader and clears loadingFilename when it ends.
            loadFile(filename);
        } else if (action.equals("com.lanvelin.dlloyd.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.lanvelin.dlloyd.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvelin.dlloyd.extra.AUTOPLAY", false);
            final PendingIntent fireIntent = intent.getParcelableExtra("com.lanvelin.dlloyd.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, fireIntent);
        } else if (action.equals("com.lanvelin.dlloyd.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients unbound.
        return true;
    }
}
