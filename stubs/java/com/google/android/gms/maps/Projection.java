// Stands in for Google Play services' Projection (maps, not served here): converts between
// LatLng and screen pixels with the Web Mercator projection of the map's camera, size and padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double centerX, centerY, world, targetX, targetY;

    Projection(GoogleMap map) {
        int[] p = map.getPadding();
        centerX = p[0] + (map.getWidth() - p[0] - p[2]) / 2.0;
        centerY = p[1] + (map.getHeight() - p[1] - p[3]) / 2.0;
        world = worldSize(map.getDensity(), map.getCameraPosition().zoom);
        targetX = x(map.getCameraPosition().target);
        targetY = y(map.getCameraPosition().target);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (x(location) - targetX) * world),
                (int) Math.round(centerY + (y(location) - targetY) * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double mx = targetX + (point.x - centerX) / world;
        double my = targetY + (point.y - centerY) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    /** Width in pixels of the whole world at this zoom (256 dp tiles). */
    static double worldSize(float density, float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Mercator x in 0..1. */
    static double x(LatLng l) {
        return (l.longitude + 180) / 360;
    }

    /** Mercator y in 0..1, north at 0. */
    static double y(LatLng l) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, l.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
