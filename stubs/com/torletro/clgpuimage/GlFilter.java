/*
 * Stand-in (stubs/) for the GPU image library's base filter, which can't be had here. Robolectric's
 * GL does nothing, so drawing is done in software on the texture drawn (TextureLoader keeps its
 * pixels): the chain reads its frame back into the very buffer it uploaded, and Robolectric's
 * glReadPixels leaves that buffer as it is, so a filter draws its result into that buffer. The
 * pixels are R, G, B, A bytes, as uploaded (GL_RGBA). This base filter draws its texture as it is
 * (the plain pass-through shader); ColorTableFilter draws its effect. The filter keeps its state in
 * Java: init runs onInit once and marks it ready, destroy runs onDestroy and unmarks it. Nothing
 * here queues work for the next draw, so there are no pending tasks to run.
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
