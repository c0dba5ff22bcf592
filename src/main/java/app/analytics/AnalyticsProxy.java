/*
 * Wraps a zzdf measurement object and exposes named methods that each forward their arguments
 * straight to one of its zza or zzb overloads, returning any result unchanged. The proxy keeps no
 * other state, so every call acts on the one instance given to the constructor.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdf;

import com.google.android.gms.internal.measurement.zzdf.OnEventListener;

import java.util.List;
import java.util.Map;

public class AnalyticsProxy {
    private final zzdf measurement;

    public AnalyticsProxy(zzdf mm) {
        measurement = mm;
    }


    public void setUserProperty(String origin, String name, Object value) {

        // The fourth argument is fixed to true for every call made through this method.
        measurement.zza(origin, name, value, true);
    }

    public void logEvent(String origin, String name, Bundle param) {
        measurement.zza(origin, name, param);
    }

    public List<Bundle> getConditionalUserProperties(String origin, String param) {
        return measurement.zza(origin, param);
    }

    public int getMaxUserProperties(String origin) {
        return measurement.zza(origin);
    }

    public Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
        return measurement.zza(origin, prefix, includeInternal);
    }

    public void clearConditionalUserProperty(String origin, String name, Bundle prop) {
        measurement.zzb(origin, name, prop);
    }

    public void registerEventListener(EventListener eventListener) {
        measurement.zza(eventListener);
    }

    /**
     * This method and setDataCollectionEnabled both call zza with one argument; the compiler picks
     * the overload by static type, Bundle here and boolean there.
     */
    public void setConditionalUserProperty(Bundle prop) {
        measurement.zza(prop);
    }

    public final void setDataCollectionEnabled(boolean prop) {
        measurement.zza(prop);
    }

    public interface EventListener extends OnEventListener { }
}
