package com.miritra.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Weather watch checks, in a foreground service with an ongoing notification: about every five
 * minutes a current approximate location is sent to NOAA for the active alerts there, for up to
 * three hours. Coordinates stay in memory; the status, its time and the alert texts are saved in
 * the no-backup directory.
 */
public final class WeatherService extends Service {
    static final String STOP = "com.miritra.weather.STOP";
    static final String CHANGED = "com.miritra.WEATHER_CHANGED";
    static final long EVERY = 5 * 60_000L;
    static final long LIMIT = 3 * 60 * 60_000L;
    private static final int NOTIFICATION = 7;
    private static final Object LOCK = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Runnable check = this::check;
    private final Runnable end = this::stopSelf;
    private long deadline;
    private volatile boolean stopped;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (deadline == 0) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("weather", "Weather watch",
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "weather")
                    .setSmallIcon(com.miritra.ui.R.drawable.miritra_icon)
                    .setContentTitle("Weather watch is on")
                    .setContentText("Checking NOAA alerts for this area about every five minutes.")
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, WeatherActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .addAction(new Notification.Action.Builder(null, "Stop", PendingIntent.getService(this, 0,
                            new Intent(this, WeatherService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE)).build())
                    .build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // Counted on a clock that runs in deep sleep; the posted end is for a phone that is awake.
            deadline = SystemClock.elapsedRealtime() + LIMIT;
            save(this, null, System.currentTimeMillis() + LIMIT);
            main.postDelayed(end, LIMIT);
            main.post(check);
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        stopped = true;
        main.removeCallbacks(check);
        main.removeCallbacks(end);
        work.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        save(this, null, 0);
        super.onDestroy();
    }

    private void check() {
        if (SystemClock.elapsedRealtime() >= deadline) {
            // The phone slept past the three hours: no location is sent any more.
            stopSelf();
            return;
        }
        // A location that arrives after the service stopped finds its worker shut down: it is dropped.
        locate(location -> { if (!stopped) work.execute(() -> {
            JSONObject status = location == null
                    ? status("Approximate location is unavailable, so alerts were not checked.", null)
                    : alerts(String.format(Locale.US, "%.4f,%.4f", location.getLatitude(), location.getLongitude()));
            if (stopped) return;
            save(this, status, -1);
            main.post(() -> {
                if (stopped) return;
                // The next check follows five minutes later, and none runs past the three hours.
                if (SystemClock.elapsedRealtime() + EVERY < deadline) main.postDelayed(check, EVERY);
            });
        }); });
    }

    private void locate(Consumer<Location> done) {
        LocationManager manager = getSystemService(LocationManager.class);
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                manager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null, getMainExecutor(), done);
            } else {
                done.accept(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        } catch (RuntimeException unavailable) {
            done.accept(null);
        }
    }

    /** Asks NOAA for the active alerts at one point and turns the answer into a status. */
    static JSONObject alerts(String point) {
        HttpURLConnection connection = null;
        try {
            // NOAA's address is a setting; runs and tests point it elsewhere.
            connection = (HttpURLConnection) new URL(System.getProperty("miritra.noaa", "https://api.weather.gov")
                    + "/alerts/active?point=" + point).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // NOAA asks every client to name itself and a contact.
            connection.setRequestProperty("User-Agent", "Miritra weather watch (support@refapp.example)");
            connection.setRequestProperty("Accept", "application/geo+json");
            int code = connection.getResponseCode();
            if (code >= 400 && code < 500) {
                return status("NOAA does not cover this location. Alerts are for U.S. areas only.", null);
            }
            if (code != 200) return status("NOAA did not answer. Alerts were not checked; the watch continues.", null);
            JSONArray features;
            try (InputStream input = connection.getInputStream()) {
                features = new JSONObject(read(input)).getJSONArray("features");
            }
            JSONArray alerts = new JSONArray();
            for (int i = 0; i < features.length(); i++) {
                JSONObject properties = features.getJSONObject(i).getJSONObject("properties");
                alerts.put(new JSONObject().put("event", properties.optString("event"))
                        .put("headline", properties.optString("headline")));
            }
            return status(alerts.length() == 0
                    ? "No NOAA alerts are listed for this area. This is not an all-clear."
                    : "NOAA alerts are in force for this area.", alerts);
        } catch (Exception error) {
            return status("Could not reach NOAA. Alerts were not checked; the watch continues.", null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            if (output.size() + count > 1024 * 1024) throw new IOException("NOAA answer too large");
            output.write(buffer, 0, count);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static JSONObject status(String text, JSONArray alerts) {
        try {
            return new JSONObject().put("status", text).put("checked", System.currentTimeMillis())
                    .put("alerts", alerts == null ? new JSONArray() : alerts);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "weather-status-v1.json"));
    }

    /** The saved status, with "until" the time the running watch ends (0 when it is off). */
    static JSONObject read(Context context) {
        synchronized (LOCK) {
            try {
                return new JSONObject(new String(file(context).readFully(), StandardCharsets.UTF_8));
            } catch (Exception missing) {
                return new JSONObject();
            }
        }
    }

    /** Saves a new status when given, and a new end time when until is not negative. */
    static void save(Context context, JSONObject status, long until) {
        synchronized (LOCK) {
            JSONObject saved = status != null ? status : read(context);
            AtomicFile file = file(context);
            FileOutputStream output = null;
            try {
                saved.put("until", until >= 0 ? until : read(context).optLong("until"));
                output = file.startWrite();
                output.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception error) {
                if (output != null) file.failWrite(output);
            }
        }
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    }
}
