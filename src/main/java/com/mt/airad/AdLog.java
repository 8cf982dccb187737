/*
 * Static helpers that write the SDK's fixed status lines and caller-supplied messages to the
 * Android log under one tag. They use info level for progress, error level for setup problems such
 * as a missing manifest activity or permission, and warn level for exceptions.
 */
package com.mt.airad;

import android.util.Log;

/**
 * 打印各种信息
 *
 */

@SuppressWarnings("unused")
class AdLog {

    /**
     * Every helper uses this tag. It is not final, so all output follows whatever value it holds.
     */
    private static String TAG = "airAD";

    protected static void logStart() {
        Log.i(TAG, "[ airAD start! ]");
        // Reads the version and app id straight from AdConfig's static fields. A null field prints
        // as the text null, because string concatenation turns null into that word.
        Log.i(TAG, "[ SDK version is " + AdConfig.sdkVersion + " ]");
        Log.i(TAG, "[ Your APPID is " + AdConfig.globalParameter + " ]");
        Log.i(TAG, "[ Technology support, if need, please email to contact@mail.example, Thank you ]");
    }

    protected static void logOnlineFailed() {
        Log.i(TAG, "[ Online failed,please check network connection. ]");
    }

    protected static void logRequestFailed() {
        Log.i(TAG, "[ Ad request failed,please check network connection. ]");
    }

    protected static void logClosed() {
        Log.i(TAG, "[ airAD closed ]");
    }

    protected static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    protected static void logError(String msg) {
        Log.e(TAG, msg);
    }

    protected static void logMissingActivity() {
        Log.e(TAG, "[ Please add the Activity ( \"com.mt.airad.MultiAD\" ) in your AndroidManifest.xml ]");
    }

    protected static void logMissingPermission(String permission) {
        Log.e(TAG, "[ Please add the Permission ( \"" + permission + "\" ) in your AndroidManifest.xml ]");
    }

    protected static void logException(String name) {
        Log.w(TAG, "[ AirAD throw an Exception " + name + "]");
    }
}
