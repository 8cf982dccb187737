/*
 * Runs the ad lifecycle from one process-wide instance. Construction checks setup and the app id,
 * then a scheduler thread asks the server to go online and retries until it answers. A CF of "1"
 * marks the SDK ready, starts a polling timer and begins a refresh loop on delayTimer. While the
 * top ad's activity has focus, that loop takes the next pending ad entry, loads it into one of two
 * pooled WebViews through loadHandler and hands views to the banner through showHandler. Timer
 * threads never touch views directly: the Handlers built in the constructor carry that work to the
 * constructing thread. Server code "2" restarts the online cycle, other failures close, and
 * close() runs a one-time teardown that clears the singleton.
 */
package com.mt.airad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

class AdManager {
    private Context appContext;
    protected AdConfig sdkState;
    private AdResourceManager resourceManager;
    private AdFetcher adFetcher;
    private AdRequestBuilder adRequester;
    private Timer pollTimer;
    protected Timer scheduler;
    protected Timer delayTimer = null;
    private TimerTask reloadTask = null;
    private WebView currentWebView = null;
    private Handler loadHandler;
    protected Handler showHandler;
    private Handler errorHandler;
    private Handler finishHandler;
    private HashMap<String, String> lastResponse = null;
    private boolean reloadPending = false;
    private Queue<WebView> webViewPool;
    private WebView lastWebView;
    private AdStorage adStorage;
    protected boolean closed = false;
    /**
     * Set by getInstance and reset to null only by finishHandler. Until that message runs, a
     * closed manager is still returned by getExistingInstance.
     */
    private static AdManager instance = null;

    /**
     * Lazy creation without locking. Only the Context from the first successful call is kept;
     * later arguments are ignored.
     */
    protected static AdManager getInstance(Context c) {
        if (instance == null) {
            instance = new AdManager(c);
        }
        return instance;
    }

    protected static AdManager getExistingInstance() {
        return instance;
    }

