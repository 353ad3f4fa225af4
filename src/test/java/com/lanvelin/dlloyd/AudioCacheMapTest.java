package com.lanvelin.dlloyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AudioCacheMapTest {
    @Test
    public void mergeLetsTheOtherMapsItemWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.put("a", "/old/a");
        map.put("b", "/old/b");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.put("a", "/new/a");
        other.put("c", "/new/c");
        map.merge(other);
        assertEquals("/new/a", map.getPath("a"));
        assertEquals("/old/b", map.getPath("b"));
        assertEquals("/new/c", map.getPath("c"));
    }

    @Test
    public void storedTrackedAndPathRules() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.put("a", CacheItem.Status.DOWNLOADING);
        assertTrue(map.containsKey("a"));
        assertFalse(map.contains("a"));
        map.put("a", true);
        assertTrue(map.contains("a"));
        map.put("a", false);
        assertFalse(map.contains("a"));
        assertEquals("", map.getPath("untracked"));
        assertNotEquals(map.createPath("http://host/a.mp3"), map.createPath("http://other/a.mp3"));
    }

    @Test
    public void writtenMapReadsBack() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.put("http://host/a.mp3", "/cache/a");
        map.put("http://host/a.mp3", true);
        map.setProgressStatus("http://host/a.mp3", 100, CacheItem.Status.DOWNLOADED);
        map.setProgressStatus("http://host/b.mp3", 30, CacheItem.Status.CANCELLED);
        File file = File.createTempFile("cache", ".txt");
        map.writeTo(file);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(file);
        CacheItem a = read.get("http://host/a.mp3");
        assertEquals("/cache/a", a.path);
        assertTrue(a.stored);
        assertEquals(100, a.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(CacheItem.Status.CANCELLED, read.get("http://host/b.mp3").status);
        assertEquals(30, read.get("http://host/b.mp3").progress);

        Files.write(file.toPath(), "not a cache line\n".getBytes());
        try {
            read.readFrom(file);
            throw new AssertionError("an unreadable file was read");
        } catch (IOException expected) {
        }
    }
}
