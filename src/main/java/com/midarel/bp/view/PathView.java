/*
 * Keeps the last few pressure values in a list and draws them as one line. startScroll appends a
 * value, trims the list to what fits the width and invalidates; onDraw then rebuilds the shared
 * Path from the list, newest point on the right edge. The stopped flag only gates startScroll, so
 * a frozen trace still redraws until resetScroll empties the list.
 */
package com.midarel.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live cuff-pressure trace: each pressure (mmHg, 0..300 over the height) is added at the right edge
 * and the older points move left. stopScroll freezes the trace until resetScroll clears it.
 */
public class PathView extends View {

    private static final float MAX_PRESSURE = 300f;

    private final List<Integer> points = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final float step;
    private boolean stopped = false;

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Points are 3 dp apart, so the width in pixels divided by step gives how many of them fit
        // on screen.
        step = 3 * density;
        paint.setARGB(0xDD, 0xFF, 0xFF, 0xFF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    public void startScroll(int pressure) {
        if (stopped) {
            return;
        }
        points.add(pressure);
        // Only the points that fit the width are kept.
        int max = (int) (getWidth() / step) + 2;
        // Before layout the width is 0 and nothing is trimmed. The +2 keeps one point past the
        // left edge so the line reaches it: width 300 px at density 2 gives step 6 and max 52, and
        // the oldest of 52 points lands at x = 300 - 51 * 6 = -6.
        while (getWidth() > 0 && points.size() > max) {
            points.remove(0);
        }
        invalidate();
    }

    public void stopScroll() {
        stopped = true;
    }

    public void resetScroll() {
        stopped = false;
        points.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = points.size();
        if (n == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        path.reset();
        for (int i = 0; i < n; i++) {
            float x = w - (n - 1 - i) * step;
            // Values above MAX_PRESSURE are clamped to the top edge; 150 in a 400 px view gives y
            // = 400 - 150 * 400 / 300 = 200, the middle.
            float y = h - Math.min(points.get(i), MAX_PRESSURE) * h / MAX_PRESSURE;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
