// Stand-in for AMap search SDK's Inputtips (com.amap.api.services.help): tips for a typed keyword, answered
// from the places file (stubs/places) on the main thread, nearest to the query's point first.
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import places.Places;

public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        LatLonPoint at = query.getLocation();
        List<Tip> tips = new ArrayList<>();
        for (Places.Place p : Places.search(query.keyword, query.getCityLimit() ? query.city : "",
                at == null ? null : at.getLatitude(), at == null ? null : at.getLongitude(), 0, 10)) {
            tips.add(new Tip(p.name, p.district, p.address, new LatLonPoint(p.lat, p.lng)));
        }
        InputtipsListener l = listener;
        if (l != null) Places.answer(() -> l.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS));
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }
}
