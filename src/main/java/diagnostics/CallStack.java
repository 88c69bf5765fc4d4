/*
 * A throwable that is never thrown: handed to a Logger call, it logs the call stack of the place
 * that made it (aicolor/plugin/BaseFilterGroup logs where its frame buffers are destroyed from).
 */
package diagnostics;

public final class CallStack extends Throwable {
    public CallStack() {
        super("call stack");
    }
}
