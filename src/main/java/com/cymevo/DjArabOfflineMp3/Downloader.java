package com.cymevo.DjArabOfflineMp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file over HttpURLConnection. The bytes go to a part file beside the target,
 * which becomes the target only once the transfer is whole.
 */
final class Downloader {
    interface DownloadCallback {
        /**
         * Bytes to receive between two progress reports.
         */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true once the download is cancelled.
         */
        boolean onProgress(long progress);
    }

    private Downloader() {
    }

    /**
     * Throws an IOException for an HTTP error status, a Content-Type in unacceptableMimeTypes or a
     * transfer cut short, and leaves no file behind. A cancelled download returns with no file.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean whole = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            long totalBytes = connection.getContentLength();
            callback.setTotalBytes(totalBytes);

            File parent = toFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= callback.getUpdateThreshold()) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            if (totalBytes >= 0 && bytes != totalBytes) {
                throw new IOException("Received " + bytes + " of " + totalBytes + " bytes for " + fromUri);
            }
            if (callback.onProgress(bytes)) {
                return;
            }
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            whole = true;
        } finally {
            connection.disconnect();
            if (!whole) {
                partFile.delete();
            }
        }
    }
}
