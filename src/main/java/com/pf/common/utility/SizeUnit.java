/*
 * Byte counts in binary units.
 */
package com.pf.common.utility;

public enum SizeUnit
{
    BYTES(1L),
    KBS(1L << 10),
    MBS(1L << 20),
    GBS(1L << 30);

    private final long bytes;

    SizeUnit(long bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Multiplies count by the unit's byte size, so MBS.toBytes(3) is 3 × 1,048,576 = 3,145,728;
     * products past Long range wrap.
     */
    public long toBytes(long count)
    {
        return count * bytes;
    }
}
