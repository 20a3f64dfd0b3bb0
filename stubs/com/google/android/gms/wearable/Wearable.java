/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    /** This device's node id, fixed for the process. */
    static final String LOCAL_NODE = Long.toHexString(Double.doubleToLongBits(Math.random()));

    private Wearable() {}

    public static DataClient getDataClient(Context context) { return new DataClient(LOCAL_NODE); }

    public static NodeClient getNodeClient(Context context) { return new NodeClient(); }
}
