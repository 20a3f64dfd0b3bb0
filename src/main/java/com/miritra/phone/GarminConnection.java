/*
 * Runs one Connect IQ sharing session on the main thread. It loads saved report history on a
 * background worker, starts the SDK, lists the known watches, lets the caller pick one and checks
 * that the watch app is installed. It then imports each incoming report on the worker and sends a
 * receipt back to the watch. Every asynchronous callback captures the epoch that was current when
 * it was scheduled and is dropped once disconnect has advanced it. At most one timeout is pending
 * at a time. Call allowAndDiscover first, then choose with an identifier from devices();
 * disconnect may be called at any point.
 */
package com.miritra.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.miritra.core.garmin.GarminAndroidDevice;
import com.miritra.core.garmin.GarminImportReceipt;
import com.miritra.core.garmin.GarminReportStore;
import com.miritra.core.garmin.GarminWireMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class GarminConnection {
    /**
     * Compared against application ids only after their hyphens are removed, ignoring case, in
     * sameApp and onApplicationNotInstalled.
     */
    static final String APP_ID = "YOUR_CONNECT_IQ_APP_ID";
    private final Context context;
    /**
     * Runs synchronously after every status update, so the UI can re-read the state through the
     * accessors.
     */
    private final Runnable changed;
    /**
     * SDK listeners and worker tasks post back through this handler, so session fields are only
     * read and written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectIQ.IQConnectType transport;
    private GarminReportStore store;
    private boolean allowed;
    private boolean needsConnect;
    private boolean ready;
    /**
     * Reports handed to the worker whose results have not yet been applied; receive uses it to cap
     * in-flight work at 8.
     */
    private int pendingReports;
    /**
     * Session generation: disconnect increments it, and callbacks compare it against the value
     * they captured to detect that they are stale.
     */
    private long epoch;
    private ConnectIQ sdk;
    private List<IQDevice> candidates = List.of();
    private IQDevice selected;
    private IQApp app;
    /**
     * The single pending timeout, or null; deadline replaces it and stopDeadline clears it.
     */
    private Runnable deadline;
    private String status = "Garmin sharing is off.";

    GarminConnection(Context context, Runnable changed) {
        this(context, null, changed);
    }

    GarminConnection(Context context, GarminReportStore store, Runnable changed) {
        this(context, store, changed, ConnectIQ.IQConnectType.WIRELESS);
    }

    GarminConnection(Context context, GarminReportStore store, Runnable changed, ConnectIQ.IQConnectType transport) {
        // Keeps the application context rather than the caller's context, because it is held for
        // the life of this object and passed to the SDK and the disk store.
        this.context = context.getApplicationContext();
        this.store = store;
        this.changed = changed;
        this.transport = Objects.requireNonNull(transport);
    }

    /**
     * The store can only be swapped while sharing is off, because running sessions and worker
     * tasks capture the current store.
     */
    void useHistory(GarminReportStore next) {
        mainThread();
        if (allowed) throw new IllegalStateException("Disconnect first");
        store = next;
    }

    boolean allowed() { return allowed; }
    boolean needsConnect() { return needsConnect; }
    boolean ready() { return ready; }
    String status() { return status; }
    /**
     * Returns a snapshot of the selectable watches; it is empty before discovery, after choose and
     * after disconnect.
     */
    List<Device> devices() {
        return candidates.stream()
            .map(d -> new Device(d.getDeviceIdentifier(), name(d)))
            .toList();
    }

    /**
     * Trims the friendly name and caps it at 100 characters; for example "  Fenix 7  " becomes
     * "Fenix 7", and a null or blank name becomes "Garmin watch".
     */
    private static String name(IQDevice device) {
        String value = device.getFriendlyName();
        return value == null || value.isBlank()
            ? "Garmin watch"
            : value.strip().substring(0, Math.min(value.strip().length(), 100));
    }

    private static void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Use the main thread");
        }
    }

    /**
     * For example, a callback that captured run 3 stops acting once a disconnect has moved epoch
     * to 4, even if sharing was allowed again afterwards.
     */
    private boolean current(long run) { return allowed && epoch == run; }
    private void status(String value) { status = value; changed.run(); }
    private void stopDeadline() {
        if (deadline != null) {
            main.removeCallbacks(deadline);
            deadline = null;
        }
    }
    /**
     * When the timer fires for a still-current session, it disconnects and then sets the given
     * message, which replaces disconnect's generic status.
     */
    private void deadline(long run, long delay, String value) {
        stopDeadline();
        deadline = () -> {
            if (current(run)) {
                disconnect();
                status(value);
            }
        };
        main.postDelayed(deadline, delay);
    }

    void allowAndDiscover() {
        mainThread();
        // Disconnecting first increments epoch, so the run captured below belongs to this new
        // session and every callback from an earlier session is ignored.
        disconnect();
        allowed = true;
        needsConnect = false;
        long run = epoch;
        status("Preparing saved Garmin reports…");
        GarminReportStore preparation = store;
        // History loading does file I/O, so it runs on the shared single-thread worker, and only
        // its outcome is posted back to the main thread.
        GarminHistoryIO.worker.execute(() -> {
            GarminReportStore prepared = preparation;
            try {
                // With no store configured, a fresh disk-backed store is created; an existing
                // store is reloaded from disk instead.
                if (prepared == null) prepared = new GarminReportStore(new GarminReportDisk(context));
                else prepared.reload();
            } catch (Exception ex) {
                main.post(() -> {
                    if (current(run)) {
                        disconnect();
                        status("Saved Garmin history is unavailable. Sharing stays off.");
                    }
                });
                return;
            }
            GarminReportStore loaded = prepared;
            main.post(() -> {
                if (!current(run)) return;
                // The loaded store is adopted only if the session is still current, so a cancelled
                // start cannot replace the history.
                store = loaded;
                initialize(run);
            });
        });
    }

    private void initialize(long run) {
        // SDK start-up gets 30 seconds; discover replaces this timeout with the five-minute
        // selection window.
        deadline(run, 30_000L, "Garmin Connect did not respond. Sharing is off; try again.");
        status("Looking for watches in Garmin Connect…");
        try {
            sdk = ConnectIQ.getInstance(context, transport);
            sdk.initialize(context, false, new ConnectIQ.ConnectIQListener() {
                @Override public void onSdkReady() {
                    main.post(() -> { if (current(run)) discover(run); });
                }
                @Override public void onInitializeError(ConnectIQ.IQSdkErrorStatus error) {
                    main.post(() -> {
                        if (!current(run)) return;
                        // Only a missing or outdated Garmin Connect sets needsConnect. It is set
                        // after disconnect because disconnect clears it.
                        boolean install = error == ConnectIQ.IQSdkErrorStatus.GCM_NOT_INSTALLED
                            || error == ConnectIQ.IQSdkErrorStatus.GCM_UPGRADE_NEEDED;
                        disconnect();
                        needsConnect = install;
                        status(install
                            ? "Install or update Garmin Connect, pair your watch there, then choose Allow again."
                            : "Garmin Connect is unavailable. Sharing is off; try again later.");
                    });
                }
                @Override public void onSdkShutDown() {
                    main.post(() -> {
                        if (current(run)) {
                            disconnect();
                            status("Garmin Connect stopped. Sharing is off.");
                        }
                    });
                }
            });
        } catch (Exception ex) {
            disconnect();
            status("Garmin Connect could not start. Sharing is off.");
        }
    }

    private void discover(long run) {
        try {
            List<IQDevice> known = sdk.getKnownDevices();
            if (known == null) known = List.of();
            // More than 32 known watches is treated like any other listing failure, through the
            // catch below.
            if (known.size() > 32) throw new IllegalArgumentException("Too many watches");
            // Removes repeated identifiers while keeping first-seen order; for ids 7, 9, 7 the
            // list is [7, 9], and slot 7 holds the later object.
            Map<Long, IQDevice> unique = new LinkedHashMap<>();
            for (IQDevice device : known) {
                if (device != null) unique.put(device.getDeviceIdentifier(), device);
            }
            candidates = List.copyOf(unique.values());
            // Gives the user five minutes to pick a watch before the session ends.
            deadline(run, 5 * 60_000L, "Watch selection expired. Choose Allow to try again.");
            status(candidates.isEmpty()
                ? "No watches found. Pair your watch in Garmin Connect, then try again."
                : "Choose the watch whose finished reports you want to receive.");
        } catch (Exception ex) {
            if (current(run)) {
                disconnect();
                status("Unable to list watches. Open Garmin Connect and try again.");
            }
        }
    }

    /**
     * Ignored unless the SDK is ready and no watch is selected yet; an identifier that is not
     * listed is ignored without a status change.
     */
    void choose(long identifier) {
        mainThread();
        if (!allowed || sdk == null || selected != null) return;
        IQDevice device = candidates.stream()
            .filter(value -> value.getDeviceIdentifier() == identifier)
            .findFirst().orElse(null);
        if (device == null) return;
        selected = device;
        // Clearing the candidates and setting selected makes a second choose call a no-op for this
        // session.
        candidates = List.of();
        // Choosing keeps the same session, so callbacks registered here share the epoch captured
        // by allowAndDiscover.
        long run = epoch;
        deadline(run, 30_000L, "Watch did not respond. Sharing is off; try again.");
        status("Checking Miritra on the selected watch…");
        try {
            // Any status other than CONNECTED for this watch ends the whole session.
            sdk.registerForDeviceEvents(device, (eventDevice, value) -> main.post(() -> {
                if (current(run) && same(eventDevice, device) && value != IQDevice.IQDeviceStatus.CONNECTED) {
                    disconnect();
                    status("Watch disconnected. Choose Allow to reconnect; saved reports remain.");
                }
            }));
            // Checked after registering so a watch that is already disconnected fails at once
            // instead of waiting for an event.
            if (sdk.getDeviceStatus(device) != IQDevice.IQDeviceStatus.CONNECTED) {
                disconnect();
                status("Watch is not connected. Reconnect it in Garmin Connect first.");
                return;
            }
            sdk.getApplicationInfo(APP_ID, device, new ConnectIQ.IQApplicationInfoListener() {
                @Override public void onApplicationInfoReceived(IQApp next) {
                    main.post(() -> {
                        // Drops replies from stale sessions, from a watch other than the selected
                        // one, or about a different application.
                        if (!current(run) || !same(selected, device) || !sameApp(next)) return;
                        if (next.getStatus() != IQApp.IQAppStatus.INSTALLED) {
                            String message = switch (next.getStatus()) {
                                case NOT_INSTALLED -> "Install the compatible Miritra development build on this watch first. Sharing is off.";
                                case NOT_SUPPORTED -> "This Miritra build is not supported on the selected watch. Sharing is off.";
                                default -> "Garmin could not confirm Miritra on this watch. Sharing is off; check Garmin Connect and try again.";
                            };
                            disconnect();
                            status(message);
                            return;
                        }
                        try {
                            app = next;
                            sdk.registerForAppEvents(device, next, (sender, appValue, messages, messageStatus) ->
                                main.post(() -> receive(run, sender, appValue, messages, messageStatus)));
                            // Once ready, the timeout is stopped, so the session waits for watch
                            // messages with no time limit.
                            ready = true;
                            stopDeadline();
                            status("Ready. Finish a match on the watch, then use Send to phone. Keep this screen open.");
                        } catch (Exception ex) {
                            disconnect();
                            status("Watch messages could not start. Sharing is off.");
                        }
                    });
                }

                @Override public void onApplicationNotInstalled(String identifier) {
                    main.post(() -> {
                        if (current(run) && same(selected, device)
                            && identifier != null
                            && identifier.replace("-", "").equalsIgnoreCase(APP_ID)) {
                            disconnect();
                            status("Install the compatible Miritra development build on this watch first. Sharing is off.");
                        }
                    });
                }
            });
        } catch (Exception ex) {
            disconnect();
            status("Selected watch is unavailable. Sharing is off.");
        }
    }

    /**
     * Validates a message batch from the watch, encodes each message on the main thread, imports
     * it on the worker, then shows the result and sends a receipt to the watch.
     */
    private void receive(
        long run,
        IQDevice sender,
        IQApp appValue,
        List<Object> messages,
        ConnectIQ.IQMessageStatus status
    ) {
        // Batches from stale sessions, other watches or other applications, and batches that were
        // not delivered successfully, are dropped without a status change.
        if (!current(run) || !ready || !same(sender, selected) || !sameApp(appValue)
            || status != ConnectIQ.IQMessageStatus.SUCCESS) return;
        // The whole batch is rejected if it is null or holds more than 4 messages.
        if (messages == null || messages.size() > 4) {
            status("Watch message batch rejected; retry from the watch.");
            return;
        }
        // For example, with 6 reports pending, a batch of 3 (total 9) is rejected whole, while a
        // batch of 2 (total 8) is accepted.
        if (pendingReports + messages.size() > 8) {
            status("Watch reports are still being saved. Retry Send to phone shortly.");
            return;
        }
        for (Object message : messages) {
            byte[] data;
            try {
                // An encoding failure skips only this message; the rest of the batch is still
                // processed.
                data = GarminWireMessage.encode(message);
            } catch (Exception ex) {
                status("Watch report could not be processed. It remains available on the watch.");
                continue;
            }
            // The worker runs later, so the watch, app and store are captured now, before
            // disconnect can clear the fields.
            IQDevice device = selected;
            IQApp localApp = app;
            GarminReportStore history = store;
            // Incremented here and decremented only in the posted main-thread callbacks below.
            pendingReports++;
            GarminHistoryIO.worker.execute(() -> {
                GarminImportReceipt receipt;
                try {
                    // The report owner is derived from the watch identifier, and the sanitized
                    // watch name is stored with the report.
                    receipt = GarminImportReceipt.receive(
                        data, GarminAndroidDevice.reportOwner(device.getDeviceIdentifier()), name(device), history);
                } catch (Exception ex) {
                    main.post(() -> {
                        if (current(run)) {
                            pendingReports--;
                            status("Watch report could not be processed. It remains available on the watch.");
                        }
                    });
                    return;
                }
                main.post(() -> {
                    // The result is applied only if the same session is still ready with the same
                    // watch; otherwise disconnect has already reset the counter to 0.
                    if (!current(run) || !ready || !same(device, selected)) return;
                    pendingReports--;
                    status(
                        switch (receipt.result()) {
                            case "saved" -> "Finished Garmin report saved on this phone.";
                            case "duplicate" -> "Report was already saved.";
                            case "deleted" -> "Previously cleared report remains deleted.";
                            default -> "Report could not be saved. Retry from the watch.";
                        });
                    // The receipt echoes the import's transfer ID and result string, so the watch
                    // can match it to the report it sent.
                    Map<String, Object> reply = Map.of(
                        "schemaVersion", 2,
                        "kind", "garminImportResult",
                        "transferID", receipt.transferID(),
                        "result", receipt.result());
                    try {
                        // The send callback reports only failures; a successful delivery leaves
                        // the saved-report status in place.
                        sdk.sendMessage(device, localApp, reply, (replyDevice, replyApp, replyStatus) ->
                            main.post(() -> {
                                if (current(run) && ready && same(replyDevice, selected) && sameApp(replyApp)
                                    && replyStatus != ConnectIQ.IQMessageStatus.SUCCESS) {
                                    status("Phone processed the report, but its receipt did not reach the watch. Retry Send to phone.");
                                }
                            }));
                    } catch (Exception ex) {
                        status("Phone processed the report, but its receipt did not reach the watch. Retry Send to phone.");
                    }
                });
            });
        }
    }

    /**
     * Compares watches by identifier only; a null on either side never matches.
     */
    private static boolean same(IQDevice left, IQDevice right) {
        return left != null && right != null
            && left.getDeviceIdentifier() == right.getDeviceIdentifier();
    }

    /**
     * Accepts an app only when its hyphen-free id equals APP_ID ignoring case; a null app or a
     * null id is rejected.
     */
    private static boolean sameApp(IQApp value) {
        return value != null && value.getApplicationId() != null
            && value.getApplicationId().replace("-", "").equalsIgnoreCase(APP_ID);
    }

    /**
     * Safe to call repeatedly: each call still increments epoch, resets the session fields to
     * their initial values and sets the off status.
     */
    void disconnect() {
        mainThread();
        stopDeadline();
        epoch++;
        allowed = false;
        ready = false;
        needsConnect = false;
        pendingReports = 0;
        candidates = List.of();
        selected = null;
        app = null;
        ConnectIQ previous = sdk;
        // The field is cleared before shutdown so nothing reuses the old SDK. Shutdown errors are
        // ignored so the reset always reaches the final status.
        sdk = null;
        if (previous != null) {
            try { previous.unregisterAllForEvents(); } catch (Exception ignored) {}
            try { previous.shutdown(context); } catch (Exception ignored) {}
        }
        status("Garmin sharing is off. Saved reports remain on this phone.");
    }

    /**
     * The identifier is the value to pass to choose; the name is the sanitized display name.
     */
    record Device(long identifier, String name) {}
}
