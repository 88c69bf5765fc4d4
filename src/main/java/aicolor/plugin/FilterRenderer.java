/*
 * Draws a single GlFilter over a full-screen quad through onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame callbacks. Work that can come from other threads, such as texture uploads, texture
 * deletion and coordinate updates, is queued on preDrawQueue. That queue is drained on the GL
 * thread at the start of drawFrame, before the filter draws the current texture. Sizes and flip
 * flags are volatile because callers write them and queued tasks read them later.
 */
package aicolor.plugin;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GlFilter;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.TextureLoader;
import com.torletro.clgpuimage.UpdateMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class FilterRenderer {

    /**
     * Only passed to the filter through setContentSize; nothing here assigns them, so they stay 0
     * unless set from outside before onSurfaceChanged.
     */
    public volatile int contentWidth;
    public volatile int contentHeight;
    public volatile int imageWidth;
    public volatile int imageHeight;
    public volatile int viewWidth;
    public volatile int viewHeight;

    /**
     * -1 means no texture, and drawFrame skips the filter draw while the field holds that value.
     */
    public int textureId = -1;
    public final UpdateMode updateMode = UpdateMode.MANUALLY;
    public final float[] clearColor = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    public volatile android.graphics.SurfaceTexture surfaceTexture = null;
    public final AtomicReference<GlFilter> filter = new AtomicReference<>();
    /**
     * Full clip-space quad in the order top-left, top-right, bottom-left, bottom-right.
     */
    public static final float[] VERTEX_COORDS = {-1.0F, 1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F};
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;
    public volatile Rotation rotation;
    public volatile boolean flipHorizontal;
    public volatile boolean flipVertical;
    /**
     * Concurrent queues so any thread may add tasks while the GL thread drains them.
     */
    public final Queue<Runnable> preDrawQueue;
    public final Queue<Runnable> postDrawQueue;
    public final FloatBuffer defaultVertexBuffer;
    public final FloatBuffer defaultTextureBuffer;

    public FilterRenderer(GlFilter filter) {
        this.filter.set(filter);
        this.filter.get().setUpdateMode(this.updateMode);
        // contentWidth and contentHeight are still 0 at this point, so the filter first receives a
        // zero content size.
        this.filter.get().setContentSize(this.contentWidth, this.contentHeight);
        preDrawQueue = new ConcurrentLinkedQueue<>();
        postDrawQueue = new ConcurrentLinkedQueue<>();


        // Four bytes per float, in native byte order, in direct buffers that GL can read.
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS).position(0);
        // Left unfilled here; the updateBuffers task queued by setRotationAndFlip fills it on the
        // first drawFrame or runPendingTasks.
        textureBuffer = ByteBuffer.allocateDirect(coords.TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        setRotationAndFlip(Rotation.NORMAL, false, false);

        defaultVertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        defaultVertexBuffer.put(VERTEX_COORDS).position(0);
        defaultTextureBuffer = ByteBuffer.allocateDirect(coords.TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        defaultTextureBuffer.put(coords.TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    /**
     * Polls until the queue is empty, so tasks enqueued by a running task also run in the same
     * pass.
     */
    public static void runAll(Queue<Runnable> processQueue) {
        Runnable block;
        while ((block = processQueue.poll()) != null) {
            block.run();
        }
    }

    public final void updateBuffers() {
        // Texture coordinates come from the rotation and the two flip flags, while the quad
        // positions are rewritten unchanged each time.
        final float[] textureCoords = coords.TextureRotationUtil.getRotation(this.rotation, this.flipHorizontal, this.flipVertical);
        vertexBuffer.clear();
        vertexBuffer.put(VERTEX_COORDS).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCoords).position(0);
    }

    public void releaseTexture() {
        queueDrawTask(this::deleteTexture);
    }

    /**
     * Issues a GL call, which is why releaseTexture queues it for the draw thread instead of
     * calling it directly.
     */
    public void deleteTexture() {
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        this.textureId = -1;
    }

    public final void loadTexture(Buffer buffer, int width, int height) {
        // Passes the current id, -1 when none exists, and stores whatever id comes back.
        textureId = TextureLoader.loadTexture(buffer, width, height, textureId);
        imageWidth = width;
        imageHeight = height;
        updateBuffers();
    }

    /**
     * The clear runs first and the queued tasks run next, so a texture uploaded by a queued task
     * is drawn in this same frame.
     */
    public final void drawFrame() {
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        runAll(preDrawQueue);
        if (this.textureId != -1) {
            filter.get().onDraw(this.textureId, this.vertexBuffer, this.textureBuffer);
        }
        runAll(postDrawQueue);
    }

    public void onDrawFrame(GL10 gl10) {
        this.drawFrame();
    }

    public final void clearTextureId() {
        this.textureId = -1;
    }

    /**
     * The viewport and filter output follow the view size, while the content size is passed on
     * separately.
     */
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        filter.get().onOutputSizeChanged(viewWidth, viewHeight);
        filter.get().setContentSize(contentWidth, contentHeight);
        updateBuffers();
    }

    /**
     * The id is reset without being deleted, so drawing stays skipped until a new texture is
     * loaded.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        clearTextureId();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        filter.get().init();
    }

    /**
     * Drains both queues without drawing, so pending uploads or deletes take effect even when no
     * frame is rendered.
     */
    public void runPendingTasks() {
        runAll(preDrawQueue);
        runAll(postDrawQueue);
    }

    public void queueDrawTask(Runnable task) {
        preDrawQueue.add(task);
    }

    public void queueTextureLoad(Buffer buffer, int width, int height) {
        // A null buffer is ignored. Otherwise the buffer is captured and uploaded later on the GL
        // thread, so it must not be changed before then.
        if (buffer == null) return;
        queueDrawTask(() -> loadTexture(buffer, width, height));
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        queueDrawTask(this::updateBuffers);
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // The flags are stored before setRotation queues updateBuffers, so the queued task reads
        // the new values.
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }
}
