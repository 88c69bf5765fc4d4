/*
 * Logger.Printer that sends each log line to Crashlytics with a one-letter priority, the tag and
 * the calling thread id. Throwables passed to printWtf are recorded as non-fatal exceptions. Both
 * methods always return 0.
 */
package com.pf.common.utility;

import static android.os.Process.myTid;
import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Logs to Crashlytics.
 */
public final class CrashlyticsLogger implements Logger.Printer
{
    public static final CrashlyticsLogger INSTANCE = new CrashlyticsLogger();

    public final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public int printWtf(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr)
    {
        println(ASSERT, tag, msg);
        // The message is logged at ASSERT level first. The throwable is then recorded through
        // getInstance() rather than the crashlytics field.
        FirebaseCrashlytics.getInstance().recordException(tr);
        return 0;
    }

    @Override
    public int println(int priority, @NonNull String tag, @NonNull String msg)
    {
        String label;
        switch (priority)
        {
            case ASSERT:
                label = "A";
                break;

            case ERROR:
                label = "E";
                break;

            case WARN:
                label = "W";
                break;

            case INFO:
                label = "I";
                break;

            case DEBUG:
                label = "D";
                break;

            // Priorities outside the listed Log constants fall through to "V". Example:
            // println(WARN, "Net", "timeout") on thread 1234 logs "W/Net: 1234: timeout".
            default:
            case VERBOSE:
                label = "V";
                break;
        }

        crashlytics.log(label + "/" + tag + ": " + myTid() + ": " + msg);
        return 0;
    }
}
