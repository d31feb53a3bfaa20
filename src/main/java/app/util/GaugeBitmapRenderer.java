/*
 * Renders a pie-chart gauge into an ARGB_8888 bitmap without showing a view on screen. A
 * PieChartView is created and given layout params, bounds, a transparent skin colour, the slices
 * and total, and the text, shadow and stroke options. It is then drawn straight onto a Canvas that
 * wraps the new bitmap, which is returned.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import java.util.List;

import com.cyrobex.tdlink.hm.view.PieChartView;
import com.cyrobex.tdlink.hm.view.PieSlice;

public class GaugeBitmapRenderer {

    public static Bitmap renderBitmap(Context context, int size, List<PieSlice> slices,
                                       double total, boolean showPercentText,
                                       boolean showShadow, int shadowColor, float strokeWidth) {
        int color = context.getResources().getColor(android.R.color.transparent);
        // The shadow adds 12 pixels to each side length. For example, size 100 with a shadow gives
        // a 112×112 bitmap, while setLayoutBounds on the next lines still receives 100.
        int actualSize = (showShadow ? 12 : 0) + size;
        Bitmap bitmap = Bitmap.createBitmap(actualSize, actualSize, Bitmap.Config.ARGB_8888);
        PieChartView chart = new PieChartView(context);

        chart.setLayoutParams(new FrameLayout.LayoutParams(actualSize, actualSize));
        chart.setLayoutBounds(size, size, 0, 0, 0, 0);
        chart.setSkinParams(color);
        chart.setData(slices, total);
        chart.setDrawPercentText(showPercentText);
        chart.setShadow(showShadow, shadowColor);
        chart.setUseEmptyCircleAndmStrokeWidth(strokeWidth);
        chart.invalidate();
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }
}
