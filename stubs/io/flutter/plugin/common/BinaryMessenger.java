// Stand-in for Flutter's BinaryMessenger (the embedding is not served here): carries method calls
// between channel handlers and the Dart side inside this process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler that answers calls made on this channel name; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call from the app toward Flutter. */
    void send(String channel, MethodCall call);
}
