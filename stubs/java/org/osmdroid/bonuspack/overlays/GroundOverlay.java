/*
 * Stand-in for osmbonuspack's GroundOverlay, which no registry here serves: only the members that
 * the app calls. It draws its image over the box given by its centre and its width and height in
 * metres, with its transparency (0 opaque, 1 invisible).
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class GroundOverlay extends Overlay {
    private Drawable image;
    private GeoPoint position;
    private float width;
    private float height;
    private float transparency;

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || image == null || position == null)
            return;
        Projection projection = mapView.getProjection();
        GeoPoint north = position.destinationPoint(height / 2, 0f);
        GeoPoint south = position.destinationPoint(height / 2, 180f);
        GeoPoint east = position.destinationPoint(width / 2, 90f);
        GeoPoint west = position.destinationPoint(width / 2, 270f);
        Point topLeft = projection.toPixels(new GeoPoint(north.getLatitude(), west.getLongitude()), null);
        Point bottomRight = projection.toPixels(new GeoPoint(south.getLatitude(), east.getLongitude()), null);
        image.setBounds(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        image.setAlpha((int) (255 * (1 - transparency)));
        image.draw(canvas);
    }
}
