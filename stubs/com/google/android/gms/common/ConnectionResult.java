/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
