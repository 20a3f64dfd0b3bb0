/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class DataMapItem {
    private final DataMap map;

    private DataMapItem(DataMap map) { this.map = map; }

    public static DataMapItem fromDataItem(DataItem item) { return new DataMapItem(item.map); }

    public DataMap getDataMap() { return map; }
}
