/*
 * Stand-in (stubs/) for the native image engine's buffer access-mode enum: bit flags for reading
 * and writing, which the stand-in engine (CommonJNI) records on the buffer.
 */
package imaging;

public enum AccessMode {
    Read(1),
    ReadWrite(3);

    private final int value;

    AccessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
