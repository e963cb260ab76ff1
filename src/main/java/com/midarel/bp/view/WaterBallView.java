/*
 * Draws a round gauge filled with two moving sine-wave water lines whose level follows a value,
 * with a number and unit or a free text in the centre. setFloatValue limits the value to the range
 * 0 to totalValue and turns it into a water height, up. setStringValue switches the centre to a
 * text. A Timer started in the constructor, and again after the view is reattached, advances the
 * wave phase every 200 ms and asks for a redraw. The full scale is 40 for kPa and 300 otherwise,
 * chosen when the window gains focus.
 */
package com.midarel.bp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.midarel.bp.utils.Common;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class WaterBallView extends View {

    private String TAG = WaterBallView.class.getSimpleName();

    Context mContext;


    private float startValue = 0;
    /**
     * Full-scale value that maps to a full circle; onWindowFocusChanged switches it between 300
     * and 40.
     */
    private float totalValue = 300;
    private float currentValue = 0;

    private String currentStrValue = "0";
    private boolean showStrValue = false;

    private int len;
    /**
     * Height in pixels of the water surface above the bottom of the clip circle.
     */
    int up = 0;
    /**
     * Wave phase in radians; each timer tick adds 1, and it wraps to 0 at 20.
     */
    private float move;
    private int clipRadius;
    private float radius;

    private RectF oval;
    private Paint paint = new Paint();
    private Paint textPaint;
    private Paint waterPaint;
    private float[] firstWaterLine;
    private float[] secondWaterLine;
    private OnValueColorListener onValueColorListener;
    private Timer timer;

    public WaterBallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setAntiAlias(true);

        waterPaint = new Paint();
        waterPaint.setARGB(0x77, 0x00, 200, 0x00);
        waterPaint.setAntiAlias(true);

        mContext = context;
        moveWaterLine();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            String unit = Common.getUnitType(mContext);
            if ("kPa".equalsIgnoreCase(unit)) {
                // The new scale only affects values passed to setFloatValue after this point.
                totalValue = 40;
            } else {
                totalValue = 300;
            }
        }
    }

    public void setFloatValue(float f) {
        // A negative value is ignored and the previous reading stays shown.
        if (f < 0) return;

        currentValue = f > totalValue ? totalValue : f;

        showStrValue = false;

        // Example: len 220 gives clipRadius 100, and with totalValue 300 a value of 150 gives up =
        // 0.5 * 200 = 100, so the water reaches the centre. Before the first measure clipRadius is
        // 0, so up stays 0.
        up = (int) (currentValue / totalValue * clipRadius * 2);
        postInvalidate();
    }

    /**
     * The text replaces the number until the next setFloatValue; the water level is left as it
     * was.
     */
    public void setStringValue(String f) {
        currentStrValue = f;

        showStrValue = true;

        postInvalidate();
    }

    // The waves stop when the view leaves its window and start again if it comes back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            moveWaterLine();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops the timer thread from redrawing a detached view;
        // onAttachedToWindow starts a new one.
        timer.cancel();
        timer = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is a square whose side is the smaller spec size. The clip circle is 10 px
        // inside its edge, and the two wave arrays hold one sample per pixel column.
        len = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        oval = new RectF(0, 0, len, len);
        radius = len / 2;
        clipRadius = len / 2 - 10;
        firstWaterLine = new float[len];
        secondWaterLine = new float[len];
        setMeasuredDimension(len, len);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    public void moveWaterLine() {
        TimerTask task = new TimerTask() {
            public void run() {
                move += 1;
                // move is a float that starts at 0 and steps by exactly 1, so the equality test
                // does reach 20.
                if (move == 20) {
                    move = 0;
                }
                postInvalidate();
            }
        };
        timer = new Timer();
        // The first tick comes after 500 ms, then one every 200 ms. postInvalidate can be called
        // from the timer thread, which is not the UI thread.
        timer.schedule(task, 500, 200);
    }

    private void drawContent(Canvas canvas) {
        Paint outterPaint = new Paint();
        outterPaint.setAlpha(50);

        outterPaint.setARGB(0x32, 236, 241, 243);

        drawWaterView(canvas);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size depends on length. With clipRadius 100, the default is 50; a text of 4 to 8
        // characters such as "error" gets 33 (integer division); a longer text gets 25.
        textPaint.setTextSize(clipRadius / 2);

        if (showStrValue && !TextUtils.isEmpty(currentStrValue)) {
            int len = currentStrValue.length();
            if (len >= 4 && len <= 8) {
                textPaint.setTextSize(clipRadius / 3);
            } else if (len > 8) {
                textPaint.setTextSize(clipRadius / 4);
            }
        }

        if (showStrValue) {
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Moves the baseline so that the middle of the font's top-to-bottom box sits at the
            // view's vertical centre.
            float baseline = getHeight() / 2 - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2;
            canvas.drawText(currentStrValue, radius, baseline, textPaint);
        } else {
            String unit = Common.getUnitType(mContext);
            if ("kPa".equalsIgnoreCase(unit)) {
                // kPa readings keep their decimals; other units are cut to a whole number. The
                // unit is drawn below in smaller text, clipRadius / 4 lower.
                String str_val = currentValue + "";
                canvas.drawText(str_val, radius, radius, textPaint);
            } else {
                String str_val = ((int) currentValue) + "";
                canvas.drawText(str_val, radius, radius, textPaint);
            }
            textPaint.setTextSize(clipRadius / 6);
            unit = Common.getUnitType(getContext());
            canvas.drawText(unit, radius, radius + clipRadius / 4, textPaint);
        }

    }

    private void drawWaterView(Canvas canvas) {
        // mul makes one full sine period span the width. The second wave has half the amplitude
        // and a phase 5 radians ahead, so the two lines cross and show as a layered surface.
        float mul = (float) (2 * Math.PI / len);
        for (int i = 0; i < len; i++) {
            firstWaterLine[i] = (float) (10 * Math.sin(mul * i + this.move) - up);
        }
        for (int i = 0; i < len; i++) {
            secondWaterLine[i] = (float) (5 * Math.sin(mul * i + this.move + 5) - up);
        }

        canvas.save();
        Path clipPath = new Path();
        clipPath.reset();
        clipPath.addCircle(len / 2, len / 2, clipRadius, Path.Direction.CCW);
        canvas.clipPath(clipPath);

        // Moves the origin to the bottom of the clip circle, so y = -up is the water surface. Each
        // column is drawn from the wave down to len and clipped to the circle.
        canvas.translate(0, clipRadius + len / 2);
        if (showStrValue) {
            // Text mode turns the water red only for "error" and otherwise keeps the current
            // colour; green comes back only in number mode.
            if (currentStrValue.equalsIgnoreCase("error")) {
                waterPaint.setARGB(0xaa, 200, 18, 18);
            }
        } else {
            waterPaint.setARGB(0x77, 0x00, 200, 0x00);
        }
        for (int i = 0; i < len; ++i) {
            canvas.drawLine(i, firstWaterLine[i], i, len, waterPaint);
        }
        for (int i = 0; i < len; ++i) {
            canvas.drawLine(i, secondWaterLine[i], i, len, waterPaint);
        }
        canvas.restore();
    }

    public void setOnValueColorListener(OnValueColorListener onValueColorListener) {
        this.onValueColorListener = onValueColorListener;
    }

    public interface OnValueColorListener {
        void onValueColorListener(int value, int color);
    }
}
