/*
 * Checks the app detail screen and the state MainActivity keeps between screens. The detail checks
 * cover its metrics, info rows and screenshot viewer, and the about text that collapses and
 * expands. The other tests cover back navigation to the screen a detail or search was opened from,
 * pull-to-refresh, and what survives an activity recreation. Each test waits for a marker text
 * before reading, because content appears only after loading. Expected values such as the checksum
 * and the description come from StoreServer's own app records, so they follow the served catalog.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Test
    public void detailShowsHeaderMetricsInfoAndScreenshotViewer() throws Exception {
        MainActivity activity = InstallTest.openDetail("Kasir Toko").get();
        View page = activity.findViewById(R.id.page);
        List<String> texts = Ui.texts(page);
        // The header is read by position: the name comes first and the topic third.
        assertEquals("Kasir Toko", texts.get(0));
        assertEquals("Operasional", texts.get(2));
        // Each metric is a value followed by its label, so the label is asserted one text after
        // the value.
        assertEquals("Versi", texts.get(texts.indexOf("3.1.0") + 1));
        assertEquals("Unduhan", texts.get(texts.indexOf("8.200") + 1));
        // Instal follows the last metric label, so the install button comes right after the
        // metrics row.
        assertEquals("Instal", texts.get(texts.indexOf("Unduhan") + 1));
        assertTrue(texts.contains("Wajib"));
        assertEquals("com.sentosamart.kasir", texts.get(texts.indexOf("Package") + 1));
        assertEquals("2026-12-01", texts.get(texts.indexOf("Diperbarui") + 1));
        assertEquals(StoreServer.app("kasir-toko").sha256, texts.get(texts.indexOf("SHA-256") + 1));
        // This app's detail has no release-date row.
        assertFalse(texts.contains("Tanggal rilis"));

        ImageView shot = null;
        // The second screenshot is picked out by its content description.
        for (ImageView view : Ui.all(page, ImageView.class)) {
            if ("Screenshot 2 Kasir Toko".contentEquals(String.valueOf(view.getContentDescription()))) shot = view;
        }
        // The value is copied into an effectively final variable so the lambdas below can use it.
        ImageView second = shot;
        // The thumbnail is clicked only after it has a drawable.
        Ui.waitFor(activity, () -> second.getDrawable() != null);
        second.performClick();
        // The viewer is a Dialog. Its full-size image carries a description without the index, and
        // tapping that image closes the dialog.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        View content = viewer.findViewById(android.R.id.content);
        ImageView image = Ui.all(content, ImageView.class).get(0);
        assertEquals("Screenshot Kasir Toko", image.getContentDescription().toString());
        Ui.waitFor(activity, () -> image.getDrawable() != null);
        image.performClick();
        assertFalse(viewer.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutTextCollapsesWithSelengkapnya() throws Exception {
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        Ui.tap(page, "Absensi Karyawan");
        Ui.waitFor(activity, () -> Ui.has(page, "Selengkapnya"));
        TextView about = Ui.text(page, StoreServer.app("absensi-karyawan").description);
        // Collapsed, the description is capped at 4 lines. After Selengkapnya it has no cap
        // (Integer.MAX_VALUE), and the toggle then reads Lebih sedikit.
        assertEquals(4, about.getMaxLines());
        Ui.tap(page, "Selengkapnya");
        assertEquals(Integer.MAX_VALUE, about.getMaxLines());
        assertTrue(Ui.has(page, "Lebih sedikit"));
    }

    @Test
    public void backReturnsFromDetailAndSearchToWhereTheyWereOpened() throws Exception {
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        BottomNavigationView nav = activity.findViewById(R.id.nav);
        nav.setSelectedItemId(R.id.nav_apps);
        Ui.waitFor(activity, () -> Ui.has(page, "Semua"));
        Ui.tap(page, "Keuangan");
        Ui.tap(page, "Kas Masuk");
        Ui.waitFor(activity, () -> Ui.has(page, "Informasi aplikasi"));
        // The bottom navigation is hidden while a detail is shown.
        assertEquals(View.GONE, nav.getVisibility());

        // Back must restore the apps screen with the Keuangan filter still applied, so Laporan
        // Keuangan shows and an app outside that topic does not.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(activity, () -> Ui.has(page, "Laporan Keuangan"));
        assertEquals(R.id.nav_apps, nav.getSelectedItemId());
        assertFalse(Ui.has(page, "Kasir Toko"));

        nav.setSelectedItemId(R.id.nav_updates);
        Ui.waitFor(activity, () -> Ui.has(activity.findViewById(R.id.header), "Pembaruan"));
        // Here search is opened from the updates screen, and back must return there with the
        // updates item still selected.
        Ui.tapNamed(activity.findViewById(R.id.header), "Cari aplikasi");
        Ui.waitFor(activity, () -> Ui.has(page, "Aplikasi populer"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(activity, () -> Ui.has(activity.findViewById(R.id.header), "Pembaruan"));
        assertEquals(R.id.nav_updates, nav.getSelectedItemId());
    }

    @Test
    public void pullToRefreshReloadsTheStore() throws Exception {
        MainActivity activity = Ui.start().get();
        // before is compared by identity, so a refresh must leave a different object in place.
        Object before = Ui.store();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // A synthetic drag: down near the top, then one move every 20 px down to y=1000 (50
        // moves), then up, with timestamps rising alongside.
        long now = SystemClock.uptimeMillis();
        // x is the middle of the layout's width.
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // Both conditions are waited for so the page is read only once the new catalog is in place
        // and the spinner has stopped.
        Ui.waitFor(activity, () -> Ui.store() != before && !refresh.isRefreshing());
        assertNotSame(before, Ui.store());
        assertTrue(Ui.has(activity.findViewById(R.id.page), "8 aplikasi resmi"));
    }

    @Test
    public void screenTopicQueryDetailAndTabSurviveRecreation() throws Exception {
        // One controller is recreated several times. After each recreate the activity and its
        // views are fetched again, because the earlier ones belong to the destroyed instance.
        ActivityController<MainActivity> controller = Ui.start();
        MainActivity activity = controller.get();
        TabLayout tabs = Ui.all(activity.findViewById(R.id.header), TabLayout.class).get(0);
        tabs.getTabAt(2).select();
        activity = controller.recreate().get();
        View header = activity.findViewById(R.id.header);
        // The selected header tab index survives the recreation.
        assertEquals(2, Ui.all(header, TabLayout.class).get(0).getSelectedTabPosition());

        ((BottomNavigationView) activity.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_apps);
        Ui.tap(activity.findViewById(R.id.page), "Logistik");
        activity = controller.recreate().get();
        View page = activity.findViewById(R.id.page);
        // The chip selection and its filtered list survive.
        assertTrue(Ui.text(page, "Logistik").isSelected());
        assertTrue(Ui.has(page, "Lacak Pengiriman"));
        assertFalse(Ui.has(page, "Kasir Toko"));

        Ui.tap(page, "Lacak Pengiriman");
        activity = controller.recreate().get();
        View detail = activity.findViewById(R.id.page);
        // current and searching exist because the lambdas need effectively final variables while
        // activity keeps being reassigned.
        MainActivity current = activity;
        Ui.waitFor(current, () -> Ui.has(detail, "Informasi aplikasi"));
        assertEquals("Lacak Pengiriman", Ui.texts(detail).get(0));

        Ui.tapNamed(current.findViewById(R.id.header), "Cari aplikasi");
        EditText field = Ui.all(current.findViewById(R.id.header), EditText.class).get(0);
        field.setText("gudang");
        // The typed query survives, and the new screen shows results for it.
        activity = controller.recreate().get();
        MainActivity searching = activity;
        assertEquals("gudang", Ui.all(activity.findViewById(R.id.header), EditText.class).get(0).getText().toString());
        Ui.waitFor(searching, () -> Ui.has(searching.findViewById(R.id.page), "Stok Gudang"));
    }
}
