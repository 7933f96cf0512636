/*
 * Downloads a URL into memory with HttpURLConnection, following redirects by hand so that every
 * hop, including a relative Location resolved against the current URL, passes Catalog.validateUrl
 * before connecting. Only a 200 reply is read; any other code, a missing Location, or a body over
 * max bytes throws, and the connection is closed on every path.
 */
package family.blossom.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Network {
    static byte[] get(String first, int max) throws Exception {
        String url = first;
        // Allows five requests in all: the first plus four redirects. A fifth redirect ends the
        // loop and throws.
        for (int redirect = 0; redirect < 5; redirect++) {
            Catalog.validateUrl(url, false);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IllegalStateException("Missing redirect location");
                    }
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + code);
                }
                try (InputStream in = connection.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] block = new byte[8_192];
                    int read;
                    while ((read = in.read(block)) != -1) {
                        // Checked before writing, so the buffer never exceeds max; with max at
                        // 1,048,576, a body of exactly that size still passes.
                        if (buffer.size() + read > max) {
                            throw new IllegalStateException("Response too large");
                        }
                        buffer.write(block, 0, read);
                    }
                    return buffer.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IllegalStateException("Too many redirects");
    }
}
