/*
 * Checks MainActivity's rules for ranking, failed downloads and APK verification. The ranking test
 * replaces StoreServer with a PageServer that serves hand-built HTML at the same address, so the
 * order of cards in each section is set exactly. Closing that PageServer stops and restarts
 * StoreServer. The other two tests use StoreServer's catalog and drive downloads through
 * InstallTest's helpers, with request ids 0, 1 and 2 following the order of the Instal and
 * Perbarui taps.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StoreServer;

/** MainActivity's rules, seen through its screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String card(String slug) {
        // Builds a card in the markup the app parses: a link to /apps/<slug> and an h3 title
        // reading App <SLUG>.
        return "<article class=\"reference-app-card\"><a href=\"/apps/" + slug + "\"></a><h3>App " + slug.toUpperCase()
                + "</h3></article>";
    }

    @Test
    public void rankingPutsPopularFirstAndRecommendedFallsBackToItWhenAllAreInstalled() throws Exception {
        // Installs com.test.a to com.test.c, the same package names the detail pages below report,
        // so every catalog app counts as installed.
        for (String slug : new String[]{"a", "b", "c"}) InstallTest.installed("com.test." + slug, "1.0", 1);
        try (PageServer server = new PageServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String page = "<main class=\"reference-catalog\">";
            // Serves detail pages for /apps/<slug>, the popular section with b before a, and the
            // unfiltered all-apps list a, c, b. Any other request gets the catalog wrapper with no
            // cards.
            if (path.startsWith("/apps/")) {
                String slug = path.substring(6);
                page = "<section class=\"detail-header\"><h1>App " + slug.toUpperCase() + "</h1>"
                        + "<strong>1.0</strong><span>Versi</span></section><dt>Package</dt><dd>com.test." + slug + "</dd>";
            } else if (query.contains("section=popular")) {
                page += card("b") + card("a");
            } else if (query.equals("section=all&topic=&q=")) {
                page += card("a") + card("c") + card("b");
            }
            PageServer.send(exchange, 200, page);
        })) {
            MainActivity activity = Ui.start().get();
            View page = activity.findViewById(R.id.page);
            List<String> texts = Ui.texts(page);
            // With every app installed, recommendations fall back to the popular order, B then A,
            // followed by C from the full list, each marked Terpasang.
            assertEquals(List.of("Direkomendasikan untuk Anda", "Aplikasi resmi SentosaMart", "App B", "Terpasang",
                    "App A", "Terpasang", "App C", "Terpasang"), texts.subList(0, 8));

            // The ranked tab lists popular apps first in their served order and then the rest: B
            // is 1, A is 2 and C is 3.
            Ui.all(activity.findViewById(R.id.header), TabLayout.class).get(0).getTabAt(1).select();
            Ui.settle(activity);
            texts = Ui.texts(page);
            assertEquals(List.of("1", "App B"), texts.subList(2, 4));
            assertEquals("2", texts.get(texts.indexOf("App A") - 1));
            assertEquals("3", texts.get(texts.indexOf("App C") - 1));
        }
    }

    @Test
    public void failedDownloadToastsItsReason() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = InstallTest.openDetail("Kasir Toko").get();
        Ui.tap(activity.findViewById(R.id.page), "Instal");
        // Only the request's status is changed and no broadcast is sent, yet the app must still
        // toast the failure.
        InstallTest.request(0).setStatus(DownloadManager.STATUS_FAILED);
        Ui.waitFor(activity, () -> ShadowToast.getLatestToast() != null);
        assertEquals("Unduhan Kasir Toko gagal: periksa koneksi internet lalu coba lagi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyRefusesNonApkOtherPackageAndDowngrade() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Lacak Pengiriman publishes no SHA-256, so the later checks decide.
        MainActivity activity = InstallTest.openDetail("Lacak Pengiriman").get();
        View page = activity.findViewById(R.id.page);
        Ui.tap(page, "Instal");
        // Plain text bytes are refused as not a valid APK.
        InstallTest.complete(activity, 0, "not an apk".getBytes());
        Ui.waitFor(activity, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(InstallTest.dialogText(ShadowDialog.getLatestDialog()).contains("File yang diunduh bukan APK yang valid."));
        ShadowDialog.getLatestDialog().dismiss();

        Ui.waitFor(activity, () -> Ui.has(page, "Instal"));
        Ui.tap(page, "Instal");
        // Kasir Toko's APK is served for this detail, so it is refused because its package name
        // differs.
        InstallTest.complete(activity, 1, "https://apps.example/apps/kasir-toko/download");
        Ui.waitFor(activity, () -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(InstallTest.dialogText(ShadowDialog.getLatestDialog()).contains(
                "APK berisi package com.sentosamart.kasir, bukan com.sentosamart.pengiriman"));
        ShadowDialog.getLatestDialog().dismiss();

        // The host has an older name but a higher version code than the served APK (203).
        InstallTest.installed("com.sentosamart.pengiriman", "2.0.0", 300);
        activity = InstallTest.openDetail("Lacak Pengiriman").get();
        Ui.tap(activity.findViewById(R.id.page), "Perbarui");
        InstallTest.complete(activity, 2, "https://apps.example/apps/lacak-pengiriman/download");
        Ui.waitFor(activity, () -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(InstallTest.dialogText(ShadowDialog.getLatestDialog()).contains(
                "APK di server (versi 2.0.3) lebih lama dari versi terpasang (2.0.0)."));
        // No installer is started after a refusal.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
