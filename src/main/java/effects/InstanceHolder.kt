package effects

/**
 * Receiver for the effect engine accessor.
 */
object InstanceHolder
