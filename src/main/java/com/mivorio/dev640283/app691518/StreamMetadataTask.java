package com.mivorio.dev640283.app691518;

import android.os.FileUtils;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's info: the status line of the Shoutcast server at the stream's host
 * (its 7.html page), "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    /** The host answered with something other than a status page (an HTTP error or no body). */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The host could not be reached or the page not read; a later lookup may work. */
    private static final int ERROR_IO = -2;
    /** The page's body is not a status line. */
    static final int ERROR_NOT_STATUS_LINE = -3;

    /**
     * Reluctant and DOTALL: takes the first body in any letter case, even when it spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    /**
     * Set in doInBackground and read back in onPostExecute for onError.
     */
    private String url;

    /**
     * Receives the outcome on the UI thread. After an error, onResult(null) follows so the screen
     * still shows the item's own info.
     */
    public interface ResultListener {
        /** info may be null or ShoutcastInfo.empty(). */
        void onResult(ShoutcastInfo info);

        /**
         * url is the stream URI the task was executed with. errorType ERROR_NOT_STATUS_PAGE and
         * ERROR_NOT_STATUS_LINE mean the host has no status line to give, so asking again is of no
         * use.
         */
        default void onError(String url, int errorType) {}
    }

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    /** Gives the ShoutcastInfo, or the error type as an Integer. */
    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // Shoutcast serves the status page, not the stream, only to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 counts as no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NOT_STATUS_PAGE;
                }
                Matcher body = BODY.matcher(read(connection.getInputStream()));
                if (!body.find()) {
                    return ERROR_NOT_STATUS_PAGE;
                }
                // Example: "3,1,10,32,2,128,Artist - Song, Part 1"; the song title may hold commas.
                String[] fields = body.group(1).split(",", 7);
                // A page without enough commas, such as ordinary HTML, ends here.
                if (fields.length < 7) {
                    return ERROR_NOT_STATUS_LINE;
                }
                // The title may hold HTML entities; fromHtml turns "&amp;" into "&".
                ShoutcastInfo info = new ShoutcastInfo(Html.fromHtml(fields[6]).toString());
                // trim allows spaces around numbers; any other non-number throws
                // NumberFormatException and gives ERROR_NOT_STATUS_LINE.
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.streamStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                return info;
            } finally {
                // In finally, so every return path disconnects.
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            return ERROR_NOT_STATUS_LINE;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_IO;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onResult((ShoutcastInfo) result);
        } else {
            // onError comes first, then onResult(null), so the screen can note the error before
            // falling back to the item's own info.
            listener.onError(url, (Integer) result);
            listener.onResult(null);
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed either way.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(stream, out);
            return out.toString("UTF-8");
        }
    }
}
