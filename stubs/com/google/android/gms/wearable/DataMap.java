/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
    /**
     * Only strings and assets are kept here, whereas Play services' DataMap holds many more types.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putAsset(String key, Asset value) { values.put(key, value); }
    public String getString(String key) { return values.get(key) instanceof String text ? text : null; }
    public Asset getAsset(String key) { return values.get(key) instanceof Asset asset ? asset : null; }

    DataMap copy() {
        DataMap copy = new DataMap();
        copy.values.putAll(values);
        return copy;
    }
}
