package com.miritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.miritra.stubs.AndroidKeyStoreProvider;
import com.miritra.stubs.AssignrServer;
import com.miritra.stubs.NoaaServer;
import com.miritra.ui.MatchActivity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MatchActivity under Robolectric, its host here, with the stand-ins from
 * stubs/, and prints what its screen shows. -Dwatch=true launches it as the Wear OS app. Run only
 * through the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MiritraStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        AssignrServer assignr = new AssignrServer(0, Path.of("stubs/assignr.json"));
        NoaaServer noaa = new NoaaServer(0, Path.of("stubs/noaa.json"));
        System.setProperty("miritra.assignr.auth", assignr.address());
        System.setProperty("miritra.assignr.api", assignr.address());
        System.setProperty("miritra.noaa", noaa.address());
        boolean watch = Boolean.getBoolean("watch");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", watch);
        MatchActivity activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
        System.out.println("--- Miritra " + (watch ? "(Wear OS)" : "(phone)") + " ---");
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            System.out.println("[" + activity.getTitle() + "]");
        }
        for (String line : Screens.texts(activity)) System.out.println(line);
        assignr.stop();
        noaa.stop();
    }
}
