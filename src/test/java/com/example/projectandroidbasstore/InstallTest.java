/*
 * Covers installing from the detail screen. That includes the DownloadManager request MainActivity
 * makes, the checks on the downloaded APK, the hand-off to the system installer, and the updates
 * and profile screens that read installed packages. Robolectric's shadow DownloadManager records
 * requests but fetches nothing. complete() therefore plays the download: it writes bytes to the
 * request's destination, marks the request successful and broadcasts ACTION_DOWNLOAD_COMPLETE with
 * its id. Installed apps are added as PackageInfo entries in the shadow PackageManager. The static
 * helpers are also used by DetailTest and RulesTest, and request ids follow the order in which
 * downloads are enqueued, starting at 0.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import stub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Shadow of the application's PackageManager, used to grant the install-unknown-apps
     * permission per test.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    static ShadowDownloadManager downloads() {
        // Requests that MainActivity enqueues are read back from this shadow.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        // Once a request has been cancelled, getRequest gives null, which the Batal check relies
        // on.
        return shadowOf(downloads().getRequest(id));
    }

    /** Plays the download provider: the request's file, fetched from its URI, then done. */
    static void complete(MainActivity activity, long id, String from) throws Exception {
        // Fetches the served file from the given URL and hands its bytes to the overload below.
        try (InputStream in = new URL(from).openStream()) {
            complete(activity, id, in.readAllBytes());
        }
    }

    static void complete(MainActivity activity, long id, byte[] file) throws Exception {
        ShadowDownloadManager.ShadowRequest request = request(id);
        // Writes the bytes to the path the app gave DownloadManager, replacing whatever was there.
        Files.write(new File(request.getDestination().getPath()).toPath(), file);
        // Robolectric keeps each APK it has read by path; a device reads the new file.
        Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        // The cache field is private and static, so it is reached by reflection. Without clearing
        // it, a rewritten file could be parsed as its earlier contents.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The status is set before the broadcast, so the download already reads as successful when
        // the app queries the id in response.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Registers a fake installed package with a version name and a long version code; RulesTest
     * relies on the code to detect a downgrade.
     */
    static void installed(String packageName, String version, long code) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.setLongVersionCode(code);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Starts the activity, taps the named app and waits for the detail's info section. The
     * controller is returned so callers can recreate or pause the activity.
     */
    static ActivityController<MainActivity> openDetail(String name) throws Exception {
        ActivityController<MainActivity> controller = Ui.start();
        View page = controller.get().findViewById(R.id.page);
        Ui.tap(page, name);
        Ui.waitFor(controller.get(), () -> Ui.has(page, "Informasi aplikasi"));
        return controller;
    }

    /**
     * Joins every text in the dialog's window so that a message can be matched with contains,
     * whichever view holds it.
     */
    static String dialogText(Dialog dialog) {
        return String.join("\n", Ui.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void installDownloadsChecksAndHandsTheApkToTheInstaller() throws Exception {
        // Without this permission Instal opens a dialog instead of downloading, as the next test
        // checks.
        packages.setCanRequestPackageInstalls(true);
        MainActivity activity = openDetail("Kasir Toko").get();
        View page = activity.findViewById(R.id.page);
        Ui.tap(page, "Instal");

        assertEquals(1, downloads().getRequestCount());
        // Id 0 is the first request enqueued in this test.
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("https://apps.example/apps/kasir-toko/download", request.getUri().toString());
        File destination = new File(request.getDestination().getPath());
        // The file goes to the app-specific external Downloads folder, which the FileProvider
        // exposes under /downloads/.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), destination.getParentFile());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // 250 of 1000 bytes is shown as 25%.
        request.setTotalSize(1000);
        request.setBytesSoFar(250);
        Ui.waitFor(activity, () -> Ui.has(page, "Mengunduh… 25%"));
        assertTrue(Ui.has(page, "Batal"));

        // The installer is started only after this real kasir-toko APK has passed the checks.
        complete(activity, 0, request.getUri().toString());
        Ui.waitFor(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed over as a content URI from the app's FileProvider, with read
        // permission granted to the installer.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.example.projectandroidbasstore.fileprovider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/downloads/" + destination.getName(), installer.getData().getPath());
        // The file left in place is byte for byte the served kasir-toko APK.
        assertEquals(StoreServer.app("kasir-toko").sha256, StoreServer.sha256(Files.readAllBytes(destination.toPath())));
    }

    @Test
    public void installRefusesWithoutPermissionOnBadChecksumAndStopsOnBatal() throws Exception {
        MainActivity activity = openDetail("Kasir Toko").get();
        View page = activity.findViewById(R.id.page);
        Ui.tap(page, "Instal");
        // Without the permission, Instal opens a dialog and enqueues nothing.
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Izinkan pemasangan aplikasi"));
        assertEquals(0, downloads().getRequestCount());
        ShadowDialog.getLatestDialog().dismiss();

        packages.setCanRequestPackageInstalls(true);
        // This is the first request actually enqueued, so it has id 0 even though it comes from
        // the second tap.
        Ui.tap(page, "Instal");
        // Another app's APK in place of this one: its SHA-256 is not the published one.
        complete(activity, 0, "https://apps.example/apps/kas-masuk/download");
        File file = new File(request(0).getDestination().getPath());
        // After a checksum mismatch the file is deleted and a dialog explains the refusal, and no
        // installer is started.
        Ui.waitFor(activity, () -> ShadowDialog.getLatestDialog().isShowing() && !file.exists());
        String problem = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(problem.contains("Kasir Toko tidak dipasang"));
        assertTrue(problem.contains("Checksum SHA-256 tidak cocok"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        Ui.waitFor(activity, () -> Ui.has(page, "Instal"));
        Ui.tap(page, "Instal");
        Ui.waitFor(activity, () -> Ui.has(page, "Batal"));
        Ui.tap(page, "Batal");
        // Batal removes request 1 from the DownloadManager, and the button returns to Instal.
        assertEquals(null, downloads().getRequest(1));
        Ui.waitFor(activity, () -> Ui.has(page, "Instal"));
        assertFalse(Ui.has(page, "Batal"));
    }

    @Test
    public void anApkCheckedAcrossAScreenTurnIsInstalledByTheNewScreen() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> controller = openDetail("Kasir Toko");
        Ui.tap(controller.get().findViewById(R.id.page), "Instal");
        complete(controller.get(), 0, request(0).getUri().toString());
        // The broadcast starts the check; the screen turns while its result waits to be run.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        // The recreated activity must still start the installer for a check that was begun by the
        // destroyed one.
        MainActivity turned = controller.recreate().get();
        Ui.waitFor(turned, () -> shadowOf(turned).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(turned).getNextStartedActivity().getType());

        // Away from the app while the check ends; the screen turns before the user comes back.
        View again = turned.findViewById(R.id.page);
        Ui.waitFor(turned, () -> Ui.has(again, "Instal"));
        Ui.tap(again, "Instal");
        // The activity is paused and stopped before the second download completes, so the check
        // runs while it is in the background.
        controller.pause().stop();
        complete(turned, 1, request(1).getUri().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The checking label disappearing marks the end of the check while the activity was
        // stopped.
        Ui.waitFor(turned, () -> !Ui.has(again, "Memeriksa APK…"));
        // After a recreate and resume, the new instance starts the installer for the result held
        // while away.
        MainActivity back = controller.recreate().start().resume().get();
        Ui.waitFor(back, () -> shadowOf(back).peekNextStartedActivity() != null);
    }

    @Test
    public void updatesScreenAndBadgeListUpdatableAndInstalledApps() throws Exception {
        // Absensi at 2.3.0/230 has an update in the catalog while Stok at 4.2.0/420 does not,
        // giving one update and two installed apps.
        installed("com.sentosamart.absensi", "2.3.0", 230);
        installed("com.sentosamart.stok", "4.2.0", 420);
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        BottomNavigationView nav = activity.findViewById(R.id.nav);
        // The updates badge counts the one updatable app.
        assertEquals(1, nav.getBadge(R.id.nav_updates).getNumber());

        nav.setSelectedItemId(R.id.nav_updates);
        Ui.waitFor(activity, () -> Ui.has(page, "Terpasang"));
        List<String> texts = Ui.texts(page);
        int updates = texts.indexOf("Pembaruan tersedia");
        int installed = texts.indexOf("Terpasang");
        // The summary sits two texts before the Pembaruan tersedia heading, and the first
        // updatable app comes right after that heading.
        assertEquals("1 pembaruan tersedia", texts.get(updates - 2));
        assertEquals("Absensi Karyawan", texts.get(updates + 1));
        // Perbarui ends the update section just before the Terpasang heading.
        assertEquals("Perbarui", texts.get(installed - 1));
        assertEquals("Stok Gudang", texts.get(installed + 2));
        // Buka is the third text from the end of the installed section.
        assertEquals("Buka", texts.get(texts.size() - 3));
        assertTrue(texts.contains("1 aplikasi tidak dapat dicek karena server belum mencantumkan package name-nya."));
    }

    @Test
    public void bukaStartsTheInstalledAppsLaunchIntent() throws Exception {
        installed("com.sentosamart.stok", "4.2.0", 420);
        ComponentName main = new ComponentName("com.sentosamart.stok", "com.sentosamart.stok.Main");
        // A MAIN/LAUNCHER activity is registered for the fake package, and Buka must start exactly
        // that component.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        MainActivity activity = openDetail("Stok Gudang").get();
        Ui.tap(activity.findViewById(R.id.page), "Buka");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void profileCountsAppsAndOpensSettingsBrowserAndReload() throws Exception {
        installed("com.sentosamart.absensi", "2.3.0", 230);
        installed("com.sentosamart.stok", "4.2.0", 420);
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        ((BottomNavigationView) activity.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_profile);
        Ui.waitFor(activity, () -> Ui.has(page, "Muat ulang katalog"));
        List<String> texts = Ui.texts(page);
        // Profile stats read 8 catalog apps, 2 installed and 1 update, each number placed right
        // before its label.
        assertEquals("8", texts.get(texts.indexOf("Aplikasi") - 1));
        assertEquals("2", texts.get(texts.indexOf("Terpasang") - 1));
        assertEquals("1", texts.get(texts.indexOf("Pembaruan") - 1));
        assertEquals("apps.example", texts.get(texts.indexOf("Katalog web") + 1));

        Ui.tap(page, "Izin pemasangan aplikasi");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The permission row opens the unknown-sources settings for this app's own package.
        assertEquals("package:com.example.projectandroidbasstore", settings.getDataString());
        Ui.tap(page, "Portal admin");
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, admin.getAction());
        assertEquals("https://apps.example/admin/login", admin.getDataString());
        Ui.tap(page, "Katalog web");
        assertEquals("https://apps.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The reload must replace the catalog object and stop refreshing while the profile screen
        // stays shown.
        Object before = Ui.store();
        Ui.tap(page, "Muat ulang katalog");
        Ui.waitFor(activity, () -> Ui.store() != before && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                activity.findViewById(R.id.refresh)).isRefreshing());
        assertTrue(Ui.has(page, "Muat ulang katalog"));
    }
}
