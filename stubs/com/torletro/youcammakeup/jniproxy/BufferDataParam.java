/*
 * Stand-in (stubs/) for the native retouch engine's buffer parameter proxy: the image buffer that
 * the engine reads as a source or writes as an output.
 */
package com.torletro.youcammakeup.jniproxy;

public class BufferDataParam extends IParamBase {
    final CImageBuffer buffer;

    public BufferDataParam(CImageBuffer buffer) {
        super(0L, true);
        this.buffer = buffer;
    }
}
