package com.mt.airad.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the renderer: Robolectric's WebView loads nothing and never finishes a page. This
 * shadow finishes each page that is loaded, on the main thread as a real WebView would, and does
 * no more. It is named in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class FinishingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Callbacks fire at once, always succeeding; Android's WebView fires them later.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
