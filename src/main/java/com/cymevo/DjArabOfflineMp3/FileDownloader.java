/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying
 * the triggering intent's extras plus the source URI. onHandleIntent reads the extras, and
 * downloadFile holds a Wi-Fi lock while it hands the transfer to Downloader with a new
 * ProgressListener, which turns callbacks into progress broadcasts. A cancel intent is acted on in
 * onStartCommand on the main thread: it sets the shared volatile cancelled flags on the service
 * and the current listener. The listener then returns that flag from onProgress, and
 * onHandleIntent checks the service flag once downloadFile returns.
 */
package com.cymevo.DjArabOfflineMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Source URI and timestamp of the download the worker is handling; onStartCommand reads them
     * on the main thread to decide whether a cancel matches.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, replaced for each one; null until the first download
     * starts.
     */
    volatile ProgressListener listener;
    /**
     * Set by a matching cancel or by onDestroy; read after downloadFile returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent arrives, because every broadcast path goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its next onProgress call reports the cancel.
        cancelled = true;
        if (listener!=null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (action!=null && action.equals("com.cymevo.DjArabOfflineMp3.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.cymevo.DjArabOfflineMp3.extra.TIMESTAMP", 0);

                // A cancel is rejected only when both timestamps are set and the cancel's is
                // older. For example, a cancel stamped 100 against a download stamped 200 is
                // ignored, while 0 on either side always passes.
                boolean timestampValid = !(timestamp!=0 && this.timestamp!=0 && timestamp<this.timestamp);
                // A cancel with no URI matches whatever is running; otherwise the URI must be
                // non-empty and equal to the current one. The broadcast carries this.fromUri,
                // which is null if no download has started.
                if (fromUri == null || (fromUri.length()>0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed to super, which queues it for
        // onHandleIntent; that skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.cymevo.DjArabOfflineMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.cymevo.DjArabOfflineMp3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cymevo.DjArabOfflineMp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.cymevo.DjArabOfflineMp3.extra.OVERWRITE", true);


        // Nothing is downloaded; the error carries a localized message instead of an exception
        // text.
        if (fromUri==null || toPath==null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled part-way reports CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Past the parameter check, null comes only from an IOException, which downloadFile has
        // already broadcast as ERROR.
        if (file!=null) {
            final String toAbsolutePath = file.getAbsolutePath();
            Intent local = new Intent();
            local.setAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADED");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent!=null) {
                local.putExtras(intent.getExtras());
            }
            local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
            local.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(local);
        }
    }

    /**
     * Downloads fromUri to toPath while broadcasting its state; returns the
     * target file, or null on error.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {
        if (fromUri ==null || toPath==null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory the name comes from the URI. For example, a URI ending in /song.mp3
        // gives song.mp3 inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename==null) {
                // This is not an IOException, so the catch below does not take it, and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned without fetching, and onHandleIntent
        // still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        // acquire wifi lock to keep wifi active during the download
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock!=null) {
                // Without reference counting, the single release in finally frees the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toAbsolutePath = toFile.getAbsolutePath();
            Intent local = new Intent();
            local.setAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADING");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent!=null) {
                local.putExtras(intent.getExtras());
            }
            local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
            local.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(local);
            // The new listener takes a copy of the intent; onStartCommand and onDestroy flag this
            // instance.
            listener = new ProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's message becomes the ERROR_MESSAGE extra.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // The lock is released on every exit path, including exceptions.
            if (lock!=null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent!=null) {
            local.putExtras(intent.getExtras());
        }
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent!=null) {
            local.putExtras(intent.getExtras());
        }
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(local);
    }


    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and hands the per-download cancel flag
     * back through onProgress.
     */
    final class ProgressListener implements Downloader.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is 2 MiB or 5% of the total, whichever is larger. A 100,000,000-byte
            // file gives 5,000,000, and a 10,000,000-byte file gives 2,097,152. Before
            // setTotalBytes, totalBytes is 0, so the 2 MiB floor applies.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no more broadcasts are sent, and the method returns true.
            if (!cancelled) {
                Intent local = new Intent();
                local.setAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.PROGRESS");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent!=null) {
                    local.putExtras(intent.getExtras());
                }
                local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
                local.putExtra("com.cymevo.DjArabOfflineMp3.extra.PROGRESS_BYTES", progress);
                local.putExtra("com.cymevo.DjArabOfflineMp3.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(local);
            }
            return cancelled;
        }
    }

}
