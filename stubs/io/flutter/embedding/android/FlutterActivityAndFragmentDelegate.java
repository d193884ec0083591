// Part of the stand-in for Flutter's activities (io.flutter.embedding.android): what both host
// activities share: the route from the intent, and a plain view in place of the module's
// rendering that names the route.
package io.flutter.embedding.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class FlutterActivityAndFragmentDelegate {
    private FlutterActivityAndFragmentDelegate() {
    }

    static String routeOf(Activity activity) {
        String route = activity.getIntent() == null ? null : activity.getIntent().getStringExtra("route");
        return route == null ? "/" : route;
    }

    static View placeholder(Activity activity, String route) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setText("Flutter 页面：" + route);
        return view;
    }
}
