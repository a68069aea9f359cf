package com.brarolia.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The lucky spin wheel: equal sectors with their labels. Sector i starts at i * 360 / n degrees,
 * clockwise from 3 o'clock; the caller turns the whole view, so the pointer is a separate view.
 */
public class LuckyWheelView extends View {

    private final int[] colors = {Color.parseColor("#C62828"), Color.parseColor("#1565C0"),
            Color.parseColor("#2E7D32"), Color.parseColor("#6A1B9A")};
    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<String> items = new ArrayList<>();

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setItems(List<String> items) {
        // The list is stored as given, not copied, and must not be null because onDraw calls
        // size() on it.
        this.items = items;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = items.size();
        // An empty list draws nothing, which also keeps 360f / n from dividing by zero.
        if (n == 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side is used so the wheel stays round and inside the view. On a 400 x
        // 600 view the radius is 200.
        float radius = Math.min(cx, cy);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // With 6 items each sweep is 60 degrees, so sector 2 spans 120 to 180.
        float sweep = 360f / n;
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs on cy. With ascent -14 and descent 4, textY = cy + 5.
        float textY = cy - (textPaint.ascent() + textPaint.descent()) / 2f;
        for (int i = 0; i < n; i++) {
            // Colours repeat every four sectors. With 5 items, sectors 0 and 4 get the same
            // colour.
            sectorPaint.setColor(colors[i % colors.length]);
            canvas.drawArc(oval, i * sweep, sweep, true, sectorPaint);
            // Label along the sector's middle line, near the rim
            canvas.save();
            canvas.rotate(i * sweep + sweep / 2f, cx, cy);
            // With right alignment the label ends at 90% of the radius and grows toward the
            // centre.
            canvas.drawText(items.get(i), cx + radius * 0.9f, textY, textPaint);
            canvas.restore();
        }
    }
}
