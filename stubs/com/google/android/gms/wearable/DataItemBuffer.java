/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

public final class DataItemBuffer implements Iterable<DataItem>, Closeable {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) { this.items = List.copyOf(items); }

    public int getCount() { return items.size(); }

    @Override public Iterator<DataItem> iterator() { return items.iterator(); }

    /**
     * There is nothing to free here, whereas Play services releases the buffer's data.
     */
    @Override public void close() {}
}
