/*
 * A banner container that stacks a background image, an optional WebView ad and a tappable
 * overlay, all sized 320 by 54 dp, and installs itself as the only child of the given AirAD. bind
 * stores the ad's field map, then updateView shows or hides the AirAD, swaps the WebView in and
 * reports the show or close through AdTracker and the manager. A tap on the overlay runs
 * processAdData, which sends click messages, parses the AU JSON and dispatches on the AA code to
 * open an in-app page, a dialer, SMS, mail, a browser or a video intent. adData is the shared
 * state: bind sets it, and it is cleared after a close or a completed tap.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

class AdBannerLayout extends RelativeLayout {

    private Activity activity;
    private RelativeLayout.LayoutParams layoutParams;
    private AirAD airAd;
    private AdTracker adTracker;
    private HashMap<String, String> adData = null;
    private ImageView backgroundImage, clickImage;
    /**
     * Starting pixel sizes only; initViews replaces both with density-scaled values before any
     * view is sized.
     */
    private int bannerWidth = 320;
    private int bannerHeight = 54;

    protected AdBannerLayout(Activity context, AirAD ad) {
        super(context);
        this.activity = context;
        this.airAd = ad;
        this.adTracker = new AdTracker(context);
        initViews();
    }

    protected void showImage(int type) {
        // Type 1 paints the shared background bitmap and type 2 paints the foreground bitmap onto
        // the overlay; any other value does nothing. FIT_XY stretches each bitmap to the banner
        // box.
        if (type == 1) {
            backgroundImage.setImageBitmap(AdConfig.bannerBackground);
            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (type == 2) {
            clickImage.setImageBitmap(AdConfig.bannerForeground);
            clickImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    private void initViews() {
        backgroundImage = new ImageView(activity);
        clickImage = new ImageView(activity);
        clickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processAdData();
            }
        });

        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates: density 1.5 gives 480 by 81 pixels, and density 1.33 gives 425 by 71
        // (425.6 and 71.82 rounded down).
        bannerWidth = (int) (320.0f * density);
        bannerHeight = (int) (54.0f * density);

        // One params object is shared by both images and later by every ad WebView, so all layers
        // get the same size.
        layoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
        addView(backgroundImage, layoutParams);
        addView(clickImage, layoutParams);

        // The AirAD is emptied and hidden until updateView receives an ad, and this layout becomes
        // its only child.
        airAd.setLayoutParams(new RelativeLayout.LayoutParams(bannerWidth, bannerHeight));
        airAd.setVisibility(View.GONE);
        airAd.removeAllViews();
        airAd.addView(this);
    }

    // The ad view sits between the background image (index 0) and the click overlay (last child).
    private void attachView(WebView adView) {
        // With background, ad and overlay the child count is 3; any more means an extra view is
        // attached, and the one at index 1 is removed.
        if (getChildCount() > 3) {
            removeViewAt(1);
        }
        if (adView != null) {
            // A hidden previous ad at index 1 is removed so the new one replaces it; a visible one
            // is kept, and the new view is stacked above it.
            if (getChildCount() == 3 && getChildAt(1).getVisibility() != View.VISIBLE) {
                removeViewAt(1);
            }
            // A view can have only one parent, so it is detached from its current AdBannerLayout
            // before being added here.
            AdBannerLayout oldParent = (AdBannerLayout) adView.getParent();
            if (oldParent != null) {
                oldParent.removeView(adView);
            }
            // Inserting at count minus one keeps the overlay as the last child, so it stays on top
            // and keeps receiving taps.
            addView(adView, getChildCount() - 1, layoutParams);
        }
    }

    private void updateView(WebView adView) {
        // A null view means close: the AirAD hides only when backgroundAutoHidden is set, and the
        // close is tracked. A non-null view makes the AirAD visible and repaints both images.
        if (adView == null) {
            if (airAd.backgroundAutoHidden) {
                if (airAd.getVisibility() != View.GONE) {
                    airAd.setVisibility(View.GONE);
                }
            }
        } else {
            if (airAd.getVisibility() != View.VISIBLE) {
                airAd.setVisibility(View.VISIBLE);
            }
            showImage(1);
            showImage(2);
        }
        attachView(adView);
        if (adView == null) {
            adTracker.trackBannerClose(activity, this);
            adData = null;
        } else {
            // The show is tracked with whether BT equals "1", and the manager is then told the
            // ad's ID.
            boolean isTypeOne = adData.get("BT").equals("1");
            adTracker.trackBannerShow(activity, this, isTypeOne);
            if (adData != null && airAd.manager != null) {
                airAd.manager.notifyBannerShow(adData.get("ID"));
            }
        }
    }

    /**
     * Taps with no bound ad do nothing. msgBannerClicked and the empty manager message go out
     * before AA and AU are checked, so they are sent even when the action is then dropped.
     */
    private void processAdData() {
        if (adData == null) {
            return;
        }
        sendMessage(AdConfig.msgBannerClicked);
        if (airAd.manager != null) {
            Message msg = new Message();
            msg.obj = null;
            airAd.manager.showHandler.sendMessage(msg);
        }
        String actionCode = adData.get("AA");
        if (actionCode == null) {
            return;
        }
        String auJson = adData.get("AU");
        if (auJson == null) {
            return;
        }
        // AU must hold ADDR, SUB and BODY as strings; if any is missing, getString throws and the
        // tap ends without an action, leaving adData set.
        String address = null;
        String subject = null;
        String body = null;
        try {
            JSONObject json = new JSONObject(auJson);
            address = json.getString("ADDR");
            subject = json.getString("SUB");
            body = json.getString("BODY");
        } catch (Exception e) {
            return;
        }
        performAction(actionCode, address, subject, body);
        // With adData cleared, later taps do nothing until the next bind.
        adData = null;
    }

    /**
     * "0" opens MultiAD with HN prefixed to ADDR plus the ad ID; "1" dials and "2" composes an SMS
     * only when the SIM flag is set; "3" builds a mailto with an encoded subject and body; "4" and
     * "5" view ADDR as a URI. Other codes do nothing. Each branch except "0" calls reportAdClosed
     * after starting its activity.
     */
    protected void performAction(String actionCode, String address, String subject, String body) {
        Intent intent;
        if (actionCode.equals("0")) {
            if (address != null) {
                intent = new Intent();
                intent.setClass(activity, MultiAD.class);
                // Example: HN "host/" and ADDR "page" give the URL "host/page".
                intent.putExtra("adURL", adData.get("HN") + address);
                intent.putExtra("adID", adData.get("ID"));
                activity.startActivity(intent);
            }
        } else if (actionCode.equals("1")) {
            if (address != null && AdConfig.simReady) {
                Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + address));
                activity.startActivity(call);
                reportAdClosed();
            } else {
                AdLog.logException(":SIM Card is not available ");
            }
        } else if (actionCode.equals("2")) {
            if (address != null && body != null && AdConfig.simReady) {
                Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + address));
                sms.putExtra("sms_body", body);
                activity.startActivity(sms);
                reportAdClosed();
            } else {
                AdLog.logException(":SIM Card is not available");
            }
        } else if (actionCode.equals("3")) {
            if (address != null && body != null && subject != null) {
                Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
                activity.startActivity(mail);
                reportAdClosed();
            } else {
                AdLog.logException("");
            }
        } else if (actionCode.equals("4")) {
            if (address != null) {
                // Only this branch catches a failing startActivity, such as
                // ActivityNotFoundException when no app handles the URI.
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                    activity.startActivity(browser);
                    reportAdClosed();
                } catch (Exception e2) {
                    AdLog.logException("");
                }
            }
        } else if (actionCode.equals("5")) {
            if (address != null) {
                Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                activity.startActivity(video);
                reportAdClosed();
            } else {
                AdLog.logException("");
            }
        }
    }

    /**
     * Reads the ID from adData, so it must run before processAdData clears adData.
     */
    private void reportAdClosed() {
        if (airAd.manager != null) {
            airAd.manager.notifyAdShowFinished(adData.get("ID"));
        }
    }

    protected void bind(WebView adView, HashMap<String, String> data) {
        // adData has to be set before updateView, because the show path reads BT and ID from it.
        this.adData = data;
        updateView(adView);
    }

    protected void sendMessage(int what) {
        // Posts a message carrying only the what code to the AirAD's handler.
        Message msg = new Message();
        msg.what = what;
        airAd.messageHandler.sendMessage(msg);
    }
}
