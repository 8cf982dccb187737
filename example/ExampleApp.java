/*
 * Runs one Activity that holds an AirAD banner under Robolectric, keeps the main looper running
 * long enough for a banner pass, then prints which banner page is visible and whether the AirAD is
 * shown. MainActivity sets the global parameter before building the AirAD, hooks a listener that
 * prints every callback, and makes the AirAD its content view. The test method prepares the host
 * first: the server, the log stream, mounted external storage with registered stats, the
 * phone-state permission and window focus. The "[app]" lines then sit among the library's own log
 * lines on standard out.
 */
package com.mt.airad.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mt.airad.AirAD;
import com.mt.airad.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The example: an app's screen with the airAD banner, run under Robolectric (the Android host
 * here) against the stand-in ad server from stubs/, which it starts on port 8089, the library's
 * default. It is not part of the test run: the README's command starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's part. */
    public static class MainActivity extends Activity {
        /**
         * Protected so that run() can read the banner from the controller's Activity once the
         * looper has run.
         */
        protected AirAD airAD;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same order as Harness.start: the global parameter is set before any AirAD exists.
            AirAD.setGlobalParameter("10000001", false);
            airAD = new AirAD(this);
            // Every callback prints its own name, so the console shows the order in which the
            // library sends them.
            airAD.setAirADListener(new AirAD.AirADListener() {
                public void onAirADFailed() { System.out.println("[app] onAirADFailed"); }
                public void onAdReceived() { System.out.println("[app] onAdReceived"); }
                public void onAdReceivedFailed() { System.out.println("[app] onAdReceivedFailed"); }
                public void onAdBannerWillShow() { System.out.println("[app] onAdBannerWillShow"); }
                public void onAdBannerDidShow() { System.out.println("[app] onAdBannerDidShow"); }
                public void onAdBannerClicked() { System.out.println("[app] onAdBannerClicked"); }
                public void onAdBannerWillDismiss() { System.out.println("[app] onAdBannerWillDismiss"); }
                public void onAdBannerDidDismiss() { System.out.println("[app] onAdBannerDidDismiss"); }
                public void onAdContentWillShow() { System.out.println("[app] onAdContentWillShow"); }
                public void onAdContentDidShow() { System.out.println("[app] onAdContentDidShow"); }
                public void onAdContentLoadFinished() { System.out.println("[app] onAdContentLoadFinished"); }
                public void onAdContentWillDismiss() { System.out.println("[app] onAdContentWillDismiss"); }
                public void onAdContentDidDismiss() { System.out.println("[app] onAdContentDidDismiss"); }
            });
            // With this set, BannerTest.listenerAndLook expects the AirAD to turn GONE once a
            // clicked banner is dismissed.
            airAD.setBackgroundAutoHidden(true);
            setContentView(airAD);
        }
    }

    @Test
    public void run() throws Exception {
        // Started before the Activity is built, so the library's first request already finds the
        // server listening.
        AdServer server = AdServer.start(8089);
        // Routes android.util.Log output to standard out, where the library's lines mix with the
        // "[app]" lines.
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 10000 blocks with 5000 free and 5000 available for the storage path;
        // Harness.resetLibrary gives every test the same setup.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        // setup() drives the Activity through create, start and resume, so onCreate has already
        // built the AirAD when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Granted after setup, so only checks made after this line see READ_PHONE_STATE.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without window focus no ad is requested; BannerTest checks this with an unfocused
        // Activity.
        controller.windowFocusChanged(true);
        // The first banner pass may come before the window has focus; the next comes 15 s later.
        for (long end = System.currentTimeMillis() + 17000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // idle() runs what is queued on the main looper; the 20 ms sleep in the loop header
            // lets real time pass, so the 17000 ms cover the 15 s gap plus 2 s to spare.
            shadowOf(Looper.getMainLooper()).idle();
        }
        AirAD airAD = controller.get().airAD;
        // The AirAD's first child is taken as the banner layout that holds the ad WebViews.
        ViewGroup banner = (ViewGroup) airAD.getChildAt(0);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Only visible WebViews are printed; the banner's image children are skipped by the
            // type check.
            if (banner.getChildAt(i) instanceof WebView && banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                System.out.println("[app] banner page shown: " + shadowOf((WebView) banner.getChildAt(i)).getLastLoadedUrl());
            }
        }
        // Any state other than VISIBLE, INVISIBLE included, prints as GONE.
        System.out.println("[app] banner visibility: " + (airAD.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
        server.stop();
    }
}
