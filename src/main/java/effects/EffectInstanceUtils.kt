/*
 * Lets callers reach FxEngine.getInstance() through the InstanceHolder object.
 */
package effects

fun InstanceHolder.getEffectInstance(): FxEngine {
    return FxEngine.getInstance()
}
