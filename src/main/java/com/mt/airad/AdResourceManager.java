/*
 * Keeps the four banner bitmaps (close, background, foreground, corner) available to the SDK.
 * getResourceVersion either loads them from the external-storage cache and reports the stored
 * version "FV", or reports "0" so the server sends fresh ones. applyServerResponse builds URLs
 * from the server's JSON, downloads them through HttpAdLoader, and publishes the bitmaps into
 * AdConfig's static fields. It then writes any missing cache files and stores the new version. The
 * instance is bound to the first context it receives and shares AdStorage and AdConfig.
 */
package com.mt.airad;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

class AdResourceManager {
	
	private Context context;
	private Bitmap bitmap;
	private AdConfig config;
	private AdStorage storage;
	private int resourceVersion;
	
	private static AdResourceManager instance = null;
	
	/**
	 * The context matters only on the first call; later calls return the instance tied to the
	 * first context.
	 */
	protected static AdResourceManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdResourceManager(context);
		}
		return instance;
	}
	
	private AdResourceManager(Context context) {
		this.context = context;
		storage = AdStorage.getInstance(context);
		config = AdConfig.getInstance();
	}
	
	/**
	 * Returns "0" when storage is unusable or any cached file is missing. Otherwise it reads the
	 * stored "FV" and, as a side effect, loads the cached bitmaps into AdConfig. Example: with all
	 * four files present and FV 3, it returns "3".
	 */
	protected String getResourceVersion() {
		if (needsDownload()) {
			resourceVersion = 0;
		} else {
			resourceVersion = storage.getInt("FV");
			loadBitmapsFromDisk();
		}
		return "" + resourceVersion;
	}

	private void loadBitmapsFromDisk() {
		for (String resourceName : config.bannerResourceNames) {
			File file = new File(Environment.getExternalStorageDirectory() + "/" + AdConfig.cacheDirectory + resourceName);
			FileInputStream stream = null;
			// If a file cannot be opened, stream stays null and that null is still passed to
			// decodeStream for this name.
			try {
				stream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
			if (resourceName.equals("close")) {
				AdConfig.closeIcon = BitmapFactory.decodeStream(stream);
			} else if (resourceName.equals("banner_bg")) {
				AdConfig.bannerBackground = BitmapFactory.decodeStream(stream);
			} else if (resourceName.equals("banner_fg")) {
				AdConfig.bannerForeground = BitmapFactory.decodeStream(stream);
			} else if (resourceName.equals("ad_conner")) {
				AdConfig.adCorner = BitmapFactory.decodeStream(stream);
			}
			// Each stream is closed right after its decode, before the next file is opened.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * A single missing file makes the whole set count as absent, so version "0" is reported and
	 * every resource is requested again.
	 */
	private boolean needsDownload() {
		if (!canUseExternalStorage()) {
			return true;
		}
		for (String resourceName : config.bannerResourceNames) {
			if (!new File(Environment.getExternalStorageDirectory() + "/" + AdConfig.cacheDirectory + resourceName).exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each name that has a non-empty string in the JSON gets the URL prefix plus that value; for
	 * example, prefix P with {"close":"c.png"} gives "Pc.png". JSON errors are swallowed, leaving
	 * the map partial or empty, and the download still runs.
	 */
	protected boolean applyServerResponse(String resourceVersion, String response, String resourceUriPrefix) {
		HashMap<String, String> resourceUris = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(response);
			if (json.length() != 0) {
				for (String resourceName : config.bannerResourceNames) {
					if (!json.optString(resourceName).equals("")) {
						// 合并资源路径，得到完整的URL地址。
						resourceUris.put(resourceName, resourceUriPrefix + json.getString(resourceName));
					}
				}
			}
		} catch (Exception e) {
		}
		boolean success = decodeBitmaps(resourceUris);
		// The version is stored only after a successful decode with usable storage. A
		// non-numeric resourceVersion throws NumberFormatException out of this method.
		if (success && canUseExternalStorage() && resourceVersion != null) {
			storage.putInt("FV", Integer.parseInt(resourceVersion));
		}
		return success;
	}
	
	/**
	 * Returns false when the loader yields an empty map or a NullPointerException occurs. Names
	 * missing from the map keep their previous bitmaps in AdConfig.
	 */
	private boolean decodeBitmaps(HashMap<String, String> resourceUris) {
		try {
			HashMap<String, Bitmap> bitmaps = HttpAdLoader.getInstance().loadBitmaps(resourceUris);
			if (bitmaps.isEmpty()) {
				return false;
			}
			for (String resourceName : config.bannerResourceNames) {
				bitmap = bitmaps.get(resourceName);
				if (bitmap != null) {
					if (resourceName.equals("close")) {
						AdConfig.closeIcon = bitmap;
					} else if (resourceName.equals("banner_bg")) {
						AdConfig.bannerBackground = bitmap;
					} else if (resourceName.equals("banner_fg")) {
						AdConfig.bannerForeground = bitmap;
					} else if (resourceName.equals("ad_conner")) {
						AdConfig.adCorner = bitmap;
					}
					saveBitmap(bitmap, resourceName);
				}
			}
			bitmap = null;
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}
	
	/**
	 * Writes the bitmap as a PNG at quality 100, creating the cache directories first. A file that
	 * already exists is kept, so a newer bitmap with the same name only replaces the in-memory
	 * copy. IOExceptions are swallowed.
	 */
	private void saveBitmap(Bitmap bitmap, String resourceName) {
		if (!canUseExternalStorage()) {
			return;
		}
		try {
			String cachePath = Environment.getExternalStorageDirectory() + "/" + AdConfig.cacheDirectory;
			if (new File(cachePath + resourceName).exists()) {
				return;
			}
			new File(cachePath).mkdirs();
			File file = new File(cachePath, resourceName);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Needs write permission, mounted storage and more than 1000 KB free. Example: 300 free blocks
	 * of 4096 bytes is 1228800 / 1024 = 1200 KB, which passes.
	 */
	private boolean canUseExternalStorage() {
		if (DeviceInfoCollector.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The long cast keeps the block product from overflowing int before it is divided down
			// to KB.
			int availableSizeKB = (int) ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() / 1024);
			if (availableSizeKB > 1000) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
}
