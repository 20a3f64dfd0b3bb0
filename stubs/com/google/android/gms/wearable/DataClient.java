/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every node's data items live in one store for the whole process, keyed wear://NODE/PATH, so a
 * paired device is a second DataClient made with its own node id.
 */
public final class DataClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;
    private static final Map<String, DataItem> STORE = new TreeMap<>();
    private final String node;

    /**
     * The constructor is public here so that tests can make a second node's client; Play services
     * hands out clients only through Wearable.
     */
    public DataClient(String node) { this.node = node; }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Task.of(() -> {
            Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(node)
                    .path(request.path).build();
            DataItem item = new DataItem(uri, request.map.copy());
            // Storing an item calls no WearableListenerService here, unlike Play services, which
            // reports the change to listeners as a DataEvent.
            synchronized (STORE) { STORE.put(uri.toString(), item); }
            return item.freeze();
        });
    }

    /** The authority "*" stands for every node. */
    public Task<DataItemBuffer> getDataItems(Uri uri, int filter) {
        return Task.of(() -> {
            List<DataItem> found = new ArrayList<>();
            synchronized (STORE) {
                for (DataItem item : STORE.values()) {
                    if (matches(item.getUri(), uri, filter)) found.add(item.freeze());
                }
            }
            return new DataItemBuffer(found);
        });
    }

    public Task<Integer> deleteDataItems(Uri uri) { return deleteDataItems(uri, FILTER_LITERAL); }

    public Task<Integer> deleteDataItems(Uri uri, int filter) {
        return Task.of(() -> {
            int count = 0;
            synchronized (STORE) {
                for (Iterator<DataItem> items = STORE.values().iterator(); items.hasNext();) {
                    if (matches(items.next().getUri(), uri, filter)) {
                        items.remove();
                        count++;
                    }
                }
            }
            return count;
        });
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        // The bytes come straight from the asset in memory, and no file descriptor is opened.
        return Task.of(() -> new GetFdForAssetResponse(asset.data));
    }

    private static boolean matches(Uri item, Uri query, int filter) {
        String host = query.getAuthority();
        if (!"*".equals(host) && !item.getAuthority().equals(host)) return false;
        String path = query.getPath() == null ? "" : query.getPath();
        return filter == FILTER_PREFIX ? item.getPath().startsWith(path) : item.getPath().equals(path);
    }

    public static final class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) { this.data = data; }

        public InputStream getInputStream() { return new ByteArrayInputStream(data); }

        public void release() {}
    }
}
