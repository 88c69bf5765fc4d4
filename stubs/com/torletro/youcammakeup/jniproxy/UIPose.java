/*
 * Stand-in (stubs/) for the face engine's proxy of a face's pose in degrees, which the engine
 * fills from the face box (UIVenusJNI states the rule).
 */
package com.torletro.youcammakeup.jniproxy;

public class UIPose {
    private transient long handle;

    public UIPose() {
        this.handle = UIVenusJNI.new_UIPose();
    }

    protected static long getHandle(UIPose pose) {
        return pose == null ? 0L : pose.handle;
    }

    public float getRoll() {
        return UIVenusJNI.UIPose_getRoll(handle, this);
    }

    public float getYaw() {
        return UIVenusJNI.UIPose_getYaw(handle, this);
    }

    public float getPitch() {
        return UIVenusJNI.UIPose_getPitch(handle, this);
    }

    public synchronized void release() {
        if (handle != 0L) {
            UIVenusJNI.delete_UIPose(handle);
            handle = 0L;
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
