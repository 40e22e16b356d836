/*
 * Checks AudioCacheMap on its own, with no service around it. One test covers eviction past the
 * capacity given to the constructor; the delete callback records each evicted key with its success
 * flag. The other covers allocatePath, which picks a free file name in the cache folder from the
 * last segment of a URI's path.
 */
package com.cymevo.DjArabOfflineMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastCapacityDropsTheLeastRecentlyUsedItemNotKept() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2, and three items are added: kept, old, new. Each callback call is
        // stored as a string such as "old true", so a single assertion checks both the key and the
        // success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File old = folder.newFile("old.mp3");
        map.setFilePath("kept", folder.newFile("kept.mp3").getPath());
        // kept is added before old, so it is the least recently used item, but keep protects it.
        // That leaves old as the item evicted when new arrives.
        map.setKeep("kept", true);
        map.setFilePath("old", old.getPath());

        map.setFilePath("new", folder.newFile("new.mp3").getPath());

        assertEquals(List.of("old true"), deleted);
        assertFalse(old.exists());
        assertFalse(map.isTracked("old"));
        assertTrue(map.isTracked("kept"));
        assertTrue(map.isTracked("new"));
    }

    @Test
    public void allocatesAFreePathNamedAfterTheUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string is left out of the name, giving song.mp3 rather than song.mp3?x=1.
        String first = map.allocatePath("http://127.0.0.1:9/one/song.mp3?x=1");
        // Registering the first path marks song.mp3 as taken. That is why the same name from
        // another folder comes back with a -1 suffix.
        map.setFilePath("one", first);

        String second = map.allocatePath("http://127.0.0.1:9/two/song.mp3");

        assertEquals(new File(map.getCacheFolder(), "song.mp3").getPath(), first);
        assertEquals(new File(map.getCacheFolder(), "song-1.mp3").getPath(), second);
    }
}
