/*
 * Checks finished-match history sharing between this phone and a second data-layer node named
 * watchnode. Items live under ROOT: snapshot/<source> carries a digest and an encoded history
 * asset, and ack/<from>/<to> carries the digest being acknowledged. The test enables sharing from
 * Settings, waits for the phone's snapshot, then has the watch publish a snapshot and an ack and
 * checks that Sync now adopts the watch's history and acknowledges it. A cleared watch snapshot is
 * then delivered through HistoryListenerService.onDataChanged, and turning sharing off must remove
 * every item the phone published.
 */
package com.miritra.ui;

import static com.miritra.Screens.click;
import static com.miritra.Screens.positive;
import static com.miritra.Screens.texts;
import static com.miritra.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.miritra.core.Archive;
import com.miritra.core.Match;
import com.miritra.core.sync.HistoryState;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {
    private static final String ROOT = "/miritra/history/v1/";
    private final Context context = RuntimeEnvironment.getApplication();
    /** The paired watch, a second node in the same data layer. */
    private final DataClient watch = new DataClient("watchnode");

    /**
     * A match created, started and finished at fixed times, so it lands in the finished history
     * with a 0–0 score.
     */
    private static Match finished(String home, String away) {
        return Match.create(home, away, 12, 30, 5, false, 1_000L).start(2_000L).finish(3_000L);
    }

    private static int count(String path) throws Exception {
        try (DataItemBuffer items = Tasks.await(new DataClient("reader").getDataItems(
                Uri.parse("wear://*" + ROOT + path), DataClient.FILTER_PREFIX), 1, TimeUnit.SECONDS)) {
            return items.getCount();
        }
    }

    /**
     * Publishes from the watch node. The asset is attached only when bytes are given, so an ack is
     * written with just a digest.
     */
    private DataItem put(String path, String digest, byte[] asset) throws Exception {
        PutDataMapRequest request = PutDataMapRequest.create(ROOT + path);
        request.getDataMap().putString("digest", digest);
        if (asset != null) request.getDataMap().putAsset("history", Asset.createFromBytes(asset));
        return Tasks.await(watch.putDataItem(request.asPutDataRequest()), 1, TimeUnit.SECONDS);
    }

    @Test
    public void syncPublishesThisDeviceAndTakesThePairedWatchAndItsChanges() throws Exception {
        new HistoryRepository(context).save(Archive.empty(), Archive.empty().save(finished("Hawks", "Owls")));
        MatchActivity activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
        click(activity, "Settings");
        click(activity, "History sync");
        click(activity, "Enable history sharing");
        positive();
        HistoryState phone = new HistoryRepository(context).read();
        // A read that fails or times out counts as not yet published, so until keeps polling
        // instead of failing the test.
        until(() -> {
            try { return count("snapshot/" + phone.source) == 1; } catch (Exception e) { return false; }
        });
        assertTrue(texts(activity).contains("Waiting for a paired device to save the current finished history."));

        Match watchMatch = finished("Lions", "Bears");
        HistoryState watchState = HistoryState.fresh(Archive.empty().save(watchMatch));
        HistoryState.Packet packet = watchState.outbound(true);
        put("snapshot/" + watchState.source, packet.digest(), packet.encode());
        // The watch acknowledges the digest of the phone's current outbound packet. This is what
        // lets the screen report that a paired device saved the current history.
        put("ack/" + watchState.source + "/" + phone.source, phone.outbound(false).digest(), null);
        click(activity, "Sync now");
        until(() -> texts(activity).contains("Current finished history was saved by a paired device."));
        until(() -> {
            try { return count("ack/" + phone.source + "/" + watchState.source) == 1; } catch (Exception e) { return false; }
        });
        click(activity, "Back to Settings");
        click(activity, "Back to match");
        click(activity, "Match history");
        // Peer histories are listed under the first 8 characters of the watch's source id.
        assertTrue(texts(activity).contains("Watch · " + watchState.source.substring(0, 8)));
        assertTrue(texts(activity).contains("Lions 0–0 Bears"));

        // The watch clears its history; the change reaches this phone through the listener.
        HistoryState.Packet cleared = watchState.clearFinished().outbound(true);
        DataItem item = put("snapshot/" + watchState.source, cleared.digest(), cleared.encode());
        HistoryListenerService service = Robolectric.buildService(HistoryListenerService.class).create().get();
        // The event is handed straight to the service built here rather than through the data
        // layer, so only the listener's handling of a changed snapshot is tested.
        service.onDataChanged(new DataEventBuffer(List.of(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        until(() -> !texts(activity).contains("Lions 0–0 Bears"));
        assertTrue(texts(activity).contains("Hawks 0–0 Owls"));
        // After the clear, the stored peer entry for the watch holds no matches, while the phone's
        // own Hawks match stays listed. The phone's local deleted set must also be non-empty.
        assertEquals(Archive.empty().matches, new HistoryRepository(context).read().peers.get(watchState.source).history().matches);
        assertFalse(new HistoryRepository(context).read().local.deleted.isEmpty());

        click(activity, "History sync");
        click(activity, "Turn off history sharing");
        positive();
        until(() -> {
            // The ack count uses the prefix ack/<phone source>/, so it must reach zero for acks to
            // every peer, not only the watch.
            try { return count("snapshot/" + phone.source) == 0 && count("ack/" + phone.source + "/") == 0; } catch (Exception e) { return false; }
        });
        assertTrue(texts(activity).contains("Enable history sharing"));
    }
}
