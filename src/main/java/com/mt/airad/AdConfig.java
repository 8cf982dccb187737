/*
 * Holds process-wide settings and state for the ad SDK in one lazily created instance. It keeps a
 * stack of AirAD views keyed by their activity's class name, a first-in-first-out queue of pending
 * request maps, and the cached banner bitmaps that AdResourceManager fills. It also holds timing
 * values and the message codes that AirAD's handler turns into listener callbacks. Static fields
 * are shared across the process, while instance fields live on the single object returned by
 * getInstance.
 */
package com.mt.airad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdConfig {
	/**
	 * The top of the stack is the last index. push keeps at most one entry for the same activity
	 * class at the top.
	 */
	private ArrayList<AirAD> adStack = new ArrayList<AirAD>();
	
	protected AirAD getTopAd() {
		if (adStack.size() == 0) {
			return null;
		}
		return adStack.get(adStack.size() - 1);
	}
	
	/**
	 * Adds airAD when the stack is empty or the top belongs to a different activity class;
	 * otherwise it replaces the top in place. It returns true only when the stack grew. Example:
	 * [A(Main)] plus B(Main) gives [B] and returns false, then C(Detail) gives [B, C] and returns
	 * true.
	 */
	protected boolean push(AirAD airAD) {
		int size = adStack.size();
		if (size == 0 || !adStack.get(size - 1).activity.getLocalClassName().equals(airAD.activity.getLocalClassName())) {
			adStack.add(airAD);
			return true;
		} else {
			adStack.set(size - 1, airAD);
			return false;
		}
	}
	
	/**
	 * Returns whether any ad remains after the removal. It returns false both for an already empty
	 * stack and for a pop that empties it.
	 */
	protected boolean pop() {
		if (adStack.size() == 0) {
			return false;
		}
		adStack.remove(adStack.size() - 1);
		if (adStack.size() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	protected void clear() {
		adStack.clear();
	}
	
	protected final String encodedStringA = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
	protected final String encodedStringB = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
	protected final String encodedStringC = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
	protected final String encodedStringD = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
	protected final String encodedStringE = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
	protected final String encodedStringF = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
	protected final String encodedStringG = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";

	/**
	 * Stays null until pollPendingRequest or setPendingRequests runs.
	 */
	protected List<HashMap<String, String>> pendingRequests = null;
	protected static boolean sdkReady = false;
	protected HashMap<String, String> lastParams = null;
	protected static String globalParameter = null;

	protected static final String sdkVersion = "1.2.7";

	protected static final String defaultFillValue = "0";
	protected static boolean simReady = false;
	/**
	 * Relative to the external storage root, so version "1.2.7" gives ".airAD/1.2.7/"; each banner
	 * resource name is appended as a file name.
	 */
	protected static String cacheDirectory = ".airAD/" + sdkVersion + "/";
	/**
	 * These names are the cache file names and also the keys read from the server JSON and from
	 * the downloaded bitmap map.
	 */
	protected final String[] bannerResourceNames = { "close", "banner_bg", "banner_fg", "ad_conner" };
	protected static Bitmap closeIcon;
	protected static Bitmap bannerBackground;
	protected static Bitmap bannerForeground;
	protected static Bitmap adCorner;

	protected static final int stateNone = 0;
	protected static final int stateLoading = 1;
	protected static final int stateShown = 2;
	protected static final int stateClosed = 3;

	/**
	 * Values are in milliseconds: 600000 is ten minutes and 15 * 1000 is fifteen seconds. The two
	 * delays are per instance, unlike the static values.
	 */
	protected static int connectTimeoutMs = 20000;
	protected static float minVisibleRatio = 0.50f;
	protected static int pollIntervalMs = 600000;
	protected int refreshDelayMs = 15 * 1000;
	protected int retryDelayMs = 15 * 1000;
	protected static boolean autoRefreshEnabled = false;
	protected static boolean multiAdInstalled = false;
	/**
	 * Used as Message.what values. AirAD's handler maps codes 1 to 13 to listener callbacks and
	 * has no case for 16 to 20.
	 */
	protected static final int msgAirADFailed = 1;
	protected static final int msgAdReceived = 2;
	protected static final int msgAdReceivedFailed = 3;
	protected static final int msgBannerWillShow = 4;
	protected static final int msgBannerDidShow = 5;
	protected static final int msgBannerClicked = 6;
	protected static final int msgBannerWillDismiss = 7;
	protected static final int msgBannerDidDismiss = 8;
	protected static final int msgContentWillShow = 9;
	protected static final int msgContentDidShow = 10;
	protected static final int msgContentLoadFinished = 11;
	protected static final int msgContentWillDismiss = 12;
	protected static final int msgContentDidDismiss = 13;
	protected static final int msgReserved16 = 16;
	protected static final int msgReserved17 = 17;
	protected static final int msgReserved18 = 18;
	protected static final int msgReserved19 = 19;
	protected static final int msgReserved20 = 20;

	/**
	 * Removes and returns the oldest queued request from index 0, or null when the queue is empty.
	 * It creates an empty list first if none was set.
	 */
	protected HashMap<String, String> pollPendingRequest() {
		if (pendingRequests == null) {
			pendingRequests = new ArrayList<HashMap<String, String>>();
		}
		return pendingRequests.size() == 0 ? null : pendingRequests.remove(0);
	}
	
	protected void setPendingRequests(List<HashMap<String, String>> pendingRequests) {
		// Stores the given list itself, so later polls remove entries from the caller's list.
		this.pendingRequests = pendingRequests;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	protected static AdConfig getInstance() {
		if (instance == null) {
			instance = new AdConfig();
		}
		return instance;
	}
	
	private static AdConfig instance;
	
}
