// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): an Activity hosting a
// module; subclasses register their channels in configureFlutterEngine (called from onCreate).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        setContentView(FlutterActivityAndFragmentDelegate.placeholder(this, getInitialRoute()));
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The intent's "route" extra, else "/". */
    public String getInitialRoute() {
        return FlutterActivityAndFragmentDelegate.routeOf(this);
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
