/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class Node {
    private final String id;

    Node(String id) { this.id = id; }

    public String getId() { return id; }
}
