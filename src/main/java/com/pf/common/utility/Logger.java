/*
 * Routes log messages to logcat and to any number of extra printers, and records uncaught crashes
 * in those printers. Every level method funnels into println, which first hands the message
 * unfiltered to each registered printer and then applies minLevel and globalTag before the single
 * main printer sees it. When the app is debuggable, formatWithCaller prefixes the text with the
 * calling file, line and method, read from a fixed stack index. The first addPrinter call installs
 * UncaughtHandler as the default handler; on a crash it passes the throwable to handler printers,
 * closes them, then defers to the previous handler.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.AppContextHolder;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import streams.StreamUtils;
import support.NetworkErrors;
import app.concurrent.ThreadFactories;

public abstract class Logger {
	/**
	 * Gates only printInfo and logError; the tag-based level methods, logCallStack and wtf ignore
	 * it.
	 */
	public static boolean enabled = false;
	/**
	 * Each callback logs through debug under the tag ActivityLifecycle, so its output obeys
	 * minLevel and globalTag, and the recorded caller is the callback method.
	 */
	public static final Application.ActivityLifecycleCallbacks activityLifecycleLogger = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
			debug("ActivityLifecycle", "onActivityCreated " + activity);
		}

		@Override
		public void onActivityDestroyed(@NonNull final Activity activity) {
			debug("ActivityLifecycle", "onActivityDestroyed " + activity);
		}

		@Override
		public void onActivityPaused(@NonNull final Activity activity) {
			debug("ActivityLifecycle", "onActivityPaused " + activity);
		}

		@Override
		public void onActivityResumed(@NonNull final Activity activity) {
			debug("ActivityLifecycle", "onActivityResumed " + activity);
		}

		@Override
		public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {
			debug("ActivityLifecycle", "onActivitySaveInstanceState " + activity);
		}

		@Override
		public void onActivityStarted(@NonNull final Activity activity) {
			debug("ActivityLifecycle", "onActivityStarted " + activity);
		}

		@Override
		public void onActivityStopped(@NonNull final Activity activity) {
			debug("ActivityLifecycle", "onActivityStopped " + activity);
		}
	};
	/**
	 * When non-null, replaces the tag only for the main printer; entries in printers keep the
	 * caller's tag.
	 */
	public static String globalTag;
	/**
	 * Log.VERBOSE by default, so the main printer receives every level.
	 */
	public static int minLevel = Log.VERBOSE;
	public static volatile Printer printer = PrinterMode.DEFAULT;
	public static final List<Printer> printers = new CopyOnWriteArrayList<Printer>();

	public static int assertLog(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.ASSERT, tag, formatWithCaller(msg, 4));
	}

	/**
	 * Returns the live list, so printers added through it skip addPrinter and do not install
	 * UncaughtHandler.
	 */
	public static List<Printer> getPrinters() {
		return printers;
	}

	public static String formatWithCaller(@Nullable final String input, final int callStackLevel) {
		if (input != null && AppContextHolder.isDebuggable()) {
			final LogMessage msg = new LogMessage(Thread.currentThread().getStackTrace()[callStackLevel], input);
			return msg.message;
		}
		return input;
	}

	public static void addPrinter(@NonNull final Printer printer) {
		printers.add(Preconditions.checkNotNull(printer, "printer == null"));
		// Loading UncaughtHandler creates INSTANCE, whose constructor installs it; class
		// initialization happens once, so later calls install nothing more.
		UncaughtHandler.getInstance();
	}

	public static int printInfo(Object... msgs) {
		if (!enabled) {
			return 0;
		}
		// index 3 is the caller of this method
		final LogMessage msg = new LogMessage(Thread.currentThread().getStackTrace()[3], msgs);
		// The tag is "Code-" plus the caller's simple class name; the message goes straight to
		// Log.i, skipping printers, minLevel and globalTag.
		msg.tag = "Code-" + msg.tag;
		return Log.i(msg.tag, msg.message);
	}

	/**
	 * Logs the message with Log.d, then one Log.i line per outer frame, starting at the caller's
	 * caller at index 4. depth counts those lines, so 2 prints frames 4 and 5; the test follows
	 * the decrement, so depth 0 or below still prints one. Ignores enabled, printers and minLevel.
	 */
	public static int logCallStack(int depth, Object... msgs) {
		final LogMessage msg = new LogMessage(Thread.currentThread().getStackTrace()[3], msgs);
		msg.tag = "Code-" + msg.tag;
		final int result = Log.d(msg.tag, msg.message);
		for (int i = 4; i < Thread.currentThread().getStackTrace().length; i++) {
			final StackTraceElement stack = Thread.currentThread().getStackTrace()[i];
			Log.i(msg.tag, "\t - " + "(" + stack.getFileName() + ":" + stack.getLineNumber() + ")" + "[" + stack.getMethodName() + "]");
			depth--;
			if (depth <= 0) {
				break;
			}
		}
		return result;
	}

	public static int debug(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.DEBUG, tag, formatWithCaller(msg, 4));
	}

	public static int debug(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		// The trace text follows a newline inside the same message, so it passes through printers
		// and minLevel as one entry.
		return println(Log.DEBUG, tag, formatWithCaller(msg, 4) + "\n" + getStackTraceString(e));
	}

	public static int error(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.ERROR, tag, formatWithCaller(msg, 4));
	}

	public static int error(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return println(Log.ERROR, tag, formatWithCaller(msg, 4) + "\n" + getStackTraceString(e));
	}

	/**
	 * Unlike error, this tags with the caller's simple class name and adds the caller prefix even
	 * when the app is not debuggable; returns 0 while enabled is false.
	 */
	public static int logError(Object... msgs) {
		if (!enabled) {
			return 0;
		}
		final LogMessage msg = new LogMessage(Thread.currentThread().getStackTrace()[3], msgs);
		return println(Log.ERROR, msg.tag, msg.message);
	}

	public static String getStackTraceString(@Nullable final Throwable e) {
		// An UnknownHostException is reduced to NetworkErrors.formatMessage of its message rather
		// than a stack trace; all other throwables, and null, go to Log.getStackTraceString.
		if (e instanceof UnknownHostException) {
			return NetworkErrors.formatMessage(e.getMessage());
		}
		return Log.getStackTraceString(e);
	}

	public static int info(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.INFO, tag, formatWithCaller(msg, 4));
	}

	public static int info(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return println(Log.INFO, tag, formatWithCaller(msg, 4) + "\n" + getStackTraceString(e));
	}

	public static Object lastElement(@NonNull final Object[] a) {
		return a[a.length - 1];
	}

	/**
	 * Extra printers get every message first, unfiltered and with the caller's tag; only then is
	 * minLevel checked. With minLevel at Log.WARN, a debug call (priority 3) still reaches every
	 * entry in printers but returns 0 without reaching printer.
	 */
	public static int println(final int priority, @NonNull final String tag, @NonNull final String msg) {
		for (final Printer p : printers) {
			p.println(priority, tag, msg);
		}
		if (priority < minLevel) {
			return 0;
		}
		return printer.println(priority, globalTag != null ? globalTag : tag, msg);
	}

	public static void setPrinter(@NonNull final Printer printer) {
		Logger.printer = Preconditions.checkNotNull(printer, "printer == null");
	}

	/**
	 * No range check; a value above Log.ASSERT silences the main printer for println, though wtf
	 * never reads minLevel.
	 */
	public static void setMinLevel(final int minLevel) {
		Logger.minLevel = minLevel;
	}

	public static int verbose(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.VERBOSE, tag, formatWithCaller(msg, 4));
	}

	public static int warn(@NonNull final String tag, @NonNull final String msg) {
		return println(Log.WARN, tag, formatWithCaller(msg, 4));
	}

	public static int warn(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return println(Log.WARN, tag, formatWithCaller(msg, 4) + "\n" + getStackTraceString(e));
	}

	public static int wtf(@NonNull final String tag, @Nullable final String msg, @Nullable Throwable e) {
		// A null e becomes an AssertionError naming tag and msg, so every printer receives a
		// throwable.
		if (e == null) {
			e = new AssertionError("WTF tag:" + tag + " msg:" + msg);
		}
		// Extra printers go first: the DEFAULT main printer rethrows e, so with it installed this
		// method never returns normally.
		for (final Printer p : printers) {
			p.printWtf(tag, msg, e);
		}
		return printer.printWtf(tag, msg, e);
	}

	public static int wtf(@NonNull final String tag, @NonNull final Throwable e) {
		return wtf(tag, e.getMessage(), e);
	}

	// The short names that callers use for the level methods above.
	public static int d(@NonNull final String tag, @NonNull final String msg) {
		return debug(tag, msg);
	}

	public static int i(@NonNull final String tag, @NonNull final String msg) {
		return info(tag, msg);
	}

	public static int w(@NonNull final String tag, @NonNull final String msg) {
		return warn(tag, msg);
	}

	public static int e(@NonNull final String tag, @NonNull final String msg) {
		return error(tag, msg);
	}

	public static int e(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return error(tag, msg, e);
	}

	public static int error(@NonNull final String msg) {
		// Tagged with the caller's simple class name, as logError, but not gated by enabled.
		return println(Log.ERROR, new LogMessage(Thread.currentThread().getStackTrace()[3]).tag, msg);
	}

	public static int error(@NonNull final String tag, @Nullable final Throwable e) {
		return error(tag, String.valueOf(e), e);
	}

	public static int exception(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return error(tag, msg, e);
	}

	public static int errorWithThrowable(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable e) {
		return error(tag, msg, e);
	}

	public static int report(@NonNull final String tag, @Nullable final Throwable e) {
		return error(tag, e);
	}

	public static int log(@NonNull final String tag, @NonNull final String msg) {
		return info(tag, msg);
	}

	// Logged at ASSERT level; unlike wtf, these never throw.
	public static int f(@NonNull final String tag, @Nullable final String msg) {
		return println(Log.ASSERT, tag, String.valueOf(msg));
	}

	public static int fatal(@NonNull final String tag, @Nullable final String msg, @Nullable final Throwable e) {
		return println(Log.ASSERT, tag, msg + "\n" + getStackTraceString(e));
	}

	public interface Printer {
		int println(int priority, @NonNull String tag, @NonNull String msg);

		int printWtf(@NonNull String tag, @Nullable String msg, @Nullable Throwable e);
	}

	public static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
		public static final UncaughtHandler INSTANCE = new UncaughtHandler();
		public final Thread.UncaughtExceptionHandler defaultHandler;

		public UncaughtHandler() {
			// Captures the previous default handler before replacing it, so crashes still reach
			// it.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		public static UncaughtHandler getInstance() {
			return INSTANCE;
		}

		@Override
		public void uncaughtException(@NonNull final Thread t, @NonNull final Throwable e) {
			try {
				for (final Printer printer : Logger.getPrinters()) {
					// A per-printer try keeps one failing printer from stopping the rest or the
					// previous handler.
					try {
						if (printer instanceof Thread.UncaughtExceptionHandler) {
							((Thread.UncaughtExceptionHandler) printer).uncaughtException(t, e);
							if (printer instanceof StreamPrinter) {
								((StreamPrinter) printer).flush();
							}
						}
					} catch (final Throwable ignore) {
					}
					if (printer instanceof Closeable) {
						StreamUtils.closeQuietly((Closeable) printer);
					}
				}
			} finally {
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(t, e);
				}
			}
		}
	}

	public enum PrinterMode implements Printer {
		DEFAULT {
			@Override
			public int println(final int priority, @NonNull final String tag, @NonNull final String msg) {
				try {
					return Log.println(priority, tag, msg);
				} catch (final Throwable e) {
					// If Log.println throws, the line is formatted by LogFormatter.format and
					// written to System.err instead.
					System.err.println(LogFormatter.format(priority, tag, msg));
					return 0;
				}
			}

			@Override
			public int printWtf(@NonNull final String tag, @Nullable final String msg, @Nullable Throwable e) {
				Log.wtf(tag, msg, e);
				// Throws e, checked or not, via Throwables.propagate, so this never returns
				// normally.
				throw Throwables.propagate(e);
			}
		},

		NOP {
			@Override
			public int println(final int priority, @NonNull final String tag, @NonNull final String msg) {
				return 0;
			}

			@Override
			public int printWtf(@NonNull final String tag, @Nullable final String msg, @Nullable final Throwable e) {
				return 0;
			}
		};
	}

	public static abstract class LogFormatter {
		/**
		 * SimpleDateFormat is not thread-safe, so each thread gets its own instance from
		 * initialValue on first use.
		 */
		public static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
			@Override
			public DateFormat initialValue() {
				return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
			}
		};

		public static String format(final int priority, @NonNull final String tag, @NonNull final String msg) {
			return format(priority, tag, msg, Thread.currentThread().getId());
		}

		public static String format(final int priority, @NonNull final String tag, @NonNull final String msg, final long id) {
			// Produces month-day hour:minute:second.millis, thread id, level letter, "/", tag, ":
			// ", message, for example "<time> 12 E/Main: failed". The id is passed in so
			// StreamPrinter can stamp the logging thread, not its executor; the time is read when
			// this runs.
			return dateFormat.get().format(new Date()) + ' ' + id + ' ' + levelChar(priority) + '/' + tag + ": " + msg;
		}

		public static char levelChar(final int priority) {
			switch (priority) {
				case Log.ERROR:
					return 'E';
				case Log.WARN:
					return 'W';
				case Log.INFO:
					return 'I';
				case Log.DEBUG:
					return 'D';
				case Log.VERBOSE:
					return 'V';
				case Log.ASSERT:
					return 'A';
				default:
					return '?';
			}
		}
	}

	public static abstract class CrashPrinter implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(@NonNull final Thread t, @NonNull final Throwable e) {
			// Records the throwable at Log.ASSERT through assertLog, reaching every printer and,
			// if ASSERT passes minLevel, the main printer.
			assertLog("CrashPrinter", "Uncaught Exception!\n" + getStackTraceString(e));
		}
	}

	public static class LogMessage {
		/**
		 * Two fixed decimals with at least one integer digit: 3.14159 gives "3.14" and 0.5 gives
		 * "0.50"; separators follow the default locale. DecimalFormat is not thread-safe, so each
		 * thread gets its own instance.
		 */
		public static final ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {
			@Override
			public DecimalFormat initialValue() {
				return new DecimalFormat("#0.00");
			}
		};
		public String message;
		public String tag;

		public LogMessage(final StackTraceElement caller, final Object... msgs) {
			final StringBuilder msg = new StringBuilder();
			final DecimalFormat decimalFormat = LogMessage.decimalFormat.get();
			// The prefix "(File.java:line)[method] " comes first; arguments are then appended with
			// no separator, so ("x=", 1.5f) gives "x=1.50".
			msg.append('(')
					.append(caller.getFileName())
					.append(':')
					.append(caller.getLineNumber())
					.append(')')
					.append('[')
					.append(caller.getMethodName())
					.append("] ");
			for (final Object m : msgs) {
				if (m == null) {
					msg.append("null");
				} else if (Float.class.isAssignableFrom(m.getClass()) || float.class.isAssignableFrom(m.getClass())) {
					msg.append(decimalFormat.format((Number) m));
				} else if (Double.class.isAssignableFrom(m.getClass()) || double.class.isAssignableFrom(m.getClass())) {
					msg.append(decimalFormat.format((Number) m));
				} else if (PointF.class.isAssignableFrom(m.getClass())) {
					final PointF p = (PointF) m;
					msg.append("PointF[")
							.append(decimalFormat.format(p.x))
							.append(", ")
							.append(decimalFormat.format(p.y))
							.append(']');
				} else if (Rect.class.isAssignableFrom(m.getClass())) {
					final Rect r = (Rect) m;
					msg.append("Rect[")
							.append(r.left)
							.append(", ")
							.append(r.top)
							.append(", ")
							.append(r.right)
							.append(", ")
							.append(r.bottom)
							.append(']');
				} else if (RectF.class.isAssignableFrom(m.getClass())) {
					final RectF r = (RectF) m;
					msg.append("RectF[")
							.append(decimalFormat.format(r.left))
							.append(", ")
							.append(decimalFormat.format(r.top))
							.append(", ")
							.append(decimalFormat.format(r.right))
							.append(", ")
							.append(decimalFormat.format(r.bottom))
							.append(']');
				} else if (m instanceof Throwable) {
					msg.append(getStackTraceString((Throwable) m));
				} else {
					msg.append(m.toString());
				}
			}
			message = msg.toString();
			// Simple name of the outermost class: "com.pf.app.MainActivity$1" splits on "." to
			// "MainActivity$1", then on "$" to "MainActivity".
			tag = ((String) lastElement(caller.getClassName().split("\\."))).split("\\$")[0];
		}
	}

	public static class StreamPrinter extends CrashPrinter implements Printer, Closeable {
		/**
		 * One worker thread writes lines in submission order, so logging threads never wait on
		 * stream I/O.
		 */
		public final ExecutorService executor;
		public final PrintStream stream;

		public StreamPrinter(final PrintStream os) {
			stream = Preconditions.checkNotNull(os);
			executor = Executors.newSingleThreadExecutor(ThreadFactories.named("StreamPrinter_0x" + Integer.toHexString(os.hashCode())));
		}

		public static StreamPrinter forFile(@NonNull final File file) {
			try {
				// FileOutputStream(File) truncates an existing file; FileNotFoundException is
				// rethrown unchecked via Throwables.propagate.
				return forStream(new FileOutputStream(Preconditions.checkNotNull(file, "file == null")));
			} catch (final FileNotFoundException e) {
				throw Throwables.propagate(e);
			}
		}

		public static StreamPrinter forStream(@NonNull final OutputStream os) {
			// Auto-flush is on, so each line written by printLine is flushed to the underlying
			// stream.
			return forPrintStream(new PrintStream(Preconditions.checkNotNull(os, "os == null"), true));
		}

		public static StreamPrinter forPrintStream(@NonNull final PrintStream stream) {
			return new StreamPrinter(stream);
		}

		public final void printLine(final int priority, @NonNull final String tag, @NonNull final String msg, final long id) {
			stream.println(LogFormatter.format(priority, tag, msg, id));
		}

		public final void printThrowable(@NonNull final String tag, @Nullable final String msg, @Nullable final Throwable e, final long id) {
			stream.println(LogFormatter.format(Log.ASSERT, tag, msg + '\n' + getStackTraceString(e), id));
		}

		@Override
		public int printWtf(@NonNull final String tag, @Nullable final String msg, @Nullable final Throwable e) {
			// The thread id is read here, on the logging thread; inside the task it would be the
			// executor's own.
			final long id = Thread.currentThread().getId();
			executor.execute(() -> printThrowable(tag, msg, e, id));
			return 0;
		}

		@Override
		public void close() {
			stream.close();
		}

		@Override
		public int println(final int priority, @NonNull final String tag, @NonNull final String msg) {
			final long id = Thread.currentThread().getId();
			executor.execute(() -> printLine(priority, tag, msg, id));
			return 0;
		}

		/**
		 * Waits until the lines queued before it are written, then flushes, so a close that follows
		 * (as on a crash) loses none of them.
		 */
		public void flush() {
			Futures.getUnchecked(executor.submit(stream::flush));
		}
	}
}
