/*
 * Gives subclasses exceptions that never record a stack trace, plus a shared empty trace and a
 * test-run flag.
 */
package app.barcode;

public abstract class StackFreeException extends Exception {
    public static final StackTraceElement[] EMPTY_STACK = new StackTraceElement[0];
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    public static final boolean IS_TEST_ENV = System.getProperty("surefire.test.class.path") != null;

    // Skips capturing a stack trace.
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
