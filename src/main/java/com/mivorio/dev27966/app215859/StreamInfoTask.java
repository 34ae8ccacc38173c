package com.mivorio.dev27966.app215859;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast 7.html page. A page that cannot be
 * read or parsed goes to the listener's onError with the stream URL.
 */
class StreamInfoTask extends TrackInfoTask<String> {

    interface ResultListener {
        void onResult(TrackMetadata result);

        void onError(String html, int code);
    }

    StreamInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            html = fetchStatusPage(urls[0]);
            return parseStatusPage(html);
        } catch (Exception e) {
            html = urls[0];
            error = e;
            return null;
        }
    }

    /**
     * GETs /7.html from the server of streamUrl. SHOUTcast answers a browser agent with the page
     * rather than the stream.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DownloadHelper.copy(in, out);
                return out.toString("ISO-8859-1");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page body is one line of seven comma-separated fields: current listeners, stream status,
     * peak, max, unique listeners, bitrate, song title (which may itself hold commas). Another
     * body throws.
     */
    private static TrackMetadata parseStatusPage(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        TrackMetadata data = new TrackMetadata();
        data.currentListeners = Integer.parseInt(fields[0].trim());
        data.streamStatus = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.uniqueListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        data.songTitle = fields[6].trim();
        return data;
    }
}
