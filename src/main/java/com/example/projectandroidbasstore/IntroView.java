/*
 * Draws an animated brand intro on a View canvas, working in a 316-unit design grid that is scaled
 * to the view. The constructor builds four rounded-tile paths, their gradient paints and the
 * combined mark. onSizeChanged bakes blurred shadow bitmaps at the view's scale. onDraw derives
 * every pose from two clocks: enter, in milliseconds from 0 to 3000, and leave, a fraction from 0
 * to 1. enter(done) only stores a runnable; the next onDraw posts it 100 ms later, which starts
 * the entry animator. leave(done) runs the 1.1 s exit, and detaching drops the pending start and
 * cancels the animator.
 */
package com.example.projectandroidbasstore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Intro animation: four tiles gather into the mark, the name rises letter by
 * letter and a shine sweeps across; on leave the tiles scatter and the view clears.
 */
final class IntroView extends View {
    /**
     * Grid units per mark width; unit() maps this width to 38% of the view's shorter side.
     * GRID_CENTER is 158 + 60 = 218, the middle of the tiles' x span 60..376 and also of their y
     * span 83..353.
     */
    private static final float GRID_WIDTH = 316f;
    private static final float GRID_CENTER = GRID_WIDTH / 2f + 60f;
    /**
     * Left, top, right and bottom of each tile in grid units; the constructor splits each into a
     * centre and a path around the origin.
     */
    private static final float[][] BOUNDS = {
        {60f, 83f, 229f, 211f},
        {245f, 85f, 376f, 213f},
        {246f, 226f, 375f, 353f},
        {60f, 223f, 231.5f, 352f}
    };
    /**
     * Corner radii per tile, in the order addRoundRect expects: top-left, top-right, bottom-right,
     * bottom-left, each duplicated for x and y.
     */
    private static final float[][] RADII = {
        {14f, 64f, 64f, 14f}, {22f, 22f, 22f, 22f}, {22f, 22f, 22f, 22f}, {14f, 64.5f, 64.5f, 14f}
    };
    private static final int[][] COLORS = {
        {0xFFF6F6F6, 0xFFE5E5E5}, {0xFF8EF5B5, 0xFF3FE98D},
        {0xFF29DCCF, 0xFF02ABAD}, {0xFFFCA924, 0xFFFB7400}
    };
    /**
     * Start points of each tile as fractions of the view's width and height; onDraw converts them
     * to grid units, so tiles begin near the screen corners on any size.
     */
    private static final float[][] CORNERS = {
        {.20f, .17f}, {.80f, .17f}, {.80f, .83f}, {.20f, .83f}
    };
    /**
     * Points near the view's edges that tiles fly toward while leaving, in the same fractional
     * form as CORNERS.
     */
    private static final float[][] EXITS = {
        {.05f, .04f}, {.95f, .04f}, {.95f, .96f}, {.05f, .96f}
    };
    /**
     * Rotation in degrees at the start of the gather and at full scatter.
     */
    private static final float[] TILTS = {-18f, 14f, -16f, 12f};

    private static final long START_DELAY_MS = 100L;
    private static final float ENTER_MS = 3000f;
    private static final long LEAVE_MS = 1100L;
    private static final float GROUP_SHIFT = 70f;
    private static final float STAGGER = 60f;
    private static final float GATHER_MS = 1250f;
    private static final float FADE_IN_MS = 500f;
    private static final float DRIFT_START = 1050f;
    /**
     * With ENTER_MS at 3000, the drift zoom runs from 1050 to 1850 ms and grows the group from 1.0
     * to DRIFT_SCALE.
     */
    private static final float DRIFT_END = ENTER_MS - 1150f;
    private static final float DRIFT_SCALE = 1.08f;
    /**
     * SCATTER_END, the tile fade bounds, CLEAR_START and NAME_FADE_END are fractions of the leave
     * clock, not milliseconds.
     */
    private static final float SCATTER_END = .9f;
    private static final float TILE_FADE_START = .3f;
    private static final float TILE_FADE_END = .7f;
    private static final float LEAVE_SCALE = 1.3f;
    private static final float LEAVE_SPREAD = .25f;
    /**
     * Letter i starts at 1250 + 70·i ms and takes 560 ms, so letter index 9 starts at 1880 and
     * settles at 2440.
     */
    private static final float NAME_START = 1250f;
    private static final float LETTER_STAGGER = 70f;
    private static final float LETTER_MS = 560f;
    private static final float NAME_Y = 450f;
    private static final float LETTER_RISE = 62f;
    private static final float NAME_SPACING = .06f;
    private static final float TAGLINE_Y = 500f;
    private static final float TAGLINE_SPACING = .16f;
    private static final float CLEAR_START = .5f;
    private static final float NAME_FADE_END = .35f;
    private static final float SHINE_FROM = -60f;
    private static final float SHINE_TO = 560f;
    private static final float SHINE_SLANT = 20f;
    private static final float GLOW_IN_MS = 450f;
    /**
     * The shine sweep runs from 2150 to 2950 ms, inside the 3000 ms entry.
     */
    private static final float SHINE_START = 2150f;
    private static final float SHINE_END = 2950f;
    private static final float SHADOW_BLUR = 16f;
    private static final float SHADOW_NEAR = 8f;
    private static final float SHADOW_FAR = 20f;

