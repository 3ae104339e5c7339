/*
 * Holds one trap's map position and numeric id, together with a list of its per-date TrapDetails
 * readings that callers read through getTrapDetails or replace wholesale.
 */
package com.example.davide.myapplication.model.objects;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Trap {

    private GeoPoint coordinate;
    private int tID;
    /**
     * Starts as an empty list, so getTrapDetails returns a usable list until setTrapDetails
     * replaces it.
     */
    ArrayList<TrapDetails> trapDetails = new ArrayList<>();

    public Trap(GeoPoint coord, int tID) {
        // Builds its own GeoPoint from coord, so later changes to the caller's point do not move
        // the trap; setCoordinate instead keeps the object it is given.
        this.coordinate = new GeoPoint(coord);
        this.tID = tID;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coord) {
        this.coordinate = coord;
    }

    public int gettID() {
        return tID;
    }

    public void settID(int tID) {
        this.tID = tID;
    }

    public ArrayList<TrapDetails> getTrapDetails() {
        return trapDetails;
    }

    public void setTrapDetails(ArrayList<TrapDetails> trapDetails) {
        this.trapDetails = trapDetails;
    }

}
