// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common). There is no Dart module here, so
// the module's side is driven from outside: MethodChannel.named(name) finds the open channel,
// callFromModule(method, args, result) makes the module's call to the app's handler (on the main
// thread), and getInvokedCalls() lists what the app sent the module with invokeMethod (a reply
// callback hears notImplemented, as from a module with no handler for it).
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodChannel {
    private static final Map<String, MethodChannel> OPEN = new ConcurrentHashMap<>();

    private final BinaryMessenger messenger;
    private final String name;
    private volatile MethodCallHandler handler;
    private final List<MethodCall> invoked = new ArrayList<>();

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        OPEN.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        synchronized (invoked) {
            invoked.add(new MethodCall(method, arguments));
        }
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::notImplemented);
    }

    // --- the module's side (stand-in only) ---

    /** The channel of that name most recently opened and not closed, or null. */
    public static MethodChannel named(String name) {
        return OPEN.get(name);
    }

    /** Closes the channels of an engine that is going away. */
    public static void closeAll(BinaryMessenger messenger) {
        OPEN.values().removeIf(c -> c.messenger == messenger);
    }

    public void callFromModule(String method, Object arguments, Result result) {
        final Result reply = result != null ? result : new Result() {
            @Override
            public void success(Object r) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        Runnable call = () -> {
            MethodCallHandler h = handler;
            if (h == null) {
                reply.notImplemented();
                return;
            }
            try {
                h.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) call.run();
        else new Handler(Looper.getMainLooper()).post(call);
    }

    public List<MethodCall> getInvokedCalls() {
        synchronized (invoked) {
            return new ArrayList<>(invoked);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
