/*
 * Stand-in (stubs/) for the native image engine's pixel-format enum, the one that CImageBuffer and
 * its callers name (also called BufferConfig). A value is the format's bits per pixel, so the
 * stand-in engine (CommonJNI) keeps value / 8 bytes for each pixel.
 */
package imaging;

public enum PixelFormat {
    Format8bppGray(8),
    Format32bppRGBA(32);

    private final int value;

    PixelFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PixelFormat fromValue(int value) {
        for (PixelFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        throw new IllegalArgumentException("No PixelFormat with value " + value);
    }
}
