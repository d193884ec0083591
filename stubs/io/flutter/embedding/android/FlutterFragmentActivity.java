// Stand-in for Flutter's FlutterFragmentActivity (io.flutter.embedding.android): FlutterActivity's
// twin on androidx FragmentActivity, for hosts that show DialogFragments.
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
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
