/*
 * Wraps a zzdy delegate and forwards each call to it, giving readable names to the delegate's
 * methods. The only change is a fixed true that setUserProperty adds as the fourth argument. The
 * class holds no state of its own beyond the delegate.
 */
package app.measurement2;

import app.measurement.MeasurementListener;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdy;

import java.util.List;
import java.util.Map;

public class MeasurementProxy {

    /**
     * Declares no members; it only marks listeners that can be passed to registerListener.
     */
    public interface EventListener extends MeasurementListener {
    }

    /**
     * Public and final, so callers can reach the delegate directly, but it cannot be replaced
     * after construction.
     */
    public final zzdy delegate;

    public MeasurementProxy(zzdy delegate) {
        this.delegate = delegate;
    }

    /**
     * Several delegate methods share the name zza and are chosen by argument types, so changing a
     * parameter type here may call a different overload.
     */
    public void logEvent(String origin, String name, Bundle params) {
        delegate.zza(origin, name, params);
    }

    public List getConditionalUserProperties(String origin, String prefix) {
        return delegate.zza(origin, prefix);
    }

    public int getMaxUserProperties(String origin) {
        return delegate.zza(origin);
    }

    public Map getUserProperties(String origin, String name, boolean includeInternal) {
        return delegate.zza(origin, name, includeInternal);
    }

    public void clearConditionalUserProperty(String origin, String name, Bundle params) {
        delegate.zzb(origin, name, params);
    }

    public void registerListener(EventListener listener) {
        delegate.zza(listener);
    }

    public void setDefaultEventParameters(Bundle params) {
        delegate.zza(params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        delegate.zza(origin, name, value, true);
    }

    public final void setDataCollectionEnabled(boolean enabled) {
        delegate.zza(enabled);
    }
}
