/*
 * Runs FileDownloader as a started service against AudioServer and watches its DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts. download() builds the start intent with
 * the source URI, the target path and a list of refused MIME types holding text/html. The tests
 * cover a whole download and its broadcast order, naming the file when the target is a folder,
 * leaving an existing file alone, refused content types, HTTP errors, missing parameters, and
 * cancelling partway through the body.
 */
package com.cymevo.DjArabOfflineMp3;

import static com.cymevo.DjArabOfflineMp3.AudioCacheServiceTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String B = P + "FileDownloader.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final ServiceHost host = new ServiceHost(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED",
            B + "ERROR", B + "CANCELLED");

    Intent download(String fromUri, String toPath) {
        // Every download refuses text/html, and the refusal test depends on that.
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        return new Intent().setClass(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", fromUri).putExtra(P + "extra.TO_PATH", toPath)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
    }

    @Test
    public void downloadsAFileWhole() throws Exception {
        // 5 MiB of random bytes from a fixed seed, so any missing or misplaced chunk fails the
        // array comparison.
        byte[] body = new byte[5 * 1024 * 1024];
        new Random(1).nextBytes(body);
        try (AudioServer server = new AudioServer()) {
            File target = new File(folder.getRoot(), "track.mp3");
            host.start(download(server.serve("/track.mp3", body), target.getPath()));

            Intent downloaded = host.await(B + "DOWNLOADED");

            assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            // A 5 MiB body gives exactly three PROGRESS broadcasts between DOWNLOADING and
            // DOWNLOADED.
            assertEquals(java.util.List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                    "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.PROGRESS",
                    "FileDownloader.broadcast.DOWNLOADED"), host.actions());
            // Index 3 is the last PROGRESS broadcast, and it carries the full length, 5242880
            // bytes.
            assertEquals((long) body.length, host.broadcasts.get(3).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        }
    }

    @Test
    public void namesTheFileAfterTheUriInAFolderAndKeepsAnExistingOne() throws Exception {
        try (AudioServer server = new AudioServer()) {
            // The target is a folder, so the file name comes from the last segment of the URI:
            // song.mp3.
            host.start(download(server.serve("/music/song.mp3", new byte[10]), folder.getRoot().getPath()));
            assertEquals(new File(folder.getRoot(), "song.mp3").getAbsolutePath(),
                    host.await(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

            host.broadcasts.clear();
            // OVERWRITE is false and song.mp3 already exists. DOWNLOADED is still sent, but the
            // request count stays at 1, which shows /other.mp3 was never fetched.
            host.start(download(server.serve("/other.mp3", new byte[10]), folder.getRoot().getPath() + "/song.mp3")
                    .putExtra(P + "extra.OVERWRITE", false));
            host.await(B + "DOWNLOADED");
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void reportsRefusedAndFailedDownloadsAsErrors() throws Exception {
        try (AudioServer server = new AudioServer()) {
            File page = new File(folder.getRoot(), "page.mp3");
            // The content type carries a charset parameter, yet it still matches text/html. The
            // error message names the type, and no file is left behind.
            host.start(download(server.serve("/page", 200, "text/html; charset=utf-8", new byte[10], null), page.getPath()));
            assertTrue(host.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
            assertFalse(page.exists());

            host.broadcasts.clear();
            File missing = new File(folder.getRoot(), "missing.mp3");
            // A 404 is reported as an error whose message contains the code. The folder ends up
            // empty because neither failed download left a file.
            host.start(download(server.serve("/missing", 404, "audio/mpeg", new byte[10], null), missing.getPath()));
            assertTrue(host.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
            assertFalse(missing.exists());
            assertEquals(0, folder.getRoot().list().length);

            host.broadcasts.clear();
            // A null source URI gives the invalid-parameters string resource as the message.
            host.start(download(null, page.getPath()));
            assertEquals(host.app.getString(R.string.error_invalid_parameters),
                    host.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelsTheRunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        try (AudioServer server = new AudioServer()) {
            // The gate stops the server after half of the 8 MiB body, so the download is still
            // running when CANCEL arrives.
            String uri = server.serve("/long.mp3", 200, "audio/mpeg", new byte[8 * 1024 * 1024], gate);
            File target = new File(folder.getRoot(), "long.mp3");
            host.start(download(uri, target.getPath()));
            host.await(B + "DOWNLOADING");

            // CANCEL names the download to stop through FROM_URI.
            host.start(new Intent(P + "FileDownloader.action.CANCEL").setClass(host.app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", uri));
            assertEquals(uri, host.await(B + "CANCELLED").getStringExtra(P + "extra.FROM_URI"));
            // Opening the gate lets the server finish its half of the exchange. The test then
            // waits for a CANCELLED past the first two entries before checking that no DOWNLOADED
            // came and the partial file is gone.
            gate.countDown();
            host.runUntil(() -> host.actions().lastIndexOf("FileDownloader.broadcast.CANCELLED") > 1);

            assertNull(host.received(B + "DOWNLOADED"));
            assertFalse(target.exists());
        }
    }
}
