package com.example.projectandroidbasstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StoreServer;

/** Test helper: starts the app as the launcher does and plays the screen and the user. */
final class Ui {
    private Ui() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * A new process of the app against the stand-in: MainActivity's process-wide caches start
     * empty, as they do on a real start.
     */
    static ActivityController<MainActivity> start() throws Exception {
        StoreServer.start();
        for (String name : new String[]{"CATALOGS", "DETAILS", "DOWNLOADS"}) ((Map<?, ?>) field(name)).clear();
        ((Set<?>) field("VERIFYING")).clear();
        ((android.util.LruCache<?, ?>) field("ICONS")).evictAll();
        Field store = MainActivity.class.getDeclaredField("STORE");
        store.setAccessible(true);
        store.set(null, null);
        // FileProvider keeps each authority's roots, and each test has its own folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        View content = controller.get().findViewById(android.R.id.content);
        waitFor(controller.get(), () -> all(content, IntroView.class).isEmpty() && has(content, "Semua aplikasi"));
        return controller;
    }

    /** The cached store of MainActivity's process, which a reload replaces. */
    static Object store() {
        try {
            return field("STORE");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(String name) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Runs the main looper and the clock, drawing frames, until done holds. */
    static void waitFor(MainActivity activity, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Plays the display: Robolectric lays views out but does not draw them, nor stamp the
            // frame time that view animations run on.
            frameTime(decor);
            decor.draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void frameTime(View decor) {
        try {
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attached = info.get(decor);
            if (attached == null) return;
            Field time = attached.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attached, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void settle(MainActivity activity) {
        long until = System.currentTimeMillis() + 600;
        waitFor(activity, () -> System.currentTimeMillis() > until);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /** The texts on screen in order, shown or not. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    static boolean has(View root, String text) {
        return texts(root).contains(text);
    }

    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view shows " + text + " in " + texts(root));
    }

    /** Taps the view that a screen reader names so, as the header's icons are named. */
    static void tapNamed(View root, String description) {
        for (View view : all(root, View.class)) {
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing is named " + description);
    }

    /** Taps the nearest clickable view that holds the text. */
    static void tap(View root, String text) {
        View view = text(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
