/*
 * Stand-in for MPAndroidChart's LineData, which no registry here serves: the data sets of a line
 * chart.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet dataSet : dataSets)
            count += dataSet.getValues().size();
        return count;
    }
}
