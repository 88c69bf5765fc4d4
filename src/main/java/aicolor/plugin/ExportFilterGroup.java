/*
 * Chains a list of GlFilters into one filter. On each frame, every filter except the last renders
 * into one of the inherited off-screen frame buffers, and the next filter reads that buffer's
 * texture. The last filter draws to whatever frame buffer is bound at that point. Init,
 * size-change and destroy calls are forwarded to every child, each wrapped so that a failure is
 * logged instead of thrown. Instances are built through Builder, which fixes the size and the
 * filter order.
 */
package aicolor.plugin;

import com.torletro.clgpuimage.GlFilter;
import com.pf.common.utility.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import com.google.common.collect.Iterables;

public class ExportFilterGroup extends BaseFilterGroup {

    /**
     * Drawn in list order; this is the same list object the Builder filled, so filters added to
     * that Builder later also appear here.
     */
    public ArrayList<GlFilter> filters;

    /**
     * Draws every filter but the last into the next frame buffer, feeding its texture
     * to the following filter; the last filter draws to the current target.
     */
    public final void renderChain(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        ensureFrameBuffers();
        int previousTexture = textureId;
        // With filters A, B and C, A draws the input into the first buffer taken from this
        // iterator, B reads that buffer's texture and draws into the second, and C draws the
        // second buffer's texture directly.
        Iterator<EffectFrameBuffer> frameBufferIterator = Iterables.cycle(frameBuffers).iterator();
        int index = 0;
        for (GlFilter filter : filters) {
            // Compared by position, so an instance that also appears last in the list is drawn
            // straight to the current target only at its last occurrence.
            boolean isNotLast = ++index < filters.size();
            if (isNotLast) {
                EffectFrameBuffer frameBuffer = frameBufferIterator.next();
                renderEffect(previousTexture, cubeBuffer, textureBuffer, frameBuffer.getFramebuffer(), filter);
                previousTexture = frameBuffer.getTexture();
            } else {
                // This draws to the caller's bound target, which renderEffect binds again on
                // exit.
                filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
            }
        }
    }


    @Override
    public void onInit() {
        // Errors are logged, not rethrown, so a failing child leaves the children after it
        // uninitialised.
        try {
            super.onInit();
            for (GlFilter filter : filters) {
                filter.init();
            }
        } catch (Throwable e) {
            Logger.error("ExportFilterGroup", "onInit failed", e);
        }
    }

    @Override
    public void onDraw(final int textureId, FloatBuffer cubeBuffer,
                       FloatBuffer textureBuffer) {
        try {
            Logger.debug("ExportFilterGroup", "onDraw with textureId=" + textureId);
            renderChain(textureId, cubeBuffer, textureBuffer);
        } catch (Throwable e) {
            Logger.error("ExportFilterGroup", "onDraw failed", e);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        try {
            super.onOutputSizeChanged(width, height);
            for (GlFilter filter : filters) {
                filter.onOutputSizeChanged(width, height);
            }
        } catch (Throwable e) {
            Logger.error("ExportFilterGroup", "onOutputSizeChanged failed", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            for (GlFilter filter : filters) {
                filter.destroy();
            }
        } catch (Throwable e) {
            Logger.error("ExportFilterGroup", "onDestroy failed", e);
        } finally {
            // Frame buffers are released after the children, even when a child's destroy throws.
            destroyTexturedFrameBuffers();
        }
    }

    public ExportFilterGroup(Builder builder) {
        super(builder.getWidth(), builder.getHeight());
        filters = builder.getFilters();
    }

    public static final class Builder {

        public int width;
        public int height;

        public Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public ArrayList<GlFilter> filters = new ArrayList<>();

        /**
         * Null filters are skipped, so the chain never contains null.
         */
        public Builder addFilter(GlFilter filter) {
            if (filter != null) {
                filters.add(filter);
            }
            return this;
        }

        private int getWidth() {
            return width;
        }

        private int getHeight() {
            return height;
        }

        private ArrayList<GlFilter> getFilters() {
            return filters;
        }

        /**
         * The group keeps the builder's list itself rather than a copy.
         */
        public ExportFilterGroup build() {
            return new ExportFilterGroup(this);
        }
    }
}
