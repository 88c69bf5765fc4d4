/*
 * Owns one GL texture attached as the color target of its own framebuffer, plus an optional
 * stencil render buffer, all sized at construction. Allocation saves the current framebuffer and
 * texture bindings and restores them afterwards, even on failure, so creating a buffer leaves the
 * caller's GL bindings as they were. release hands each nonzero handle to AppContextHolder.post
 * for deletion and zeroes it at once, so the getters return 0 afterwards and a second release
 * posts nothing.
 */
package app.makeup.view;

import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_RENDERBUFFER;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_STENCIL_ATTACHMENT;
import static android.opengl.GLES20.GL_STENCIL_INDEX8;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

import com.pf.common.opengl.GLMoreUtils;
import com.pf.common.utility.Throwables;

import app.gles.CheckedGles20;
import base.AppContextHolder;

public final class FrameBufferTexture {
    private int textureId;
    private int framebufferId;
    private int renderbufferId;

    public FrameBufferTexture(int width, int height, boolean withRenderBuffer, boolean nearest) {
        allocate(width, height, withRenderBuffer, nearest);
    }

    private void allocate(int width, int height, final boolean withRenderBuffer, final boolean nearest) {
        // One slot is reused for every glGen call; each id is copied into its field before the
        // next call overwrites it.
        int[] tempHandles = new int[1];

        final int originalFrameBuffer = GLMoreUtils.getFramebufferBinding();
        final int originalTexture = GLMoreUtils.getTexture2DBinding();

        try {
            // Texture
            CheckedGles20.glGenTextures(1, tempHandles, 0);
            textureId = tempHandles[0];
            CheckedGles20.glBindTexture(GL_TEXTURE_2D, textureId);
            // Null data allocates width-by-height RGBA storage without uploading any pixels.
            CheckedGles20.glTexImage2D(
                    GL_TEXTURE_2D,
                    0,  // level
                    GL_RGBA,
                    width,
                    height,
                    0,  // border
                    GL_RGBA,
                    GL_UNSIGNED_BYTE,
                    null
            );

            // The same mode serves minification and magnification: nearest keeps texels sharp when
            // scaled, while linear blends neighbouring texels.
            GLMoreUtils.setTextureParameters(
                    GL_TEXTURE_2D,
                    nearest ? GL_NEAREST : GL_LINEAR,
                    nearest ? GL_NEAREST : GL_LINEAR
            );

            // Frame Buffer
            CheckedGles20.glGenFramebuffers(1, tempHandles, 0);
            framebufferId = tempHandles[0];
            CheckedGles20.glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
            CheckedGles20.glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    textureId,
                    0
            );

            if (withRenderBuffer) {
                // Render Buffer
                CheckedGles20.glGenRenderbuffers(1, tempHandles, 0);
                renderbufferId = tempHandles[0];
                CheckedGles20.glBindRenderbuffer(GL_RENDERBUFFER, renderbufferId);
                // Only an eight-bit stencil buffer is attached; there is no depth buffer in either
                // case.
                CheckedGles20.glRenderbufferStorage(GL_RENDERBUFFER, GL_STENCIL_INDEX8, width, height);
                CheckedGles20.glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, renderbufferId);
                // Unbinds the render buffer; the framebuffer and texture bindings are restored in
                // finally instead.
                CheckedGles20.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            }
        } catch (Throwable error) {
            // Frees whatever was generated before the throw; handles that are still zero are
            // skipped.
            release();
            throw Throwables.propagate(error);
        } finally {
            CheckedGles20.glBindFramebuffer(GL_FRAMEBUFFER, originalFrameBuffer);
            CheckedGles20.glBindTexture(GL_TEXTURE_2D, originalTexture);
        }
    }

    public void release() {
        // Zero means no handle is held, which is why each field is zeroed right after its deletion
        // is posted.
        if (textureId != 0) {
            final int id = textureId;
            // The id is copied into a local because the field is zeroed before the posted deletion
            // runs.
            AppContextHolder.post(() -> deleteTexture(id));
            textureId = 0;
        }
        if (framebufferId != 0) {
            final int id = framebufferId;
            AppContextHolder.post(() -> deleteFramebuffer(id));
            framebufferId = 0;
        }
        if (renderbufferId != 0) {
            final int id = renderbufferId;
            AppContextHolder.post(() -> deleteRenderbuffer(id));
            renderbufferId = 0;
        }
    }

    private void deleteTexture(int textureId) {
        CheckedGles20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    private void deleteFramebuffer(int framebufferId) {
        CheckedGles20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
    }

    private void deleteRenderbuffer(int renderbufferId) {
        CheckedGles20.glDeleteRenderbuffers(1, new int[]{renderbufferId}, 0);
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getTextureId() {
        return textureId;
    }
}
