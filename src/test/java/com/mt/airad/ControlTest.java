/*
 * Tests location reporting and server control. Location tests give Robolectric's LocationManager a
 * GPS fix and lower the poll and refresh intervals. Control tests use app ids 10000003 and
 * 10000004, which make the server answer the report with 2 or with another code. AdManager's
 * private pollTimer is read by reflection, and a Timer counts as cancelled when it refuses a new
 * task.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J5 location reports and J6 server control. */
public class ControlTest extends Harness {

    @Test
    public void lastKnownLocationIsKeptReportedAndCarried() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.4);
        location.setLatitude(39.9);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow returns this fix for the GPS provider, which AdFetcher's provider scan finds.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // 200 ms instead of Harness's 600000 lets several polls happen within one await.
        AdConfig.pollIntervalMs = 200;
        AdConfig.getInstance().refreshDelayMs = 200;
        start(HostActivity.class, "10000001", false);
        // Two or more location reports show that polling repeats while the Activity has no focus.
        await(() -> count("location", "A=0", "C=0", "P=0") >= 2);
        assertTrue(received("longLat", "LA=39.9", "LO=116.4"));
        assertEquals("116.4", AdConfig.getInstance().lastParams.get("LO"));
        // Without focus only location reports go out, no "ad" request.
        assertEquals(0, count("ad"));

        controller.windowFocusChanged(true);
        await(() -> received("bannerShow", "ID=A0", "LA=39.9", "LO=116.4"));
        // Once focused, the ad request carries the same latitude, longitude and place fields.
        assertTrue(received("ad", "A=0", "C=0", "LA=39.9", "LO=116.4", "P=0"));
    }

    @Test
    public void reportAnsweredTwoHidesTheBannerAndStartsOver() {
        AirAD airAD = start(HostActivity.class, "10000003", true);
        AdManager manager = AdManager.getExistingInstance();
        List<String> seen = new ArrayList<String>();
        // Replaces Harness's listener: each callback is recorded with the AirAD's visibility at
        // that moment, so the test can see GONE already set when did dismiss arrives.
        airAD.setAirADListener((AirAD.AirADListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AirAD.AirADListener.class}, (proxy, method, args) -> seen.add(method.getName() + " " + airAD.getVisibility())));
        // Waits until polling has started, so firstPoll is a real Timer.
        await(() -> pollTimer(manager) != null);
        Timer firstPoll = pollTimer(manager);
        await(() -> seen.contains("onAdBannerDidDismiss " + View.GONE));
        assertTrue(received("bannerShow", "ID=R1"));
        // A second online request and a new Timer on the same AdManager show that the library
        // starts over instead of closing.
        assertTrue(count("online") >= 2);
        assertSame(manager, AdManager.getExistingInstance());
        await(() -> pollTimer(manager) != firstPoll);
        assertTrue(cancelled(firstPoll));
    }

    @Test
    public void reportAnsweredOtherCodeClosesSoThatANewAirADStartsAfresh() {
        AirAD airAD = start(HostActivity.class, "10000004", true);
        AdManager manager = AdManager.getExistingInstance();
        await(() -> received("bannerShow", "ID=S1"));
        // The other answer closes the AdManager itself: polling stops, the AirAD is GONE, sdkReady
        // is false and the screen stack is empty.
        await(() -> AdManager.getExistingInstance() == null);
        assertTrue(cancelled(pollTimer(manager)));
        assertEquals(View.GONE, airAD.getVisibility());
        assertFalse(AdConfig.sdkReady);
        assertNull(AdConfig.getInstance().getTopAd());

        server.requests.clear();
        start(OtherActivity.class, "10000004", true);
        // A new AirAD creates a new AdManager at once and goes online again with the same app id.
        assertNotNull(AdManager.getExistingInstance());
        await(() -> received("online", "AI=10000004"));
    }

    private static Timer pollTimer(AdManager manager) {
        try {
            Field field = AdManager.class.getDeclaredField("pollTimer");
            field.setAccessible(true);
            return (Timer) field.get(manager);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so the test fails instead of seeing
            // null.
            throw new RuntimeException(e);
        }
    }

    /** A cancelled Timer takes no more tasks. */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
