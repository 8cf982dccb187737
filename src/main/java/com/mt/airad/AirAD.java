/*
 * A banner view that apps place in their layouts. Construction records the view on AdConfig's
 * stack for its activity, gets the shared AdManager and builds the AdBannerLayout that draws the
 * banner. Other components post messages carrying AdConfig codes to messageHandler, which calls
 * the matching AirADListener method on the thread the view was created on.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AirAD extends RelativeLayout {
		
	protected Activity activity;
	protected Handler messageHandler, refreshHandler;
	protected AdManager manager;
	protected AdBannerLayout banner;
	protected boolean backgroundAutoHidden = false;
	protected AirADListener airADListener = null;
	private AdConfig adConfig;

	/**
	 * Only a call made while the value is still null takes effect; any later call returns before
	 * the emulator check. When emulator is true, that first call stores the fixed test value
	 * instead of the argument. A null argument leaves the value unset, so a later call can still
	 * set it.
	 */
	public static void setGlobalParameter(String globalParameter, boolean emulator) {
		if (AdConfig.globalParameter == null) {
			AdConfig.globalParameter = globalParameter;
		} else {
			return;
		}
		if (emulator) {
			AdConfig.globalParameter = "123456789";
		}
	}
	
	public AirAD(Context context) {
		super(context);
		initialize(context);
	}
	
	public AirAD(Context context, AttributeSet xmlAttributes) {
		super(context, xmlAttributes);
		initialize(context);
	}

	public void setBackgroundAutoHidden(boolean backgroundAutoHidden) {
		this.backgroundAutoHidden = backgroundAutoHidden;
	}

	/**
	 * Forces both dimensions to WRAP_CONTENT whatever the caller asked for, and changes the params
	 * object that was passed in.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		super.setLayoutParams(layoutParams);
	}
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. activity is assigned
	 * before push because push compares activity class names.
	 */
	private void initialize(Context context) {
		activity = (Activity) context;
		adConfig = AdConfig.getInstance();
		adConfig.push(this);
		createMessageHandler();
		manager = AdManager.getInstance(context);
		banner = new AdBannerLayout(activity, this);
	}

	private void createMessageHandler() {
		// The no-argument Handler binds to the looper of the constructing thread, so listener
		// callbacks run there.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive before a listener is set are discarded, not held back for
				// later.
				if (airADListener == null) {
					return;
				}
				// Codes without a case, including 16 to 20, fall through without effect.
				switch (msg.what) {
				case AdConfig.msgAirADFailed:
					airADListener.onAirADFailed();
					break;
				case AdConfig.msgAdReceived:
					airADListener.onAdReceived();
					break;
				case AdConfig.msgAdReceivedFailed:
					airADListener.onAdReceivedFailed();
					break;
				case AdConfig.msgBannerWillShow:
					airADListener.onAdBannerWillShow();
					break;
				case AdConfig.msgBannerDidShow:
					airADListener.onAdBannerDidShow();
					break;
				case AdConfig.msgBannerClicked:
					airADListener.onAdBannerClicked();
					break;
				case AdConfig.msgBannerWillDismiss:
					airADListener.onAdBannerWillDismiss();
					break;
				case AdConfig.msgBannerDidDismiss:
					airADListener.onAdBannerDidDismiss();
					break;
				case AdConfig.msgContentWillShow:
					airADListener.onAdContentWillShow();
					break;
				case AdConfig.msgContentDidShow:
					airADListener.onAdContentDidShow();
					break;
				case AdConfig.msgContentLoadFinished:
					airADListener.onAdContentLoadFinished();
					break;
				case AdConfig.msgContentWillDismiss:
					airADListener.onAdContentWillDismiss();
					break;
				case AdConfig.msgContentDidDismiss:
					airADListener.onAdContentDidDismiss();
					break;
				}
			}
		};
	}
	
	/**
	 * Can be replaced at any time; passing null silences all callbacks.
	 */
	public void setAirADListener(AirADListener airADListener) {
		this.airADListener  = airADListener;
	}
	
	public interface AirADListener {
		/**
		 * 获取广告条失败。
		 */
		public void onAirADFailed();
		/**
		 * 获取广告成功。
		 */
		public void onAdReceived();
		/**
		 * 获取AirAD广告失败。
		 */
		public void onAdReceivedFailed();
		
		/**
		 * Called for message codes 4, 5 and 6 in that order.
		 */
		public void onAdBannerWillShow();
		public void onAdBannerDidShow();
		public void onAdBannerClicked();
		/**
		 * 广告条正在关闭前触发。
		 */
		public void onAdBannerWillDismiss();
		/**
		 * 广告条关闭后触发。
		 */
		public void onAdBannerDidDismiss();
		/**
		 * 广告内容正在显示前触发。
		 */
		public void onAdContentWillShow();
		/**
		 * 广告内容显示后触发
		 */
		public void onAdContentDidShow();
		/**
		 * 广告内容加载完毕后触发。
		 */
		public void onAdContentLoadFinished();
		/**
		 * 广告内容关闭前触发。
		 */
		public void onAdContentWillDismiss();
		/**
		 * 广告内容关闭后触发。
		 */
		public void onAdContentDidDismiss();
	}
	
}
