// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): the link to a running module;
// here it only carries the module's channels (see MethodChannel).
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
