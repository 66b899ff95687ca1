/*
 * Unit tests for StoreCatalog's static helpers. parse turns catalog HTML into an ordered list of
 * apps, and parseDetail turns a detail page into header fields, metrics, info rows, sections,
 * screenshots and flags. isNewer compares version strings, and safeUrl reduces a link to an HTTPS
 * URL on the store host or to an empty string. Each test builds small HTML snippets by hand and
 * traces what the parsers derive from them. Both parsers reject a page they do not recognise with
 * an IllegalArgumentException carrying a fixed message.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StoreCatalogTest {
    /**
     * Wraps a body in the article element that parse reads as one catalog card.
     */
    private static String card(String body) {
        return "<article class=\"reference-app-card\">" + body + "</article>";
    }

    /**
     * Joins the app names with commas so order and membership compare as one string; an empty list
     * gives the empty string.
     */
    private static String names(List<StoreCatalog.App> apps) {
        StringBuilder out = new StringBuilder();
        for (StoreCatalog.App app : apps) out.append(out.length() == 0 ? "" : ",").append(app.name);
        return out.toString();
    }

    @Test
    public void parseKeepsPageOrderAndTakesTheFirstCardAndHref() {
        // The third card repeats the first card's detail link, so it is dropped and the first is
        // kept. The A card has no icon, version or download link and still counts, so those parts
        // are optional.
        List<StoreCatalog.App> apps = StoreCatalog.parse(
                card("<a href=\"/apps/b\"><img src=\"/icons/b.png\"></a><h3>B</h3><span class=\"version-pill\">v2</span><p>Bee</p>"
                        + "<a href=\"/apps/b/download\">Unduh</a>")
                + card("<a href=\"/apps/a\"></a><h3>A</h3>")
                + card("<a href=\"/apps/b\"></a><h3>B again</h3>")
                + card("<a href=\"/apps/c/download\"></a><a href=\"/apps/c\"></a><h3>C</h3>"));
        assertEquals("B,A,C", names(apps));
        StoreCatalog.App b = apps.get(0);
        // Relative href and src values come back absolute, on the store host over HTTPS.
        assertEquals("https://apps.example/apps/b", b.detailUrl);
        // The download URL comes from the card's later download link, while the detail URL takes
        // the first href.
        assertEquals("https://apps.example/apps/b/download", b.downloadUrl);
        assertEquals("https://apps.example/icons/b.png", b.iconUrl);
        // The version pill text is kept as written, leading v included.
        assertEquals("v2", b.version);
        assertEquals("Bee", b.description);
        // A download link before the detail link is taken as the detail URL.
        assertEquals("https://apps.example/apps/c/download", apps.get(2).detailUrl);
    }

    @Test
    public void parseDropsIncompleteCardsAndNeedsTheMarkerWhenEmpty() {
        // Each card lacks one required part: the first has no h3 name, the second links off the
        // store host, and the third has no link at all.
        String dropped = card("<a href=\"/apps/a\"></a>") + card("<a href=\"https://other.example/apps/b\"></a><h3>B</h3>")
                + card("<h3>C</h3>");
        // With the catalog marker present, no surviving cards still gives a valid, empty list.
        assertEquals("", names(StoreCatalog.parse("<main class=\"reference-catalog\">" + dropped + "</main>")));
        try {
            // The same cards without the marker give no apps and no marker, which parse rejects
            // instead of returning an empty list.
            StoreCatalog.parse("<html>" + dropped + "</html>");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Format katalog tidak dikenali", expected.getMessage());
        }
    }

    @Test
    public void parseDetailMapsHeaderMetricsAndInfo() {
        try {
            // A page with no detail-header section is rejected even when other sections are
            // present.
            StoreCatalog.parseDetail("<section class=\"detail-section\"><h2>Tentang</h2></section>");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Format detail tidak dikenali", expected.getMessage());
        }
        String sha = "ABCDEF0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789";
        // Metrics are strong/span pairs matched by their span label. An entity such as &nbsp;
        // becomes a plain space, so the size reads 12 MB, and a tag nested in a value is stripped,
        // so the version reads 1.2.
        StoreCatalog.Detail d = StoreCatalog.parseDetail("<section class=\"detail-header\">"
                + "<div class=\"app-icon\"><img src=\"/icons/a.png\"></div><h1>Absen</h1>"
                + "<span class=\"developer-name\">SentosaMart</span><p class=\"text-secondary\">Sub</p>"
                + "<a class=\"download-button\" href=\"/apps/a/download\">Unduh <b>APK</b></a>"
                + "<strong>12&nbsp;MB</strong><span>Ukuran APK</span><strong><b>1.2</b></strong><span>Versi</span>"
                + "<strong>3</strong><span>Total unduhan</span><strong>x</strong><span>Rating</span></section>"
                + "<dl><dt>Nama paket</dt><dd>com.a</dd><dt>Diperbarui</dt><dd>2026-01-02</dd>"
                + "<dt>SHA-256</dt><dd>" + sha + "</dd></dl>");
        assertEquals("Absen", d.name);
        assertEquals("SentosaMart", d.developer);
        assertEquals("https://apps.example/icons/a.png", d.iconUrl);
        assertEquals("https://apps.example/apps/a/download", d.downloadUrl);
        assertEquals("Unduh <b>APK</b>", d.downloadLabel);
        assertEquals("1.2", d.version);
        assertEquals("12 MB", d.size);
        assertEquals("3", d.downloads);
        // All four pairs are kept as metrics, including Rating, which fills no named field.
        assertEquals(4, d.metrics.size());
        assertEquals("com.a", d.packageName);
        assertEquals("2026-01-02", d.updated);
        // A 64-character hex checksum is stored in lower case.
        assertEquals(sha.toLowerCase(), d.sha256);

        // The checksum here is 63 characters, one short, so sha256 stays empty. Tanggal rilis also
        // fills updated, and dt/dd pairs are read without an enclosing dl.
        StoreCatalog.Detail shortSum = StoreCatalog.parseDetail("<section class=\"detail-header\"><h1>B</h1></section>"
                + "<dt>Checksum</dt><dd>" + sha.substring(1) + "</dd><dt>Tanggal rilis</dt><dd>2026</dd>");
        assertEquals("", shortSum.sha256);
        assertEquals("2026", shortSum.updated);
        // Both pairs stay in info, the rejected checksum row included.
        assertEquals(2, shortSum.info.size());
    }

    @Test
    public void parseDetailKeepsTitledSectionsAndReadsPillsAndScreenshots() {
        // The header's secondary line holds a category wrapped in nested markup.
        String header = "<section class=\"detail-header\"><p class=\"text-secondary\"><i>Keuangan</i></p></section>";
        StoreCatalog.Detail d = StoreCatalog.parseDetail(header
                + "<section class=\"detail-section\"><p>untitled</p></section>"
                + "<section class=\"detail-section\"><h2>Screenshots</h2><div data-screenshot=\"/s/1.png\"></div></section>"
                + "<section class=\"detail-section\"><h2>Riwayat</h2><p>Bandingkan versi ini dengan 1.0</p><p>Baru</p>"
                + "<span class=\"category-pill\">Utama</span></section>"
                + "<section class=\"detail-section\"><h2>Tentang Absen</h2><p>Isi</p>"
                + "<span class=\"category-pill\">Produktivitas</span><span class=\"category-pill\">Alat</span></section>"
                + "<section class=\"detail-section\"><h2>Label</h2><span class=\"category-pill\">WAJIB</span></section>"
                + "<div data-screenshot=\"/s/1.png\"></div><div data-screenshot=\"https://other.example/2.png\"></div>"
                + "<div data-screenshot=\"/s/3.png\"></div>");
        // Of the five detail sections, the untitled one and the Screenshots one are left out of
        // sections, leaving three in page order.
        assertEquals(Arrays.asList("Riwayat", "Tentang Absen", "Label"), Arrays.asList(d.sections.get(0).title,
                d.sections.get(1).title, d.sections.get(2).title));
        assertEquals(3, d.sections.size());
        // The first Riwayat paragraph does not become an item. Its items are the Baru paragraph,
        // at index 1 of the item array, followed by the pill.
        assertEquals(2, d.sections.get(0).items.size());
        assertEquals("Baru", d.sections.get(0).items.get(0)[1]);
        assertEquals("pill", d.sections.get(0).items.get(1)[0]);
        // The category is the first pill of the Tentang section, ahead of the earlier Riwayat pill
        // and the header line.
        assertEquals("Produktivitas", d.category);
        // A WAJIB pill in a later section marks the app mandatory.
        assertTrue(d.mandatory);
        // Screenshot links are gathered across the whole page in order: the repeated 1.png is kept
        // once and the off-host image is dropped.
        assertEquals(Arrays.asList("https://apps.example/s/1.png", "https://apps.example/s/3.png"), d.screenshots);

        // With the header alone, the category falls back to the secondary line's text with its
        // tags stripped, and mandatory stays false.
        StoreCatalog.Detail plain = StoreCatalog.parseDetail(header);
        assertEquals("Keuangan", plain.category);
        assertFalse(plain.mandatory);
    }

    @Test
    public void isNewerComparesTheFirstNumberRunPartByPart() {
        // Only the first run of digits and dots counts, so v2.10-beta reads as 2.10. Its part 10
        // beats 9 as a number, not as text.
        assertTrue(StoreCatalog.isNewer("v2.10-beta", "2.9"));
        assertFalse(StoreCatalog.isNewer("2.9", "v2.10-beta"));
        // Equal leading parts with fewer parts is not newer, while an extra part such as 1.2.1
        // over 1.2 is.
        assertFalse(StoreCatalog.isNewer("1.2", "1.2.0"));
        assertTrue(StoreCatalog.isNewer("1.2.1", "1.2"));
        // Parts compare by value: 010 is 10 and beats 9, while 009 equals 9 and is not newer.
        assertTrue(StoreCatalog.isNewer("1.010", "1.9"));
        assertFalse(StoreCatalog.isNewer("1.009", "1.9"));
        // Parts beyond the range of a long still compare correctly.
        assertTrue(StoreCatalog.isNewer("99999999999999999999.1", "99999999999999999998.9"));
        // A version with no digits, or a null version to compare against, gives false.
        assertFalse(StoreCatalog.isNewer("beta", "1.0"));
        assertFalse(StoreCatalog.isNewer("2.0", null));
    }

    @Test
    public void safeUrlKeepsOnlyTheStoreOverHttps() {
        // The &amp; entity is decoded, and a path is resolved against the store root with or
        // without its leading slash.
        assertEquals("https://apps.example/apps/a?x=1&y=2", StoreCatalog.safeUrl("/apps/a?x=1&amp;y=2"));
        assertEquals("https://apps.example/apps/b", StoreCatalog.safeUrl("apps/b"));
        // Plain http on port 443 becomes https with the port dropped.
        assertEquals("https://apps.example/a", StoreCatalog.safeUrl("http://apps.example:443/a"));
        // Everything else gives the empty string: another host, user info, another port, a
        // non-HTTP scheme, a space in the path, or empty input.
        assertEquals("", StoreCatalog.safeUrl("https://other.example/a"));
        assertEquals("", StoreCatalog.safeUrl("https://user@apps.example/a"));
        assertEquals("", StoreCatalog.safeUrl("https://apps.example:8443/a"));
        assertEquals("", StoreCatalog.safeUrl("ftp://apps.example/a"));
        assertEquals("", StoreCatalog.safeUrl("https://apps.example/a b"));
        assertEquals("", StoreCatalog.safeUrl(""));
    }
}