    /**
     * Every Handler is built before checkAndStart, because that check may call close(), which
     * posts to finishHandler. The no-argument Handler constructor binds to the current thread's
     * Looper, so the constructing thread must have one.
     */
    private AdManager(Context context) {
        this.appContext = context;
        adStorage = AdStorage.getInstance(this.appContext);
        sdkState = AdConfig.getInstance();
        adFetcher = new AdFetcher(context);
        scheduler = new Timer();
        delayTimer = new Timer(true);

        loadHandler = new Handler() {
            public void handleMessage(Message msg) {
                @SuppressWarnings("unchecked") HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                // Takes a pooled view, which may be one already shown, and loads the HN entry
                // concatenated with the BU entry of the pending entry.
                currentWebView = obtainWebView();
                if (currentWebView != null) {
                    currentWebView.loadUrl(data.get("HN") + data.get("BU"));
                }
            }
        };
        showHandler = new Handler() {
            public void handleMessage(Message msg) {
                // msg.obj may be null, because refreshWebView sends null whenever it drops or
                // lacks a current view. The banner receives that null as is.
                showWebView((WebView) msg.obj);
            }
        };
        // Full teardown. It hides the banner, cancels the timers, clears shared state and drops
        // the singleton.
        finishHandler = new Handler() {
            public void handleMessage(Message msg) {
                AirAD topAd = sdkState.getTopAd();
                if (topAd != null)
                    topAd.setVisibility(View.GONE);
                AdLog.logClosed();
                if (pollTimer != null)
                    pollTimer.cancel();
                if (delayTimer != null) {
                    delayTimer.cancel();
                    delayTimer = null;
                }
                if (scheduler != null) {
                    scheduler.cancel();
                    scheduler = null;
                }
                // instance is cleared last, so the next getInstance builds a fresh manager with
                // new timers. The closed flag stays on this old object.
                sdkState.clear();
                AdConfig.sdkReady = false;
                instance = null;
            }
        };
        errorHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Hides the banner and starts the online handshake again. This path is used for
                // server code "2".
                AirAD topAd = sdkState.getTopAd();
                if (topAd != null) {
                    topAd.setVisibility(View.GONE);

                }
                restartCycle();
            }
        };
        checkAndStart();
    }


    /**
     * Without the multi-ad activity, teardown is queued and ActivityNotFoundException escapes the
     * constructor. getInstance then leaves instance null.
     */
    private void checkAndStart() throws ActivityNotFoundException {

        if (!AdConfig.multiAdInstalled) {
            close();
            throw new ActivityNotFoundException();
        }

        String appId = AdConfig.globalParameter;
        if (appId == null) {
            AdLog.logError("没有设置APPID！");
            close();
            return;
        } else if (appId.charAt(1) == 45 && appId.charAt(0) != 49) {
            AdLog.logError("APPID不合法！");
            close();
            return;
        }

        AdLog.logStart();

        // Both objects are created only after the checks pass, so a manager closed at start never
        // builds them.
        resourceManager = AdResourceManager.getInstance(this.appContext);
        adRequester = new AdRequestBuilder(this.appContext);

        scheduleRequest(false);
    }

    /**
     * Runs the handshake on the scheduler thread instead of the caller's. It returns silently once
     * teardown has nulled the scheduler.
     */
    private void scheduleRequest(final boolean isRefresh) {
        if (scheduler == null)
            return;
        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchAd(isRefresh);
            }
        }, 0L);
    }

    // Retries until the server answers, closing once no live ad activity is left.
    private void fetchAd(boolean isRefresh) {
        HashMap<String, String> responseData;
        // An empty map means the online request failed. Each retry waits retryDelayMs.
        while ((responseData = adRequester.fetchOnlineInfo(isRefresh)).isEmpty()) {
            try {
                AdLog.logOnlineFailed();
                Thread.sleep(this.sdkState.retryDelayMs);
            } catch (InterruptedException e) {
            }
            if (this.sdkState == null) {
                close();
                return;
            }

            // Pops from the top only, so a live activity on top hides any finishing ones beneath
            // it.
            while (this.sdkState.getTopAd() != null && this.sdkState.getTopAd().activity.isFinishing()) {
                this.sdkState.pop();
            }
            if (this.sdkState.getTopAd() == null) {
                close();
                return;
            }
        }
        handleResponse(responseData);
    }

    protected void handleResponse(HashMap<String, String> info) {
        String message = info.get("MSG");
        if (message != null)
            AdLog.logInfo(message);
        // Only "1" starts the SDK. Every other value, "5" included, sends msgAirADFailed to the
        // top ad and closes.
        if (info.get("CF").equals("1")) {
            // sdkReady is set before polling starts, because the poll task checks it on each tick
            // and skips while it is false.
            AdConfig.sdkReady = true;
            startPolling(AdConfig.pollIntervalMs);
            this.resourceManager.applyServerResponse(info.get("FV"), info.get("RL"), info.get("HN"));
            this.adStorage.put("NU", info.get("NU"));
            // A delay of 0 queues the first refreshWebView at once on delayTimer.
            scheduleRefresh(0);
        } else if (info.get("CF").equals("5")) {
            sendAdMessage(AdConfig.msgAirADFailed);
            close();
        } else {
            sendAdMessage(AdConfig.msgAirADFailed);
            close();
        }
    }

    /**
     * The first poll runs at once, then every interval ms. Each call replaces the pollTimer.
     */
    private void startPolling(int interval) {
        if (this.pollTimer != null)
            this.pollTimer.cancel();
        this.pollTimer = new Timer();
        this.pollTimer.schedule(new TimerTask() {
            public void run() {
                if (AdConfig.sdkReady) {
                    adFetcher.poll();
                }
            }
        }, 0L, interval);
    }

    /**
     * Only one reload task is pending at a time. The previous one is cancelled before the new one
     * is queued. A no-op after close().
     */
    private synchronized void scheduleRefresh(int delay) {
        if (closed) {
            return;
        }
        // delayTimer is null after restartCycle cancels it, so a fresh daemon Timer is made and
        // the loop can resume.
        if (delayTimer == null) {
            delayTimer = new Timer(true);
        }
        if (reloadTask != null) {
            reloadTask.cancel();
        }
        reloadTask = new TimerTask() {
            @Override
            public void run() {
                refreshWebView();
            }
        };

        delayTimer.schedule(reloadTask, delay);
    }

    /**
     * Drops everything queued on delayTimer, including a pending retry, and restarts the loop
     * after delay ms. Does nothing once teardown or restartCycle has nulled the timer. The new
     * Timer is not a daemon, unlike the constructor's.
     */
    protected synchronized void restartRefresh(int delay) {
        if (delayTimer == null) {
            return;
        }
        delayTimer.cancel();
        delayTimer = new Timer();
        scheduleRefresh(delay);
    }

    /**
     * Runs on the delayTimer thread, or on the UI thread through resumePending; synchronized, so
     * the two passes never interleave. UI work goes through showHandler, and every pass ends by
     * scheduling the next one after refreshDelayMs.
     */
    private synchronized void refreshWebView() {
        while (this.sdkState.getTopAd() != null && this.sdkState.getTopAd().activity.isFinishing()) {
            this.sdkState.pop();
        }
        if (this.sdkState.getTopAd() == null) {
            close();
            return;
        }

        // With focus there are three cases. With no current view, the banner is given null and a
        // fresh load starts. A finished view (tag set) is shown and another load is queued two
        // seconds later. An unfinished view is dropped, the banner gets null, and a retry is
        // queued. Example: the first pass has no view and loads entry A; when A's page finishes,
        // resumePending runs a second pass that finds the tag set and shows A.
        if (this.isActivityFocused()) {
            if (currentWebView == null) {
                Message msg = new Message();
                msg.obj = currentWebView;
                showHandler.sendMessage(msg);
                prepareLoad();
            } else {
                if (currentWebView.getTag() != null) {
                    Message msg = new Message();
                    msg.obj = currentWebView;
                    showHandler.sendMessage(msg);
                    scheduleRetry();
                    currentWebView = null;
                } else {
                    currentWebView = null;
                    Message msg = new Message();
                    msg.obj = currentWebView;
                    showHandler.sendMessage(msg);
                    scheduleRetry();
                }
            }
        } else {   // Not Focused
            // Without focus the current view is dropped and nothing loads, but the loop still
            // reschedules below.
            currentWebView = null;
            Message message = new Message();
            message.obj = currentWebView;
            showHandler.sendMessage(message);
        }
        // Every branch that did not close reaches this. When the pass came from resumePending, the
        // reload already queued is cancelled and replaced, so the wait restarts from now.
        scheduleRefresh(this.sdkState.refreshDelayMs);
    }

    /**
     * reloadPending makes the page-finished callback run one extra refresh pass, so the new view
     * is shown without waiting for the next timer tick.
     */
    private void prepareLoad() {
        reloadPending = true;
        loadContent();
    }

    /**
     * Runs loadContent once after two seconds. reloadPending is not set, so the finished page
     * waits for the next refresh pass to be shown.
     */
    private void scheduleRetry() {
        if (delayTimer == null) {
            return;
        }
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadContent();
            }
        }, 2 * 1000L);
    }

    /**
     * Called from onPageFinished. Clearing the flag first means only the first finished page after
     * prepareLoad triggers a pass.
     */
    private void resumePending() {
        if (reloadPending) {
            reloadPending = false;
            refreshWebView();
        }
    }

    /**
     * Returns without changing currentWebView when focus is lost or no entry is available.
     */
    private void loadContent() {
        if (!this.isActivityFocused()) {
            return;
        }
        HashMap<String, String> info = this.fetchResponse();
        if (info == null) {
            return;
        }
        // showWebView reads lastResponse when it binds a view, so it holds the entry most recently
        // loaded.
        this.lastResponse = info;
        Message msg = new Message();
        msg.obj = info;
        loadHandler.sendMessage(msg);
    }


    /**
     * With no top ad nothing can host the banner, so the manager closes instead of binding.
     */
    private void showWebView(WebView view) {
        AdBannerLayout banner = getBanner();
        if (banner == null) {
            close();
            return;
        }
        banner.bind(view, lastResponse);
    }

    // Keeps up to two WebViews and hands them out in turn.
    private WebView obtainWebView() {
        if (webViewPool == null) {
            webViewPool = new LinkedList<WebView>();
        }
        // The first two calls create views. From then on, the oldest view is taken from the head
        // and put back at the tail. Example: calls 1 and 2 return new views A and B, call 3
        // returns A, and call 4 returns B.
        if (webViewPool.size() < 2) {
            final WebView wv = new WebView(appContext);
            wv.setBackgroundDrawable(new BitmapDrawable(AdConfig.bannerBackground));
            wv.setVisibility(View.INVISIBLE);
            WebSettings webSettings = wv.getSettings();
            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);
            final int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.DONUT) {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webSettings.setSupportMultipleWindows(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setPluginsEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            }
            if (sdkInt >= Build.VERSION_CODES.ECLAIR) {
                webSettings.setDatabaseEnabled(true);
                webSettings.setGeolocationEnabled(true);
            }
            if (sdkInt >= Build.VERSION_CODES.ECLAIR_MR1) {
                webSettings.setAppCacheEnabled(true);
                webSettings.setAppCacheMaxSize(1000L);
                webSettings.setDomStorageEnabled(true);
            }
            wv.setHorizontalScrollBarEnabled(false);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    wv.setVerticalScrollBarEnabled(false);
                    // The tag marks a finished page; refreshWebView shows only views whose tag is
                    // set.
                    wv.setTag(true);
                    resumePending();
                }
            });
            webViewPool.offer(wv);
            lastWebView = wv;
        } else {
            lastWebView = webViewPool.poll();
            // Clears the tag of its earlier page, so the view counts as loading until the new one
            // finishes.
            lastWebView.setTag(null);
            webViewPool.offer(lastWebView);
        }
        return lastWebView;
    }


    private AdBannerLayout getBanner() {
        AirAD topAd = this.sdkState.getTopAd();
        if (topAd == null)
            return null;
        return topAd.banner;
    }

    private boolean isActivityFocused() {
        AirAD topAd = this.sdkState.getTopAd();
        if (topAd == null)
            return false;
        return topAd.activity.hasWindowFocus();
    }

    // ========= Network ========//

    private HashMap<String, String> fetchResponse() {
        // Entries still queued from an earlier list are used first. A network request is made only
        // when none remain.
        HashMap<String, String> pendingRequest = this.sdkState.pollPendingRequest();
        if (pendingRequest != null)
            return pendingRequest;

        // The second poll can still return null after a successful fetch if the server sent an
        // empty list.
        if (checkResponse()) {
            pendingRequest = this.sdkState.pollPendingRequest();
        }
        return pendingRequest;
    }

    private boolean checkResponse() {
        HashMap<String, Object> responseData = adRequester.fetchAds();

        return processResponse(responseData);
    }

    /**
     * Returns true only for CF "1". It sends msgAdReceived when ads arrived and
     * msgAdReceivedFailed when the list is empty or the request failed. Other CF values go to
     * handleCode.
     */
    protected boolean processResponse(HashMap<String, Object> responseData) {

        if (responseData != null && !responseData.isEmpty()) {
            if (responseData.get("MSG") != null)
                AdLog.logInfo((String) responseData.get("MSG"));
            if (((String) responseData.get("CF")).equals("1")) {
                this.sdkState.setPendingRequests((List<HashMap<String, String>>) responseData.get("IDL"));
                if (((List) responseData.get("IDL")).isEmpty()) {
                    this.sendAdMessage(AdConfig.msgAdReceivedFailed);
                } else {
                    this.sendAdMessage(AdConfig.msgAdReceived);
                }
                return true;
            } else {
                handleResultMap(responseData);
                return false;
            }
        } else {
            AdLog.logRequestFailed();
            this.sendAdMessage(AdConfig.msgAdReceivedFailed);
            return false;
        }
    }

    /**
     * Delivers only a what code to the top ad's handler. With no top ad the message is dropped.
     */
    private void sendAdMessage(int msg) {
        Message message = new Message();
        message.what = msg;
        AirAD topAd = sdkState.getTopAd();
        if (topAd != null)
            topAd.messageHandler.sendMessage(message);
    }


    protected void notifyBannerShow(String bannerInfo) {
        postEvent("bannerShow", bannerInfo);
    }

    protected void notifyAdShow(String bannerInfo) {
        postEvent("adShow", bannerInfo);
    }

    protected void notifyAdShowFinished(String bannerInfo) {
        postEvent("adShowFinished", bannerInfo);
    }

    /**
     * Reports a display event on the scheduler thread. The reply's CF goes through handleCode, so
     * a reply can restart the cycle or close the manager. Does nothing once teardown has nulled
     * the scheduler.
     */
    private void postEvent(final String name, final String value) {
        if (scheduler == null) return;
        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                HashMap<String, String> responseData = adRequester.fetchAdStatus(name, value);
                handleResult(responseData);
            }
        }, 0L);
    }


    protected void handleResult(HashMap<String, String> responseData) {
        if (responseData != null)
            handleCode(responseData.get("CF"));
    }

    private void handleResultMap(HashMap<String, Object> responseData) {
        if (responseData != null)
            handleCode((String) responseData.get("CF"));
    }

    /**
     * Code "1" needs no action, "2" restarts through errorHandler, null is ignored, and any other
     * value closes. Example: a CF of "3" in an event reply runs close().
     */
    private void handleCode(String code) {
        if (code == null)
            return;
        if (code.equals("1")) {

        } else if (code.equals("2")) {
            this.errorHandler.sendEmptyMessage(0);
        } else {
            close();
        }
    }

    private void restartCycle() {
        // Cancelling and nulling delayTimer stops the refresh loop and its retries;
        // scheduleRefresh makes a new timer after the handshake succeeds again.
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        // sdkReady goes false so the still-running poll timer idles until the handshake succeeds.
        AdConfig.sdkReady = false;
        this.scheduleRequest(true);
    }


    /**
     * The closed flag makes teardown run only once and also stops scheduleRefresh from queuing
     * further passes. The teardown itself runs on the finish handler's thread.
     */
    protected void close() {
        if (closed) {
            return;
        }
        closed = true;
        finishHandler.sendEmptyMessage(0);
    }
}