    /**
     * The animator itself is linear (play passes a null interpolator), so each element applies one
     * of these curves to its own linear phase value.
     */
    private static final Interpolator GLIDE = new PathInterpolator(.45f, 0f, .12f, 1f);
    private static final Interpolator EASE = new PathInterpolator(.45f, 0f, .55f, 1f);
    private static final Interpolator FLOAT = new PathInterpolator(.5f, 0f, .3f, 1f);

    private final int background;
    private final String name;
    private final String tagline;
    /**
     * Tile outlines centred on the origin, so translate, rotate and scale act about each tile's
     * middle; centers holds where that middle sits in the grid.
     */
    private final Path[] tiles = new Path[4];
    private final float[][] centers = new float[4][2];
    private final Paint[] fills = new Paint[4];
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha-only blurred tile shapes, recreated whenever the size changes; they stay null until a
     * non-zero size arrives.
     */
    private final Bitmap[] shadows = new Bitmap[4];
    private final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * All four tiles at their resting grid positions, used to seed the shine clip.
     */
    private final Path mark = new Path();
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shineMatrix = new Matrix();
    private final Paint glow = new Paint();
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint taglinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearGradient shineGradient;
    /**
     * Built lazily on the first shine frame and then reused.
     */
    private Path shineArea;

    private ValueAnimator animator;
    private Runnable pendingEnter;
    private float shadowScale;
    /**
     * Entry clock in milliseconds, written by the entry animator.
     */
    private float enter;
    /**
     * Leave progress from 0 to 1; any value above 0 switches tiles to scatter mode.
     */
    private float leave;
    /**
     * Keeps onDraw from posting the same pending start on every frame.
     */
    private boolean enterQueued;
    private boolean entered;

