/*
 * Runs the GL clean-up tasks that aicolor/plugin/EffectFrameBuffer.release hands over. release is
 * called on the GL thread (from a filter's destroy), so each task runs at once, there.
 */
package tasks;

public final class TaskRunner {
    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        task.run();
    }
}
