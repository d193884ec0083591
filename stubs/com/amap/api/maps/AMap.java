// Stand-in for AMap 3D map SDK's AMap (com.amap.api.maps): keeps markers (shown by its view), polylines, camera,
// listeners and UI settings; camera moves (animateCamera, or dragTo as a user's drag) are reported to the camera
// listener, and the my-location layer reports the stand-in location client's position.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    /** The markers; each change is shown by the view. */
    private final List<Marker> markers = new ArrayList<Marker>() {
        @Override
        public boolean add(Marker marker) {
            super.add(marker);
            view.showLabels(this);
            return true;
        }

        @Override
        public boolean remove(Object marker) {
            boolean removed = super.remove(marker);
            view.showLabels(this);
            return removed;
        }

        @Override
        public void clear() {
            super.clear();
            view.showLabels(this);
        }
    };
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private InfoWindowAdapter infoWindowAdapter;
    private CustomMapStyleOptions customMapStyle;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private int[] pointToCenter;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setCustomMapStyle(CustomMapStyleOptions options) {
        customMapStyle = options;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Enabling locates once: the stand-in client's position goes to the my-location listener. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (myLocationEnabled && myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(AMapLocationClient.standInFix());
            }
        });
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        moveTo(update.apply(camera));
    }

    /** The user drags the map until target is at its centre (the stand-in's touch). */
    public void dragTo(LatLng target) {
        moveTo(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    private void moveTo(CameraPosition position) {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
        camera = position;
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(position);
    }

    /** The screen point that the camera target is drawn at. */
    public void setPointToCenter(int x, int y) {
        pointToCenter = new int[]{x, y};
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    /** The markers on the map. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }
}
