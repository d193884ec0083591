// Stand-in for Flutter's FlutterFragmentActivity (io.flutter.embedding.android): an androidx
// FragmentActivity hosting a module. onCreate makes the engine and hands it to
// configureFlutterEngine (where subclasses open their channels); in place of the module's
// rendering it shows a plain view naming the route; the engine is destroyed with the activity.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText("Flutter 页面：" + getInitialRoute());
        setContentView(view);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The intent's "route" extra, else "/". */
    public String getInitialRoute() {
        String route = getIntent() == null ? null : getIntent().getStringExtra("route");
        return route == null ? "/" : route;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) flutterEngine.destroy();
    }
}
