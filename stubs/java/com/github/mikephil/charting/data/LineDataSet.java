/*
 * Stand-in for MPAndroidChart's LineDataSet, which no registry here serves: a labelled list of
 * entries drawn as one line.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private List<Entry> entries;
    private String label;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getValues() {
        return entries;
    }

    public String getLabel() {
        return label;
    }
}
