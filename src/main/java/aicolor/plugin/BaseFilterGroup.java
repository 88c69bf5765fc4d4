/*
 * Base for filter groups that render through a pair of off-screen frame buffers. Subclasses call
 * ensureFrameBuffers before drawing, which lazily creates two EffectFrameBuffers of the group's
 * width and height. They then call renderEffect to draw one filter into a chosen frame buffer,
 * after which the caller's frame buffer is bound again. destroyTexturedFrameBuffers releases the
 * buffers and empties the list, so the next ensureFrameBuffers call allocates a fresh pair.
 */
package aicolor.plugin;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GlFilter;
import com.pf.common.opengl.GLMoreUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFilterGroup extends GlFilter {
    /**
     * createTexturedFrameBuffers leaves this list holding either two buffers or none, because a
     * failure part way releases and clears whatever was added.
     */
    public final List<EffectFrameBuffer> frameBuffers = new ArrayList<>();

    /**
     * Size used for every frame buffer and for the viewport set in renderEffect; a zero or
     * negative value makes ensureFrameBuffers do nothing.
     */
    public int width;
    public int height;

    public BaseFilterGroup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void releaseEffectFrameBuffer(EffectFrameBuffer effectFrameBuffer) {
        if (effectFrameBuffer != null) {
            effectFrameBuffer.release();
            GLMoreUtils.checkGlError("BaseFilterGroup" + "destroyEffectFrameBuffer");
        }
    }

    /**
     * Clears to fully transparent black so a reused frame buffer carries nothing over from its
     * previous pass.
     */
    public static void clearScreen() {
        GLES20.glClearColor(0F, 0F, 0F, 0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static EffectFrameBuffer createEffectFrameBuffer(int width, int height) {
        EffectFrameBuffer effectFrameBuffer = new EffectFrameBuffer(width, height, false, false);
        GLMoreUtils.checkGlError("BaseFilterGroup" + "createEffectFrameBuffer");
        return effectFrameBuffer;
    }

    /**
     * The list is emptied in finally, so it ends up empty even when a release throws part way
     * through the loop.
     */
    public void destroyTexturedFrameBuffers() {
        Logger.debug("BaseFilterGroup", "destroyTexturedFrameBuffers", new diagnostics.CallStack());
        try {
            for (EffectFrameBuffer frameBuffer : frameBuffers) {
                releaseEffectFrameBuffer(frameBuffer);
            }
        } catch (Throwable e) {
            Logger.debug("BaseFilterGroup", "destroyTexturedFrameBuffers failed", e);
        } finally {
            frameBuffers.clear();
        }
    }

    /**
     * The result lands in the texture attached to outFrameBuffer, and the caller reads it from
     * there; the viewport is left at the group size afterwards.
     */
    public void renderEffect(int inputTextureId, FloatBuffer glCubeBuffer, FloatBuffer glTextureBuffer, int outFrameBuffer, GlFilter filter) {
        int callerFrameBuffer = GLMoreUtils.getFramebufferBinding();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFrameBuffer);
        com.pf.common.opengl.GLMoreUtils.checkGlError("BaseFilterGroup" + "glBindFramebuffer");
        clearScreen();
        com.pf.common.opengl.GLMoreUtils.checkGlError("BaseFilterGroup" + "clearFramebuffer");
        GLES20.glViewport(0, 0, width, height);
        filter.onDraw(inputTextureId, glCubeBuffer, glTextureBuffer);
        com.pf.common.opengl.GLMoreUtils.checkGlError("BaseFilterGroup" + "effectFilter.onDraw");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, callerFrameBuffer);
        com.pf.common.opengl.GLMoreUtils.checkGlError("BaseFilterGroup" + "glBindFramebuffer");
    }

    /**
     * Returns early while buffers exist, so calling this every frame allocates only once.
     */
    public void ensureFrameBuffers() {
        if (!CollectionUtils.isEmpty(frameBuffers)) {
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        createTexturedFrameBuffers(width, height);
    }

    /**
     * On any failure the buffers added so far are released and the list is cleared. The error is
     * logged rather than rethrown, so callers must cope with an empty list.
     */
    public void createTexturedFrameBuffers(int width, int height) {
        Logger.debug("BaseFilterGroup", "createTexturedFrameBuffers");
        try {
            frameBuffers.add(createEffectFrameBuffer(width, height));
            frameBuffers.add(createEffectFrameBuffer(width, height));
        } catch (Throwable e) {
            destroyTexturedFrameBuffers();
            Logger.debug("BaseFilterGroup", "createTexturedFrameBuffers failed", e);
        }
    }
}
