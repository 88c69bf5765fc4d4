package app.barcode;

public final class ReusableException extends StackFreeException {
    public static final ReusableException CACHED_INSTANCE;

    static {
        ReusableException exception = new ReusableException();
        CACHED_INSTANCE = exception;
        exception.setStackTrace(EMPTY_STACK);
    }

    // Under a test run a fresh instance is returned; otherwise the shared one.
    public static ReusableException getInstance() {
        return StackFreeException.IS_TEST_ENV ? new ReusableException() : CACHED_INSTANCE;
    }
}
