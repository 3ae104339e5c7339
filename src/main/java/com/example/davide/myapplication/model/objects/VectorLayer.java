/*
 * Describes one named polygon, identified by gid, as an ordered list of GeoPoint vertices.
 */
package com.example.davide.myapplication.model.objects;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class VectorLayer {
    private int gid;
    private String name;
    ArrayList<GeoPoint> polygonPoints;

    public VectorLayer(ArrayList<GeoPoint> coord, int gid, String name) {
        // Copies the list into a new ArrayList, so later adds or removes on coord leave this layer
        // unchanged, while the GeoPoint objects themselves stay shared.
        this.polygonPoints = new ArrayList<>(coord);
        this.gid = gid;
        this.name = name;
    }

    public VectorLayer() {
        // Leaves gid at 0 and name null but gives a non-null, empty point list.
        this.polygonPoints = new ArrayList<>();
    }

    public ArrayList<GeoPoint> getPolygonPoints() {
        return polygonPoints;
    }

    public void setPolygonPoints(ArrayList<GeoPoint> polygonPoints) {
        this.polygonPoints = polygonPoints;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
