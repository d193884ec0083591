// Stand-in for Baidu map SDK's BaiduMap (com.baidu.mapapi.map): keeps overlays, map status, padding and
// listeners; status changes (animateMapStatus, setMapStatus, or dragTo as a user's drag) are reported to the
// status listener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f, null);
    private OnMapStatusChangeListener statusChangeListener;
    private boolean myLocationEnabled;
    private int[] viewPadding = new int[4];

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeTo(update.apply(status), OnMapStatusChangeListener.REASON_API_ANIMATION);
    }

    /**
     * Applied at once: the listener gets a single onMapStatusChange, whereas Baidu animates and
     * reports many changes along the way.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        changeTo(update.apply(status), OnMapStatusChangeListener.REASON_API_ANIMATION);
    }

    /** The user drags the map until target is at its centre (the stand-in's touch). */
    public void dragTo(LatLng target) {
        changeTo(new MapStatus(target, status.zoom, status.targetScreen), OnMapStatusChangeListener.REASON_GESTURE);
    }

    private void changeTo(MapStatus next, int reason) {
        OnMapStatusChangeListener l = statusChangeListener;
        if (l != null) {
            l.onMapStatusChangeStart(status, reason);
            l.onMapStatusChange(next);
        }
        status = next;
        if (l != null) l.onMapStatusChangeFinish(next);
    }

    /**
     * Only stored: nothing here shifts the map centre or controls the way Baidu's padding does.
     */
    public void setViewPadding(int left, int top, int right, int bottom) {
        viewPadding = new int[]{left, top, right, bottom};
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(overlays);
        overlays.add(overlay);
        return overlay;
    }

    /** The overlays on the map. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }
}
