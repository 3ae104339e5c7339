package com.example.davide.myapplication.model.objects;

import java.util.Calendar;

public class AvailableDate {
    private Calendar[] availableDate;
    private PngBox[] pngDimension;

    /**
     * Metodo costruttore.
     *
     * @param date     Array delle date disponibili
     * @param pngArray Identifica il rettangolo png riferito ad ogni data
     */
    public AvailableDate(Calendar[] date, PngBox[] pngArray) {
        // The arrays given here are kept as passed, not copied, so later changes by the caller
        // show up here. Index i of the dates pairs with index i of the boxes, so both arrays
        // should have the same length.
        pngDimension = pngArray;
        availableDate = date;
    }

    /**
     * Metodo costruttore.
     *
     * @param dimension Numero di oggetti di tipo Calendar e PngBox
     */
    public AvailableDate(int dimension) {
        // Dates start as null, while every box is created up front, so getPng never returns null
        // on this path.
        availableDate = new Calendar[dimension];
        pngDimension = new PngBox[dimension];
        for (int i = 0; i < pngDimension.length; i++) {
            pngDimension[i] = new PngBox();
        }
    }

    public Calendar[] getDateArray() {
        return availableDate;
    }

    public void setDateArray(Calendar date, int index) {
        availableDate[index] = date;
    }

    public PngBox[] getPngArray() {
        return pngDimension;
    }

    /**
     * The box given here replaces the one at index; the index must be below the length set at
     * construction.
     */
    public void setPngArray(PngBox png, int index) {
        pngDimension[index] = png;
    }

    public Calendar getDate(int index) {
        return availableDate[index];
    }

    public PngBox getPng(int index) {
        return pngDimension[index];
    }
}
