/*
 * Runs playlist work one intent at a time on a worker thread. LOAD reads a saved playlist and
 * checks its age, EXPAND rebuilds the shared playlist with tracks from string-array resources, and
 * SAVE writes the shared playlist to a file. The static sharedPlaylist is the hand-off between
 * them: LOAD and EXPAND set it, and EXPAND and SAVE read it, so EXPAND and SAVE need an earlier
 * successful LOAD. Every outcome is stored by setStatus() and announced by a local broadcast.
 * CANCEL is handled on the main thread in onStartCommand(), which sets flags the worker checks
 * between steps.
 */
package com.garsario.tamilrahman.audiosongs;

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

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. Each
 * status change is written to shared preferences, so other components can read it through
 * readStatus() without binding to the service.
 */
public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate(), before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // The action is the shared prefix plus "action.LOAD", the same string onHandleIntent()
        // compares against.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, PlaylistManager.class);
        intent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(). A LOAD intent without
        // this extra uses the one-day default, DateUtils.DAY_IN_MILLIS, instead.
        intent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file was read, parsed, not cancelled and fresh.
     * fileLoader is replaced first so that a CANCEL or onDestroy() arriving during the read marks
     * this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading the file is not
            // counted in the file's age.
            long nowMillis = System.currentTimeMillis();
            fileLoader.load(this, filename);
            // If the loader ends FAILED without throwing, the status stays LOADING and null is
            // returned.
            if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.LoadState.FAILED) {
                // For example, with the default one-day max age, a file saved 25 hours ago has an
                // age of 90,000,000 ms. That is above 86,400,000, so the status is STALE and no
                // playlist is returned.
                long fileAge = nowMillis - fileLoader.timestampMillis;
                // A negative age means the file's timestamp is in the future, and it is
                // treated as stale too. Both checks apply only when maxAgeMillis > 0.
                if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService receives the playlist here, before onHandleIntent() checks for
                    // a cancel. It therefore gets it even when the request then ends as
                    // CANCELLED_LOADING.
                    result = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // This file name and MODE_PRIVATE must match saveStatus(), or the status is read
        // from a different file.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.garsario.tamilrahman.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant. Renaming a constant
            // makes valueOf() throw for values saved earlier.
            ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name starts with this string, so senders and receivers build
        // names through it.
        return "com.garsario.tamilrahman.audiosongs.Audioplayer_1593062371_cf158d89a3" + ".PlaylistManager.";
    }

    /**
     * Static, so it outlives a service instance. A playlist loaded by one PlaylistManager is still
     * there for an EXPAND or SAVE handled by a later one in the same process.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Every path ends in a status and a broadcast: SAVED with PLAYLIST_SAVED, or ERROR_SAVING with
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null file name fails at once, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(playlist);
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast local, see comment below in broadcastError().
            Intent bcIntent = new Intent();
            bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(bcIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus() sees the new status as soon as this
        // returns.
        saveStatus("STATUS", status);
    }

    /**
     * statusName is "STATUS" at every call in this class, the key that readStatus() looks for.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.garsario.tamilrahman.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String fileName, String shortId) {

        // No apps other than our own need to respond to errors, so broadcast the
        // intent only within our application, using LocalBroadcastManager.

        Intent bcIntent = new Intent();
        // All failures share this one action, so receivers tell them apart by the STATUS extra,
        // for example ERROR_SAVING or CANCELLED_LOADING.
        bcIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when given, so receivers must handle either
        // being absent.
        if (fileName != null) {
            bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (shortId != null) {
            bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.PLAYLIST_ID", shortId);
        }
        broadcaster.sendBroadcast(bcIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving(), so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a reference to the application's local broadcast manager.
        // LocalBroadcastManager is used instead of the system-wide broadcast
        // manager for messages that should not be visible outside our application.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled here. Only a pending or running load is.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null &&
                (fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING
                        || fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // An expander already EXPANDED or CANCELLED is left alone. Cancelling one mid-run stops
        // addTracks() from adding more and makes build() return null.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored before the file name is checked, so readStatus() reports it for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename =
                    intent.getStringExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME");
            long maxAgeMillis =
                    intent.getLongExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty FILENAME skips the load and ends as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrives while loading ends as CANCELLED_LOADING, even if a
                // playlist was returned.
                if (!cancelled &&
                        (fileLoader == null || !fileLoader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // that call getSharedPlaylist() get the new one.
                        setSharedPlaylist(playlist);
                        bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME", filename);
                        // This is the loaded playlist's id field, which is "" when the file had
                        // none.
                        bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(bcIntent);
                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader ended FAILED without an exception.
                        bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.STATUS", status.name());
                        bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(bcIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            Playlist expanded = null;
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever the last LOAD or EXPAND left in sharedPlaylist. With none,
            // it ends in ERROR_EXPANDING with neither a file name nor an id in the broadcast.
            Playlist playlist = getSharedPlaylist();
            if (playlist != null) {
                // The expander copies this id, so on success PLAYLIST_ID has the same value.
                String shortId = playlist.id;
                // All four resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException. EXPAND intents must therefore supply real array
                // ids.
                int filesResId =
                        intent.getIntExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfter = false;
                String filename = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so SAVE_AFTER_EXPANDING is still read. The
                // later save then ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // The flag is checked once, before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The broadcast carries the playlist's id so receivers can tell which
                    // expansion was cancelled.
                    broadcastError(null, playlist.id);
                } else {
                    // All four arrays are read in full before addTracks(), so a cancel during
                    // reading takes effect only in the track loop or in build().
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist is a new object. It takes the id, the name and
                        // these four details from the shared one, but its tracks come only from
                        // the resource arrays, not from the loaded tracks.
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.artwork = playlist.artwork;
                        // build() returns null if a cancel landed during addTracks(), and the
                        // state check below then reports CANCELLED_EXPANDING.
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // This test comes before the null check on expanded, so a cancelled expansion
                // never reports ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // shortId is the id of the playlist before expansion.
                    broadcastError(null, shortId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before
                    // sharedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A later SAVE or EXPAND works on the expanded playlist. Expanding again
                    // rebuilds its tracks from the resources.
                    setSharedPlaylist(expanded);
                    bcIntent.putExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(bcIntent);
                    // The save runs after the broadcast, so the final status becomes SAVED or
                    // ERROR_SAVING instead of EXPANDED.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, shortId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist() sets SAVING again only for valid input. Setting it here first means
            // invalid input also passes through SAVING before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // With no shared playlist, or no FILENAME extra, this ends in ERROR_SAVING.
            savePlaylist(getSharedPlaylist(), intent.getStringExtra("com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.FILENAME"));

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // This runs on the main thread before the intent is queued, so a load or expansion
                // already running on the worker sees the flags. After stopSelf(), onDestroy() runs
                // and intents still waiting in the queue are not handled.
                cancelled = true;
                // Both fields hold whatever the worker last created, so this reaches the current
                // load or expansion if one is running.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call is still needed. It queues the intent and sets the restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }
}
