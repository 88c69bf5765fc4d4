/*
 * Draws one GlFilter over a full-screen quad, using a texture filled from pixel buffers that
 * callers hand in. Callers on any thread change state through volatile fields and queue work, such
 * as texture uploads, buffer updates and texture deletion, into a concurrent queue. The GL thread
 * drains that queue at the start of each drawFrame, draws the target, then runs the post-draw
 * queue. The expected order is onSurfaceCreated to init the filter, then onSurfaceChanged to set
 * the viewport and sizes, then onDrawFrame. A listener, when set, is called before each frame and
 * again after glFinish.
 */
package app.makeup.view;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torletro.clgpuimage.GlFilter;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.TextureLoader;
import com.torletro.clgpuimage.UpdateMode;
import com.google.common.util.concurrent.SettableFuture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import coords.TextureRotationUtil;

/**
 * 1. 接收一個 Gpu Filter As 處理單元
 *
 * 2. drawFrame 呼叫 Gpu Filter 處理影像
 *
 * 3. 提供一個堆疊任務的 Method。
 */
public final class GlRenderer {
    /**
     * Corners of the full clip-space quad, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    private static final float[] QUAD_VERTICES = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f
    };
    private final UpdateMode renderMode = UpdateMode.MANUALLY;
    private final float[] clearColor = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    private final Queue<Runnable> preDrawTasks;
    private final Queue<Runnable> postDrawTasks;
    private final FloatBuffer vertexBuffer, textureBuffer, flippedVertexBuffer, flippedTextureBuffer;
    private final AtomicReference<GlFilter> target = new AtomicReference<>();
    private volatile SettableFuture<Void> frameFuture = null;
    /**
     * -1 means no texture is loaded, and drawFrame then skips the filter; deleteTexture and
     * onSurfaceCreated reset it to -1.
     */
    private int textureId = -1;

    private volatile Listener listener;
    private volatile Rotation rotation;
    private volatile int bufferWidth, bufferHeight;
    private volatile boolean flipHorizontal, flipVertical;
    private volatile int viewWidth, viewHeight;
    private volatile int outputWidth, outputHeight;


    public GlRenderer(@NonNull GlFilter filter) {
        target.set(filter);
        this.target.get().setUpdateMode(renderMode);
        // outputWidth and outputHeight are still zero at this point.
        this.target.get().setContentSize(outputWidth, outputHeight);
        // Task 放這裡
        preDrawTasks = new ConcurrentLinkedQueue<>();
        postDrawTasks = new ConcurrentLinkedQueue<>();

        // Rotation 預設頂點
        vertexBuffer = ByteBuffer
                .allocateDirect(QUAD_VERTICES.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES).position(0);

        // 可能支持圖片不同方向旋轉的紋理
        float[] textureCoords = TextureRotationUtil.TEXTURE_NO_ROTATION;
        textureBuffer = ByteBuffer
                .allocateDirect(textureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // This only queues updateBuffers, so textureBuffer is first filled on the first draw or
        // flush, or directly by onSurfaceChanged.
        setRotationAndFlip(Rotation.NORMAL, false, false);

        flippedVertexBuffer = ByteBuffer
                .allocateDirect(QUAD_VERTICES.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedVertexBuffer.put(QUAD_VERTICES).position(0);
        flippedTextureBuffer = ByteBuffer
                .allocateDirect(textureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(textureCoords).position(0);
    }

    private void updateBuffers() {
        // Only the texture coordinates depend on rotation and flips; the vertices are rewritten
        // unchanged.
        float[] textureCoords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        vertexBuffer.clear();
        vertexBuffer.put(QUAD_VERTICES).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCoords).position(0);
    }

    private void loadTexture(Buffer pixels, int width, int height) {
        // 加载颜色到Texture
        textureId = TextureLoader.loadTexture(pixels, width, height, textureId);
        bufferWidth = width;
        bufferHeight = height;
        updateBuffers();
    }

    /**
     * 執行 Target's onDraw 進行影像處理.
     * */
    private void drawFrame() {
        // 清除塗層數據
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (listener != null) {
            listener.onBeforeDraw();
        }

        // Queued uploads and rotation changes run here, so a frame handed to updateFrame before
        // this point is drawn in this same frame.
        runTasks(preDrawTasks);

        if (textureId != -1) {
            target.get().onDraw(textureId, vertexBuffer, textureBuffer);
        }

        runTasks(postDrawTasks);

        if (listener != null) {
            // Blocks until the GPU has finished, so frameFuture and onAfterDraw see a completed
            // frame; without a listener this wait is skipped.
            GLES20.glFinish();

            if (frameFuture != null) {
                frameFuture.set(null);
            }

            listener.onAfterDraw();
        }
    }

    private static void runTasks(Queue<Runnable> queue) {
        // Loops until the queue is empty, so a task queued while it drains, even by another task,
        // runs in the same pass; poll can still return null if another thread empties the queue
        // first.
        while (!queue.isEmpty()) {
            Runnable task = queue.poll();
            if (task != null) {
                task.run();
            }
        }
    }

    public void deleteTexture() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        // Resetting to -1 stops drawFrame from drawing with the deleted texture.
        textureId = -1;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        this.target.get().onOutputSizeChanged(this.viewWidth, this.viewHeight);
        this.target.get().setContentSize(this.outputWidth, this.outputHeight);
        updateBuffers();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Forgets any earlier texture id, so nothing is drawn until updateFrame uploads again.
        resetTexture();

        // 2D 畫面
        GLES20.glDisable(GL10.GL_DEPTH_TEST);

        // 調用 GlFilter.init
        this.target.get().init();
    }

    /**
     * Runs queued work without drawing; the tasks make GL calls, so this belongs on the GL thread.
     */
    public void flushTasks() {
        runTasks(preDrawTasks);
        runTasks(postDrawTasks);
    }

    /**
     * @see GlRenderer#queueTask
     * @see GlRenderer#preDrawTasks
     * @see Runnable
     * @see GlRenderer#updateBuffers
     * */
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        queueTask(() -> updateBuffers());
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    private void resetTexture() {
        textureId = -1;
    }

    public void release() {
        // Deferred to the GL thread, where the next draw or flush deletes the texture.
        queueTask(this::deleteTexture);
    }

    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    protected void queueTask(Runnable task) {
        preDrawTasks.add(task);
    }

    public void updateFrame(Buffer pixels,
                            int width, int height) {
        // Null pixels are ignored; otherwise the buffer is read only when the task runs, at the
        // next draw or flush.
        if (pixels == null) {
            return;
        }
        queueTask(() -> {
            loadTexture(pixels, width, height);
        });
    }

    public interface Listener {
        void onBeforeDraw();

        void onAfterDraw();
    }
}
