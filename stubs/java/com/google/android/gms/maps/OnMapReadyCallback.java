// Stands in for Google Play services' OnMapReadyCallback (maps, not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
