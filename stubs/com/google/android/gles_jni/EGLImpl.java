/*
 * Stand-in (stubs/) for Android's native EGL, which can't run here. Robolectric loads
 * javax.microedition.khronos.egl outside its sandbox, so no shadow reaches the classes that EGL10's
 * constants (EGL_NO_CONTEXT, ...) build: this class and EGLContextImpl, whose class set-up is
 * native. These two take their place by classpath order (stubs/ compiles ahead of the framework
 * jar). The EGL instance offers no calls of its own: the GPU library stand-in
 * (com.torletro.clgpuimage.OffscreenRenderer) makes no EGL surface, and Robolectric's GLES20 calls
 * do nothing, so the GL chain is a plain renderer: glReadPixels leaves the buffer as it was, and
 * what the chain reads back is what the GPU library stand-in's filters drew into it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

public class EGLImpl implements EGL {
}
