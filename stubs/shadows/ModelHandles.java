/*
 * Part of the engine stand-ins in stubs/shadows: the handles of the models an inference shadow has
 * loaded. open gives a new handle for a model of at least one byte (else 0), close forgets one,
 * check throws IllegalStateException for a handle that names no loaded model.
 */
package shadows;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class ModelHandles {
    private final AtomicLong nextHandle = new AtomicLong(1);
    private final Set<Long> models = ConcurrentHashMap.newKeySet();

    long open(ByteBuffer model) {
        if (model == null || model.capacity() == 0) {
            return 0L;
        }
        long handle = nextHandle.getAndIncrement();
        models.add(handle);
        return handle;
    }

    void close(long handle) {
        models.remove(handle);
    }

    void check(long handle, String kind) {
        if (!models.contains(handle)) {
            throw new IllegalStateException("No " + kind + " model with handle " + handle);
        }
    }
}
