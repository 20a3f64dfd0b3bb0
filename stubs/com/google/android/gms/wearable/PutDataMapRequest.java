/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) { this.path = path; }

    public static PutDataMapRequest create(String path) { return new PutDataMapRequest(path); }

    public DataMap getDataMap() { return map; }

    public PutDataRequest asPutDataRequest() { return new PutDataRequest(path, map.copy()); }
}
