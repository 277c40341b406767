/*
 * Runs on a TrackInfoLoader background thread and turns a stream URL into either a
 * ShoutcastMetadata or an Integer failure code. The base class's onPostExecute then hands that
 * result to whichever listener the loader was built with. doInBackground derives the status page
 * URL, fetches it with fixed timeouts and passes the body to parse. The constructors differ only
 * in the listener they pass up.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the server status of a live stream from the SHOUTcast status page "/7.html" on the
 * stream's host and port. Its body holds "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle".
 *
 * Failure codes given to a DownloadListener: NO_STATUS_PAGE (-1, the server answers without a
 * status page), NETWORK_ERROR (-2, the server could not be reached or read; may pass) and
 * BAD_STATUS_PAGE (-3, the page is not in the format above). -1 and -3 mean the status page is
 * unusable for that URL.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    static final int NO_STATUS_PAGE = -1;
    static final int NETWORK_ERROR = -2;
    static final int BAD_STATUS_PAGE = -3;

    /** The metadata, or null on failure. */
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    /** Success: onMetadata(m). Failure: onFailure(url, code), then onMetadata(null). */
    public interface DownloadListener {
        void onMetadata(ShoutcastMetadata metadata);

        void onFailure(String url, int code);
    }

    /**
     * Each constructor only chooses the listener type; onPostExecute picks the callback by
     * instanceof on it.
     */
    public RemoteTrackInfoLoader(RemoteTrackInfoLoaderCallback listener) {
        super(listener);
    }

    public RemoteTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    public RemoteTrackInfoLoader(Listener listener) {
        super(listener);
    }

    public RemoteTrackInfoLoader(MetadataLoader.MetadataLoaderListener listener) {
        super(listener);
    }

    public RemoteTrackInfoLoader(DownloadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Stored on the base class so that listeners taking a URL get the one asked for; only the
        // first argument is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // A SHOUTcast server sends the stream itself instead of the page to a player.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each wait is capped at 15 seconds; a timeout is an IOException and so ends in
            // NETWORK_ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any reply other than 200 counts as NO_STATUS_PAGE rather than as a network
                // error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NO_STATUS_PAGE;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on both the early return and the read path.
                connection.disconnect();
            }
        } catch (IOException e) {
            return NETWORK_ERROR;
        }
        return parse(page);
    }

    /** The metadata of a status page, or BAD_STATUS_PAGE. */
    static Object parse(String page) {
        // Strips every HTML tag, then splits into at most seven fields so that commas in the song
        // title stay in the last one; "<body>12,1,40,100,9,128,Yospan Live</body>" gives 12, 1,
        // 40, 100, 9, 128 and "Yospan Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas leaves too few fields for the format.
        if (fields.length < 7) {
            return BAD_STATUS_PAGE;
        }
        try {
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A field that is not a whole number, an empty one for instance, also makes the page
            // unusable.
            return BAD_STATUS_PAGE;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Copies in 4 KB chunks until end of stream, holding the whole body in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
