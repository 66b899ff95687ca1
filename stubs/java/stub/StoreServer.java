// Stand-in for the SentosaMart store's web server, which cannot be had here. It serves the pages,
// APKs and images that B ONE asks for over HTTPS on 127.0.0.1:443, computed from stubs/apps.tsv.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
    public static final String HOST = "apps.example";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final String PASSWORD = "changeit";
    private static final Map<String, String> CATEGORIES = new HashMap<>();
    static {
        String[] keys = {"produktivitas", "operasional", "keuangan", "logistik", "inventori", "sistem"};
        String[] names = {"Produktivitas", "Operasional", "Keuangan", "Logistik", "Inventori", "Sistem"};
        for (int i = 0; i < keys.length; i++) CATEGORIES.put(keys[i], names[i]);
    }

    /** One row of apps.tsv, with its APK built from the row. */
    public static final class App {
        public String slug, name, category, version, released, packageName, flags, description;
        public int code, downloads, index;
        public File apk;
        public String sha256;
    }

    public static final String RUNNING = "stub.StoreServer.running";
    private static final List<App> APPS = new ArrayList<>();

    private StoreServer() {}

    /** The rows of apps.tsv, in file order. */
    public static List<App> apps() {
        return APPS;
    }

    public static App app(String slug) {
        for (App app : APPS) if (app.slug.equals(slug)) return app;
        return null;
    }

    /**
     * Starts the stand-in once per JVM (the running server is kept in the system properties, which
     * every class loader of the JVM shares). Its key and the trust store that the app's JVM reads
     * (javax.net.ssl.trustStore) are made here with keytool when they are missing.
     */
    public static synchronized void start() throws Exception {
        File trust = trustStore();
        if (APPS.isEmpty()) load(new File("stubs/apps.tsv"), new File(trust.getParentFile(), "apks"));
        if (System.getProperties().get(RUNNING) != null) return;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(context()));
        https.createContext("/", StoreServer::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        System.getProperties().put(RUNNING, https);
    }

    /** Frees 127.0.0.1:443 for a test that serves there itself; start() brings the stand-in back. */
    public static synchronized void stop() {
        HttpsServer https = (HttpsServer) System.getProperties().remove(RUNNING);
        if (https != null) https.stop(0);
    }

    private static File trustStore() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stub/truststore.p12")).getAbsoluteFile();
    }

    /** The SSL context of the stand-in, for apps.example; a test that serves there itself uses it too. */
    public static SSLContext context() throws Exception {
        File trust = trustStore();
        File keys = new File(trust.getParentFile(), "server.p12");
        if (!keys.exists()) {
            keys.getAbsoluteFile().getParentFile().mkdirs();
            File cert = new File(keys.getParentFile(), "server.cer");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            run(keytool, "-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD);
            run(keytool, "-exportcert", "-alias", "store", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            trust.delete();
            run(keytool, "-importcert", "-noprompt", "-alias", "store", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void load(File data, File apks) throws Exception {
        APPS.clear();
        apks.mkdirs();
        String[] columns = null;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = cells;
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columns.length; i++) row.put(columns[i], cells[i]);
            App app = new App();
            app.index = APPS.size();
            app.slug = row.get("slug");
            app.name = row.get("name");
            app.category = row.get("category");
            app.version = row.get("version");
            app.code = Integer.parseInt(row.get("code"));
            app.released = row.get("released");
            app.downloads = Integer.parseInt(row.get("downloads"));
            app.packageName = row.get("package");
            app.flags = row.get("flags");
            app.description = row.get("description");
            app.apk = apk(new File(apks, app.slug), app.packageName, app.code, app.version, app.name);
            app.sha256 = sha256(Files.readAllBytes(app.apk.toPath()));
            APPS.add(app);
        }
    }

    /**
     * A real APK with just a manifest, built by Debian's aapt once: every class loader of the JVM
     * that loads the stand-in then reads the same bytes.
     */
    private static File apk(File dir, String packageName, int code, String version, String label) throws Exception {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + code + "\" android:versionName=\""
                + version + "\">\n    <application android:label=\"" + label + "\" />\n</manifest>\n")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + "-" + code + ".apk");
        if (apk.exists()) return apk;
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            App app = parts.length >= 3 ? app(parts[2].replaceFirst("(-\\d+)?\\.png$", "")) : null;
            if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8", catalog(query(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (app != null && parts[1].equals("apps") && parts.length == 3) {
                send(exchange, 200, "text/html; charset=utf-8", detail(app).getBytes(StandardCharsets.UTF_8));
            } else if (app != null && parts[1].equals("apps") && parts.length == 4 && parts[3].equals("download")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(app.apk.toPath()));
            } else if (app != null && parts.length == 3 && parts[1].equals("icons") && parts[2].equals(app.slug + ".png")) {
                send(exchange, 200, "image/png", png(96, 96, app.index, 0));
            } else if (app != null && parts.length == 3 && parts[1].equals("screens")
                    && parts[2].matches(java.util.regex.Pattern.quote(app.slug) + "-[1-3]\\.png")) {
                send(exchange, 200, "image/png", png(180, 320, app.index, parts[2].charAt(parts[2].length() - 5) - '0'));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** section all keeps file order, latest is newest release first, popular most downloads first. */
    static String catalog(Map<String, String> query) {
        String section = query.getOrDefault("section", "all");
        String topic = query.getOrDefault("topic", "");
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<App> apps = new ArrayList<>();
        for (App app : APPS) {
            if (!topic.isEmpty() && !app.category.equals(topic)) continue;
            if (!q.isEmpty() && !app.name.toLowerCase(Locale.ROOT).contains(q)
                    && !app.description.toLowerCase(Locale.ROOT).contains(q)) continue;
            apps.add(app);
        }
        if (section.equals("latest")) apps.sort(Comparator.comparing((App app) -> app.released).reversed());
        if (section.equals("popular")) apps.sort(Comparator.comparingInt((App app) -> app.downloads).reversed());
        StringBuilder html = new StringBuilder("<!doctype html>\n<html><body><main class=\"reference-catalog\">\n");
        for (App app : apps) {
            html.append("<article class=\"reference-app-card\">")
                    .append("<a href=\"/apps/").append(app.slug).append("\"><img src=\"/icons/").append(app.slug)
                    .append(".png\" alt=\"\"></a><h3>").append(escape(app.name)).append("</h3>")
                    .append("<span class=\"version-pill\">v").append(app.version).append("</span>")
                    .append("<p>").append(escape(app.description)).append("</p>")
                    .append("<a href=\"/apps/").append(app.slug).append("/download\">Unduh</a></article>\n");
        }
        return html.append("</main></body></html>\n").toString();
    }

    static String detail(App app) {
        String category = CATEGORIES.get(app.category);
        StringBuilder html = new StringBuilder("<!doctype html>\n<html><body>\n<section class=\"detail-header\">")
                .append("<div class=\"app-icon\"><img src=\"/icons/").append(app.slug).append(".png\" alt=\"\"></div>")
                .append("<h1>").append(escape(app.name)).append("</h1>")
                .append("<span class=\"developer-name\">SentosaMart</span>")
                .append("<p class=\"text-secondary\">").append(category).append("</p>")
                .append("<a class=\"download-button\" href=\"/apps/").append(app.slug).append("/download\">Unduh APK</a>")
                .append("<div class=\"metrics\"><div><strong>").append(app.version).append("</strong><span>Versi</span></div>")
                .append("<div><strong>").append(size(app.apk.length())).append("</strong><span>Ukuran</span></div>")
                .append("<div><strong>").append(String.format(Locale.GERMANY, "%,d", app.downloads))
                .append("</strong><span>Unduhan</span></div></div></section>\n")
                .append("<section class=\"detail-section\"><h2>Screenshot</h2>");
        for (int i = 1; i <= 3; i++) {
            html.append("<div data-screenshot=\"/screens/").append(app.slug).append('-').append(i).append(".png\"></div>");
        }
        html.append("</section>\n<section class=\"detail-section\"><h2>Tentang ").append(escape(app.name)).append("</h2>")
                .append("<p>").append(escape(app.description)).append("</p>")
                .append("<span class=\"category-pill\">").append(category).append("</span>");
        if (app.flags.contains("wajib")) html.append("<span class=\"category-pill\">Wajib</span>");
        html.append("</section>\n<section class=\"detail-section\"><h2>Informasi</h2><dl>");
        if (!app.flags.contains("nopackage")) html.append("<dt>Package</dt><dd>").append(app.packageName).append("</dd>");
        html.append("<dt>Tanggal rilis</dt><dd>").append(app.released).append("</dd>");
        if (!app.flags.contains("nosha")) html.append("<dt>SHA-256</dt><dd>").append(app.sha256).append("</dd>");
        return html.append("</dl></section>\n</body></html>\n").toString();
    }

    private static String size(long bytes) {
        return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024.0);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A placeholder: one solid colour per app, a lighter one per screenshot. */
    private static byte[] png(int width, int height, int index, int shot) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(index / 8f, 0.6f, 0.8f - shot * 0.15f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
