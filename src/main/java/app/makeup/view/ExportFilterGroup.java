/*
 * Runs an ordered list of filters on one input texture, passing each result to the next. Every
 * filter but the last draws into one of the two inherited offscreen buffers, alternating between
 * them, and the next filter reads that buffer's texture. The last filter draws straight into
 * whatever framebuffer the caller has bound. Init, size changes and destroy go to the group itself
 * first and then to each child, and each of these entry points catches and logs any throw instead
 * of passing it on.
 */
package app.makeup.view;

import com.torletro.clgpuimage.GlFilter;
import com.google.common.collect.Iterables;
import com.pf.common.utility.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 這個 Class 負責 執行 Filter List in One Texture.
 * */
public class ExportFilterGroup extends BaseFilterGroup {
    private ArrayList<GlFilter> filters;

    ExportFilterGroup(ExportFilterGroupBuilder builder) {
        super(builder.width, builder.height);
        this.filters = builder.filters;
    }

    private void drawAll(int sourceTextureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer)
    {
        // Tasks
        runPendingOnDrawTasks();

        createFrameBuffersIfNeeded();

        // Start Frame Buffer to Render
        int previousTexture = sourceTextureId;

        // Cycles buffer 0, 1, 0, … so a filter never reads the texture it writes. With four
        // filters, the first writes buffer 0, the second reads 0 and writes 1, the third reads 1
        // and writes 0, and the fourth reads 0 and draws to the caller's target. If no buffers
        // exist, next() throws on the first filter that is not last, and onDraw logs it.
        Iterator<FrameBufferTexture> framebufferIterator = Iterables.cycle(frameBuffers).iterator();
        int index = 0;

        for (GlFilter filter : filters)
        {
            // "Last" is found by position, so a filter instance added twice counts as last only at
            // its last occurrence.
            boolean isNotLast = ++index < filters.size();

            if (isNotLast)
            {
                final FrameBufferTexture currentFrameBuffer = framebufferIterator.next();
                drawEffect(previousTexture, gLCubeBuffer, gLTextureBuffer, currentFrameBuffer.getFramebufferId(), filter);
                previousTexture = currentFrameBuffer.getTextureId();
            }
            else
            {
                // A single filter comes straight here and reads the source texture; an empty list
                // draws nothing.
                filter.onDraw(previousTexture, gLCubeBuffer, gLTextureBuffer);
            }
        }
    }

    /**
     * Order is super, then each child, then the frame buffers. The first throw skips the remaining
     * children and is only logged; the frame buffers are released in any case.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            for (GlFilter filter : filters) {
                filter.destroy();
            }
        }
        catch (Throwable e)
        {
            Logger.warn("ExportFilterGroup", "onDestroy failed", e);
        }
        finally
        {
            destroyTexturedFrameBuffers();
        }
    }

    @Override
    public void onDraw(int sourceTextureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer)
    {
        try
        {
            Logger.debug("ExportFilterGroup", "onDraw with textureId=" + sourceTextureId);

            drawAll(sourceTextureId, gLCubeBuffer, gLTextureBuffer);
        }
        catch (Throwable e)
        {
            Logger.warn("ExportFilterGroup", "onDraw failed", e);
        }
    }

    @Override
    public void onInit()
    {
        try
        {
            super.onInit();
            for (GlFilter filter : filters) {
                filter.init();
            }
        }
        catch (Throwable e)
        {
            Logger.warn("ExportFilterGroup", "onInit failed", e);
        }
    }

    /**
     * Children get the same size, but the intermediate buffers keep the size given to the builder.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height)
    {
        try
        {
            super.onOutputSizeChanged(width, height);
            for (GlFilter filter : filters) {
                filter.onOutputSizeChanged(width, height);
            }
        }
        catch (Throwable e)
        {
            Logger.warn("ExportFilterGroup", "onOutputSizeChanged failed", e);
        }
    }

    public static final class ExportFilterGroupBuilder
    {
        private int width;
        private int height;
        private ArrayList<GlFilter> filters = new ArrayList<>();

        public ExportFilterGroupBuilder(int outputWidth, int outputHeight)
        {
            width = outputWidth;
            height = outputHeight;
        }

        public ExportFilterGroup build()
        {
            return new ExportFilterGroup(this);
        }

        public ExportFilterGroupBuilder addFilter(GlFilter filter)
        {
            // Null filters are skipped, and filters draw in the order they were added.
            if (filter != null)
                filters.add(filter);
            return this;
        }
    }
}
