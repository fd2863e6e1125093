/*
 * Sends one GET to the shortening endpoint, with login, API key and long URL each URL-encoded as
 * UTF-8 query values. It reads the whole plain-text answer and returns it trimmed. A status other
 * than 200 throws IOException, and the finally block disconnects the connection whether the call
 * returns or throws.
 */
package com.valrofen.android.managers.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shortens links through a bit.ly-style v3 "shorten" endpoint, which answers the short link as
 * plain text. It blocks, so callers run it off the main thread.
 */
public class BitlyAndroid {
    private static final String UTF8 = "UTF-8";

    private final String apiUrl;
    private final String login;
    private final String apiKey;

    public BitlyAndroid(String apiUrl, String login, String apiKey) {
        // Trailing slashes are cut so the "/v3/shorten" path joins with exactly one slash.
        this.apiUrl = apiUrl.replaceAll("/+$", "");
        this.login = login;
        this.apiKey = apiKey;
    }

    public String getShortUrl(String longUrl) throws IOException {
        URL url = new URL(apiUrl + "/v3/shorten?format=txt&login=" + URLEncoder.encode(login, UTF8)
                + "&apiKey=" + URLEncoder.encode(apiKey, UTF8) + "&longUrl=" + URLEncoder.encode(longUrl, UTF8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Only 200 counts as success; any other code, such as 404 or 500, ends in the
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Shortening failed with HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, and trim drops surrounding whitespace such as a
            // trailing newline, so the result can be used as a link directly.
            return out.toString(UTF8).trim();
        } finally {
            connection.disconnect();
        }
    }
}
