// Stand-in for Baidu search SDK's SuggestionSearch (com.baidu.mapapi.search.sug): suggestions for a typed
// keyword in a city, answered from the places file (stubs/places) on the main thread, nearest first.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import places.Places;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {}

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption o) {
        List<SuggestionResult.SuggestionInfo> list = new ArrayList<>();
        for (Places.Place p : Places.search(o.keyword, o.city, o.location == null ? null : o.location.latitude,
                o.location == null ? null : o.location.longitude, 0, 10)) {
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = p.name;
            info.address = p.district + p.address;
            info.pt = new LatLng(p.lat, p.lng);
            list.add(info);
        }
        OnGetSuggestionResultListener l = listener;
        if (l != null) Places.answer(() -> l.onGetSuggestionResult(new SuggestionResult(list)));
        return true;
    }

    /**
     * In this stub destroy only drops the listener; in the Baidu SDK it also releases the search
     * instance.
     */
    public void destroy() {
        listener = null;
    }
}
