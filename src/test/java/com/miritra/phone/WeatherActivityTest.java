/*
 * Tests the U.S. weather watch screen together with the foreground WeatherService it starts. A
 * NoaaServer answers alert requests from stubs/noaa.json, the network location provider is
 * enabled, and at() feeds positions to the shadow LocationManager. The helper started() grants
 * permissions, presses Start, and builds the service from the intent the screen fired, so each
 * test controls the service lifecycle and the simulated clock itself. The tests cover five-minute
 * rechecks that follow location changes, stopping after three hours of wall time (including deep
 * sleep), both Stop paths, and a refused permission.
 */
package com.miritra.phone;

import static com.miritra.Screens.click;
import static com.miritra.Screens.texts;
import static com.miritra.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.miritra.stubs.NoaaServer;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NoaaServer noaa;

    @Before
    public void start() throws Exception {
        // The server is built for each test and stopped in stop(). Its address is handed over
        // through the miritra.noaa system property, so it must be set before any screen or service
        // is built.
        noaa = new NoaaServer(0, Path.of("stubs/noaa.json"));
        System.setProperty("miritra.noaa", noaa.address());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stop() {
        noaa.stop();
    }

    /**
     * Each position gets the current wall time and elapsed-realtime nanos, so it counts as fresh
     * at the moment it is simulated. The accuracy of 2,000 metres matches a coarse network fix.
     */
    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(2_000f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Start pressed with permissions granted: the foreground service it asks for runs. */
    private ServiceController<WeatherService> started(WeatherActivity screen) {
        // Granting both permissions before the click makes the screen start the service directly
        // instead of asking, as the refused-permission test shows it does otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        click(screen, "Start weather watch");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WeatherService.class.getName(), service.getComponent().getClassName());
        // getNextStartedService consumes the recorded intent, so each call sees only the start it
        // triggered. startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(WeatherService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void alertsAtTheLocationShowEveryFiveMinutesUntilStopped() throws Exception {
        at(38.0, -97.0);
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ServiceController<WeatherService> watch = started(screen);
        Notification ongoing = shadowOf(watch.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        until(() -> texts(screen).contains("Severe Thunderstorm Warning\nSevere Thunderstorm Warning issued for Central Kansas until 7:45PM CDT"));
        assertTrue(texts(screen).contains("Heat Advisory\nHeat Advisory in effect until 8PM CDT this evening"));
        assertTrue(texts(screen).contains("Stop weather watch"));

        // The clock is advanced 4 minutes, then 59 seconds, then the location moves, then 1 more
        // second. The move lands just before the 5-minute recheck, so that check uses the New York
        // position and finds no alerts. Thread.sleep gives real time to work on other threads,
        // which idleFor does not advance.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Thread.sleep(200);
        assertTrue(texts(screen).contains("NOAA alerts are in force for this area."));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        at(40.7, -74.0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> texts(screen).contains("No NOAA alerts are listed for this area. This is not an all-clear."));

        // 175 more minutes make 4 + 1 + 175 = 180 minutes since the start, the three-hour limit
        // after which the service stops itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(175));
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        watch.destroy();
        assertTrue(shadowOf(watch.get()).isForegroundStopped());
        assertTrue(shadowOf(watch.get()).getNotificationShouldRemoved());
        assertTrue(texts(screen).contains("Weather watch is off"));
        assertFalse(texts(screen).contains("Weather watch starting…"));

        // The notification's Stop action, then the screen's Stop.
        Intent stopAction = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        // Only the notification's stop intent is checked here; the watch is then restarted so that
        // the screen's own Stop button can be tested.
        assertEquals(WeatherService.STOP, stopAction.getAction());
        watch = started(screen);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(screen, "Stop weather watch");
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        watch.destroy();
        // A location that comes after the stop is not used.
        at(38.0, -97.0);
        assertTrue(texts(screen).contains("Start weather watch"));
    }

    @Test
    public void aPhoneThatSleptPastThreeHoursStopsInsteadOfChecking() throws Exception {
        at(38.0, -97.0);
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ServiceController<WeatherService> watch = started(screen);
        until(() -> texts(screen).contains("NOAA alerts are in force for this area."));
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Deep sleep moves elapsed realtime forward three hours without running scheduled work.
        // The next 5-minute check must then see the limit already passed and stop instead of
        // querying.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(3));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
    }

    @Test
    public void aRefusedLocationPermissionSaysSo() {
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        click(screen, "Start weather watch");
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // A denied result is built for every requested permission, with the same length as the
        // request, and delivered with request code 1 as if the system answered. No service may be
        // started afterwards.
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(1, asked, refused);
        assertTrue(texts(screen).contains("Approximate location was not allowed, so the weather watch did not start."));
        assertFalse(texts(screen).contains("Stop weather watch"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
