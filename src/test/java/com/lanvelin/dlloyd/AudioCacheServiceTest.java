package com.lanvelin.dlloyd;

import static com.lanvelin.dlloyd.ServiceHost.app;
import static com.lanvelin.dlloyd.ServiceHost.first;
import static com.lanvelin.dlloyd.ServiceHost.receive;
import static com.lanvelin.dlloyd.ServiceHost.runStartedServices;
import static com.lanvelin.dlloyd.ServiceHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.lanvelin.dlloyd.";
    private HttpServer server;
    private String base;
    private final byte[] audio = new byte[200000];
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newProcess();
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        received = receive(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.ERROR",
                PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.SAVED",
                PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app(), AudioCacheService.class);
    }

    private static AudioCacheService start(String action) {
        return Robolectric.buildService(AudioCacheService.class, action(action)).create().startCommand(0, 1).get();
    }

    private static Intent download(String uri) {
        return action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startMakesTheChannelAndRegistersTheFourReceivers() {
        start("START");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        String[] events = {"FileDownloader.broadcast.DOWNLOADING", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED"};
        for (String event : events) {
            LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(PREFIX + event)
                    .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "").putExtra(PREFIX + "extra.FILENAME", "")
                    .putExtra(PREFIX + "extra.FROM_URI", base + "a.mp3").putExtra(PREFIX + "extra.KEY", base + "a.mp3"));
        }
        waitFor(() -> received.size() >= 5);
        assertEquals(1, count("DOWNLOADING"));
        assertEquals(2, count("ERROR"));
        assertEquals(1, count("DOWNLOADED"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesTheCurrentFile() throws Exception {
        AudioCacheService service = start("START");
        service.selectCache("current.cache", false);
        List<Intent> autoplayed = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(base + "one.mp3").putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        service.onStartCommand(download(base + "two.mp3"), 0, 3);
        runStartedServices();

        assertEquals(2, count("DOWNLOADING"));
        assertEquals(2, count("DOWNLOADED"));
        Intent downloaded = first(received, PREFIX + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(base + "one.mp3", downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "one.mp3").status);
        assertTrue(service.isStored(base + "one.mp3") && service.isStored(base + "two.mp3"));
        assertEquals(1, autoplayed.size());
        assertEquals(1, count("SAVED"));

        service.onStartCommand(download(base + "one.mp3"), 0, 4);
        waitFor(() -> count("ALREADY_IN_CACHE") == 1);
        assertEquals(path, first(received, PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        service.downloadFile(base + "three.mp3");
        runStartedServices();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app().getFileStreamPath("current.cache"));
        assertTrue(saved.contains(base + "two.mp3") && saved.contains(base + "three.mp3"));
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveErrorAndNoFile() throws Exception {
        AudioCacheService service = start("START");
        service.onStartCommand(download(base + "page.html"), 0, 2);
        service.onStartCommand(download(base + "missing.mp3"), 0, 3);
        runStartedServices();

        assertEquals(2, count("ERROR"));
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(service.isStored(uri));
        }
    }

    @Test
    public void deleteRemovesTheStoredFile() throws Exception {
        AudioCacheService service = start("START");
        service.downloadFile(base + "gone.mp3");
        runStartedServices();
        String path = service.getPath(base + "gone.mp3");
        assertTrue(new File(path).exists());

        service.onStartCommand(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", base + "gone.mp3"), 0, 2);
        waitFor(() -> count("DELETED") == 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isStored(base + "gone.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem(base + "gone.mp3").status);
    }

    @Test
    public void savedCacheIsSelectedAgainByANewService() throws Exception {
        AudioCacheService service = start("START");
        service.setItemFlag(base + "kept.mp3", true);
        Intent save = action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.cache");
        service.onStartCommand(save, 0, 2);
        runStartedServices();
        assertEquals(1, count("SAVED"));
        service.onStartCommand(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app()).peekNextStartedService());
        // a load of a file that is not selected is not applied, and does not block the next load
        Intent load = action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.cache");
        service.onStartCommand(load, 0, 4);
        runStartedServices();
        service.onStartCommand(load, 0, 5);
        assertNotNull(shadowOf(app()).peekNextStartedService());
        runStartedServices();

        // a new process: no map is registered under the file's name
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService next = start("START");
        next.selectCache("saved.cache", false);
        next.setItemStatus(base + "memory.mp3", CacheItem.Status.QUEUED);
        runStartedServices();
        assertEquals("saved.cache", first(received, PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(next.isStored(base + "kept.mp3"));
        assertTrue(next.isTracked(base + "memory.mp3"));

        next.onStartCommand(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "absent.cache"), 0, 2);
        runStartedServices();
        assertEquals(1, count("ERROR"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        AudioCacheService service = start("START");
        service.selectCache("main.cache", false);
        runStartedServices();
        service.setItemFlag(base + "main.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.put(base + "other.mp3", true);
        File otherFile = app().getFileStreamPath("other.cache");
        other.writeTo(otherFile);

        Intent loader = new Intent(app(), AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        app().startService(loader);
        runStartedServices();
        waitFor(() -> !otherFile.exists());
        assertTrue(service.isStored(base + "other.mp3") && service.isStored(base + "main.mp3"));
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
        assertEquals("other.cache", first(received, PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = start("START");
        service.selectCache("first.cache", false);
        service.downloadFile(base + "elsewhere.mp3");
        service.selectCache("second.cache", false);
        runStartedServices();

        assertEquals(base + "elsewhere.mp3", first(received, PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.isTracked(base + "elsewhere.mp3"));
        AudioCacheService.putCacheMap("first.cache", null);
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(app().getFileStreamPath("first.cache"));
        assertTrue(first.contains(base + "elsewhere.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.get(base + "elsewhere.mp3").status);
        assertTrue(new File(first.getPath(base + "elsewhere.mp3")).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() {
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class)
                .create().get().onBind(action("START"))).getService();
        List<String> heard = new ArrayList<>();
        service.setStatusCallback((path, status) -> heard.add(path + " " + status));
        String uri = base + "bound.mp3";

        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        service.setItemFlag(uri, true);
        service.setItemProgress(uri, 40);
        assertEquals(40, service.getItem(uri).progress);
        service.setItemProgressStatus(uri, 60, CacheItem.Status.DOWNLOADING);
        assertEquals(60, service.getItem(uri).progress);
        assertTrue(service.isTracked(uri) && service.isStored(uri));
        assertEquals("", service.getPath(uri));
        assertTrue(service.getCacheDirectory().length() > 0);
        waitFor(() -> count("STATUS_CHANGE") == 2);
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING"), heard);
    }

    @Test
    public void cachePastItsSizeDropsTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = start("START");
        File stored = File.createTempFile("lru", ".mp3");
        File undeletable = Files.createTempDirectory("lru").toFile();
        new File(undeletable, "inside").createNewFile();
        service.cache.put(base + "oldest.mp3", stored.getPath());
        service.cache.put(base + "older.mp3", undeletable.getPath());
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFlag(base + i + ".mp3", true);
        }
        waitFor(() -> count("DELETED") == 1 && count("ERROR") == 1);
        assertFalse(stored.exists());
        assertFalse(service.isTracked(base + "oldest.mp3") || service.isTracked(base + "older.mp3"));
        assertEquals(base + "oldest.mp3", first(received, PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(base + "older.mp3", first(received, PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));
    }
}
