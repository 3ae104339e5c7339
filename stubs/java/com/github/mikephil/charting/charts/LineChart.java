/*
 * Stand-in for MPAndroidChart's LineChart, which no registry here serves: a view that draws each
 * data set as a plain line scaled to its bounds, with its label, and no axes or legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private LineData data;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
        paint.setTextSize(32f);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, whereas MPAndroidChart's chart draws its no-data
        // text.
        if (data == null)
            return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet dataSet : data.getDataSets())
            for (Entry entry : dataSet.getValues()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        float margin = 40f;
        float spanX = Math.max(maxX - minX, 1e-6f), spanY = Math.max(maxY - minY, 1e-6f);
        float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
        paint.setColor(Color.BLACK);
        for (LineDataSet dataSet : data.getDataSets()) {
            canvas.drawText(dataSet.getLabel(), margin, margin, paint);
            List<Entry> values = dataSet.getValues();
            for (int i = 1; i < values.size(); i++) {
                Entry a = values.get(i - 1), b = values.get(i);
                canvas.drawLine(margin + (a.getX() - minX) / spanX * w, margin + h - (a.getY() - minY) / spanY * h,
                        margin + (b.getX() - minX) / spanX * w, margin + h - (b.getY() - minY) / spanY * h, paint);
            }
        }
    }
}
