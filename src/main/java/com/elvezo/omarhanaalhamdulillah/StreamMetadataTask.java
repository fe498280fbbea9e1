package com.elvezo.omarhanaalhamdulillah;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's address what it says of itself: a stream names itself and its bitrate in its
 * icy-name and icy-br headers. An address that answers with an error or an HTML page fails, with
 * the page as its HTML content; one that says nothing gives ShoutcastInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (code >= 400 || (contentType != null && contentType.startsWith("text/html"))) {
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                htmlContent = in != null ? readAll(in) : "";
                throw new IOException("Not an audio stream: HTTP " + code + " " + contentType);
            }
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");
            if (name == null && bitrate == null) {
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.online = 1;
            info.name = name != null ? name : "";
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
            return info;
        } finally {
            connection.disconnect();
        }
    }
}
