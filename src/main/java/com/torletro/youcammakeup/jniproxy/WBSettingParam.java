/*
 * Wraps a native WBSettingParam object and sets its temperature and tint through
 * UIImageRetouchJNI. The base class gets the upcast pointer, and release frees this subclass's
 * pointer before delegating to super.release.
 */
package com.torletro.youcammakeup.jniproxy;

public class WBSettingParam
  extends IParamBase
{
  private transient long nativePointer;
  
  protected WBSettingParam(long pointer, boolean ownsMemory)
  {
    super(UIImageRetouchJNI.WBSettingParam_SWIGUpcast(pointer), ownsMemory);
    this.nativePointer = pointer;
  }
  
    @Override
    protected void finalize() {
        release();
    }

    @Override
    public synchronized void release() {
        if (nativePointer != 0L) {
            if (ownsNativeMemory) {
                // The inherited ownership flag is cleared before super.release runs, so the base
                // sees it as false after the native delete.
                ownsNativeMemory = false;
                UIImageRetouchJNI.delete_WBSettingParam(nativePointer);
            }
            nativePointer = 0L;
        }
        super.release();
    }

  public WBSettingParam()
  {
    this(UIImageRetouchJNI.new_WBSettingParam__SWIG_0(), true);
  }
  
  public void setTemperature(float temperature)
  {
    UIImageRetouchJNI.WBSettingParam_fTemperature_set(this.nativePointer, this, temperature);
  }
  
  public void setTint(int tint)
  {
    UIImageRetouchJNI.WBSettingParam_nTint_set(this.nativePointer, this, tint);
  }
}
