/*
 * Drives MainActivity's browsing screens under Robolectric and checks what they show against the
 * catalog that StoreServer serves. Each test starts the activity and then switches screen in one
 * of several ways: a header tab, a bottom-navigation item, a topic chip or the search field. It
 * waits for a marker text on the new screen and then reads the page's texts in display order. Most
 * assertions depend on that order. A rank, count or download figure is looked up as the text just
 * before or after an app or topic name, so reordering sibling views breaks them even when the data
 * is right.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Test
    public void topChartsRankByDownloadsAndCategoriesCountApps() throws Exception {
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        View header = activity.findViewById(R.id.header);
        TabLayout tabs = Ui.all(header, TabLayout.class).get(0);

        // Tab index 1 shows the ranked list and tab index 2 the topics with their app counts.
        tabs.getTabAt(1).select();
        Ui.settle(activity);
        List<String> texts = Ui.texts(page);
        // The stand-in's popular order: most downloads first.
        assertEquals("1", texts.get(texts.indexOf("Kasir Toko") - 1));
        assertEquals("2", texts.get(texts.indexOf("Absensi Karyawan") - 1));
        // Rank 8 puts Stock Opname last of the eight catalog apps.
        assertEquals("8", texts.get(texts.indexOf("Stock Opname") - 1));
        // The download figure sits two texts after the name, with one other text between them.
        assertTrue(texts.get(texts.indexOf("Kasir Toko") + 2).contains("8.200 unduhan"));

        tabs.getTabAt(2).select();
        Ui.settle(activity);
        texts = Ui.texts(page);
        // Each topic's count is the text right after its name, and the all-apps entry counts all
        // eight.
        assertEquals("8 aplikasi", texts.get(texts.indexOf("Semua aplikasi") + 1));
        assertEquals("2 aplikasi", texts.get(texts.indexOf("Keuangan") + 1));
        assertEquals("1 aplikasi", texts.get(texts.indexOf("Sistem") + 1));
    }

    @Test
    public void appsChipFiltersTheList() throws Exception {
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        ((BottomNavigationView) activity.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_apps);
        // The chip row is ready once the Semua chip shows, and the unfiltered list still holds
        // Kasir Toko.
        Ui.waitFor(activity, () -> Ui.has(page, "Semua"));
        assertTrue(Ui.has(page, "Kasir Toko"));

        Ui.tap(page, "Inventori");
        // Stok Gudang is in the Inventori set, so its appearance marks the filtered list as
        // loaded.
        Ui.waitFor(activity, () -> Ui.has(page, "Stok Gudang"));
        List<String> texts = Ui.texts(page);
        // lastIndexOf skips the chip with the same label and lands on the filtered list's heading,
        // whose count follows it.
        assertEquals("2 aplikasi", texts.get(texts.lastIndexOf("Inventori") + 1));
        assertTrue(texts.contains("Stock Opname"));
        assertFalse(texts.contains("Kasir Toko"));
    }

    @Test
    public void searchShowsMatchesAndNoMatchState() throws Exception {
        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        // Search is opened by tapping the header entry that shows this hint text.
        Ui.tap(activity.findViewById(R.id.header), "Cari aplikasi SentosaMart");
        // An empty query shows the popular apps.
        Ui.waitFor(activity, () -> Ui.has(page, "Aplikasi populer"));
        EditText field = Ui.all(activity.findViewById(R.id.header), EditText.class).get(0);

        // Setting the text alone must run the search, with no editor action; the result heading
        // quotes the query in typographic quotes.
        field.setText("kas masuk");
        Ui.waitFor(activity, () -> Ui.has(page, "Hasil untuk “kas masuk”"));
        List<String> texts = Ui.texts(page);
        assertEquals("1 aplikasi", texts.get(texts.indexOf("Hasil untuk “kas masuk”") + 1));
        assertTrue(texts.contains("Kas Masuk"));

        field.setText("tidak ada");
        // The keyboard's search action must also run the query, here with text that no app
        // matches.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.waitFor(activity, () -> Ui.has(page, "Tidak ditemukan"));
        assertFalse(Ui.has(page, "Kas Masuk"));
    }
}
