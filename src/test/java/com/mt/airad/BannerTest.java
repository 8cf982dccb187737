/*
 * Tests banner rotation, the listener and the banner's look, and banners across several screens,
 * by starting Activities through Harness and reading the server's request log. Rotation tests
 * lower refreshDelayMs and wait for bannerShow requests with IDs A0, A1 and A2 in turn. Other
 * tests call library pieces directly, such as AdManager's private obtainWebView by reflection,
 * AdBannerLayout.bind or the AdConfig screen stack. App id 10000002 is the one these tests pair
 * with a failed ad list.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** J2 banner rotation, J7 listener and look, J8 several screens. */
public class BannerTest extends Harness {

    @Test
    public void adsRotateThroughTwoWebViews() {
        // A 2500 ms delay makes each await below wait for one more pass, well inside its 10-second
        // limit.
        AdConfig.getInstance().refreshDelayMs = 2500;
        AirAD airAD = start(HostActivity.class, "10000001", true);
        // No location is set, yet the request still carries LA=0 and LO=0.
        await(() -> received("bannerShow", "ID=A0", "LA=0", "LO=0"));
        // The list must be exact: one receive and one show, with no dismiss and nothing delivered
        // off the main looper.
        assertEquals(Arrays.asList("onAdReceived", "onAdBannerWillShow", "onAdBannerDidShow"), events);
        WebView first = shownAd(airAD);
        assertEquals(serverUrl + "banner/A0.html", shadowOf(first).getLastLoadedUrl());
        assertEquals(View.VISIBLE, airAD.getVisibility());
        assertSame(AdConfig.bannerBackground, bitmap(airAD.banner.getChildAt(0)));
        // assertSame checks identity, so the banner must use AdConfig's own bitmaps, not copies.
        assertSame(AdConfig.bannerForeground, bitmap(airAD.banner.getChildAt(airAD.banner.getChildCount() - 1)));

        await(() -> received("bannerShow", "ID=A1"));
        WebView second = shownAd(airAD);
        // The second ad goes into another WebView while the first is set INVISIBLE, as AdTracker's
        // hiding does.
        assertNotSame(first, second);
        assertEquals(serverUrl + "banner/A1.html", shadowOf(second).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, first.getVisibility());

        await(() -> received("bannerShow", "ID=A2"));
        // The third pass reuses the first WebView, so two views take turns.
        assertSame(first, shownAd(airAD));
        assertEquals(serverUrl + "banner/A2.html", shadowOf(first).getLastLoadedUrl());
        // Rotation replaces the shown ad without any dismiss callback.
        assertFalse(events.contains("onAdBannerWillDismiss"));
    }

    @Test
    public void aReusedWebViewCountsAsLoadingUntilItsNewPageFinishes() throws Exception {
        start(HostActivity.class, "10000001", false);
        Method obtainWebView = AdManager.class.getDeclaredMethod("obtainWebView");
        obtainWebView.setAccessible(true);
        WebView first = (WebView) obtainWebView.invoke(AdManager.getExistingInstance());
        // A second view is taken before any page loads; the test then expects the first one back
        // once its page has finished.
        obtainWebView.invoke(AdManager.getExistingInstance());
        first.loadUrl(serverUrl + "banner/A0.html");
        idle();
        // After its page finishes, the first WebView carries a tag; obtainWebView returns that
        // same view and clears the tag, which the test name reads as loading again.
        assertNotNull(first.getTag());
        assertSame(first, obtainWebView.invoke(AdManager.getExistingInstance()));
        assertNull(first.getTag());
    }

    @Test
    public void emptyListFailsAndIsFetchedAgainButNothingLoadsWithoutFocus() {
        AdConfig.getInstance().refreshDelayMs = 100;
        AirAD airAD = start(HostActivity.class, "10000002", true);
        // Two or more "ad" requests show that the failed, empty list is fetched again.
        await(() -> events.contains("onAdReceivedFailed") && count("ad") >= 2);
        assertEquals(View.GONE, airAD.getVisibility());
        // Closes this manager mid-test and clears the log, so the counts below start at zero; the
        // later @After finds no manager and only waits.
        closeLibrary();
        server.requests.clear();

        AirAD unfocused = start(OtherActivity.class, "10000002", false);
        await(() -> AdConfig.sdkReady);
        // 500 ms is five refresh delays of 100 ms, and still no "ad" request may appear without
        // focus.
        run(500);
        assertEquals(0, count("ad"));
        assertNull(shownAd(unfocused));
    }

