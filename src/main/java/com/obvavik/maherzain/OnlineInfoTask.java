/*
 * Fetches the status page of a live stream's server, splits its body into six numbers and a song
 * title, and builds a TrackInfo from them. Background work records any failure in errorCode and
 * returns an empty TrackInfo. onPostExecute then always passes the result to the callback and,
 * when a code was set, reports it along with the stream url.
 */
package com.obvavik.maherzain;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a live stream's status from its SHOUTcast-style server's /7.html page:
// <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>
final class OnlineInfoTask extends TrackInfoTask<String, TrackInfo> {
    // error codes: the page could not be parsed, it could not be read, it was bad or empty
    static final int UNPARSABLE_PAGE = -1;
    private static final int IO_ERROR = -2;
    static final int BAD_PAGE = -3;

    private final TrackInfoFetcher.TrackCallback callback;
    private String url;
    private int errorCode;

    OnlineInfoTask(TrackInfoFetcher.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            // Keeps the protocol, host and port and replaces the path, so a stream on port 8000 at
            // /stream gives the same host and port with /7.html; a missing port stays -1, which
            // means the protocol's default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // the server answers a browser with the page, other clients with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as a bad page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = BAD_PAGE;
                    return TrackInfo.empty();
                }
                page = read(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = IO_ERROR;
            return TrackInfo.empty();
        }

        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // The body must hold at least one character, so an empty body is a bad page rather than an
        // unparsable one.
        if (start < 0 || end <= start + "<body>".length()) {
            errorCode = BAD_PAGE;
            return TrackInfo.empty();
        }
        // The limit of 7 keeps any commas in the song title: a body "1,1,5,100,3,128,A, B" gives
        // "A, B" as the seventh value.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            errorCode = UNPARSABLE_PAGE;
            return TrackInfo.empty();
        }
        try {
            // The numbers are trimmed before parsing; the title is kept exactly as read.
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            errorCode = UNPARSABLE_PAGE;
            return TrackInfo.empty();
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
        // errorCode stays 0 on success, so only failures reach onError.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
    }
}
