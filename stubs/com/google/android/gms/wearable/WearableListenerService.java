/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    /**
     * No binder is given here, so nothing delivers events to onDataChanged, unlike in Play
     * services.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onDataChanged(DataEventBuffer events) {}
}
