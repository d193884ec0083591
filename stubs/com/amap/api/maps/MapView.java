// Stand-in for AMap 3D map SDK's MapView (com.amap.api.maps): a plain view holding its AMap (markers, camera,
// listeners, UI settings); no renderer: it shows its markers' titles as text lines, and the lifecycle calls have
// nothing to drive.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;

import java.util.List;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No renderer: the markers' titles are shown as text, a line each. */
    void showLabels(List<Marker> markers) {
        removeAllViews();
        LinearLayout lines = new LinearLayout(getContext());
        lines.setOrientation(LinearLayout.VERTICAL);
        for (Marker marker : markers) {
            if (marker.getTitle() == null || marker.getTitle().isEmpty()) continue;
            TextView line = new TextView(getContext());
            line.setText(marker.getTitle());
            lines.addView(line);
        }
        addView(lines);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {}
}
