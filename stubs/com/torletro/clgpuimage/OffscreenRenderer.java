/*
 * Stand-in (stubs/) for the GPU image library's offscreen EGL surface, which can't be had here.
 * It makes no EGL surface: render drives the renderer it was given as a surface would (created
 * once, sized to the renderer's width and height, one frame drawn) with a GL that does nothing,
 * and answers true; swapBuffers has no surface to present. The config only records its sizes.
 */
package com.torletro.clgpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class OffscreenRenderer {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> null);

    private final int width;
    private final int height;
    private final Config config;
    private GLSurfaceView.Renderer renderer;
    private boolean created;

    public OffscreenRenderer(int width, int height, EGLContext sharedContext, Config config, boolean readable, SurfaceTexture surface) {
        this.width = width;
        this.height = height;
        this.config = config;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public boolean render() {
        if (renderer == null) {
            return false;
        }
        if (!created) {
            renderer.onSurfaceCreated(GL, config);
            created = true;
        }
        renderer.onSurfaceChanged(GL, width, height);
        renderer.onDrawFrame(GL);
        return true;
    }

    public void swapBuffers() {
    }

    public void release() {
        renderer = null;
        created = false;
    }

    public static final class Config extends EGLConfig {
        public final int depthSize;
        public final int stencilSize;
        public final int redSize;
        public final int greenSize;
        public final int blueSize;
        public final int alphaSize;

        Config(ConfigBuilder builder) {
            depthSize = builder.depthSize;
            stencilSize = builder.stencilSize;
            redSize = builder.redSize;
            greenSize = builder.greenSize;
            blueSize = builder.blueSize;
            alphaSize = builder.alphaSize;
        }
    }

    public static final class ConfigBuilder {
        private int depthSize;
        private int stencilSize;
        private int redSize;
        private int greenSize;
        private int blueSize;
        private int alphaSize;

        public ConfigBuilder depthSize(int size) {
            depthSize = size;
            return this;
        }

        public ConfigBuilder stencilSize(int size) {
            stencilSize = size;
            return this;
        }

        public ConfigBuilder redSize(int size) {
            redSize = size;
            return this;
        }

        public ConfigBuilder greenSize(int size) {
            greenSize = size;
            return this;
        }

        public ConfigBuilder blueSize(int size) {
            blueSize = size;
            return this;
        }

        public ConfigBuilder alphaSize(int size) {
            alphaSize = size;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
