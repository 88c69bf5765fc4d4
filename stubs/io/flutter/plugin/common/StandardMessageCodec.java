/*
 * Stand-in for Flutter's StandardMessageCodec (stubs/): messages pass as Java objects here, so the
 * codec only names how platform-view creation arguments are decoded.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
