package com.torletro.youcammakeup.jniproxy;

public class WBSettingParam
  extends IParamBase
{
  private transient long nativePointer;
  
  protected WBSettingParam(long paramLong, boolean paramBoolean)
  {
    // The base keeps the upcast pointer; this class keeps the derived one for its own setters.
    super(UIImageRetouchJNI.WBSettingParam_SWIGUpcast(paramLong), paramBoolean);
    this.nativePointer = paramLong;
  }
  
    @Override
    protected void finalize() {
        release();
    }

    @Override
    public synchronized void release() {
        if (nativePointer != 0L) {
            if (ownsNativeMemory) {
                // The ownership flag is inherited and is cleared before super.release() runs, so
                // the base sees the object as not owned.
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
  
  public void setTemperature(float paramFloat)
  {
    UIImageRetouchJNI.WBSettingParam_fTemperature_set(this.nativePointer, this, paramFloat);
  }
  
  public void setTint(int paramInt)
  {
    UIImageRetouchJNI.WBSettingParam_nTint_set(this.nativePointer, this, paramInt);
  }
}
