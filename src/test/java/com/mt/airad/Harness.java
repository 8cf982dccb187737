/*
 * Base class of the tests. It starts one AdServer on a free port when the class loads, resets the
 * library's singletons and static flags before each test, and closes the AdManager after it. Its
 * helpers build Activities holding an AirAD and run Robolectric's main looper against wall-clock
 * time. The listener proxy records each callback name in order, prefixed "off main: " when it
 * arrives on another thread, so exact list comparisons also catch callbacks on the wrong thread.
 * Server requests are matched by name prefix and contained text.
 */
package com.mt.airad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mt.airad.stubs.AdServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the library as an app does, against the stand-in ad server, and puts the process-wide state
 * back between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    public static class HostActivity extends Activity {
    }

    /**
     * A second Activity class, because two AirADs on the same class replace each other on the
     * screen stack.
     */
    public static class OtherActivity extends Activity {
    }

    protected static final AdServer server;
    protected static final String serverUrl;

    static {
        try {
            int port;
            // Port 0 lets the system choose a free port, which is read and released before the
            // server binds to it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Ends with "/" because tests build URLs such as serverUrl + "banner/A0.html".
            serverUrl = "http://127.0.0.1:" + port + "/";
            server = AdServer.start(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The Activity of the last start. */
    protected ActivityController<? extends Activity> controller;

    /** The listener's callbacks, by name, in order. */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every listener method goes through one handler; the boolean from List.add is ignored because
     * the listener methods are void.
     */
    protected final AirAD.AirADListener listener = (AirAD.AirADListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {AirAD.AirADListener.class},
            (proxy, method, args) -> events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + method.getName()));

    @Before
    public void resetLibrary() throws Exception {
        // HttpAdLoader reads this property on each request, so setting it here points the whole
        // test at this server.
        System.setProperty("airad.server", serverUrl);
        // Each class keeps its singleton in a private static field named "instance"; clearing it
        // by reflection makes the next getInstance build a fresh one.
        for (Class<?> type : new Class<?>[] {AdConfig.class, AdManager.class, AdResourceManager.class, AdStorage.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AdConfig.globalParameter = null;
        AdConfig.sdkReady = false;
        AdConfig.simReady = false;
        // 600000 ms (ten minutes) keeps location polling out of a test unless the test lowers it,
        // as ControlTest does.
        AdConfig.pollIntervalMs = 600000;
        AdConfig.closeIcon = AdConfig.bannerBackground = AdConfig.bannerForeground = AdConfig.adCorner = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        server.requests.clear();
    }

    @After
    public void closeLibrary() {
        AdManager manager = AdManager.getExistingInstance();
        if (manager != null) {
            manager.close();
        }
        // Runs even with no manager, so requests still on their way land before the next test
        // clears the log.
        run(200);   // lets a request already on its way reach the server before the next test
    }

    /** An Activity of the given class, focused or not, holding an AirAD with the listener. */
    protected AirAD start(Class<? extends Activity> type, String appId, boolean focused) {
        // The global parameter is set before the AirAD is built, the same order as the example
        // app.
        AirAD.setGlobalParameter(appId, false);
        controller = Robolectric.buildActivity(type).setup();
        // Focus is set after setup; with false no ad is fetched, which several tests use to drive
        // the banner by hand.
        controller.windowFocusChanged(focused);
        AirAD airAD = new AirAD(controller.get());
        // The listener is in place before the AirAD is attached, so no early callback is lost.
        airAD.setAirADListener(listener);
        controller.get().setContentView(airAD);
        return airAD;
    }

    /** The ad view that the banner shows, or null. */
    protected static WebView shownAd(AirAD airAD) {
        // Indices 1 to childCount - 2 skip the background image and the click overlay; the first
        // visible one is returned.
        for (int i = 1; i < airAD.banner.getChildCount() - 1; i++) {
            if (airAD.banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (WebView) airAD.banner.getChildAt(i);
            }
        }
        return null;
    }

    protected static void click(AirAD airAD) {
        // The last child is the click overlay; idle() afterwards runs the posted work, so events
        // and started Intents can be checked at once.
        airAD.banner.getChildAt(airAD.banner.getChildCount() - 1).performClick();
        idle();
    }

    protected static void idle() {
        // Runs only what is already queued on the main looper; work on other threads keeps going
        // during the sleeps in await and run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idles before the first check, then fails with "timed out" once ten seconds have passed,
        // sleeping 20 ms between tries.
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    protected static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Unlike await, this runs the full time whatever happens, for checks that something does
        // not occur.
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the server got a request of this name whose params contain each given text. */
    protected static boolean received(String name, String... texts) {
        return count(name, texts) > 0;
    }

    protected static int count(String name, String... texts) {
        int count = 0;
        // Iterates under the list's own lock rather than copying the list first.
        synchronized (server.requests) {
            for (String request : server.requests) {
                // The trailing space keeps names apart: "adShow ID=A0" does not start with "ad ",
                // so count("ad") leaves it out.
                boolean matches = request.startsWith(name + " ");
                for (String text : texts) {
                    // Every text must appear somewhere in the request; "A=0" also matches inside
                    // "LA=0".
                    matches &= request.contains(text);
                }
                count += matches ? 1 : 0;
            }
        }
        return count;
    }
}
