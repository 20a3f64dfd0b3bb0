/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;
    private final int type;
    private final DataItem item;

    /** What the data layer hands a listener when an item changes on any node. */
    public DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() { return type; }

    public DataItem getDataItem() { return item; }
}
