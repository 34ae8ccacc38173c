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
     * Fetches from into to. A Content-Type listed in unacceptableMimeTypes, or a status other
     * than 2xx, is an IOException. An abort asked by the listener returns normally, with the
     * partial file deleted.
     */
    static void download(String from, File to, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        boolean started = false;
        boolean complete = false;
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + ": " + from);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            long total = Math.max(0, connection.getContentLength());
            int chunkSize = 0;
            if (listener != null) {
                listener.setTotalBytes(total);
                chunkSize = listener.getChunkSize();
            }
            File dir = to.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(to);
                started = true;
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long received = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        received += count;
                        if ((listener != null) && (received - reported >= chunkSize)) {
                            reported = received;
                            if (listener.onProgress(received)) {
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
                complete = true;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (started && !complete) {
                to.delete();
            }
        }
    }
}
