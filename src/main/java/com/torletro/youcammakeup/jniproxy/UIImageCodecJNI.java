/*
 * Declares native entry points that create and delete a codec object, and loads the native library
 * when the class first initializes.
 */
package com.torletro.youcammakeup.jniproxy;

import nativelib.NativeLibraryLoader;

public class UIImageCodecJNI
{
    static { NativeLibraryLoader.load(); }
    
    public final static native void delete_ObsoleteImageCodec(long nativePtr);
    public final static native long new_ObsoleteImageCodec();
}
