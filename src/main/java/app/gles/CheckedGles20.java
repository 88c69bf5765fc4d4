/*
 * Static methods with the same signatures as GLES20 methods hide the inherited ones, so calls
 * written against CheckedGles20 are checked, while any GLES20 method not redeclared here is
 * reached unchanged through inheritance. Each wrapper forwards its arguments to GLES20 and then
 * calls checkError with its own name, so a failure names the call that raised it. As with GLES20,
 * a GL context must be current on the calling thread.
 */
package app.gles;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.Buffer;

import com.pf.common.utility.Logger;

/**
 * GLES20 wrapper whose methods call glGetError() after the wrapped call,
 * logging and throwing a {@link GLException} when an error is reported.
 */
@SuppressLint("NewApi")
public class CheckedGles20 extends GLES20 {

    /**
     * glGetError returns one pending error flag and clears it, so an error left by an earlier
     * unchecked call is also reported here, under this op's name; package-private so other classes
     * in this package can check after their own calls.
     */
    static void checkError(String op) {
        
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error;

            Logger.error("GLES20DebugWrapper", msg);
            
            // The exception carries only the numeric code; the op name appears just in the log,
            // e.g. GL_INVALID_ENUM on glBindTexture logs "glBindTexture: glError 1280".
            throw new GLException(error);
        }
    }

    public static void glBindFramebuffer(int target, int framebuffer) {
        
        GLES20.glBindFramebuffer(target, framebuffer);
        checkError("glBindFramebuffer");
    }

    public static void glBindRenderbuffer(int target, int renderbuffer) {
        
        GLES20.glBindRenderbuffer(target, renderbuffer);
        checkError("glBindRenderbuffer");
    }

    public static void glBindTexture(int target, int texture) {
        
        GLES20.glBindTexture(target, texture);
        checkError("glBindTexture");
    }

    /**
     * The status is returned only if no GL error was raised; an incomplete framebuffer is a status
     * value, not an error, so callers must compare it with GL_FRAMEBUFFER_COMPLETE themselves.
     */
    public static int glCheckFramebufferStatus(int target) {
        
        int r = GLES20.glCheckFramebufferStatus(target);
        checkError("glCheckFramebufferStatus");
        return r;
    }

    /**
     * Reads n names starting at offset in the array.
     */
    public static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        
        GLES20.glDeleteFramebuffers(n, framebuffers, offset);
        checkError("glDeleteFramebuffers");
    }

    public static void glDeleteRenderbuffers(int n, int[] renderbuffers,
                                             int offset) {
        
        GLES20.glDeleteRenderbuffers(n, renderbuffers, offset);
        checkError("glDeleteRenderbuffers");
    }

    public static void glDeleteTextures(int n, int[] textures, int offset) {
        
        GLES20.glDeleteTextures(n, textures, offset);
        checkError("glDeleteTextures");
    }

    public static void glFramebufferRenderbuffer(int target, int attachment,
                                                 int renderbuffertarget, int renderbuffer) {
        
        GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
        checkError("glFramebufferRenderbuffer");
    }

    public static void glFramebufferTexture2D(int target, int attachment,
                                              int textarget, int texture, int level) {
        
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
        checkError("glFramebufferTexture2D");
    }

    /**
     * Writes n new names into the array from offset; when an error is raised the exception is
     * thrown, so the caller never uses names from a failed call.
     */
    public static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        
        GLES20.glGenFramebuffers(n, framebuffers, offset);
        checkError("glGenFramebuffers");
    }

    public static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        
        GLES20.glGenRenderbuffers(n, renderbuffers, offset);
        checkError("glGenRenderbuffers");
    }

    public static void glGenTextures(int n, int[] textures, int offset) {
        
        GLES20.glGenTextures(n, textures, offset);
        checkError("glGenTextures");
    }

    /**
     * The query result is written into params starting at offset.
     */
    public static void glGetIntegerv(int pname, int[] params, int offset) {
        
        GLES20.glGetIntegerv(pname, params, offset);
        checkError("glGetIntegerv");
    }

    public static void glRenderbufferStorage(int target, int internalformat,
                                             int width, int height) {
        
        GLES20.glRenderbufferStorage(target, internalformat, width, height);
        checkError("glRenderbufferStorage");
    }

    /**
     * Passing null pixels allocates the texture storage without uploading data.
     */
    public static void glTexImage2D(int target, int level, int internalformat,
                                    int width, int height, int border, int format, int type, Buffer pixels) {
        
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
        checkError("glTexImage2D");
    }

    public static void glTexParameteri(int target, int pname, int param) {
        
        GLES20.glTexParameteri(target, pname, param);
        checkError("glTexParameteri");
    }
}
