/*
 * Extracts app listings and app detail fields from store HTML pages with regular expressions, and
 * compares dotted version numbers. parse scans reference-app-card articles into App records keyed
 * by detail URL. parseDetail first reads the required detail-header section for header fields and
 * metrics, then collects screenshots, detail sections and dt/dd rows from the whole page. It then
 * derives version, size, downloads, package, update date, checksum, category and the mandatory
 * flag from their labels. Every extracted URL goes through safeUrl, which StoreNetwork also
 * applies before each fetch.
 */
package com.example.projectandroidbasstore;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Parser katalog reference-store tanpa JS, WebView, dependency, atau reflection.
public final class StoreCatalog {
    public static final String ORIGIN = "https://apps.example";
    /**
     * DOTALL lets .*? span line breaks inside tags, and case-insensitive matching accepts
     * upper-case tag and attribute names.
     */
    private static final int FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
    /**
     * Finds the first run of dot-separated digits, so "v1.2.3-beta" yields "1.2.3".
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    public static final class App {
        public final String name;
        public final String version;
        public final String description;
        public final String detailUrl;
        public final String downloadUrl;
        public final String iconUrl;

        App(String name, String version, String description, String detailUrl,
            String downloadUrl, String iconUrl) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.detailUrl = detailUrl;
            this.downloadUrl = downloadUrl;
            this.iconUrl = iconUrl;
        }
    }

    public static final class Detail {
        /**
         * Fields start as empty strings, so callers can test isEmpty instead of null when a page
         * lacks a value.
         */
        public String name = "", developer = "", subtitle = "", iconUrl = "";
        public String downloadUrl = "", downloadLabel = "", packageName = "";
        public String version = "", size = "", downloads = "", updated = "";
        public String category = "", sha256 = "";
        public boolean mandatory;
        /**
         * Each metrics entry is {value, label} and each info entry is {label, value}, both still
         * holding inner markup.
         */
        public final List<String[]> metrics = new ArrayList<>();
        public final List<String[]> info = new ArrayList<>();
        public final List<String> screenshots = new ArrayList<>();
        public final List<Section> sections = new ArrayList<>();
    }

    public static final class Section {
        public final String title;
        /**
         * Each item is {"text", paragraph HTML} or {"pill", category-pill HTML}.
         */
        public final List<String[]> items = new ArrayList<>();
        Section(String title) { this.title = title; }
    }

    /**
     * Compiles the pattern on every call and returns group 1 of the first match, trimmed, or ""
     * when nothing matches; the pattern therefore needs at least one capturing group.
     */
    private static String match(String html, String pattern) {
        Matcher m = Pattern.compile(pattern, FLAGS).matcher(html);
        return m.find() ? m.group(1).trim() : "";
    }

    public static Detail parseDetail(String html) {
        Detail d = new Detail();
        String header = match(html, "<section[^>]*class=[\"'][^\"']*detail-header[^\"']*[\"'][^>]*>(.*?)</section>");
        // Only the header section is required; every other part may be absent and just leaves its
        // field empty or its list unfilled.
        if (header.isEmpty()) throw new IllegalArgumentException("Format detail tidak dikenali");
        d.name = match(header, "<h1[^>]*>(.*?)</h1>");
        d.developer = match(header, "class=[\"']developer-name[\"'][^>]*>(.*?)</span>");
        d.subtitle = match(header, "<p[^>]*class=[\"'][^\"']*text-secondary[^\"']*[\"'][^>]*>(.*?)</p>");
        d.iconUrl = safeUrl(match(header, "class=[\"'][^\"']*app-icon[^\"']*[\"'][^>]*>\\s*<img[^>]*src=[\"']([^\"']+)[\"']"));
        d.downloadUrl = safeUrl(match(header, "href=[\"']([^\"']*/apps/[^\"']+/download)[\"']"));
        d.downloadLabel = match(header, "<a[^>]*download-button[^>]*>(.*?)</a>");
        // Metrics are pairs of a <strong> value followed by a <span> label within the header.
        Matcher metrics = Pattern.compile("<strong>(.*?)</strong>\\s*<span>(.*?)</span>", FLAGS).matcher(header);
        while (metrics.find()) d.metrics.add(new String[]{metrics.group(1).trim(), metrics.group(2).trim()});

        // Screenshots come from the whole page; URLs that safeUrl rejects are dropped, and
        // first-seen order is kept without duplicates.
        Matcher screens = Pattern.compile("data-screenshot=[\"']([^\"']+)[\"']", FLAGS).matcher(html);
        while (screens.find()) {
            String u = safeUrl(screens.group(1));
            if (!u.isEmpty() && !d.screenshots.contains(u)) d.screenshots.add(u);
        }
        Matcher sections = Pattern.compile("<section[^>]*class=[\"'][^\"']*detail-section[^\"']*[\"'][^>]*>(.*?)</section>", FLAGS).matcher(html);
        while (sections.find()) {
            String body = sections.group(1);
            Section s = new Section(match(body, "<h2[^>]*>(.*?)</h2>"));
            // The alternation puts paragraphs in group 1 and pills in group 2, so a null group 1
            // means the match was a pill.
            Matcher item = Pattern.compile("<p[^>]*>(.*?)</p>|<span[^>]*class=[\"']category-pill[\"'][^>]*>(.*?)</span>", FLAGS).matcher(body);
            while (item.find()) {
                if (item.group(1) != null) {
                    // Paragraphs whose plain text begins with "Bandingkan versi ini" are left out.
                    if (!text(item.group(1)).startsWith("Bandingkan versi ini")) s.items.add(new String[]{"text", item.group(1).trim()});
                } else s.items.add(new String[]{"pill", item.group(2).trim()});
            }
            // Sections with no h2 title, or whose title mentions screenshot in any case, are
            // parsed but discarded.
            if (!s.title.isEmpty() && !s.title.toLowerCase(Locale.ROOT).contains("screenshot")) d.sections.add(s);
        }
        Matcher info = Pattern.compile("<dt[^>]*>(.*?)</dt>\\s*<dd[^>]*>(.*?)</dd>", FLAGS).matcher(html);
        while (info.find()) d.info.add(new String[]{info.group(1).trim(), info.group(2).trim()});
        // The label picks the field by substring, checked in the order "versi", "ukuran", "unduh";
        // for example value "12 MB" with label "Ukuran" sets size to "12 MB".
        for (String[] metric : d.metrics) {
            String label = text(metric[1]).toLowerCase(Locale.ROOT);
            if (label.contains("versi")) d.version = text(metric[0]);
            else if (label.contains("ukuran")) d.size = text(metric[0]);
            else if (label.contains("unduh")) d.downloads = text(metric[0]);
        }
        // Later rows overwrite earlier ones for the same field, and the checksum is kept only when
        // the value is exactly 64 hex digits, stored in lower case.
        for (String[] row : d.info) {
            String label = text(row[0]).toLowerCase(Locale.ROOT);
            String value = text(row[1]);
            if (label.contains("package") || label.contains("paket")) d.packageName = value;
            else if (label.contains("rilis") || label.contains("diperbarui")) d.updated = value;
            else if ((label.contains("sha") || label.contains("checksum")) && value.matches("(?i)[0-9a-f]{64}")) d.sha256 = value.toLowerCase(Locale.ROOT);
        }
        // Any pill in any kept section containing "wajib" sets mandatory; the category is the
        // first pill found in a section whose title contains "tentang".
        for (Section s : d.sections) for (String[] item : s.items) {
            if (!item[0].equals("pill")) continue;
            String lower = text(item[1]).toLowerCase(Locale.ROOT);
            if (lower.contains("wajib")) d.mandatory = true;
            if (d.category.isEmpty() && s.title.toLowerCase(Locale.ROOT).contains("tentang")) d.category = text(item[1]);
        }
        // Without such a pill, the subtitle text is used as the category.
        if (d.category.isEmpty()) d.category = text(d.subtitle);
        return d;
    }

    /**
     * This decodes no entity other than "&nbsp;".
     */
    private static String text(String s) {
        // Tags are stripped before &nbsp; is replaced, then the result is trimmed.
        return s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }

    /**
     * Returns true only when remote is strictly greater; null input, no digits on either side, or
     * equal versions give false. Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10"
     * beats "1.9" because 10 > 9.
     */
    public static boolean isNewer(String remote, String installed) {
        Matcher r = VERSION.matcher(remote == null ? "" : remote);
        Matcher l = VERSION.matcher(installed == null ? "" : installed);
        if (!r.find() || !l.find()) return false;
        String[] a = r.group().split("\\.");
        String[] b = l.group().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int diff = compareNumber(x, y);
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    private static int compareNumber(String x, String y) {
        // Leading zeros are dropped while keeping one digit, so "007" becomes "7" and "0" stays
        // "0". A longer digit string is then larger, and equal lengths compare lexically, so huge
        // parts never overflow an int.
        x = x.replaceFirst("^0+(?=.)", "");
        y = y.replaceFirst("^0+(?=.)", "");
        return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
    }

    /**
     * Relative values resolve against ORIGIN after "&amp;" is decoded. Anything on another host,
     * with user info, with a port other than 443, or with a non-http(s) scheme gives "", as does
     * any parse failure. The value must not be null, because isEmpty runs outside the try.
     */
    public static String safeUrl(String value) {
        if (value.isEmpty()) return "";
        try {
            URI base = URI.create(ORIGIN + "/");
            URI resolved = base.resolve(value.replace("&amp;", "&"));
            boolean webScheme = "https".equalsIgnoreCase(resolved.getScheme())
                    || "http".equalsIgnoreCase(resolved.getScheme());
            if (!"apps.example".equalsIgnoreCase(resolved.getHost())
                    || resolved.getUserInfo() != null
                    || (resolved.getPort() != -1 && resolved.getPort() != 443)
                    || !webScheme) return "";
            // Always rebuilt as https on the default port.
            return new URI("https", null, resolved.getHost(), -1,
                    resolved.getPath(), resolved.getQuery(), resolved.getFragment())
                    .toASCIIString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * The LinkedHashMap keeps cards in page order, and a repeated detail URL keeps the first card.
     * A card without a name or without a safe href containing /apps/ is skipped.
     */
    public static List<App> parse(String html) {
        Map<String, App> apps = new LinkedHashMap<>();
        Matcher cards = Pattern.compile("<article\\b[^>]*class=[\"'][^\"']*reference-app-card[^\"']*[\"'][^>]*>(.*?)</article>", FLAGS).matcher(html);
        while (cards.find()) {
            String c = cards.group(1);
            String name = match(c, "<h3[^>]*>(.*?)</h3>");
            String detail = safeUrl(match(c, "href=[\"']([^\"']*/apps/[^\"']+)[\"']"));
            String download = safeUrl(match(c, "href=[\"']([^\"']*/apps/[^\"']+/download)[\"']"));
            // The first src in the card is taken as the icon.
            String icon = safeUrl(match(c, "src=[\"']([^\"']+)[\"']"));
            String version = match(c, "class=[\"']version-pill[\"'][^>]*>(.*?)</span>");
            String desc = match(c, "<p[^>]*>(.*?)</p>");
            if (!name.isEmpty() && !detail.isEmpty()) apps.putIfAbsent(detail, new App(name, version, desc, detail, download, icon));
        }
        // An empty result is accepted only when the page contains "reference-catalog", so an empty
        // catalog returns an empty list while an unrecognised page throws.
        if (apps.isEmpty() && !html.contains("reference-catalog")) throw new IllegalArgumentException("Format katalog tidak dikenali");
        return new ArrayList<>(apps.values());
    }
}
