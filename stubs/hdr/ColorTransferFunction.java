/*
 * Part of the stand-in for the GL HDR tone mapper (stubs/): the transfer functions it converts from.
 */
package hdr;

public enum ColorTransferFunction {
    ST2084,
    HLG
}
