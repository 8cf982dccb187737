/*
 * Robolectric tests of how the library starts. Each test starts an AirAD on a host activity
 * through Harness with an app ID, waits for a condition, and then checks what that start left
 * behind. The checks look at AdStorage values, static AdConfig fields, log lines under the airAD
 * tag, and the requests counted by received and count. Tests that change shared settings, such as
 * permissions, AdConfig.globalParameter or the airad.server property, do so before calling start.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J1 start and J9 cached images. */
public class StartTest extends Harness {

    @Test
    public void startEndsReadyWithTheImagesFetchedAndCached() {
        AirAD airAD = start(HostActivity.class, "10000001", true);
        AdStorage storage = AdStorage.getInstance(airAD.activity);
        // Start runs asynchronously, so the test polls until the stored NU reads "0". The lambda
        // calls equals on what get returns, so a null there makes the lambda itself throw.
        await(() -> storage.get("NU").equals("0"));
        assertEquals(2, storage.getInt("FV"));
        assertTrue(AdConfig.sdkReady);
        assertTrue(received("online", "AI=10000001", "PAN=com.mt.airad", "SV=1.2.7", "FV=0"));
        // Only the first entry under the tag is checked, so "airAD start!" must be the earliest
        // airAD log line.
        assertTrue(ShadowLog.getLogsForTag("airAD").get(0).msg.contains("airAD start!"));
        assertNotNull(AdConfig.closeIcon);
        assertNotNull(AdConfig.bannerBackground);
        assertNotNull(AdConfig.bannerForeground);
        // Every name in bannerResourceNames must exist as a file under external storage at
        // cacheDirectory plus that name.
        for (String name : AdConfig.getInstance().bannerResourceNames) {
            assertTrue(name, new File(Environment.getExternalStorageDirectory(), AdConfig.cacheDirectory + name).exists());
        }
    }

    @Test
    public void laterStartReadsTheCachedImagesAndSendsTheirVersion() throws Exception {
        start(HostActivity.class, "10000001", true);
        // The test waits for the stored image version 2, so the second start has a version to send
        // back as FV=2.
        await(() -> AdStorage.getInstance(null).getInt("FV") == 2);
        // The library is closed and reset between the two starts. The assertions below then show
        // that the cached images and the stored FV outlive that reset.
        closeLibrary();
        resetLibrary();

        start(OtherActivity.class, "10000001", true);
        await(() -> AdConfig.sdkReady);
        assertNotNull(AdConfig.closeIcon);
        assertNotNull(AdConfig.adCorner);
        assertTrue(received("online", "FV=2"));
        // Zero image requests means the second start took all its images from the cache.
        assertEquals(0, count("image"));
    }

    @Test
    public void withoutPhoneStateTheOnlineCheckStillSendsTheAppFields() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // If the manifest does not request READ_PHONE_STATE, indexOf gives -1 and this line throws
        // ArrayIndexOutOfBoundsException.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.READ_PHONE_STATE)] = null;
        // Permission is denied in the telephony shadow as well, so the library cannot read phone
        // state either way.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        start(HostActivity.class, "10000001", true);
        await(() -> received("online"));
        // MA is expected to be present but empty when phone state cannot be read.
        assertTrue(received("online", "PAN=com.mt.airad", "MA=", "AN=com.mt.airad", "SA=dev", "SV=1.2.7"));
    }

    @Test
    public void unknownAppIdFails() {
        start(HostActivity.class, "99999999", true);
        await(() -> events.contains("onAirADFailed"));
        // After the failure event the manager must also be cleared, and no ad request may follow.
        await(() -> AdManager.getExistingInstance() == null);
        assertEquals(0, count("ad"));
    }

    @Test
    public void missingOrMalformedAppIdIsLoggedAndCloses() {
        start(HostActivity.class, null, true);
        idle();
        assertNull(AdManager.getExistingInstance());
        assertTrue(logged("没有设置APPID！"));

        // The two starts share one test with no resetLibrary call between them, so this global is
        // cleared by hand.
        AdConfig.globalParameter = null;
        start(HostActivity.class, "a-1000001", true);
        idle();
        assertNull(AdManager.getExistingInstance());
        assertTrue(logged("APPID不合法！"));
        // Neither a missing nor a malformed ID may lead to an online request.
        assertEquals(0, count("online"));
    }

    @Test(expected = ActivityNotFoundException.class)
    public void undeclaredMultiADThrows() {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // With MultiAD no longer registered, the test expects the AirAD constructor itself to
        // throw.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MultiAD.class));
        new AirAD(activity);
    }

    @Test
    public void unreachableServerRetriesUntilNoScreenIsLeft() {
        // This points the library at loopback port 1, which normally has no listener, so every
        // request fails.
        System.setProperty("airad.server", "http://127.0.0.1:1/");
        // A 50 ms retry delay makes retries frequent enough to reach the log line within the
        // await.
        AdConfig.getInstance().retryDelayMs = 50;
        AirAD airAD = start(HostActivity.class, "10000001", true);
        await(() -> logged("Online failed"));
        AdRequestBuilder requests = new AdRequestBuilder(airAD.activity);
        // Each fetch is expected to return an empty result on a failed connection rather than
        // throw.
        assertTrue(requests.fetchOnlineInfo(false).isEmpty());
        assertTrue(requests.fetchAds().isEmpty());
        assertTrue(requests.fetchAdStatus("bannerShow", "A0").isEmpty());

        // Finishing the host activity must stop the retries and close the library.
        airAD.activity.finish();
        await(() -> AdManager.getExistingInstance() == null);
        assertTrue(logged("airAD closed"));
    }

    /**
     * This matches a substring in any log line under the airAD tag, not only the latest one.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("airAD").stream().anyMatch(log -> log.msg.contains(text));
    }
}
