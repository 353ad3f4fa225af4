/*
 * Drives the playlist service through its start intents and checks three results: the local
 * broadcasts it sends, the static current playlist it keeps, and the status it records in shared
 * preferences. setUp gives each test a fresh LocalBroadcastManager and clears the current
 * playlist. It registers for the five result broadcasts before the service is built. handle passes
 * an intent to onStartCommand with a rising start id, waits until the service stops itself with
 * that id, and returns only the broadcasts that arrived meanwhile; handleOne and load narrow that
 * to one expected broadcast. writePlaylist writes a two-track file to private storage with a
 * chosen timestamp, making it fresh or old.
 */
package com.lanvelin.dlloyd;

import static com.lanvelin.dlloyd.ServiceHost.app;
import static com.lanvelin.dlloyd.ServiceHost.receive;
import static com.lanvelin.dlloyd.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are spelled out here, so the tests also pin the key names the service reads and
     * writes.
     */
    private static final String EXTRA = "com.lanvelin.dlloyd.PlaylistManager.extra.";
    private static final String BROADCAST = Audioplayer_1597185615_d88ecfc385_PlaylistManager.BROADCAST_PREFIX;
    private Audioplayer_1597185615_d88ecfc385_PlaylistManager service;
    private List<Intent> received;
    /**
     * Each handled intent gets a new id, which lets handle tell which command's stopSelf it is
     * waiting for.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newProcess();
        // The current playlist is a static that can outlive a test, so it is cleared to start
        // every test with none.
        Audioplayer_1597185615_d88ecfc385_PlaylistManager.setCurrentPlaylist(null);
        // Registering before the service exists means no broadcast from its handling can be
        // missed.
        received = receive(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        service = Robolectric.buildService(Audioplayer_1597185615_d88ecfc385_PlaylistManager.class).create().get();
    }

    private static void writePlaylist(String filename, long timestamp) throws Exception {
        // Track 1 carries its own title, which the expand test expects to keep while track 0 takes
        // its metadata from resources.
        String text = "timestamp=" + timestamp + "\ntracks=2\nplaylistId=walks\ntitle=Walks\n"
                + "track.0.file=river.mp3\ntrack.1.file=unknown.mp3\ntrack.1.title=Kept\n";
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static Intent action(String name) {
        return new Intent(Audioplayer_1597185615_d88ecfc385_PlaylistManager.getActionPrefix() + "action." + name);
    }

    /**
     * Sends the intent as Android would and gives the broadcasts that its handling sent.
     */
    private List<Intent> handle(Intent intent) {
        int before = received.size();
        int id = ++startId;
        service.onStartCommand(intent, 0, id);
        // The service's stopSelf with this id marks the end of handling this intent.
        waitFor(() -> shadowOf(service).getStopSelfId() == id);
        // One more idle pass delivers broadcasts that were posted just after the previous idle,
        // before the stop was seen.
        waitFor(() -> true);
        // A view over only the broadcasts since this call began, e.g. from index 2 onward if two
        // had already arrived.
        return received.subList(before, received.size());
    }

    /**
     * The one broadcast that handling the intent sent.
     */
    private Intent handleOne(Intent intent) {
        List<Intent> sent = handle(intent);
        // Fails if handling sent no broadcast or more than one.
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    private static PlaylistStatus status() {
        return Audioplayer_1597185615_d88ecfc385_PlaylistManager.readStatus(app());
    }

    private Intent load(String filename) {
        Intent loaded = handleOne(Audioplayer_1597185615_d88ecfc385_PlaylistManager.createLoadIntent(app(), filename));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        return loaded;
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        // A two-day-old file loads here through createLoadIntent, whereas loadThatFailsSaysWhy
        // expects a plain LOAD action on a file of the same age to report STALE.
        writePlaylist("walks.playlist", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Intent loaded = load("walks.playlist");
        assertEquals("walks.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("walks", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1597185615_d88ecfc385_PlaylistManager.getCurrentPlaylist();
        assertEquals("Walks", current.title);
        assertEquals("river.mp3", current.tracks.get(0).file);
        // The service shares the very same object with AudioService rather than an equal one.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1597185615_d88ecfc385_PlaylistManager.isBusy(app()));
    }

    @Test
    public void loadThatFailsSaysWhy() throws Exception {
        writePlaylist("old.playlist", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        // A LOAD action built by hand with only a filename, unlike createLoadIntent.
        Intent stale = handleOne(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = handleOne(action("LOAD").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty name is reported as an ERROR broadcast, not as NOT_LOADED. None of the three
        // failed loads leaves a current playlist.
        Intent unnamed = handleOne(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1597185615_d88ecfc385_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheAppsMetadataAndSaves() throws Exception {
        Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // setUp cleared the current playlist, so there is nothing to expand and the service
        // reports an error.
        Intent error = handleOne(expand);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        writePlaylist("walks.playlist", System.currentTimeMillis());
        load("walks.playlist");
        // After a load the same intent sends two broadcasts, expanded first and then saved.
        List<Intent> sent = handle(expand);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = Audioplayer_1597185615_d88ecfc385_PlaylistManager.getCurrentPlaylist();
        // Track 0, river.mp3, now has title, description and type taken from the app's resource
        // arrays.
        assertEquals("River", expanded.tracks.get(0).title);
        assertEquals("Water over stones", expanded.tracks.get(0).description);
        assertEquals("nature", expanded.tracks.get(0).trackType);
        assertEquals("Kept", expanded.tracks.get(1).title);

        // Reads the saved file back on its own, to show the metadata reached the file and not only
        // the object in memory.
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(app(), "expanded.playlist");
        assertEquals("River", new Playlist(saved, app(), (byte) 0).tracks.get(0).title);
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audioplayer_1597185615_d88ecfc385_PlaylistManager.isSaving(app()));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // With no current playlist, saving fails even though a filename is given.
        Intent noPlaylist = handleOne(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"));
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        writePlaylist("walks.playlist", System.currentTimeMillis());
        load("walks.playlist");
        Intent saved = handleOne(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("copy.playlist", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistStore copy = new Playlist.PlaylistStore();
        copy.load(app(), "copy.playlist");
        assertEquals("walks", copy.playlistId);
        assertEquals(2, copy.tracks.size());

        // With no filename, saving fails both in the broadcast and in the recorded status.
        Intent noName = handleOne(action("SAVE"));
        assertEquals(BROADCAST + "ERROR", noName.getAction());
        assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() throws Exception {
        writePlaylist("walks.playlist", System.currentTimeMillis());
        load("walks.playlist");

        // CANCEL is sent without waiting. The test expects it to still be in effect for the
        // commands handled after it.
        service.onStartCommand(action("CANCEL"), 0, ++startId);
        Intent load = handleOne(Audioplayer_1597185615_d88ecfc385_PlaylistManager.createLoadIntent(app(), "walks.playlist"));
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        // This EXPAND carries no resource ids, yet the expected status is CANCELLED_EXPANDING, not
        // an expanding error.
        Intent expand = handleOne(action("EXPAND"));
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void busyAndSavingFollowTheRecordedStatus() {
        // Writes the status straight into the service's preferences. This shows that the three
        // queries read it from there, and that EXPANDING counts as both busy and saving.
        app().getSharedPreferences("com.lanvelin.dlloyd.Audioplayer_1597185615_d88ecfc385.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1597185615_d88ecfc385_PlaylistManager.isBusy(app()));
        assertTrue(Audioplayer_1597185615_d88ecfc385_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1597185615_d88ecfc385_PlaylistManager.isSaving(app()));
    }
}
