/*
 * The strip under a diary chart: one round marker per diet, exercise or medication entry at the
 * entry's x on the chart (insulin entries are drawn as bars by the chart itself). The entry picked
 * on the chart is drawn larger, and while the chart's cursor is shown its line is carried on
 * through the strip.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.medical.DiaryType;
import app.model.DiaryEntry;
import app.util.UiUtils;

import java.util.List;

public class TrendChartBottomXAixsView extends View {

    private List<DiaryEntry> diaries;
    private float pointRadius;
    /**
     * The cursor x in this view's coordinates; at 0 or less no cursor line is drawn.
     */
    private float touchX;
    /**
     * Index into diaries of the entry drawn larger; -1 means none.
     */
    private int selectedDiaryIndex = -1;
    private TrendChartView2.ViewLineState viewLineState = TrendChartView2.ViewLineState.Normal;
    private Paint markerPaint;
    private Paint textPaint;
    private Paint linePaint;
    /**
     * Lower bound for the marker width, 16dp in pixels, used when six point radii would be
     * smaller.
     */
    private float minImageWidth;

    public TrendChartBottomXAixsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(UiUtils.toPixels(context, 10f, TypedValue.COMPLEX_UNIT_SP));
        linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2);
        minImageWidth = UiUtils.toPixels(context, 16f, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Does not redraw; the new radius shows on the next draw.
     */
    public void setPointRadius(float pointRadius) {
        this.pointRadius = pointRadius;
    }

    public void setDiarys(List<DiaryEntry> diaries) {
        this.diaries = diaries;
        // A selection past the end of the new list, or any selection when the list is null, is
        // dropped; an index still in range is kept as it is.
        if (diaries == null || selectedDiaryIndex >= diaries.size()) {
            selectedDiaryIndex = -1;
        }
    }

    public void setTouchPosition(float touchX, float xDistance, int diaryIndex) {
        this.touchX = touchX;
        this.selectedDiaryIndex = diaryIndex;
        invalidate();
    }

    public void setViewLineState(TrendChartView2.ViewLineState viewLineState) {
        this.viewLineState = viewLineState;
        invalidate();
    }

    /**
     * The width of one entry's marker.
     */
    public float getDiaryImageWidth() {
        // Six point radii, but never below minImageWidth; e.g. with a 32px floor, radius 2 gives
        // 32 and radius 8 gives 48.
        return Math.max(minImageWidth, pointRadius * 6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cursor line is drawn before the markers so they cover it, and only while the chart's
        // line state is not Normal.
        if (viewLineState != TrendChartView2.ViewLineState.Normal && touchX > 0) {
            canvas.drawLine(touchX, 0, touchX, getHeight(), linePaint);
        }
        if (diaries == null) {
            return;
        }
        float radius = getDiaryImageWidth() / 2;
        float centerY = getHeight() / 2f;
        // Each entry's type code picks the marker colour and letter; an entry of any other type is
        // skipped.
        for (int i = 0; i < diaries.size(); i++) {
            DiaryEntry diary = diaries.get(i);
            String mark;
            if (diary.getType() == DiaryType.Diet.getCode()) {
                markerPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
                mark = "D";
            } else if (diary.getType() == DiaryType.Exercise.getCode()) {
                markerPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
                mark = "E";
            } else if (diary.getType() == DiaryType.Medication.getCode()) {
                markerPaint.setColor(Color.rgb(0x21, 0x96, 0xf3));
                mark = "M";
            } else {
                continue;
            }
            // The picked entry is 1.3 times larger; e.g. a 32px marker, radius 16, is drawn with
            // radius 20.8.
            float r = i == selectedDiaryIndex ? radius * 1.3f : radius;
            // Markers use the entry's own x with no conversion, so they line up with the chart
            // only while both share the same horizontal coordinates.
            canvas.drawCircle(diary.getX(), centerY, r, markerPaint);
            // The letter is centred horizontally, and its baseline is lowered by half the text
            // height so it sits near the circle's middle.
            canvas.drawText(mark, diary.getX(), centerY + UiUtils.getTextHeight(textPaint) / 2, textPaint);
        }
    }
}
