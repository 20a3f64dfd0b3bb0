/* Stand-in for the Garmin Connect IQ mobile SDK: the real one is not served and needs the Garmin Connect app and a paired watch. */
package com.garmin.android.connectiq;

public final class IQApp {
    private final String id;
    private final IQAppStatus status;

    IQApp(String id, IQAppStatus status) {
        this.id = id;
        this.status = status;
    }

    public String getApplicationId() { return id; }

    public IQAppStatus getStatus() { return status; }

    public enum IQAppStatus { UNKNOWN, INSTALLED, NOT_INSTALLED, NOT_SUPPORTED }
}
