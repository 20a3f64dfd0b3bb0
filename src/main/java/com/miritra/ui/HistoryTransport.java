/*
 * Moves shared history between this device and paired ones through the Wearable data layer. Each
 * device publishes its outbound packet as a data item at a snapshot path, with the packet carried
 * as an asset. It then reads the items of all nodes, hands them to HistoryInbox with the
 * repository as store, and answers accepted items with ack items. All network work runs on one
 * background thread, so syncs, disables and incoming changes never overlap. Each outcome is left
 * in a status text and announced by a package-local broadcast.
 */
package com.miritra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.miritra.core.sync.HistoryInbox;
import com.miritra.core.sync.HistoryState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class HistoryTransport {
    public static final String ROOT = "/miritra/history/v1/";
    public static final String CHANGED = "com.miritra.HISTORY_CHANGED";
    /**
     * A single worker thread keeps the blocking Tasks.await calls off the main thread and runs
     * jobs one at a time in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * The worker writes this and other threads read it, hence volatile. It stays empty until the
     * first job ends.
     */
    private static volatile String status = "";

    private HistoryTransport() { }

    public static String status() {
        return status;
    }

    private static boolean watch(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WATCH);
    }

    private static <T> T await(Task<T> task) throws Exception {
        // Every data-layer call blocks for at most 15 seconds and then throws, which lands in the
        // caller's catch.
        return Tasks.await(task, 15, TimeUnit.SECONDS);
    }

    private static void notifyChange(Context context) {
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    }

    private static void available(Context context) throws IOException {
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Play services unavailable");
        }
    }

    private static void publish(Context context) throws Exception {
        HistoryState state = new HistoryRepository(context).read();
        if (!state.enabled) {
            return;
        }
        // The packet depends on whether this device is a watch. Its digest is stored as a plain
        // field beside the encoded packet asset, and the item path ends in this state's source.
        HistoryState.Packet packet = state.outbound(watch(context));
        PutDataMapRequest request = PutDataMapRequest.create(
                ROOT + "snapshot/" + state.source);
        request.getDataMap().putString("digest", packet.digest());
        request.getDataMap().putAsset("history", Asset.createFromBytes(packet.encode()));
        await(Wearable.getDataClient(context).putDataItem(
                request.asPutDataRequest().setUrgent()));
    }

    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            try {
                // Nothing happens while sharing is off, but the finally block still broadcasts so
                // that listeners refresh.
                if (!new HistoryRepository(app).read().enabled) return;
                available(app);
                // Publishing both before and after receiving sends the current state first and
                // then the state as changed by the incoming items.
                publish(app);
                HistoryInbox.Result result;
                try (DataItemBuffer snapshots = await(Wearable.getDataClient(app)
                        .getDataItems(Uri.parse("wear://*" + ROOT), DataClient.FILTER_PREFIX))) {
                    if (snapshots.getCount() > 64) {
                        throw new IOException("Too many history items");
                    }
                    ArrayList<DataItem> items = new ArrayList<>();
                    for (DataItem item : snapshots) {
                        items.add(item);
                    }
                    // Processing stays inside the try because the buffered items are only valid
                    // until the buffer is closed.
                    result = receive(app, items);
                }
                publish(app);
                status = result.failed() > 0 || result.pending() > 0
                        ? "Some shared items are still pending. Saved reports are kept. Try Sync now again."
                        : "Sync requested. Reports stay queued until a paired device saves them.";
            } catch (Exception ignored) {
                status = "Could not sync now. Saved reports are kept; reconnect and try again.";
            } finally {
                notifyChange(app);
            }
        });
    }

    public static void disable(Context context) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            try {
                HistoryState state = new HistoryRepository(app).read();
                // This runs only once the state is already switched off. It then removes this
                // node's snapshot item and every ack item under this source's ack prefix.
                if (state.enabled) return;
                available(app);
                String node = await(Wearable.getNodeClient(app).getLocalNode()).getId();
                Uri snapshotUri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME)
                        .authority(node).path(ROOT + "snapshot/" + state.source).build();
                await(Wearable.getDataClient(app).deleteDataItems(snapshotUri));
                Uri ackPrefix = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME)
                        .authority(node).path(ROOT + "ack/" + state.source + "/").build();
                await(Wearable.getDataClient(app).deleteDataItems(
                        ackPrefix, DataClient.FILTER_PREFIX));
                status = "History sharing is off. Paired copies already saved remain available.";
            } catch (Exception ignored) {
                status = "History sharing is off. Previously queued or saved paired copies may remain.";
            } finally {
                notifyChange(app);
            }
        });
    }

    /**
     * Runs on the listener's thread and waits up to 55 seconds for the worker, so the service
     * callback returns only after the items are handled or the wait ends. A timeout leaves the job
     * queued or running, and the job's own status may later replace the pending message. A clean
     * result leaves the status untouched.
     */
    static void changed(Context context, List<DataItem> snapshot) {
        Context app = context.getApplicationContext();
        try {
            WORK.submit(() -> {
                try {
                    available(app);
                    HistoryInbox.Result result = receive(app, snapshot);
                    publish(app);
                    if (result.failed() > 0 || result.pending() > 0) {
                        status = "Some shared items are still pending. Reopen History sync to retry.";
                    }
                } catch (Exception ignored) {
                    status = "Could not save shared history. Reopen History sync and try again.";
                } finally {
                    notifyChange(app);
                }
            }).get(55, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            status = "History sync is pending. Reopen History sync to retry.";
        }
    }

    private static HistoryInbox.Result receive(Context context, List<DataItem> snapshot) throws Exception {
        ArrayList<HistoryInbox.Incoming> incoming = new ArrayList<>();
        for (DataItem item : snapshot) {
            // Each item is wrapped lazily: its map is read only when HistoryInbox asks for it, and
            // the asset bytes only when that item's nested supplier runs.
            incoming.add(() -> {
                DataMap map = DataMapItem.fromDataItem(item).getDataMap();
                return new HistoryInbox.Item(item.getUri().getPath(),
                        map.getString("digest"), () -> asset(context, map.getAsset("history")));
            });
        }
        return HistoryInbox.process(incoming, new HistoryRepository(context),
                watch(context), (source, id, digest) -> {
                    PutDataMapRequest put = PutDataMapRequest.create(
                            ROOT + "ack/" + source + "/" + id);
                    put.getDataMap().putString("digest", digest);
                    await(Wearable.getDataClient(context).putDataItem(
                            put.asPutDataRequest().setUrgent()));
                });
    }

    private static byte[] asset(Context context, Asset asset) throws Exception {
        if (asset == null) throw new IOException("History asset missing");
        DataClient.GetFdForAssetResponse response =
                await(Wearable.getDataClient(context).getFdForAsset(asset));
        try (InputStream input = response.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("History asset unavailable");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Caps the asset at 4,194,432 bytes; the chunk that would pass the cap fails the
                // whole read.
                if (output.size() + count > 4_194_432) {
                    throw new IOException("History asset too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // Releasing in finally frees the response even when reading fails or the stream was
            // null.
            response.release();
        }
    }
}
