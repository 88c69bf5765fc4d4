/*
 * Static helpers for OpenGL ES 2.0 state queries and error reporting. Integer queries go through
 * getIntegerValue into GlWrapper. The error checks drain glGetError and log each code with the
 * names from getErrorName and getFramebufferStatusName, and a framebuffer error also triggers a
 * status check. The static block tries to load native libraries and only logs a warning on
 * failure, so the class still loads. Every method calls GL, so it needs a current GL context on
 * the calling thread.
 */
package com.pf.common.opengl;

import static android.opengl.GLES20.*;

import nativelib.NativeLibraryLoader;

import android.opengl.GLES10;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.pf.common.utility.Logger;

import gles.GlWrapper;

public abstract class GLMoreUtils
{
    static
    {
        if (!NativeLibraryLoader.load())
        {
            Logger.warn("GLMoreUtils", "Could not load native libraries.");
        }
    }

    public static int getFramebufferBinding()
    {
        return getIntegerValue(GL_FRAMEBUFFER_BINDING);
    }

    public static int getTexture2DBinding()
    {
        return getIntegerValue(GL_TEXTURE_BINDING_2D);
    }

    /**
     * Returns the constant name for a glGetError code, or null for any code not listed, so log
     * lines that concatenate it print "null".
     */
    public static String getErrorName(int errorCode)
    {
        switch (errorCode)
        {
            case GL_NO_ERROR:
                return "GL_NO_ERROR";

            case GL_INVALID_ENUM:
                return "GL_INVALID_ENUM";

            case GL_INVALID_VALUE:
                return "GL_INVALID_VALUE";

            case GL_INVALID_OPERATION:
                return "GL_INVALID_OPERATION";

            case GLES10.GL_STACK_OVERFLOW:
                return "GL_STACK_OVERFLOW";

            case GLES10.GL_STACK_UNDERFLOW:
                return "GL_STACK_UNDERFLOW";

            case GL_OUT_OF_MEMORY:
                return "GL_OUT_OF_MEMORY";

            case GL_INVALID_FRAMEBUFFER_OPERATION:
                return "GL_INVALID_FRAMEBUFFER_OPERATION";

            default:
                return null;
        }
    }

    /**
     * Maps glCheckFramebufferStatus results to their names, and gives null for any status not
     * listed.
     */
    public static String getFramebufferStatusName(int statusCode)
    {
        switch (statusCode)
        {
            case GL_FRAMEBUFFER_COMPLETE:
                return "GL_FRAMEBUFFER_COMPLETE";

            case GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                return "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";

            case GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                return "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";

            case GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                return "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";

            case GL_FRAMEBUFFER_UNSUPPORTED:
                return "GL_FRAMEBUFFER_UNSUPPORTED";

            default:
                return null;
        }
    }

    /**
     * Reads one integer of GL state through a one-element array. For example,
     * GL_FRAMEBUFFER_BINDING yields the bound framebuffer name, where 0 means the default
     * framebuffer.
     */
    public static int getIntegerValue(int pname)
    {
        int[] value = new int[1];
        GlWrapper.glGetIntegerv(pname, value, 0);
        return value[0];
    }

    /**
     * Returns true when no error is pending. Otherwise it logs every queued error and returns
     * false.
     */
    public static boolean checkGlError(@NonNull String tag)
    {
        int errorCode = GLES20.glGetError();

        if (errorCode == GL_NO_ERROR)
        {
            return true;
        }

        // glGetError reports one recorded flag per call, so this loops until GL_NO_ERROR to drain
        // them all. Without the loop, a later check would report stale errors.
        do
        {
            Logger.error(tag, "Unchecked OpenGL error: 0x" +
                    Integer.toHexString(errorCode) + ": " + getErrorName(errorCode));

            // The bound framebuffer's status is logged as well, to show why the framebuffer
            // operation was invalid.
            if (errorCode == GL_INVALID_FRAMEBUFFER_OPERATION)
            {
                checkFramebufferStatus(tag);
            }

            errorCode = GLES20.glGetError();

        } while (errorCode != GL_NO_ERROR);

        return false;
    }

    /**
     * Checks the framebuffer bound to GL_FRAMEBUFFER and returns true only when it is complete.
     * Otherwise it logs the hex status with its name, which is "null" for an unknown status.
     */
    public static boolean checkFramebufferStatus(@NonNull String tag)
    {
        int status = GlWrapper.glCheckFramebufferStatus(GL_FRAMEBUFFER);

        if (status == GL_FRAMEBUFFER_COMPLETE)
        {
            return true;
        }

        String errorName = getFramebufferStatusName(status);

        Logger.error(tag, "Invalid framebuffer status: 0x" +
                Integer.toHexString(status) + ": " + errorName);

        return false;
    }

    /**
     * Takes the min and mag filters from the arguments and always clamps both wrap axes to the
     * edge. In ES 2.0 that clamping is also what lets non-power-of-two textures be sampled.
     */
    public static void setTextureParameters(int target, int minFilter, int magFilter)
    {
        GlWrapper.glTexParameteri(target, GL_TEXTURE_MIN_FILTER, minFilter);
        GlWrapper.glTexParameteri(target, GL_TEXTURE_MAG_FILTER, magFilter);
        GlWrapper.glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GlWrapper.glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }
}
