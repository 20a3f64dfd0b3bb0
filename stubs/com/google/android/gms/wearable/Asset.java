/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

public final class Asset {
    final byte[] data;

    private Asset(byte[] data) { this.data = data.clone(); }

    public static Asset createFromBytes(byte[] data) { return new Asset(data); }
}
