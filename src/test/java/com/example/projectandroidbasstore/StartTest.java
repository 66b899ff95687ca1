/*
 * Checks that the launcher intent resolves to MainActivity. Once started, the home screen must
 * show its rails, list every app StoreServer serves, and have a four-item bottom navigation whose
 * first item is Beranda.
 */
package com.example.projectandroidbasstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ResolveInfo;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsIntroThenHomeShowsStoreApps() throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(Ui.launcher(), 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Ui.start().get();
        View page = activity.findViewById(R.id.page);
        List<String> texts = Ui.texts(page);
        // Rails of the home tab, then every app of the stand-in under "Semua aplikasi".
        assertTrue(texts.contains("Direkomendasikan untuk Anda"));
        assertTrue(texts.contains("Aplikasi wajib karyawan"));
        assertTrue(texts.contains("8 aplikasi resmi"));
        // Only texts from the Semua aplikasi heading onward are searched, so each app must appear
        // in the full list and not just in a rail above it.
        List<String> all = texts.subList(texts.indexOf("Semua aplikasi"), texts.size());
        for (stub.StoreServer.App app : stub.StoreServer.apps()) assertTrue(app.name, all.contains(app.name));
        BottomNavigationView nav = activity.findViewById(R.id.nav);
        assertEquals(4, nav.getMenu().size());
        assertEquals("Beranda", nav.getMenu().getItem(0).getTitle().toString());
    }
}
