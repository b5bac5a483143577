/*
 * Draws a memory-usage gauge as this item's icon and runs a "boost" animation when it is tapped.
 * The gauge is a gray disc filled from the bottom up to the used-memory percent, with a white
 * inner disc and the percent as text; it is rendered into drawBitmap and scaled into whatever rect
 * the caller passes. A tap starts a Scroller that drives progress down to zero through
 * msgAnimateUp frames, while a worker thread runs TaskUtil.cleanMemory. When both have reported to
 * the handler, startRestore animates progress back up to the new used percent, then shows the
 * result in a toast and in PopBoostActivity. The needsRedraw flag makes drawProgressCircle rebuild
 * the cached bitmap only when asked, instead of on every draw.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.TaskUtil;
import com.lanvafen.v8launcher.activity.PopBoostActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.vsharelauncher.R;

public class FolderItem extends BaseWidget {

    /**
     * Progress value when the boost started; the up phase scales it linearly down to 0 as the
     * scroller advances.
     */
    private int startProgress;
    /**
     * Used percent read in startRestore after cleaning; the down phase scales progress from 0 up
     * to this value.
     */
    private int targetProgress;
    private int progress;
    /**
     * Both circle sizes are 0 until the first redraw, which sets them from the scaled width and
     * keeps them from then on.
     */
    private int innerCircleSize;
    private int outerCircleSize;

    /**
     * Ease-out quintic curve f(t) = (t - 1)^5 + 1, so f(0) = 0 and f(1) = 1. At the halfway point
     * f(0.5) = 0.96875, so nearly all of the movement happens early and the end is slow.
     */
    private static final Interpolator easeOutQuintInterpolator = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0F;
            return t * (t * t * t * t) + 1.0F;
        }
    };
    private int accentColor = 0x90DD22;
    /**
     * The scroller runs currX from 0 to scrollDistance, and currX / scrollDistance is the fraction
     * of the animation done. scrollDuration is in milliseconds.
     */
    private int scrollDistance = 1000;
    private int scrollDuration = 1000;
    protected Scroller scroller;
    private Bitmap backgroundBitmap;
    /**
     * Milliseconds between animation frames, about 20 frames per second.
     */
    private int frameDelay = 50;
    /**
     * Message codes for animHandler. msgCheckDone and msgLoadDone are handled by the same branch.
     */
    private final int msgAnimateUp = 1;
    private final int msgAnimateDown = 2;
    private final int msgCheckDone = 3;
    private final int msgLoadDone = 4;
    /**
     * True from startBoost until the down phase ends. While it is set, clicks are ignored; when it
     * is false, both animation branches drop their messages, which stops the frame loop.
     */
    boolean isBoosting;

    /**
     * Result of cleanMemory, written on the worker thread in loadMemoryInfo and read when the down
     * phase ends.
     */
    TaskUtil.CleanResult memoryInfo;

    public FolderItem(Context context, AppItem item) {
        super(context, item);
        initialize(context);
    }

    int pendingFrames = 0;
    /**
     * Counts the completions of the up scroll and of the memory cleanup; the two can arrive in
     * either order.
     */
    int finishedSteps = 0;
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case msgAnimateUp: {
                    if (FolderItem.this.dragController.isDragging()) {
                    }
                    // A message that arrives while not boosting is ignored and is not rescheduled,
                    // which ends this loop.
                    if (isBoosting) {
                        if (!scroller.isFinished()) {
                            if (scroller.computeScrollOffset()) {
                                // While dragging, progress is not updated but the loop keeps
                                // rescheduling. The scroller's clock keeps running, so frames are
                                // skipped rather than paused.
                                if(!dragController.isDragging()){
                                    int currX = scroller.getCurrX();
                                    // Multiplying before dividing keeps integer precision. With
                                    // startProgress 60 and currX 500, progress is 60 - 500*60/1000
                                    // = 30; at currX 1000 it reaches 0.
                                    progress = startProgress - currX * startProgress / scrollDistance;
                                    needsRedraw = true;
                                    view.postInvalidate();
                                }
                                animHandler.sendEmptyMessageDelayed(msgAnimateUp, frameDelay);
                            }
                        } else {
                            // Reaching the end of the up scroll counts as one of the two steps
                            // that startRestore waits for.
                            animHandler.sendEmptyMessage(msgCheckDone);
                        }
                    }
                    break;
                }
                case msgAnimateDown: {
                    if (isBoosting) {
                        if (!scroller.isFinished()) {
                            if (scroller.computeScrollOffset()) {
                                if (!dragController.isDragging()) {
                                    int currX = scroller.getCurrX();
                                    // With targetProgress 45 and currX 200, progress is
                                    // 200*45/1000 = 9, rising to 45 at currX 1000.
                                    progress = currX * targetProgress / scrollDistance;
                                    needsRedraw = true;
                                    view.postInvalidate();
                                }
                                animHandler.sendEmptyMessageDelayed(msgAnimateDown, frameDelay);
                            }
                        } else {
                            // Clearing this before the toast and activity start lets the next
                            // click begin a new boost.
                            isBoosting = false;

                            String title = "";

                            // A positive freed amount is formatted into the finish message;
                            // otherwise the "already perfect" text is used.
                            if (memoryInfo.freedMemory > 0) {
                                title = String.format(context.getResources().getString(R.string.boost_finish), memoryInfo.freedMemory);
                            } else {
                                title = context.getResources().getString(R.string.boost_allready_perfect);
                            }

                            Toast.makeText(context, title, Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, PopBoostActivity.class);
                            // The same text shown in the toast is passed to the activity under the
                            // "releasedMen" key.
                            intent.putExtra("releasedMen", title);
                            context.startActivity(intent);

                            // Sets the exact target so the gauge ends on it even if the last
                            // frames were skipped while dragging.
                            progress = targetProgress;
                            displayName = null;
                            // Puts back the idle title that onClick replaced with the boosting
                            // title.
                            FolderItem.this.title = context.getResources().getString(R.string.item_boost_title);
                            refreshTitle();
                            view.postInvalidate();
                        }
                    }
                    break;
                }
                case msgLoadDone:
                case msgCheckDone: {
                    // both the boost and the memory cleaning must be done before restoring
                    finishedSteps++;
                    // For example, if the cleanup finishes first the count becomes 1, and the end
                    // of the scroll brings it to 2. Resetting the count to 0 lets the next boost
                    // count from zero.
                    if (finishedSteps >= 2) {
                        startRestore();
                        finishedSteps = 0;
                    }

                    break;
                }
            }
        }

    };

    /**
     * Picks the fill color from progress: values above 70 get one fixed color, values of 70 or
     * less the other. Alpha comes from the caller.
     */
    private int progressColor(int alpha)
    {
        int color = 0;
        if (progress > 70)
        {
            color = Color.argb(alpha, 0xe8, 0x5D, 0x00);
        }
        else
        {
            color = Color.argb(alpha, 144, 221, 34);
        }

        return color;
    }

    /**
     * When needsRedraw is set, repaints the gauge into drawBitmap using sizes scaled by times. It
     * then always blits drawBitmap, stretched, into rect with the given alpha. Callers use times
     * 1.0 for normal and frame drawing, and 1.1 for the enlarged icon.
     */
    private void drawProgressCircle(Canvas canvas, Rect rect, int alpha, float times) {

        if (needsRedraw) {
            Canvas c = new Canvas(drawBitmap);

            Rect src = new Rect(0, 0, itemWidth, itemHeight);
            int textSize = (int) (LayoutMetrics.getBoostPercentTextSize() * times);
            int scaledWidth = (int) (itemWidth * times);
            int scaledHeight = (int) (itemHeight * times);
            // src is exactly itemWidth by itemHeight, so left and top both work out to 0; for
            // example, 0 + 72 - 72 for a width of 144.
            int left = src.left + src.width() / 2 - itemWidth / 2;
            int top = (src.top + src.height() / 2 - itemHeight / 2);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(alpha, 255, 255, 255));

            int roundSize = LayoutMetrics.getIconRound();

            c.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()),
                    new Rect(left, top, left + scaledWidth, top + scaledHeight), paint);

            if (outerCircleSize == 0) {
                // The size is cached from whichever call redraws first. With a width of 144 and
                // times 1.0 it is 144*120/144 = 120; a later redraw with times 1.1 then draws 132.
                outerCircleSize = scaledWidth * 120 / 144;
            }

            int outerSize = (int) (outerCircleSize * times);
            paint.setColor(Color.argb(alpha, 172, 172, 172));
            paint.setStyle(Style.FILL);
            c.drawCircle(left + scaledWidth / 2, top + scaledHeight / 2, outerSize / 2, paint);

            // Top-left of the square that bounds the outer disc; the fill clip below is measured
            // from it.
            int progressLeft = left + scaledWidth / 2 - outerSize / 2;
            int progressTop = top + scaledHeight / 2 - outerSize / 2;
            // Fills from the bottom. With outerSize 100 and progress 30, the clip starts 70 px below
            // the top, so only the lowest 30 px of the colored disc show.
            int fillTop = progressTop + outerSize - progress * outerSize / 100;
            paint.setColor(progressColor(alpha));
            paint.setStyle(Style.FILL);
            // Save and restore keep the bottom-up clip from cutting off the inner disc and text
            // drawn afterwards.
            c.save();
            c.clipRect(progressLeft, fillTop, progressLeft + outerSize, progressTop + outerSize);
            c.drawCircle(left + scaledWidth / 2, top + scaledHeight / 2, outerSize / 2, paint);
            c.restore();

            if (innerCircleSize == 0) {
                // With an outer size of 120 and an inner size of 84, the colored ring left visible
                // is (120 - 84) / 2 = 18 px wide.
                innerCircleSize = scaledWidth * 84 / 144;
            }

            int innerSize = (int) (innerCircleSize * times);
            paint.setColor(Color.argb(alpha, 255, 255, 255));
            c.drawCircle(left + scaledWidth / 2, top + scaledHeight / 2, innerSize / 2, paint);

            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setTextAlign(Align.CENTER);
            paint.setColor(Color.argb(alpha, 0, 0, 0));
            paint.setStyle(Style.FILL_AND_STROKE);
            FontMetrics fontm = paint.getFontMetrics();
            float textHeight = (float) Math.ceil(fontm.descent - fontm.ascent);
            // The text is centered horizontally by Align.CENTER. Moving the baseline a third of
            // the line height below the center places the text roughly in the middle vertically.
            c.drawText(String.valueOf(progress) + "%", left + scaledWidth / 2, top + scaledHeight / 2 + textHeight / 3, paint);

            // Later calls reuse the bitmap until something sets needsRedraw again after changing
            // progress.
            needsRedraw = false;
        }

        Paint paint = new Paint();
        paint.setAlpha(alpha);
        paint.setAntiAlias(true);

        canvas.drawBitmap(drawBitmap, new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()), rect, paint);
    }

    /**
     * Set by initialize, by both animation branches and by refreshProgress; cleared only by
     * drawProgressCircle after it repaints.
     */
    private boolean needsRedraw;

    private void initialize(Context context) {
        Log.d("Boost",this.getClass().getName().toString());
        // The gauge bitmap and the layout math use the scaled icon size from LayoutMetrics.
        itemWidth = LayoutMetrics.getScaledIconWidth();
        itemHeight = LayoutMetrics.getScaledIconHeight();
        scroller = new Scroller(context, easeOutQuintInterpolator);
        // Starts from the current used percent, so the first draw already shows real usage.
        progress = TaskUtil.getMemInfo().usedPercent;
        // drawBitmap is replaced only when one already exists. item.icon then points at the new
        // bitmap, so the item's icon is the gauge. drawProgressCircle draws into drawBitmap, so it
        // needs a bitmap here.
        if (drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = Bitmap.createBitmap(itemWidth, itemHeight, Config.ARGB_8888);
            item.icon = drawBitmap;
        }
        // The background is loaded once and reused for every redraw.
        if (backgroundBitmap == null) {
            backgroundBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.boost_bg);
        }
        needsRedraw = true;
    }

    /**
     * Builds each rotated frame lazily, once per entry of rotationAngles, and caches it. A cached
     * frame keeps the gauge as it looked when the frame was built.
     */
    @Override
    protected Bitmap getFrameBitmap(int idx) {
        if (frameCache == null) {
            frameCache = new Bitmap[rotationAngles.length];
        }
        if (frameCache[idx] == null) {
            float angle = rotationAngles[idx];
            Rect cell = new Rect(0, 0, bounds.width(), bounds.height());
            Bitmap bmp = Bitmap.createBitmap(cell.width(), cell.height(), Config.ARGB_8888);
            Canvas c = new Canvas(bmp);

            c.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // The pivot is chosen at random once and then shared by all frames. It lands between a
            // quarter and three quarters of the cell in each direction; for example, width 200
            // with random 0.5 gives offsetX 50 and pivotX 100.
            if (pivotX == 0 && pivotY == 0) {
                double random = Math.random();
                int offsetX = (int) (cell.width() * random / 2.0);
                random = Math.random();
                int offsetY = (int) (cell.height() * random / 2.0);
                pivotX = offsetX + cell.width() / 4;
                pivotY = cell.height() / 4 + offsetY;
            }
            // Rotating the canvas, not the bitmap, turns the gauge and the label drawn after it
            // together.
            c.rotate(angle, pivotX, pivotY);

            Paint textPaint = new Paint();

            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setTextSize(textSize);
            FontMetrics fontm = textPaint.getFontMetrics();
            float textHeight = (float) Math.ceil(fontm.descent - fontm.ascent);
            textPaint.setColor(Color.WHITE);

            int iconW = drawBitmap.getWidth();
            int iconH = drawBitmap.getHeight();
            int textHeight2 = (int) textHeight;
            int textX = (cell.width() / 2);
            // Centers the icon and text block vertically, then puts the baseline half a text line
            // below the icon plus 20 px. With cell height 200, iconH 100 and text 20:
            // (200-100-20)/2 = 40, so the icon is at y 40 and the baseline at 40 + 100 + 10 + 20 =
            // 170.
            int textY = (cell.height() - iconH - textHeight2) / 2 + iconH + textHeight2 / 2 + 20;

            int x = (cell.width() / 2) - iconW / 2;
            int y = (cell.height() - iconH - textHeight2) / 2;
            int overlayW = LayoutMetrics.getTitleHeight();
            int overlayH = LayoutMetrics.getTitleHeight();
            int overlayX = x - overlayW / 2;
            int overlayY = y - overlayH / 3;

            Matrix matrix = new Matrix();
            matrix.setRotate(angle, iconW / 2, iconH / 2);
            matrix.postTranslate(x, y);

            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Rect rect = new Rect(x, y, x + iconW, y + iconH);
            // Frames are always drawn at full opacity and scale 1.
            drawProgressCircle(c,rect, 255, 1.0f);

            textPaint.setStyle(Style.FILL_AND_STROKE);
            String display = getDisplayName(textPaint);
            applyLabelStyle(textPaint);
            c.drawText(display, textX, textY, textPaint);
            frameCache[idx] = bmp;
        }
        return frameCache[idx];
    }

    /**
     * Runs the blocking cleanMemory on a new thread, then hands a msgLoadDone to animHandler, so
     * completion is counted on the handler's thread. memoryInfo is assigned before that message is
     * posted.
     */
    public void loadMemoryInfo() {
        new Thread() {
            @Override
            public void run() {
                memoryInfo = TaskUtil.cleanMemory(context);
                animHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        animHandler.sendEmptyMessage(msgLoadDone);
                    }

                });

            }
        }.start();
    }

    @Override
    public void onClick(int x, int y) {
        // Repeated taps during a boost, and taps that are really drags, are ignored.
        if (isBoosting || dragController.isDragging()) return;

        // 1. Launch a popup activity

        // 2. Start boost action
        displayName = null;
        title = context.getResources().getString(R.string.item_boosting_title);

        // The scroll animation and the memory cleanup start together. Each reports one finished
        // step, and restoring begins only after both.
        startBoost();
        loadMemoryInfo();

        dragController.onItemClick(this);
        // This launch carries no result extra; the second launch at the end of the down phase
        // passes the result text.
        Intent intent = new Intent(context, PopBoostActivity.class);
        context.startActivity(intent);
        StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "Boost");
    }

    @Override
    public void drawIcon(Canvas canvas, Rect rect) {
        bounds = rect;
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(textSize * 1.1f);
        FontMetrics fontm = textPaint.getFontMetrics();
        float textHeight = (float) Math.ceil(fontm.descent - fontm.ascent);
        // The size comes from drawBitmap scaled by 1.1; for example, a 100 px bitmap is drawn 110
        // px wide.
        int iconW = (int) (drawBitmap.getWidth() * 1.1f);
        int iconH = (int) (drawBitmap.getHeight() * 1.1f);
        int textHeight2 = (int) textHeight;
        int textX = (rect.left + rect.width() / 2);
        int textY = rect.top + (rect.height() - iconH - textHeight2) / 2 + iconH + textHeight2 / 2 + 20;

        int x = (rect.left + rect.width() / 2) - iconW / 2;
        int y = rect.top + (rect.height() - iconH - textHeight2) / 2;
        int overlayW = (int) (LayoutMetrics.getTitleHeight() * 1.1f);
        int overlayH = (int) (LayoutMetrics.getTitleHeight() * 1.1f);
        int overlayX = x - overlayW / 2;
        int overlayY = y - overlayH / 3;

        Matrix matrix = new Matrix();
        matrix.postScale(1.1f, 1.1f);
        matrix.postTranslate(x, y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(180);

        Rect iconRect = new Rect(x, y, x + iconW, y + iconH);
        drawProgressCircle(canvas, iconRect, 180, 1.1f);

        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(180);
        String display = getDisplayName(textPaint);
        applyLabelStyle(textPaint);
        canvas.drawText(display, textX, textY, textPaint);

        // The overlay is drawn only when pageIndex differs from noPageIndex and the
        // item is not a system item.
        if (pageIndex != noPageIndex && item.isSystem != 1)
        {
            canvas.drawBitmap(overlayBitmap, new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
                    new Rect(overlayX, overlayY, overlayX + overlayW, overlayY + overlayH), null);
        }
        // set badge
        if (badgeCount > 0) {
            int w = LayoutMetrics.getTitleHeight();
            int h = LayoutMetrics.getTitleHeight();
            // The badge is centered horizontally on the icon's right edge. Its center sits h/6
            // below the icon's top; for example, with h 30 the top is y - 10 and the center is y +
            // 5.
            int left = (x + iconW) - w / 2;
            int top = y - h / 3;
            Paint badgePaint = new Paint();
            badgePaint.setColor(0xFFFF0000);
            badgePaint.setStyle(Paint.Style.FILL);
            // Draw a red circle on the up-right corner of icon.
            canvas.drawCircle(left + w / 2, top + h / 2, w / 2, badgePaint);
            // set the count message
            Paint countTextPaint = new Paint();
            countTextPaint.setTextSize(12);
            countTextPaint.setAntiAlias(true);
            countTextPaint.setTextAlign(Align.CENTER);
            countTextPaint.setColor(0xFFFFFFFF);
            countTextPaint.setStyle(Style.STROKE);
            FontMetrics countMetrics = countTextPaint.getFontMetrics();
            float countHeight = (float) Math.ceil(countMetrics.descent - countMetrics.ascent);
            // As in the gauge, a third of the line height below the center roughly centers the
            // digits vertically.
            canvas.drawText(String.valueOf(badgeCount), left + w / 2, top + h / 2 + countHeight / 3, countTextPaint);
        }

        // The touch area is set to the icon bounds just drawn, so hit testing matches the enlarged
        // position.
        hitRect.left = x;
        hitRect.top = y;
        hitRect.right = hitRect.left + iconW;
        hitRect.bottom = hitRect.top + iconH;
    }

    @Override
    public void drawItem(Canvas canvas, Rect rect, boolean drawText) {
        bounds = rect;
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(textSize);

        FontMetrics fontm = textPaint.getFontMetrics();
        float textHeight = (float) Math.ceil(fontm.descent - fontm.ascent);
        textPaint.setColor(Color.WHITE);

        int iconW = LayoutMetrics.getScaledIconWidth();
        int iconH = LayoutMetrics.getScaledIconHeight();
        int textHeight2 = (int) textHeight;
        int textX = (rect.left + rect.width() / 2);
        int textY = rect.top + (rect.height() - iconH - textHeight2) / 2 + iconH + textHeight2 / 2 + 20;

        int x = (rect.left + rect.width() / 2) - iconW / 2;
        int y = rect.top + (rect.height() - iconH - textHeight2) / 2;

        Rect iconRect = new Rect(x, y, x + iconW, y + iconH);
        drawProgressCircle(canvas, iconRect, 255, 1.0f);

        if (hasMoved) {
            int roundSize = LayoutMetrics.getIconRound();
            Paint p = new Paint();
            // Black at alpha 100 of 255 darkens the icon by about 39 percent through the rounded
            // mask.
            p.setARGB(100, 0, 0, 0);
            canvas.drawRoundRect(new RectF(x, y, x + iconW, y + iconH), roundSize, roundSize, p);
        }
        // set badge
        if (badgeCount > 0) {
            int w = LayoutMetrics.getTitleHeight();
            int h = LayoutMetrics.getTitleHeight();
            int left = (x + iconW) - w / 2;
            int top = y - h / 3;
            Paint paint = new Paint();
            paint.setColor(0xFFFF0000);
            paint.setStyle(Paint.Style.FILL);
            // Draw a red circle on the up-right corner of icon.
            canvas.drawCircle(left + w / 2, top + h / 2, w / 2, paint);
            // set the count message
            Paint countTextPaint = new Paint();
            countTextPaint.setTextSize(12);
            countTextPaint.setAntiAlias(true);
            countTextPaint.setTextAlign(Align.CENTER);
            countTextPaint.setColor(0xFFFFFFFF);
            countTextPaint.setStyle(Style.STROKE);
            FontMetrics countMetrics = countTextPaint.getFontMetrics();
            float countHeight = (float) Math.ceil(countMetrics.descent - countMetrics.ascent);
            canvas.drawText(String.valueOf(badgeCount), left + w / 2, top + h / 2 + countHeight / 3, countTextPaint);
            if (hasMoved) {
                int roundSize = LayoutMetrics.getIconRound();
                Paint p = new Paint();
                p.setARGB(100, 0, 0, 0);
                canvas.drawCircle(left + w / 2, top + h / 2, w / 2, p);
            }
        }
        if (drawText) {
            String display = getDisplayName(textPaint);
            applyLabelStyle(textPaint);
            canvas.drawText(display, textX, textY, textPaint);
        }

        hitRect.left = x;
        hitRect.top = y;
        hitRect.right = hitRect.left + iconW;
        hitRect.bottom = hitRect.top + iconH;

        pressedIndex = -1;
    }


    /**
     * Does nothing if a boost is already running. Otherwise it records the starting progress and
     * starts a 0 to 1000 scroll. It queues the first up frame; later frames reschedule themselves
     * every frameDelay.
     */
    public void startBoost() {
        if (!isBoosting) {
            startProgress = progress;
            scroller.startScroll(0, 0, scrollDistance, 0, scrollDuration);
            animHandler.sendEmptyMessage(msgAnimateUp);
            isBoosting = true;
        }
    }

    @Override
    public void drawPressed(Canvas canvas, Rect rect) {
        bounds = rect;
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(textSize * 1.0f);
        FontMetrics fontm = textPaint.getFontMetrics();
        float textHeight = (float) Math.ceil(fontm.descent - fontm.ascent);
        int iconW = (int) (drawBitmap.getWidth() * 1.0f);
        int iconH = (int) (drawBitmap.getHeight() * 1.0f);
        int textHeight2 = (int) textHeight;
        int textX = (rect.left + rect.width() / 2);
        int textY = rect.top + (rect.height() - iconH - textHeight2) / 2 + iconH + textHeight2 / 2 + 20;

        int x = (rect.left + rect.width() / 2) - iconW / 2;
        int y = rect.top + (rect.height() - iconH - textHeight2) / 2;

        Matrix matrix = new Matrix();
        matrix.postScale(1.0f, 1.0f);
        matrix.postTranslate(x, y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(180);

        Rect iconRect = new Rect(x, y, x + iconW, y + iconH);
        drawProgressCircle(canvas, iconRect, 180, 1.0f);

        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(180);

        hitRect.left = x;
        hitRect.top = y;
        hitRect.right = hitRect.left + iconW;
        hitRect.bottom = hitRect.top + iconH;
    }

       
    /**
     * Called from the handler once both steps are done. The up phase has left progress at 0, so
     * the down phase climbs from 0 to the freshly read used percent.
     */
    public void startRestore() {

        // Restore the view
        targetProgress = TaskUtil.getMemInfo().usedPercent;
        scroller.startScroll(0, 0, scrollDistance, 0, scrollDuration);
        animHandler.sendEmptyMessage(msgAnimateDown);
    }

    /**
     * On a worker thread, rereads the used percent and writes progress only if it changed. A
     * repaint is scheduled on the handler only when nothing is being dragged.
     */
    public void refreshProgress() {

        new Thread() {
            @Override
            public void run() {
                if (!(progress == TaskUtil.getMemInfo().usedPercent)) {
                    progress = TaskUtil.getMemInfo().usedPercent;
                    if (!dragController.isDragging()) {
                        animHandler.post(new Runnable() {
                            public void run() {
                                needsRedraw = true;
                                // view is checked before invalidating, since this runnable can run
                                // when view is null.
                                if (view != null) {
                                    view.postInvalidate();
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }
}
