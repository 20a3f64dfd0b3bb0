/*
 * Drives the Garmin companion screen end to end under Robolectric: the Garmin Connect package is
 * installed in the shadow package manager, a watch is paired through ConnectIQ, and reports are
 * pushed with ConnectIQ.send while replies are read back with ConnectIQ.sent. The first test walks
 * one report through saving, a duplicate resend, the report list, the detail view and deletion.
 * The second leaves Garmin Connect uninstalled and checks that the screen sends the user to its
 * Play Store page. Each step waits on visible text with until, because the screen updates after
 * the calls return.
 */
package com.miritra.phone;

import static com.miritra.Screens.click;
import static com.miritra.Screens.positive;
import static com.miritra.Screens.texts;
import static com.miritra.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarminActivityTest {
    /**
     * One finished-match record in the map shape the watch sends, with a single home goal in
     * period 1 at 600 seconds. Each call returns a new map with the same transferID, so sending it
     * twice is what shows the duplicate handling.
     */
    static Map<String, Object> report() {
        return Map.of("schemaVersion", 2, "kind", "garminFinishedMatch",
                "transferID", "0123456789abcdef0123456789abcdef",
                "record", Map.ofEntries(Map.entry("phase", "finished"), Map.entry("period", 2),
                        Map.entry("age", 12), Map.entry("north", false), Map.entry("minutes", 30),
                        Map.entry("break", 5), Map.entry("frozen", 1800), Map.entry("revision", 3),
                        Map.entry("start", 1000), Map.entry("finished", 5000), Map.entry("homeColor", 0),
                        Map.entry("awayColor", 9), Map.entry("events", List.of(Map.of("kind", "goal",
                                "team", "home", "period", 1, "seconds", 600, "recordedAt", 1200)))));
    }

    @Test
    public void aChosenWatchSendsReportsThatAreSavedAnsweredListedAndDeleted() throws Exception {
        // Without this package in the shadow package manager, choosing a watch leads to the Get
        // Garmin Connect offer instead of the watch list, as the second test shows.
        PackageInfo connect = new PackageInfo();
        connect.packageName = "com.garmin.android.apps.connectmobile";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(connect);
        IQDevice watch = new IQDevice(165_001L, "Forerunner 165");
        ConnectIQ.pair(watch);
        GarminActivity activity = Robolectric.buildActivity(GarminActivity.class).setup().get();
        // The choose button is polled until enabled, since the screen enables it only after its
        // own startup finishes.
        until(() -> com.miritra.Screens.find(activity, "Choose Garmin watch").isEnabled());
        click(activity, "Choose Garmin watch");
        positive();
        until(() -> texts(activity).contains("Forerunner 165"));
        click(activity, "Forerunner 165");
        assertTrue(texts(activity).contains("Ready. Finish a match on the watch, then use Send to phone. Keep this screen open."));

        // The reply to the first send is index 0 of ConnectIQ.sent and must echo the transferID
        // with result saved. The identical second send adds index 1 with result duplicate.
        ConnectIQ.send(watch, List.of(report()));
        until(() -> texts(activity).contains("Finished Garmin report saved on this phone."));
        assertEquals(Map.of("schemaVersion", 2, "kind", "garminImportResult",
                "transferID", "0123456789abcdef0123456789abcdef", "result", "saved"), ConnectIQ.sent(watch).get(0));
        ConnectIQ.send(watch, List.of(report()));
        until(() -> texts(activity).contains("Report was already saved."));
        assertEquals("duplicate", ((Map<?, ?>) ConnectIQ.sent(watch).get(1)).get("result"));

        click(activity, "View Garmin reports");
        // The list entry starts with the score and age group: the one home goal gives 1 – 0, and
        // age 12 gives U12. 600 seconds in period 1 later reads as Half 1 · 10:00.
        until(() -> texts(activity).stream().anyMatch(text -> text.startsWith("1 – 0 · U12\n")));
        click(activity, texts(activity).stream().filter(text -> text.startsWith("1 – 0 · U12\n")).findFirst().get());
        assertTrue(texts(activity).contains("Half 1 · 10:00 · Home · Goal"));
        assertTrue(texts(activity).contains("Home · Blue    Away · Red"));
        click(activity, "Delete Garmin report");
        positive();
        until(() -> texts(activity).contains("No Garmin reports yet"));
    }

    @Test
    public void withoutGarminConnectTheScreenOffersIt() throws Exception {
        GarminActivity activity = Robolectric.buildActivity(GarminActivity.class).setup().get();
        until(() -> com.miritra.Screens.find(activity, "Choose Garmin watch").isEnabled());
        click(activity, "Choose Garmin watch");
        positive();
        until(() -> texts(activity).contains("Get Garmin Connect"));
        click(activity, "Get Garmin Connect");
        assertEquals("https://play.google.com/store/apps/details?id=com.garmin.android.apps.connectmobile",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
