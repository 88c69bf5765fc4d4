/*
 * Owns one off-screen render target: an RGBA texture attached as the colour buffer of a
 * framebuffer object, with an optional 8-bit stencil renderbuffer. allocate creates and connects
 * these objects while preserving the caller's framebuffer and 2D texture bindings. release hands
 * the deletions to tasks.TaskRunner.execute and zeroes the ids. Callers render into
 * getFramebuffer and sample the result through getTexture.
 */
package aicolor.plugin;

import android.opengl.GLES20;

import com.pf.common.utility.Throwables;

import gles.GlWrapper;

public final class EffectFrameBuffer {
    /**
     * GL object names; 0 means not allocated, and release uses that to skip deletion.
     */
    public int framebuffer;
    public int texture;
    public int renderbuffer;

    public EffectFrameBuffer(int width, int height, boolean hasRenderbuffer, boolean pixelated) {
        allocate(width, height, hasRenderbuffer, pixelated);
    }

    /**
     * Each id is zeroed once its delete is handed off, so a second call schedules nothing.
     */
    public void release() {
        if (texture != 0) {
            final int id = texture;
            tasks.TaskRunner.execute(() -> deleteTexture(id));
            texture = 0;
        }
        if (framebuffer != 0) {
            final int id = framebuffer;
            tasks.TaskRunner.execute(() -> deleteFramebuffer(id));
            framebuffer = 0;
        }
        if (renderbuffer != 0) {
            final int id = renderbuffer;
            tasks.TaskRunner.execute(() -> deleteRenderbuffer(id));
            renderbuffer = 0;
        }
    }

    public int getFramebuffer() {
        return this.framebuffer;
    }

    public int getTexture() {
        return this.texture;
    }

    public final void allocate(int width, int height, boolean hasRenderbuffer, boolean pixelated) {
        // A single scratch slot reused for each glGen call.
        int[] resultArray = new int[1];
        // Save Pre Framebuffer and Texture Id
        int preFramebuffer = com.pf.common.opengl.GLMoreUtils.getFramebufferBinding();
        int preTexture = com.pf.common.opengl.GLMoreUtils.getTexture2DBinding();
        try {
            // Generate Texture
            GlWrapper.glGenTextures(1, resultArray, 0);
            texture = resultArray[0];
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // A null data pointer allocates width-by-height storage without uploading any pixels.
            GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            // pixelated selects nearest sampling for both minification and magnification;
            // otherwise sampling is linear.
            final int filter = pixelated ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
            com.pf.common.opengl.GLMoreUtils.setTextureParameters(GLES20.GL_TEXTURE_2D, filter, filter);

            // create framebuffer
            GlWrapper.glGenFramebuffers(1, resultArray, 0);
            framebuffer = resultArray[0];
            GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

            GlWrapper.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);

            if (hasRenderbuffer) {
                GlWrapper.glGenRenderbuffers(1, resultArray, 0);
                renderbuffer = resultArray[0];
                GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);

                // Stencil only, with no depth attachment.
                GlWrapper.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height);
                GlWrapper.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
                GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            }

        } catch (Throwable e) {
            // Releases whatever was created before the failure and then rethrows, so a half-built
            // object is never returned.
            release();
            throw Throwables.propagate(e);
        } finally {
            // Restores the bindings in every case, so allocating in the middle of a render does
            // not redirect the caller's draws.
            GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, preFramebuffer);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, preTexture);
        }
    }

    public final void deleteTexture(int texture) {
        int[] textures = new int[1];
        textures[0] = texture;
        GlWrapper.glDeleteTextures(1, textures, 0);
    }

    public final void deleteFramebuffer(int framebuffer) {
        int[] framebuffers = new int[1];
        framebuffers[0] = framebuffer;
        GlWrapper.glDeleteFramebuffers(1, framebuffers, 0);
    }

    public final void deleteRenderbuffer(int renderbuffer) {
        int[] renderbuffers = new int[1];
        renderbuffers[0] = renderbuffer;
        GlWrapper.glDeleteRenderbuffers(1, renderbuffers, 0);
    }
}
