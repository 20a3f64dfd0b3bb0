/* Stand-in for the Garmin Connect IQ mobile SDK: the real one is not served and needs the Garmin Connect app and a paired watch. */
package com.garmin.android.connectiq;

public final class IQDevice {
    private final long identifier;
    private final String name;

    /** A watch paired in Garmin Connect. */
    public IQDevice(long identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public long getDeviceIdentifier() { return identifier; }

    public String getFriendlyName() { return name; }

    public enum IQDeviceStatus { NOT_PAIRED, NOT_CONNECTED, CONNECTED, UNKNOWN }
}
