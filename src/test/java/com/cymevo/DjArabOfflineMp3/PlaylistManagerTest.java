/*
 * Drives the playlist manager service with load, save, expand and cancel intents. Each test checks
 * the broadcast sent, its STATUS extra and the status read back through readStatus. The in-memory
 * playlist is set and read with setCachedPlaylist and getCachedPlaylist, so a test can save a
 * playlist, clear memory and then load it from the file. playlist() builds one with id "mix" whose
 * track titles are "Mine " plus the file name, which tells kept tracks apart from tracks added by
 * expansion.
 */
package com.cymevo.DjArabOfflineMp3;

import static com.cymevo.DjArabOfflineMp3.Audioplayer_1600861431_90479e0688_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * STATUS is the full name of the extra that carries the status in NOT_LOADED and ERROR
     * broadcasts.
     */
    static final String STATUS = "com.cymevo.DjArabOfflineMp3.PlaylistManager.extra.STATUS";
    @Rule
    public final ServiceHost host = new ServiceHost(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    static Playlist playlist(String... filenames) {
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.title = "Mix";
        for (String filename : filenames) {
            // The two empty-string and "audio" arguments fill the remaining track fields.
            playlist.tracks.add(new Playlist.Track(filename, "Mine " + filename, "", "audio"));
        }
        return playlist;
    }

    Intent intent(String action, String filename) {
        return new Intent(action).setClass(host.app, Audioplayer_1600861431_90479e0688_PlaylistManager.class)
                .putExtra(PARAM_FILENAME, filename);
    }

    List<String> filenames(Playlist playlist) {
        List<String> filenames = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            filenames.add(track.filename);
        }
        return filenames;
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        setCachedPlaylist(playlist("a.mp3", "b.mp3"));
        host.start(intent(ACTION_SAVE, "mix.playlist"));
        host.await(BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        // Memory is cleared so that the checks after the load prove the tracks came from the file.
        setCachedPlaylist(null);

        host.start(createLoadIntent(host.app, "mix.playlist"));

        assertEquals("mix", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(PARAM_PLAYLIST_ID));
        assertEquals(List.of("a.mp3", "b.mp3"), filenames(getCachedPlaylist()));
        assertEquals("Mine b.mp3", getCachedPlaylist().tracks.get(1).title);
        // A successful load leaves the status at FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test
    public void reportsWhyAPlaylistDidNotLoad() throws Exception {
        setCachedPlaylist(playlist("a.mp3"));
        host.start(intent(ACTION_SAVE, "old.playlist"));
        host.await(BROADCAST_PLAYLIST_SAVED);
        File file = host.app.getFileStreamPath("old.playlist");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // Rewrites the saved file's timestamp property to 25 hours in the past, and a file that
        // old is answered with STALE.
        properties.setProperty("timestamp", String.valueOf(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }

        host.start(intent(ACTION_LOAD, "old.playlist"));
        assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(STATUS));
        host.broadcasts.clear();
        // A file that does not exist is also a NOT_LOADED case, with status NOT_FOUND.
        host.start(intent(ACTION_LOAD, "absent.playlist"));
        assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(STATUS));
        // An empty file name is not a NOT_LOADED case. It gives an ERROR broadcast with
        // ERROR_LOADING.
        host.start(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST_ERROR).getStringExtra(STATUS));
    }

    @Test
    public void expandsThePlaylistWithThePlayersArraysAndSavesIt() throws Exception {
        setCachedPlaylist(playlist("track2.mp3", "own.mp3"));
        // Expands from the player's four resource arrays and saves the result to expanded.playlist
        // in the same run.
        host.start(intent(ACTION_EXPAND, "expanded.playlist")
                .putExtra(PARAM_IS_SAVE_AFTER_EXPANDING, true)
                .putExtra(PARAM_FILENAMES_RES_ID, R.array.Audioplayer_1600861431_90479e0688_filenames)
                .putExtra(PARAM_TITLES_RES_ID, R.array.Audioplayer_1600861431_90479e0688_titles)
                .putExtra(PARAM_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1600861431_90479e0688_descriptions)
                .putExtra(PARAM_TRACK_TYPES_RES_ID, R.array.Audioplayer_1600861431_90479e0688_track_types));

        assertEquals("mix", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(PARAM_PLAYLIST_ID));
        host.await(BROADCAST_PLAYLIST_SAVED);
        Playlist expanded = getCachedPlaylist();
        // Existing tracks keep their order and their own titles. track1.mp3 from the arrays is
        // appended with the title from the arrays, and track2.mp3, already present, is not added
        // again.
        assertEquals(List.of("track2.mp3", "own.mp3", "track1.mp3"), filenames(expanded));
        assertEquals("Mine track2.mp3", expanded.tracks.get(0).title);
        assertEquals("Track 1", expanded.tracks.get(2).title);
        assertEquals("Mix", expanded.title);
        assertTrue(host.app.getFileStreamPath("expanded.playlist").exists());
        // Reflection reads AudioService's static currentPlaylist field to check that the expanded
        // playlist object itself was handed to the player.
        Field playersPlaylist = AudioService.class.getDeclaredField("currentPlaylist");
        playersPlaylist.setAccessible(true);
        assertSame(expanded, playersPlaylist.get(null));

        String[] two = {"x.mp3", "y.mp3"};
        // One of the four arrays has length 1 while the others have length 2, and build then
        // returns null.
        assertNull(new Playlist.PlaylistExpander("mix", expanded.tracks).expand(two, two, two, new String[1]).build());
    }

    @Test
    public void expandWithoutALoadedPlaylistIsAnError() {
        // With no playlist in memory, expanding fails with ERROR_EXPANDING, both in the broadcast
        // and in the stored status.
        setCachedPlaylist(null);
        host.start(intent(ACTION_EXPAND, null));
        assertEquals("ERROR_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
    }

    @Test
    public void cancelDuringALoadIsReported() throws Exception {
        // A real playlist file is saved only so its bytes can be fed through the pipe later.
        new Playlist.PlaylistFile(playlist("a.mp3")).save(host.app, "source.playlist");
        byte[] content = Files.readAllBytes(host.app.getFileStreamPath("source.playlist").toPath());
        File pipe = host.app.getFileStreamPath("slow.playlist");
        // mkfifo creates a named pipe, so the load blocks while reading it and the manager stays
        // in LOADING. This needs a mkfifo command on the test machine.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        host.start(intent(ACTION_LOAD, "slow.playlist"));
        host.runUntil(() -> readStatus(host.app) == PlaylistStatus.LOADING);
        // While a load runs, the loading query is true and the expanding and saving queries are
        // false.
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isSavingOrExpanding(host.app));
        // Cancel is sent while the load is blocked. Writing the content afterwards unblocks the
        // read, and the load must then end as CANCELLED_LOADING with no LOADED broadcast.
        host.start(new Intent(ACTION_CANCEL).setClass(host.app, Audioplayer_1600861431_90479e0688_PlaylistManager.class));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(content);
        }

        assertEquals("CANCELLED_LOADING", host.await(BROADCAST_ERROR).getStringExtra(STATUS));
        assertNull(host.received(BROADCAST_PLAYLIST_LOADED));
    }
}
