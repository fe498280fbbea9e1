package com.elvezo.omarhanaalhamdulillah;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html, whose body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle. A
 * page that does not hold those numbers is a failure, with the page as its HTML content.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    /**
     * Receives one station's information, or the response and a negative code on failure.
     */
    public interface TrackCallback {
        void onInfo(ShoutcastInfo info);

        void onError(String response, int code);
    }

    public ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // Shoutcast servers show the status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            htmlContent = in != null ? readAll(in) : "";
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            String[] fields = htmlContent.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                throw new IOException("Not a Shoutcast status page");
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } finally {
            connection.disconnect();
        }
    }
}
