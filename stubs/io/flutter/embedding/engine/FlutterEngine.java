// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): no Dart runs; it owns the
// messenger whose channels reach the app (see MethodChannel), closed by destroy().
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        MethodChannel.closeAll(dartExecutor);
    }
}
