package com.example.davide.myapplication.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Oggetto utilizzato per contenere le informazioni statistiche delle coltivazioni.
 */
public class InfoGeoPoint implements Parcelable {
    private String crop;
    private String provincia;
    private String comune;
    private String ndviCrop;
    private String ndviCoord;
    private GeoPoint coord;
    private List<Entry> entries;

    /**
     * @param crop      Codice descrittivo della coltivazione
     * @param provincia Provincia in cui il campo è ubicato
     * @param comune    Comune in cui il campo è ubicato
     * @param ndviCrop  Valore medio di ndvi del campo
     * @param coord     Coordinate scelte dall'utente
     * @param ndviCoord Valore di ndvi nei punti selezionati dall'utente
     * @param entries   Lista di dati utilizzata per la creazione del grafico
     */
    public InfoGeoPoint(String crop, String provincia, String comune, String ndviCrop, GeoPoint coord, String ndviCoord, List<Entry> entries) {
        this.crop = crop;
        this.provincia = provincia;
        this.comune = comune;
        this.ndviCrop = ndviCrop;
        this.coord = coord;
        this.ndviCoord = ndviCoord;
        this.entries = entries;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, with ndviCoord before coord,
     * unlike the constructor's order. Changing one method requires changing the other.
     */
    protected InfoGeoPoint(Parcel in) {
        crop = in.readString();
        provincia = in.readString();
        comune = in.readString();
        ndviCrop = in.readString();
        ndviCoord = in.readString();
        // The GeoPoint class loader is needed so the parcel can rebuild the coordinate object.
        coord = in.readParcelable(GeoPoint.class.getClassLoader());
        // Pairs with writeTypedList below; a null list written there comes back as null here.
        entries = in.createTypedArrayList(Entry.CREATOR);
    }

    public static final Creator<InfoGeoPoint> CREATOR = new Creator<InfoGeoPoint>() {
        @Override
        public InfoGeoPoint createFromParcel(Parcel in) {
            return new InfoGeoPoint(in);
        }

        @Override
        public InfoGeoPoint[] newArray(int size) {
            return new InfoGeoPoint[size];
        }
    };

    public String getCrop() {
        return crop;
    }

    public String getProvincia() {
        return provincia;
    }

    public String getComune() {
        return comune;
    }

    public String getNdviCrop() {
        return ndviCrop;
    }

    public GeoPoint getCoord() {
        return coord;
    }

    public String getNdviCoord() {
        return ndviCoord;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(crop);
        parcel.writeString(provincia);
        parcel.writeString(comune);
        parcel.writeString(ndviCrop);
        parcel.writeString(ndviCoord);
        // The flags received are passed on to the coordinate's own serialization.
        parcel.writeParcelable(coord, i);
        parcel.writeTypedList(entries);
    }
}
