/*
 * Runs StoreNetwork.get against a local PageServer whose handler answers by request path. The
 * tests check the redirect limit, where a redirect may lead, the one status that is accepted and
 * the size cap on responses. Relative URLs given to get reach the same server as full store URLs.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StoreNetworkTest {
    /**
     * Returns the message of the IOException that get raises for url, and fails the test if get
     * returns normally.
     */
    private static String failure(String url) {
        try {
            StoreNetwork.get(url);
            fail("no error for " + url);
            return null;
        } catch (IOException error) {
            return error.getMessage();
        }
    }

    @Test
    public void redirectsStatusAndSizeRules() throws Exception {
        try (PageServer server = new PageServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/hop/")) {
                // /hop/n redirects n times before the answer.
                int n = Integer.parseInt(path.substring(5));
                // The Location is relative, so /hop/n costs n redirects before the 200.
                if (n > 0) exchange.getResponseHeaders().set("Location", "/hop/" + (n - 1));
                PageServer.send(exchange, n > 0 ? 302 : 200, n > 0 ? "" : "end");
            } else if (path.equals("/elsewhere")) {
                exchange.getResponseHeaders().set("Location", "https://other.example/hop/0");
                PageServer.send(exchange, 301, "");
            } else if (path.equals("/nowhere")) {
                // A redirect status with no Location header.
                PageServer.send(exchange, 302, "");
            } else if (path.equals("/created")) {
                PageServer.send(exchange, 201, "made");
            } else {
                // Any other path is a byte count: /N answers with N zero bytes.
                PageServer.send(exchange, 200, new byte[Integer.parseInt(path.substring(1))]);
            }
        })) {
            // Four redirects make five requests, the most that get makes.
            assertEquals("end", new String(StoreNetwork.get("/hop/4"), StandardCharsets.UTF_8));
            assertEquals("Terlalu banyak redirect", failure("/hop/5"));
            // A redirect to another host fails as an invalid server address.
            assertEquals("Alamat server tidak valid", failure("https://apps.example/elsewhere"));
            assertEquals("Redirect tidak valid", failure("/nowhere"));
            // Only 200 is accepted, so 201 with a body still fails.
            assertEquals("Server HTTP 201", failure("/created"));
            assertArrayEquals(new byte[4 * 1024 * 1024], StoreNetwork.get("/" + 4 * 1024 * 1024));
            // Exactly 4 MiB is accepted; one byte more fails.
            assertEquals("Respons terlalu besar", failure("/" + (4 * 1024 * 1024 + 1)));
        }
    }
}
