/*
 * Thread factories that name their threads: the name given, with a count after the first thread.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {
    private ThreadFactories() {
    }

    public static ThreadFactory named(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            int n = count.getAndIncrement();
            return new Thread(runnable, n == 0 ? name : name + "-" + n);
        };
    }

    public static ThreadFactory create(String name) {
        return named(name);
    }

    public static ThreadFactory newNamed(String name) {
        return named(name);
    }
}
