/*
 * Stand-in for the Flutter engine's messenger (stubs/: the Flutter engine and the Dart side cannot
 * be had here). Messages are passed as Java objects, with no codec between the two sides. The
 * engine's DartMessenger implements it and plays the Dart side.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the native handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or, with null, removes) the native stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the native side to Dart; the reply, if any is wanted, goes to result. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);
}
