/*
 * Stand-in (stubs/) for the GPU image library's base filter, which can't be had here. It is a
 * renderer: Robolectric's GL does nothing, so drawing leaves the target as it was and what a
 * chain reads back is what went in. The filter keeps its state in Java: init runs onInit once and
 * marks it ready, destroy runs onDestroy and unmarks it. Nothing here queues work for the next
 * draw, so there are no pending tasks to run.
 */
package com.torletro.clgpuimage;

import java.nio.FloatBuffer;

public class GlFilter {
    private boolean initialized;
    protected UpdateMode updateMode = UpdateMode.MANUALLY;
    protected int outputWidth;
    protected int outputHeight;
    protected int contentWidth;
    protected int contentHeight;

    public final void init() {
        if (!initialized) {
            onInit();
            initialized = true;
        }
    }

    public final void destroy() {
        initialized = false;
        onDestroy();
    }

    public void onInit() {
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    public void runPendingOnDrawTasks() {
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
    }
}
