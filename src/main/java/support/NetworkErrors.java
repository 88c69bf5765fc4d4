/*
 * Formats a network failure for the log in one line, without a stack trace.
 */
package support;

public final class NetworkErrors {
    private NetworkErrors() {
    }

    public static String formatMessage(String message) {
        return "UnknownHostException: " + message;
    }
}
