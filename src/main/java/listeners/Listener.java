/*
 * A listener with no callbacks of its own (AssetStreams.defaultListener is one).
 */
package listeners;

public interface Listener {
}
