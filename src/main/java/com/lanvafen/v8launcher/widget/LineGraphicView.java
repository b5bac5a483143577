/*
 * Draws two temperature series, a high one and a low one, as white curves or straight polylines
 * with a dot at each point, and reveals them from left to right. setChartData stores the values
 * and derives the vertical midpoint and range. onDraw then places the points at fixed fifths of
 * the screen width and maps each value around that midpoint. startAnimation runs a worker thread
 * that widens a clip strip through advanceAnimation and postInvalidate, then posts to animHandler,
 * which adds a label above each high point and below each low point. Labels are built for exactly
 * five columns, so both lists need at least five values.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

public class LineGraphicView extends RelativeLayout {


    private Paint paint;
    private Context context;
    private Resources resources;

    /**
     * Width in pixels of the visible clip strip that onDraw applies; it grows from 0 toward the
     * screen width while the reveal runs.
     */
    private int animProgress = 0;
    private int maxValue;
    /**
     * Value drawn on the reference line at marginTop + 20dp; values above it are plotted higher
     * and values below it lower.
     */
    private int midValue;

    /**
     * Divisor of the value-to-pixel mapping: the span from minValue to totalValue, which covers
     * half of graphHeight. It must be nonzero for the mapping to give finite positions.
     */
    private int valueRange;
    private Animation fadeAnimation;
    private DisplayMetrics metrics;
    private Point[] lowPoints;
    private enum ChartStyle {
        Line, Curve
    };
    private Point[] highPoints;
    private ArrayList<String> labels;
    private ArrayList<Double> lowValues;
    private ArrayList<Double> highValues;
    private ChartStyle chartStyle = LineGraphicView.ChartStyle.Curve;
    private int viewWidth, viewHeight;
    private int graphHeight = 0;
    private int itemSpacing;
    /**
     * Lets onSizeChanged capture the size only once.
     */
    private boolean needsInit = true;
    private int marginTop = 60;
    private int marginBottom = 20;
    private int pointSpacing = 20;
    /**
     * Pixel x of each column, rebuilt on every draw from the high list's size and shared by both
     * series, so the low list may not be longer than the high list.
     */
    private ArrayList<Integer> xPositions = new ArrayList<Integer>();
    /**
     * Message code the worker thread sends when the reveal ends; animHandler adds labels only for
     * this code.
     */
    private int redrawWhat = 1;

    public LineGraphicView(Context context) {
        this(context, null);
    }

    public LineGraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 1dp gives 1.5 +
     * 0.5 = 2 px, and at density 2.0, 20dp gives 40.5, which truncates to 40.
     */
    private int dpToPx(float dip) {
        return (int) (dip * metrics.density + 0.5f);
    }


    private void drawBackground(Canvas canvas) {


    }


    /**
     * Unit preference 0 converts the value to Fahrenheit with temp * 1.8 + 32; any other unit,
     * default 1, returns it unchanged. With temp 20 and unit 0 this gives 68.
     */
    private int toDisplayTemp(int temp) {
            int unit = DeviceUtil.getIntPref(context, "temperature_unit", 1);
        return unit == 0 ? (int) (temp * 1.8 + 32) : temp;
    }

    /**
     * Centres one column in each fifth of the screen width: at width 1080 the columns fall at 108,
     * 324, 540, 756 and 972. It reads the screen width, not this view's width.
     */
    private void initXPositions(Canvas canvas) {
        xPositions.clear();
        for (int i = 0; i < highValues.size(); i++) {
            xPositions.add(DeviceUtil.getScreenWidth(context) / 10 + DeviceUtil.getScreenWidth(context) / 5 * i);
        }
    }

    /**
     * Fills the display metrics that dpToPx depends on and sets a transparent background.
     * pointSpacing gets the same fifth-of-screen pitch that initXPositions uses.
     */
    private void initView() {
        resources = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        metrics = new DisplayMetrics();
        ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
                metrics);
        setBackgroundColor(0x00000000);
        animProgress = 0;
        pointSpacing = DeviceUtil.getScreenWidth(context) / 5;




    }

    /**
     * Joins consecutive points with cubic Bézier segments whose two control points share the
     * midpoint x, one at the start height and one at the end height, so each segment leaves and
     * enters its points horizontally. Between (100, 50) and (300, 150) the controls are (200, 50)
     * and (200, 150). Each segment is its own Path drawn with the current stroke paint.
     */
    private void drawCurves(Canvas canvas) {
        int controlX = 0;
        Point pointA = new Point();
        Point pointB = new Point();
        for (int i = 0; i < highPoints.length - 1; i++) {
            Point point0 = highPoints[i];
            Point point1 = highPoints[i + 1];

            controlX = (point0.x + point1.x) / 2;
            pointA = new Point();
            pointB = new Point();
            pointA.y = point0.y;
            pointA.x = controlX;
            pointB.y = point1.y;
            pointB.x = controlX;
            Path path = new Path();
            path.moveTo(point0.x, point0.y);
            path.cubicTo(pointA.x, pointA.y, pointB.x, pointB.y, point1.x,
                    point1.y);
            canvas.drawPath(path, paint);
        }
        for (int i = 0; i < lowPoints.length - 1; i++) {
            Point point0 = lowPoints[i];
            Point point1 = lowPoints[i + 1];

            controlX = (point0.x + point1.x) / 2;
            pointA = new Point();
            pointB = new Point();
            pointA.y = point0.y;
            pointA.x = controlX;
            pointB.y = point1.y;
            pointB.x = controlX;
            Path path = new Path();
            path.moveTo(point0.x, point0.y);
            path.cubicTo(pointA.x, pointA.y, pointB.x, pointB.y, point1.x,
                    point1.y);
            canvas.drawPath(path, paint);
        }
    }
    /**
     * Draws n - 1 straight segments per series; a series with fewer than two points draws no line.
     */
    private void drawStraightLines(Canvas canvas) {
        Point pointA = new Point();
        Point pointB = new Point();
        for (int i = 0; i < highPoints.length - 1; i++) {
            Point point0 = highPoints[i];
            Point point1 = highPoints[i + 1];
            canvas.drawLine(point0.x, point0.y, point1.x, point1.y, paint);
        }
        for (int i = 0; i < lowPoints.length - 1; i++) {
            Point point0 = lowPoints[i];
            Point point1 = lowPoints[i + 1];
            canvas.drawLine(point0.x, point0.y, point1.x, point1.y, paint);
        }
    }

    /**
     * Maps each value to y = marginTop + 20dp - (graphHeight / 2) * (value - midValue) /
     * valueRange, where graphHeight / 2 is integer division. With graphHeight 200, midValue 20,
     * valueRange 20 and value 30, the offset is -(100 * 10) / 20 = -50, so the point sits 50 px
     * above the reference line.
     */
    private Point[] getHPoints() {
        Point[] points = new Point[highValues.size()];
        for (int i = 0; i < highValues.size(); i++) {
            int y = (int) (-(graphHeight / 2 * (highValues.get(i).doubleValue() - midValue)) / valueRange);
            points[i] = new Point(
                    xPositions.get(i), y + marginTop + dpToPx(20));
        }
        return points;
    }
    /**
     * Same mapping as getHPoints for the low series, taking x from the high series' positions by
     * index.
     */
    private Point[] getLPoints() {
        Point[] points = new Point[lowValues.size()];
        for (int i = 0; i < lowValues.size(); i++) {
            int y = (int) (-(graphHeight / 2 * (lowValues.get(i).doubleValue() - midValue)) / valueRange);
            points[i] = new Point(
                    xPositions.get(i), y + marginTop+ dpToPx(20));
        }
        return points;
    }

    /**
     * Builds the two labels for column pos from the same x and y arithmetic as the points. The
     * high label's top margin works out to marginTop + offset, 20dp above its point. The low
     * label's top is marginTop + offset + 20dp, level with its point, so it hangs below it. Both
     * are shifted 10dp left of the column x. It calls addView, so it must run on the thread that
     * owns the view.
     */
    public void addValueLabels(int pos) {

        int sapcing = DeviceUtil.getScreenWidth(context) / 10;
        int left = sapcing + DeviceUtil.getScreenWidth(context) / 5 * pos;

        TextView valueLabel = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = left- dpToPx(10);
        params.topMargin = marginTop
                + (int) (-(graphHeight / 2 * (highValues.get(pos).doubleValue() - midValue)) / valueRange)
                - dpToPx(20) + dpToPx(20);
        valueLabel.setLayoutParams(params);
        // The int cast drops the fraction before the unit conversion and the degree sign are
        // applied.
        valueLabel.setText(toDisplayTemp((int) highValues.get(pos).doubleValue()) + "°");
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueLabel.setTextColor(Color.WHITE);

        TextView valueLabelL = new TextView(context);
        RelativeLayout.LayoutParams paramsL = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsL.leftMargin = left- dpToPx(10);
        paramsL.topMargin = marginTop
                + (int) (-(graphHeight / 2 * (lowValues.get(pos).doubleValue() - midValue)) / valueRange)
                +  dpToPx(20);
        valueLabelL.setLayoutParams(paramsL);




        valueLabelL.setText(toDisplayTemp(lowValues.get(pos).intValue()) + "°");
        valueLabelL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueLabelL.setTextColor(Color.WHITE);

        // fadeAnimation is loaded only by setChartData; without that call the labels appear
        // without fading.
        if (fadeAnimation != null) {
            valueLabel.startAnimation(fadeAnimation);
            valueLabelL.startAnimation(fadeAnimation);
        }
        addView(valueLabelL);

        addView(valueLabel);


    }

    /**
     * With minValue 10 and totalValue 30, midValue becomes 20 and valueRange 20, so values from 10
     * to 30 span half of graphHeight. It overwrites values set through setMidValue or setMaxValue,
     * so those setters must be called after it. The lists are kept by reference.
     */
    public void setChartData(ArrayList<Double> highValueList,
                             ArrayList<Double> lowValueList,
                             ArrayList<String> legendLabels, int totalValue, int minValue) {

        this.maxValue = totalValue;
        this.midValue = ((totalValue - minValue) / 2) + minValue;
        this.highPoints = new Point[highValueList.size()];
        this.lowPoints = new Point[lowValueList.size()];
        this.labels = legendLabels;
        this.highValues = highValueList;
        this.lowValues = lowValueList;
        this.valueRange = totalValue - minValue;
        animProgress = 0;
        fadeAnimation = AnimationUtils
                .loadAnimation(context, R.anim.fade_in_x);
    }

    /**
     * Widens the clip by 1dp and requests a redraw from the worker thread through postInvalidate.
     * It returns false once animProgress reaches the screen width: at width 1080 and density 3
     * that takes 360 steps.
     */
    public synchronized boolean advanceAnimation() {
        LaucherApplication app = LaucherApplication.getInstance();
        boolean hasNext = animProgress < DeviceUtil.getScreenWidth(app) ;

        if (hasNext) {
            animProgress += dpToPx(1);
            postInvalidate();
            return true;
        }

        return false;
    }

    /**
     * Restarts the reveal by resetting animProgress to 0 and removing the previous labels before
     * the worker thread starts. Each step also sleeps 3 ms, so 360 steps take at least 1080 ms.
     */
    public void startAnimation() {
        animProgress = 0;
        removeAllViews();

        new Thread(new Runnable() {

            @Override
            public void run() {

                // widen the visible clip step by step, then add the value labels
                while (advanceAnimation()) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The worker thread cannot add views, so the label step is handed to animHandler
                // on the view's thread.
                animHandler.sendEmptyMessage(redrawWhat);
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor while the view is being constructed, so it delivers
     * messages on the looper of the thread that built the view. On redrawWhat it adds labels for
     * columns 0 to 4.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == redrawWhat) {
                for (int i = 0; i < 5; i++) {
                    addValueLabels(i);
                }
            }
        }

        ;
    };


    @Override
    protected void onDraw(Canvas canvas) {


        paint.setColor(Color.BLACK);
        // Limits drawing to a strip from the left edge to animProgress, which gives the
        // left-to-right reveal; the strip's bottom edge is fixed at 1920 px.
        canvas.clipRect(0, 0, animProgress, 1920);

        drawBackground(canvas);
        // Positions and points are recomputed on every frame, so changes to data, margins or
        // graphHeight appear on the next draw.
        initXPositions(canvas);
        highPoints = getHPoints();
        lowPoints = getLPoints();
        paint.setColor(Color.WHITE);
        // Lines use a 1dp stroke; the dots below switch to FILL with a fixed 5 px radius.
        paint.setStrokeWidth(dpToPx(1));
        paint.setStyle(Paint.Style.STROKE);
        if (chartStyle == ChartStyle.Curve) {
            drawCurves(canvas);
        } else {
            drawStraightLines(canvas);
        }

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < highPoints.length; i++) {
            canvas.drawCircle(highPoints[i].x, highPoints[i].y, 5f, paint);
        }

        for (int i = 0; i < lowPoints.length; i++) {
            canvas.drawCircle(lowPoints[i].x, lowPoints[i].y, 5f, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Only the first size is captured. Later resizes do not change graphHeight, and a height
        // set by setGraphHeight before this call is kept.
        if (needsInit) {
            viewHeight = getHeight();
            viewWidth = getWidth();

            if (graphHeight == 0) {
                // Example: a height of 400 with margins 60 and 20 leaves a graphHeight of 320.
                graphHeight = viewHeight - marginBottom - marginTop;
            }
            itemSpacing = DeviceUtil.getScreenWidth(context) / 5;
            needsInit = false;
        }
    }

    public void setGraphHeight(int graphHeight) {
        this.graphHeight = graphHeight;
    }

    /**
     * Read only when onSizeChanged first derives graphHeight, so it has an effect only before the
     * first size is captured.
     */
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    /**
     * Read on every draw and when labels are placed, so it shifts the whole chart and its labels.
     */
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public void setChartStyle(ChartStyle chartStyle) {
        this.chartStyle = chartStyle;
    }

    /**
     * Overrides the midpoint derived by setChartData, which resets it on its next call.
     */
    public void setMidValue(int midValue) {
        this.midValue = midValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

}
