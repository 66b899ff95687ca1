/*
 * Runs the whole store interface in a single activity, building every screen in code from the
 * current screen key and loading catalog lists, app details and images on background executors,
 * with results posted back through a main-thread handler. Each rebuild raises `generation`, and
 * every asynchronous result compares it with the value it captured before touching views, so
 * output meant for an earlier screen is dropped. The store snapshot and the detail, search and
 * image caches are static, so a recreated activity reuses them; the first three are trusted only
 * for `CACHE_TTL_MS`. Installing runs in order: `startDownload` queues a `DownloadManager`
 * request, then the completion broadcast or the 500 ms poll in `renderActions` calls
 * `finishDownload`, then `verifyThenInstall` checks the APK off the main thread, and finally
 * `installApk` hands it to the system installer through `FileProvider`.
 */
package com.example.projectandroidbasstore;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MainActivity extends AppCompatActivity {
    private static final String PUBLISHER = "SentosaMart";
    private static final String SEARCH_HINT = "Cari aplikasi SentosaMart";
    /**
     * Width cap for header and scroll content, applied as equal side padding by the insets
     * listener. At density 1 on a 1200 px wide window with no side insets, each side gets (1200 -
     * 720) / 2 = 240 px. At density 2 the cap is 1440 px, the difference is negative, and
     * `Math.max` clamps the padding to 0.
     */
    private static final int MAX_CONTENT_DP = 720;
    /**
     * `forYouPage` builds category rails for only the first this-many entries of `CATEGORY_KEYS`,
     * so the value must not exceed that array's length.
     */
    private static final int HOME_CATEGORIES = 3;
    /**
     * Age limit used by `Cached.fresh`. A stale entry is still shown at once, but it also triggers
     * a reload. `refreshPage` backdates `STORE` past this limit to force one.
     */
    private static final long CACHE_TTL_MS = 120_000;
    /**
     * `removeOldApks` deletes downloaded `.apk` files whose last modification is more than one
     * hour old, unless a tracked download or a pending install still points at them.
     */
    private static final long APK_KEEP_MS = 60 * 60 * 1000L;
    /**
     * Time allowed after the intro's entrance finishes for the store to arrive. When it runs out,
     * `introTimeout` forces the intro to leave anyway, and the page underneath then shows its
     * skeleton.
     */
    private static final long INTRO_WAIT_MS = 700;
    /**
     * `CATEGORY_NAMES`, `CATEGORY_KEYS` and `CATEGORY_ICONS` are parallel arrays read by the same
     * index, so they must keep the same length and order. The key is sent as the `topic` query
     * parameter and also serves as the map key in `Store.topics`.
     */
    private static final String[] CATEGORY_NAMES = {
            "Produktivitas", "Operasional", "Keuangan", "Logistik", "Inventori", "Sistem"
    };
    private static final String[] CATEGORY_KEYS = {
            "produktivitas", "operasional", "keuangan", "logistik", "inventori", "sistem"
    };
    private static final int[] CATEGORY_ICONS = {
            R.drawable.ic_cat_productivity, R.drawable.ic_cat_operational,
            R.drawable.ic_cat_finance, R.drawable.ic_cat_logistics,
            R.drawable.ic_cat_inventory, R.drawable.ic_cat_system
    };

    /**
     * Search results keyed by their full catalog URL, query included. This access-ordered LRU
     * keeps 20 entries. Only `runSearch` fills it, and only `refreshPage` removes from it.
     */
    private static final Map<String, Cached<List<StoreCatalog.App>>> CATALOGS = lru(20);
    /**
     * Detail objects keyed by detail URL. They are filled in bulk by `storeLoaded`, and one at a
     * time by `ensureDetail` and `loadDetail`. The LRU keeps the 100 most recently used.
     */
    private static final Map<String, Cached<StoreCatalog.Detail>> DETAILS = lru(100);
    /**
     * Decoded images measured in bytes against a 12 MiB budget, so large screenshots push out many
     * small icons. The key includes the target size, so one URL drawn at two sizes is stored
     * twice. Entries never expire by time.
     */
    private static final LruCache<String, Bitmap> ICONS =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * In-flight downloads keyed by the detail's raw `downloadUrl`, not the `safeUrl` form actually
     * requested. The map is static, so a download outlives activity recreation and the next
     * instance's poll picks it up. Every read and write shown runs on the main thread.
     */
    private static final Map<String, Download> DOWNLOADS = new HashMap<>();
    /**
     * Download URLs whose APK is being checked. An entry exists from when `finishDownload` hands
     * it on until the install decision is made. `startDownload` refuses any URL found here or in
     * `DOWNLOADS`.
     */
    private static final Set<String> VERIFYING = new HashSet<>();
    /**
     * Last complete store snapshot with its load time. It stays null until the first successful
     * `fetchStore`, and it is shared with later activity instances.
     */
    private static Cached<Store> STORE;

    /**
     * Derived per app by `status()` from the server detail and the locally installed package. A
     * missing detail or package name always yields `NOT_INSTALLED`.
     */
    private enum Status { NOT_INSTALLED, UPDATE, INSTALLED }

    /**
     * Pairs a value with the `elapsedRealtime` clock at creation. That clock does not jump when
     * the user changes the wall clock, so freshness depends only on real elapsed time.
     */
    private static final class Cached<T> {
        final T value;
        final long time;

        Cached(T value) {
            this(value, SystemClock.elapsedRealtime());
        }

        /**
         * Takes an explicit timestamp so `refreshPage` can build an already-expired copy of the
         * store.
         */
        Cached(T value, long time) {
            this.value = value;
            this.time = time;
        }

        /**
         * Fresh strictly under the limit. An entry stamped at 1,000 ms is fresh at 120,999 ms and
         * stale at 121,000 ms, because the difference is then exactly 120,000.
         */
        boolean fresh() {
            return SystemClock.elapsedRealtime() - time < CACHE_TTL_MS;
        }
    }

    /**
     * One queued APK download. `id` is the `DownloadManager` row, and `file` is the destination
     * path. An empty `sha256` means `verify` skips the checksum, an empty `packageName` skips the
     * package match, and `update` only changes progress wording.
     */
    private static final class Download {
        final long id;
        final File file;
        final String name;
        final String packageName;
        final String sha256;
        final boolean update;

        Download(long id, File file, String name, String packageName,
                 String sha256, boolean update) {
            this.id = id;
            this.file = file;
            this.name = name;
            this.packageName = packageName;
            this.sha256 = sha256;
            this.update = update;
        }
    }

    /**
     * Everything the list pages need, loaded in one pass by `fetchStore`. `all` is required, while
     * `latest` and `popular` fall back to empty lists. A missing `topics` key means that category
     * failed to load, as opposed to an empty list for a category with no apps. `details` has no
     * entry for apps whose detail request failed.
     */
    private static final class Store {
        final List<StoreCatalog.App> all;
        final List<StoreCatalog.App> latest;
        final List<StoreCatalog.App> popular;
        final Map<String, List<StoreCatalog.App>> topics = new HashMap<>();
        final Map<String, StoreCatalog.Detail> details = new HashMap<>();

        Store(List<StoreCatalog.App> all, List<StoreCatalog.App> latest,
              List<StoreCatalog.App> popular) {
            this.all = all;
            this.latest = latest == null ? new ArrayList<>() : latest;
            this.popular = popular == null ? new ArrayList<>() : popular;
        }

        /**
         * Returns null when this app's detail failed to load. `status()` turns that into
         * `NOT_INSTALLED`, and callers that read fields check for null first.
         */
        StoreCatalog.Detail detail(StoreCatalog.App app) {
            return details.get(app.detailUrl);
        }
    }

    /**
     * One action area, either the full-width buttons on the detail page or the compact control at
     * the end of a list row. `renderSlot` replaces the children of `box` whenever `mode` changes.
     * `line`, `ring` and `progressText` point at the current progress views, or are null when none
     * are shown.
     */
    private static final class Slot {
        final LinearLayout box;
        final StoreCatalog.Detail d;
        final boolean compact;
        LinearProgressIndicator line;
        TextView progressText;
        CircularProgressIndicator ring;
        /**
         * Starts empty so the first `setMode` call always builds. Later values are a `Status`
         * name, "download" or "verify".
         */
        String mode = "";

        Slot(LinearLayout box, StoreCatalog.Detail d, boolean compact) {
            this.box = box;
            this.d = d;
            this.compact = compact;
        }
    }

    /**
     * A page waiting on `loadStore`. `request` is the `generation` at registration, and
     * `storeLoaded` runs `done` or `failed` only if that still equals the current generation.
     */
    private static final class Waiter {
        final int request;
        final Runnable done;
        final Runnable failed;

        Waiter(int request, Runnable done, Runnable failed) {
            this.request = request;
            this.done = done;
            this.failed = failed;
        }
    }

    /**
     * Renders one store-backed page into `page`. `store` is null only for pages registered with
     * `offline` true (the profile page) when nothing is cached yet.
     */
    private interface Body {
        void render(Store store, int request);
    }

    private LinearLayout root, header, page, detail;
    private NestedScrollView scroll;
    private LinearLayout results;
    private SwipeRefreshLayout refresh;
    private EditText search;
    private BottomNavigationView nav;
    private View clearSearch;
    private IntroView intro;
    /**
     * `introReady` is set once the store has arrived or the wait timed out. `introMoving` is true
     * while an intro animation runs, and during that time `storeLoaded` parks its result in
     * `heldStore`/`storeHeld`. A held null means a failed load and is still delivered later.
     */
    private boolean introReady, introMoving, storeHeld;
    private Store heldStore;
    /**
     * Selected home tab: 0 for the recommendations page, 1 for top charts, 2 for categories. It is
     * also part of the home scroll memory key.
     */
    private int homeTab;
    /**
     * Set by the insets listener whenever the soft keyboard takes up bottom space. While true, the
     * bottom navigation is hidden and the root is padded by the keyboard height.
     */
    private boolean keyboard;
    /**
     * Unbounded pool for the store load, search, detail fetches, APK hashing and APK cleanup.
     * `fetchStore` runs here and blocks on `pageNetwork`. It must not run on that fixed pool
     * itself, or it could wait on workers it is occupying.
     */
    private final ExecutorService catalogNetwork = Executors.newCachedThreadPool();
    /**
     * Four workers run `fetchStore`'s parallel list requests and then its per-app detail requests.
     */
    private final ExecutorService pageNetwork = Executors.newFixedThreadPool(4);
    /**
     * Three workers load images and the per-row detail lookups from `ensureDetail`.
     */
    private final ExecutorService iconNetwork = Executors.newFixedThreadPool(3);
    /**
     * Futures that `cancelPending` cancels on every rebuild. The list only grows until that point.
     */
    private final List<Future<?>> iconTasks = new ArrayList<>();
    /**
     * Pages registered by `loadStore` since the last `storeLoaded`, even when they share one
     * fetch.
     */
    private final List<Waiter> storeWaiters = new ArrayList<>();
    /**
     * `catalogTask` is the single current search or detail fetch, and is cancelled on rebuild.
     * `storeTask` is the shared store load, reused while unfinished and never cancelled by
     * `cancelPending`.
     */
    private Future<?> catalogTask, storeTask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int primary, onPrimary, primaryContainer, onPrimaryContainer;
    private int surface, surfaceContainer, ink, muted, outline, skeletonColor, accent;
    private boolean night;

    /**
     * Navigation state saved across recreation. `topic` "" means all apps. `previous` is the
     * screen a Detail returns to, and `searchFrom` the screen that "Cari" returns to.
     */
    private String screen = "Beranda", topic = "", query = "", detailUrl = "";
    private String previous = "Beranda", searchFrom = "Beranda";
    /**
     * Raised on the main thread and read by background tasks before they start work. `volatile`
     * makes those reads see the latest value.
     */
    private volatile int generation;
    /**
     * An APK that passed verification while the activity was paused. `onResume` installs it, and
     * `onDestroy` puts it back in `DOWNLOADS` under `pendingUrl`.
     */
    private Download pendingInstall;
    private String pendingUrl;
    /**
     * `paused` starts false, so the `onResume` that follows `onCreate` returns early.
     * `selectingNav` marks programmatic tab selection so the nav listeners ignore it.
     */
    private boolean paused, selectingNav;
    /**
     * True while the store skeleton fills the page. `prepare` then skips saving the scroll offset,
     * which belongs to placeholders.
     */
    private boolean skeletonShown;
    /**
     * Key under which the current screen's scroll offset is remembered, or null on Detail, which
     * never restores scroll.
     */
    private String scrollKey;
    /**
     * False on Detail. Combined with `keyboard`, it decides whether the bottom navigation shows
     * and how much bottom padding the root gets.
     */
    private boolean navWanted = true;
    /**
     * Scroll offsets per key such as "Beranda1" or "Aplikasilogistik". The map lives only as long
     * as this instance.
     */
    private final Map<String, Integer> scrollMemory = new HashMap<>();
    /**
     * Action areas refreshed by `renderActions`. It is cleared on every rebuild so old views are
     * no longer updated.
     */
    private final List<Slot> slots = new ArrayList<>();

    /**
     * Reposted every 500 ms by `renderActions` while downloads or checks are active. Removing it
     * stops the poll.
     */
    private final Runnable progressTask = this::renderActions;
    /**
     * Debounced search, reposted 350 ms after each keystroke.
     */
    private final Runnable searchTask = this::runSearch;

    /**
     * Finds the tracked download by `DownloadManager` id across the static map. A broadcast for an
     * untracked id, such as a cancelled one, matches nothing and is ignored. The receiver is
     * registered exported because the system download service sends this broadcast.
     */
    private final BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for (Map.Entry<String, Download> entry : DOWNLOADS.entrySet()) {
                if (entry.getValue().id == id) {
                    finishDownload(entry.getKey());
                    renderActions();
                    return;
                }
            }
        }
    };

    /**
     * Created disabled. `prepare` enables it everywhere except home tab 0, so system back leaves
     * the activity only from there.
     */
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            goBack();
        }
    };

    /**
     * Access order (`true`) makes every `get` move the entry to the newest end, and
     * `removeEldestEntry` drops the least recently used entry once the map grows past `size`. With
     * 20, the 21st distinct `put` evicts the entry touched longest ago.
     */
    private static <T> Map<String, T> lru(int size) {
        return new LinkedHashMap<String, T>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                return size() > size;
            }
        };
    }

    @Override
    public void onCreate(Bundle state) {
        // The androidx splash screen has to be installed before `super.onCreate`.
        SplashScreen.installSplashScreen(this);
        super.onCreate(state);
        // Draws edge to edge. The insets listener below supplies all bar and keyboard padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        loadPalette();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!night);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            controller.setAppearanceLightNavigationBars(!night);
        }

        // Installs a 20 MiB HTTP response cache once per process, so a recreated activity finds it
        // already installed. If creating it fails, the error is ignored.
        if (HttpResponseCache.getInstalled() == null) {
            try {
                HttpResponseCache.install(new File(getCacheDir(), "http"), 20L * 1024 * 1024);
            } catch (IOException ignored) {
            }
        }

        setContentView(R.layout.activity_main);
        root = findViewById(R.id.main);
        header = findViewById(R.id.header);
        page = findViewById(R.id.page);
        scroll = findViewById(R.id.scroll);
        refresh = findViewById(R.id.refresh);
        nav = findViewById(R.id.nav);
        refresh.setColorSchemeColors(primary);
        refresh.setProgressBackgroundColorSchemeColor(surfaceContainer);
        refresh.setOnRefreshListener(this::refreshPage);
        // `prepare` calls `setSelectedItemId`, which fires this listener. `selectingNav` stops
        // that call from re-entering `navigate`.
        nav.setOnItemSelectedListener(item -> {
            if (!selectingNav) navigate(tabScreen(item.getItemId()));
            return true;
        });
        // Reselecting a tab tries these steps in order. If the highlighted tab only stands for the
        // current screen (Detail or search), it navigates to that tab. Otherwise it scrolls to the
        // top if needed, then returns home to tab 0, then clears the category filter.
        nav.setOnItemReselectedListener(item -> {
            if (selectingNav) return;
            String target = tabScreen(item.getItemId());
            if (!screen.equals(target)) {
                navigate(target);
            } else if (scroll.getScrollY() > 0) {
                scroll.smoothScrollTo(0, 0);
            } else if (screen.equals("Beranda") && homeTab != 0) {
                homeTab = 0;
                showPage();
            } else if (screen.equals("Aplikasi") && !topic.isEmpty()) {
                topic = "";
                showBody(true);
            }
        });

        // Runs whenever insets change, including keyboard show and hide. Bottom padding is the
        // keyboard height while it is open, 0 while the navigation is visible, and the system bar
        // height on Detail where navigation is hidden.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            keyboard = insets.isVisible(WindowInsetsCompat.Type.ime()) && ime.bottom > 0;
            nav.setVisibility(navWanted && !keyboard ? View.VISIBLE : View.GONE);
            v.setPadding(0, bars.top, 0,
                    keyboard ? ime.bottom : navWanted ? 0 : bars.bottom);

            // Center the content on wide screens.
            int width = v.getWidth() > 0 ? v.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            // Before the first layout, `getWidth()` is 0, so the display width stands in. Both
            // header and scroll get the same side padding so they stay aligned.
            int side = Math.max(0, (width - bars.left - bars.right - dp(MAX_CONTENT_DP)) / 2);
            header.setPadding(bars.left + side, 0, bars.right + side, 0);
            scroll.setPadding(bars.left + side, 0, bars.right + side, 0);
            return insets;
        });

        // Restores only navigation state. A Detail screen without a URL would have nothing to
        // load, so it falls back to home.
        if (state != null) {
            screen = state.getString("screen", "Beranda");
            topic = state.getString("topic", "");
            query = state.getString("query", "");
            detailUrl = state.getString("detailUrl", "");
            previous = state.getString("previous", "Beranda");
            searchFrom = state.getString("searchFrom", "Beranda");
            homeTab = state.getInt("homeTab", 0);
            if (screen.equals("Detail") && detailUrl.isEmpty()) {
                screen = "Beranda";
            }
        }

        // Setup order matters. `updateBadge` needs `nav`, and old APK cleanup and the intro run
        // only on a fresh start. `showIntro` comes after `showPage` so the overlay sits above an
        // already-built page.
        getOnBackPressedDispatcher().addCallback(this, back);
        ContextCompat.registerReceiver(this, downloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
        updateBadge();
        if (state == null) removeOldApks();
        showPage();
        if (state == null) showIntro();
    }

    /**
     * Must run before any view is built, since every builder reads these fields. The colour
     * resources can resolve differently in night mode.
     */
    private void loadPalette() {
        primary = color(R.color.store_primary);
        onPrimary = color(R.color.store_on_primary);
        primaryContainer = color(R.color.store_primary_container);
        onPrimaryContainer = color(R.color.store_on_primary_container);
        surface = color(R.color.store_surface);
        surfaceContainer = color(R.color.store_surface_container);
        ink = color(R.color.store_on_surface);
        muted = color(R.color.store_on_surface_variant);
        outline = color(R.color.store_outline);
        skeletonColor = color(R.color.store_skeleton);
        accent = color(R.color.store_accent);
    }

    private int color(int resource) {
        return ContextCompat.getColor(this, resource);
    }

    /**
     * The intro overlays the whole window. If another instance already cached the store, it is
     * ready at once. When its entrance ends, any held store is released and the intro tries to
     * leave; if still waiting, it starts the `INTRO_WAIT_MS` timeout.
     */
    private void showIntro() {
        intro = new IntroView(this, color(R.color.b_one_icon_background),
                getString(R.string.app_name), getString(R.string.intro_tagline));
        addContentView(intro, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        introBars(true);
        introReady = STORE != null;
        introMoving = true;
        intro.enter(() -> {
            introMoving = false;
            releaseStore();
            leaveIntro();
            if (intro != null) handler.postDelayed(introTimeout, INTRO_WAIT_MS);
        });
    }

    /**
     * Forces the intro out when the store is slow, letting the user see the skeleton or cached
     * page.
     */
    private final Runnable introTimeout = () -> {
        introReady = true;
        leaveIntro();
    };

    /**
     * Delivers a result that `storeLoaded` held during an animation. It must be called with
     * `introMoving` already false, otherwise `storeLoaded` would just hold it again.
     */
    private void releaseStore() {
        if (!storeHeld) return;
        Store store = heldStore;
        storeHeld = false;
        heldStore = null;
        storeLoaded(store);
    }

    /**
     * While the intro covers the screen, bar icons are forced to their light colour. Afterwards
     * they follow night mode again.
     */
    private void introBars(boolean onGreen) {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!onGreen && !night);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            controller.setAppearanceLightNavigationBars(!onGreen && !night);
        }
    }

    /**
     * Does nothing until the intro exists, is ready and has finished entering. Clearing `intro`
     * first makes repeated calls no-ops. `introMoving` stays true until the leave ends, so a store
     * arriving meanwhile is held. The page slides up 32 dp after the delay the intro reports.
     */
    private void leaveIntro() {
        if (intro == null || !introReady || !intro.hasEntered()) return;
        IntroView leaving = intro;
        intro = null;
        handler.removeCallbacks(introTimeout);
        introMoving = true;
        leaving.leave(() -> {
            ((ViewGroup) leaving.getParent()).removeView(leaving);
            introMoving = false;
            releaseStore();
        });
        // Offsets the root first so the animation below can slide it back into place.
        root.setTranslationY(dp(32));
        root.animate().translationY(0).setStartDelay(leaving.clearDelay())
                .setDuration(650).setInterpolator(new DecelerateInterpolator(2f))
                .withStartAction(() -> introBars(false)).start();
    }

    /**
     * Any id other than the three listed, including `nav_home`, maps to home.
     */
    private String tabScreen(int id) {
        return id == R.id.nav_apps ? "Aplikasi"
                : id == R.id.nav_updates ? "Update"
                : id == R.id.nav_profile ? "Profil" : "Beranda";
    }

    /**
     * Search and Detail highlight the tab they were opened from. The equality checks end the
     * recursion when the origin is itself search or Detail. For example, a Detail opened from
     * search that began on "Aplikasi" resolves `navId("Cari")`, then `navId("Aplikasi")`, giving
     * `nav_apps`.
     */
    private int navId(String target) {
        switch (target) {
            case "Aplikasi": return R.id.nav_apps;
            case "Update": return R.id.nav_updates;
            case "Profil": return R.id.nav_profile;
            case "Cari": return searchFrom.equals("Cari") ? R.id.nav_home : navId(searchFrom);
            case "Detail": return previous.equals("Detail") ? R.id.nav_home : navId(previous);
            default:
                return R.id.nav_home;
        }
    }

    /**
     * Every screen change rebuilds the header and body from scratch.
     */
    private void navigate(String target) {
        screen = target;
        hideKeyboard();
        showPage();
    }

    /**
     * Detail returns to `previous` and keeps `query`, so a detail opened from search goes back to
     * the same results. Search clears its query. Other tabs return home, and home resets to tab 0.
     */
    private void goBack() {
        if (screen.equals("Detail")) {
            navigate(previous);
        } else if (screen.equals("Cari")) {
            query = "";
            navigate(searchFrom);
        } else if (!screen.equals("Beranda")) {
            navigate("Beranda");
        } else {
            homeTab = 0;
            showPage();
        }
    }

    /**
     * Opening search from Detail records the screen before the detail, so back from search skips
     * the detail. An existing `searchFrom` is kept when the origin would itself be search.
     */
    private void openSearch() {
        if (!screen.equals("Cari")) {
            String from = screen.equals("Detail") ? previous : screen;
            if (!from.equals("Cari")) searchFrom = from;
        }
        query = "";
        navigate("Cari");
    }

    /**
     * URLs that `StoreCatalog.safeUrl` rejects (empty result) are ignored. Opening a detail from a
     * detail keeps the original `previous`, so back goes straight to the list.
     */
    private void openDetail(String url) {
        if (StoreCatalog.safeUrl(url).isEmpty()) return;
        if (!screen.equals("Detail")) previous = screen;
        detailUrl = url;
        navigate("Detail");
    }

    /**
     * Full rebuild including the header. `showBody` keeps the header, for tab, chip and
     * store-reload changes.
     */
    private void showPage() {
        prepare(true);
        buildHeader();
        buildBody(true);
    }

    private void showBody(boolean animate) {
        prepare(false);
        buildBody(animate);
    }

    /**
     * Order matters here. The old offset is saved before the page is cleared, and `generation` is
     * raised before tasks are cancelled, so any that still run see the mismatch. The scroll key is
     * recalculated last from the new screen.
     */
    private void prepare(boolean header) {
        if (scrollKey != null && !skeletonShown) {
            scrollMemory.put(scrollKey, scroll.getScrollY());
        }
        generation++;
        cancelPending();
        handler.removeCallbacks(searchTask);
        handler.removeCallbacks(progressTask);
        slots.clear();
        results = null;
        detail = null;
        clear(page);
        skeletonShown = false;
        refresh.setRefreshing(false);
        if (header) {
            this.header.removeAllViews();
            search = null;
            clearSearch = null;
        }
        // Back stays enabled everywhere except home tab 0.
        back.setEnabled(!screen.equals("Beranda") || homeTab != 0);
        navWanted = !screen.equals("Detail");
        nav.setVisibility(navWanted && !keyboard ? View.VISIBLE : View.GONE);
        ViewCompat.requestApplyInsets(root);
        // Brackets the programmatic selection so the nav listeners ignore it.
        selectingNav = true;
        nav.setSelectedItemId(navId(screen));
        selectingNav = false;
        // Home and Apps keep one offset per tab or category. For example "Beranda" with `homeTab`
        // 2 gives "Beranda2", and "Aplikasi" with `topic` "keuangan" gives "Aplikasikeuangan".
        scrollKey = screen.equals("Detail") ? null
                : screen.equals("Beranda") ? "Beranda" + homeTab
                : screen.equals("Aplikasi") ? "Aplikasi" + topic : screen;
        scroll.scrollTo(0, 0);
    }

    /**
     * The header is rebuilt only by `showPage`. Home is the default branch and adds the tab strip
     * under the search box.
     */
    private void buildHeader() {
        switch (screen) {
            case "Detail": detailBar(); break;
            case "Cari": searchBar(true); break;
            case "Update": titleBar("Pembaruan", true); break;
            case "Profil": titleBar("Profil", false); break;
            case "Aplikasi": searchBar(false); break;
            default:
                searchBar(false);
                homeTabs();
                break;
        }
    }

    /**
     * Store-backed pages go through `withStore`, which may render now from cache or later from the
     * network. The profile page alone accepts rendering without a store.
     */
    private void buildBody(boolean animate) {
        switch (screen) {
            case "Detail": detailPage(); break;
            case "Cari": searchPage(); break;
            case "Update": withStore(this::updatesPage, false); break;
            case "Profil": withStore(this::profilePage, true); break;
            case "Aplikasi": withStore(this::appsPage, false); break;
            default:
                withStore(homeTab == 1 ? this::topChartsPage
                        : homeTab == 2 ? this::categoriesPage : this::forYouPage, false);
                break;
        }
        if (animate) {
            page.setAlpha(0);
            page.animate().alpha(1).setDuration(180).start();
        }
        // Runs after the body is built so the restored offset applies to the new content.
        // `renderActions` also restarts the download poll for any new slots.
        restoreScroll();
        renderActions();
    }

    /**
     * Posted so the scroll happens after the new content has been laid out. It is skipped when
     * another rebuild has raised `generation` in the meantime.
     */
    private void restoreScroll() {
        Integer y = scrollKey == null ? null : scrollMemory.get(scrollKey);
        if (y == null || y <= 0) return;
        int request = generation;
        scroll.post(() -> {
            if (generation == request) scroll.scrollTo(0, y);
        });
    }

    /**
     * Handles both the pull-to-refresh gesture and the refresh buttons. Detail reloads in place.
     * Search drops its cached result and reruns. The other screens age the store so `withStore`
     * reloads it.
     */
    private void refreshPage() {
        if (screen.equals("Detail")) {
            loadDetail(true);
        } else if (screen.equals("Cari")) {
            CATALOGS.remove(catalogUrl("all", "", query.trim()));
            runSearch();
            // An empty query never goes to the network, so nothing else would stop the spinner.
            if (query.trim().isEmpty()) refresh.setRefreshing(false);
        } else {
            // Mark the cached store as stale so it gets reloaded.
            if (STORE != null) {
                // Makes the cached store one millisecond past the limit while keeping its content.
                // `showBody` then renders it at once and starts a reload.
                STORE = new Cached<>(STORE.value,
                        SystemClock.elapsedRealtime() - CACHE_TTL_MS - 1);
            }
            showBody(false);
            refresh.setRefreshing(true);
        }
    }

    /**
     * The expanded form is the editable search field on the search screen. The collapsed form is a
     * tappable box that opens search, with a profile shortcut on its right.
     */
    private void searchBar(boolean expanded) {
        LinearLayout bar = row();
        bar.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout box = row();
        box.setBackground(shape(surfaceContainer, 28));
        box.setPadding(dp(4), 0, dp(8), 0);
        if (expanded) {
            ImageView back = iconButton(R.drawable.ic_back, ink, "Kembali");
            back.setOnClickListener(v -> goBack());
            box.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
            search = new EditText(this);
            search.setSingleLine(true);
            search.setTextSize(16);
            search.setTextColor(ink);
            search.setHintTextColor(muted);
            search.setHint(SEARCH_HINT);
            search.setBackgroundColor(Color.TRANSPARENT);
            search.setPadding(dp(4), 0, dp(4), 0);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setInputType(EditorInfo.TYPE_CLASS_TEXT
                    | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            search.setText(query);
            search.setSelection(query.length());
            box.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
            ImageView clear = iconButton(R.drawable.ic_close, muted, "Hapus pencarian");
            clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
            clear.setOnClickListener(v -> {
                if (search != null) {
                    search.setText("");
                    focusSearch();
                }
            });
            clearSearch = clear;
            box.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Every keystroke stores the text in `query` and restarts the 350 ms timer. Typing
            // "abc" quickly therefore sends one search, 350 ms after the "c".
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    query = s.toString();
                    if (clearSearch != null) {
                        clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    handler.removeCallbacks(searchTask);
                    handler.postDelayed(searchTask, 350);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Any editor action, not only the search key, runs the search at once and cancels the
            // pending debounce.
            search.setOnEditorActionListener((v, action, event) -> {
                handler.removeCallbacks(searchTask);
                runSearch();
                hideKeyboard();
                return true;
            });
        } else {
            ImageView icon = iconButton(R.drawable.ic_search, muted, null);
            box.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView hint = label(SEARCH_HINT, 16, muted, false);
            hint.setSingleLine(true);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            box.setForeground(ripple());
            box.setContentDescription(SEARCH_HINT);
            box.setOnClickListener(v -> openSearch());

            FrameLayout avatar = new FrameLayout(this);
            avatar.setBackground(shape(primary, 16));
            ImageView person = new ImageView(this);
            person.setImageDrawable(tinted(R.drawable.ic_person, onPrimary));
            avatar.addView(person, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
            avatar.setContentDescription("Profil");
            avatar.setForeground(borderlessRipple());
            avatar.setOnClickListener(v -> navigate("Profil"));
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(32), dp(32));
            ap.setMargins(dp(8), 0, 0, 0);
            box.addView(avatar, ap);
        }
        bar.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        header.addView(bar);
        // Opens the keyboard only for a new, empty search. A restored query leaves the keyboard
        // closed.
        if (expanded && query.isEmpty()) focusSearch();
    }

    /**
     * `search` can be set to null by a rebuild before the posted call runs, hence the second
     * check. Showing the keyboard is posted so focus has been applied first.
     */
    private void focusSearch() {
        if (search == null) return;
        search.requestFocus();
        search.post(() -> {
            if (search != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Tabs are added with the saved tab selected before the listener is attached, so building the
     * strip does not trigger `showBody`.
     */
    private void homeTabs() {
        TabLayout tabs = (TabLayout) getLayoutInflater().inflate(R.layout.view_home_tabs, header, false);
        String[] names = {"Untuk Anda", "Peringkat Teratas", "Kategori"};
        for (int i = 0; i < names.length; i++) {
            tabs.addTab(tabs.newTab().setText(names[i]), i == homeTab);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                homeTab = tab.getPosition();
                showBody(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                scroll.smoothScrollTo(0, 0);
            }
        });
        header.addView(tabs);
        header.addView(divider());
    }

    /**
     * Title row for the updates and profile screens. The extra refresh button appears only when
     * `canCheck` is set.
     */
    private void titleBar(String title, boolean canCheck) {
        LinearLayout bar = row();
        bar.setPadding(dp(16), dp(8), dp(4), dp(8));
        TextView text = label(title, 22, ink, false);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView search = iconButton(R.drawable.ic_search, ink, "Cari aplikasi");
        search.setOnClickListener(v -> openSearch());
        bar.addView(search, new LinearLayout.LayoutParams(dp(48), dp(48)));
        if (canCheck) {
            ImageView check = iconButton(R.drawable.ic_refresh, ink, "Periksa pembaruan");
            check.setOnClickListener(v -> refreshPage());
            bar.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        header.addView(bar);
    }

    private void detailBar() {
        LinearLayout bar = row();
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        ImageView back = iconButton(R.drawable.ic_back, ink, "Kembali");
        back.setOnClickListener(v -> goBack());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageView search = iconButton(R.drawable.ic_search, ink, "Cari aplikasi");
        search.setOnClickListener(v -> openSearch());
        bar.addView(search, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(bar);
    }

    /**
     * Only the query is URL-encoded. Section and topic come from fixed keys. For example
     * `catalogUrl("all", "keuangan", "")` gives the origin followed by
     * "/?section=all&topic=keuangan&q=".
     */
    private static String catalogUrl(String section, String topic, String q) {
        return StoreCatalog.ORIGIN + "/?section=" + section + "&topic=" + topic
                + "&q=" + Uri.encode(q);
    }

    private static List<StoreCatalog.App> fetchApps(String url) throws Exception {
        return StoreCatalog.parse(new String(StoreNetwork.get(url), StandardCharsets.UTF_8));
    }

    private static StoreCatalog.Detail fetchDetail(String url) throws Exception {
        return StoreCatalog.parseDetail(new String(StoreNetwork.get(url), StandardCharsets.UTF_8));
    }

    /**
     * Turns any failure, including an exception thrown by the task, cancellation or interruption,
     * into null, so optional sections just stay empty.
     */
    private static <T> T optional(Future<T> task) {
        try {
            return task.get();
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Runs on a background thread. It blocks first on nine list requests, then on one detail
     * request per app.
     */
    private Store fetchStore() throws Exception {
        List<Callable<List<StoreCatalog.App>>> lists = new ArrayList<>();
        lists.add(() -> fetchApps(catalogUrl("all", "", "")));
        lists.add(() -> fetchApps(catalogUrl("latest", "", "")));
        lists.add(() -> fetchApps(catalogUrl("popular", "", "")));
        for (String key : CATEGORY_KEYS) {
            lists.add(() -> fetchApps(catalogUrl("all", key, "")));
        }
        // Result order follows the callables. Index 0 is all apps, 1 latest, 2 popular, and 3 to 8
        // the categories in `CATEGORY_KEYS` order, which is why the loop below reads index i + 3.
        List<Future<List<StoreCatalog.App>>> pages = pageNetwork.invokeAll(lists);
        // `get()` on the first future throws if the full list failed, failing the whole load. The
        // other lists are optional.
        Store store = new Store(pages.get(0).get(), optional(pages.get(1)), optional(pages.get(2)));
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            List<StoreCatalog.App> apps = optional(pages.get(i + 3));
            if (apps != null) store.topics.put(CATEGORY_KEYS[i], apps);
        }

        // Detail futures come back in `store.all` order, so `loaded.get(i)` pairs with
        // `store.all.get(i)`.
        List<Callable<StoreCatalog.Detail>> details = new ArrayList<>();
        for (StoreCatalog.App app : store.all) {
            details.add(() -> fetchDetail(app.detailUrl));
        }
        List<Future<StoreCatalog.Detail>> loaded = pageNetwork.invokeAll(details);
        for (int i = 0; i < loaded.size(); i++) {
            StoreCatalog.Detail d = optional(loaded.get(i));
            if (d != null) store.details.put(store.all.get(i).detailUrl, d);
        }
        return store;
    }

    /**
     * Combines concurrent requests. Each caller registers a waiter, but only one fetch runs at a
     * time, and callers arriving while it is unfinished share its result. Any failure becomes a
     * null store, which runs the waiters' failure callbacks.
     */
    private void loadStore(int request, Runnable done, Runnable failed) {
        storeWaiters.add(new Waiter(request, done, failed));
        if (storeTask != null && !storeTask.isDone()) return;
        storeTask = catalogNetwork.submit(() -> {
            Store store = null;
            try {
                store = fetchStore();
            } catch (Exception ignored) {
            }
            Store result = store;
            handler.post(() -> storeLoaded(result));
        });
    }

    /**
     * Main-thread handler for a finished store load, or for a held result released after an
     * animation.
     */
    private void storeLoaded(Store store) {
        if (isDestroyed()) return;
        // Hold the result until the intro animation has settled.
        if (introMoving) {
            heldStore = store;
            storeHeld = true;
            introReady = true;
            return;
        }
        // On success the shared snapshot and every detail it carries are stamped fresh. The badge
        // is recounted against installed packages.
        if (store != null) {
            STORE = new Cached<>(store);
            for (Map.Entry<String, StoreCatalog.Detail> entry : store.details.entrySet()) {
                DETAILS.put(entry.getKey(), new Cached<>(entry.getValue()));
            }
            updateBadge();
        }
        // Copied and cleared first, so a callback that calls `loadStore` again registers for a new
        // load instead of this batch. Waiters from an older generation are dropped without
        // running.
        List<Waiter> waiting = new ArrayList<>(storeWaiters);
        storeWaiters.clear();
        for (Waiter waiter : waiting) {
            if (waiter.request != generation) continue;
            refresh.setRefreshing(false);
            (store != null ? waiter.done : waiter.failed).run();
        }
        if (intro != null) {
            introReady = true;
            leaveIntro();
        }
    }

    /**
     * Renders immediately from any cached store, even a stale one. Without a cache it shows the
     * skeleton, or renders with null for offline pages. A reload starts only when the cache is
     * missing or stale. The page's `generation` is captured here so late results are discarded.
     */
    private void withStore(Body body, boolean offline) {
        int request = generation;
        Cached<Store> cached = STORE;
        if (cached != null) body.render(cached.value, request);
        else if (offline) body.render(null, request);
        else skeleton();
        if (cached != null && cached.fresh()) return;

        loadStore(request, () -> {
            // On success the body is rebuilt from the new snapshot. After a skeleton, the
            // remembered offset for this screen is restored. Otherwise the user's current position
            // `y` is kept.
            boolean wasSkeleton = skeletonShown;
            int y = scroll.getScrollY();
            clear(page);
            slots.clear();
            skeletonShown = false;
            body.render(STORE.value, request);
            renderActions();
            if (wasSkeleton) restoreScroll();
            else scroll.post(() -> {
                if (generation == request) scroll.scrollTo(0, y);
            });
        }, () -> {
            // The full error page appears only when nothing real was shown. If cached content or
            // an offline page is on screen, it stays and a toast reports the failure.
            if (cached == null && !offline) {
                clear(page);
                skeletonShown = false;
                page.addView(stateView(R.drawable.ic_refresh, "Katalog belum dapat dimuat",
                        "Periksa koneksi internet Anda, lalu coba lagi.",
                        "Coba lagi", this::refreshPage));
            } else {
                Toast.makeText(this, "Gagal memuat data terbaru dari server.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * `cancel(true)` interrupts running tasks. `storeTask` is left alone because waiters on other
     * pages may share it.
     */
    private void cancelPending() {
        if (catalogTask != null) catalogTask.cancel(true);
        catalogTask = null;
        for (Future<?> task : iconTasks) task.cancel(true);
        iconTasks.clear();
    }

    /**
     * A cached value goes to `then` synchronously, even when stale. A stale or missing entry also
     * starts a fetch, so `then` can run twice, first with the old value and then with the new one.
     * The fetched detail is cached even when the page has moved on.
     */
    private void ensureDetail(String url, int request, Consumer<StoreCatalog.Detail> then) {
        Cached<StoreCatalog.Detail> cached = DETAILS.get(url);
        if (cached != null) {
            then.accept(cached.value);
            if (cached.fresh()) return;
        }
        iconTasks.add(iconNetwork.submit(() -> {
            // Skips the request entirely when a rebuild happened while the task was queued.
            if (generation != request) return;
            try {
                StoreCatalog.Detail d = fetchDetail(url);
                handler.post(() -> {
                    DETAILS.put(url, new Cached<>(d));
                    if (!isDestroyed() && generation == request) then.accept(d);
                });
            } catch (Exception ignored) {
            }
        }));
    }

    /**
     * Popular order first, then the rest of `all` in its own order, without duplicates by detail
     * URL. Popular [B, A] with all [A, B, C] gives [B, A, C]. An app listed only in popular is
     * kept too.
     */
    private static List<StoreCatalog.App> ranked(Store store) {
        Map<String, StoreCatalog.App> apps = new LinkedHashMap<>();
        for (StoreCatalog.App app : store.popular) {
            apps.put(app.detailUrl, app);
        }
        for (StoreCatalog.App app : store.all) {
            apps.putIfAbsent(app.detailUrl, app);
        }
        return new ArrayList<>(apps.values());
    }

    private static List<StoreCatalog.App> filter(List<StoreCatalog.App> apps,
                                                 Predicate<StoreCatalog.App> keep) {
        List<StoreCatalog.App> out = new ArrayList<>();
        for (StoreCatalog.App app : apps) {
            if (keep.test(app)) out.add(app);
        }
        return out;
    }

    /**
     * Returns a copy rather than a `subList` view, so the result does not depend on the source
     * list. Lists shorter than `max` are returned whole.
     */
    private static List<StoreCatalog.App> first(List<StoreCatalog.App> apps, int max) {
        return new ArrayList<>(apps.subList(0, Math.min(max, apps.size())));
    }

    /**
     * Counts apps with a newer server version among loaded details. That means one package lookup
     * per app on each call. With zero the badge is removed rather than showing 0.
     */
    private void updateBadge() {
        int updates = 0;
        if (STORE != null) {
            for (StoreCatalog.Detail d : STORE.value.details.values()) {
                if (status(d) == Status.UPDATE) updates++;
            }
        }
        if (updates == 0) {
            nav.removeBadge(R.id.nav_updates);
            return;
        }
        BadgeDrawable badge = nav.getOrCreateBadge(R.id.nav_updates);
        badge.setNumber(updates);
        badge.setBackgroundColor(accent);
        badge.setBadgeTextColor(night ? Color.BLACK : Color.WHITE);
    }

    /**
     * Sections are built in a fixed order, and `shown` collects detail URLs so the latest rail
     * does not repeat apps from earlier sections. The mandatory and update sections and the final
     * all-apps list are not filtered against it.
     */
    private void forYouPage(Store store, int request) {
        if (store.all.isEmpty()) {
            page.addView(stateView(R.drawable.ic_grid, "Belum ada aplikasi",
                    "Aplikasi yang diunggah admin akan tampil di sini.",
                    "Muat ulang", this::refreshPage));
            return;
        }

        List<StoreCatalog.App> ranked = ranked(store);
        Set<String> shown = new HashSet<>();
        // Recommends up to ten ranked apps not yet installed. If every app is installed, it falls
        // back to the top ten ranked apps with a different subtitle.
        List<StoreCatalog.App> recommended = first(filter(ranked, app -> status(store.detail(app))
                == Status.NOT_INSTALLED), 10);
        boolean notInstalled = !recommended.isEmpty();
        if (!notInstalled) recommended = first(ranked, 10);
        page.addView(rail("Direkomendasikan untuk Anda", notInstalled
                ? "Belum terpasang di perangkat ini" : "Aplikasi resmi " + PUBLISHER,
                recommended, store, request, () -> navigate("Aplikasi")));
        markShown(shown, recommended);

        List<StoreCatalog.App> mandatory = filter(store.all, app -> {
            StoreCatalog.Detail d = store.detail(app);
            return d != null && d.mandatory;
        });
        if (!mandatory.isEmpty()) {
            page.addView(sectionHeader("Aplikasi wajib karyawan", "Ditandai wajib oleh admin", null));
            for (StoreCatalog.App app : mandatory) {
                page.addView(appRow(app, store.detail(app), 0, request, true));
            }
            markShown(shown, mandatory);
        }

        List<StoreCatalog.App> updates = filter(store.all,
                app -> status(store.detail(app)) == Status.UPDATE);
        if (!updates.isEmpty()) {
            page.addView(sectionHeader("Pembaruan tersedia",
                    updates.size() + " aplikasi siap diperbarui", () -> navigate("Update")));
            for (StoreCatalog.App app : updates) {
                page.addView(appRow(app, store.detail(app), 0, request, true));
            }
            markShown(shown, updates);
        }

        List<StoreCatalog.App> latest = first(filter(store.latest,
                app -> !shown.contains(app.detailUrl)), 10);
        if (!latest.isEmpty()) {
            page.addView(rail("Aplikasi terbaru", "Baru dirilis atau diperbarui",
                    latest, store, request, () -> navigate("Aplikasi")));
            markShown(shown, latest);
        }

        for (int i = 0; i < HOME_CATEGORIES; i++) {
            String key = CATEGORY_KEYS[i];
            List<StoreCatalog.App> apps = store.topics.get(key);
            if (apps == null || apps.isEmpty()) continue;
            // A category rail is skipped only when every one of its apps has already been shown.
            // When shown, it lists its first ten, repeats included, and marks all of its apps as
            // shown.
            if (filter(apps, app -> !shown.contains(app.detailUrl)).isEmpty()) continue;
            page.addView(rail(CATEGORY_NAMES[i], null, first(apps, 10), store, request, () -> {
                topic = key;
                navigate("Aplikasi");
            }));
            markShown(shown, apps);
        }

        page.addView(sectionHeader("Semua aplikasi", store.all.size() + " aplikasi resmi", () -> {
            topic = "";
            navigate("Aplikasi");
        }));
        // The all-apps preview is capped at 20 rows, and its header leads to the full list.
        for (StoreCatalog.App app : first(store.all, 20)) {
            page.addView(appRow(app, store.detail(app), 0, request, false));
        }
        page.addView(footer());
    }

    private static void markShown(Set<String> shown, List<StoreCatalog.App> apps) {
        for (StoreCatalog.App app : apps) shown.add(app.detailUrl);
    }

    /**
     * Ranks start at 1, and a positive rank also switches the row to its numbered layout.
     */
    private void topChartsPage(Store store, int request) {
        List<StoreCatalog.App> apps = ranked(store);
        if (apps.isEmpty()) {
            page.addView(stateView(R.drawable.ic_grid, "Belum ada peringkat",
                    "Peringkat muncul setelah aplikasi tersedia di server.", null, null));
            return;
        }
        page.addView(sectionHeader("Aplikasi teratas", "Paling banyak diunduh karyawan", null));
        for (int i = 0; i < apps.size(); i++) {
            page.addView(appRow(apps.get(i), store.detail(apps.get(i)), i + 1, request, false));
        }
        page.addView(footer());
    }

    private void categoriesPage(Store store, int request) {
        page.addView(sectionHeader("Kategori", "Jelajahi aplikasi menurut kebutuhan kerja", null));
        page.addView(categoryRow(R.drawable.ic_grid, "Semua aplikasi",
                store.all.size() + " aplikasi", ""));
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            List<StoreCatalog.App> apps = store.topics.get(CATEGORY_KEYS[i]);
            // Tells a failed category load (null) apart from a category that loaded with no apps.
            String subtitle = apps == null ? "Belum dapat dimuat"
                    : apps.isEmpty() ? "Belum ada aplikasi" : apps.size() + " aplikasi";
            page.addView(categoryRow(CATEGORY_ICONS[i], CATEGORY_NAMES[i],
                    subtitle, CATEGORY_KEYS[i]));
        }
    }

    private View categoryRow(int icon, String name, String subtitle, String key) {
        LinearLayout item = listItem(icon, name, subtitle);
        item.setOnClickListener(v -> {
            topic = key;
            navigate("Aplikasi");
        });
        return item;
    }

    /**
     * Chips scroll sideways above the list. An empty `topic` selects all apps, and otherwise the
     * category list from the snapshot is used.
     */
    private void appsPage(Store store, int request) {
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = row();
        chips.setPadding(dp(16), dp(8), dp(8), dp(4));
        chips.addView(chip("Semua", topic.isEmpty(), ""));
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            chips.addView(chip(CATEGORY_NAMES[i], CATEGORY_KEYS[i].equals(topic), CATEGORY_KEYS[i]));
        }
        strip.addView(chips);
        page.addView(strip);

        String title = categoryName(topic);
        List<StoreCatalog.App> apps = topic.isEmpty() ? store.all : store.topics.get(topic);
        // Null means this category's request failed during `fetchStore`. Retrying goes through
        // `refreshPage`, which reloads the whole store.
        if (apps == null) {
            page.addView(stateView(R.drawable.ic_refresh, "Kategori belum dapat dimuat",
                    "Periksa koneksi internet Anda, lalu coba lagi.", "Coba lagi", this::refreshPage));
        } else if (apps.isEmpty()) {
            // For a category with no apps, the button clears the filter and rebuilds only the
            // body. The all-apps case gets no button, because `stateView` needs both label and
            // action.
            boolean all = topic.isEmpty();
            page.addView(stateView(all ? R.drawable.ic_grid : categoryIcon(topic),
                    all ? "Belum ada aplikasi" : "Belum ada aplikasi " + title,
                    all ? "Aplikasi yang diunggah admin akan tampil di sini."
                            : "Admin belum menambahkan aplikasi ke kategori ini.",
                    all ? null : "Lihat semua aplikasi", () -> {
                        topic = "";
                        showBody(true);
                    }));
        } else {
            page.addView(sectionHeader(topic.isEmpty() ? "Semua aplikasi" : title,
                    apps.size() + " aplikasi", null));
            for (StoreCatalog.App app : apps) {
                page.addView(appRow(app, store.detail(app), 0, request, false));
            }
            page.addView(footer());
        }
    }

    /**
     * The selected chip shows a check icon and less start padding to make room for it. Tapping the
     * chip already selected does nothing.
     */
    private TextView chip(String text, boolean selected, String key) {
        TextView chip = label(text, 14, selected ? onPrimaryContainer : ink, false);
        chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(selected ? 8 : 16), 0, dp(16), 0);
        GradientDrawable background = shape(selected ? primaryContainer : 0, 8);
        if (!selected) background.setStroke(dp(1), outline);
        chip.setBackground(background);
        chip.setForeground(ripple());
        if (selected) {
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted(R.drawable.ic_check,
                    onPrimaryContainer), null, null, null);
            chip.setCompoundDrawablePadding(dp(6));
        }
        chip.setSelected(selected);
        chip.setOnClickListener(v -> {
            if (!topic.equals(key)) {
                topic = key;
                showBody(true);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        lp.setMargins(0, 0, dp(8), 0);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Unknown keys, including "", fall back to the all-apps label.
     */
    private static String categoryName(String key) {
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            if (CATEGORY_KEYS[i].equals(key)) return CATEGORY_NAMES[i];
        }
        return "Semua";
    }

    private static int categoryIcon(String key) {
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            if (CATEGORY_KEYS[i].equals(key)) return CATEGORY_ICONS[i];
        }
        return R.drawable.ic_grid;
    }

    private void searchPage() {
        results = column();
        page.addView(results);
        runSearch();
    }

    /**
     * Raises `generation` itself instead of going through `prepare`, so the header and search box
     * stay while earlier results and their image loads are invalidated. Returns when `results` is
     * null, that is, when the search page is not showing.
     */
    private void runSearch() {
        if (results == null) return;
        int request = generation + 1;
        generation = request;
        cancelPending();
        slots.clear();
        clear(results);

        String q = query.trim();
        // An empty query never hits the network. It lists the top eight ranked apps from any
        // cached store, or a prompt when no store is available.
        if (q.isEmpty()) {
            Cached<Store> cached = STORE;
            if (cached != null && !cached.value.all.isEmpty()) {
                results.addView(sectionHeader("Aplikasi populer", null, null));
                for (StoreCatalog.App app : first(ranked(cached.value), 8)) {
                    results.addView(appRow(app, cached.value.detail(app), 0, request, false));
                }
            } else {
                results.addView(stateView(R.drawable.ic_search, "Cari aplikasi",
                        "Ketik nama aplikasi " + PUBLISHER + " yang Anda butuhkan.", null, null));
            }
            return;
        }

        // A fresh cached result renders at once without placeholders.
        String url = catalogUrl("all", "", q);
        Cached<List<StoreCatalog.App>> cached = CATALOGS.get(url);
        if (cached != null && cached.fresh()) {
            showSearch(cached.value, q, request);
            return;
        }
        results.addView(rowSkeletons(3));
        catalogTask = catalogNetwork.submit(() -> {
            try {
                List<StoreCatalog.App> apps = fetchApps(url);
                handler.post(() -> {
                    // Cached before the `generation` check, so a result that arrives after the
                    // user typed on is still reused if the same query comes back.
                    CATALOGS.put(url, new Cached<>(apps));
                    if (isDestroyed() || generation != request) return;
                    refresh.setRefreshing(false);
                    clear(results);
                    showSearch(apps, q, request);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (isDestroyed() || generation != request) return;
                    refresh.setRefreshing(false);
                    clear(results);
                    results.addView(stateView(R.drawable.ic_refresh, "Pencarian gagal",
                            "Periksa koneksi internet Anda, lalu coba lagi.", "Coba lagi", this::runSearch));
                });
            }
        });
    }

    /**
     * Details come from the detail cache only. A missing one makes `appRow` look it up through
     * `ensureDetail`.
     */
    private void showSearch(List<StoreCatalog.App> apps, String q, int request) {
        if (apps.isEmpty()) {
            results.addView(stateView(R.drawable.ic_search, "Tidak ditemukan",
                    "Tidak ada aplikasi yang cocok dengan “" + q + "”.",
                    "Lihat semua aplikasi", () -> {
                        query = "";
                        topic = "";
                        navigate("Aplikasi");
                    }));
        } else {
            results.addView(sectionHeader("Hasil untuk “" + q + "”", apps.size() + " aplikasi", null));
            for (StoreCatalog.App app : apps) {
                Cached<StoreCatalog.Detail> d = DETAILS.get(app.detailUrl);
                results.addView(appRow(app, d == null ? null : d.value, 0, request, false));
            }
        }
    }

    /**
     * Apps fall into update, installed or neither. `hidden` counts apps without a detail or
     * package name, which can never be found installed.
     */
    private void updatesPage(Store store, int request) {
        List<StoreCatalog.App> updates = filter(store.all,
                app -> status(store.detail(app)) == Status.UPDATE);
        List<StoreCatalog.App> installed = filter(store.all,
                app -> status(store.detail(app)) == Status.INSTALLED);
        int hidden = filter(store.all, app -> store.detail(app) == null
                || store.detail(app).packageName.isEmpty()).size();

        LinearLayout card = row();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The summary card changes colour and icon depending on whether any update exists.
        card.setBackground(shape(updates.isEmpty() ? surfaceContainer : primaryContainer, 20));
        FrameLayout check = new FrameLayout(this);
        check.setBackground(shape(updates.isEmpty() ? primaryContainer : primary, 20));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(tinted(updates.isEmpty() ? R.drawable.ic_check : R.drawable.ic_update,
                updates.isEmpty() ? onPrimaryContainer : onPrimary));
        check.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        card.addView(check, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout text = column();
        text.setPadding(dp(16), 0, 0, 0);
        String title = !updates.isEmpty() ? updates.size() + " pembaruan tersedia"
                : installed.isEmpty() ? "Belum ada aplikasi terpasang" : "Semua aplikasi sudah terbaru";
        String subtitle = !updates.isEmpty()
                ? "Perbarui agar fitur dan perbaikan terbaru aktif di perangkat ini."
                : installed.isEmpty() ? "Aplikasi " + PUBLISHER + " yang Anda pasang akan dipantau di sini."
                : "Tidak ada pembaruan untuk " + installed.size() + " aplikasi yang terpasang.";
        TextView heading = label(title, 16, updates.isEmpty() ? ink : onPrimaryContainer, false);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(heading);
        TextView detail = label(subtitle, 13, updates.isEmpty() ? muted : onPrimaryContainer, false);
        detail.setPadding(0, dp(2), 0, 0);
        text.addView(detail);
        card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(dp(16), dp(8), dp(16), dp(8));
        page.addView(card, cp);

        if (!updates.isEmpty()) {
            page.addView(sectionHeader("Pembaruan tersedia", null, null));
            for (StoreCatalog.App app : updates) {
                page.addView(appRow(app, store.detail(app), 0, request, true));
            }
        }
        if (!installed.isEmpty()) {
            page.addView(sectionHeader("Terpasang", installed.size() + " aplikasi versi terbaru", null));
            for (StoreCatalog.App app : installed) {
                page.addView(appRow(app, store.detail(app), 0, request, true));
            }
        }
        if (updates.isEmpty() && installed.isEmpty()) {
            MaterialButton browse = button("Jelajahi aplikasi", true, false);
            browse.setOnClickListener(v -> navigate("Aplikasi"));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
            bp.setMargins(dp(16), dp(8), dp(16), 0);
            page.addView(browse, bp);
        }
        if (hidden > 0) {
            TextView note = label(hidden + " aplikasi tidak dapat dicek karena server belum mencantumkan package name-nya.",
                    12, muted, false);
            note.setPadding(dp(16), dp(20), dp(16), dp(8));
            page.addView(note);
        }
        page.addView(footer());
    }

    /**
     * Registered with `offline` true, so it renders even before the first store loads. The
     * statistics row is then left out.
     */
    private void profilePage(Store store, int request) {
        LinearLayout card = row();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(shape(surfaceContainer, 24));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.b_one_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setContentDescription("Logo B ONE");
        rounded(logo, 16);
        card.addView(logo, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout names = column();
        names.setPadding(dp(16), 0, 0, 0);
        TextView name = label("B ONE", 20, ink, false);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        names.addView(name);
        names.addView(label("Toko aplikasi internal " + PUBLISHER, 14, muted, false));
        card.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(dp(16), dp(8), dp(16), dp(8));
        page.addView(card, cp);

        if (store != null) {
            int installed = 0;
            int updates = 0;
            for (StoreCatalog.App app : store.all) {
                Status status = status(store.detail(app));
                // Apps with an update count as installed as well.
                if (status != Status.NOT_INSTALLED) installed++;
                if (status == Status.UPDATE) updates++;
            }
            LinearLayout stats = row();
            stats.setPadding(dp(16), dp(8), dp(16), dp(8));
            stats.addView(stat(String.valueOf(store.all.size()), "Aplikasi"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            stats.addView(verticalDivider());
            stats.addView(stat(String.valueOf(installed), "Terpasang"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            stats.addView(verticalDivider());
            stats.addView(stat(String.valueOf(updates), "Pembaruan"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(stats);
        }

        page.addView(sectionHeader("Pengaturan & layanan", null, null));
        // Before Android O there is no per-app install permission to query, so it is treated as
        // allowed.
        boolean unknownSources = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls();
        LinearLayout installer = listItem(R.drawable.ic_security,
                "Izin pemasangan aplikasi",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        ? "Diatur oleh pengaturan “Sumber tidak dikenal” perangkat"
                        : unknownSources
                        ? "Aktif — B ONE dapat membuka penginstal Android"
                        : "Belum aktif — diperlukan untuk memasang aplikasi");
        installer.setOnClickListener(v -> openInstallSettings());
        page.addView(installer);
        LinearLayout updates = listItem(R.drawable.ic_update, "Kelola pembaruan",
                "Lihat aplikasi terpasang dan pembaruannya");
        updates.setOnClickListener(v -> navigate("Update"));
        page.addView(updates);
        LinearLayout categories = listItem(R.drawable.ic_grid, "Kategori aplikasi",
                "Jelajahi aplikasi menurut kebutuhan kerja");
        categories.setOnClickListener(v -> {
            homeTab = 2;
            navigate("Beranda");
        });
        page.addView(categories);
        LinearLayout admin = listItem(R.drawable.ic_open, "Portal admin",
                "Unggah dan kelola APK (dibuka di browser)");
        admin.setOnClickListener(v -> openWeb(StoreCatalog.ORIGIN + "/admin/login"));
        page.addView(admin);
        LinearLayout web = listItem(R.drawable.ic_open, "Katalog web",
                Uri.parse(StoreCatalog.ORIGIN).getHost());
        web.setOnClickListener(v -> openWeb(StoreCatalog.ORIGIN));
        page.addView(web);
        LinearLayout check = listItem(R.drawable.ic_refresh,
                "Muat ulang katalog", "Ambil data terbaru dari server");
        check.setOnClickListener(v -> refreshPage());
        page.addView(check);

        PackageInfo self = installed(getPackageName());
        TextView version = label("B ONE " + (self == null ? "" : "v" + self.versionName + " ")
                + "· " + PUBLISHER, 12, muted, false);
        version.setGravity(Gravity.CENTER);
        version.setPadding(dp(16), dp(24), dp(16), dp(24));
        page.addView(version);
    }

    private View stat(String value, String label) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView number = label(value, 20, ink, false);
        number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        number.setGravity(Gravity.CENTER);
        box.addView(number);
        TextView text = label(label, 12, muted, false);
        text.setGravity(Gravity.CENTER);
        box.addView(text);
        return box;
    }

    /**
     * Before Android O the setting is device-wide and cannot be opened for this app, so only a
     * toast explains it.
     */
    private void openInstallSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, "Aktifkan “Sumber tidak dikenal” di Setelan > Keamanan.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(this, "Pengaturan tidak dapat dibuka otomatis.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * `detail` is the container `loadDetail` fills. It is null on every other screen, which makes
     * `loadDetail` return.
     */
    private void detailPage() {
        detail = column();
        page.addView(detail);
        loadDetail(false);
    }

    /**
     * Raises `generation` like `runSearch` does, so a retry or forced reload invalidates earlier
     * fetches and image loads without rebuilding the header.
     */
    private void loadDetail(boolean force) {
        if (detail == null) return;
        int request = ++generation;
        cancelPending();
        String url = detailUrl;
        Cached<StoreCatalog.Detail> cached = DETAILS.get(url);
        // On a forced reload keep the current content visible while fetching.
        boolean hasDetail = force && detail.getChildCount() > 0 && !slots.isEmpty();
        // A forced reload keeps the page only if real content is on screen. Skeleton and error
        // views have no slot. Otherwise the container is emptied for the skeleton.
        if (!hasDetail) {
            clear(detail);
            slots.clear();
        }
        // A fresh cached detail renders synchronously, with no skeleton and no request. A forced
        // reload always fetches.
        if (!force && cached != null && cached.fresh()) {
            renderDetail(cached.value, request);
            renderActions();
            return;
        }
        if (!hasDetail) detail.addView(detailSkeleton());
        catalogTask = catalogNetwork.submit(() -> {
            try {
                StoreCatalog.Detail d = fetchDetail(url);
                handler.post(() -> {
                    DETAILS.put(url, new Cached<>(d));
                    // The fetched detail is cached even when the user has already left, so
                    // returning soon renders it from cache.
                    if (isDestroyed() || generation != request) return;
                    refresh.setRefreshing(false);
                    clear(detail);
                    slots.clear();
                    renderDetail(d, request);
                    renderActions();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (isDestroyed() || generation != request) return;
                    refresh.setRefreshing(false);
                    // When the old content is still visible, a failure only shows a toast instead
                    // of replacing it with the error page.
                    if (hasDetail) {
                        Toast.makeText(this, "Gagal memuat data terbaru dari server.", Toast.LENGTH_SHORT).show();
                    } else {
                        clear(detail);
                        detail.addView(stateView(R.drawable.ic_refresh,
                                "Detail belum dapat dimuat", "Periksa koneksi internet Anda, lalu coba lagi.",
                                "Coba lagi", () -> loadDetail(true)));
                    }
                });
            }
        });
    }

    /**
     * Returns null for a blank name or a package that is not installed. Every status check goes
     * through here.
     */
    private PackageInfo installed(String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Returns `UPDATE` only when `StoreCatalog.isNewer` reports the server version as newer than
     * the installed `versionName`. An equal or older server version counts as `INSTALLED`.
     */
    private Status status(StoreCatalog.Detail d) {
        if (d == null) return Status.NOT_INSTALLED;
        PackageInfo info = installed(d.packageName);
        if (info == null) return Status.NOT_INSTALLED;
        return StoreCatalog.isNewer(d.version, info.versionName) ? Status.UPDATE : Status.INSTALLED;
    }

    /**
     * Builds the page top to bottom: header, at most four metrics, the action slot, screenshots,
     * server sections, the info list and the closing card. The slot is registered so
     * `renderActions` fills and refreshes its buttons.
     */
    private void renderDetail(StoreCatalog.Detail d, int request) {
        String name = plain(d.name);
        LinearLayout top = row();
        top.setPadding(dp(24), dp(8), dp(24), 0);
        ImageView icon = appIcon(name, d.iconUrl, 18);
        icon.setContentDescription("Ikon " + name);
        top.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));
        // The image key includes the 72 dp target, so this icon is cached apart from the same URL
        // drawn in lists.
        loadImage(d.iconUrl, icon, request, dp(72));

        LinearLayout names = column();
        names.setPadding(dp(20), 0, 0, 0);
        TextView title = label(name, 24, ink, false);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(title);
        TextView publisher = label(PUBLISHER, 14, primary, false);
        publisher.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        publisher.setPadding(0, dp(2), 0, 0);
        names.addView(publisher);
        String category = categoryLabel(d);
        TextView subtitle = label(category.isEmpty() ? "Aplikasi internal" : category, 12, muted, false);
        subtitle.setPadding(0, dp(2), 0, 0);
        names.addView(subtitle);
        top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        detail.addView(top);

        if (!d.metrics.isEmpty()) {
            LinearLayout metrics = row();
            metrics.setPadding(dp(8), dp(20), dp(8), dp(20));
            // Each metric is a value/label pair. A fifth or later metric is not shown.
            for (int i = 0; i < Math.min(4, d.metrics.size()); i++) {
                if (i > 0) metrics.addView(verticalDivider());
                LinearLayout metric = column();
                metric.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView value = label(plain(d.metrics.get(i)[0]), 14, ink, false);
                value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                value.setMaxLines(1);
                value.setGravity(Gravity.CENTER);
                metric.addView(value);
                TextView key = label(plain(d.metrics.get(i)[1]), 12, muted, false);
                key.setMaxLines(1);
                key.setGravity(Gravity.CENTER);
                metric.addView(key);
                metrics.addView(metric, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            detail.addView(metrics);
        } else {
            detail.addView(new View(this), new LinearLayout.LayoutParams(1, dp(20)));
        }

        LinearLayout box = column();
        box.setPadding(dp(24), 0, dp(24), 0);
        // This slot is not compact, so `renderSlot` gives it full-width buttons and a linear
        // progress bar.
        slots.add(new Slot(box, d, false));
        detail.addView(box);
        if (d.packageName.isEmpty()) {
            TextView note = label("Status pemasangan tidak dapat dicek karena server belum mencantumkan package name.",
                    12, muted, false);
            note.setPadding(dp(24), dp(8), dp(24), 0);
            detail.addView(note);
        }

        if (!d.screenshots.isEmpty()) {
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout shots = row();
            shots.setPadding(dp(24), 0, dp(16), 0);
            for (int i = 0; i < d.screenshots.size(); i++) {
                String url = d.screenshots.get(i);
                ImageView shot = new ImageView(this);
                shot.setAdjustViewBounds(true);
                shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                shot.setMinimumWidth(dp(112));
                shot.setBackground(shape(skeletonColor, 12));
                shot.setContentDescription("Screenshot " + (i + 1) + " " + name);
                shot.setForeground(ripple());
                rounded(shot, 12);
                shot.setOnClickListener(v -> showScreenshot(url, name));
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(208));
                sp.setMargins(0, 0, dp(8), 0);
                shots.addView(shot, sp);
                loadImage(url, shot, request, dp(208));
            }
            strip.addView(shots);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.setMargins(0, dp(24), 0, 0);
            detail.addView(strip, sp);
        }

        for (StoreCatalog.Section section : d.sections) {
            String heading = plain(section.title);
            detail.addView(detailHeading(heading));
            // Sections whose title contains "tentang" (case-insensitive) collapse their text
            // behind a toggle.
            boolean about = heading.toLowerCase(Locale.ROOT).contains("tentang");
            LinearLayout pills = row();
            for (String[] item : section.items) {
                if (item[0].equals("pill")) {
                    TextView pill = label(plain(item[1]), 13, ink, false);
                    pill.setGravity(Gravity.CENTER);
                    pill.setPadding(dp(12), 0, dp(12), 0);
                    GradientDrawable border = shape(0, 8);
                    border.setStroke(dp(1), outline);
                    pill.setBackground(border);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
                    pp.setMargins(0, 0, dp(8), 0);
                    pills.addView(pill, pp);
                } else {
                    // Raw newlines become `<br>` before `plain` runs. `Html.fromHtml` would
                    // otherwise fold them into spaces.
                    TextView copy = label(plain(item[1].replace("\n", "<br>")), 14, muted, false);
                    copy.setLineSpacing(dp(3), 1);
                    copy.setPadding(dp(24), 0, dp(24), dp(8));
                    detail.addView(copy);
                    if (about) expandable(copy);
                }
            }
            if (pills.getChildCount() > 0) {
                HorizontalScrollView strip = new HorizontalScrollView(this);
                strip.setHorizontalScrollBarEnabled(false);
                pills.setPadding(dp(24), dp(4), dp(16), dp(4));
                strip.addView(pills);
                detail.addView(strip);
            }
        }

        detail.addView(detailHeading("Informasi aplikasi"));
        PackageInfo info = installed(d.packageName);
        if (info != null) detail.addView(infoRow("Versi terpasang", info.versionName == null ? "-" : info.versionName));
        if (!d.version.isEmpty()) detail.addView(infoRow("Versi terbaru", d.version));
        if (!d.size.isEmpty()) detail.addView(infoRow("Ukuran APK", d.size));
        if (!d.updated.isEmpty()) detail.addView(infoRow("Diperbarui", d.updated));
        for (String[] item : d.info) {
            // Server info rows whose label contains "rilis" are skipped, case-insensitively.
            if (plain(item[0]).toLowerCase(Locale.ROOT).contains("rilis")) continue;
            detail.addView(infoRow(plain(item[0]), plain(item[1])));
        }

        LinearLayout trust = row();
        trust.setPadding(dp(16), dp(14), dp(16), dp(14));
        trust.setBackground(shape(surfaceContainer, 16));
        ImageView shield = new ImageView(this);
        shield.setImageDrawable(tinted(R.drawable.ic_verified, primary));
        trust.addView(shield, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView trustText = label("Didistribusikan oleh " + PUBLISHER
                + " melalui server internal. Android tetap meminta konfirmasi Anda sebelum memasang.",
                12, muted, false);
        trustText.setPadding(dp(12), 0, 0, 0);
        trust.addView(trustText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.setMargins(dp(24), dp(16), dp(24), dp(32));
        detail.addView(trust, tp);
    }

    /**
     * Hides a category label that contains the publisher name, compared case-insensitively, and
     * returns "" so callers fall back to their default text.
     */
    private String categoryLabel(StoreCatalog.Detail d) {
        String category = plain(d.category);
        return category.toLowerCase(Locale.ROOT).contains(PUBLISHER.toLowerCase(Locale.ROOT))
                ? "" : category;
    }

    private TextView detailHeading(String title) {
        TextView view = label(title, 18, ink, false);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(dp(24), dp(28), dp(24), dp(10));
        return view;
    }

    private View infoRow(String key, String value) {
        LinearLayout line = column();
        line.setPadding(dp(24), dp(4), dp(24), dp(10));
        TextView name = label(key, 14, ink, false);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        line.addView(name);
        TextView info = label(value, 14, muted, false);
        info.setTextIsSelectable(true);
        line.addView(info);
        return line;
    }

    /**
     * Starts collapsed to four lines. After layout, the toggle is added only when the last visible
     * line is ellipsized, so short text gets none.
     */
    private void expandable(TextView view) {
        view.setMaxLines(4);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.post(() -> {
            Layout layout = view.getLayout();
            if (layout == null || layout.getEllipsisCount(layout.getLineCount() - 1) == 0) return;
            TextView more = label("Selengkapnya", 14, primary, false);
            more.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            more.setPadding(dp(24), dp(4), dp(24), dp(12));
            more.setOnClickListener(v -> {
                // `Integer.MAX_VALUE` marks the expanded state. Any other limit counts as
                // collapsed.
                boolean collapsed = view.getMaxLines() != Integer.MAX_VALUE;
                view.setMaxLines(collapsed ? Integer.MAX_VALUE : 4);
                more.setText(collapsed ? "Lebih sedikit" : "Selengkapnya");
            });
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.addView(more, parent.indexOfChild(view) + 1);
        });
    }

    /**
     * Fullscreen viewer, closed by tapping the image or the close button.
     */
    private void showScreenshot(String url, String name) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Screenshot " + name);
        content.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView close = iconButton(R.drawable.ic_close, Color.WHITE, "Tutup");
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
        cp.setMargins(0, dp(24), dp(8), 0);
        content.addView(close, cp);
        close.setOnClickListener(v -> dialog.dismiss());
        image.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(content);
        dialog.show();
        // Uses the current `generation`, so a rebuild before the image arrives leaves it blank.
        // The screen width is the decode target.
        loadImage(url, image, generation, getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Also acts as a poll, repeating every 500 ms while downloads are tracked or checked and the
     * activity is not paused. It finishes downloads the manager reports as successful or failed,
     * or no longer knows about (null). Completions whose broadcast this instance never received
     * still reach verification this way.
     */
    private void renderActions() {
        handler.removeCallbacks(progressTask);
        // Iterates over a copy because `finishDownload` removes entries from `DOWNLOADS`.
        for (String url : new ArrayList<>(DOWNLOADS.keySet())) {
            int[] state = downloadState(DOWNLOADS.get(url).id);
            if (state == null || state[0] == DownloadManager.STATUS_SUCCESSFUL
                    || state[0] == DownloadManager.STATUS_FAILED) {
                finishDownload(url);
            }
        }
        for (Slot slot : slots) renderSlot(slot);
        // The poll keeps running while anything is downloading or being checked, and stops while
        // paused. `onResume` calls this again.
        if ((!DOWNLOADS.isEmpty() || !VERIFYING.isEmpty()) && !paused) handler.postDelayed(progressTask, 500);
    }

    /**
     * Priority order: an active download shows progress, then a running check shows an
     * indeterminate bar, and otherwise buttons follow the install status. Views are rebuilt only
     * when the mode changes, so the 500 ms poll just updates progress values.
     */
    private void renderSlot(Slot slot) {
        StoreCatalog.Detail d = slot.d;
        Download download = DOWNLOADS.get(d.downloadUrl);
        if (download != null) {
            int[] progress = downloadState(download.id);
            // A download the manager does not report yet is shown as pending, with unknown
            // progress.
            if (progress == null) progress = new int[]{DownloadManager.STATUS_PENDING, -1, 0};
            downloadProgress(slot, download, progress);
            return;
        }
        if (VERIFYING.contains(d.downloadUrl)) {
            if (setMode(slot, "verify")) {
                progressView(slot, "Memeriksa APK…", d.downloadUrl);
            }
            setProgress(slot, -1, "Memeriksa APK…");
            return;
        }

        Status status = status(d);
        // Same status as last time means the existing buttons stay.
        if (!setMode(slot, status.name())) return;
        String name = plain(d.name);
        boolean canDownload = !d.downloadUrl.isEmpty();
        // A compact slot gets one small button: open when installed, otherwise install or update,
        // disabled if the server gave no download URL.
        if (slot.compact) {
            MaterialButton button = status == Status.INSTALLED
                    ? button("Buka", false, true)
                    : button(status == Status.UPDATE ? "Perbarui" : "Instal", true, true);
            if (status == Status.INSTALLED) {
                button.setOnClickListener(v -> openApp(d));
            } else {
                button.setEnabled(canDownload);
                button.setOnClickListener(v -> startDownload(d, status == Status.UPDATE));
            }
            button.setContentDescription(button.getText() + " " + name);
            slot.box.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
            return;
        }

        if (status == Status.NOT_INSTALLED) {
            MaterialButton install = button(canDownload ? "Instal" : "Belum tersedia", true, false);
            install.setEnabled(canDownload);
            install.setOnClickListener(v -> startDownload(d, false));
            slot.box.addView(install, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        } else {
            MaterialButton open = button("Buka", status == Status.INSTALLED, false);
            open.setOnClickListener(v -> openApp(d));
            if (status == Status.INSTALLED) {
                slot.box.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            } else {
                LinearLayout buttons = row();
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, dp(44), 1);
                op.setMargins(0, 0, dp(8), 0);
                buttons.addView(open, op);
                MaterialButton update = button("Perbarui", true, false);
                update.setEnabled(canDownload);
                update.setOnClickListener(v -> startDownload(d, true));
                buttons.addView(update, new LinearLayout.LayoutParams(0, dp(44), 1));
                slot.box.addView(buttons);
                PackageInfo info = installed(d.packageName);
                TextView version = label("Versi " + (info == null ? "" : info.versionName)
                        + " terpasang · versi " + d.version + " tersedia", 12, muted, false);
                version.setPadding(0, dp(8), 0, 0);
                slot.box.addView(version);
            }
        }
    }

    /**
     * Returns true after clearing the box for a new mode. It also rebuilds when the box is empty,
     * which is the case for a new slot.
     */
    private boolean setMode(Slot slot, String mode) {
        if (mode.equals(slot.mode) && slot.box.getChildCount() > 0) return false;
        slot.mode = mode;
        slot.box.removeAllViews();
        slot.progressText = null;
        slot.line = null;
        slot.ring = null;
        return true;
    }

    /**
     * `progress` is [status, percent or -1, reason]. A paused download or an unknown size gets an
     * indeterminate bar, and a known size gets the percentage, such as "… 25%".
     */
    private void downloadProgress(Slot slot, Download download, int[] progress) {
        String action = download.update ? "Memperbarui" : "Mengunduh";
        String status = progress[0] == DownloadManager.STATUS_PAUSED
                ? "Menunggu jaringan…"
                : progress[1] < 0 ? "Menunggu unduhan…" : action + "… " + progress[1] + "%";
        if (setMode(slot, "download")) {
            progressView(slot, status, slot.d.downloadUrl);
        }
        setProgress(slot, progress[0] == DownloadManager.STATUS_PAUSED ? -1 : progress[1], status);
    }

    /**
     * The cancel control appears only while the URL is still in `DOWNLOADS`, so the checking state
     * offers no cancel.
     */
    private void progressView(Slot slot, String status, String url) {
        boolean cancellable = DOWNLOADS.containsKey(url);
        if (slot.compact) {
            FrameLayout frame = new FrameLayout(this);
            CircularProgressIndicator ring = new CircularProgressIndicator(this);
            ring.setIndicatorSize(dp(34));
            ring.setTrackThickness(dp(3));
            ring.setIndicatorColor(primary);
            ring.setTrackColor(primaryContainer);
            ring.setMax(100);
            frame.addView(ring, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            if (cancellable) {
                ImageView cancel = iconButton(R.drawable.ic_close, muted,
                        "Batalkan unduhan " + plain(slot.d.name));
                cancel.setOnClickListener(v -> cancelDownload(url));
                frame.addView(cancel, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
            }
            slot.ring = ring;
            slot.box.addView(frame, new LinearLayout.LayoutParams(dp(48), dp(48)));
            return;
        }

        LinearLayout line = row();
        LinearLayout text = column();
        TextView label = label(status, 13, primary, false);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(label);
        LinearProgressIndicator bar = new LinearProgressIndicator(this);
        bar.setIndicatorColor(primary);
        bar.setTrackColor(primaryContainer);
        bar.setTrackCornerRadius(dp(2));
        bar.setMax(100);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, dp(8), 0, 0);
        text.addView(bar, bp);
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (cancellable) {
            MaterialButton cancel = button("Batal", false, true);
            cancel.setOnClickListener(v -> cancelDownload(url));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
            cp.setMargins(dp(16), 0, 0, 0);
            line.addView(cancel, cp);
        }
        slot.progressText = label;
        slot.line = bar;
        slot.box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }

    /**
     * A negative value means indeterminate. The mode flips only when it actually changes, each
     * time with the view briefly invisible, so repeated polls leave a running animation alone.
     * Determinate values animate to the new percentage.
     */
    private void setProgress(Slot slot, int progress, String status) {
        if (slot.progressText != null) slot.progressText.setText(status);
        if (slot.line != null) {
            if (progress < 0) {
                if (!slot.line.isIndeterminate()) {
                    slot.line.setVisibility(View.INVISIBLE);
                    slot.line.setIndeterminate(true);
                    slot.line.setVisibility(View.VISIBLE);
                }
            } else {
                if (slot.line.isIndeterminate()) {
                    slot.line.setVisibility(View.INVISIBLE);
                    slot.line.setIndeterminate(false);
                    slot.line.setVisibility(View.VISIBLE);
                }
                slot.line.setProgressCompat(progress, true);
            }
        }
        if (slot.ring != null) {
            if (progress < 0) {
                if (!slot.ring.isIndeterminate()) {
                    slot.ring.setVisibility(View.INVISIBLE);
                    slot.ring.setIndeterminate(true);
                    slot.ring.setVisibility(View.VISIBLE);
                }
            } else {
                if (slot.ring.isIndeterminate()) {
                    slot.ring.setVisibility(View.INVISIBLE);
                    slot.ring.setIndeterminate(false);
                    slot.ring.setVisibility(View.VISIBLE);
                }
                slot.ring.setProgressCompat(progress, true);
            }
        }
    }

    /**
     * Blocks launching this app from itself, and reports packages that have no launcher entry.
     */
    private void openApp(StoreCatalog.Detail d) {
        if (getPackageName().equals(d.packageName)) {
            Toast.makeText(this, "B ONE sedang terbuka.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(d.packageName);
        if (launch == null) {
            Toast.makeText(this, "Aplikasi ini tidak memiliki layar pembuka.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(launch);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Gagal membuka aplikasi.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The download leaves the map before the manager deletes it, so any later broadcast or poll
     * for that id matches nothing.
     */
    private void cancelDownload(String url) {
        Download download = DOWNLOADS.remove(url);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (download != null && manager != null) manager.remove(download.id);
        renderActions();
    }

    /**
     * Returns [status, percent, reason], or null when the manager is unavailable, the id is
     * unknown, or the query throws. Multiplying as `long` avoids overflow: 3,000,000 of 12,000,000
     * bytes gives 25. An unknown or zero total gives -1.
     */
    private int[] downloadState(long id) {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) return null;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            return new int[]{
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                    total > 0 ? (int) (downloaded * 100 / total) : -1,
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            };
        } catch (Exception error) {
            return null;
        }
    }

    private void startDownload(StoreCatalog.Detail d, boolean updating) {
        // A second tap while downloading or checking does nothing.
        if (DOWNLOADS.containsKey(d.downloadUrl) || VERIFYING.contains(d.downloadUrl)) return;
        String name = plain(d.name);
        // On Android O and later, the install permission is asked for before anything is
        // downloaded, so no APK is fetched that could not be installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Izinkan pemasangan aplikasi")
                    .setMessage("Agar B ONE dapat memasang atau memperbarui " + name
                            + ", aktifkan “Izinkan dari sumber ini” untuk B ONE, lalu kembali dan ketuk tombol lagi.")
                    .setPositiveButton("Buka setelan", (dialog, which) -> openInstallSettings())
                    .setNegativeButton("Batal", null)
                    .show();
            return;
        }
        String url = StoreCatalog.safeUrl(d.downloadUrl);
        if (url.isEmpty()) {
            Toast.makeText(this, "Alamat unduhan tidak valid.", Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Without a download manager or a writable app download folder, the URL opens in the
        // browser instead.
        if (manager == null || directory == null || !directory.exists() && !directory.mkdirs()) {
            openWeb(url);
            return;
        }
        try {
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // so "My App" becomes "My_App.apk". An old file that cannot be deleted gets a
            // timestamp prefix instead.
            String fileName = name.replaceAll("[^a-zA-Z0-9._-]", "_") + ".apk";
            File file = new File(directory, fileName);
            if (file.exists() && !file.delete()) file = new File(directory, System.currentTimeMillis() + "_" + fileName);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle((updating ? "Memperbarui " : "Mengunduh ") + name)
                    .setDescription("B ONE · " + PUBLISHER)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(file))
                    .setMimeType("application/vnd.android.package-archive");
            // Tracked under the raw detail URL, which `renderSlot`, `bindRow` and the duplicate
            // check look up.
            DOWNLOADS.put(d.downloadUrl,
                    new Download(manager.enqueue(request), file, name, d.packageName,
                            d.sha256, updating));
            renderActions();
        } catch (Exception error) {
            openWeb(url);
        }
    }

    /**
     * Removing the entry first makes a second call for the same download, from the broadcast and
     * the poll, a no-op. A download that is neither successful nor failed, or unknown, is dropped
     * without a message.
     */
    private void finishDownload(String url) {
        Download download = DOWNLOADS.remove(url);
        if (download == null) return;
        int[] state = downloadState(download.id);
        if (state != null && state[0] == DownloadManager.STATUS_SUCCESSFUL) {
            verifyThenInstall(url, download);
        } else if (state != null && state[0] == DownloadManager.STATUS_FAILED) {
            Toast.makeText(this, "Unduhan " + download.name + " gagal: "
                    + failureReason(state[2]), Toast.LENGTH_LONG).show();
        }
    }

    private static String failureReason(int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            return "ruang penyimpanan tidak cukup.";
        }
        if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
            return "penyimpanan tidak ditemukan.";
        }
        if (reason == DownloadManager.ERROR_CANNOT_RESUME
                || reason == DownloadManager.ERROR_HTTP_DATA_ERROR) {
            return "koneksi terputus. Coba lagi.";
        }
        // For HTTP errors the manager's reason column holds the status code itself, so 404 shows
        // as "HTTP 404".
        if (reason >= 400 && reason < 600) return "server merespons HTTP " + reason + ".";
        return "periksa koneksi internet lalu coba lagi.";
    }

    /**
     * VERIFYING keeps the row in its checking state and blocks a repeat download while hashing
     * runs off the main thread. An APK that fails the checks is deleted. One that passes while the
     * activity is paused waits in pendingInstall for onResume. The result is posted through the
     * activity's own handler, which onDestroy does not clear; one that reaches a destroyed
     * activity goes back to DOWNLOADS, so the next activity's poll checks and installs it.
     */
    private void verifyThenInstall(String url, Download download) {
        VERIFYING.add(url);
        catalogNetwork.submit(() -> {
            String problem = verify(download);
            runOnUiThread(() -> {
                VERIFYING.remove(url);
                // The result reached an activity that is already destroyed. Putting the download
                // back lets the next instance's poll finish and check it again.
                if (isDestroyed()) {
                    DOWNLOADS.put(url, download);
                    return;
                }
                if (problem != null) {
                    // A failed APK is removed. If deletion fails now, it is scheduled for process
                    // exit.
                    if (!download.file.delete()) download.file.deleteOnExit();
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(download.name + " tidak dipasang")
                            .setMessage(problem)
                            .setPositiveButton("Tutup", null)
                            .show();
                } else if (paused) {
                    // The system installer is not started from a paused activity. `onResume`
                    // launches it.
                    pendingInstall = download;
                    pendingUrl = url;
                } else {
                    installApk(download.file, download.name);
                }
                renderActions();
            });
        });
    }

    // Returns a user-facing problem description, or null when the APK can be installed.
    private String verify(Download download) {
        // Runs on a worker thread. Checks go cheapest first: existence and size, then the checksum
        // if the server gave one, archive parsing, package name match if one is known, and finally
        // a downgrade check against the installed version code.
        File file = download.file;
        if (!file.exists() || file.length() == 0) {
            return "File APK kosong atau tidak ditemukan. Silakan unduh ulang.";
        }
        // An empty `sha256` from the server skips the checksum, and the comparison ignores hex
        // case.
        if (!download.sha256.isEmpty()) {
            String actual = sha256(file);
            if (!download.sha256.equalsIgnoreCase(actual)) {
                return "Checksum SHA-256 tidak cocok dengan data server. File mungkin rusak atau belum lengkap; silakan unduh ulang.";
            }
        }
        // Returns null when Android cannot read the file as a package archive.
        PackageInfo archive = getPackageManager()
                .getPackageArchiveInfo(file.getPath(), 0);
        if (archive == null) {
            return "File yang diunduh bukan APK yang valid. Coba lagi atau hubungi admin.";
        }
        if (!download.packageName.isEmpty()
                && !download.packageName.equals(archive.packageName)) {
            return "APK berisi package " + archive.packageName + ", bukan "
                    + download.packageName + " seperti yang tercantum di server. Hubungi admin.";
        }
        // Compares long version codes, not version names. An equal code passes.
        PackageInfo current = installed(archive.packageName);
        if (current != null && PackageInfoCompat.getLongVersionCode(archive)
                < PackageInfoCompat.getLongVersionCode(current)) {
            return "APK di server (versi " + archive.versionName
                    + ") lebih lama dari versi terpasang (" + current.versionName
                    + "). Android tidak mengizinkan penurunan versi.";
        }
        return null;
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex. A read error returns "", which
     * never equals a non-empty expected hash, so `verify` reports a mismatch.
     */
    private static String sha256(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder out = new StringBuilder();
            // Each byte becomes two hex digits, so a SHA-256 result is 64 characters.
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Runs only on a fresh start. The keep set is built on the main thread, where `DOWNLOADS` is
     * used, before the file scan moves to a worker.
     */
    private void removeOldApks() {
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) return;
        Set<String> keep = new HashSet<>();
        for (Download download : DOWNLOADS.values()) keep.add(download.file.getAbsolutePath());
        if (pendingInstall != null) keep.add(pendingInstall.file.getAbsolutePath());
        // `lastModified` uses wall-clock time, so the cutoff does too. A file written 61 minutes
        // ago is deleted, and one written 59 minutes ago is kept.
        long cutoff = System.currentTimeMillis() - APK_KEEP_MS;
        catalogNetwork.submit(() -> {
            File[] files = directory.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.getName().endsWith(".apk")
                        && file.lastModified() < cutoff
                        && !keep.contains(file.getAbsolutePath())
                        && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        });
    }

    /**
     * The authority must match the `FileProvider` declared for `<package>.fileprovider`. The read
     * grant lets the installer open the file behind the content URI.
     */
    private void installApk(File file, String name) {
        if (file == null || !file.exists() || file.length() == 0) {
            Toast.makeText(this, "Gagal mengunduh file APK " + name, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(this, "Gagal membuka penginstal Android: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With `more`, the whole row and a back icon rotated 180 degrees both open the full list.
     * Without it, the end padding widens to 16 dp to match the start.
     */
    private View sectionHeader(String title, String message, Runnable more) {
        LinearLayout row = row();
        row.setPadding(dp(16), dp(20), dp(4), dp(8));
        LinearLayout text = column();
        TextView heading = label(title, 18, ink, false);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(heading);
        if (message != null && !message.isEmpty()) text.addView(label(message, 13, muted, false));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (more != null) {
            ImageView next = iconButton(R.drawable.ic_back, muted, "Lihat semua " + title);
            next.setRotation(180);
            next.setOnClickListener(v -> more.run());
            row.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.setBackground(ripple());
            row.setOnClickListener(v -> more.run());
        } else {
            row.setPadding(dp(16), dp(20), dp(16), dp(8));
        }
        return row;
    }

    /**
     * A titled, horizontally scrolling row of 96 dp tiles, each looking up its detail in the given
     * store snapshot.
     */
    private View rail(String title, String message, List<StoreCatalog.App> apps,
                      Store store, int request, Runnable more) {
        LinearLayout section = column();
        section.addView(sectionHeader(title, message, more));
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout items = row();
        items.setGravity(Gravity.TOP);
        items.setPadding(dp(16), 0, dp(4), dp(4));
        for (StoreCatalog.App app : apps) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(12), 0);
            items.addView(appTile(app, store.detail(app), request), lp);
        }
        strip.addView(items);
        section.addView(strip);
        return section;
    }

    private View appTile(StoreCatalog.App app, StoreCatalog.Detail d, int request) {
        String name = plain(app.name);
        LinearLayout tile = column();
        tile.setPadding(0, dp(4), 0, dp(8));
        tile.setBackground(ripple());
        ImageView icon = appIcon(name, app.iconUrl, 22);
        tile.addView(icon, new LinearLayout.LayoutParams(dp(96), dp(96)));
        loadImage(app.iconUrl, icon, request, dp(96));
        TextView title = label(name, 14, ink, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(8), 0, 0);
        tile.addView(title);
        Status status = status(d);
        // Status text wins, then the APK size from the detail, then the version from the list
        // entry.
        String subtitle = status == Status.UPDATE ? "Update tersedia"
                : status == Status.INSTALLED ? "Terpasang"
                : d != null && !d.size.isEmpty() ? d.size : version(app.version);
        TextView key = label(subtitle, 12, status == Status.UPDATE ? primary : muted, false);
        key.setMaxLines(1);
        key.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(key);
        tile.setContentDescription(name + ", " + subtitle);
        tile.setOnClickListener(v -> openDetail(app.detailUrl));
        return tile;
    }

    /**
     * `rank` > 0 adds a number column and reduces start padding. `action` adds a compact install
     * or open control once the detail is known. Without a detail, the row first shows list data
     * and fills in through `ensureDetail`.
     */
    private View appRow(StoreCatalog.App app, StoreCatalog.Detail d, int rank,
                        int request, boolean action) {
        String name = plain(app.name);
        LinearLayout item = row();
        item.setPadding(dp(rank > 0 ? 8 : 16), dp(8), dp(16), dp(8));
        item.setMinimumHeight(dp(72));
        item.setBackground(ripple());
        if (rank > 0) {
            TextView number = label(String.valueOf(rank), 14, muted, false);
            number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            number.setGravity(Gravity.CENTER);
            item.addView(number, new LinearLayout.LayoutParams(dp(32), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ImageView icon = appIcon(name, app.iconUrl, 14);
        item.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        loadImage(app.iconUrl, icon, request, dp(56));
        LinearLayout text = column();
        text.setPadding(dp(16), 0, dp(8), 0);
        TextView title = label(name, 16, ink, false);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        TextView publisher = label(PUBLISHER, 13, muted, false);
        publisher.setMaxLines(1);
        publisher.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(publisher);
        TextView subtitle = label(version(app.version), 13, muted, false);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(subtitle);
        item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        item.addView(box);
        item.setOnClickListener(v -> openDetail(app.detailUrl));
        Consumer<StoreCatalog.Detail> show = loaded -> {
            bindRow(app, loaded, rank, publisher, subtitle);
            // The empty-box check stops a second slot when `ensureDetail` delivers twice, once
            // stale and once fresh. Apps without a download URL get no control.
            if (action && box.getChildCount() == 0 && !loaded.downloadUrl.isEmpty()) {
                Slot slot = new Slot(box, loaded, true);
                slots.add(slot);
                renderSlot(slot);
            }
        };
        if (d != null) show.accept(d);
        else ensureDetail(app.detailUrl, request, show);
        return item;
    }

    /**
     * Subtitle parts are joined with " · ". An app with an update from 1.2 to 1.3 and size "12 MB"
     * gives "Pembaruan 1.2 → 1.3 · 12 MB". If no part applies, the list entry's version is used.
     */
    private void bindRow(StoreCatalog.App app, StoreCatalog.Detail d, int rank,
                         TextView publisher, TextView subtitle) {
        String category = categoryLabel(d);
        publisher.setText(category.isEmpty() ? PUBLISHER : PUBLISHER + " · " + category);
        Status status = status(d);
        List<String> parts = new ArrayList<>();
        if (DOWNLOADS.containsKey(d.downloadUrl)) {
            parts.add("Mengunduh…");
        } else if (status == Status.UPDATE) {
            PackageInfo info = installed(d.packageName);
            parts.add("Pembaruan " + (info == null ? "" : info.versionName + " → ") + d.version);
        } else if (status == Status.INSTALLED) {
            parts.add("Terpasang");
        }
        if (rank > 0 && !d.downloads.isEmpty()) parts.add(d.downloads + " unduhan");
        if (!d.size.isEmpty()) parts.add(d.size);
        if (status == Status.NOT_INSTALLED && !d.version.isEmpty()) {
            parts.add("Versi " + d.version);
        }
        if (parts.isEmpty()) parts.add(version(app.version));
        subtitle.setText(TextUtils.join(" · ", parts));
        subtitle.setTextColor(status == Status.UPDATE ? primary : muted);
    }

    /**
     * Strips HTML and one leading "v" or "V", so "v2.1" becomes "Versi 2.1" and an empty or blank
     * value becomes the generic label.
     */
    private static String version(String value) {
        String version = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
                .trim().replaceFirst("^[vV]", "");
        return version.isEmpty() ? "Aplikasi resmi" : "Versi " + version;
    }

    private LinearLayout listItem(int icon, String title, String subtitle) {
        LinearLayout item = row();
        item.setPadding(dp(16), dp(10), dp(16), dp(10));
        item.setMinimumHeight(dp(64));
        item.setBackground(ripple());
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(primaryContainer, 20));
        ImageView image = new ImageView(this);
        image.setImageDrawable(tinted(icon, onPrimaryContainer));
        badge.addView(image, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        item.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout text = column();
        text.setPadding(dp(16), 0, dp(8), 0);
        text.addView(label(title, 16, ink, false));
        if (subtitle != null) text.addView(label(subtitle, 13, muted, false));
        item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(tinted(R.drawable.ic_chevron_right, muted));
        item.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
        item.setContentDescription(subtitle == null ? title : title + ", " + subtitle);
        return item;
    }

    /**
     * The button appears only when both label and action are given.
     */
    private View stateView(int icon, String title, String message, String action, Runnable click) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(32), dp(48), dp(32), dp(48));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(primaryContainer, 32));
        ImageView image = new ImageView(this);
        image.setImageDrawable(tinted(icon, onPrimaryContainer));
        badge.addView(image, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        box.addView(badge, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView heading = label(title, 18, ink, false);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, dp(16), 0, dp(4));
        box.addView(heading);
        TextView text = label(message, 14, muted, false);
        text.setGravity(Gravity.CENTER);
        box.addView(text);
        if (action != null && click != null) {
            MaterialButton button = button(action, true, false);
            button.setOnClickListener(v -> click.run());
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            bp.setMargins(0, dp(20), 0, 0);
            box.addView(button, bp);
        }
        return box;
    }

    /**
     * Setting `skeletonShown` stops `prepare` from saving this placeholder's offset, and tells
     * `withStore` to restore the remembered offset once real content arrives.
     */
    private void skeleton() {
        skeletonShown = true;
        LinearLayout box = column();
        box.setPadding(dp(16), dp(20), dp(16), dp(16));
        box.addView(block(dp(200), dp(20), 6));
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(16), 0, 0);
        for (int i = 0; i < 4; i++) {
            LinearLayout tile = column();
            tile.addView(block(dp(96), dp(96), 22));
            View line = block(dp(72), dp(12), 4);
            ((LinearLayout.LayoutParams) line.getLayoutParams()).setMargins(0, dp(10), 0, 0);
            tile.addView(line);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.setMargins(0, 0, dp(12), 0);
            row.addView(tile, tp);
        }
        box.addView(row);
        View section = block(dp(150), dp(20), 6);
        ((LinearLayout.LayoutParams) section.getLayoutParams()).setMargins(0, dp(32), 0, dp(8));
        box.addView(section);
        box.addView(rowSkeletons(4));
        page.addView(box);
        pulse(box);
    }

    private View rowSkeletons(int count) {
        LinearLayout box = column();
        box.setPadding(0, dp(8), 0, 0);
        for (int i = 0; i < count; i++) {
            LinearLayout row = row();
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            row.addView(block(dp(56), dp(56), 14));
            LinearLayout text = column();
            text.setPadding(dp(16), 0, 0, 0);
            text.addView(block(dp(160), dp(14), 4));
            View second = block(dp(104), dp(12), 4);
            ((LinearLayout.LayoutParams) second.getLayoutParams()).setMargins(0, dp(10), 0, 0);
            text.addView(second);
            row.addView(text);
            box.addView(row);
        }
        pulse(box);
        return box;
    }

    private View detailSkeleton() {
        LinearLayout box = column();
        box.setPadding(dp(24), dp(8), dp(24), dp(24));
        LinearLayout top = row();
        top.addView(block(dp(72), dp(72), 18));
        LinearLayout text = column();
        text.setPadding(dp(20), 0, 0, 0);
        text.addView(block(dp(160), dp(22), 6));
        View second = block(dp(100), dp(14), 4);
        ((LinearLayout.LayoutParams) second.getLayoutParams()).setMargins(0, dp(10), 0, 0);
        text.addView(second);
        top.addView(text);
        box.addView(top);
        View banners = block(ViewGroup.LayoutParams.MATCH_PARENT, dp(40), 8);
        ((LinearLayout.LayoutParams) banners.getLayoutParams()).setMargins(0, dp(24), 0, dp(20));
        box.addView(banners);
        box.addView(block(ViewGroup.LayoutParams.MATCH_PARENT, dp(44), 22));
        View shots = block(ViewGroup.LayoutParams.MATCH_PARENT, dp(200), 12);
        ((LinearLayout.LayoutParams) shots.getLayoutParams()).setMargins(0, dp(24), 0, 0);
        box.addView(shots);
        pulse(box);
        return box;
    }

    /**
     * Layout params are `LinearLayout` ones, so blocks belong in linear layouts. Callers cast them
     * to add margins.
     */
    private View block(int width, int height, int radius) {
        View view = new View(this);
        view.setBackground(shape(skeletonColor, radius));
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return view;
    }

    /**
     * Stops the infinite pulse animations in the subtree before removing the views.
     */
    private static void clear(ViewGroup group) {
        stopAnimations(group);
        group.removeAllViews();
    }

    private static void stopAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                stopAnimations(group.getChildAt(i));
            }
        }
    }

    /**
     * Alpha swings between 1 and 0.45, 750 ms each way, until `clearAnimation` stops it.
     */
    private static void pulse(View view) {
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.45f);
        pulse.setDuration(750);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        view.startAnimation(pulse);
    }

    private View footer() {
        TextView text = label("Katalog resmi " + PUBLISHER, 12, muted, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(16), dp(24), dp(16), dp(24));
        return text;
    }

    private View divider() {
        View line = new View(this);
        line.setBackgroundColor(outline);
        // Half a dp, but never under one pixel. At density 1, dp(1)/2 is 0, so one pixel is used.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));
        return line;
    }

    private View verticalDivider() {
        View line = new View(this);
        line.setBackgroundColor(outline);
        line.setLayoutParams(new LinearLayout.LayoutParams(dp(1), dp(24)));
        return line;
    }

    /**
     * Insets and minimum sizes are zeroed so the layout params' height alone sets the button size.
     * The non-primary style uses the Material outlined button attribute.
     */
    private MaterialButton button(String text, boolean primaryStyle, boolean compact) {
        MaterialButton button = primaryStyle ? new MaterialButton(this) : new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(dp(compact ? 18 : 22));
        button.setTextSize(compact ? 13 : 14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(compact ? 16 : 24), 0, dp(compact ? 16 : 24), 0);
        return button;
    }

    /**
     * Checks the byte-budget cache first, then fetches on `iconNetwork` and decodes off the main
     * thread. The result is cached even if the page changed, but set on the view only while
     * `generation` still matches.
     */
    private void loadImage(String url, ImageView view, int request, int target) {
        if (url.isEmpty()) return;
        String key = url + "@" + target;
        Bitmap cached = ICONS.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        iconTasks.add(iconNetwork.submit(() -> {
            if (generation != request) return;
            try {
                byte[] bytes = StoreNetwork.get(url);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Decode at the largest power-of-two reduction that still covers the target size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // For a 1024×768 image with a target of 96: halving to 512×384, 256×192 and 128×96
                // all stay at or above 96, and 64 would fall short, so the sample size is 8 and
                // the decode is 128×96.
                while (bounds.outWidth / (options.inSampleSize * 2) >= target
                        && bounds.outHeight / (options.inSampleSize * 2) >= target) {
                    options.inSampleSize *= 2;
                }
                Bitmap full = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (full == null) return;
                int shortest = Math.min(full.getWidth(), full.getHeight());
                // Scales down only when the shortest side is more than twice the target, keeping
                // the aspect ratio and at least 1 px per side.
                Bitmap result = shortest > target * 2 ? Bitmap.createScaledBitmap(full,
                        Math.max(1, full.getWidth() * target / shortest),
                        Math.max(1, full.getHeight() * target / shortest), true) : full;
                handler.post(() -> {
                    ICONS.put(key, result);
                    if (!isDestroyed() && generation == request) view.setImageBitmap(result);
                });
            } catch (Exception ignored) {
            }
        }));
    }

    private ImageView appIcon(String name, String url, int radius) {
        ImageView view = new AppCompatImageView(this) {
            // Keep the icon square.
            @Override
            protected void onMeasure(int width, int height) {
                super.onMeasure(width, width);
            }
        };
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(shape(skeletonColor, radius));
        // An icon with no URL shows its first letter. Otherwise the rounded placeholder colour
        // shows until `loadImage` sets the bitmap.
        if (url.isEmpty()) view.setImageDrawable(new LetterDrawable(name));
        // Hidden from accessibility because the surrounding row or tile carries the app name.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        rounded(view, radius);
        return view;
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * Anything `StoreCatalog.safeUrl` rejects is silently ignored.
     */
    private void openWeb(String url) {
        String safe = StoreCatalog.safeUrl(url);
        if (safe.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Tidak ada browser yang tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes markup and decodes entities before trimming, so server text can contain HTML.
     */
    private String plain(String value) {
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Drawable tinted(int resource, int color) {
        Drawable drawable = ContextCompat.getDrawable(this, resource);
        if (drawable == null) return null;
        // `mutate` gives this copy its own state, so tinting does not change other uses of the
        // same drawable resource.
        drawable = drawable.mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * A null description makes a decorative icon: hidden from accessibility, not clickable, and
     * without a ripple.
     */
    private ImageView iconButton(int resource, int color, String description) {
        ImageView view = new ImageView(this);
        view.setImageDrawable(tinted(resource, color));
        view.setScaleType(ImageView.ScaleType.CENTER);
        if (description == null) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            view.setContentDescription(description);
            view.setBackground(borderlessRipple());
            view.setClickable(true);
            view.setFocusable(true);
        }
        return view;
    }

    private void rounded(View view, int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Reads the view's size each time the outline is computed, so the rounding follows
                // later size changes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(radius));
            }
        });
        view.setClipToOutline(true);
    }

    private Drawable ripple() {
        return themeDrawable(android.R.attr.selectableItemBackground);
    }

    private Drawable borderlessRipple() {
        return themeDrawable(android.R.attr.selectableItemBackgroundBorderless);
    }

    private Drawable themeDrawable(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return ContextCompat.getDrawable(this, value.resourceId);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 48 dp is 126 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Placeholder icon that draws the first character of the app name over the container colour.
     */
    private final class LetterDrawable extends Drawable {
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint();
        private final String letter;

        LetterDrawable(String name) {
            String trimmed = name.trim();
            // Cuts by code point, so a character outside the basic plane is not split. A blank
            // name falls back to "B".
            letter = trimmed.isEmpty() ? "B" : trimmed.substring(0,
                    trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            text.setColor(onPrimaryContainer);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
            fill.setColor(primaryContainer);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, fill);
            // Letter height is 42% of the bounds. Subtracting half of descent plus ascent centres
            // the glyph vertically rather than sitting it on the baseline.
            text.setTextSize(bounds.height() * 0.42f);
            canvas.drawText(letter, bounds.exactCenterX(),
                    bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override
        public void setAlpha(int alpha) {
            text.setAlpha(alpha);
            fill.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            text.setColorFilter(filter);
            fill.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Only navigation state is saved. Downloads and caches live in static fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("screen", screen);
        out.putString("topic", topic);
        out.putString("query", query);
        out.putString("detailUrl", detailUrl);
        out.putString("previous", previous);
        out.putString("searchFrom", searchFrom);
        out.putInt("homeTab", homeTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after `onCreate` returns here, since that page was just built.
        if (!paused) return;
        paused = false;
        if (pendingInstall != null) {
            Download download = pendingInstall;
            pendingInstall = null;
            installApk(download.file, download.name);
        }
        updateBadge();
        // After a real pause, installs may have changed. Detail and search keep their content and
        // only refresh their action areas, while other screens rebuild their body from the store.
        if (screen.equals("Detail") || screen.equals("Cari")) renderActions();
        else showBody(false);
    }

    @Override
    protected void onPause() {
        paused = true;
        // Stops the poll. `onResume` restarts it through `renderActions` or `showBody`.
        handler.removeCallbacks(progressTask);
        super.onPause();
    }

    /**
     * Raising generation makes every result still posted or in flight drop itself. shutdownNow
     * interrupts the workers, and the HTTP cache is flushed to disk. An install still waiting for
     * onResume goes back to DOWNLOADS, so the next activity's poll checks and installs it.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadComplete);
        // Done before the handler is cleared and the executors stop, so the verified APK is not
        // lost.
        if (pendingInstall != null) DOWNLOADS.put(pendingUrl, pendingInstall);
        generation++;
        // Drops posted results, the poll, the search debounce and the intro timeout. Work already
        // running on executors still hits the `generation` checks.
        handler.removeCallbacksAndMessages(null);
        storeWaiters.clear();
        catalogNetwork.shutdownNow();
        pageNetwork.shutdownNow();
        iconNetwork.shutdownNow();
        // The cache is flushed rather than closed, since it is process-wide and reused by the next
        // activity instance.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) cache.flush();
        super.onDestroy();
    }
}
