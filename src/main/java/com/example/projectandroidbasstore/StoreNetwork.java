/*
 * Fetches a URL into memory over HttpURLConnection, following redirects by hand so that every hop
 * passes StoreCatalog.safeUrl. At most five requests are made, each with connect and read
 * timeouts, and the body is capped at 4 MiB.
 */
package com.example.projectandroidbasstore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class StoreNetwork {
    static byte[] get(String address) throws IOException {
        String current = StoreCatalog.safeUrl(address);
        // Each pass makes one request; a 3xx response sets the next address and loops, and after
        // five redirects the method throws.
        for (int redirect = 0; redirect < 5; redirect++) {
            if (current.isEmpty()) throw new IOException("Alamat server tidak valid");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // Automatic redirects are off so each Location is checked by safeUrl before use.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ExampleStore-Apps/1.0 Android");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Redirect tidak valid");
                    // A relative Location resolves against the current URL; a rejected target
                    // becomes "" and throws at the top of the next pass.
                    current = StoreCatalog.safeUrl(new URL(new URL(current), next).toString());
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("Server HTTP " + code);
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The size check runs before writing, so a body of exactly 4 MiB is
                        // accepted and one more byte throws.
                        if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Respons terlalu besar");
                        output.write(chunk, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                // Runs after success, redirect and error alike.
                connection.disconnect();
            }
        }
        throw new IOException("Terlalu banyak redirect");
    }
}
