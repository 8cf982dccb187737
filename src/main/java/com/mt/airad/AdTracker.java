/*
 * Keeps a three-valued banner state and wraps each visibility change in the matching will and did
 * messages, sent through AdBannerLayout.sendMessage. Showing works purely by child index: every ad
 * view is hidden, then the one at childCount - 2 is made visible. Closing acts only from the shown
 * state, so repeated closes send nothing.
 */
package com.mt.airad;

import android.app.Activity;
import android.view.View;

/**
 * Sends the banner's show and dismiss callbacks and keeps its state. The ad views sit between the
 * background image (index 0) and the click overlay (last child); the newest is just below the
 * overlay.
 */
class AdTracker {

    /**
     * Starts at stateNone, so a close before any show sends nothing; ClickTest's second tap adds
     * no events for the same reason.
     */
    private int state = AdConfig.stateNone;

    protected AdTracker(Activity activity) {
    }

    /**
     * The newest ad view becomes visible and the older ones are hidden, between will show and did
     * show.
     */
    protected void trackBannerShow(Activity activity, AdBannerLayout banner, boolean isTypeOne) {
        banner.sendMessage(AdConfig.msgBannerWillShow);
        hideAdViews(banner);
        // With the background, two ad views and the overlay, childCount is 5, so index 3 (the
        // newest ad view) is shown.
        banner.getChildAt(banner.getChildCount() - 2).setVisibility(View.VISIBLE);
        state = AdConfig.stateShown;
        banner.sendMessage(AdConfig.msgBannerDidShow);
    }

    /**
     * Only a shown banner is dismissed: its ad views are hidden between will dismiss and did
     * dismiss.
     */
    protected void trackBannerClose(Activity activity, AdBannerLayout banner) {
        if (state != AdConfig.stateShown) {
            return;
        }
        banner.sendMessage(AdConfig.msgBannerWillDismiss);
        hideAdViews(banner);
        // After a close the state is stateClosed, and the next trackBannerShow sets it back to
        // stateShown.
        state = AdConfig.stateClosed;
        banner.sendMessage(AdConfig.msgBannerDidDismiss);
    }

    private void hideAdViews(AdBannerLayout banner) {
        // Index 0 (background) and childCount - 1 (click overlay) are left alone; with only those
        // two children the loop does nothing.
        for (int i = 1; i < banner.getChildCount() - 1; i++) {
            banner.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }
}
