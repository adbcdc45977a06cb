package com.quavebex.gusazmi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the plain status page of a SHOUTCAST-style stream server, 7.html at the root of the stream
 * URL, whose body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class StreamMetadataReader {

    public interface OnStreamMetadataListener {
        /** The status page, parsed. */
        void onStreamMetadata(StreamMetadata metadata);

        /**
         * The server answered: the page text (null when none was read) and the HTTP response code,
         * or -1 for an answer that is not HTTP and -3 for a page that does not parse.
         */
        void onResponse(String html, int response);
    }

    private final OnStreamMetadataListener listener;

    StreamMetadataReader(OnStreamMetadataListener listener) {
        this.listener = listener;
    }

    /** Reads the status page of the stream at url. A server that cannot be reached tells nothing. */
    void read(String url) {
        String html = null;
        int response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html")
                    .openConnection();
            // The server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode gives -1 when the answer is not HTTP.
                response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    html = readPage(connection);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return;
        }
        StreamMetadata metadata = html != null ? parse(html) : null;
        if (html != null && metadata == null) {
            response = -3;
        }
        listener.onResponse(html, response);
        if (metadata != null) {
            listener.onStreamMetadata(metadata);
        }
    }

    /** The page is one short line, so at most 4096 characters are read. */
    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        char[] buffer = new char[4096];
        int length = 0;
        int count;
        while (length < buffer.length
                && (count = reader.read(buffer, length, buffer.length - length)) > 0) {
            length += count;
        }
        reader.close();
        return new String(buffer, 0, length);
    }

    /** Returns null unless the text between the tags has six numbers and a title. */
    private static StreamMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
