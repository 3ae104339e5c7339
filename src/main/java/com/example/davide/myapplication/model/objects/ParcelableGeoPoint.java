/*
 * Copies the latitude and longitude of an osmdroid GeoPoint into two doubles that writeToParcel
 * and the Parcel constructor move through a Parcel; altitude is not kept.
 */
package com.example.davide.myapplication.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.osmdroid.util.GeoPoint;

/**
 * Punto geografico che viaggia tra le activity dentro un Bundle.
 */
public class ParcelableGeoPoint implements Parcelable {
    private double latitude;
    private double longitude;

    public ParcelableGeoPoint(GeoPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
    }

    /**
     * Reads in the order writeToParcel writes, latitude then longitude; changing the order on
     * either side swaps the coordinates.
     */
    protected ParcelableGeoPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Android uses this creator to rebuild the point, and arrays of it, when unparcelling.
     */
    public static final Creator<ParcelableGeoPoint> CREATOR = new Creator<ParcelableGeoPoint>() {
        @Override
        public ParcelableGeoPoint createFromParcel(Parcel in) {
            return new ParcelableGeoPoint(in);
        }

        @Override
        public ParcelableGeoPoint[] newArray(int size) {
            return new ParcelableGeoPoint[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }
}
