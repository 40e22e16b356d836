/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Load reads a file through a
 * Playlist.PlaylistFile, rejects it as stale when it is older than the allowed age, and puts the
 * result in a static cache. Expand takes that cached playlist, fills it from four string-array
 * resources through a Playlist.PlaylistExpander, caches the result and can then save it. Save
 * writes the cached playlist to a file. Every status change is written to shared preferences so
 * other components can poll progress through the static is... helpers, and cancel requests arrive
 * on the main thread and mark the volatile loader and expander that the worker checks.
 */
package com.cymevo.DjArabOfflineMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600861431_90479e0688_PlaylistManager extends IntentService {
    /**
     * EXTRA_STATUS and the PARAM_ keys below are built from PLAYLISTMANAGER_PREFIX, while the
     * action and broadcast names use PLUGIN_PREFIX plus the base name, so the two families of keys
     * have different prefixes.
     */
    private static final String
            PLUGIN_PREFIX = "com.cymevo.DjArabOfflineMp3.Audioplayer_1600861431_90479e0688.",
            PLUGIN_CLASSNAME_BASE = "PlaylistManager",
            PLAYLISTMANAGER_PREFIX = "com.cymevo.DjArabOfflineMp3." + PLUGIN_CLASSNAME_BASE,
            PREFERENCES_NAME = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE,
            EXTRA_STATUS = PLAYLISTMANAGER_PREFIX + ".extra.STATUS";

    /**
     * Senders must use these exact action names and extra keys, since onHandleIntent compares
     * actions with equals and reads extras by these keys.
     */
    public static final String
            ACTION_LOAD = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".action.LOAD",
            ACTION_EXPAND = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".action.EXPAND",
            ACTION_CANCEL = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".action.CANCEL",
            ACTION_SAVE = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".action.SAVE",

    PARAM_FILENAME = PLAYLISTMANAGER_PREFIX + ".extra.FILENAME",
            PARAM_IS_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
            PARAM_MAX_AGE_MILLISECS = PLAYLISTMANAGER_PREFIX + ".extra.MAX_AGE_MILLISECS",
            PARAM_PLAYLIST_ID = PLAYLISTMANAGER_PREFIX + ".extra.PLAYLIST_ID",
            PARAM_FILENAMES_RES_ID = PLAYLISTMANAGER_PREFIX + ".extra.FILES_RES_ID",
            PARAM_TITLES_RES_ID = PLAYLISTMANAGER_PREFIX + ".extra.TITLES_RES_ID",
            PARAM_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
            PARAM_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered with the local
     * manager in this process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age ACTION_LOAD uses when the intent has no
     * PARAM_MAX_AGE_MILLISECS extra.
     */
    protected static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Every ACTION_ and BROADCAST_ name starts with this string, so a receiver can test for it
     * with a prefix match.
     */
    public static String getActionPrefix() {
        return PLUGIN_PREFIX + PLUGIN_CLASSNAME_BASE + ".";
    }

    private static final String
            STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so the playlist outlives a single intent and a single service instance within the
     * process; load and expand write it, while expand and save read it.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread; fileLoader is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL; nothing in this class clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    public Audioplayer_1600861431_90479e0688_PlaylistManager() {
        super("Audioplayer_1600861431_90479e0688_PlaylistManager");
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load or save is marked cancelled unless the status is SAVING, which lets a
        // save that is still writing finish; a pending or running expansion is then cancelled.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.state == Playlist.PlaylistFile.FileState.LOADING
                || fileLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander even while the worker is busy; super still queues the cancel intent, which
        // onHandleIntent then ignores.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // createLoadIntent sends 0 here, and loadPlaylist skips the age check for any
                // value of 0 or less.
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
                Playlist playlist = null;
                // A null filename leaves PARAM_FILENAME out of the error broadcast, since
                // broadcastError adds it only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading because the main thread can set the
                    // loader to CANCELLED during the load; an expander left over from an earlier
                    // expand in this instance is also consulted.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Caching happens before the broadcast, so a receiver that calls
                        // getCachedPlaylist gets the new playlist.
                        setCachedPlaylist(playlist);
                        loadedIntent.putExtra(PARAM_FILENAME, filename);
                        loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist contentPlaylist = getCachedPlaylist();
                if (contentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = contentPlaylist.id;
                    // All four IDs must name string-array resources; 0 is not a valid resource ID,
                    // so getStringArray would throw Resources.NotFoundException for any extra left
                    // out.
                    final int filenamesResId = intent.getIntExtra(PARAM_FILENAMES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // rather than writing.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(PARAM_IS_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // If the cancel flag is already set, only this error is broadcast:
                    // expandedPlaylist stays null, so the branch at 184 is skipped by !cancelled
                    // and the one at 187 by the null check.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Each expand makes a new expander, replacing any earlier one, and
                            // copies the title, description, image name and flags over before
                            // expand and build run.
                            expander = new Playlist.PlaylistExpander(contentPlaylist.id, contentPlaylist.tracks);
                            final String[] filenames = res.getStringArray(filenamesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = contentPlaylist.title;
                            expander.description = contentPlaylist.description;
                            expander.imageName = contentPlaylist.imageName;
                            expander.flags = contentPlaylist.flags;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander's cancellation is tested first, so a cancelled run reports
                    // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the cache and the broadcast are updated.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCachedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving comes after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then SAVED or ERROR.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // A null cache or an empty filename makes savePlaylist report ERROR_SAVING.
                final Playlist contentPlaylist = getCachedPlaylist();
                savePlaylist(contentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null whenever status ends other than FRESH. The clock is read before load so the
     * time spent reading does not count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        try {
            final long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (!fileLoader.isCancelled()
                    && fileLoader.state != Playlist.PlaylistFile.FileState.FAILED) {
                long ageMillis = now - fileLoader.timestamp;
                // With maxAgeMillis at the one-day default and a timestamp 25 hours old, ageMillis
                // is 90,000,000 > 86,400,000, so the status becomes STALE and null is returned; a
                // timestamp in the future gives a negative age, which is also stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only here does the status become FRESH and AudioService get notified.
                    playlist = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader lets a cancel mark the save; onDestroy leaves it alone while
            // the status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is persisted at once, so readStatus in another component sees the latest
     * value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        storeStatus(STATUS_PREF_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus val) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously and returns only after the write, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF_KEY)) {
            String strValue = sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            val = PlaylistStatus.valueOf(strValue);
        }
        return val;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded state even after
     * the service has stopped; a process killed while LOADING still reads as LOADING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1600861431_90479e0688_PlaylistManager.class);
        loadIntent.putExtra(PARAM_FILENAME, filename);
        loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status name lets listeners tell a cancellation from an error; the filename and playlist
     * ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
