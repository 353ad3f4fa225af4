/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: load goes
 * through loadPlaylist and a PlaylistStore, expand builds a PlaylistExpander from the current
 * playlist plus four resource string arrays, and save goes through savePlaylist. Each step records
 * a PlaylistStatus in the volatile field and in private shared preferences, so other components
 * can query it with readStatus or isBusy without holding the service. A successful load or expand
 * becomes the static current playlist, which later expand and save requests read. Cancel requests
 * arrive through onStartCommand on the main thread and set flags that the worker checks after its
 * long steps.
 */
package com.lanvelin.dlloyd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597185615_d88ecfc385_PlaylistManager extends IntentService {
    public Audioplayer_1597185615_d88ecfc385_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597185615_d88ecfc385_PlaylistManager");
    }

    //region Constants
    private static final String ACTION_PREFIX = "com.lanvelin.dlloyd.Audioplayer_1597185615_d88ecfc385.PlaylistManager.";
    /**
     * Name of the preferences file used by both putStatus and readStatus. Both must use the same
     * name, or readers would only ever see UNKNOWN.
     */
    private static final String PREF_NAVIGATION_PREFIX = "com.lanvelin.dlloyd.Audioplayer_1597185615_d88ecfc385.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX="com.lanvelin.dlloyd.";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    //endregion

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1597185615_d88ecfc385_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist from
        // this intent loads however old it is. When the extra is absent, onHandleIntent uses one
        // day instead.
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    //region Members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, before any intent is handled, because every broadcast helper dereferences
     * it. Broadcasts sent through it stay inside this app.
     */
    private LocalBroadcastManager broadcastManager;
        /**
         * Volatile because onStartCommand and onDestroy read and change this store on the main
         * thread while the worker thread is using it.
         */
        private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a cancel request sets this, it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    //endregion

    //region Class Overrides
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME");
                // Defaults to one day only when the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins even when a playlist was
                    // produced. In that case currentPlaylist is left unchanged, because only
                    // broadcastPlaylistLoaded sets it.
                    if (cancelled
                            || (this.playlistStore != null && this.playlistStore.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status in this broadcast is whatever loadPlaylist left, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist, so a load or earlier expand must
                // have succeeded first. Without one, ERROR_EXPANDING is reported.
                Playlist orgPlaylist = getCurrentPlaylist();
                boolean save = false;
                String filename = null;
                if (orgPlaylist != null) {
                    String playlistId = orgPlaylist.playlistId;
                    // These ids default to 0. Callers must supply all four, because
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test. For example, with filename null and
                    // the flag true, save becomes true and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An early cancel is caught here, before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orgPlaylist.playlistId);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    orgPlaylist.playlistId, orgPlaylist.tracks);
                            if (playlistExpander != null) {
                                String[] metadataFiles =
                                        res.getStringArray(filesResId);
                                String[] metadataTitles =
                                        res.getStringArray(titlesResId);
                                String[] metadataDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] metadataTrackTypes =
                                        res.getStringArray(trackTypesResId);

                                // The constructor takes only the id and tracks, so the header
                                // fields are copied here before expanding.
                                playlistExpander.title = orgPlaylist.title;
                                playlistExpander.description = orgPlaylist.description;
                                playlistExpander.category = orgPlaylist.category;
                                playlistExpander.imageName = orgPlaylist.imageName;

                                playlist = playlistExpander
                                        .addMetadata(metadataFiles, metadataTitles, metadataDescriptions, metadataTrackTypes)
                                        .expand();
                            }
                        }
                    }
                    // The expander's own cancel state is checked first, because onStartCommand can
                    // cancel it while expand is running.
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, not the expanded one.
                        AudioService.notifyPlaylistExpanded(orgPlaylist);
                        // The broadcast helper also makes the expanded playlist current. Saving
                        // happens only after that.
                        broadcastPlaylistExpanded(filename, playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The filename is still null here, so the broadcast carries only the status.
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist orgPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME");
                // savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
                // filename.
                savePlaylist(orgPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // A store is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel method.
                    playlistStore.state=Playlist.PlaylistStore.SaveState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy below.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a cancel intent also reaches the
        // worker, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store in use by a save is left alone, so shutting down does not cancel a save. A
        // pending or running load store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.SaveState.PENDING || playlistStore.state == Playlist.PlaylistStore.SaveState.RUNNING)) {
                playlistStore.state =  Playlist.PlaylistStore.SaveState.CANCELLED;
            }
        }
        // An unfinished expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    //endregion

    //region Helper Methods
    /**
     * Loads the playlist stored in the given file.
     *
     * @param filename file to load the playlist from
     * @param maxAgeMillisecs maximum number of milliseconds that playlist can be old
     * @return loaded playlist or null if file not found or error loading
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new store for each load replaces the field, so a cancel always targets the current
        // operation.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // When the store is cancelled or FAILED, the result stays null and the status
                // stays LOADING.
                if (!playlistStore.isCancelled() && !(playlistStore.state == Playlist.PlaylistStore.SaveState.FAILED)) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0) {
                        // Example: a timestamp two days old gives an age of 172,800,000 ms, which
                        // is above one day (86,400,000), so the playlist is STALE. A negative age,
                        // meaning a timestamp in the future, is also stale.
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = new Playlist(playlistStore, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, but the playlist becomes current only later, in
                    // broadcastPlaylistLoaded.
                    AudioService.notifyPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. It maps to NOT_FOUND, and every other I/O error maps to ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast.
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set just before this line, so onDestroy will not cancel this store.
            playlistStore = new Playlist.PlaylistStore(toSave);
            if (playlistStore == null) {
                return;
            }

            // Try to save playlist to a file
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extras of broadcasts from this instance. The preference makes the
     * status visible to readStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREF_NAVIGATION_PREFIX,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(prefKey, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored string always comes from a
     * status name, so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAVIGATION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        preferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it is at send time, which tells receivers why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Either the filename or the playlist id may be null, and only non-null values become extras.
     * The status is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //endregion

    //region Accessors/Modifiers
    static private Playlist currentPlaylist;

    /**
     * Static, so it is shared by every service instance and caller in the process. It is null
     * until a load or expand succeeds.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted status, so the answer reflects the last status written, even by a
     * service instance that has since been destroyed.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called from the broadcast helpers on the worker thread after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audioplayer_1597185615_d88ecfc385_PlaylistManager.currentPlaylist = playlist; }
    //endregion

}
