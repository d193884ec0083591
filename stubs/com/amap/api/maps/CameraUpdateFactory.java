// Stand-in for AMap 3D map SDK's CameraUpdateFactory (com.amap.api.maps): to a position, or around bounds
// (centre, and a zoom at which the span fits).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds bounds, int left, int right, int top, int bottom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                // The four padding arguments are ignored, unlike AMap, which fits the bounds
                // inside the padded view; zoom is log2(360/span), so a 0.1° span gives about 11.8.
                LatLng sw = bounds.southwest, ne = bounds.northeast;
                double span = Math.max(Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude), 1e-6);
                float zoom = (float) Math.min(19, Math.log(360 / span) / Math.log(2));
                return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2),
                        zoom, 0f, 0f);
            }
        };
    }
}
