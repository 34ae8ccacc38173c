package com.mivorio.dev27966.app215859;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Plain HTTP download of one file with progress reports; a partial file is never left behind. */
final class DownloadHelper {

    interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to abort the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Fetches from into to. A Content-Type listed in unacceptableMimeTypes, like an HTTP error,
     * is an IOException. An abort asked by the listener returns normally, with the partial file
     * deleted.
     */
    static void download(String from, File to, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setRequestProperty("Accept", accept);
            String contentType = connection.getContentType();
            if ((contentType != null)
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + from);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            int chunkSize = listener.getChunkSize();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(to);
                boolean complete = false;
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long received = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        received += count;
                        if (received - reported >= chunkSize) {
                            reported = received;
                            if (listener.onProgress(received)) {
                                return;
                            }
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                    if (!complete) {
                        to.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies the rest of in to out; neither is closed. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
