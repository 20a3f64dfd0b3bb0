/*
 * Tests PlayShop on a bare Activity with no store connection: which looks are owned, what selected
 * and apply do with unowned looks, and how status, price and readiness look while store setup is
 * pending. A counter passed as the change callback checks that the shop reports its changes.
 * Ownership is toggled by writing the pack flag straight into shop.prefs.
 */
package com.miritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayShopTest {
    @Test
    public void ownershipComesFromPackFlagsAndAnUnownedLookFallsBackToIce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] changes = {0};
        PlayShop shop = new PlayShop(activity, () -> changes[0]++);
        assertTrue(shop.owns("mint"));
        assertFalse(shop.owns("club"));
        assertFalse(shop.owns("neon"));
        // club is not owned, so a stored theme of club is ignored and selected() falls back to
        // ice. apply("club") likewise leaves the stored theme at mint.
        shop.prefs.edit().putString("theme", "club").commit();
        assertEquals("ice", shop.selected());
        shop.apply("mint");
        shop.apply("club");
        assertEquals("mint", shop.prefs.getString("theme", null));
        assertEquals("Look applied on this device.", shop.status);
        // Setting the key from PlayShop.pack("club") to true is all that ownership needs here;
        // after it, apply and selected accept club.
        shop.prefs.edit().putBoolean(PlayShop.pack("club"), true).commit();
        shop.apply("club");
        assertEquals("club", shop.selected());
        // With no store available, buy and restore leave the pending-setup status once the main
        // looper runs, with nothing busy, no tip ready and every price Unavailable.
        shop.buy(PlayShop.pack("club"));
        shop.restore();
        ShadowLooper.idleMainLooper();
        assertEquals("Store setup is pending. Preview every look; all referee tools remain free.", shop.status);
        assertFalse(shop.ready(PlayShop.tip("small")));
        assertFalse(shop.busy);
        assertEquals("Unavailable", shop.price(PlayShop.pack("club")));
        assertTrue(changes[0] > 0);
    }
}
