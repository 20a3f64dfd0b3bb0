/* Stand-in for the Garmin Connect IQ mobile SDK: the real one is not served and needs the Garmin Connect app and a paired watch. */
package com.garmin.android.connectiq;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SDK instance for the process. Watches paired through pair() are the known devices, all
 * connected, each with the app installed under whatever id is asked for. A watch sends with
 * send(), and what the app sends back is kept for sent().
 */
public final class ConnectIQ {
    private static final ConnectIQ INSTANCE = new ConnectIQ();
    private static final List<IQDevice> PAIRED = new ArrayList<>();
    private static final Map<Long, List<Object>> SENT = new HashMap<>();
    private final Map<Long, IQApplicationEventListener> appListeners = new HashMap<>();
    private final Map<Long, String> appIds = new HashMap<>();

    private ConnectIQ() {}

    public static ConnectIQ getInstance(Context context, IQConnectType type) { return INSTANCE; }

    /**
     * pair, sent and send exist only in this stub, so that tests can play the watch's part; the
     * Connect IQ SDK has none of them.
     */
    public static synchronized void pair(IQDevice device) { PAIRED.add(device); }

    public static synchronized List<Object> sent(IQDevice device) {
        return List.copyOf(SENT.getOrDefault(device.getDeviceIdentifier(), List.of()));
    }

    /** The watch's app sends messages; they reach the listener registered for that watch. */
    public static void send(IQDevice device, List<Object> messages) {
        IQApplicationEventListener listener;
        String id;
        synchronized (ConnectIQ.class) {
            listener = INSTANCE.appListeners.get(device.getDeviceIdentifier());
            id = INSTANCE.appIds.get(device.getDeviceIdentifier());
        }
        if (listener != null) {
            listener.onMessageReceived(device, new IQApp(id, IQApp.IQAppStatus.INSTALLED), messages,
                    IQMessageStatus.SUCCESS);
        }
    }

    /**
     * This answers at once on the caller's thread, whereas the SDK binds to Garmin Connect and
     * reports later.
     */
    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        try {
            context.getPackageManager().getPackageInfo("com.garmin.android.apps.connectmobile", 0);
        } catch (PackageManager.NameNotFoundException missing) {
            listener.onInitializeError(IQSdkErrorStatus.GCM_NOT_INSTALLED);
            return;
        }
        listener.onSdkReady();
    }

    public List<IQDevice> getKnownDevices() {
        synchronized (ConnectIQ.class) { return List.copyOf(PAIRED); }
    }

    public IQDevice.IQDeviceStatus getDeviceStatus(IQDevice device) {
        synchronized (ConnectIQ.class) {
            return PAIRED.stream().anyMatch(known -> known.getDeviceIdentifier() == device.getDeviceIdentifier())
                    ? IQDevice.IQDeviceStatus.CONNECTED : IQDevice.IQDeviceStatus.NOT_PAIRED;
        }
    }

    /**
     * This does nothing, so status changes are never reported, unlike in the SDK.
     */
    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) {}

    /**
     * This always reports the app as installed, whereas the SDK asks the watch and may call
     * onApplicationNotInstalled.
     */
    public void getApplicationInfo(String id, IQDevice device, IQApplicationInfoListener listener) {
        listener.onApplicationInfoReceived(new IQApp(id, IQApp.IQAppStatus.INSTALLED));
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) {
        synchronized (ConnectIQ.class) {
            appListeners.put(device.getDeviceIdentifier(), listener);
            appIds.put(device.getDeviceIdentifier(), app.getApplicationId());
        }
    }

    /**
     * The message is only stored for sent() and SUCCESS is reported at once; nothing reaches a
     * watch.
     */
    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener) {
        synchronized (ConnectIQ.class) {
            SENT.computeIfAbsent(device.getDeviceIdentifier(), ignored -> new ArrayList<>()).add(message);
        }
        listener.onMessageStatus(device, app, IQMessageStatus.SUCCESS);
    }

    public void unregisterAllForEvents() {
        synchronized (ConnectIQ.class) {
            appListeners.clear();
            appIds.clear();
        }
    }

    public void shutdown(Context context) { unregisterAllForEvents(); }

    public enum IQConnectType { TETHERED, WIRELESS }

    public enum IQSdkErrorStatus { GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR }

    public enum IQMessageStatus { SUCCESS, FAILURE_UNKNOWN }

    public interface ConnectIQListener {
        void onSdkReady();
        void onInitializeError(IQSdkErrorStatus status);
        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);
        void onApplicationNotInstalled(String applicationId);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> messages, IQMessageStatus status);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }
}
