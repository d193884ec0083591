// Stand-in for Baidu search SDK's PoiSearch (com.baidu.mapapi.search.poi): nearby and in-city searches
// answered from the places file (stubs/places) on the main thread (pages count from 0).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import places.Places;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {}

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption o) {
        if (o.location == null) return false;
        answer(o.keyword, "", o.location.latitude, o.location.longitude, o.radius, o.pageNum, o.pageCapacity);
        return true;
    }

    public boolean searchInCity(PoiCitySearchOption o) {
        answer(o.keyword, o.cityLimit ? o.city : "", null, null, 0, o.pageNum, o.pageCapacity);
        return true;
    }

    private void answer(String keyword, String city, Double lat, Double lng, int radius, int page, int size) {
        List<PoiInfo> pois = new ArrayList<>();
        int skip = page * size;
        for (Places.Place p : Places.search(keyword, city, lat, lng, radius, skip + size)) {
            if (skip-- > 0) continue;
            PoiInfo info = new PoiInfo();
            info.name = p.name;
            info.address = p.district + p.address;
            info.location = new LatLng(p.lat, p.lng);
            pois.add(info);
        }
        OnGetPoiSearchResultListener l = listener;
        if (l != null) Places.answer(() -> l.onGetPoiResult(new PoiResult(pois)));
    }

    /**
     * In this stub destroy only drops the listener; in the Baidu SDK it also releases the search
     * instance.
     */
    public void destroy() {
        listener = null;
    }
}
