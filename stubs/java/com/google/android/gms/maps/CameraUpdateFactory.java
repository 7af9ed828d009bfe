// Stands in for Google Play services' CameraUpdateFactory (maps, not served here): bounds are
// fitted with the Web Mercator projection, zoom kept within 2..21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * The zoom is kept as given, unlike the maps library, which sets zoom below 2 to 2 and above
     * 21 to 21.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int[] p = map.getPadding();
            int width = map.getWidth() - p[0] - p[2];
            int height = map.getHeight() - p[1] - p[3];
            if (map.getWidth() == 0 || map.getHeight() == 0)
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            return fit(map, bounds, width, height, padding);
        });
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        LatLng center = bounds.getCenter();
        double spanX = Projection.x(bounds.northeast) - Projection.x(bounds.southwest);
        if (spanX < 0) spanX += 1;
        double spanY = Projection.y(bounds.southwest) - Projection.y(bounds.northeast);
        double base = Projection.worldSize(map.getDensity(), 0);
        double scale = Math.min((width - 2.0 * padding) / (spanX * base), (height - 2.0 * padding) / (spanY * base));
        double zoom = Math.log(scale) / Math.log(2);
        return new CameraPosition(center, (float) Math.max(2, Math.min(21, zoom)));
    }
}