    @Test
    public void dismissIsSentOnlyAfterAShow() {
        AdConfig.getInstance().refreshDelayMs = 100;
        AirAD airAD = start(HostActivity.class, "10000001", false);
        await(() -> AdConfig.sdkReady);
        run(300);
        // Unfocused, no ad is fetched, so no callback may arrive at all.
        assertTrue(events.isEmpty());

        HashMap<String, String> ad = new HashMap<String, String>();
        ad.put("ID", "A0");
        ad.put("BT", "1");
        // An ad map with ID A0 and BT "1" is bound straight to the banner, bypassing the fetch.
        airAD.banner.bind(new WebView(airAD.activity), ad);
        run(300);
        // The dismiss pair comes only after the show pair, and the banner ends with no ad view
        // visible.
        assertEquals(Arrays.asList("onAdBannerWillShow", "onAdBannerDidShow", "onAdBannerWillDismiss", "onAdBannerDidDismiss"), events);
        assertNull(shownAd(airAD));
    }

    @Test
    public void listenerAndLook() {
        AdConfig.getInstance().refreshDelayMs = 2500;
        AirAD airAD = start(HostActivity.class, "10000001", true);
        airAD.setBackgroundAutoHidden(true);
        // The AirAD wraps its content in both directions.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, airAD.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, airAD.getLayoutParams().height);
        await(() -> received("bannerShow", "ID=A0"));
        assertEquals(View.VISIBLE, airAD.getVisibility());

        click(airAD);
        // With background auto-hiding on, a click hides the whole AirAD, not just the ad view.
        assertEquals(View.GONE, airAD.getVisibility());
        assertEquals(Arrays.asList("onAdReceived", "onAdBannerWillShow", "onAdBannerDidShow", "onAdBannerClicked",
                "onAdBannerWillDismiss", "onAdBannerDidDismiss"), events);

        // A null listener is accepted: the next pass shows the AirAD again while the event list
        // stays at 6.
        airAD.setAirADListener(null);
        await(() -> received("bannerShow", "ID=A1"));
        assertEquals(View.VISIBLE, airAD.getVisibility());
        assertEquals(6, events.size());
    }

    @Test
    public void bannerFollowsTheTopScreen() {
        AdConfig.getInstance().refreshDelayMs = 2500;
        AirAD host = start(HostActivity.class, "10000001", true);
        await(() -> received("bannerShow", "ID=A0"));
        AirAD other = start(OtherActivity.class, "10000001", true);
        // Creating an AirAD on another screen puts it on top, and the next pass loads into it.
        assertSame(other, AdConfig.getInstance().getTopAd());
        await(() -> received("bannerShow", "ID=A1"));
        assertEquals(serverUrl + "banner/A1.html", shadowOf(shownAd(other)).getLastLoadedUrl());

        other.activity.finish();
        await(() -> received("bannerShow", "ID=A2"));
        // Finishing the top screen hands the banner back to the host, and finishing the host
        // closes the AdManager.
        assertSame(host, AdConfig.getInstance().getTopAd());
        assertEquals(serverUrl + "banner/A2.html", shadowOf(shownAd(host)).getLastLoadedUrl());
        host.activity.finish();
        await(() -> AdManager.getExistingInstance() == null);
    }

    @Test
    public void sameScreenReplacesItsEntryAndPopEmptiesTheStack() {
        AirAD first = start(HostActivity.class, "10000001", false);
        // A second AirAD on the same Activity class replaces the first entry instead of adding
        // one, so the stack holds only replacing and other.
        AirAD replacing = start(HostActivity.class, "10000001", false);
        AirAD other = start(OtherActivity.class, "10000001", false);
        AdConfig stack = AdConfig.getInstance();
        assertSame(other, stack.getTopAd());
        // pop returns true while an entry is left: with [replacing, other] the first pop leaves
        // replacing, and the second empties the stack and returns false, as does popping an empty
        // stack.
        assertTrue(stack.pop());
        assertSame(replacing, stack.getTopAd());
        assertFalse(stack.pop());
        assertNull(stack.getTopAd());
        assertFalse(stack.pop());
        // Distinct objects, so the replacement above went by screen, not by AirAD identity.
        assertNotSame(first, replacing);
    }

    private static Object bitmap(View image) {
        // Throws ClassCastException if the view is not an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }
}
