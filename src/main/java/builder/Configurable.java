package builder;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

/**
 * An object that accepts configuration for a given type.
 */
public interface Configurable<T extends Configurable<T>> {
    /**
     * Applies config to this object.
     * @param type the type of the configuration.
     * @param configConsumer a action to apply config of the given type.
     *
     */
    @NonNull
    <U> T configure(@NonNull Class<U> type, @NonNull Consumer<? super U> configConsumer);
}
