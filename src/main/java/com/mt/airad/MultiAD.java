/*
 * A full-screen content screen: it reads adID and adURL from the launching Intent, shows a WebView
 * filling a RelativeLayout with the close image pinned top-right, and reports the show and its end
 * to the server through AdManager. The top AirAD's listener gets the content messages in a fixed
 * order: will show and did show from onCreate, load finished when the page ends, will dismiss from
 * finish and did dismiss from onDestroy. ClickTest checks exactly this order.
 */
package com.mt.airad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 全屏广告内容：打开 adURL 的页面，右上角是下载的关闭图片。关闭按钮或返回键关闭本页。
 * Declared by the app in its AndroidManifest.xml; AdBannerLayout opens it for action code 0.
 */
public class MultiAD extends Activity {

    /**
     * Null when the Intent carries no "adID"; it is passed as is to both AdManager reports.
     */
    protected String adID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent before any view is built, so it comes before everything else this screen reports.
        sendMessage(AdConfig.msgContentWillShow);
        adID = getIntent().getStringExtra("adID");

        RelativeLayout layout = new RelativeLayout(this);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                sendMessage(AdConfig.msgContentLoadFinished);
            }
        });
        // The WebView is added before the close image, so the image is drawn above it; ClickTest
        // reads them as children 0 and 1.
        layout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView closeButton = new ImageView(this);
        closeButton.setImageBitmap(AdConfig.closeIcon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(closeButton, closeParams);
        setContentView(layout);

        // The page starts loading only after the layout is set.
        webView.loadUrl(getIntent().getStringExtra("adURL"));
        AdManager manager = AdManager.getExistingInstance();
        // With no AdManager left, the show is not reported but the screen still opens.
        if (manager != null) {
            manager.notifyAdShow(adID);
        }
        // Sent right after the load starts, so load finished always comes after did show.
        sendMessage(AdConfig.msgContentDidShow);
    }

    /**
     * The close button and Back both end here.
     */
    @Override
    public void finish() {
        // The default Back handling also ends in finish(), so both ways out send will dismiss and
        // the adShowFinished report.
        sendMessage(AdConfig.msgContentWillDismiss);
        AdManager manager = AdManager.getExistingInstance();
        if (manager != null) {
            manager.notifyAdShowFinished(adID);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Did dismiss comes only when the Activity is destroyed, after finish has already run.
        sendMessage(AdConfig.msgContentDidDismiss);
    }

    /**
     * Goes to the top AirAD's listener; dropped when no AirAD is left.
     */
    private void sendMessage(int what) {
        // The top AirAD is looked up for each message, so messages follow whichever screen is on
        // top at that moment.
        AirAD topAd = AdConfig.getInstance().getTopAd();
        if (topAd != null) {
            topAd.messageHandler.sendEmptyMessage(what);
        }
    }
}
