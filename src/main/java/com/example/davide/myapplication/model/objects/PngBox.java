package com.example.davide.myapplication.model.objects;

/**
 * Oggetto utilizzato per inserire le coordinate estreme del rettangolo che ingloba la
 * fotografia png.
 */
public class PngBox {
    /**
     * Coordinates of the bounding rectangle; each is 0.0 until its setter is called.
     */
    private double st_xmax;
    private double st_ymax;
    private double st_xmin;
    private double st_ymin;

    public PngBox() {
    }

    public double getSt_xmax() {
        return st_xmax;
    }

    public void setSt_xmax(double st_xmax) {
        this.st_xmax = st_xmax;
    }

    public double getSt_ymax() {
        return st_ymax;
    }

    public void setSt_ymax(double st_ymax) {
        this.st_ymax = st_ymax;
    }

    public double getSt_xmin() {
        return st_xmin;
    }

    public void setSt_xmin(double st_xmin) {
        this.st_xmin = st_xmin;
    }

    public double getSt_ymin() {
        return st_ymin;
    }

    public void setSt_ymin(double st_ymin) {
        this.st_ymin = st_ymin;
    }
}
