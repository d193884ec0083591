// Stand-in for AMap search SDK's PoiSearchV2 (com.amap.api.services.poisearch, 9.4+): keyword search in a
// city, or around a point within a bound, answered from the places file (stubs/places) on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;

import java.util.ArrayList;

import places.Places;

public class PoiSearchV2 {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearchV2(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The search runs on the calling thread, and only the callback goes through Places.answer,
     * whereas AMap searches off the calling thread.
     */
    public void searchPOIAsyn() {
        Double lat = bound == null ? null : bound.center.getLatitude();
        Double lng = bound == null ? null : bound.center.getLongitude();
        ArrayList<PoiItemV2> pois = new ArrayList<>();
        int skip = (Math.max(query.pageNum, 1) - 1) * query.pageSize;
        for (Places.Place p : Places.search(query.keyword, query.cityLimit ? query.city : "", lat, lng,
                bound == null ? 0 : bound.radius, skip + query.pageSize)) {
            if (skip-- > 0) continue;
            pois.add(new PoiItemV2(p.name, p.district + p.address, new LatLonPoint(p.lat, p.lng)));
        }
        OnPoiSearchListener l = listener;
        if (l != null) Places.answer(() -> l.onPoiSearched(new PoiResultV2(pois), AMapException.CODE_AMAP_SUCCESS));
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResultV2 result, int rCode);

        void onPoiItemSearched(PoiItemV2 item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;
        private boolean cityLimit;

        /**
         * The type argument is ignored, so results are not filtered by category as they are in
         * AMap.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public boolean isCityLimit() {
            return cityLimit;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
