/*
 * Error handlers for Rx subscriptions. DEFAULT logs the error, with its stack, under the tag
 * "ErrorHandlers".
 */
package errors;

import com.pf.common.utility.Logger;

import io.reactivex.functions.Consumer;

public final class ErrorHandlers
{
    public static final Consumer<Throwable> DEFAULT = throwable -> Logger.error("ErrorHandlers", throwable);

    private ErrorHandlers()
    {
    }
}
