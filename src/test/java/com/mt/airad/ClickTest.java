/*
 * Tests banner taps and the content screen. A tap on the click overlay either starts MultiAD or
 * fires a direct VIEW Intent for action codes 1 to 5, with call and SMS depending on
 * AdConfig.simReady. The started Intent is read from the shadow Activity, and server reports and
 * logs are counted. The content test builds MultiAD from the Intent a tap started and drives it
 * through close, destroy and Back.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J3 banner click and J4 content screen. */
public class ClickTest extends Harness {

    @Test
    public void tapDismissesTheBannerAndOpensTheContentOnce() {
        // Focused, so the library fetches and shows A0 by itself.
        AirAD airAD = start(HostActivity.class, "10000001", true);
        await(() -> received("bannerShow", "ID=A0"));
        click(airAD);
        Intent intent = shadowOf(airAD.activity).getNextStartedActivity();
        assertEquals(MultiAD.class.getName(), intent.getComponent().getClassName());
        assertEquals(serverUrl + "content/A0.html", intent.getStringExtra("adURL"));
        assertEquals("A0", intent.getStringExtra("adID"));
        assertEquals(Arrays.asList("onAdReceived", "onAdBannerWillShow", "onAdBannerDidShow", "onAdBannerClicked",
                "onAdBannerWillDismiss", "onAdBannerDidDismiss"), events);
        // The tap both opens the content and dismisses the banner.
        assertNull(shownAd(airAD));

        // A second tap on the dismissed banner starts nothing and adds no callback.
        click(airAD);
        assertNull(shadowOf(airAD.activity).getNextStartedActivity());
        assertEquals(6, events.size());
    }

    @Test
    public void directActionsNeedTheirFieldsAndForCallsAndSmsTheSim() {
        // Unfocused, so no ads are fetched on their own; the test fetches the list itself and
        // binds each ad by hand.
        AirAD airAD = start(HostActivity.class, "10000001", false);
        await(() -> AdConfig.sdkReady);
        @SuppressWarnings("unchecked")
        List<HashMap<String, String>> ads = (List<HashMap<String, String>>) new AdRequestBuilder(airAD.activity).fetchAds().get("IDL");
        AdConfig.simReady = true;
        // Expected URIs for actions 1 to 5: call, SMS, mail with percent-encoded subject and body,
        // web page and video.
        String[] uris = {"tel:10086", "smsto:10086", "mailto:ads@example.com?subject=About%20A3&body=Hello%20from%20A3",
                "https://www.example.com/a4", "https://www.example.com/a5.mp4"};
        for (int action = 1; action <= 5; action++) {
            Intent intent = tap(airAD, ads.get(action));
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[action - 1], intent.getDataString());
            // Only the SMS action (2) carries an sms_body extra.
            assertEquals(action == 2 ? "Hello from A2" : null, intent.getStringExtra("sms_body"));
        }
        // Each of the five direct actions reports adShowFinished once.
        await(() -> count("adShowFinished") == 5);

        AdConfig.simReady = false;
        assertNull(tap(airAD, ads.get(1)));
        assertNull(tap(airAD, ads.get(2)));
        // With the SIM off, the call and SMS taps start nothing and each logs the SIM message
        // under tag "airAD", 2 in all.
        assertEquals(2, ShadowLog.getLogsForTag("airAD").stream().filter(log -> log.msg.contains("SIM Card is not available")).count());

        HashMap<String, String> withoutSubject = ads.get(3);
        // The mail ad's AU JSON is rewritten with ADDR and BODY but no subject, and that tap then
        // starts nothing.
        withoutSubject.put("AU", "{\"ADDR\":\"ads@example.com\",\"BODY\":\"Hello\"}");
        assertNull(tap(airAD, withoutSubject));
        // Every tap sends onAdBannerClicked, even when nothing starts: 5 + 2 + 1 = 8.
        assertEquals(8, events.stream().filter(event -> event.equals("onAdBannerClicked")).count());
        // Failed taps send no adShowFinished, so the count stays at 5.
        assertEquals(5, count("adShowFinished"));
    }

    @Test
    public void contentScreenShowsThePageWithTheCloseImageAndReports() {
        AirAD airAD = start(HostActivity.class, "10000001", true);
        await(() -> received("bannerShow", "ID=A0"));
        click(airAD);
        // Cleared so that only the content screen's callbacks are compared below.
        events.clear();
        ActivityController<MultiAD> content = Robolectric.buildActivity(MultiAD.class, shadowOf(airAD.activity).getNextStartedActivity()).setup();
        idle();
        // android.R.id.content holds the RelativeLayout as its only child; inside it the WebView
        // is child 0 and the close image child 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(serverUrl + "content/A0.html", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        ImageView close = (ImageView) layout.getChildAt(1);
        assertSame(AdConfig.closeIcon, ((BitmapDrawable) close.getDrawable()).getBitmap());
        await(() -> received("adShow", "ID=A0"));

        close.performClick();
        // The click runs finish (will dismiss and its report); destroy then sends did dismiss, and
        // idle delivers the queued messages.
        content.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("onAdContentWillShow", "onAdContentDidShow", "onAdContentLoadFinished",
                "onAdContentWillDismiss", "onAdContentDidDismiss"), events);
        await(() -> received("adShowFinished", "ID=A0"));

        // A second screen from the same Intent checks that Back also finishes it.
        MultiAD back = Robolectric.buildActivity(MultiAD.class, content.getIntent()).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    /** Binds the ad to the banner and taps it; gives the Intent that the tap started, if any. */
    private static Intent tap(AirAD airAD, HashMap<String, String> ad) {
        // A fresh WebView per tap, so each bind starts from an empty view; click idles the looper
        // before the Intent is read.
        airAD.banner.bind(new WebView(airAD.activity), ad);
        click(airAD);
        return shadowOf(airAD.activity).getNextStartedActivity();
    }
}
