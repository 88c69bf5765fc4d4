/*
 * Asks each image header parser, in list order, for an image's orientation or type, read from a
 * file descriptor, a stream or a byte buffer. Each entry point wraps its source in a callback (g_2
 * for orientation, h_2 for type) that restores the source after every parser, so each parser reads
 * from the start. The loops d and h stop at the first answer that is not -1 or UNKNOWN. Stream
 * entry points set a mark before the loop, and every callback cleans up in finally, so a parser
 * that throws still leaves the source reusable.
 */
package com.bumptech.glide.load;

import E2.s_2;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import y2.b_2;

public abstract class a_2 {

    public interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int a(List list, final ParcelFileDescriptorRewinder rewinder, final b_2 byteArrayPool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                s_2 is = null;
                try {
                    is = new s_2(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    return parser.d(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        is.f();
                    }
                    rewinder.a();
                }
            }
        });
    }

    public static int b(List list, InputStream is, final b_2 byteArrayPool) throws IOException {
        // A null stream returns -1, the same value as when no parser could tell.
        if (is == null) {
            return -1;
        }
        // A stream without mark support is wrapped in s_2 so that mark and reset work. The 5 MB
        // limit (5 × 1024 × 1024 bytes) bounds how far a parser may read and still be reset.
        InputStream is2 = !is.markSupported() ? new s_2(is, byteArrayPool) : is;
        is2.mark(5242880);
        final InputStream is3 = is2;
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(is3, byteArrayPool);
                } finally {
                    // Resetting to the mark gives the next parser the same bytes, even if this
                    // parser threw.
                    is3.reset();
                }
            }
        });
    }

    public static int c(List list, final ByteBuffer buffer, final b_2 byteArrayPool) throws IOException {
        if (buffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(buffer, byteArrayPool);
                } finally {
                    R2.a_2.d(buffer);
                }
            }
        });
    }

    public static int d(List list, g_2 callback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = callback.a((ImageHeaderParser) list.get(i));
            // -1 means this parser could not tell. For example, if p1 returns -1 and p2 returns 6,
            // the result is 6 and p3 is never asked.
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder rewinder, final b_2 byteArrayPool) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                s_2 is = null;
                try {
                    is = new s_2(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    return parser.c(is);
                } finally {
                    if (is != null) {
                        is.f();
                    }
                    rewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List list, InputStream is, final b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream is2 = !is.markSupported() ? new s_2(is, byteArrayPool) : is;
        // This is the same mark-and-reset setup as in b, so every parser in the list sees the
        // stream from its start.
        is2.mark(5242880);
        final InputStream is3 = is2;
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(is3);
                } finally {
                    is3.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType g(List list, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(buffer);
                } finally {
                    R2.a_2.d(buffer);
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType h(List list, h_2 callback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = callback.a((ImageHeaderParser) list.get(i));
            // UNKNOWN moves on to the next parser, and if every parser returns UNKNOWN, so does
            // the method.
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
