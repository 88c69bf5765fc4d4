/*
 * Stand-in for the Flutter engine's messenger and the Dart side (stubs/): Dart is not here, so
 * this class plays it. invoke delivers a call to the handler registered under a channel name and
 * hands back its reply (a success value; an error's code, message and details; or not
 * implemented); listen subscribes to an event channel. The calls that the native side makes to
 * Dart, and the events it sends, are kept in order. Messages pass as Java objects, uncoded.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    /** Every call that the native side made to Dart, in order. */
    public final List<Message> callsToDart = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        callsToDart.add(new Message(channel, method, arguments));
        // Dart answers no call of its own here: a waiting caller hears that nothing handles it.
        if (result != null) {
            result.notImplemented();
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /**
     * Sends a call from Dart to the handler of channel on this thread. With no handler the reply
     * is "not implemented", as Dart's MissingPluginException.
     */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                // The engine turns an uncaught handler exception into an error reply.
                reply.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
            }
        }
        return reply;
    }

    /** Subscribes to an event channel, as a Dart stream's listen. */
    public Events listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        Events events = new Events();
        handler.onListen(arguments, events);
        return events;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** A call or an event that crossed to Dart. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** Dart's view of a reply; a plugin may answer from any thread, once. */
    public static final class Reply implements MethodChannel.Result {
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String NOT_IMPLEMENTED = "notImplemented";

        private volatile String kind;
        private Object value;
        private String code;
        private String message;
        private Object details;

        @Override
        public synchronized void success(Object result) {
            settle(SUCCESS);
            value = result;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            settle(ERROR);
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
        }

        @Override
        public synchronized void notImplemented() {
            settle(NOT_IMPLEMENTED);
        }

        private void settle(String newKind) {
            if (kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            kind = newKind;
            notifyAll();
        }

        public boolean isDone() {
            return kind != null;
        }

        public String kind() {
            return kind;
        }

        public synchronized Object value() {
            return value;
        }

        public synchronized String code() {
            return code;
        }

        public synchronized String message() {
            return message;
        }

        public synchronized Object details() {
            return details;
        }

        @Override
        public synchronized String toString() {
            if (SUCCESS.equals(kind)) {
                return "success " + value;
            } else if (ERROR.equals(kind)) {
                return "error " + code + " " + message + (details == null ? "" : " " + details);
            }
            return String.valueOf(kind);
        }
    }

    /** What Dart's stream received on one event channel. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());
        public final List<Message> errors = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            values.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(new Message(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
