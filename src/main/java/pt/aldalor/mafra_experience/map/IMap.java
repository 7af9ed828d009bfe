package pt.aldalor.mafra_experience.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Receives a route's GPX track: the points in file order and the bounds that hold them all.
 */
public interface IMap {
    void putGPXPointsinMap(List<LatLng> pointsInGPXAsync, LatLngBounds bound);

    void putGPXPointsinMap(Boolean moveCamera, LatLngBounds bound, List<LatLng> pointsInGPXAsync);
}
