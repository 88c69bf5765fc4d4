/*
 * Stand-in for the GL HDR-to-SDR tone mapper (stubs/), a renderer that cannot run here: it hands
 * the decoder a SurfaceTexture of the video's size to decode into, and draws nothing onto the
 * display texture.
 */
package hdr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Size;

public class GlHdrTransfer {
    public SurfaceTexture createSurfaceTexture(Context context, SurfaceTexture output, Size size, int rotation,
                                               ColorTransferFunction transfer) {
        SurfaceTexture input = new SurfaceTexture(0);
        input.setDefaultBufferSize(size.getWidth(), size.getHeight());
        return input;
    }

    public void beginFrame() {
    }

    public void drawFrame() {
    }

    public void release() {
    }

    public void shutdown() {
    }
}
