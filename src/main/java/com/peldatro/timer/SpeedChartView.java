/*
 * Draws a speed-against-time line chart on its own canvas, with horizontal grid lines every 20
 * km/h, about five vertical time lines, and dashed yellow markers at the 0–60 and 0–100 times.
 * setData stores the curve and the marker times and triggers a redraw. onDraw then scales every
 * point into the padded plot area, using a time span and a speed ceiling worked out from the data.
 */
package com.peldatro.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

/**
 * Lightweight speed-vs-time chart, with 60 and 100 km/h crossings marked.
 */
final class SpeedChartView extends View {
    private final Paint gridPaint = new Paint();
    private final Paint curvePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint markPaint = new Paint();
    /**
     * The list is kept by reference and not copied, so later changes to it show up on the next
     * redraw.
     */
    private List<TimerEngine.CurvePt> curve;
    private Double t060;
    private Double t0100;
    private float dp;

    SpeedChartView(Context c) {
        super(c);
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        dp = dm.density;
        gridPaint.setColor(0xFF1F1F26);
        gridPaint.setStrokeWidth(dp * 1f);
        curvePaint.setColor(0xFF3D7DFF);
        curvePaint.setStrokeWidth(dp * 2f);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setAntiAlias(true);
        textPaint.setColor(0xFF6A6A74);
        textPaint.setTextSize(dp * 10f);
        markPaint.setColor(0xFFF1C40F);
        markPaint.setStrokeWidth(dp * 1f);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setPathEffect(new DashPathEffect(new float[]{dp * 4, dp * 4}, 0));
    }

    /**
     * A null marker time means that marker is not drawn; a curve with fewer than two points leaves
     * the chart empty.
     */
    void setData(List<TimerEngine.CurvePt> curve, Double t060, Double t0100) {
        this.curve = curve;
        this.t060 = t060;
        this.t0100 = t0100;
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        if (curve == null || curve.size() < 2) return;
        float w = getWidth(), h = getHeight();
        // Padding is left 36, right 12, top 12 and bottom 24 dp, leaving room for the speed labels
        // at the left and the time labels at the bottom.
        float pl = dp * 36, pr = dp * 12, pt = dp * 12, pb = dp * 24;
        float cw = w - pl - pr, ch = h - pt - pb;
        if (cw <= 0 || ch <= 0) return;

        // The time axis runs to the later of the 0–100 time and the last curve point, so the 100
        // marker always fits; it is at least 1 s, which avoids dividing by zero.
        double t1 = Math.max(t0100 != null ? t0100 : 0, curve.get(curve.size() - 1).t);
        t1 = Math.max(t1, 1);
        double vmax = 100;
        for (TimerEngine.CurvePt p : curve) vmax = Math.max(vmax, p.v);
        // Adds 8% headroom above the top speed and rounds up to a multiple of 20; for example a
        // peak of 112 gives 120.96, which rounds up to 140, while a peak below 100 still gives
        // 120.
        vmax = Math.ceil(vmax * 1.08 / 20) * 20;

        // grid + speed labels every 20 km/h
        for (double v = 0; v <= vmax; v += 20) {
            // Screen y grows downward, so speed 0 sits at the bottom edge pt + ch and vmax at the
            // top edge pt.
            float y = pt + ch - (float) (v / vmax * ch);
            cv.drawLine(pl, y, w - pr, y, gridPaint);
            cv.drawText(String.valueOf((int) v), dp * 4, y + dp * 3, textPaint);
        }
        // time grid
        double step = Math.max(1, Math.ceil(t1 / 5));
        // The step is ceil(t1/5) and at least 1; for t1 = 7.3 it is 2, giving lines at 0, 2, 4 and
        // 6 s.
        for (double t = 0; t <= t1; t += step) {
            float x = pl + (float) (t / t1 * cw);
            cv.drawLine(x, pt, x, h - pb, gridPaint);
            cv.drawText((int) t + "s", x - dp * 8, h - dp * 10, textPaint);
        }
        // curve
        Path path = new Path();
        for (int i = 0; i < curve.size(); i++) {
            TimerEngine.CurvePt p = curve.get(i);
            // Points use the same scaling as the grid, so the curve lines up with the labels.
            float x = pl + (float) (p.t / t1 * cw);
            float y = pt + ch - (float) (p.v / vmax * ch);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        cv.drawPath(path, curvePaint);

        if (t060 != null) drawMarker(cv, t060, "60", t1, cw, pl, pt, pb, ch);
        if (t0100 != null) drawMarker(cv, t0100, "100", t1, cw, pl, pt, pb, ch);
    }

    private void drawMarker(Canvas cv, double t, String label, double t1, float cw,
                            float pl, float pt, float pb, float ch) {
        float x = pl + (float) (t / t1 * cw);
        cv.drawLine(x, pt, x, pt + ch, markPaint);
        // The shared paint is switched to FILL for the label text and back to STROKE afterwards,
        // because the dashed line style is set on this same paint.
        markPaint.setStyle(Paint.Style.FILL);
        cv.drawText(label, x + dp * 2, pt + dp * 10, markPaint);
        markPaint.setStyle(Paint.Style.STROKE);
    }
}
