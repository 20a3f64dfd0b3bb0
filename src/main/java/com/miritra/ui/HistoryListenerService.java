/*
 * Receives data-item change events from the Wearable layer and passes the changed items on to the
 * transport, frozen so that they outlive the event buffer.
 */
package com.miritra.ui;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

public final class HistoryListenerService extends WearableListenerService {
    @Override
    public void onDataChanged(DataEventBuffer events) {
        ArrayList<DataItem> snapshot = new ArrayList<>();
        for (DataEvent event : events) {
            // Once 64 items are held, any further event ends the call without handing anything on.
            if (snapshot.size() >= 64) {
                return;
            }
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                snapshot.add(event.getDataItem().freeze());
            }
        }
        if (!snapshot.isEmpty()) {
            HistoryTransport.changed(this, snapshot);
        }
    }
}
