/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public final class NodeClient {
    public Task<Node> getLocalNode() { return Task.of(() -> new Node(Wearable.LOCAL_NODE)); }
}
