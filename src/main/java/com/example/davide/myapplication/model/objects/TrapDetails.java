/*
 * Carries one dated trap reading as four strings (date, bug, quantity and file name) and
 * implements Parcelable, so readings can be written to and rebuilt from Android Parcels.
 */
package com.example.davide.myapplication.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Questo oggetto viene utilizzato per la costruzione di una lista puntuale di una trappola. Ogni
 * rappresentazione all'interno di essa identifica, attraverso l'oggetto, i dati di una determinata
 * data.
 */
public class TrapDetails implements Parcelable {
    public TrapDetails(String date, String bug, String quantity, String filename) {
        this.date = date;
        this.bug = bug;
        this.quantity = quantity;
        this.filename = filename;
    }

    private String date;
    private String bug;
    private String quantity;
    private String filename;

    public String getDate() {
        return date;
    }

    public String getBug() {
        return bug;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getFilename() {
        return filename;
    }

    public TrapDetails(Parcel in) {
        // The array is sized for exactly the four strings that writeToParcel writes.
        String[] data = new String[4];
        in.readStringArray(data);
        // Order matters: date, bug, quantity, filename mirrors writeToParcel, so changing one side
        // without the other shifts every field into the wrong slot.
        this.date = data[0];
        this.bug = data[1];
        this.quantity = data[2];
        this.filename = data[3];
    }

    /**
     * Android looks up this CREATOR field by name to rebuild TrapDetails from a Parcel; newArray
     * only allocates an array of nulls.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TrapDetails createFromParcel(Parcel in) {
            return new TrapDetails(in);
        }

        @Override
        public TrapDetails[] newArray(int size) {
            return new TrapDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packs all fields into one string array that the Parcel constructor reads back by index.
        dest.writeStringArray(new String[]{this.getDate(), this.getBug(), this.getQuantity(), this.getFilename()});
    }
}
