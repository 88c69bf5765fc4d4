/*
 * Holds a pointer to a native UIMakeupLiveFaceAlignData object and forwards calls to UIVenusJNI.
 * The public constructors create or copy a native object and mark it owned. release frees it at
 * most once, and finalize calls release so an owned object not yet released is freed on
 * collection.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIMakeupLiveFaceAlignData
{
  // Whether this wrapper owns the native object and must delete it on release.
  protected transient boolean ownsNativeMemory;
  private transient long nativePointer;
  
  protected UIMakeupLiveFaceAlignData(long pointer, boolean ownsMemory)
  {
    this.ownsNativeMemory = ownsMemory;
    this.nativePointer = pointer;
  }
  
  /**
   * Returns 0 for null, so a missing object reaches native code as a null pointer.
   */
  protected static long getNativePointer(UIMakeupLiveFaceAlignData data)
  {
    if (data == null) {
      return 0L;
    }
    return data.nativePointer;
  }
  
  @Override
  protected void finalize()
  {
    release();
  }
  
  public UIMakeupLiveFaceAlignData()
  {
    this(UIVenusJNI.new_UIMakeupLiveFaceAlignData__SWIG_0(), true);
  }
  
  public UIMakeupLiveFaceAlignData(UIMakeupLiveFaceAlignData data)
  {
    this(UIVenusJNI.new_UIMakeupLiveFaceAlignData__SWIG_1(getNativePointer(data), data), true);
  }
  
  public synchronized void release()
  {
      if (nativePointer != 0L)
      {
          if (ownsNativeMemory)
          {
              // Clearing the flag and zeroing the pointer make later release calls do nothing,
              // including the one from finalize.
              ownsNativeMemory = false;
              UIVenusJNI.delete_UIMakeupLiveFaceAlignData(nativePointer);
          }
          nativePointer = 0L;
      }
  }
  
  public void scale(float factor)
  {
    UIVenusJNI.UIMakeupLiveFaceAlignData_scale(this.nativePointer, this, factor);
  }
}
