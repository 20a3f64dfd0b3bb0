/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";
    final String path;
    final DataMap map;

    PutDataRequest(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }

    /** Delivery is immediate in the stand-in, so urgency changes nothing. */
    public PutDataRequest setUrgent() { return this; }
}