    IntroView(Context context, int background, String name, String tagline) {
        super(context);
        this.background = background;
        this.name = name;
        this.tagline = tagline;
        // A clickable view consumes touch events, so taps during the intro do not reach views
        // beneath it.
        setClickable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Example for tile 0: bounds 60,83,229,211 give centre (144.5, 147) and a local rect from
        // (-84.5, -64) to (84.5, 64).
        for (int i = 0; i < 4; i++) {
            float[] b = BOUNDS[i];
            float[] r = RADII[i];
            centers[i][0] = (b[0] + b[2]) / 2f;
            centers[i][1] = (b[1] + b[3]) / 2f;
            RectF local = new RectF(
                b[0] - centers[i][0],
                b[1] - centers[i][1],
                b[2] - centers[i][0],
                b[3] - centers[i][1]);
            tiles[i] = new Path();
            tiles[i].addRoundRect(local, new float[] {
                r[0], r[0], r[1], r[1], r[2], r[2], r[3], r[3]
            }, Path.Direction.CW);
            mark.addPath(tiles[i], centers[i][0], centers[i][1]);
            fills[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient is set in local coordinates, so it stays with the tile while it moves
            // and turns.
            fills[i].setShader(new LinearGradient(
                0f, local.top, 0f, local.bottom, COLORS[i][0], COLORS[i][1], Shader.TileMode.CLAMP));
        }

        // Translucent white fading out from y = -70 to y = 10 in tile space, which lightens the
        // top half of each tile.
        gloss.setShader(new LinearGradient(
            0f, -GROUP_SHIFT, 0f, 10f, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // A 140-unit band, brightest in the middle; onDraw slides it by updating shineMatrix.
        shineGradient = new LinearGradient(
            -70f, 0f, 70f, 0f, new int[] {0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF},
            null, Shader.TileMode.CLAMP);
        shine.setShader(shineGradient);
        shadowPaint.setColor(0xFF00140D);
        namePaint.setColor(Color.WHITE);
        namePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        namePaint.setTextSize(60f);
        taglinePaint.setColor(0xFFB4F2D3);
        taglinePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        taglinePaint.setTextSize(24f);
    }

    /**
     * Nothing starts here: invalidate forces a draw, and onDraw posts the stored runnable. done
     * runs only after the entry ends uncancelled, with hasEntered already true.
     */
    void enter(Runnable done) {
        pendingEnter = () -> {
            pendingEnter = null;
            play(ENTER_MS, true, () -> {
                entered = true;
                done.run();
            });
        };
        invalidate();
    }

    boolean hasEntered() { return entered; }

    /**
     * 1100 × 0.5 = 550 ms, the point of the leave where the background begins to fade.
     */
    long clearDelay() {
        return (long) (LEAVE_MS * CLEAR_START);
    }

    void leave(Runnable done) {
        play(LEAVE_MS, false, done);
    }

    private void play(float duration, boolean entering, Runnable done) {
        // Cancelling the old animator fires its end listener, which snaps that clock to its final
        // value and skips its callback; a leave started mid-entry therefore begins from the
        // finished entry pose.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration((long) duration);
        animator.setInterpolator(null);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // enter is stored in milliseconds so onDraw can compare it directly to the timing
            // constants.
            if (entering) enter = ENTER_MS * value;
            else leave = value;
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override public void onAnimationCancel(Animator animation) { cancelled = true; }

            // Android calls onAnimationEnd after a cancel as well, so the clock always lands on
            // its end value, and the cancelled flag alone decides whether done runs.
            @Override public void onAnimationEnd(Animator animation) {
                if (entering) enter = ENTER_MS;
                else leave = 1.0f;
                invalidate();
                if (!cancelled) done.run();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the posted start keeps the entry animator from starting on a detached view.
        removeCallbacks(pendingEnter);
        pendingEnter = null;
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Pixels per grid unit. For a 1080 × 1920 view: 1080 × 0.38 / 316 ≈ 1.299, so the 316-unit
     * mark spans about 410 px.
     */
    private static float unit(int width, int height) {
        return Math.min(width, height) * .38f / GRID_WIDTH;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Bitmap.createBitmap rejects zero sizes, so an empty layout pass is ignored.
        if (width == 0 || height == 0) return;
        float cx = width / 2f;
        // Puts the glow at the mark's screen centre at scale 1, matching the -(GRID_CENTER +
        // GROUP_SHIFT) translation in onDraw.
        float cy = height / 2f - unit(width, height) * GROUP_SHIFT;
        glow.setShader(new RadialGradient(cx, cy, Math.max(width, height) * .75f,
            new int[] {0x3326B07E, 0x00000000, 0x8000140D},
            new float[] {0f, .45f, 1f}, Shader.TileMode.CLAMP));

        // Shadows are rendered at the largest scale the group reaches (1.3, at the end of leave),
        // so drawing only ever shrinks them.
        shadowScale = unit(width, height) * LEAVE_SCALE;
        Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        mask.setMaskFilter(new BlurMaskFilter(shadowScale * SHADOW_BLUR, BlurMaskFilter.Blur.NORMAL));
        for (int i = 0; i < 4; i++) {
            if (shadows[i] != null) shadows[i].recycle();
            float[] b = BOUNDS[i];
            // 32 grid units of padding on each side, twice the 16-unit blur radius, so the blur is
            // not cut off. Tile 0 at a 1.688 shadow scale gives ceil((169 + 64) × 1.688) = 394 px.
            float pad = 32f;
            int bitmapWidth = (int) Math.ceil((b[2] - b[0] + pad * 2f) * shadowScale);
            int bitmapHeight = (int) Math.ceil((b[3] - b[1] + pad * 2f) * shadowScale);
            shadows[i] = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
            Canvas c = new Canvas(shadows[i]);
            // The tile path is centred on the origin, so this puts it in the bitmap's middle.
            c.translate(bitmapWidth / 2f, bitmapHeight / 2f);
            c.scale(shadowScale, shadowScale);
            c.drawPath(tiles[i], mask);
        }
    }

    /**
     * Linear progress clamped to 0..1; for example phase(1450, 1250, 1810) = 200 / 560 ≈ 0.357.
     * When start equals end it returns 0 or 1 without dividing.
     */
    private static float phase(float time, float start, float end) {
        if (time <= start) return 0f;
        if (time >= end) return 1f;
        return (time - start) / (end - start);
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Clamps first, so overshooting products cannot wrap; 0.5 gives Math.round(127.5) = 128.
     */
    private static int alpha(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Posting from the first draw after enter() ties the 100 ms delay to the view actually
        // being on screen.
        if (pendingEnter != null && !enterQueued) {
            enterQueued = true;
            postDelayed(pendingEnter, START_DELAY_MS);
        }

        int width = getWidth();
        int height = getHeight();
        // Zero for the first half of the leave, then eases to 1, so the background turns
        // transparent over the last 550 ms.
        float clearing = EASE.getInterpolation(phase(leave, CLEAR_START, 1f));
        float opacity = 1f - clearing;
        canvas.drawColor(Color.argb(alpha(opacity), Color.red(background),
            Color.green(background), Color.blue(background)));

        // The glow fades in over the first 450 ms of entry and fades out with the background.
        glow.setAlpha(alpha(EASE.getInterpolation(phase(enter, 0f, GLOW_IN_MS)) * opacity));
        canvas.drawPaint(glow);

        float unit = unit(width, height);
        float zoom = EASE.getInterpolation(phase(enter, DRIFT_START, DRIFT_END));
        // Drift grows the group to 1.08 during entry; leave carries it from there toward 1.3. Just
        // before a leave it is 1.08.
        float scale = lerp(lerp(1f, DRIFT_SCALE, zoom), LEAVE_SCALE,
            FLOAT.getInterpolation(leave));
        float shadowZoom = lerp(SHADOW_NEAR, SHADOW_FAR, zoom);
        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        canvas.scale(unit * scale, unit * scale);
        // Grid origin: mark centered horizontally, shifted down by GROUP_SHIFT to leave room for the text
        canvas.translate(-GRID_CENTER, -(GRID_CENTER + GROUP_SHIFT));
        // Converts pixels to grid units at scale 1, ignoring drift and leave scale. On the
        // 1080-wide example, CORNERS[0] x = (0.2 − 0.5) × 831.6 + 218 ≈ −31.5.
        float screenUnits = 1f / unit;
        float scatter = FLOAT.getInterpolation(phase(leave, 0f, SCATTER_END));
        float tileFade = 1f - EASE.getInterpolation(
            phase(leave, TILE_FADE_START, TILE_FADE_END));

        for (int i = 0; i < 4; i++) {
            // Tiles start 60 ms apart; tile 3 gathers from 180 to 1430 ms.
            float start = STAGGER * i;
            float grouped = GLIDE.getInterpolation(phase(enter, start, start + GATHER_MS));
            float fadeIn = EASE.getInterpolation(phase(enter, start, start + FADE_IN_MS));
            float cornerX = (CORNERS[i][0] - .5f) * width * screenUnits + GRID_CENTER;
            float cornerY = (CORNERS[i][1] - .5f) * height * screenUnits + GRID_CENTER + GROUP_SHIFT;
            float tx = lerp(cornerX, centers[i][0], grouped);
            float ty = lerp(cornerY, centers[i][1], grouped);
            float tileScale = lerp(.55f, 1f, grouped);
            float rotation = lerp(TILTS[i], 0f, grouped);
            // Because play snaps enter to ENTER_MS first, tx and ty start here at the tile's grid
            // centre; rotation and scale are recomputed from scatter alone.
            if (leave > 0f) {
                float exitX = (EXITS[i][0] - .5f) * width * screenUnits + GRID_CENTER;
                float exitY = (EXITS[i][1] - .5f) * height * screenUnits + GRID_CENTER + GROUP_SHIFT;
                tx = lerp(tx, exitX, scatter);
                ty = lerp(ty, exitY, scatter);
                rotation = TILTS[i] * scatter;
                tileScale = lerp(1f, .8f, scatter);
            }
            float tileAlpha = fadeIn * tileFade;

            // Shadow opacity rises from 45% to 60% with the zoom, and its offset grows from 8 to
            // 20 units, giving a sense of lift.
            if (shadows[i] != null) {
                shadowPaint.setAlpha(alpha(lerp(.45f, .6f, zoom) * tileAlpha));
                canvas.save();
                canvas.translate(tx, ty + shadowZoom * tileScale);
                canvas.rotate(rotation);
                // Dividing by shadowScale undoes the scale baked into the bitmap, so the shadow
                // matches the tile's size.
                canvas.scale(tileScale / shadowScale, tileScale / shadowScale);
                canvas.drawBitmap(shadows[i], -shadows[i].getWidth() / 2f,
                    -shadows[i].getHeight() / 2f, shadowPaint);
                canvas.restore();
            }

            fills[i].setAlpha(alpha(tileAlpha));
            gloss.setAlpha(alpha(tileAlpha));
            canvas.save();
            canvas.translate(tx, ty);
            canvas.rotate(rotation);
            canvas.scale(tileScale, tileScale);
            canvas.drawPath(tiles[i], fills[i]);
            canvas.drawPath(tiles[i], gloss);
            canvas.restore();
        }

        // During the first 35% of the leave (385 ms), name and tagline fade while their letter
        // spacing widens by 0.25 em.
        float nameFade = EASE.getInterpolation(phase(leave, 0f, NAME_FADE_END));
        namePaint.setLetterSpacing(NAME_SPACING + LEAVE_SPREAD * nameFade);
        // Measured with the current spacing, so the name stays centred while it spreads.
        float nameX = GRID_CENTER - namePaint.measureText(name) / 2f;
        canvas.save();
        // Clips at the baseline plus descent, so each letter rising from 62 units lower is hidden
        // until it climbs past the line.
        canvas.clipRect(-1000f, -1000f, 1500f, NAME_Y + namePaint.descent());
        for (int i = 0; i < name.length(); i++) {
            float start = NAME_START + LETTER_STAGGER * i;
            float progress = GLIDE.getInterpolation(phase(enter, start, start + LETTER_MS));
            // Letters that have not started and spaces are skipped, but positions still come from
            // the full prefix width, so gaps are kept.
            if (progress == 0f || name.charAt(i) == ' ') continue;
            namePaint.setAlpha(alpha(EASE.getInterpolation(progress) * (1f - nameFade)));
            canvas.drawText(name, i, i + 1,
                nameX + namePaint.measureText(name, 0, i),
                NAME_Y + LETTER_RISE * (1f - progress), namePaint);
        }
        canvas.restore();

        float shineProgress = phase(enter, SHINE_START, SHINE_END);
        float shineX = lerp(SHINE_FROM, SHINE_TO, EASE.getInterpolation(shineProgress));
        taglinePaint.setLetterSpacing(TAGLINE_SPACING + LEAVE_SPREAD * nameFade);
        float taglineX = GRID_CENTER - taglinePaint.measureText(tagline) / 2f;
        if (shineProgress > 0f) {
            taglinePaint.setAlpha(alpha(1f - nameFade));
            canvas.save();
            // The clip is taken in a frame rotated 20° and then rotated back, so the tagline
            // appears unrotated behind a slanted edge that follows the shine.
            if (shineProgress < 1f) {
                canvas.rotate(SHINE_SLANT, GRID_CENTER, GRID_CENTER);
                canvas.clipRect(-1000f, -1000f, shineX, 1500f);
                canvas.rotate(-SHINE_SLANT, GRID_CENTER, GRID_CENTER);
            }
            canvas.drawText(tagline, taglineX, TAGLINE_Y, taglinePaint);
            canvas.restore();
        }

        // The sweep shows only while it runs and never during a leave; the band is clipped to the
        // mark plus the resting name and tagline outlines.
        if (shineProgress > 0f && shineProgress < 1f && leave == 0f) {
            if (shineArea == null) {
                shineArea = new Path(mark);
                Path ink = new Path();
                // Cached with the resting spacing, so later spacing changes do not move the clip
                // outline.
                namePaint.setLetterSpacing(NAME_SPACING);
                namePaint.getTextPath(name, 0, name.length(),
                    GRID_CENTER - namePaint.measureText(name) / 2f, NAME_Y, ink);
                shineArea.addPath(ink);
                ink.reset();
                taglinePaint.getTextPath(tagline, 0, tagline.length(), taglineX, TAGLINE_Y, ink);
                shineArea.addPath(ink);
            }
            canvas.save();
            canvas.clipPath(shineArea);
            canvas.rotate(SHINE_SLANT, GRID_CENTER, GRID_CENTER);
            // shineX moves the band from −60 to 560 along the rotated x axis; the large rect just
            // covers the clip area in that frame.
            shineMatrix.setTranslate(shineX, 0f);
            shineGradient.setLocalMatrix(shineMatrix);
            canvas.drawRect(-200f, -200f, 640f, 640f, shine);
            canvas.restore();
        }
        // Matches the save before the grid transform, returning the canvas to screen coordinates.
        canvas.restore();
    }
}
