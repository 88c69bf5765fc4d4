/*
 * Base for filter groups that render effects into offscreen buffers of a fixed size. A group
 * creates two frame buffers on first use through createFrameBuffersIfNeeded, draws each effect
 * into one of them with drawEffect, and frees them with destroyTexturedFrameBuffers, which also
 * empties the list so a later draw can allocate again. The width and height given to the
 * constructor size every buffer and the viewport that drawEffect sets.
 */
package app.makeup.view;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GlFilter;
import com.pf.common.opengl.GLMoreUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import diagnostics.CallStack;

public class BaseFilterGroup extends GlFilter {
    /**
     * Empty until created, then holds the two buffers that createTexturedFrameBuffers adds; an
     * empty list is what triggers a new allocation.
     */
    protected final List<FrameBufferTexture> frameBuffers = new ArrayList<>();
    /**
     * Set only by the constructor here; if either value is zero or negative, no buffers are ever
     * created.
     */
    protected int width, height;

    BaseFilterGroup(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    protected static void clearBackground() {
        // Clear no-masked area of frame buffer
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    protected static FrameBufferTexture createEffectFrameBuffer(int width, int height) {
        // No stencil render buffer and linear filtering; if the constructor fails, it releases its
        // own handles and throws to the caller's catch.
        final FrameBufferTexture effectCanvas = new FrameBufferTexture(width, height, false, false);
        GLMoreUtils.checkGlError("BaseFilterGroup" + "createEffectFrameBuffer");
        return effectCanvas;
    }

    protected static void destroyEffectFrameBuffer(FrameBufferTexture frameBuffer) {
        if (frameBuffer != null) {
            frameBuffer.release();
            GLMoreUtils.checkGlError("BaseFilterGroup" + "destroyEffectFrameBuffer");
        }
    }

    protected void destroyTexturedFrameBuffers() {
        Logger.error("BaseFilterGroup", "destroyTexturedFrameBuffers", new CallStack());
        try {
            for (FrameBufferTexture frameBuffer : frameBuffers) {
                destroyEffectFrameBuffer(frameBuffer);
            }
        } catch (Throwable e) {
            Logger.error("BaseFilterGroup", "destroyTexturedFrameBuffers failed", e);
        } finally {
            // Cleared in finally so that even if releasing one buffer throws, no released handle
            // stays listed and the next createFrameBuffersIfNeeded starts fresh.
            frameBuffers.clear();
        }
    }

    /**
     * Order matters. Bind the target, clear it, set the viewport to this group's size, then draw.
     * Rebinding the caller's framebuffer at the end keeps later draws from landing in the target
     * buffer.
     */
    protected void drawEffect(int sourceTextureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer, int targetFrameBufferId, GlFilter effectFilter) {
        // Saved so it can be restored after drawing; in ExportFilterGroup that restored binding is
        // where the last filter draws.
        final int callerFrameBufferId = GLMoreUtils.getFramebufferBinding();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBufferId);
        GLMoreUtils.checkGlError("BaseFilterGroup" + "glBindFramebuffer");
        // Clear no-masked area of frame buffer
        clearBackground();
        GLMoreUtils.checkGlError("BaseFilterGroup" + "clearFramebuffer");

        GLES20.glViewport(0, 0, width, height);

        effectFilter.onDraw(sourceTextureId, gLCubeBuffer, gLTextureBuffer);
        GLMoreUtils.checkGlError("BaseFilterGroup" + "effectFilter.onDraw");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, callerFrameBufferId);
        GLMoreUtils.checkGlError("BaseFilterGroup" + "glBindFramebuffer");
    }

    protected void createFrameBuffersIfNeeded() {
        if (CollectionUtils.isEmpty(frameBuffers)) {
            if (width > 0 && height > 0) {
                createTexturedFrameBuffers(width, height);
            }
        }
    }

    protected void createTexturedFrameBuffers(int width, int height) {
        Logger.debug("BaseFilterGroup", "createTexturedFrameBuffers");
        try {
            // Input Texture to Frame Buffer
            frameBuffers.add(createEffectFrameBuffer(width, height));
            // Frame Buffer to Output Texture
            frameBuffers.add(createEffectFrameBuffer(width, height));
        } catch (Throwable e) {
            // Frees whichever buffer was already added and empties the list, so a half-built pair
            // is never used and the next draw tries again.
            destroyTexturedFrameBuffers();
            Logger.error("BaseFilterGroup", "createTexturedFrameBuffers failed", e);
        }
    }
}
